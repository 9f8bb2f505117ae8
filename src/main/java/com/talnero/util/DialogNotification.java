/*
 * Shows a WebView page built from the mynotify.html asset in a popup that opens at a vertical
 * position the caller gives. The page's scripts reach back through the jsObj interface, whose
 * callable is this object, to read rawData, the hosting Activity and the WebView. Callers set
 * rawData and call setReload(true) before showDialog. The HTML is loaded only when reload is set,
 * and loaded reports whether that has happened since the last setReload.
 */
package com.talnero.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talnero.driver.R;
import com.talnero.webobj.IWebCallable;
import com.talnero.webobj.SourceNotifyWebObj;

import org.json.JSONObject;

public class DialogNotification implements View.OnClickListener, IWebCallable {
	private PopupWindow popupWindow;
	private LinearLayout mainGrid = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	private View view = null;
	private int width;
	private int height;
	private OnDialogEventListener onDialogEventListener = null;
	private JSONObject rawData = null;
	private LinearLayout bottomBlank = null;
	private WebView webView = null;
	private SourceNotifyWebObj iwebobj = null;
	private String htmlRaw = null;
	private boolean reload = false;
	private boolean loaded = false;

	public DialogNotification(Context context,
			OnDialogEventListener onDialogEventListener) {
		this.context = context;
		this.onDialogEventListener = onDialogEventListener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = inflater.inflate(R.layout.dialog_source_notify, null);
		mainGrid = (LinearLayout) view.findViewById(R.id.mainGrid);
		// Stretches the content area to the full screen height, independent of the popup's own
		// height.
		ViewGroup.LayoutParams params = mainGrid.getLayoutParams();
		params.height = Helper.screenHeight;
		mainGrid.setLayoutParams(params);
		bottomBlank = (LinearLayout) view.findViewById(R.id.bottomBlank);
		width = Helper.screenWidth;
		height = (int) (Helper.screenHeight * 0.6);
		popupWindow = new PopupWindow(view, width, height);

		// 设置弹窗外可点击
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		bottomBlank.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});

		// JavaScript must stay enabled for the page to call the jsObj interface registered below.
		webView = (WebView) view.findViewById(R.id.list_my_lines);
		webView.getSettings().setJavaScriptEnabled(true);// 可用JS
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);// 设置网页支持插件
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		// Every navigation the page starts is handed to Helper.loadLink instead of being loaded by
		// this WebView.
		webView.setWebViewClient(new WebViewClient() {
			// 公司后台的链接在当前WebView中打开, 其他的交给浏览器
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Helper.loadLink(view, url);
				// 返回true，代表事件已处理
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		// 注册供页面脚本调用的对象
		iwebobj = new SourceNotifyWebObj();
		iwebobj.setCallable(this);
		webView.addJavascriptInterface(iwebobj, "jsObj");

		// Read once here; each reload renders this same string rather than reading the asset
		// again.
		htmlRaw = Helper.loadAssets(context, "mynotify.html");
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public JSONObject getRawData() {
		return rawData;
	}

	public void setRawData(JSONObject rawData) {
		this.rawData = rawData;
	}

	/**
	 * Clears loaded even when reload is false, so isLoaded stays false until a later showDialog
	 * loads the page.
	 */
	public void setReload(boolean reload) {
		loaded = false;
		this.reload = reload;
	}

	public void showDialog(int offset, int posy) {
		if (reload) {
			// reload is not cleared here, so every showDialog reloads the page until
			// setReload(false) is called.
			webView.loadDataWithBaseURL("https://app.example//files/",
					htmlRaw, "text/html", "utf-8", "");
			loaded = true;
		}
		// offset is added to posy; for example, posy 300 and offset 90 give a top of 390, and the
		// popup's height is the screen height minus that.
		int top = posy + offset;
		popupWindow.setHeight(Helper.screenHeight - top);
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
				(Helper.screenWidth - width) / 2, top);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onDialogEventListener.onDialogEvent("dismissed", null);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Button btn = (Button) v;
		onDialogEventListener.onDialogEvent("selected", btn.getText());
		popupWindow.dismiss();
	}

	public void hideDialog() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	@Override
	public void setTitle(String title) {
	}

	/**
	 * Casts the constructor's context, so this object must be created with an Activity for the
	 * page interface to use it.
	 */
	@Override
	public Activity getActivity() {
		return (Activity) context;
	}

	@Override
	public WebView getWebView() {
		return webView;
	}

}
