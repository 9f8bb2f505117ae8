/*
 * Shows the driver's lines, which are kept in Config.mylines as comma-separated "start-dest"
 * pairs. Adding or deleting a line never edits the list directly: the whole string is rebuilt and
 * posted to the server. Only a successful reply replaces Config.mylines and Config.linesCounts and
 * reloads the list. Replies arrive in an HTTP callback and pass through the Handler to the thread
 * that created this module, so the list and toasts are updated there.
 */
package com.talnero.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.talnero.data.Config;
import com.talnero.data.LineItem;
import com.talnero.data.LineViewAdapter;
import com.talnero.driver.LineSelectorActivity;
import com.talnero.driver.LineSourcesActivity;
import com.talnero.driver.R;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 我的线路: 显示司机的运输线路及货源数, 添加、删除线路, 查看线路货源
 */
public class MySourceModule implements ISubModule {
	/**
	 * The request code for LineSelectorActivity; handleResult acts only on this code with result
	 * code 1.
	 */
	private static final int ADD_LINE = 0x2001;
	private Activity activity;
	private boolean isInitialized = false;
	private ArrayList<LineItem> lineList = new ArrayList<LineItem>();
	private LineViewAdapter lineAdapter;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.obj.toString());
				// The HTTP status travels as msg.what. A body that is not JSON, whatever the
				// status, ends in the generic save-failed toast.
				if (msg.what == HttpUtil.HTTP_OK && json.getString("success").equals("true")) {
					Config.mylines = json.getString("lines");
					Config.linesCounts = json.getJSONObject("line_counts");
					loadLines();
				} else {
					ToastUtil.show(activity, json.getString("message"));
				}
			} catch (Exception ex) {
				ToastUtil.show(activity, "线路保存失败!");
			}
		}
	};

	@Override
	public void initModule(Activity act) {
		// Repeated calls return here, so listeners and the adapter are set up only once.
		if (isInitialized)
			return;
		isInitialized = true;
		activity = act;
		ListView listView = (ListView) act.findViewById(R.id.listLines);
		lineAdapter = new LineViewAdapter(act, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LineItem item = (LineItem) v.getTag();
				StringBuilder sb = new StringBuilder();
				for (LineItem t : lineList) {
					// Delete rebuilds the list from every other line, compared by identity; e.g.
					// deleting B from A,B,C sends "A,C".
					if (t != item)
						sb.append(sb.length() > 0 ? "," : "").append(t.getStart() + "-" + t.getDest());
				}
				saveLines(sb.toString());
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LineItem item = (LineItem) v.getTag();
				Intent intent = new Intent(activity, LineSourcesActivity.class);
				intent.putExtra("title", item.getStart() + "-" + item.getDest());
				intent.putExtra("lineId", item.getStart() + "-" + item.getDest());
				activity.startActivity(intent);
			}
		});
		lineAdapter.setList(lineList);
		listView.setAdapter(lineAdapter);
		act.findViewById(R.id.btn_line_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivityForResult(new Intent(activity, LineSelectorActivity.class), ADD_LINE);
			}
		});
		loadLines();
	}

	/**
	 * Config.mylines形如"河南省 郑州市-北京市 北京市,..."; 货源数取自Config.linesCounts
	 */
	private void loadLines() {
		lineList.clear();
		// An empty Config.mylines splits to one empty string, which has no "-" and is skipped, so
		// the list ends up empty.
		for (String line : Config.mylines.split(",")) {
			String[] ends = line.split("-");
			if (ends.length < 2)
				continue;
			LineItem item = new LineItem();
			item.setStart(ends[0]);
			item.setDest(ends[1]);
			// Counts are looked up by the full "start-dest" text, and optInt gives 0 for a missing
			// key.
			item.setCount(Config.linesCounts == null ? 0 : Config.linesCounts.optInt(line));
			lineList.add(item);
		}
		lineAdapter.notifyDataSetChanged();
	}

	private void saveLines(String lines) {
		HashMap<String, String> params = Config.getParameters();
		params.put("lines", lines);
		HttpUtil.requestURL("https://freight.example//ds/opers.saveLines", params, new IHttpCallback() {
			@Override
			public void onHttpComplete(int code, String body) {
				handler.sendMessage(handler.obtainMessage(code, body));
			}
		});
	}

	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADD_LINE && resultCode == 1) {
			String line = data.getStringExtra("start") + "-" + data.getStringExtra("dest");
			// The server always receives the full list, not just the added line.
			saveLines(Config.mylines.length() > 0 ? Config.mylines + "," + line : line);
		}
	}

	@Override
	public void unloadModule() {
	}

	@Override
	public void onResume() {
	}
}
