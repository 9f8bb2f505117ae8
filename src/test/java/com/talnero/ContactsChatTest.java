/*
 * Exercises the driver app's contact list, contact search and removal, chat screens and camera
 * against the test backend. A second MQTT client acts as the other user's phone. connectPeer logs
 * that user in and listens on its topic, peerSays publishes to the backend's centre topic in the
 * app's wire format, and peerInbox collects what the app sends. Each test logs a driver in first,
 * then starts the service wherever MQTT traffic must flow before it checks the screens.
 */
package com.talnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.qd.recorder.FFmpegRecorderActivity;
import com.qd.recorder.Util;
import com.talnero.data.ChatMsgEntity;
import com.talnero.data.Config;
import com.talnero.data.ContactItem;
import com.talnero.driver.CameraActivity;
import com.talnero.driver.ChatActivity;
import com.talnero.driver.ContactAddActivity;
import com.talnero.driver.MainActivity;
import com.talnero.driver.PreviewActivity;
import com.talnero.driver.R;
import com.talnero.driver.WebActivity;
import com.talnero.stub.Backend;
import com.talnero.util.DBUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacts, chat, camera and the messages that arrive over MQTT. */
public class ContactsChatTest extends AppTestBase {
	private MqttClient peer;
	/**
	 * A copy-on-write list, because the MQTT callback thread appends while the test thread
	 * iterates in peerGot.
	 */
	private final List<String> peerInbox = new CopyOnWriteArrayList<>();

	@After
	public void closePeer() throws Exception {
		if (peer != null && peer.isConnected())
			try {
				peer.disconnect();
			} catch (MqttException e) {
				// the broker may close the socket before the client has finished its DISCONNECT
			}
	}

