/*
 * Bridges a WebView page to native features: the page calls the JavascriptInterface methods, and
 * native events come back by calling page functions through javascript: URLs. setCallable must run
 * first, because it fills in the activity, account helper, waiting dialog and option picker that
 * the other methods use. Bridge calls arrive off the UI thread, so view and activity work is
 * posted with runOnUiThread. Payloads for onNotify, onTransComplete and onTransProcessing are kept
 * in fields and read back by the page, and child pages started for payment or account setup report
 * back through handleResult.
 */
package com.talnero.webobj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.talnero.account.AccountHelper;
import com.talnero.account.IAccountCallback;
import com.talnero.data.Config;
import com.talnero.driver.RenzhengActivity;
import com.talnero.driver.WalletActivity;
import com.talnero.driver.WebActivity2;
import com.talnero.driver.WebActivity3;
import com.talnero.service.MessageProcessor;
import com.talnero.util.DBUtil;
import com.talnero.util.DialogOptionPicker;
import com.talnero.util.DialogWaiting;
import com.talnero.util.Helper;
import com.talnero.util.OnDialogEventListener;

import java.text.NumberFormat;

import org.json.JSONObject;

public class SimpleWebObj extends AbstractWebObj implements IAccountCallback{
	public IWebCallable icallable;
	private Activity activity;
	/**
	 * Request codes checked in handleResult; pages opened with code 0 have their results ignored.
	 */
	private static final int PAY_ACTION = 3, ACCOUNT_ACTION=4;
	private AccountHelper accountHelper;
	private DialogWaiting dlgWaiting;
	/**
	 * Latest payloads for the page's argument-free callbacks; a newer event overwrites one the
	 * page has not read yet.
	 */
	private String strTransResult,strNotify;
	private DialogOptionPicker optPicker=null;
	@Override
	public void setCallable(IWebCallable callable){
		this.icallable=callable;
		this.activity=callable.getActivity();
		this.accountHelper=new AccountHelper(this);
		this.dlgWaiting=new DialogWaiting(this.activity);
		this.optPicker=new DialogOptionPicker(this.activity, new OnDialogEventListener() {
			public void onDialogEvent(String event, Object extra) {
				// Every picker event except "dismissed" is forwarded with its extra turned to text
				// and quoted, so a null extra reaches the page as the string "null".
				if (!event.equals("dismissed")) {
					execJs("javascript:onItemSelected("+jsString(String.valueOf(extra))+")");
				}
			}
		});
	}
	
	@Override
	public void handleNotify(String content) {
		this.strNotify=content;
		this.execJs("javascript:onNotify()");
	}
	
	@JavascriptInterface
	public void showOptionPicker(int posy,String strOpts){
		showOptionPicker(posy,strOpts,1);
	}

	
	@JavascriptInterface
	public void showOptionPicker(int posy,String strOpts,int cols){
		// location[1] is the web view's top edge in screen coordinates; it goes to the picker
		// together with the page-supplied posy.
		int[] location=new int[2];
		this.icallable.getWebView().getLocationOnScreen(location);
		this.optPicker.showDialog(location[1],posy,strOpts,cols);
	}
	
	@JavascriptInterface
	public String getNotify(){
		return this.strNotify;
	}

