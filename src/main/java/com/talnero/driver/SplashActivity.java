/*
 * Shows the splash layout, records the screen size, then decides on a background thread whether to
 * log in automatically with a stored mobile and token or to open LoginActivity. A second thread
 * acts as a watchdog: every half second it checks the elapsed time, and after more than ten
 * seconds it posts a timeout message. Both threads and the login HTTP callback report through
 * ErrorHandler, which runs on the main thread and opens the next screen. The flags isRunning and
 * loadComplete are read and written across these threads, which is why they are volatile.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.talnero.data.Config;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.XLog;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Cleared by the splash thread when it reaches the login decision, or by the watchdog when it
	 * fires. The watchdog loop ends once it sees false.
	 */
	private volatile boolean isRunning = true;

	/**
	 * Set at the end of onCreate. The splash thread polls it every 100 ms and goes no further
	 * until it is true.
	 */
	private volatile boolean loadComplete = false;
	private boolean loadError = false;

	protected boolean _active = true;
	/**
	 * Minimum pause in milliseconds. Each pass adds 100, so a value of 10 ends the wait after the
	 * first 100 ms sleep.
	 */
	protected int _splashTime = 10;

	private ErrorHandler errorHandler = new ErrorHandler();
	private boolean isAlreadyLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Kept in static Helper fields so other code can read the screen size in pixels.
		Helper.screenWidth = dm.widthPixels;
		Helper.screenHeight = dm.heightPixels;

		// thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					// 初始化数据库
					DBUtil.initDatabase(false, SplashActivity.this);

					int waited = 0;
					// Splash screen pause time
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
					while (true) {
						if (!loadComplete) {
							sleep(100);
						} else {
							break;
						}
					}

				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Runs even after an interruption, so the thread always ends by routing onward
					// or posting an error.
					if (loadError) {
						errorHandler.sendMessage(errorHandler.obtainMessage(0, 0, 1, "load error!"));
					} else {
						try {
							isRunning = false;
							// Both values must be non-empty to try automatic login. A null result
							// throws inside this try, where it is only printed, and no next screen
							// is opened.
							String mobile = DBUtil.getConfigVariable("local", "mobile");
							String token = DBUtil.getConfigVariable("local", "token");
							if (mobile.length() > 0 && token.length() > 0) {
								doLogin(mobile, token);
							} else {
								Bundle bundle = new Bundle();
								Helper.switchActivity(SplashActivity.this, LoginActivity.class, bundle);
								SplashActivity.this.finish(); // kill current
																// activity
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		};

		splashTread.start();
		// nanoTime is monotonic, so changes to the wall clock do not affect the ten-second limit.
		final long startTime = System.nanoTime();
		Thread thread = new Thread() {
			@Override
			public void run() {
				while (isRunning) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					long seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTime);
					// Seconds are truncated, so the message fires once 11 whole seconds have
					// passed. isRunning is cleared first, so the message is posted only once.
					if (seconds > 10) {
						isRunning = false;
						errorHandler.sendMessage(errorHandler.obtainMessage(0, 0, 1, "连接超时，请确认网络是否连接!"));
					}
				}
			}
		};
		thread.start();

		// Lets the splash thread proceed only after both threads have been started.
		loadComplete = true;

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Sends the stored mobile and token with app=driver to the login service. The callback posts
	 * the response code as what and the body as obj to ErrorHandler, so the reply is handled on
	 * the main thread. The thread started here only writes a log line.
	 */
	private void doLogin(final String strMobile, final String strSms) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", strMobile);
		params.put("token", strSms);
		params.put("app", "driver");

		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						XLog.info("start ssl!!!");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtil.requestURL("https://service.example//ds/opers.execLogin", params, new IHttpCallback() {
			@Override
			public void onHttpComplete(int responseCode, String responseData) {
				errorHandler.sendMessage(errorHandler.obtainMessage(responseCode, responseData));
			}
		});
	}

	/**
	 * Bound to the main thread's looper because it is created along with the activity. For
	 * HTTP_OK, the body is parsed as JSON, and only replies whose __method is opers.execLogin act.
	 * Such a reply saves the login data and opens MainActivity when success is "true", opens
	 * LoginActivity otherwise, and then finishes this activity. A parse error or a missing key
	 * also leads to LoginActivity. HTTP_ERROR shows a short toast with its text prefixed. Any
	 * other code shows the message text as a long toast.
	 */
	@SuppressLint("HandlerLeak")
	class ErrorHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HttpUtil.HTTP_OK) {
				try {

					XLog.info("message=" + msg.obj.toString());
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json.has("__method") && json.getString("__method").equals("opers.execLogin")) {
						if (json.getString("success").equals("true")) {
							Config.saveLogin(json);
							Helper.switchActivity(SplashActivity.this, MainActivity.class);
						} else {
							Helper.switchActivity(SplashActivity.this, LoginActivity.class);
						}

						SplashActivity.this.finish();

					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Helper.switchActivity(SplashActivity.this, LoginActivity.class);
					SplashActivity.this.finish();
				}
			} else if (msg.what == HttpUtil.HTTP_ERROR) {
				Toast.makeText(getApplicationContext(), "错误:" + msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