	/** Another user's phone: logs in and listens on its own topic. */
	private Backend.User connectPeer(String mobile, String app) throws Exception {
		// The name is a fixed prefix plus the mobile's last two digits, so a mobile ending in 40
		// gets the prefix plus 40.
		Backend.User u = backend.addUser(mobile, app, "pw", "货主" + mobile.substring(9));
		JSONObject login = call("opers.execLogin", "mobile", mobile, "pwd", "pw", "app", app);
		// The client id is the user id, and the port, user name and password all come from the
		// login reply.
		peer = new MqttClient("tcp://127.0.0.1:" + login.getString("port"), u.id(), new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		o.setUserName(login.getString("user"));
		o.setPassword(login.getString("password").toCharArray());
		peer.connect(o);
		peer.subscribe("VirtualTopic.HYB." + u.id(), (t, m) -> peerInbox.add(new String(m.getPayload(), "UTF-8")));
		// Waits until the backend records the subscription, so nothing published afterwards is
		// missed.
		waitFor("peer subscription", () -> backend.subscriptions.contains(u.id() + " VirtualTopic.HYB." + u.id()));
		return u;
	}

	private void peerSays(Backend.User from, String body) throws Exception {
		// Fields are separated by \2, and the sender and body by \3. The third field is the app
		// user's topic, so a login must have set Config.myid first.
		String msg = "CHAT\2" + from.id() + "\2VirtualTopic.HYB." + Config.myid + "\2" + from.id() + "\3CHAT\3" + body;
		// Published at QoS 0 and not retained.
		peer.publish(Backend.CENTRE, msg.getBytes("UTF-8"), 0, false);
	}

	private String peerGot(String suffix) {
		String[] got = new String[1];
		waitFor("peer to receive " + suffix, () -> {
			for (String m : peerInbox)
				if (m.endsWith(suffix))
					got[0] = m;
			return got[0] != null;
		});
		return got[0];
	}

	private static ContactItem contact(Backend.User u) {
		ContactItem c = new ContactItem();
		c.setContactId(u.id());
		c.setContactType("user");
		c.setContactName(u.name);
		return c;
	}

	private ChatActivity openChat(ContactItem c) {
		Intent i = new Intent(app, ChatActivity.class).putExtra("contact", c);
		return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
	}

	private MainActivity mainWithContacts(int count) {
		MainActivity main = openMain();
		startService();
		ListView list = main.findViewById(R.id.listContact);
		// The list counts as ready when the loading panel is gone and the adapter holds exactly
		// count rows.
		waitFor("the contacts", () -> main.findViewById(R.id.waiting_panel2).getVisibility() == View.GONE
				&& list.getAdapter().getCount() == count);
		return main;
	}

	private static ContactItem entry(MainActivity main, String id) {
		ListView list = main.findViewById(R.id.listContact);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ContactItem) list.getAdapter().getItem(i)).getContactId().equals(id))
				return (ContactItem) list.getAdapter().getItem(i);
		// Returns null when no row has that id; callers use this to wait for rows to appear or
		// disappear.
		return null;
	}

	private static void open(MainActivity main, String id) {
		ListView list = main.findViewById(R.id.listContact);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ContactItem) list.getAdapter().getItem(i)).getContactId().equals(id))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void contactsListCountsAndOpensEachEntry() throws Exception {
		Backend.User me = loginDriver("13800000040", "老卫");
		Backend.User owner = backend.addUser("13900000040", "huozhu", "pw", "货主甲");
		// The contact plus the support group make the two rows awaited below.
		me.contacts.add(owner.id());
		// A stored message from the owner, reflected by the unread count of 1 awaited below.
		DBUtil.addChatLog(owner.id(), "CHTTXT早", "1", "CHAT", null);
		MainActivity main = mainWithContacts(2);
		ListView list = main.findViewById(R.id.listContact);
		assertEquals("平台客服", ((ContactItem) list.getAdapter().getItem(0)).getLabel());
		// a user's row reused for the support group takes no late head load
		View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		assertEquals(null, reused.findViewById(R.id.contact_head).getTag());
		waitFor("the unread count", () -> entry(main, owner.id()).getMsgCount() == 1);
		assertEquals("货主甲", entry(main, owner.id()).getLabel());

		open(main, owner.id());
		Intent chat = nextStarted(main);
		assertEquals(owner.id(), ((ContactItem) chat.getSerializableExtra("contact")).getContactId());
		// Opening the chat clears that entry's unread count.
		assertEquals(0, entry(main, owner.id()).getMsgCount());
		open(main, "hykc");
		assertEquals("hykc", nextStarted(main).getStringExtra("group"));

		// deliver returns a message id, and the wait passes once the app acknowledges it, so an
		// empty body does not stall receipt.
		String empty = backend.deliver("VirtualTopic.HYB." + me.id(), "NOTIFY", "");
		waitFor("the receipt of a message with no body", () -> !backend.unacked.containsKey(empty));
		backend.sendNotice(me.id(), "运费到账", "您的运费已到账", "info", "明细");
		backend.sendAdvert("tires", "轮胎促销|全场八折");
		waitFor("notice and advert entries", () -> entry(main, "notify") != null && entry(main, "adv") != null
				&& entry(main, "notify").getMsgCount() == 1);
		// The advert row shows the text after the | separator.
		assertEquals("全场八折", entry(main, "adv").getLastMsg());
		assertEquals("您的运费已到账", entry(main, "notify").getLastMsg());
		open(main, "notify");
		Intent notices = nextStarted(main);
		assertEquals(WebActivity.class.getName(), notices.getComponent().getClassName());
		assertTrue(notices.getStringExtra("url").contains("notify.jsp"));
		assertEquals("com.talnero.webobj.WebUtilObj", notices.getStringExtra("webobj"));
		open(main, "adv");
		assertTrue(nextStarted(main).getStringExtra("url").endsWith("articles.jsp"));

		click(main, R.id.tab4);
		// The certification flag stays hidden until the backend sends a positive result, which
		// also sets Config.sfrz.
		assertEquals(View.GONE, main.findViewById(R.id.rz_flag).getVisibility());
		backend.sendRzResult(me.id(), true);
		waitFor("the certification flag", () -> main.findViewById(R.id.rz_flag).getVisibility() == View.VISIBLE);
		assertTrue(Config.sfrz);

		// two members of one department: the group shows the newer message
		for (String[] m : new String[][] { { "a", "08:00", "早" }, { "b", "09:00", "晚" } })
			Config.contacts.put("kf@" + m[0], new JSONObject().put("rowid", "kf@" + m[0] + "|" + me.id()).put("name", m[0])
					.put("data:time", "2026-12-17 " + m[1] + ":00").put("data:body", "CHTTXT" + m[2]).put("data:deptname", "客服部"));
		// After this broadcast the test expects a single kf entry covering both kf@ members and
		// showing the 09:00 message.
		com.talnero.service.MessageProcessor.getInstance().sendBroadcast(4, "");
		waitFor("the department entry", () -> entry(main, "kf") != null);
		assertEquals("晚", entry(main, "kf").getLastMsg());
	}

	@Test
	public void addAndDeleteContact() throws Exception {
		Backend.User me = loginDriver("13800000041", "老蒋");
		Backend.User owner = backend.addUser("13900000041", "huozhu", "pw", "货主乙");
		Backend.User driver = backend.addUser("13900000042", "driver", "pw", "司机丙");
		me.contacts.add(owner.id());
		MainActivity main = mainWithContacts(2);

		click(main, R.id.btn_contacts_add);
		ContactAddActivity add = Robolectric.buildActivity(ContactAddActivity.class, nextStarted(main)).setup().get();
		// Seven digits trip the eight-digit minimum toast.
		type(add, R.id.txt_sjh, "1390000");
		click(add, R.id.btn_my_find);
		assertEquals("请至少输入8位手机号", ShadowToast.getTextOfLatestToast());
		// This prefix matches only the logged-in driver, so picking that row is refused.
		type(add, R.id.txt_sjh, "1380000004");
		click(add, R.id.btn_my_find);
		ListView found = add.findViewById(R.id.listContact);
		waitFor("search results", () -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		assertEquals("您不能添加自己为联系人.", ShadowToast.getTextOfLatestToast());
		type(add, R.id.txt_sjh, "1390000004");
		click(add, R.id.btn_my_find);
		// The second prefix matches both the owner and the new driver.
		waitFor("search results", () -> found.getAdapter().getCount() == 2);
		List<String> kinds = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			View r = found.getAdapter().getView(i, null, found);
			kinds.add(((android.widget.TextView) r.findViewById(R.id.contact_msg)).getText().toString());
		}
		assertTrue(kinds.contains("货主") && kinds.contains("司机"));
		// The search does not fix the row order, so the owner's row is found by id.
		int ownerRow = ((com.talnero.data.ContactRow) found.getAdapter().getItem(0)).getCid().equals(owner.id()) ? 0 : 1;
		found.performItemClick(null, ownerRow, ownerRow);
		assertEquals("您已经添加了联系人货主乙.", ShadowToast.getTextOfLatestToast());
		// The other row is the new driver, and confirming the dialog adds them and closes the
		// search screen.
		found.performItemClick(null, 1 - ownerRow, 1 - ownerRow);
		confirm();
		waitFor("the new contact", () -> entry(main, driver.id()) != null);
		assertTrue(add.isFinishing());
		assertTrue(me.contacts.contains(driver.id()));

		// A stored message lets the test check that deletion also removes the chat log.
		DBUtil.addChatLog(driver.id(), "CHTTXT再见", "1", "CHAT", null);
		ChatActivity chat = openChat(contact(driver));
		click(chat, R.id.btn_contacts_del);
		confirm();
		waitFor("the contact to leave", () -> entry(main, driver.id()) == null);
		assertTrue(chat.isFinishing());
		assertFalse(me.contacts.contains(driver.id()));
		assertEquals(0, DBUtil.retriveDataWithSql(DBUtil.getDb(), "select * from tb_chatlogs where from_id=?",
				new String[] { driver.id() }).size());
	}

	@Test
	public void chatHistorySendAndReceiveThroughBroker() throws Exception {
		loginDriver("13800000043", "老沈");
		Backend.User owner = connectPeer("13900000043", "huozhu");
		DBUtil.addChatLog(owner.id(), "CHTTXT旧消息", "1", "CHAT", "2026-12-16 10:00:00");
		DBUtil.addChatLog(owner.id(), "CHTTXT我的回复", "0", "CHAT", "2026-12-16 10:01:00");
		startService();
		awaitSubscribed(Config.myid);
		ChatActivity chat = openChat(contact(owner));
		ListView list = chat.findViewById(R.id.listview);
		// The two stored messages, one flagged "1" and one "0", load as history.
		waitFor("the history", () -> list.getAdapter().getCount() == 2);
		// The row stored with "1" reports msgType true, and the "0" row reports false.
		assertTrue(((ChatMsgEntity) list.getAdapter().getItem(0)).getMsgType());
		assertFalse(((ChatMsgEntity) list.getAdapter().getItem(1)).getMsgType());

		type(chat, R.id.et_sendmessage, "你好");
		click(chat, R.id.btn_send);
		// The app's outgoing message ends with its own id, \3CHAT\3 and the body, and its second
		// \2 field is CHAT.
		String got = peerGot(Config.myid + "\3CHAT\3CHTTXT你好");
		assertEquals("CHAT", got.split("\2")[1]);

		peerSays(owner, "CHTTXT收到");
		// Four rows: two from history, the sent message and the reply.
		waitFor("the reply in the open chat", () -> list.getAdapter().getCount() == 4);
		assertEquals("CHTTXT收到", ((ChatMsgEntity) list.getAdapter().getItem(3)).getText());
		// The receipt is complete once the backend holds no unacknowledged message for this user's
		// topic.
		waitFor("the receipt", () -> backend.unacked.values().stream().noneMatch(m -> m[0].equals("VirtualTopic.HYB." + Config.myid)));
		// The reply arrived while its chat was open, so it is stored as read.
		assertEquals(1, DBUtil.retriveDataWithSql(DBUtil.getDb(),
				"select * from tb_chatlogs where chat_msg='CHTTXT收到' and is_read='1'").size());

		// someone else's message stays out of this chat and unread
		DBUtil.addChatLog("13900000099-huozhu", "CHTTXT别人", "1", "CHAT", null);
		// A broadcast for another sender, which the open chat must neither add nor mark as read.
		com.talnero.service.MessageProcessor.getInstance().sendBroadcast(1, "13900000099-huozhu\3CHTTXT别人");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(0, DBUtil.retriveDataWithSql(DBUtil.getDb(),
				"select * from tb_chatlogs where chat_msg='CHTTXT别人' and is_read='1'").size());
	}

	private static String writeJpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f.getAbsolutePath();
	}

	/** A touch on the hold-to-talk button. */
	private static void touch(ChatActivity chat, int action) {
		int[] at = new int[2];
		// Touching 5 px inside the button's window position puts the event on the button.
		chat.findViewById(R.id.btn_rcd).getLocationInWindow(at);
		chat.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + 5,
				at[1] + 5, 0));
	}

	@Test
	public void chatMediaIsUploadedSentAndOpened() throws Exception {
		loginDriver("13800000044", "老韩");
		Backend.User owner = connectPeer("13900000044", "huozhu");
		startService();
		awaitSubscribed(Config.myid);
		ChatActivity chat = openChat(contact(owner));
		View selector = picker(chat, "chatSelector");

		click(chat, R.id.ivPopUp);
		clickText(selector, "图片");
		Intent camera = nextStarted(chat);
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		String dir = Util.getStorage(chat) + "/images/";
		// Builds the camera's reply by hand: full image and thumbnail paths, with R.id.btnImage as
		// the result code, the same code cameraTapReturnsPictureAndThumbnail checks.
		Intent shot = new Intent().putExtra("fileName", writeJpeg(new File(dir + "1.jpg")))
				.putExtra("fileThumb", writeJpeg(new File(dir + "1_thumb.jpg")));
		shadowOf(chat).receiveResult(camera, R.id.btnImage, shot);
		// The third \3 field is the media body; after its 6-character CHTPIC prefix comes the key
		// under which the backend stored the upload.
		String pic = peerGot("1.jpg").split("\3")[2];
		assertTrue(pic.startsWith("CHTPIC"));
		assertNotNull(backend.files.get(pic.substring(6)));

		click(chat, R.id.ivPopUp);
		clickText(selector, "视频");
		Intent recorder = nextStarted(chat);
		FFmpegRecorderActivity rec = Robolectric.buildActivity(FFmpegRecorderActivity.class, recorder).setup().get();
		// The two clicks drive the recorder to a result, which is then handed back to the chat the
		// same way the camera's was.
		rec.findViewById(android.R.id.content).performClick();
		((android.view.ViewGroup) rec.findViewById(android.R.id.content)).getChildAt(0).performClick();
		shadowOf(chat).receiveResult(recorder, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		assertTrue(peerGot(".mp4").split("\3")[2].startsWith("CHTVDO"));

		click(chat, R.id.ivPopUp);
		clickText(selector, "语音");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_rcd).getVisibility());
		touch(chat, MotionEvent.ACTION_DOWN);
		touch(chat, MotionEvent.ACTION_UP);
		// Releasing at once counts as too short and shows the hint.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_rcd_hint_tooshort).getVisibility());
		// Advances the main looper's clock by a second before the next press.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		touch(chat, MotionEvent.ACTION_DOWN);
		// voiceName is the file the press just chose, and writing an AMR header there gives the
		// upload a file to send.
		String voice = Util.getStorage(chat) + "/amrs/" + get(chat, "voiceName");
		try (FileOutputStream o = new FileOutputStream(voice)) {
			o.write("#!AMR\n".getBytes());
		}
		// Real time passes, so the press lasts over a second and is not rejected as too short.
		Thread.sleep(1100);
		touch(chat, MotionEvent.ACTION_UP);
		assertTrue(peerGot(".amr").split("\3")[2].startsWith("CHTVOC"));

		ListView list = chat.findViewById(R.id.listview);
		int before = list.getAdapter().getCount();
		// The peer sends back the uploaded picture's body, so the app receives a picture message.
		peerSays(owner, pic);
		waitFor("the received picture", () -> list.getAdapter().getCount() == before + 1);
		View row = list.getAdapter().getView(before, null, list);
		row.findViewById(R.id.tv_chatcontent).performClick();
		Object viewer = get(chat, "imageViewer");
		waitFor("the picture viewer", () -> ((com.talnero.util.DialogDemoViewer) viewer).isShown());

		// The peer's second received message is the video, since it follows the picture, and its
		// body is sent back.
		String video = peerInbox.get(1).split("\3")[2];
		peerSays(owner, video);
		waitFor("the received video", () -> list.getAdapter().getCount() == before + 2);
		list.getAdapter().getView(before + 1, null, list).findViewById(R.id.tv_chatcontent).performClick();
		Intent[] preview = new Intent[1];
		waitFor("the player", () -> (preview[0] = nextStarted(chat)) != null);
		assertEquals(PreviewActivity.class.getName(), preview[0].getComponent().getClassName());
		// The video extra is a local path, and that file must exist before the player opens.
		assertTrue(new File(preview[0].getStringExtra("video")).exists());
		Robolectric.buildActivity(PreviewActivity.class, preview[0]).setup();
	}

	@Test
	public void cameraTapReturnsPictureAndThumbnail() throws Exception {
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// The surface callbacks get null holders and a 480×640 size, so the camera is set up
		// without a real surface.
		cam.surfaceCreated(null);
		cam.surfaceChanged(null, 0, 480, 640);
		cam.onClick(cam.findViewById(R.id.camera));
		Camera camera = (Camera) get(cam, "mCamera");
		// A successful autofocus reply, followed by a direct call of the picture callback with a
		// 320×240 JPEG, replaces the hardware.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		((Camera.PictureCallback) get(cam, "mPictureCallback")).onPictureTaken(jpeg.toByteArray(), camera);
		// The result code is the btnImage id, the same code the chat test feeds back.
		assertEquals(R.id.btnImage, shadowOf(cam).getResultCode());
		Intent r = shadowOf(cam).getResultIntent();
		assertTrue(new File(r.getStringExtra("fileName")).length() > 0);
		assertTrue(r.getStringExtra("fileThumb").endsWith("_thumb.jpg") && new File(r.getStringExtra("fileThumb")).exists());
	}
}
