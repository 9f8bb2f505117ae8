/*
 * Base class for the app's Robolectric tests. It starts one backend server per JVM when the class
 * loads and points talnero.server at it. Before each test it empties the backend's records and the
 * app's static and database state; after each test it destroys any started service and clears the
 * MQTT manager singleton. Helpers act on screens from the test thread, and waitFor idles the main
 * looper while worker threads finish HTTP calls and MQTT traffic.
 */
package com.talnero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talnero.data.Config;
import com.talnero.driver.MainActivity;
import com.talnero.service.LocalService;
import com.talnero.service.MqttManagerV3;
import com.talnero.service.MessageProcessor;
import com.talnero.stub.Backend;
import com.talnero.util.DBUtil;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in backend once, points the app at it, and resets the app's static state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final Backend backend;
	static {
		try {
			// Any failure here becomes an initializer error, and every subclass then fails.
			backend = Backend.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// This must be set before HttpUtil is first loaded, because HttpUtil copies the property
		// into a static field once.
		System.setProperty("talnero.server", backend.url());
		// the map SDK's own lookups go to a closed loopback port; 127.* bypasses the proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
	}
	protected Application app;
	private ServiceController<LocalService> service;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend.users.clear();
		backend.sources.clear();
		backend.lastChats.clear();
		backend.subscriptions.clear();
		backend.requests.clear();
		DBUtil.initDatabase(true, app);
		Config.myid = null;
		Config.contacts = null;
		Config.sfrz = false;
		Config.tempObject = null;
		Config.mylines = "";
		Config.linesCounts = null;
		MessageProcessor.lastMsgs.clear();
		// Clears the cached MessageProcessor so that no instance carries over from an earlier
		// test.
		setStatic(MessageProcessor.class, "instance", null);
	}

	@After
	public void stopService() throws Exception {
		if (service != null)
			service.destroy();
		setStatic(MqttManagerV3.class, "instance", null);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared by c itself; an inherited name throws
		// NoSuchFieldException.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until cond holds, for at most 10 s. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever worker threads have posted since the last check.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// The pause lets background threads make progress; an interrupt is ignored.
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	protected static JSONObject call(String method, String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Keys go in as given and only values are encoded, so kv must alternate key and value; an
		// odd count throws.
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// Methods ending in .jsp go under /files/ and all others under /ds/, so opers.execLogin
		// posts to /ds/opers.execLogin.
		HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + (method.endsWith(".jsp") ? "/files/" : "/ds/") + method).openConnection();
		// Asking for output makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(sb.toString().getBytes("UTF-8"));
		}
		// A non-2xx reply throws from getInputStream instead of returning JSON.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** A driver known to the backend, logged in and stored as the app stores a login. */
	protected Backend.User loginDriver(String mobile, String name) throws Exception {
		// Reuses a driver already registered under mobile plus -driver, or else registers one
		// whose password is pw followed by the mobile.
		Backend.User u = backend.users.containsKey(mobile + "-driver") ? backend.users.get(mobile + "-driver")
				: backend.addUser(mobile, "driver", "pw" + mobile, name);
		Config.saveLogin(call("opers.execLogin", "mobile", mobile, "pwd", u.pwd, "app", "driver"));
		return u;
	}

	/** Creates LocalService as binding it would, so MQTT connects and local broadcasts flow. */
	protected void startService() {
		// Only create runs, with no bind; the controller is kept so stopService can destroy it.
		service = Robolectric.buildService(LocalService.class).create();
	}

	protected void awaitSubscribed(String clientId) {
		waitFor("subscription of " + clientId,
				() -> backend.subscriptions.contains(clientId + " VirtualTopic.HYB." + clientId));
	}

	protected MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The content of the picker held in owner's field, such as a screen's dlgDest. */
	protected static View picker(Object owner, String field) throws Exception {
		Object dialog = get(owner, field);
		// Reads two private fields in turn: the picker object held by owner, then that object's
		// popupWindow.
		return ((android.widget.PopupWindow) get(dialog, "popupWindow")).getContentView();
	}

	protected static Object get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	protected static void pick(View root, int listId, int position) {
		ListView list = root.findViewById(listId);
		// Idling before the click lets the adapter take in pending data, and the row's position
		// doubles as its id.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button showing text inside a popup or screen. */
	protected static void clickText(View root, String text) {
		// Depth-first search returns the first TextView, buttons included, whose text equals text
		// exactly.
		View v = findText(root, text);
		// performClick returns false when the view has no click listener, and that fails the test.
		assertTrue("no button " + text, v != null && v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The parameters of the last request to a path ending with name. */
	protected static JSONObject lastRequest(String name) {
		// The list is locked because backend threads append to it while the test reads. Scanning
		// from the end picks the newest match, and the match's second element holds its parameters
		// as JSON.
		synchronized (backend.requests) {
			for (int i = backend.requests.size() - 1; i >= 0; i--)
				if (backend.requests.get(i)[0].endsWith(name))
					try {
						return new JSONObject(backend.requests.get(i)[1]);
					} catch (org.json.JSONException e) {
						throw new RuntimeException(e);
					}
		}
		return new JSONObject();
	}

	/** Presses the latest dialog's negative button, which these screens use to confirm. */
	protected static void confirm() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Clicks a view and returns the toast it shows. */
	protected static String toastAfterClick(Activity a, int id) {
		// The reset stops a toast from an earlier step from satisfying the wait.
		ShadowToast.reset();
		click(a, id);
		waitFor("a toast", () -> lastToast() != null);
		return lastToast();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
	}
}
