/*
 * Drives the driver app's splash, login, registration and password-reset screens under Robolectric
 * against the in-memory Backend. Each flow types into fields and clicks buttons. It then checks
 * which activity is started next, which toast text appears, or what the backend and the stored
 * session (Config.myid, the DBUtil "local" variables) hold afterwards. SMS codes are read from
 * backend.smsCodes, because the backend's getSms reply never carries the code.
 */
package com.talnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.talnero.data.Config;
import com.talnero.driver.ForgotPwdActivity;
import com.talnero.driver.LoginActivity;
import com.talnero.driver.MainActivity;
import com.talnero.driver.R;
import com.talnero.driver.RegActivity;
import com.talnero.driver.SplashActivity;
import com.talnero.driver.WebActivity;
import com.talnero.stub.Backend;
import com.talnero.util.DBUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, register, reset password. */
public class StartAndAccountTest extends AppTestBase {

	/**
	 * Sets up SplashActivity and polls until it starts another activity, returning that intent.
	 * The one-element array lets the lambda record the intent it saw, since a lambda cannot assign
	 * a local variable.
	 */
	private Intent runSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent[] next = new Intent[1];
		waitFor("splash to move on", () -> (next[0] = nextStarted(splash)) != null);
		return next[0];
	}

	@Test
	public void startWithoutSessionOpensLogin() {
		assertEquals(LoginActivity.class.getName(), runSplash().getComponent().getClassName());
	}

	@Test
	public void startWithStoredSessionLogsInAgain() throws Exception {
		Backend.User u = loginDriver("13800000001", "老王");
		String oldToken = u.token;
		// Clearing myid means the assertion below only passes if the splash screen sets it again
		// itself, not if it is left over from loginDriver.
		Config.myid = null;
		assertEquals(MainActivity.class.getName(), runSplash().getComponent().getClassName());
		assertEquals("13800000001-driver", Config.myid);
		// The backend's execLogin issues a fresh UUID token on every success, so a changed stored
		// token shows the splash really logged in again.
		assertTrue(!oldToken.equals(DBUtil.getConfigVariable("local", "token")));
	}

	@Test
	public void startWithRefusedTokenOpensLogin() throws Exception {
		loginDriver("13800000002", "老李");
		// The stored token now differs from the backend's, so the backend's token check fails and
		// the splash falls back to the login screen.
		DBUtil.putConfigVariable("local", "token", "stale");
		assertEquals(LoginActivity.class.getName(), runSplash().getComponent().getClassName());
	}


	@Test
	public void registerThenLogInReachesMainScreen() throws Exception {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(reg, R.id.txtMobile, "13800000010");
		// The getSms reply holds only success and mobile, never the code. Clearing smsCodes
		// afterwards makes the wait below pass only on the code sent by the button.
		assertFalse(call("opers.getSms", "cat", "reg", "mobile", "13800000010").has("sms"));
		backend.smsCodes.clear();
		click(reg, R.id.btn_get_code);
		waitFor("the SMS", () -> backend.smsCodes.containsKey("reg:13800000010"));
		type(reg, R.id.txtSms, backend.smsCodes.get("reg:13800000010"));
		type(reg, R.id.txtNewPwd1, "secret");
		type(reg, R.id.txtNewPwd2, "secret");
		// The backend stores the new user with the password from newpwd and uses the mobile number
		// as the name.
		assertEquals("用户注册成功.", toastAfterClick(reg, R.id.btn_reg));
		assertTrue(reg.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txtMobile, "13800000010");
		// On the login screen the txtSms field carries the password, as the "secret" set at
		// registration shows.
		type(login, R.id.txtSms, "wrong");
		assertEquals("密码错误", toastAfterClick(login, R.id.btn_login));
		type(login, R.id.txtSms, "secret");
		click(login, R.id.btn_login);
		waitFor("main screen", () -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// All three values come from the execLogin reply; the port is the broker port the backend
		// handed out.
		assertEquals("13800000010-driver", Config.myid);
		assertEquals("13800000010", DBUtil.getConfigVariable("local", "mobile"));
		assertEquals(String.valueOf(backend.mqttPort()), DBUtil.getConfigVariable("local", "port"));
	}

	@Test
	public void loginChecksAndLinks() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Only ten digits, so the screen rejects the number before any password check.
		type(login, R.id.txtMobile, "1380000001");
		type(login, R.id.txtSms, "x");
		assertEquals("请输入有效的手机号?!", toastAfterClick(login, R.id.btn_login));
		type(login, R.id.txtMobile, "13800000011");
		type(login, R.id.txtSms, "");
		assertEquals("请输入登录密码!", toastAfterClick(login, R.id.btn_login));
		type(login, R.id.txtSms, "x");
		// 13800000011 was never added to the backend, which answers that the user does not exist.
		assertEquals("用户不存在", toastAfterClick(login, R.id.btn_login));
		click(login, R.id.btn_get_code);
		assertEquals(ForgotPwdActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		click(login, R.id.btn_reg);
		assertEquals(RegActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void registerChecksRefusalsAndTerms() throws Exception {
		// Adding the user first makes a correctly coded registration fail as already registered.
		backend.addUser("13800000012", "driver", "pw", "老张");
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(reg, R.id.txtMobile, "12800000012");
		assertEquals("请输入有效的手机号!", toastAfterClick(reg, R.id.btn_reg));
		type(reg, R.id.txtMobile, "13800000012");
		type(reg, R.id.txtSms, "123");
		assertEquals("请输入短信验证码!", toastAfterClick(reg, R.id.btn_reg));
		// Four digits get past the screen's code check, where "123" did not.
		type(reg, R.id.txtSms, "1234");
		assertEquals("请输入登录密码!", toastAfterClick(reg, R.id.btn_reg));
		type(reg, R.id.txtNewPwd1, "a");
		type(reg, R.id.txtNewPwd2, "b");
		assertEquals("两次输入的登录密码不一致!", toastAfterClick(reg, R.id.btn_reg));
		type(reg, R.id.txtNewPwd2, "a");
		// No reg code is stored for this number yet, and the backend checks the code before it
		// checks whether the user exists. That is why the code error appears here rather than the
		// duplicate error.
		assertEquals("用户注册失败:验证码错误", toastAfterClick(reg, R.id.btn_reg));
		click(reg, R.id.btn_get_code);
		waitFor("the SMS", () -> backend.smsCodes.containsKey("reg:13800000012"));
		type(reg, R.id.txtSms, backend.smsCodes.get("reg:13800000012"));
		assertEquals("用户注册失败:该手机号已注册", toastAfterClick(reg, R.id.btn_reg));

		TextView terms = reg.findViewById(R.id.txt_content);
		// The terms text carries clickable spans; the first one opens WebActivity with the
		// registration terms page.
		ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
		links[0].onClick(terms);
		Intent web = nextStarted(reg);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://service.example//demos/reg.jsp", web.getStringExtra("url"));
		assertNotNull(web.getStringExtra("title"));
	}

	@Test
	public void resetPasswordChangesWhichPasswordLogsIn() throws Exception {
		backend.addUser("13800000013", "driver", "old", "老赵");
		ForgotPwdActivity f = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
		type(f, R.id.txtMobile, "13800000013");
		type(f, R.id.txtSms, "12");
		assertEquals("请输入短信验证码!", toastAfterClick(f, R.id.btn_reset));
		click(f, R.id.btn_get_code);
		// Password reset asks for a code under the "login" category, not "reg".
		waitFor("the SMS", () -> backend.smsCodes.containsKey("login:13800000013"));
		type(f, R.id.txtSms, backend.smsCodes.get("login:13800000013"));
		type(f, R.id.txtNewPwd1, "new1");
		type(f, R.id.txtNewPwd2, "new2");
		assertEquals("两次输入的新密码不一致!", toastAfterClick(f, R.id.btn_reset));
		type(f, R.id.txtNewPwd2, "new1");
		assertEquals("密码重置成功,请输入新密码登录!", toastAfterClick(f, R.id.btn_reset));
		// execResetPwd replaced the stored password, so the old one now fails and only new1 logs
		// in.
		assertEquals("false", call("opers.execLogin", "mobile", "13800000013", "pwd", "old", "app", "driver").getString("success"));
		assertEquals("true", call("opers.execLogin", "mobile", "13800000013", "pwd", "new1", "app", "driver").getString("success"));
	}
}
