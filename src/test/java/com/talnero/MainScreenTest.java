/*
 * Tests the driver app's main screen under Robolectric: tab switching and header labels, the
 * unread chat badge, exit on two back presses, storing a converted network location, and the
 * update prompt raised once the service connects. Each test logs a driver in first; some also seed
 * the local database through DBUtil before building the activity.
 */
package com.talnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnero.driver.MainActivity;
import com.talnero.driver.R;
import com.talnero.util.DBUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void tabsShowTheirPanelsAndStartModulesOnFirstUse() throws Exception {
		loginDriver("13800000020", "老钱");
		MainActivity main = openMain();
		// Panel 1 shows first; header2 has one label on tab 1 and another on tab 2, and the name
		// stays empty until tab 4 is opened.
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel1).getVisibility());
		Button header2 = main.findViewById(R.id.header2);
		assertEquals("目的地", header2.getText().toString());
		TextView name = main.findViewById(R.id.txtName);
		assertEquals("", name.getText().toString());

		click(main, R.id.tab2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel2).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.panel1).getVisibility());
		assertEquals("不限地区", header2.getText().toString());
		click(main, R.id.tab4);
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel4).getVisibility());
		assertEquals("老钱", name.getText().toString());
		click(main, R.id.tab3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel3).getVisibility());
	}

	@Test
	public void unreadBadgeFollowsChatLogs() throws Exception {
		loginDriver("13800000021", "老孙");
		// Two rows with flag "1" and one with "0" for the same contact; only the flagged ones are
		// counted, so the badge reads 2.
		DBUtil.addChatLog("13900000001-huozhu", "CHTTXThello", "1", "CHAT", null);
		DBUtil.addChatLog("13900000001-huozhu", "CHTTXTagain", "1", "CHAT", null);
		DBUtil.addChatLog("13900000001-huozhu", "CHTTXTmine", "0", "CHAT", null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TextView badge = main.findViewById(R.id.msg_badge);
		waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
		// The badge must sit at or above tab3 in z-order, or the tab would cover it.
		assertTrue("the badge is drawn above its tab", badge.getZ() >= main.findViewById(R.id.tab3).getZ());
		// The cleared flag is only read on resume, hence the pause and resume.
		DBUtil.clearChatFlag("13900000001-huozhu", "CHAT");
		controller.pause().resume();
		waitFor("the badge to clear", () -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void backTwiceExits() throws Exception {
		loginDriver("13800000022", "老周");
		MainActivity main = openMain();
		// The first back press only shows a toast; the second finishes the activity.
		main.onBackPressed();
		assertEquals("再按一次退出应用.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void networkFixIsConvertedAndStored() throws Exception {
		loginDriver("13800000023", "老吴");
		MainActivity main = openMain();
		// Coordinates are given in WGS-84; the stored values must move by more than 0.0005 degrees
		// yet stay within 0.01 of them.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(34.7466);
		fix.setLongitude(113.6253);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		waitFor("the stored fix", () -> DBUtil.getConfigVariable("location", "lat").length() > 0);
		double lat = Double.parseDouble(DBUtil.getConfigVariable("location", "lat"));
		double lon = Double.parseDouble(DBUtil.getConfigVariable("location", "lon"));
		// GCJ-02 lies a few hundred metres off WGS-84 here
		assertNotEquals(34.7466, lat, 0.0005);
		assertEquals(34.7466, lat, 0.01);
		assertEquals(113.6253, lon, 0.01);
		assertNotEquals(113.6253, lon, 0.0005);

		// Once a main activity is destroyed, the location manager must hold no update listeners.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void serviceConnectsWithLoginCredentialsAndUpdateIsOffered() throws Exception {
		loginDriver("13800000024", "老郑");
		// A newer backend version makes the app show a dialog naming it; the finally block puts
		// back 1.0 so later tests see no prompt.
		backend.latestVersion = "2.0";
		try {
			openMain();
			startService();
			awaitSubscribed("13800000024-driver");
			waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dlg).getMessage().toString().contains("2.0"));
		} finally {
			backend.latestVersion = "1.0";
		}
	}
}
