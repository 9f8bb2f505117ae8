package com.talnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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

/** Jobs 1-4: start, log in, register, reset password. */
public class AccountJobsTest extends AppTestBase {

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
		Config.myid = null;
		assertEquals(MainActivity.class.getName(), runSplash().getComponent().getClassName());
		assertEquals("13800000001-driver", Config.myid);
		assertTrue(!oldToken.equals(DBUtil.getConfigVariable("local", "token")));
	}

	@Test
	public void startWithRefusedTokenOpensLogin() throws Exception {
		loginDriver("13800000002", "老李");
		DBUtil.putConfigVariable("local", "token", "stale");
		assertEquals(LoginActivity.class.getName(), runSplash().getComponent().getClassName());
	}
}
