/*
 * Lets a driver reset a forgotten password. One button asks the server to text a code to an
 * 11-character mobile number. Another checks the form and posts the mobile, code and new password.
 * Both requests answer through IHttpCallback, which forwards the result code and body to the
 * shared handler. The handler tells replies apart by their "__method" field, shows the outcome and
 * closes the screen once the reset succeeds, while the cancel button just closes it.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnero.util.DBUtil;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 找回密码.
 */
@SuppressLint("HandlerLeak")
public class ForgotPwdActivity extends Activity {
	private Button btnReset, btnCancel, btnGetCode;
	private EditText txtMobile, txtSms, txtNewPwd1, txtNewPwd2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		// 获取界面控件对象
		btnReset = (Button) findViewById(R.id.btn_reset);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtSms = (EditText) findViewById(R.id.txtSms);
		txtNewPwd1 = (EditText) findViewById(R.id.txtNewPwd1);
		txtNewPwd2 = (EditText) findViewById(R.id.txtNewPwd2);
		
		// 默认填写上次登录的手机号.
		String mobile = DBUtil.getConfigVariable("local", "mobile");
		// A stored number that is blank after trimming leaves the field empty; a non-blank one is
		// filled in as stored, without trimming.
		if(mobile.trim().length()>0)  txtMobile.setText(mobile);
		btnReset.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//手机号.
				String strMobile = txtMobile.getText().toString().trim();				
				//短信验证码.
				String strSms = txtSms.getText().toString().trim();
				//密码.
				String strPwd1 = txtNewPwd1.getText().toString().trim();
				// The checks below run in order, and the first failure shows its toast and
				// returns, so one problem is reported per tap. The length test means the trimmed
				// number must be exactly 11 characters, so a 10-character entry stops here.
				String strPwd2 = txtNewPwd2.getText().toString().trim();
				//手机号.
				if (strMobile.length() == 0 || strMobile.length() != 11) {
					Toast.makeText(getApplicationContext(), "请输入有效的手机号?!", 1500)
					.show();
					return;
				}	
				//短信验证码.				
				if (strSms.length() != 4) {
					// The trimmed code must be exactly 4 characters; an entry of 3 or 5 characters
					// is refused with this message.
					Toast.makeText(getApplicationContext(), "请输入短信验证码!", 1500)
					.show();
					return;
				}
				//密码.
				if (strPwd1.length() == 0 || strPwd2.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入新密码!", 1500)
					.show();
					return;
				}
				//2次密码是否一致
				if(!strPwd1.equals(strPwd2)){
					// Both entries were trimmed before this comparison, so two entries that differ
					// only in leading or trailing spaces count as the same password.
					Toast.makeText(getApplicationContext(), "两次输入的新密码不一致!", 1500)
					.show();
					return;
				}
				//执行重置.
				doReset(strMobile, strSms, strPwd1);
			}
		});
		//取消按钮.
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				finish();
			}
		});
		//请求验证码.
		btnGetCode.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String strMobile = txtMobile.getText().toString().trim();
				if (strMobile.length() == 0 || strMobile.length() != 11) {
					Toast.makeText(getApplicationContext(), "请输入有效的手机号!", 1500)
					.show();
					return;
				}				
			
				// Only the mobile number goes in the query string, together with cat=login; the
				// reply comes back through the handler but fills in nothing on this screen.
				HttpUtil.requestURL("https://freight.example//ds/opers.getSms" + 
						"?cat=login&mobile=" + strMobile, new IHttpCallback() {
					@Override
					public void onHttpComplete(int what, String obj) {						
						// The result code and body are wrapped in a message so the UI work runs on
						// the handler's thread. The handler is created with the activity on the
						// main thread.
						handler.sendMessage(handler.obtainMessage(what, obj));
					}
				});
				// This toast is shown as soon as the request is issued, before any reply arrives.
				ToastUtil.show(getApplicationContext(), "验证码请求已发送.");	
			}
		});
	}
	//处理服务器请求结果.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Result codes other than HTTP_OK and HTTP_ERROR are ignored.
			if (msg.what == HttpUtil.HTTP_OK) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json.has("__method")) {
						String method = json.getString("__method");
						if (method.equals("opers.getSms")) {
							// The code reaches the phone by SMS only; the driver types it in.
						} else if (method.equals("opers.execResetPwd")) {
							// The success field is compared as the string "true". Any other value
							// shows the server's message and keeps the form open for another try.
							if (json.getString("success").equals("true")) {
								ToastUtil.show(ForgotPwdActivity.this, "密码重置成功,请输入新密码登录!");
								finish();
							} else {
								ToastUtil.show(ForgotPwdActivity.this,
										json.getString("message"));
							}
						}
					}
				} catch (Exception ex) {
					// A body that is not JSON, or that lacks success or message, ends up here and
					// is shown as an error toast.
					ex.printStackTrace();
					Toast.makeText(getApplicationContext(), "错误:" + ex.getMessage(), 1500).show();
				}
			} else if (msg.what == HttpUtil.HTTP_ERROR) {
				Toast.makeText(getApplicationContext(), "错误:" + msg.obj.toString(), 1500)
				.show();
			}
		}
	};	
	/**
	 * 请求重置密码.
	 * @param strMobile 手机号.
	 * @param strSms 短信验证码.
	 * @param newpwd 新密码.
	 */
	private void doReset(String strMobile, String strSms, String newpwd) {
		// All four values are sent as request parameters, with app set to "driver". The reply is
		// routed in the handler by its "__method" value of opers.execResetPwd.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", strMobile);
		params.put("sms", strSms);
		params.put("app", "driver");
		params.put("newpwd", newpwd);

		HttpUtil.requestURL("https://freight.example//ds/opers.execResetPwd", params,
				new IHttpCallback() {

					@Override
					public void onHttpComplete(int what, String jsonObj) {
						handler.sendMessage(handler.obtainMessage(what, jsonObj));

					}
				});
	}
}
