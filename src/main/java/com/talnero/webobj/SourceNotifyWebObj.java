/*
 * Connects a web page shown in a WebView to a single order record, so page script can read the
 * record, show its adjusted amount, and accept or refuse it. getRawData must run first, because it
 * is the only place rawObj is set and the other calls read it. Accept and refuse each show a
 * confirm dialog on the UI thread. Accepting posts the rowid to the server, and the reply comes
 * back through the handler, which deletes the local tb_source row and closes the hosting dialog.
 * Refusing deletes the local row without any server call.
 */
package com.talnero.webobj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.talnero.data.Config;
import com.talnero.util.DBUtil;
import com.talnero.util.DialogNotification;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;
import com.talnero.util.XLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceNotifyWebObj extends AbstractWebObj {
	/**
	 * The order record fetched from the callable by getRawData; it stays null until that call.
	 */
	private JSONObject rawObj;
	private Activity activity;
	private IWebCallable icallable;
	/**
	 * Built with no looper argument, so it handles messages on the thread that created this
	 * object; it carries the HTTP reply (what 10) off the callback thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 10: reply of the accept request
			if (msg.what == 10) {
				try {
					JSONObject ret = new JSONObject(msg.obj.toString().trim());
					// On a failed reply the server's message is shown and the dialog stays open,
					// so the user can try again.
					if (!ret.getString("success").equals("true")) {
						ToastUtil.show(icallable.getActivity(),ret.getString("message"));
						return;
					} else {
						// Runs only after the server accepted, so the local copy is removed only
						// for confirmed orders.
						String sql = "delete from tb_source where rowid='" + escapeSqlLiteral(rawObj.getString("rowid")) + "'";
						DBUtil.executeUpdate(DBUtil.getDb(), sql);
						ToastUtil.show(icallable.getActivity(),"运单已接受.");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON is shown as raw text.
					ToastUtil.show(icallable.getActivity(), "错误:" + msg.obj);
					return;
				}
				if (icallable instanceof DialogNotification) {
					((DialogNotification)icallable).hideDialog();
				}
			}
		}
	};
	@Override
	public void setCallable(IWebCallable callable) {
		icallable = callable;
		activity = callable.getActivity();
	}
	
	@JavascriptInterface
	public String getRawData() {
		// Caches the record so later calls from the page read the same object.
		rawObj = icallable.getRawData();
		return rawObj.toString();
	}
	
	@JavascriptInterface
	public String getYf() {
		String yf = "0.0";
		try {
			// If rawObj is unset or has no yf, the exception is caught and "0.0" is returned. For
			// example, if CHARGE_PERCENT were 0.1, a yf of 100 would be formatted from 90.0.
			double dblYf = rawObj.getDouble("yf");
			yf = Helper.formatAmount(dblYf*(1-Config.CHARGE_PERCENT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return yf;
	}
	
	@JavascriptInterface
	public void onAccept() {
		// JavaScript interface calls arrive on a WebView background thread, so the dialog is built
		// on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				queryAccept();
			}
		});
	}
	
	@JavascriptInterface
	public void onRefuse() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				queryRefuse();
			}
		});
	}
	
	@JavascriptInterface
	public void onDetail() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
			}
		});
	}
	
	@JavascriptInterface
	public void onCancel() {
	}
	
	// double single quotes so the value stays inside the SQL string literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The WebView must be driven from the UI thread, so loadUrl is posted there.
	 */
	private void execJs(final String js) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				icallable.getWebView().loadUrl(js);
			}
		});
	}
	
	public void onSaveOrder() {
		HashMap<String,String> params = Config.getParameters();
		try {
			// If the record has no rowid, the error is only logged and the request is sent without
			// it.
			params.put("rowid", rawObj.getString("rowid"));
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		HttpUtil.requestURL("https://server.example//files/create_yd.jsp", params, new IHttpCallback() {
			@Override
			public void onHttpComplete(int code, String result) {
				XLog.info("code="+code+",result="+result);
				// Passes the raw reply to the handler instead of touching views from the HTTP
				// callback.
				handler.sendMessage(handler.obtainMessage(10, result));
			}
		});
	}
	
	private void queryAccept() {
		AlertDialog.Builder builder = new AlertDialog.Builder(icallable.getActivity());
        builder.setMessage("您确定要接受这个单子吗?");
        builder.setCancelable(true);
        // The negative button is the one that confirms; the positive button only dismisses.
        builder.setNegativeButton("确定接受", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	onSaveOrder();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("我点错了", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
        });
        AlertDialog dlg = builder.create();
        // Touching outside the dialog does nothing, but because the dialog is cancelable, Back
        // still closes it without acting.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
	}
	
	private void queryRefuse() {
		AlertDialog.Builder builder = new AlertDialog.Builder(icallable.getActivity());
        builder.setMessage("您确定要拒绝这个单子吗?");
        builder.setCancelable(true);
        builder.setNegativeButton("确定拒绝", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The local delete and the toast happen only when the callable is a
            	// DialogNotification; otherwise confirming just dismisses the dialog.
            	if (icallable instanceof DialogNotification) {
					((DialogNotification)icallable).hideDialog();
					try {
						DBUtil.executeUpdate(DBUtil.getDb(), "delete from tb_source where rowid='" + escapeSqlLiteral(rawObj.getString("rowid")) + "'");
					} catch(JSONException e) {
						e.printStackTrace();
					}
					ToastUtil.show(icallable.getActivity(),"运单已拒绝.");
                }
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("我点错了", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
        });
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
	}
}
