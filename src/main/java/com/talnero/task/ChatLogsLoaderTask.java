/*
 * Loads a chat history on a background thread and refills the ChatActivity's list with it.
 * doInBackground runs the SQL in params[0], then clears the chat flag for params[1] and params[2].
 * onPostExecute runs on the UI thread, refills the adapter's own list in place and calls
 * notifyDataSetChanged. Row fields are read by position: 0 time, 1 sender, 2 text, and 4 a flag
 * where "0" marks the user's own messages.
 */
package com.talnero.task;

import android.os.AsyncTask;
import android.widget.ListView;

import com.talnero.data.ChatMsgEntity;
import com.talnero.data.ChatMsgViewAdapter;
import com.talnero.data.ContactItem;
import com.talnero.driver.ChatActivity;
import com.talnero.driver.R;
import com.talnero.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatLogsLoaderTask extends AsyncTask<String, Integer, ArrayList<ArrayList<String>>> {
	private ListView listView;
	private ChatActivity activity;
	
	public ChatLogsLoaderTask(ListView listView,ChatActivity activity){
		this.listView=listView;
		this.activity=activity;
	}
	
	@Override   
	protected ArrayList<ArrayList<String>> doInBackground(String... params) {
		ArrayList<ArrayList<String>> rawList = DBUtil.retriveDataWithSql(DBUtil.getDb(),params[0]);
		DBUtil.clearChatFlag(params[1],params[2]);		
		return rawList;   
	}

	@Override   
	protected void onPostExecute(ArrayList<ArrayList<String>> result) {
		try{
			ChatMsgViewAdapter adapter=(ChatMsgViewAdapter)listView.getAdapter();
			List<ChatMsgEntity> items = adapter.getList();
			// The adapter's own list is refilled rather than swapped, so the adapter picks up the
			// new rows without being replaced.
			items.clear();
			for(ArrayList<String> row:result){
				String fromId=row.get(1);
				String body=row.get(2);
				boolean isMe=row.get(4).equals("0");
				String msgTime=row.get(0);
				addItem(msgTime,fromId, !isMe, body,items);
			}
			adapter.notifyDataSetChanged();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
    private void addItem(String time,String name,boolean isComMsg,String strTxt,List<ChatMsgEntity> items)
    {    	
        ChatMsgEntity entity = new ChatMsgEntity();   
        entity.setDate(time);   
        entity.setName(name);   
        entity.setMsgType(isComMsg);
        entity.setText(strTxt);
        // Only received messages get an avatar. Names starting with "hykc@" get one drawable, and
        // other names with "@" after the first character get another. All remaining names use the
        // chat partner's head file if it has one.
        if(isComMsg){
        	if(name.startsWith("hykc@")){ 
        		entity.setHeadImg(R.drawable.service_girl);//客服的头像
        	}else if(name.indexOf("@")>0){
                entity.setHeadImg(R.drawable.service_wuliu);//系统消息的头像
            }else{
		        ContactItem citem=activity.getContactItem();
		        if(citem.getHeadFile()!=null){
		        	entity.setHeadImageFile(citem.getHeadFile());
		        }
            }
        }
        items.add(entity);   
    }
}
