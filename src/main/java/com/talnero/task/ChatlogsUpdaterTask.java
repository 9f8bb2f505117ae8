/*
 * An AsyncTask that stores a Handler. Its background step returns null and its completion step
 * does nothing, so running it has no effect.
 */
package com.talnero.task;

import android.os.AsyncTask;
import android.os.Handler;

import org.json.JSONObject;

public class ChatlogsUpdaterTask extends AsyncTask<String, Integer, JSONObject> {
    private Handler handler;
	
	public ChatlogsUpdaterTask(Handler handler){
		super();
		this.handler=handler;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {		
        return null;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
	}

}
