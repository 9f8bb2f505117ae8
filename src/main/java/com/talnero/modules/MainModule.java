/*
 * Drives the bottom tab bar. Each of the four tabs maps to a panel, and choosing tab n shows panel
 * n, hides the others and asks MainActivity to initialise module n. It also counts unread chat
 * rows with a background query, shows the total on a badge and then refreshes the contact module's
 * view. initModule must run first, because showPanel and setMsgCount use the activity and badge it
 * stores.
 */
package com.talnero.modules;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talnero.driver.MainActivity;
import com.talnero.driver.R;
import com.talnero.task.MsgCounterTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主界面底部的标签栏: 切换各模块的面板, 首次切换时初始化该模块; 维护未读消息数
 */
public class MainModule implements ISubModule {
	/**
	 * TABS and PANELS are paired by index, and module ids are index + 1, so tab1 is module 1.
	 */
	private static final int[] TABS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
	private static final int[] PANELS = { R.id.panel1, R.id.panel2, R.id.panel3, R.id.panel4 };
	// 每行: 联系人ID, 未读数, 消息类别
	private static final String COUNT_SQL = "select from_id,count(*),msg_type from tb_chatlogs where is_read='0' group by from_id,msg_type";
	public ArrayList<ArrayList<String>> msgCounts = null;
	public ArrayList<ArrayList<String>> msgNotify = null;
	public ArrayList<ArrayList<String>> msgPubs = null;
	private MainActivity activity;
	private TextView badge;
	private int msgCount = 0;

	@Override
	public void initModule(Activity act) {
		activity = (MainActivity) act;
		badge = (TextView) act.findViewById(R.id.msg_badge);
		for (int i = 0; i < TABS.length; i++) {
			final int moduleId = i + 1;
			act.findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showModule(moduleId);
				}
			});
		}
		showPanel(1);
	}

	public void showModule(int moduleId) {
		showPanel(moduleId);
		activity.initModules(moduleId);
	}

	private void showPanel(int moduleId) {
		for (int i = 0; i < PANELS.length; i++) {
			activity.findViewById(PANELS[i]).setVisibility(i + 1 == moduleId ? View.VISIBLE : View.GONE);
			activity.findViewById(TABS[i]).setSelected(i + 1 == moduleId);
		}
	}

	public void refreshMsgCount() {
		new MsgCounterTask(this).execute(COUNT_SQL);
	}

	/**
	 * Sums column 1 (the count) over all rows; e.g. rows with 3 and 2 unread give a badge of 5.
	 * Afterwards the contact module at index 3 of activity.modules is refreshed.
	 */
	public void onMsgCountLoaded(HashMap<String, ArrayList<ArrayList<String>>> retObj) {
		msgNotify = retObj.get("notify");
		msgPubs = retObj.get("pubs");
		msgCounts = retObj.get("count");
		int count = 0;
		for (ArrayList<String> row : msgCounts) {
			count += Integer.parseInt(row.get(1));
		}
		setMsgCount(count);
		((ContactModule) activity.modules.get(3)).refreshContactView();
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int count) {
		// Negative counts clamp to 0, which hides the badge.
		msgCount = Math.max(count, 0);
		badge.setText(String.valueOf(msgCount));
		badge.setVisibility(msgCount > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void unloadModule() {
	}

	@Override
	public void onResume() {
	}
}
