/*
 * Shows a source record's details in a WebView and bridges the page to native actions. The page is
 * loaded from the server with the common parameters and the rowid extra. It calls back through the
 * "jsObj" interface to cancel, accept the order, report sid and yj, open a chat, dial, or check
 * verification. Accepting posts to create_yd.jsp, and the reply reaches the main-thread handler as
 * message 10. On success, that handler returns rowid, sid and yj with result code 1 and finishes.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.talnero.data.Config;
import com.talnero.data.ContactItem;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;
import com.talnero.util.XLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SourceDetailActivity extends Activity{
	private ImageButton btnBack;
	private ImageButton btnTel;
	private WebView webView;
	private ProgressBar myProgress;
	private String rowid;
	private String sid;
	private String yj;
	private String uid;
	private String uname;
	
	private String phoneNumber;
	
	//消息处理器
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Sent once create_yd.jsp answers. Only a reply with success "true" accepts the order;
			// anything else is shown and the screen stays.
			if(msg.what==10){//接受订单
				try{
					// The reply is trimmed before parsing; a non-JSON reply or a missing success
					// key shows the raw text instead.
					JSONObject ret = new JSONObject(msg.obj.toString().trim());
					if(!ret.getString("success").equals("true")){
						ToastUtil.show(SourceDetailActivity.this, ret.getString("message"));
						return;
					}
				}catch(Exception ex){
					ToastUtil.show(SourceDetailActivity.this, "错误:" + msg.obj);
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("rowid", rowid);
				intent.putExtra("sid", sid);
				intent.putExtra("yj", yj);
				// sid and yj are null here unless the page called onNotifyYjInfo before the order
				// was accepted.
				setResult(1,intent);
				finish();
			}
		}
	};
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_source_detail);
		
		myProgress = (ProgressBar)findViewById(R.id.pb_progressbar);
		btnBack = (ImageButton)this.findViewById(R.id.btn_my_line_return);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnTel = (ImageButton)findViewById(R.id.btn_tel);
		webView = (WebView)findViewById(R.id.webview);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        //JS回调
        webView.addJavascriptInterface(getHtmlObject(), "jsObj");
        //WebViewClient就是帮助WebView去处理一些页面控制和请求通知的 
        webView.setWebViewClient(new WebViewClient(){
            //控制加载的本站新页面在本窗口打开,其他页面调用系统默认浏览器打开
            @Override 	
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// The method returns true on every path, so the WebView never navigates by itself.
            	// Https links to the server's host are loaded here, anything else goes to an
            	// outside app, and a link no app can open is dropped.
            	if(isServerUrl(url)){
            		view.loadUrl(url);
            	}
            	else{
            		try{
            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            		}catch(ActivityNotFoundException ex){ex.printStackTrace();}
            	}
                return true; 
            }
        });
        //设置显示水平进度条 
        webView.setWebChromeClient(new WebChromeClient() {  
            @Override  
            public void onProgressChanged(WebView view, int newProgress) {  
            	myProgress.setProgress(newProgress);  
            	// The bar is hidden once a page reports 100 and shown again while the next load is
            	// in progress.
            	if(newProgress>=100){
            		myProgress.setVisibility(View.GONE);
            	}
            	else{
            		myProgress.setVisibility(View.VISIBLE);
            	}
            }  
        });
        // The rowid extra is required; without it the split below fails.
        rowid = getIntent().getStringExtra("rowid");
        String strParams = Config.getParametersString()+"&rowid="+rowid;
		myProgress.setProgress(0);
		
		String[] sects = rowid.split("\\|");
		// indexOf(...) > 0 means the marker must not start the section. For example, "a@b|x" gives
		// uid "a@b", while "r1|5551234-2" gives uid "5551234-2". In the second case rowid must
		// have a second section.
		if(sects[0].indexOf("huozhu")>0 || sects[0].indexOf("@")>0){
			uid = sects[0];
			uname = getIntent().getStringExtra("username");
		}
		else{
	        uid = sects[1];
	        uname = getIntent().getStringExtra("username");
		}
        XLog.info("uid=="+uid+",uname="+uname+",rowid="+rowid);
        // The number to dial is uid up to the first "-", so "5551234-2" dials 5551234; a uid
        // without "-" is used whole.
        phoneNumber = uid.split("-")[0];
		webView.loadUrl("https://server.example//files/get_source_detail.jsp"+strParams);
		
		btnTel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_DIAL);  
		        Uri data=Uri.parse("tel:"+phoneNumber);  
		        intent.setData(data);  
		        startActivity(intent);
			}
		});
	}
	
	/**
	 * Returns true only for an https URL whose host matches the server's host, ignoring case;
	 * null, other schemes and other hosts give false.
	 */
	private boolean isServerUrl(String url){
		if(url==null)
			return false;
		Uri target = Uri.parse(url);
		String serverHost = Uri.parse("https://server.example/").getHost();
		return "https".equalsIgnoreCase(target.getScheme())
				&& serverHost.equalsIgnoreCase(target.getHost());
	}
	
	private Object getHtmlObject(){
		return new Object(){
			@JavascriptInterface  
			public void onCancel(){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						onBackPressed();
					}
				});
			}
			@JavascriptInterface  
			public void onSaveOrder(){
				// Adds rowid to the common parameters. The reply is handed to handler as message
				// 10 rather than handled inside the callback.
				HashMap<String,String> params = Config.getParameters();
				params.put("rowid", rowid);
				HttpUtil.requestURL("https://server.example//files/create_yd.jsp", params, 
						new IHttpCallback(){
					@Override
					public void onHttpComplete(int responseCode, String strContent) {
						handler.sendMessage(handler.obtainMessage(10, strContent));
					}
				});
			}
			@JavascriptInterface  
			public void onNotifyYjInfo(String _sid,String _yj){
				// Only stored here; they are read when message 10 builds the result.
				sid = _sid;
				yj = _yj;
			}
			@JavascriptInterface 
			public void onSendMsg(final String headImage){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						XLog.info("\tuid="+uid+",uname="+uname);
						try{
							// The chat contact uses the uid and name worked out in onCreate, with
							// the head image supplied by the page.
							ContactItem item = new ContactItem();
							item.setContactId(uid);
							item.setContactType("user");
							item.setContactName(uname);
							item.setHeadFile(headImage);
							
							Intent intent = new Intent();
							intent.putExtra("contact",item);
							intent.setClass(SourceDetailActivity.this, ChatActivity.class);
							startActivityForResult(intent,0);
						}catch(Exception ex){ex.printStackTrace();}
					}
				});
			}
			@JavascriptInterface 
			public void onDialer(){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Intent intent=new Intent(Intent.ACTION_DIAL);  
				        Uri data=Uri.parse("tel:"+phoneNumber);  
				        intent.setData(data);  
				        startActivity(intent);
					}
				});
			}
			
			// The dialog can be dismissed with back. The negative button opens RenzhengActivity
			// before dismissing.
			private void promptRz(){
				AlertDialog.Builder builder = new AlertDialog.Builder(SourceDetailActivity.this);
				builder.setMessage("您尚未进行实名认证,请认证完毕后再进行此操作.");
				builder.setCancelable(true);
				builder.setNegativeButton("前去认证", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent mIntent = new Intent();
						mIntent.setClass(SourceDetailActivity.this,RenzhengActivity.class);
						startActivity(mIntent);
						
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dlg = builder.create();
				dlg.setCanceledOnTouchOutside(false);//点击外部不取消
				dlg.show();
			}
			
			@JavascriptInterface 
			public boolean isRzUser(){
				if(!Config.sfrz)
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							promptRz();
						}
					});
				return Config.sfrz;
			}
		};
	}

}
