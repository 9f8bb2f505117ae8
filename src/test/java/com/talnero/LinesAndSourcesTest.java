/*
 * Tests the driver app's line and cargo-source screens under Robolectric against a stub backend,
 * checking what each screen shows, which activity it opens next and what it sends or stores. Each
 * test first calls seed to create one shipper and one source, logs a driver in, then walks one
 * flow. The flows are the saved line on the main screen, a line's source list through its detail
 * page to the deposit page, and today's sources with their filters. The backend comes from
 * AppTestBase. owner is set by seed and read later, so seed must run before any use of owner.
 */
package com.talnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnero.data.Config;
import com.talnero.data.SourceItem;
import com.talnero.driver.ChatActivity;
import com.talnero.driver.LineSelectorActivity;
import com.talnero.driver.LineSourcesActivity;
import com.talnero.driver.MainActivity;
import com.talnero.driver.R;
import com.talnero.driver.SourceDetailActivity;
import com.talnero.driver.WebActivity2;
import com.talnero.stub.Backend;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My lines, line and today's sources, source detail. */
public class LinesAndSourcesTest extends AppTestBase {
	/**
	 * Start and destination joined by a hyphen, each written as province then city; the same text
	 * serves as the row title, the lineId extra and the stored Config.mylines value, so asserts
	 * compare against it directly.
	 */
	private static final String LINE = "河南省 郑州市-北京市 北京市";
	/**
	 * Shipper created by the latest seed call; the detail test checks the chat contact against its
	 * id.
	 */
	private Backend.User owner;

	/**
	 * Keeps the last eight digits of the given mobile but starts it with 139, so the shipper never
	 * shares the driver's 138 number: 13800000030 becomes 13900000030. It then adds one source for
	 * that shipper and returns it.
	 */
	private Backend.Source seed(String mobile) {
		owner = backend.addUser("139" + mobile.substring(3), "huozhu", "pw", "张货主");
		return backend.addSource(owner, "郑州市 二七区", "北京市 朝阳区", "4.2米", "厢式货车", "10", "20", "钢材");
	}

