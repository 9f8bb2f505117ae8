/*
 * Tests the driver's personal area under Robolectric against a stub backend: the personal tab's
 * buttons, settings with a head upload, two-step certification, the wallet, the web activities'
 * bridges, notices and the truck pickers. Private fields are read by name through get and picker,
 * bridge methods are called directly, and results are handed between activities with
 * receiveResult. pickPhoto, openAlbum and picked together answer an album request with a small
 * JPEG from the cache directory.
 */
package com.talnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnero.data.Config;
import com.talnero.driver.LoginActivity;
import com.talnero.driver.MainActivity;
import com.talnero.driver.MyTruckActivity;
import com.talnero.driver.NotificationActivity;
import com.talnero.driver.R;
import com.talnero.driver.RenzhengActivity;
import com.talnero.driver.SettingActivity;
import com.talnero.driver.VechRzActivity;
import com.talnero.driver.WalletActivity;
import com.talnero.driver.WebActivity;
import com.talnero.driver.WebActivity2;
import com.talnero.driver.WebActivity3;
import com.talnero.stub.Backend;
import com.talnero.util.DBUtil;
import com.talnero.webobj.SimpleWebObj;
import com.talnero.webobj.WebUtilObj;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Personal page, settings, certification, wallet, web pages and bridges, notices, my truck. */
public class PersonalWebTest extends AppTestBase {


