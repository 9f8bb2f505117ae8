/*
 * Hosts a WebView page given by the "url" and "title" extras, with JavaScript on and link clicks
 * routed through Helper.loadLink. When a "webobj" extra names a class implementing IWebObject,
 * that class is created reflectively, given this activity as its IWebCallable and exposed to page
 * scripts as jsObj. The object then receives activity results through onActivityResult and
 * notifications through the broadcast receiver. The receiver is registered in onCreate and removed
 * in onDestroy, and it listens for LocalService.ACTION broadcasts, which can also reload the page.
 * While the waiting dialog is shown, Back is ignored.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnero.service.LocalService;
import com.talnero.util.Helper;
import com.talnero.util.DialogWaiting;
import com.talnero.util.XLog;
import com.talnero.webobj.IWebCallable;
import com.talnero.webobj.IWebObject;

import org.json.JSONObject;

public class WebActivity extends Activity implements IWebCallable {

	private TextView txtTitle;
	private ImageButton btnBack;
	private WebView webView;
	private ProgressBar myProgress;
	private LocalBoardcastReceiver myReceiver;
	/**
	 * Kept as a field so a reload broadcast can load the starting page again.
	 */
	private String url;

	private DialogWaiting dlgWaiting;

	private IWebObject iwebobj = null;

	// what == 0 shows the waiting dialog, anything else hides it
	private Handler waitingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				dlgWaiting.showDialog();
			} else {
				dlgWaiting.hideDialog();
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		myProgress = (ProgressBar) findViewById(R.id.pb_progressbar);
		String webTitle = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");

		txtTitle = (TextView) findViewById(R.id.txtWebtitle);
		btnBack = (ImageButton) findViewById(R.id.btn_back);

		txtTitle.setText(webTitle);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setDefaultTextEncodingName("utf-8");

		if (getIntent().hasExtra("webobj")) {
			String webobj = getIntent().getStringExtra("webobj");
			try {
				// The named class needs a public no-argument constructor. An unknown class or a
				// failed construction is printed, and the page loads without a bridge. An object
				// that does not implement IWebObject is dropped.
				Object o = Class.forName(webobj).newInstance();
				if (o instanceof IWebObject) {
					iwebobj = (IWebObject) o;
					iwebobj.setCallable(this);
					// Added before loadUrl below, so scripts on the first page can already reach
					// jsObj.
					webView.addJavascriptInterface(iwebobj, "jsObj");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Helper.loadLink(view, url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				myProgress.setProgress(newProgress);
				// The bar hides once progress reaches 100 and shows again for any lower value,
				// such as a new page starting at 0.
				if( newProgress >= 100) {
					myProgress.setVisibility(View.INVISIBLE);
				}
				else {
					myProgress.setVisibility(View.VISIBLE);
				}
			}
		});

		myProgress.setProgress(0);
		webView.loadUrl(url);
		XLog.info("WEBACTIVITY:" + url);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LocalService.ACTION);
		myReceiver = new LocalBoardcastReceiver();
		// Only senders holding LocalService.PERMISSION can deliver broadcasts to this receiver.
		registerReceiver(myReceiver, intentFilter, LocalService.PERMISSION, null);
		
		// Both onBackPressed and waitingHandler use this dialog.
		dlgWaiting = new DialogWaiting(this);
	}

	public void loading(int x) {
		myProgress.setProgress(x);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate. The field is cleared afterward.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
			myReceiver = null;
		}
		super.onDestroy();
	}

	private class LocalBoardcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(LocalService.ACTION)) {
				// msgid 5 carries a "data" string for the web object, and msgid 8 reloads the
				// start page. Other ids are ignored.
				int msgid = intent.getIntExtra("msgid", 0);
				if (msgid == 5) {
					String msg = intent.getStringExtra("data").toString();
					if (iwebobj != null) {
						iwebobj.handleNotify(msg);
					}
				} else if (msgid == 8) {
					if (url != null) {
						// Appends "&t" and the current millisecond count so that each reload URL
						// differs. For example, ...?a=1 becomes ...?a=1&t followed by digits.
						loadUrl(url + "&t" + System.currentTimeMillis());
					}
				}
			}
		}
	}

	public void stopLoading() {
		// Only moves the bar to 100. The WebView keeps loading, and the bar's visibility is not
		// changed.
		myProgress.setProgress(100);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	@Override
	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public WebView getWebView() {
		return this.webView;
	}

	@Override
	public JSONObject getRawData() {
		// Web objects get null here, since this activity supplies no raw data.
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded so a web object that started another activity receives that activity's result.
		if( iwebobj != null ) {
			iwebobj.handleResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the waiting dialog is showing, so the user stays on the page until
		// it hides.
		if( dlgWaiting.isShowing() ) {
			return;
		}
		super.onBackPressed();
	}

}
