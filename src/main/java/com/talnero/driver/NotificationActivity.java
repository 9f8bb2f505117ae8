/*
 * Shows a web page whose title comes from the launching intent's "title" extra. Loading is handed
 * to NotificationLoaderTask together with the WebView, and a progress bar follows the page's load
 * progress.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnero.task.NotificationLoaderTask;
import com.talnero.util.Helper;

public class NotificationActivity extends Activity {
	private TextView txtTitle;
	private ImageButton btnBack;
	private WebView webView;
	private ProgressBar myProgress;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		myProgress=(ProgressBar)findViewById(R.id.pb_progressbar);
		String strTitle=this.getIntent().getStringExtra("title");
		String strURL=this.getIntent().getStringExtra("url");
		txtTitle=(TextView)findViewById(R.id.txtWebtitle);
		btnBack=(ImageButton) findViewById(R.id.btn_back);
		txtTitle.setText(strTitle);
		webView=(WebView)findViewById(R.id.webview);
		//设置可以支持js脚本
		webView.getSettings().setJavaScriptEnabled(true);
		//return
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NotificationActivity.this.onBackPressed();
			}
		});
		//setup the webview
		webView.setWebViewClient(new WebViewClient() {  
		    // Returning true stops the WebView from following the link itself; Helper.loadLink
		    // decides how the URL is opened.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        Helper.loadLink(view, url);
		        return true;
		    }  
		});
		webView.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int newProgress) {
		       myProgress.setProgress(newProgress);
		       // The bar is hidden at 100 and shown again for any lower value, so a new navigation
		       // makes it reappear.
		       if (newProgress >= 100) {
		           myProgress.setVisibility(View.INVISIBLE);
		       }else {
		           myProgress.setVisibility(View.VISIBLE);
		       }
		    }
		});
		myProgress.setProgress(0);
		// The task receives this activity and the WebView; loading and stopLoading let callers
		// move the bar directly.
		new NotificationLoaderTask(this,webView).execute("");
	}
	public void loading(int progress){
		this.myProgress.setProgress(progress);
	}
	/**
	 * Setting progress to 100 here does not change the bar's visibility; only onProgressChanged
	 * hides it.
	 */
	public void stopLoading(){
		this.myProgress.setProgress(100);
	}
}