	@Test
	public void personalPageOpensEachPageAndLogsOut() throws Exception {
		loginDriver("13800000050", "老杨");
		MainActivity main = openMain();
		click(main, R.id.tab4);
		assertEquals("老杨", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
		// Each button must open WebActivity with the SimpleWebObj bridge and a URL holding the
		// page at the same index in urls, so the two arrays have to stay aligned.
		int[] pages = { R.id.button_account, R.id.button_tousu, R.id.button_trip, R.id.button_abount,
				R.id.button_shopping, R.id.button_hlw, R.id.button_bx };
		String[] urls = { "myaccounts.jsp", "tousu.jsp", "mytrip_menu.jsp", "about.jsp", "shopping.jsp", "hlwfuwu.jsp", "bx.jsp" };
		for (int i = 0; i < pages.length; i++) {
			click(main, pages[i]);
			Intent web = nextStarted(main);
			assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
			assertTrue(web.getStringExtra("url").contains(urls[i]));
			assertEquals("com.talnero.webobj.SimpleWebObj", web.getStringExtra("webobj"));
			assertNotNull(web.getStringExtra("title"));
		}
		click(main, R.id.button_wallet);
		assertEquals(WalletActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		click(main, R.id.btn_personal_settings);
		assertEquals(SettingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		click(main, R.id.button_renzheng);
		assertEquals(RenzhengActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// Logging out asks for confirmation, then opens login and finishes main.
		click(main, R.id.button_logout);
		confirm();
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsUploadRoundedHeadAndSaveName() throws Exception {
		Backend.User me = loginDriver("13800000051", "老朱");
		MainActivity main = openMain();
		click(main, R.id.tab4);
		click(main, R.id.btn_personal_settings);
		Intent open = nextStarted(main);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		// An empty nickname is refused before anything is sent.
		type(s, R.id.txtName, "");
		assertEquals("请输入昵称.", toastAfterClick(s, R.id.btn_save));

		click(s, R.id.photo);
		// The album entry sends ACTION_GET_CONTENT; the returned content URI goes on to the crop
		// action, whose result carries the bitmap in the data extra.
		clickText(picker(s, "picSelector"), "从相册选择");
		Intent album = nextStarted(s);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		shadowOf(s).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = nextStarted(s);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A 150x150 square; the stored upload decodes back to width 150, so the head is not
		// resized.
		Bitmap square = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		square.eraseColor(0xFF1E88E5);
		shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));
		// headFile is read by field name; any exception, such as toString on a null field, counts
		// as not yet uploaded.
		waitFor("the upload", () -> {
			try {
				return get(s, "headFile").toString().length() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		String head = get(s, "headFile").toString();
		// backend.files maps an uploaded file name to its bytes.
		Bitmap stored = android.graphics.BitmapFactory.decodeByteArray(backend.files.get(head), 0, backend.files.get(head).length);
		assertEquals(150, stored.getWidth());

		type(s, R.id.txtName, "朱师傅");
		click(s, R.id.btn_save);
		waitFor("the settings to save", () -> s.isFinishing());
		// Saving stores the head file name locally and the nickname on the backend, then finishes.
		assertEquals(head, DBUtil.getConfigVariable("local", "head"));
		assertEquals("朱师傅", me.name);
		// Even with result code 0 and no data, main goes on to show the new name and head.
		shadowOf(main).receiveResult(open, 0, null);
		waitFor("the new name", () -> ((TextView) main.findViewById(R.id.txtName)).getText().toString().equals("朱师傅"));
		waitFor("the new head", () -> Config.headDrawable != null);
	}

	/**
	 * Runs one whole album pick for an image slot: open the chooser, then answer the started
	 * intent with RESULT_OK and a file URI.
	 */
	private void pickPhoto(Activity a, int slot) throws Exception {
		shadowOf(a).receiveResult(openAlbum(a, slot), Activity.RESULT_OK, picked(a));
	}

	private Intent openAlbum(Activity a, int slot) throws Exception {
		click(a, slot);
		clickText(picker(a, "picSelector"), "从相册选择");
		return nextStarted(a);
	}

	/**
	 * Writes a 64x48 JPEG at quality 90 and returns its file URI; each call overwrites the same
	 * pick.jpg.
	 */
	private static Intent picked(Activity a) throws Exception {
		File f = new File(a.getCacheDir(), "pick.jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return new Intent().setData(Uri.fromFile(f));
	}

	@Test
	public void certificationChecksSubmitsAndComesBack() throws Exception {
		Backend.User me = loginDriver("13800000052", "老秦");
		ActivityController<RenzhengActivity> rzc = Robolectric.buildActivity(RenzhengActivity.class).setup();
		RenzhengActivity rz = rzc.get();
		assertEquals("请输入真实姓名和身份证号!", toastAfterClick(rz, R.id.btn_rz_next));
		type(rz, R.id.txt_name, "秦大");
		// Four ID numbers in turn: an 18-digit one refused, a 15-digit one whose month digits read
		// 13 refused, a 15-digit one accepted, then an 18-digit one accepted. Each accepted number
		// moves the check on to the missing photos.
		type(rz, R.id.txt_sfzh, "110101199003071234");
		assertEquals("请输入有效的身份证号码!", toastAfterClick(rz, R.id.btn_rz_next));
		type(rz, R.id.txt_sfzh, "110101901307123");
		assertEquals("请输入有效的身份证号码!", toastAfterClick(rz, R.id.btn_rz_next));
		type(rz, R.id.txt_sfzh, "110101900307123");
		assertEquals("请上传您的个人照片信息!", toastAfterClick(rz, R.id.btn_rz_next));
		type(rz, R.id.txt_sfzh, "110101199003076632");
		assertEquals("请上传您的个人照片信息!", toastAfterClick(rz, R.id.btn_rz_next));
		// p4 is picked across a recreate; the next step still succeeds, so the photos in p1 to p3
		// survive recreation.
		for (int id : new int[] { R.id.p1, R.id.p2, R.id.p3 })
			pickPhoto(rz, id);
		// the screen is made again while the album is open
		Intent album = openAlbum(rz, R.id.p4);
		rz = rzc.recreate().get();
		shadowOf(rz).receiveResult(album, Activity.RESULT_OK, picked(rz));
		click(rz, R.id.btn_rz_next);
		Intent next = nextStarted(rz);
		assertEquals("秦大", next.getStringExtra("xm"));

		VechRzActivity v = Robolectric.buildActivity(VechRzActivity.class, next).setup().get();
		// Each missing field has its own toast, in the order the screen checks them: plate, type,
		// length, load, transport permit, brand, year, then the photos. Plate colour and category
		// are chosen without a message of their own.
		assertEquals("请输入车牌号!", toastAfterClick(v, R.id.btn_rz_next));
		type(v, R.id.txt_cph, "豫A12345");
		assertEquals("请选择您的车型!", toastAfterClick(v, R.id.btn_rz_next));
		click(v, R.id.btn_type);
		clickText(picker(v, "typePicker"), "厢式货车");
		assertEquals("请选择您的车长!", toastAfterClick(v, R.id.btn_rz_next));
		click(v, R.id.btn_length);
		clickText(picker(v, "lenPicker"), "9.6米");
		assertEquals("请选择您的车辆载重!", toastAfterClick(v, R.id.btn_rz_next));
		type(v, R.id.txt_zz, "18");
		assertEquals("请输入道路运输证号!", toastAfterClick(v, R.id.btn_rz_next));
		type(v, R.id.txt_dlysz, "0410100001");
		assertEquals("请选择您的车辆品牌!", toastAfterClick(v, R.id.btn_rz_next));
		click(v, R.id.btn_pinpai);
		clickText(picker(v, "pinpaiPicker"), "解放");
		assertEquals("请选择您的车辆出厂年份!", toastAfterClick(v, R.id.btn_rz_next));
		click(v, R.id.btn_year);
		// Computed at run time so the test never depends on a fixed year.
		String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1);
		clickText(picker(v, "yearPicker"), year);
		click(v, R.id.btn_cplx);
		clickText(picker(v, "cpListPicker"), "黄牌");
		click(v, R.id.btn_clfl);
		clickText(picker(v, "clflListPicker"), "冷链车");
		assertEquals("请上传您的行车证和驾驶证照片!", toastAfterClick(v, R.id.btn_rz_next));
		for (int id : new int[] { R.id.p1, R.id.p2, R.id.p3, R.id.p4 })
			pickPhoto(v, id);
		click(v, R.id.btn_rz_next);
		waitFor("the submission", () -> v.isFinishing());
		// The submission finishes with result code 1; passing that to rz makes it finish too.
		assertEquals("认证申请已提交.", lastToast());
		assertEquals(1, shadowOf(v).getResultCode());
		shadowOf(rz).receiveResult(next, 1, null);
		assertTrue(rz.isFinishing());
		assertEquals("豫A12345", me.rz.getString("cph"));
		// The plate colour is sent as a code, "2" here, not as its label.
		assertEquals("2", me.rz.getString("cplx"));
		// Uploaded photos go under the record's file_dir with names such as vehicle0.jpg.
		assertTrue(backend.files.containsKey(me.rz.getString("file_dir") + "/vehicle0.jpg"));

		// Reopening the vehicle step shows the values submitted before.
		VechRzActivity again = Robolectric.buildActivity(VechRzActivity.class, next).setup().get();
		assertEquals("9.6米", ((Button) again.findViewById(R.id.btn_length)).getText().toString());
		assertEquals("冷链车", ((Button) again.findViewById(R.id.btn_clfl)).getText().toString());
		assertEquals("0410100001", ((TextView) again.findViewById(R.id.txt_dlysz)).getText().toString());

		// Changing the backend record and then sending an approval makes the reopened screens show
		// server data: the new plate and the server's photos.
		me.rz.put("cph", "豫A54321");
		backend.sendRzResult(me.id(), true);
		Config.sfrz = true;
		MainActivity main = openMain();
		click(main, R.id.tab4);
		click(main, R.id.button_renzheng);
		Intent[] shown = new Intent[1];
		// The form only starts once the server record arrives, so the started intent is polled;
		// the one-element array lets the lambda store it.
		waitFor("the server's record", () -> (shown[0] = nextStarted(main)) != null);
		RenzhengActivity view = Robolectric.buildActivity(RenzhengActivity.class, shown[0]).setup().get();
		assertEquals("秦大", ((TextView) view.findViewById(R.id.txt_name)).getText().toString());
		VechRzActivity vv = Robolectric.buildActivity(VechRzActivity.class, next).setup().get();
		assertEquals("豫A54321", ((TextView) vv.findViewById(R.id.txt_cph)).getText().toString());
		ImageView photo = vv.findViewById(R.id.p1);
		// Drawables loaded from the same resource share a constant state, so a different one means
		// the server image has replaced the placeholder.
		waitFor("the server's photos", () -> photo.getDrawable().getConstantState() != app.getDrawable(R.drawable.photo_placeholder).getConstantState());
	}

	@Test
	public void walletShowsBalanceAndOpensPages() throws Exception {
		loginDriver("13800000053", "老许").balance = 1234.5;
		WalletActivity w = Robolectric.buildActivity(WalletActivity.class).setup().get();
		TextView balance = w.findViewById(R.id.txtBalance);
		// Either form of 1234.5 with two decimals is accepted, grouped or not.
		waitFor("the balance", () -> balance.getText().toString().contains("1,234.50")
				|| balance.getText().toString().contains("1234.50"));
		int[] buttons = { R.id.button_pay, R.id.button_bills, R.id.button_cash, R.id.button_password };
		String[] pages = { "pay.jsp", "bills.jsp", "cash.jsp", "password.jsp" };
		for (int i = 0; i < 4; i++) {
			click(w, buttons[i]);
			Intent web = nextStarted(w);
			// Each wallet page lies under //files/ and uses the SimpleWebObj bridge.
			assertTrue(web.getStringExtra("url").contains("//files/" + pages[i]));
			assertEquals("com.talnero.webobj.SimpleWebObj", web.getStringExtra("webobj"));
		}
	}

	private static WebView web(Activity a) {
		return a.findViewById(R.id.webview);
	}

	/**
	 * Also records javascript: calls made through loadUrl, so it shows what the bridge ran in the
	 * page.
	 */
	private static String lastJs(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	@Test
	public void simpleWebObjBridge() throws Exception {
		Backend.User me = loginDriver("13800000054", "老何");
		me.balance = 800;
		startService();
		Intent i = new Intent(app, WebActivity.class).putExtra("title", "钱包").putExtra("url", "https://service.example//files/pay.jsp?a=1")
				.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, i).setup();
		WebActivity a = c.get();
		assertEquals("https://service.example//files/pay.jsp?a=1", lastJs(a));
		SimpleWebObj js = (SimpleWebObj) shadowOf(web(a)).getJavascriptInterface("jsObj");
		// The title is set on the main thread, so the looper is idled before it is read.
		js.setTitle("新标题");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("新标题", ((TextView) a.findViewById(R.id.txtWebtitle)).getText().toString());
		// a link to another site goes to the browser, not into the page with jsObj
		shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "https://files.example//files/bills.jsp");
		shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "http://elsewhere.org/");
		assertEquals("https://files.example//files/bills.jsp", lastJs(a));
		assertEquals("http://elsewhere.org/", nextStarted(a).getDataString());

		// A 300 payment from a balance of 800 leaves 500; the page hears of completion through
		// onTransComplete and reads the JSON result from getTransResult.
		js.execPay("300", "DEPS", "保证金", "123456", "S1");
		waitFor("the transaction", () -> "javascript:onTransComplete()".equals(lastJs(a)));
		JSONObject r = new JSONObject(js.getTransResult());
		assertEquals("true", r.getString("success"));
		assertEquals(500.0, me.balance, 0.001);
		// 900 is more than the 500 left, so the withdrawal is refused with an insufficient-balance
		// message.
		js.execPay("900", "CASH", "提现", "123456", "");
		waitFor("the refusal", () -> js.getTransResult().contains("余额不足"));
		com.talnero.driver.WalletActivity.currentBalance = 0; // the wallet was never opened
		// With 500 on the backend, 450 compares true and 550 false.
		js.compareBalance("450");
		waitFor("the comparison", () -> js.getTransResult().contains("\"success\":\"true\""));
		js.compareBalance("550");
		waitFor("the second comparison", () -> js.getTransResult().contains("\"success\":\"false\""));
		assertTrue(js.getBalance().contains("500"));
		// The one-argument execPay answers false at once, with no wait.
		js.execPay("50");
		assertEquals("false", new JSONObject(js.getTransResult()).getString("success"));
		assertEquals("1.0", js.getVersion());

		// Options arrive comma-separated; the chosen label is sent to the page, quoted, through
		// onItemSelected.
		js.showOptionPicker(100, "甲,乙");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		clickText(picker(js, "optPicker"), "乙");
		assertEquals("javascript:onItemSelected(\"乙\")", lastJs(a));

		js.showWaitingDialog();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The waiting dialog wraps a PopupWindow reached by field name.
		assertTrue(((PopupWindow) get(get(js, "dlgWaiting"), "popupWindow")).isShowing());
		js.hideWaitingDialog();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(((PopupWindow) get(get(js, "dlgWaiting"), "popupWindow")).isShowing());
		((android.os.Handler) get(a, "waitingHandler")).sendEmptyMessage(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After waitingHandler handles message 0, a back press leaves the page open.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		((android.os.Handler) get(a, "waitingHandler")).sendEmptyMessage(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// For an uncertified user the bridge shows a dialog; confirming it opens RenzhengActivity.
		assertFalse(js.isRzUser());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		confirm();
		assertEquals(RenzhengActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// The rowid is URL-encoded in the deposit URL: S1|x becomes S1%7Cx.
		js.onPayBzj("500", "S1|x", "sid1");
		Intent pay = nextStarted(a);
		assertEquals(WebActivity2.class.getName(), pay.getComponent().getClassName());
		assertTrue(pay.getStringExtra("url").endsWith("&yj=500&rowid=S1%7Cx&sid=sid1&name=%E8%80%81%E4%BD%95"));
		// A success result from the deposit page reloads the current page with a t parameter after
		// the existing query.
		shadowOf(a).receiveResult(pay, 1, new Intent().putExtra("result", "{\"success\":\"true\"}"));
		waitFor("the reload", () -> lastJs(a).startsWith("https://service.example//files/pay.jsp?a=1&t"));

		// Each entry holds the expected class and URL path, space-separated, in call order:
		// showTyht, onShowDoc for d7, onShowWeb at level 2 then 3, and addAccount. The level
		// chooses the class, so x.jsp at level 2 opens WebActivity2.
		String[] targets = { WebActivity3.class.getName() + " //demos/tbxz.jsp", WebActivity3.class.getName() + " //exts/docs/d7.jsp",
				WebActivity2.class.getName() + " /x.jsp", WebActivity3.class.getName() + " /y.jsp",
				WebActivity2.class.getName() + " /files/account_zfb.jsp" };
		js.showTyht();
		js.onShowDoc("d7", "文档");
		js.onShowWeb("x.jsp", "二级", 2);
		js.onShowWeb("y.jsp", "三级", 3);
		js.addAccount("支付宝");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int k = targets.length - 1; k >= 0; k--) { // the most recent comes first
			Intent t = nextStarted(a);
			String[] want = targets[k].split(" ");
			assertEquals(want[0], t.getComponent().getClassName());
			assertTrue(t.getStringExtra("url"), t.getStringExtra("url").startsWith("https://freight.example" + want[1]));
		}

		// finishActivity sets result code 1, with the given text in the result extra.
		js.finishActivity("完成");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("完成", shadowOf(a).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void webActivity3ReloadsOnUpdateAndNoticesReachPages() throws Exception {
		Backend.User me = loginDriver("13800000055", "老吕");
		startService();
		awaitSubscribed(me.id());
		Intent i = new Intent(app, WebActivity3.class).putExtra("title", "合同").putExtra("url", "https://freight.example//demos/tbxz.jsp?x=1")
				.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
		WebActivity3 a = Robolectric.buildActivity(WebActivity3.class, i).setup().get();
		SimpleWebObj js = (SimpleWebObj) shadowOf(web(a)).getJavascriptInterface("jsObj");
		// notifyWebUpdate reloads the page with a t parameter after the original query.
		js.notifyWebUpdate();
		waitFor("the reload", () -> lastJs(a).startsWith("https://freight.example//demos/tbxz.jsp?x=1&t"));
		// A backend notice reaches the open page as onNotify; getNotify returns title and body
		// joined by the \3 character.
		backend.sendNotice(me.id(), "保证金", "已退回", "warn", "{}");
		waitFor("the notice in the page", () -> "javascript:onNotify()".equals(lastJs(a)));
		assertTrue(js.getNotify().startsWith("保证金\3已退回"));
	}

	@Test
	public void noticesPageRendersAndMarksRead() throws Exception {
		loginDriver("13800000056", "老施");
		// An account notice carries a JSON payload; the page shows its amount with two decimals,
		// so 200 becomes 200.00.
		String account = new JSONObject().put("notify_type", "account").put("type", "DEPS").put("success", "true")
				.put("amount", 200).put("balance", 300).toString();
		// Notice rows pack title, body, level and payload separated by \3; the row's time is the
		// key later given to removeNotify.
		DBUtil.addChatLog("c", "到账通知\3保证金已支付\3info\3" + account, "1", "NOTIFY", "2026-12-17 08:00:00");
		DBUtil.addChatLog("c", "系统维护\3今晚维护\3warn\3", "1", "NOTIFY", "2026-12-17 09:00:00");
		NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class,
				new Intent().putExtra("title", "系统通知").putExtra("url", "")).setup().get();
		waitFor("the page", () -> shadowOf(web(n)).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web(n)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("系统维护") && html.contains("今晚维护") && html.contains("200.00"));
		// The template's #CONTENT# marker must be fully replaced.
		assertFalse(html.contains("#CONTENT#"));
		// Rendering the page marks every notice as read.
		waitFor("rows marked read", () -> DBUtil.retriveDataWithSql(DBUtil.getDb(),
				"select * from tb_chatlogs where is_read='0'").isEmpty());

		DBUtil.addChatLog("c", "新通知\3内容\3info\3-", "1", "NOTIFY", "2026-12-17 10:00:00");
		WebActivity w = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("title", "系统通知")
				.putExtra("url", "https://app.example//files/notify.jsp").putExtra("webobj", "com.talnero.webobj.WebUtilObj")).setup().get();
		WebUtilObj util = (WebUtilObj) shadowOf(web(w)).getJavascriptInterface("jsObj");
		// Three NOTIFY rows exist after the third insert; removing one by its time leaves two.
		assertEquals(3, new JSONArray(util.loadNotifications()).length());
		util.removeNotify("2026-12-17 09:00:00");
		assertEquals(2, new JSONArray(util.loadNotifications()).length());
		assertTrue(DBUtil.retriveDataWithSql(DBUtil.getDb(), "select * from tb_chatlogs where is_read='0'").isEmpty());
	}

	@Test
	public void myTruckPickersOpenAndReport() throws Exception {
		MyTruckActivity t = Robolectric.buildActivity(MyTruckActivity.class).setup().get();
		// Each button shows its picker popup, and choosing an entry dismisses it.
		click(t, R.id.btn_my_truck_modal);
		PopupWindow types = (PopupWindow) get(get(t, "dlgType"), "popupWindow");
		assertTrue(types.isShowing());
		clickText(types.getContentView(), "平板车");
		assertFalse(types.isShowing());
		click(t, R.id.btn_my_truck_length);
		PopupWindow lengths = (PopupWindow) get(get(t, "dlgLength"), "popupWindow");
		assertTrue(lengths.isShowing());
		clickText(lengths.getContentView(), "13米");
		assertFalse(lengths.isShowing());
	}
}
