/*
 * Lets page script go back and read or delete notification rows in tb_chatlogs for the current
 * user.
 */
package com.talnero.webobj;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.talnero.data.Config;
import com.talnero.service.MessageProcessor;
import com.talnero.util.DBUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class WebUtilObj extends AbstractWebObj {
	public IWebCallable icallable;
	private Activity activity;
	
	@Override
	public void setCallable(IWebCallable callable) {
		icallable = callable;
		activity =icallable.getActivity(); 
	}
	
	@JavascriptInterface
	public void onCancel() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Broadcasts event 8 with an empty payload, then leaves the page as Back would.
				MessageProcessor.getInstance().sendBroadcast(8, "");
				activity.onBackPressed();
			}
		});
		
	}
	
	@JavascriptInterface
	public String loadNotifications() {
		String sql = "select * from tb_chatlogs where msg_type='NOTIFY' and to_cid='" + Config.myid + "' order by chat_time desc";
        // The select runs before the update, so the returned rows still carry their earlier
        // is_read values.
        ArrayList<JSONObject> list = DBUtil.retriveJsonDataWithSql(DBUtil.getDb(), sql, null);
        sql = "update tb_chatlogs set is_read='1' where msg_type='NOTIFY' and to_cid='" + Config.myid + "'";
        DBUtil.executeUpdate(DBUtil.getDb(), sql);
        // Returns the rows as a JSON array string, newest chat_time first; an empty result gives
        // "[]".
        return list.toString();
	}
	
	@JavascriptInterface
	public void removeNotify(String time) {
		// escape quotes so the value stays inside the SQL string literal
		String safeTime = time == null ? null : time.replace("'", "''");
		// Matches on chat_time alone, so every NOTIFY row with that time is deleted, whatever its
		// to_cid.
		String sql = "delete  from tb_chatlogs where msg_type='NOTIFY' and chat_time='" + safeTime + "'";
        DBUtil.executeUpdate(DBUtil.getDb(), sql);
	}
}