	/**
	 * Throws ClassCastException if the view with that id inside the row is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Builds row i afresh from the adapter with no recycled view, so it reflects current data; the
	 * tests click its children to reach the listeners the adapter attached.
	 */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void myLinesShowAddRemoveAndOpen() throws Exception {
		// The seeded source lies on LINE, which is why the row's count reads 1.
		seed("13800000030");
		// The backend keys this user as mobile plus "-driver", as read back after the removal.
		backend.addUser("13800000030", "driver", "pw13800000030", "老冯").lines = LINE;
		loginDriver("13800000030", "老冯");
		MainActivity main = openMain();
		ListView lines = main.findViewById(R.id.listLines);
		assertEquals(1, lines.getAdapter().getCount());
		View r = row(lines, 0);
		assertEquals(LINE, text(r, R.id.line_title));
		assertEquals("1", text(r, R.id.line_count));

		// Tapping the title opens the line's source list with the line text as lineId.
		r.findViewById(R.id.line_title).performClick();
		Intent open = nextStarted(main);
		assertEquals(LineSourcesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(LINE, open.getStringExtra("lineId"));

		// Removal is asynchronous, so the test waits for the list to empty before checking that
		// the stored lines are blank.
		r.findViewById(R.id.btn_remove).performClick();
		waitFor("the line to go", () -> lines.getAdapter().getCount() == 0);
		assertEquals("", backend.users.get("13800000030-driver").lines);

		click(main, R.id.btn_line_add);
		Intent add = nextStarted(main);
		assertEquals(LineSelectorActivity.class.getName(), add.getComponent().getClassName());
		// The selector is built from the exact intent main started, so it gets the same extras.
		LineSelectorActivity sel = Robolectric.buildActivity(LineSelectorActivity.class, add).setup().get();
		// Adding before both ends are chosen is refused with a toast and no result.
		click(sel, R.id.btn_my_line_add);
		assertEquals("请选择出发地和目的地!", ShadowToast.getTextOfLatestToast());
		click(sel, R.id.btn_my_line_start);
		// Each place picker is a province list followed by a city list; province 0 then city 0 for
		// the start and province 1 then city 0 for the destination give the two halves checked in
		// the result extras.
		pick(picker(sel, "dlgStart"), R.id.listProvince, 0);
		pick(picker(sel, "dlgStart"), R.id.listCity, 0);
		click(sel, R.id.btn_my_line_dest);
		pick(picker(sel, "dlgDest"), R.id.listProvince, 1);
		pick(picker(sel, "dlgDest"), R.id.listCity, 0);
		click(sel, R.id.btn_my_line_add);
		// The selector's result is fed back to main by hand, because Robolectric does not carry
		// results between separately built activities.
		assertEquals(1, shadowOf(sel).getResultCode());
		Intent data = shadowOf(sel).getResultIntent();
		assertEquals("河南省 郑州市", data.getStringExtra("start"));
		assertEquals("北京市 北京市", data.getStringExtra("dest"));
		shadowOf(main).receiveResult(add, 1, data);
		waitFor("the new line", () -> lines.getAdapter().getCount() == 1);
		// After the result, main stores the joined line in Config.mylines and shows its source
		// count again.
		assertEquals(LINE, Config.mylines);
		assertEquals("1", text(row(lines, 0), R.id.line_count));
	}

	@Test
	public void lineSourcesListAndDetailAcceptOpensDeposit() throws Exception {
		Backend.Source s = seed("13800000031");
		loginDriver("13800000031", "老陈");
		// Opens the line's list directly with title and lineId both set to LINE, without going
		// through main.
		Intent i = new Intent().putExtra("title", LINE).putExtra("lineId", LINE);
		LineSourcesActivity ls = Robolectric.buildActivity(LineSourcesActivity.class,
				i.setClass(app, LineSourcesActivity.class)).setup().get();
		ListView list = ls.findViewById(R.id.list_my_source);
		waitFor("the line's sources", () -> list.getAdapter().getCount() == 1);
		View r = row(list, 0);
		assertEquals("郑州市 二七区-北京市 朝阳区", text(r, R.id.source_title));
		// The detail cell joins length and type, then weight and volume with their units: 4.2米,
		// 厢式货车, 10 and 20 give 4.2米厢式货车/10吨20立方.
		assertEquals("4.2米厢式货车/10吨20立方", text(r, R.id.source_detail));
		assertEquals("钢材", text(r, R.id.pub_user_trans));
		// The row shows s.time without its first 11 characters.
		assertEquals(s.time.substring(11), text(r, R.id.pub_time));

		// Clicking row 0 starts the detail screen carrying the source's rowid.
		list.performItemClick(r, 0, 0);
		Intent detailIntent = nextStarted(ls);
		assertEquals(s.rowid(), detailIntent.getStringExtra("rowid"));
		SourceDetailActivity detail = Robolectric.buildActivity(SourceDetailActivity.class, detailIntent).setup().get();
		android.webkit.WebView web = detail.findViewById(R.id.webview);
		// The detail is a web page with a bridge named jsObj; the test calls its methods
		// reflectively, as the page's script would.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("get_source_detail.jsp"));
		Object js = shadowOf(web).getJavascriptInterface("jsObj");
		// The driver is not certified, so isRzUser returns false and queues an alert that only
		// appears once the main looper runs.
		assertEquals(false, invoke(js, "isRzUser"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// onSendMsg opens chat with the seeded shipper as contact.
		invoke(js, "onSendMsg", "head.png");
		Intent chat = nextStarted(detail);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(owner.id(), ((com.talnero.data.ContactItem) chat.getSerializableExtra("contact")).getContactId());
		// The sid and deposit amount passed here reappear later in the payment URL.
		invoke(js, "onNotifyYjInfo", "sid7", "500");
		// With the source marked as taken by another driver, ordering fails with a toast and the
		// detail stays open.
		s.takenBy = "13800000099-driver";
		invoke(js, "onSaveOrder");
		waitFor("the refusal", () -> "货源已被接或不存在".equals(lastToast()));
		assertFalse(detail.isFinishing());
		// Once the source is free again, the order goes through: this driver takes it and the
		// detail finishes with result code 1.
		s.takenBy = null;
		invoke(js, "onSaveOrder");
		waitFor("the order", () -> detail.isFinishing());
		assertEquals("13800000031-driver", s.takenBy);
		assertEquals(1, shadowOf(detail).getResultCode());

		// Passing the detail's result to the list screen makes it open the deposit page.
		shadowOf(ls).receiveResult(detailIntent, 1, shadowOf(detail).getResultIntent());
		Intent pay = nextStarted(ls);
		assertEquals(WebActivity2.class.getName(), pay.getComponent().getClassName());
		String url = pay.getStringExtra("url");
		// The URL carries yj=500 and sid=sid7 from onNotifyYjInfo, the URL-encoded rowid and a
		// percent-encoded name parameter, in that order.
		assertTrue(url, url.contains("pay_yj.jsp") && url.contains("&yj=500&rowid=" + android.net.Uri.encode(s.rowid()) + "&sid=sid7&name=%E8%80%81%E9%99%88"));
		WebActivity2 deposit = Robolectric.buildActivity(WebActivity2.class, pay).setup().get();
		assertEquals(url, shadowOf((android.webkit.WebView) deposit.findViewById(R.id.webview)).getLastLoadedUrl());
		assertNotNull(shadowOf((android.webkit.WebView) deposit.findViewById(R.id.webview)).getJavascriptInterface("jsObj"));
	}

	/**
	 * Calls the first public method, inherited ones included, whose name and argument count match;
	 * overloads with the same count are not told apart, and it throws NoSuchMethodException when
	 * none matches.
	 */
	private static Object invoke(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// Lets a public method be called even when the bridge's class itself is not
				// public.
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void todaySourcesFiltersAndLosesTakenSource() throws Exception {
		Backend.Source s = seed("13800000032");
		// The default list holds only s, and switching to the second view lists only near.
		Backend.Source near = backend.addSource(owner, "郑州市 金水区", "上海市 浦东新区", "6.8米", "平板车", "5", "8", "水泥");
		loginDriver("13800000032", "老褚");
		MainActivity main = openMain();
		// The driver must be subscribed before the tab loads, so that the later take by another
		// driver reaches this list.
		startService();
		awaitSubscribed("13800000032-driver");
		click(main, R.id.tab2);
		ListView list = main.findViewById(R.id.listSource);
		waitFor("today's sources", () -> list.getAdapter().getCount() == 1);
		assertEquals(s.rowid(), ((SourceItem) list.getAdapter().getItem(0)).getRowid());

		click(main, R.id.switchBtn2);
		// The second view's query to query_sources.jsp adds an excludes field.
		waitFor("the near request", () -> lastRequest("query_sources.jsp").has("excludes"));
		waitFor("near sources", () -> list.getAdapter().getCount() == 1
				&& ((SourceItem) list.getAdapter().getItem(0)).getRowid().equals(near.rowid()));
		click(main, R.id.switchBtn1);
		waitFor("local sources", () -> ((SourceItem) list.getAdapter().getItem(0)).getRowid().equals(s.rowid()));

		// The module behind the today tab; its dlgDest, dlgLength and dlgType pickers are read by
		// field name.
		Object today = main.modules.get(2);
		click(main, R.id.header2);
		pick(picker(today, "dlgDest"), R.id.listProvince, 1);
		pick(picker(today, "dlgDest"), R.id.listCounty, 2);
		// Filters are sent in the line field as a pattern with .*? between the parts.
		waitFor("the destination filter", () -> lastRequest("query_sources.jsp").optString("line").contains("北京.*?朝阳"));
		click(main, R.id.header3);
		clickText(picker(today, "dlgLength"), "6.8米");
		// No source matches 6.8米 in this view, so the list empties.
		waitFor("the length filter", () -> list.getAdapter().getCount() == 0);
		assertTrue(lastRequest("query_sources.jsp").getString("line").contains("6.8米"));
		click(main, R.id.header3);
		clickText(picker(today, "dlgLength"), "不限长度");
		waitFor("the list again", () -> list.getAdapter().getCount() == 1);
		click(main, R.id.header4);
		clickText(picker(today, "dlgType"), "平板车");
		waitFor("the type filter", () -> list.getAdapter().getCount() == 0);
		// The vehicle type is the last part of the line pattern.
		assertTrue(lastRequest("query_sources.jsp").getString("line").endsWith("平板车.*?"));
		click(main, R.id.header4);
		clickText(picker(today, "dlgType"), "厢式货车");
		waitFor("the source again", () -> list.getAdapter().getCount() == 1);

		// A second driver logs in and takes s through the backend; the list drops s without the
		// test touching main.
		Backend.User other = backend.addUser("13800000099", "driver", "pw", "别人");
		String token = call("opers.execLogin", "mobile", other.mobile, "pwd", "pw", "app", "driver").getString("token");
		assertEquals("true", call("create_yd.jsp", "mobile", other.mobile, "token", token, "app", "driver",
				"rowid", s.rowid()).getString("success"));
		waitFor("the taken source to go", () -> list.getAdapter().getCount() == 0);
	}
}
