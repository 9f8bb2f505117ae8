/*
 * Registration screen: the user asks for an SMS code, then submits the phone number, code and a
 * password entered twice. Both requests call back through a single Handler. The Handler parses the
 * JSON reply and chooses the action by its "__method" field. A clickable span in the terms text
 * opens the legal notice in WebActivity.
 */
package com.talnero.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talnero.data.Config;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.StringUtils;
import com.talnero.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RegActivity extends Activity {
	private ImageButton btnReturn;
	private Button btnReg;
	private Button btnSms;
	private TextView txtContent;
	private EditText txtMobile;
	private EditText txtSms;
	private EditText txtNewPwd1;
	private EditText txtNewPwd2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reg);

		btnReturn = (ImageButton) findViewById(R.id.btn_return);

		btnReg = (Button) findViewById(R.id.btn_reg);

		btnSms = (Button) findViewById(R.id.btn_get_code);

		txtContent = (TextView) findViewById(R.id.txt_content);

		txtMobile = (EditText) findViewById(R.id.txtMobile);

		txtSms = (EditText) findViewById(R.id.txtSms);

		txtNewPwd1 = (EditText) findViewById(R.id.txtNewPwd1);

		txtNewPwd2 = (EditText) findViewById(R.id.txtNewPwd2);

		SpannableString spanableInfo = new SpannableString(

		"点击注册即表示您已阅读并同意签署《示例物流法律及免责声明》");

		int firstStart = spanableInfo.toString().indexOf("《");

		int firstEnd = spanableInfo.toString().indexOf("》");

		// setSpan's end is exclusive, so firstEnd + 1 makes the closing bracket part of the link
		// as well.
		spanableInfo.setSpan(new Clickable(1), firstStart, firstEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtContent.setText(spanableInfo);

		txtContent.setMovementMethod(LinkMovementMethod.getInstance());

		// return

		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View v) {

				RegActivity.this.onBackPressed();

			}

		});

		btnSms.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View v) {

				String strMobile = txtMobile.getText().toString().trim();

				// An empty number is rejected before the format check, so isMobileNumber only sees
				// non-empty text.
				if (strMobile.length() == 0 || !StringUtils.isMobileNumber(strMobile)) {

					Toast.makeText(getApplicationContext(), "请输入有效的手机号!", 1500).show();

					return;

				}

				// 发送服务器请求

				ToastUtil.show(getApplicationContext(), "验证码请求已发送.");

				HttpUtil.requestURL("https://service.example//ds/opers.getSms?cat=reg&mobile=" + strMobile, new IHttpCallback() {

					@Override

					public void onHttpComplete(int method, String value) {

						// The callback may arrive on another thread; the HTTP status becomes
						// msg.what and the body becomes msg.obj, and the handler processes them on
						// the main thread.
						handler.sendMessage(handler.obtainMessage(method, value));

					}

				});

			}

		});

		btnReg.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View v) {

				String strMobile = txtMobile.getText().toString().trim();

				String strSms = txtSms.getText().toString().trim();

				String strPwd1 = txtNewPwd1.getText().toString().trim();

				String strPwd2 = txtNewPwd2.getText().toString().trim();

				if (strMobile.length() == 0 || !StringUtils.isMobileNumber(strMobile)) {

					Toast.makeText(getApplicationContext(), "请输入有效的手机号!", 1500).show();

					return;

				}

				// The code must be exactly four characters after trimming; three or five
				// characters are both rejected.
				if (strSms.length() != 4) {

					Toast.makeText(getApplicationContext(), "请输入短信验证码!", 1500).show();

					return;

				}

				if (strPwd1.length() == 0 || strPwd2.length() == 0) {

					Toast.makeText(getApplicationContext(), "请输入登录密码!", 1500).show();

					return;

				}

				// Both passwords are compared after trimming, so surrounding spaces are neither
				// kept nor counted as a difference.
				if (!strPwd1.equals(strPwd2)) {

					Toast.makeText(getApplicationContext(), "两次输入的登录密码不一致!", 1500).show();

					return;

				}

				HashMap<String, String> params = new HashMap<String, String>();

				params.put("mobile", strMobile);

				params.put("sms", strSms);

				params.put("newpwd", strPwd1);

				params.put("app", "driver");

				HttpUtil.requestURL("https://service.example//ds/opers.regMobileUser", params, new IHttpCallback() {

					@Override

					public void onHttpComplete(int method, String value) {

						handler.sendMessage(handler.obtainMessage(method, value));

					}

				});

			}

		});

	}

	/**
	 * The handler is created along with the activity on the main thread, so the toasts and finish
	 * calls below run on that thread.
	 */
	private Handler handler = new Handler() {

		@Override

		public void handleMessage(Message msg) {

			if (msg.what == HttpUtil.HTTP_OK) {

				// 当后台返回用户注册信息时，显示到输入框

				try {

					Log.i(RegActivity.class.getName(), "obj::" + msg.obj.toString());

					JSONObject json = new JSONObject(msg.obj.toString());

					// Replies without "__method" are ignored silently; the method name chooses
					// which branch handles the body.
					if (json.has("__method")) {

						String method = json.getString("__method");

						// 用户注册获取验证码的方法

						if (method.equals("opers.getSms")) {

							// The code reaches the phone by SMS only; the driver types it in.

						}

						else if (method.equals("opers.regMobileUser")) {

							// getString throws when a key is missing, so a reply lacking sms, app
							// or mobile lands in the catch and shows an error toast.
							String code = json.getString("sms");

							String app = json.getString("app");

							String mobile = json.getString("mobile");

							// "success" is compared as a string, so only the exact value "true"
							// counts as a successful registration.
							if (json.getString("success").equals("true")) {

								Toast.makeText(getApplicationContext(), "用户注册成功.", 1500).show();

								RegActivity.this.finish();

							}

							else Toast.makeText(getApplicationContext(), "用户注册失败:" + json.getString("message"), 1500).show();

						}

						else if (method.equals("opers.execLogin")) {

							if (json.getString("success").equals("true")) {

								// The login data is saved before MainActivity starts, so the new
								// screen can read it.
								Config.saveLogin(json);

								Helper.switchActivity(RegActivity.this, MainActivity.class);

								finish();

							}

						}

					}

				}

				catch (Exception ex) {

					ex.printStackTrace();

					Toast.makeText(getApplicationContext(), "错误:" + ex.getMessage(), 1500).show();

				}

			}

			// 其他状态下的提示

			else if (msg.what == HttpUtil.HTTP_ERROR) {

				// Responses with any status other than HTTP_OK or HTTP_ERROR produce no feedback.
				Toast.makeText(getApplicationContext(), "错误:" + msg.obj.toString(), 1500).show();

			}

		}

	};

	// 注册服务条款Clickable

	class Clickable extends ClickableSpan {

		private int type;

		public Clickable(int type) {

			super();

			this.type = type;

		}

		@Override

		public void updateDrawState(TextPaint ds) {

			super.updateDrawState(ds);

			// The link uses the theme's selected text color without an underline instead of the
			// default link style.
			ds.setColor(RegActivity.this.getResources().getColor(R.color.clr_theme_text_selected));

			ds.setUnderlineText(false);

		}

		@Override

		public void onClick(View widget) {

			Intent mIntent = new Intent();

			mIntent.setClass(RegActivity.this, WebActivity.class);

			// Only type 1 is created in this screen; every other type falls through to the
			// disclaimer page.
			if (type == 1) {

				mIntent.putExtra("title", "示例物流法律及免责声明");

				mIntent.putExtra("url", "https://service.example//demos/reg.jsp");

			}

			else {

				mIntent.putExtra("title", "示例物流免责声明");

				mIntent.putExtra("url", "https://service.example//demos/protocol02.jsp");

			}

			// The result comes back to this activity's onActivityResult with request code 0.
			startActivityForResult(mIntent, 0);

		}

	}

}
