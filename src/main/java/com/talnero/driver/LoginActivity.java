/*
 * Signs a driver in with an 11-character mobile number and a password, and offers buttons that
 * open the registration and forgot-password screens. The login form posts to opers.execLogin, and
 * the callback passes the reply to the handler. The handler picks the action from the "__method"
 * field, saves the login data on success and replaces this screen with MainActivity.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnero.data.Config;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录界面.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	private static final int REQ_REG_USER = 0x5001;
	private Button btnLogin, btnReg, btnGetCode;
	private EditText txtMobile, txtSms;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// 获取界面控件对象
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnReg = (Button) findViewById(R.id.btn_reg);
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtSms = (EditText) findViewById(R.id.txtSms);
		
		// 默认填写上次登录的手机号.
		String mobile = DBUtil.getConfigVariable("local", "mobile");
		// Only a stored number that is non-blank after trimming is filled in.
		if(mobile.trim().length()>0)  txtMobile.setText(mobile);
		btnLogin.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String strMobile = txtMobile.getText().toString().trim();				
				String strSms = txtSms.getText().toString().trim();
				// The trimmed number must be exactly 11 characters. The password only has to be
				// non-empty, with no length rule.
				if (strMobile.length() == 0 || strMobile.length() != 11) {
					Toast.makeText(getApplicationContext(), "请输入有效的手机号?!", 1500)
					.show();
					return;
				}				
				if (strSms.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入登录密码!", 1500)
					.show();
					return;
				}
				//执行登录.
				doLogin(strMobile, strSms);
			}
		});
		//启动注册界面.
		btnReg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(LoginActivity.this,RegActivity.class);
				LoginActivity.this.startActivityForResult(mIntent,REQ_REG_USER);
			}
		});
		//忘记密码.
		btnGetCode.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This button opens the forgot-password screen; it sends no request itself.
				Helper.switchActivity(LoginActivity.this, ForgotPwdActivity.class);
			}
		});
	}
	//处理服务器请求结果.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == HttpUtil.HTTP_OK) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json.has("__method")) {
						String method = json.getString("__method");
						// A reply naming opers.getSms puts its returned sms value into the
						// password field.
						if (method.equals("opers.getSms")) {
							String code = json.getString("sms");
							txtSms.setText(code);
						} else if (method.equals("opers.execLogin")) {
							if (json.getString("success").equals("true")) {
								// The reply is saved before switching screens, and finish removes
								// the login screen so that back does not return to it.
								Config.saveLogin(json);
								Helper.switchActivity(LoginActivity.this,
										MainActivity.class);
								finish();
							} else {
								ToastUtil.show(LoginActivity.this,
										json.getString("message"));
							}
						}
					}
				} catch (Exception ex) {
					// Unlike an HTTP error, a malformed reply is only logged and the user sees no
					// message.
					ex.printStackTrace();
				}
			} else if (msg.what == HttpUtil.HTTP_ERROR) {
				Toast.makeText(getApplicationContext(), "错误:" + msg.obj.toString(), 1500)
				.show();
			}
		}
	};	
	/**
	 * 请求操作员登录.
	 * @param strMobile 手机号.
	 * @param strSms 登录密码.
	 */
	private void doLogin(String strMobile, String strSms) {
		// The password field's text is sent as pwd, with app set to "driver".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", strMobile);
		params.put("pwd", strSms);
		params.put("app", "driver");

		HttpUtil.requestURL("https://freight.example//ds/opers.execLogin", params,
				new IHttpCallback() {

					@Override
					public void onHttpComplete(int what, String jsonObj) {
						handler.sendMessage(handler.obtainMessage(what, jsonObj));

					}
				});
	}
}
