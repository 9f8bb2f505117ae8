/*
 * A singleton that turns incoming messages into stored chat log rows and local broadcasts
 * identified by a numeric msgid. Broadcasts need the context that LocalService sets in onCreate;
 * before that they are dropped with a log line. processMessage dispatches on the message type,
 * reloadContacts refreshes Config.contacts from the server, and processSourceInfo parses a
 * pipe-separated source record into JSON.
 */
package com.talnero.service;

import android.content.Context;
import android.content.Intent;

import com.talnero.data.Config;
import com.talnero.util.DBUtil;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.XLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 处理收到的消息: 保存到tb_chatlogs并发送本地广播(格式见stubs/README.md)
 */
public class MessageProcessor {
	private static MessageProcessor instance = null;
	/** 联系人最后一条消息: 联系人ID -> 内容\5时间 */
	public static Map<String, String> lastMsgs = new ConcurrentHashMap<String, String>();
	private Context context;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized MessageProcessor getInstance() {
		if (instance == null) {
			instance = new MessageProcessor();
		}
		return instance;
	}

	void setContext(Context context) {
		this.context = context;
	}

	public void sendBroadcast(int msgid, String data) {
		if (context == null) {
			XLog.info("no service for broadcast " + msgid);
			return;
		}
		Intent intent = new Intent(LocalService.ACTION);
		intent.putExtra("msgid", msgid);
		intent.putExtra("data", data);
		// Passing PERMISSION limits delivery to receivers that hold that permission.
		context.sendBroadcast(intent, LocalService.PERMISSION);
	}

	public void onMqttConnected() {
		reloadContacts(null, "");
	}

	/**
	 * 重新加载联系人; contact不为空时只通知该联系人已加入(16), 否则通知整个列表(4)
	 */
	public void reloadContacts(final String contact, String extra) {
		HashMap<String, String> params = Config.getParameters();
		HttpUtil.requestURL("https://chat.example//ds/opers.listContacts", params, new IHttpCallback() {
			@Override
			public void onHttpComplete(int code, String body) {
				try {
					JSONObject json = new JSONObject(body);
					// On a failed reply or bad JSON, Config.contacts is left as it was and no
					// broadcast is sent.
					if (code == HttpUtil.HTTP_OK && json.getString("success").equals("true")) {
						Config.contacts = json.getJSONObject("contacts");
						if (contact != null && contact.length() > 0) {
							sendBroadcast(16, new JSONObject().put("clientId", contact).toString());
						} else {
							sendBroadcast(4, "");
						}
					}
				} catch (Exception ex) {
					XLog.warn("contacts: " + ex, MessageProcessor.class);
				}
			}
		});
	}

	public void processMessage(String topic, String msgType, String msgTime, String from, String category,
			String body) {
		// CHAT is stored unread (flag "1") and recorded as the sender's last message, then sends 1
		// with from\3body and 3 with no data. Unknown types are ignored.
		if (msgType.equals("CHAT")) {
			DBUtil.addChatLog(from, body, "1", "CHAT", msgTime);
			lastMsgs.put(from, body + "\5" + msgTime);
			sendBroadcast(1, from + "\3" + body);
			sendBroadcast(3, "");
		} else if (msgType.equals("NOTIFY")) {
			DBUtil.addChatLog(from, body, "1", "NOTIFY", msgTime);
			sendBroadcast(5, body);
		} else if (msgType.equals("PUB")) {
			DBUtil.addChatLog(from, body, "1", "PUB", msgTime);
			sendBroadcast(9, body);
		} else if (msgType.equals("TAKEN")) {
			// TAKEN is not stored; its data joins type, sender and body with \4.
			sendBroadcast(6, msgType + "\4" + from + "\4" + body);
		} else if (msgType.equals("RZ")) {
			// Config.sfrz becomes true only for category "ok".
			Config.sfrz = category.equals("ok");
			sendBroadcast(18, category);
		}
	}

	/**
	 * 货源记录: 序号|货主ID|出发城市 区县-到达城市 区县|车长|车型|重量|体积|货物名称|货主名称|头像|发布时间
	 */
	public JSONObject processSourceInfo(String raw, boolean flag) throws Exception {
		// Limit -1 keeps trailing empty fields, so a record whose last field is empty still yields
		// all 11 entries.
		String[] f = raw.split("\\|", -1);
		// For example, "A a-B b" gives fromCity A, fromCounty a, toCity B and toCounty b; a side
		// without a space gets an empty county.
		String[] route = f[2].split("-");
		String[] from = route[0].split(" ");
		String[] to = route[1].split(" ");
		JSONObject o = new JSONObject();
		o.put("rowid", f[0] + "|" + f[1]);
		o.put("fromCity", from[0]);
		o.put("fromCounty", from.length > 1 ? from[1] : "");
		o.put("toCity", to[0]);
		o.put("toCounty", to.length > 1 ? to[1] : "");
		o.put("strLength", f[3]);
		o.put("strType", f[4]);
		o.put("hwzl", f[5]);
		o.put("hwtj", f[6]);
		o.put("hwmc", f[7]);
		o.put("username", f[8]);
		o.put("head", f[9]);
		o.put("createTime", f[10]);
		return o;
	}
}
