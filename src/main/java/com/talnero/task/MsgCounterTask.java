/*
 * Runs three queries on a background thread for MainModule: the newest NOTIFY row, the newest PUB
 * row, and the caller's query in params[0]. The results go into a map under "notify", "pubs" and
 * "count", and onPostExecute hands the map to module.onMsgCountLoaded on the UI thread.
 */
package com.talnero.task;

import android.os.AsyncTask;

import com.talnero.modules.MainModule;
import com.talnero.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgCounterTask extends AsyncTask<String, Integer, HashMap<String,ArrayList<ArrayList<String>>>> {
	private MainModule module;
	
	public MsgCounterTask(MainModule module){
		this.module=module;
	}

	@Override
	protected HashMap<String,ArrayList<ArrayList<String>>> doInBackground(String... params) {
		HashMap<String,ArrayList<ArrayList<String>>> retObj=new HashMap<String,ArrayList<ArrayList<String>>>(); 
		// "limit 0,1" keeps at most one row, so either list may be empty when no message of that
		// type is stored.
		ArrayList<ArrayList<String>> listNotify = DBUtil.retriveDataWithSql(DBUtil.getDb(),"select * from tb_chatlogs where msg_type='NOTIFY' order by chat_time desc limit 0,1",null);
		ArrayList<ArrayList<String>> listPubs = DBUtil.retriveDataWithSql(DBUtil.getDb(),"select * from tb_chatlogs where msg_type='PUB' order by chat_time desc limit 0,1",null);
		ArrayList<ArrayList<String>> rawList = DBUtil.retriveDataWithSql(DBUtil.getDb(),params[0],null);
		retObj.put("notify", listNotify);
		retObj.put("pubs", listPubs);
		retObj.put("count", rawList);
		return retObj;
	}
	
	@Override
	protected void onPostExecute(HashMap<String,ArrayList<ArrayList<String>>> retObj) {	
	    module.onMsgCountLoaded(retObj);
	}
}
