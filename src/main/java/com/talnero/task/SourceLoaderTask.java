/*
 * Loads a page of source records with the SQL in params[0] and refills the ListView's
 * SourceViewAdapter on the UI thread. Each JSON row becomes a SourceItem with a time, a route
 * title, a cargo detail, a user name, a goods name and a head. A row that is missing a field is
 * skipped, and the rest still load.
 */
package com.talnero.task;

import android.os.AsyncTask;
import android.widget.ListView;

import com.talnero.data.SourceItem;
import com.talnero.data.SourceViewAdapter;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SourceLoaderTask extends AsyncTask<String, Integer, ArrayList<JSONObject>> {
	private ListView listView;
	
	public SourceLoaderTask(ListView listView){
		this.listView=listView;
	}
	
	@Override   
	protected ArrayList<JSONObject> doInBackground(String... params) {
		//params[0] source page		
		return DBUtil.retriveJsonDataWithSql(DBUtil.getDb(),params[0],null);
	}

	@Override   
	protected void onPostExecute(ArrayList<JSONObject> result) {
		SourceViewAdapter adapter=(SourceViewAdapter)listView.getAdapter();
		List<SourceItem> items = adapter.getList();
		items.clear();
		// create_time must begin with a yyyy-MM-dd date for this prefix test to match today's
		// rows.
		String today=Helper.formatDate("yyyy-MM-dd", new Date());//获取sql时间
		for(JSONObject row:result){
			try{
				SourceItem item=new SourceItem();
				String strTime=row.getString("create_time");
				// With create_time "D T", a row from today shows "T" and an older row shows "D". A
				// value with no space throws, and that row is skipped.
				if(strTime.startsWith(today)){
					strTime=strTime.substring(strTime.indexOf(" ") + 1);
				}else{
					strTime=strTime.substring(0, strTime.indexOf(" "));
				}
				item.setTime(strTime);//当天的记录只显示时间，其余的只显示日期
				StringBuffer sb=new StringBuffer();
				// The title reads "from_city from_county-to_city to_county". The buffer is then
				// cleared and reused for the detail.
				sb.append(row.getString("from_city")+" "+row.getString("from_county"));
				sb.append("-");
				sb.append(row.getString("to_city")+" "+row.getString("to_county"));
				item.setTitle(sb.toString());
				sb.delete(0, sb.length());
				// The detail joins req_length and req_type, then a slash, then hwzl and hwtj, each
				// followed by its unit label.
				sb.append(row.get("req_length")+row.getString("req_type"));
				sb.append("/"+row.getString("hwzl")+"吨"+row.getString("hwtj")+"立方");
				item.setDetail(sb.toString());
				item.setUserName(row.getString("username"));
				item.setTransDetail(row.getString("hwmc"));
				item.setHead(row.getString("head"));
				items.add(item);				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}		
		adapter.notifyDataSetChanged();
	}
}
