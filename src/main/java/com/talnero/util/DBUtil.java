/*
 * Keeps one shared SQLiteDatabase in a static field. initDatabase opens it and must run before any
 * other method here. The query helpers turn each cursor row into a list of column strings or a
 * JSON object keyed by column name, and close the cursor in every case. Config values live in
 * tb_config keyed by section and key, and chat rows carry an is_read flag that addChatLog sets and
 * clearChatFlag clears.
 */
package com.talnero.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnero.data.Config;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * 本地数据库: 配置变量、聊天记录(tb_chatlogs)、常用城市(tb_city)、货源(tb_source)
 */
public class DBUtil {
	private static final String DB_NAME = "talnero.db";
	private static SQLiteDatabase db = null;

	/**
	 * 打开(必要时创建)数据库; reset为true时清空所有表
	 */
	public static synchronized void initDatabase(boolean reset, Context context) {
		// A database is opened only when none is open, so repeated calls reuse it. onCreate runs
		// only for a new database file, so table edits here do not reach an existing install while
		// the version stays 1 and onUpgrade is empty.
		if (db == null || !db.isOpen()) {
			db = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase d) {
					d.execSQL("create table tb_config(section text, key text, value text, primary key(section, key))");
					// 列顺序: 0 chat_time, 1 from_id, 2 chat_msg, 3 msg_type, 4 flag("0"为本人发出), 5 to_cid, 6 is_read
					d.execSQL("create table tb_chatlogs(chat_time text, from_id text, chat_msg text, msg_type text, flag text, to_cid text, is_read text)");
					d.execSQL("create table tb_city(address text primary key, add_time text)");
					d.execSQL("create table tb_source(rowid text primary key, create_time text, from_city text, from_county text, to_city text, to_county text, req_length text, req_type text, hwzl text, hwtj text, username text, hwmc text, head text)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
				}
			}.getWritableDatabase();
		}
		// reset deletes all rows but keeps the tables.
		if (reset) {
			for (String t : new String[] { "tb_config", "tb_chatlogs", "tb_city", "tb_source" }) {
				db.delete(t, null, null);
			}
		}
	}

	public static SQLiteDatabase getDb() {
		return db;
	}

	public static void executeUpdate(SQLiteDatabase d, String sql) {
		d.execSQL(sql);
	}

	public static ArrayList<ArrayList<String>> retriveDataWithSql(SQLiteDatabase d, String sql) {
		return retriveDataWithSql(d, sql, null);
	}

	public static ArrayList<ArrayList<String>> retriveDataWithSql(SQLiteDatabase d, String sql, String[] args) {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		Cursor c = d.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				ArrayList<String> row = new ArrayList<String>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// getString gives null for NULL columns, so rows can hold nulls.
					row.add(c.getString(i));
				}
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	public static ArrayList<JSONObject> retriveJsonDataWithSql(SQLiteDatabase d, String sql, String[] args) {
		ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
		Cursor c = d.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A repeated column name overwrites the earlier value in the JSON row.
					row.put(c.getColumnName(i), c.getString(i));
				}
				rows.add(row);
			}
		} catch (Exception ex) {
			// On a JSON error the rows built so far are returned.
			ex.printStackTrace();
		} finally {
			c.close();
		}
		return rows;
	}

	/**
	 * 未设置的变量返回""
	 */
	public static String getConfigVariable(String section, String key) {
		ArrayList<ArrayList<String>> rows = retriveDataWithSql(db,
				"select value from tb_config where section=? and key=?", new String[] { section, key });
		if (rows.isEmpty() || rows.get(0).get(0) == null) {
			return "";
		}
		return rows.get(0).get(0);
	}

	public static void putConfigVariable(String section, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("section", section);
		cv.put("key", key);
		cv.put("value", value);
		// CONFLICT_REPLACE on the (section, key) primary key makes a second put overwrite the
		// first.
		db.insertWithOnConflict("tb_config", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 写入一条聊天记录; time为null时取当前时间. 本人发出的(flag为"0")视为已读
	 */
	public static void addChatLog(String peer, String msg, String flag, String msgType, String time) {
		ContentValues cv = new ContentValues();
		cv.put("chat_time", time != null ? time : Helper.formatDate("yyyy-MM-dd HH:mm:ss", new Date()));
		cv.put("from_id", peer);
		cv.put("chat_msg", msg);
		cv.put("msg_type", msgType);
		cv.put("flag", flag);
		cv.put("to_cid", Config.myid);
		// Received messages (flag "1", as MessageProcessor passes) are stored unread and so appear
		// in MainModule's unread count.
		cv.put("is_read", "0".equals(flag) ? "1" : "0");
		db.insert("tb_chatlogs", null, cv);
	}

	/**
	 * 将某联系人(或分组前缀)的消息标记为已读
	 */
	public static void clearChatFlag(String fromId, String msgType) {
		// Any % in fromId is removed and one is appended, so it matches every id that starts with
		// fromId; e.g. "g1" also marks "g10".
		db.execSQL("update tb_chatlogs set is_read='1' where from_id like ? and msg_type=?",
				new Object[] { fromId.replace("%", "") + "%", msgType });
	}
}