	@JavascriptInterface
	public void onCancel() {
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Any exception from going back is swallowed, so the page sees no error.
				try{SimpleWebObj.this.activity.onBackPressed();}catch(Exception e){}
			}
		});
	}

	@JavascriptInterface
	public String getBalance() {
		// Uses the default locale with at least two fraction digits and grouping; in a US locale
		// 1234.5 becomes "1,234.50" and 1234.5678 becomes "1,234.568", since the default maximum
		// of three fraction digits still applies.
		NumberFormat nf=NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(true);
		return nf.format(WalletActivity.currentBalance);
	}
	
	@JavascriptInterface
	public void execPay(String amount,String type,String typeName,String password){
		execPay(amount,type,typeName,password,"");
	}
	@JavascriptInterface
	public void execPay(String amount,String type,String typeName,String password,String ext){
		// The shorter overload passes an empty ext; the helper was built in setCallable with this
		// object as its callback.
		accountHelper.createRequest(amount,type,typeName,password,ext);
	}
	
	@JavascriptInterface
	public void compareBalance(String amount){
		// Double.parseDouble throws on null or on text that is not a number, and the exception
		// goes back to the bridge caller.
		accountHelper.compareBalance(Double.parseDouble(amount));
	}

	@Override
	public Context getContext() {
		return this.activity;
	}
	
	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	private void execJs(final String js) {
		// WebView methods must be called on the UI thread, and bridge methods do not run there.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				icallable.getWebView().loadUrl(js);
			}
		});
	}

	@JavascriptInterface
	public String getTransResult() {
		return this.strTransResult;
	}

	@JavascriptInterface
	public void execPay(String amount) {
		// Uses a fresh helper rather than the shared one, still with this object as its callback.
		AccountHelper ah=new AccountHelper(this);
		ah.execPay(amount);
	}
	
	@Override
	public void onTransStart(){}

	@Override
	public void onTransComplete(String ret) {
		// Stored before the call so the page can fetch it with getTransResult once onTransComplete
		// runs.
		this.strTransResult = ret;
		execJs("javascript:onTransComplete()");
	}
	
	@Override
	public void onTransProcessing(String ret){
		this.strTransResult = ret;
		execJs("javascript:onTransProcessing()");
	}

	@JavascriptInterface
	public void setTitle(final String title) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				icallable.setTitle(title);
			}
		});
	}

	@JavascriptInterface
	public void finishActivity(final String strNotify) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The parameter hides the strNotify field; its value goes back to the calling
				// activity as the result extra, with result code 1.
				Intent intent = new Intent();
				intent.putExtra("result", strNotify);
				SimpleWebObj.this.activity.setResult(1, intent);
				SimpleWebObj.this.activity.finish();
			}
		});
	}
	
	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PAY_ACTION){
			// A positive pay result broadcasts message 8 only when its result extra parses as
			// JSON; a null intent or bad JSON is caught and nothing is sent.
			if (resultCode>0){
				try{
					// only broadcast when the result parses as JSON
					new JSONObject(data.getStringExtra("result"));
					MessageProcessor.getInstance().sendBroadcast(8,"");
				}catch(Exception e){
				}
			}
		}else if(requestCode==ACCOUNT_ACTION){
			// A positive account result passes the code and the quoted result extra to
			// onAccountChange; any other result passes the code and an empty string.
			if (resultCode>0){
				execJs("javascript:onAccountChange("+resultCode+","+jsString(String.valueOf(data.getStringExtra("result")))+")");
			}else{
				execJs("javascript:onAccountChange("+resultCode+",\"\")");
			}
		}
	}

	@JavascriptInterface
	public void onPayBzj(String yj,String rowid,String sid) {
		Intent mIntent = new Intent();
		mIntent.putExtra("title","支付保证金");
		String name = DBUtil.getConfigVariable("local", "name");
		mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
		// Each value is URI-encoded and appended after Config's parameter string; the page's
		// result comes back to handleResult as PAY_ACTION.
		mIntent.putExtra("url", "https://freight.example//files/pay_yj.jsp"+Config.getParametersString()+"&yj="+Uri.encode(yj)+"&rowid="+Uri.encode(rowid)+"&sid="+Uri.encode(sid)+"&name="+Uri.encode(name));
		mIntent.setClass(this.activity, WebActivity2.class);
		this.activity.startActivityForResult(mIntent, PAY_ACTION);
	}

	@JavascriptInterface
	public void showTyht() {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent mIntent = new Intent();
				mIntent.putExtra("title","运输合同");
				mIntent.putExtra("url", "https://freight.example//demos/tbxz.jsp");
				mIntent.setClass(activity,WebActivity3.class);
				mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
				activity.startActivityForResult(mIntent, 0);
			}
		});
	}
	
	@JavascriptInterface
	public void notifyWebUpdate(){
		MessageProcessor.getInstance().sendBroadcast(8,"");
	}

	@JavascriptInterface
	public void onShowDoc(final String id,final String title) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent mIntent = new Intent();
				mIntent.putExtra("title",title);
				mIntent.putExtra("url", "https://freight.example//exts/docs/"+id+".jsp");
				mIntent.setClass(activity,WebActivity3.class);
				mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
				activity.startActivityForResult(mIntent, 0);
			}
		});
	}
	
	@JavascriptInterface
	public void onShowWeb(final String url,final String title,final int level) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent mIntent = new Intent();
				mIntent.putExtra("title",title);
				mIntent.putExtra("url", "https://freight.example/"+url);
				// A level of 2 opens WebActivity2; any other value opens WebActivity3.
				if (level==2)
					mIntent.setClass(activity,WebActivity2.class);
				else
					mIntent.setClass(activity,WebActivity3.class);
				mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
				activity.startActivityForResult(mIntent, 0);
			}
		});
	}
	
	@JavascriptInterface
	public void addAccount(final String type) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String accid="";
				// The account type's leading label picks the page suffix; a type matching none of
				// the three leaves accid empty.
				if (type.startsWith("银行卡")) accid="card";
				else if (type.startsWith("支付宝")) accid="zfb";
				else if (type.startsWith("微信")) accid="wx";
				Intent mIntent = new Intent();
				mIntent.putExtra("title","添加"+type);
				mIntent.putExtra("url", "https://freight.example/files/account_"+accid+".jsp"+Config.getParametersString());
				mIntent.setClass(activity,WebActivity2.class);
				mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
				activity.startActivityForResult(mIntent, ACCOUNT_ACTION);
			}
		});
	}

	/**
	 * The negative button opens RenzhengActivity and the positive one only closes; the back key
	 * can cancel the dialog but a touch outside cannot.
	 */
	private void promptRz() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setMessage("您尚未进行实名认证,请认证完毕后再进行此操作.");
		builder.setCancelable(true);
		builder.setNegativeButton("前去认证",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent mIntent = new Intent();
						mIntent.setClass(activity, RenzhengActivity.class);
						activity.startActivity(mIntent);
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("我知道了",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	@JavascriptInterface
	public String getVersion(){
		return Helper.getVersion(this.activity);
	}

	@JavascriptInterface
	public boolean isRzUser() {
		// Returns at once; when Config.sfrz is false the prompt is only queued, so the page gets
		// false before the dialog appears.
		if (!Config.sfrz){
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					promptRz();
				}
			});
		}
		return Config.sfrz;
	}

	@JavascriptInterface
	public void showWaitingDialog(){
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dlgWaiting.showDialog();
			}
		});
	}
	
	@JavascriptInterface
	public void hideWaitingDialog(){
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dlgWaiting.hideDialog();
			}
		});
	}
}
