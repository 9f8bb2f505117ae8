package com.talnero.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnero.data.Config;
import com.talnero.data.ContactItem;
import com.talnero.data.ContactViewAdapter;
import com.talnero.driver.ChatActivity;
import com.talnero.driver.ContactAddActivity;
import com.talnero.driver.MainActivity;
import com.talnero.driver.R;
import com.talnero.driver.WebActivity;
import com.talnero.service.LocalService;
import com.talnero.service.MessageProcessor;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ContactModule implements ISubModule {
	private static final int ADD_CONTACT=10;
	private ImageButton btnAddContact;
	private ListView contactView;
	private ContactViewAdapter contactAdapter;
    private ArrayList<ContactItem> contactList=new ArrayList<ContactItem>();
    private Activity activity;
	private boolean isInitialized=false;
	private LocalBoardcastReceiver myReceiver;
	private MainModule mainModule=null;
	private RelativeLayout waitingPanel=null;
	@Override
	public void unloadModule() {
		if (myReceiver!=null){
			activity.unregisterReceiver(myReceiver);
			myReceiver=null;
		}
	}
    @Override
    public void initModule(Activity act){
    	if (!isInitialized){
    		isInitialized=true;
    		activity=act;
    		IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction(LocalService.ACTION);
			myReceiver=new LocalBoardcastReceiver();
			activity.registerReceiver(myReceiver, intentFilter, LocalService.PERMISSION, null);
			contactView=(ListView)activity.findViewById(R.id.listContact);
			contactAdapter=new ContactViewAdapter(activity, contactView);
			contactAdapter.setList(contactList);
			contactView.setAdapter(contactAdapter);
			contactView.setLayoutAnimation(Helper.getAnimationController());
			contactView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position,
						long arg3) {
					ContactItem item=contactList.get(position);
					if (item.getMsgCount()>0){
						clearMsgCount(item);
						mainModule.setMsgCount((mainModule.getMsgCount()-item.getMsgCount()));
						item.setMsgCount(0);
						contactAdapter.notifyDataSetChanged();
					}
					if (item.getContactType().equals("group")){
						Bundle params=new Bundle();
						params.putString("group", item.getContactId());
						params.putSerializable("contact", item);
						Helper.switchActivity(activity, ChatActivity.class,params);	
					}else if (item.getContactType().equals("adv")){
						DBUtil.executeUpdate(DBUtil.getDb(), "update tb_chatlogs set is_read='1' where msg_type='PUB'");
						Bundle params=new Bundle();
						params.putString("url","https://app.example//files/articles.jsp");
						params.putString("title", "广告消息");
						params.putString("webobj","com.talnero.webobj.SimpleWebObj");
						Helper.switchActivity(activity,WebActivity.class,params);
					}else if (item.getContactType().equals("user")){
						Bundle params=new Bundle();
		    			params.putSerializable("contact", item);
		    			Helper.switchActivity(activity, ChatActivity.class,params);
					}else if (item.getContactType().equals("notify")){
						Intent mIntent = new Intent();
						mIntent.putExtra("title", "系统通知");
						mIntent.putExtra("url", "https://app.example//files/notify.jsp"+Config.getParametersString());
						mIntent.setClass(activity, WebActivity.class);
						mIntent.putExtra("webobj","com.talnero.webobj.WebUtilObj");
						activity.startActivityForResult(mIntent,0);
					}
						
				}});
			btnAddContact=(ImageButton)activity.findViewById(R.id.btn_contacts_add);
			btnAddContact.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(activity, ContactAddActivity.class);
					activity.startActivityForResult(intent, ADD_CONTACT);
				}});
			mainModule=(MainModule)((MainActivity)act).modules.get(0);
			waitingPanel=(RelativeLayout)activity.findViewById(R.id.waiting_panel2);
			waitingPanel.setVisibility(View.VISIBLE);
			try {
				LinearLayout mypanel=(LinearLayout)waitingPanel.getChildAt(0);
				GifImageView gib=new GifImageView(activity);
				gib.setImageResource(R.drawable.loading77);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				gib.setLayoutParams(params);
				mypanel.addView(gib);
				TextView label=new TextView(activity);
				label.setLayoutParams(params);
				label.setText("正在载入...");
				label.setTextSize(13.0f);
				mypanel.addView(label);
			}catch (Exception ex){
				ex.printStackTrace();
			}
    	}
    }
	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
		
	}
	private void clearMsgCount(ContactItem item){
		if (item.getContactType().equals("adv")|item.getContactType().equals("notify")){
			if (item.getContactType().equals("adv"))
				clearMsgCountByCategory("PUB");
			else if (item.getContactType().equals("notify"))
				clearMsgCountByCategory("NOTIFY");
		}else{
			// each row: id, unread count, category
			for (ArrayList<String> row:mainModule.msgCounts){
				if (item.getContactType().equals("group")){
					if (row.get(0).indexOf(item.getGroup()+"@")==0 && row.get(2).equals("CHAT")){
						row.set(1, "0");
					}
				}else{
					if (row.get(0).equals(item.getContactId()) && row.get(2).equals("CHAT")){
						row.set(1, "0");
						break;
					}
				}
			}
		}
	}
	private void clearMsgCountByCategory(String cat){
		if (mainModule.msgCounts==null) return;
		for (ArrayList<String> row:mainModule.msgCounts){
			if (row.get(2).equals(cat)){
				row.set(1, "0");
				break;
			}
		}
	}
	private int getMsgCountByCategory(String cat){
		if (mainModule.msgCounts==null) return 0;
		int result=0;
		for (ArrayList<String> row:mainModule.msgCounts){
			if (row.get(2).equals(cat)){
				result=Integer.parseInt(row.get(1));
				break;
			}
		}
		return result;
	}
	private ContactItem findContactItemById(String cid){
		ContactItem contactItem=null;
		for (ContactItem t:contactList){
			if (cid.indexOf("@")>0){
				if (cid.startsWith(t.getContactId()+"@")){
					contactItem=t;
					break;
				}
			}else if (cid.equals(t.getContactId())){
				contactItem=t;
				break;
			}
		}
		return contactItem;
	}
	public void refreshContactView(){
		if (mainModule.msgNotify!=null && mainModule.msgNotify.size()>0){
			if (findContactItemById("notify")==null){
				ArrayList<String> row=mainModule.msgNotify.get(0);
				ContactItem item=new ContactItem();
				item.setPhoto(R.drawable.icon_notify);
				item.setContactName("系统通知");
				item.setLastMsg("");
				translateTime(row.get(0), item);
				item.setContactId("notify");
				item.setContactType("notify");
				item.setMsgCount(getMsgCountByCategory("NOTIFY"));
				contactList.add(item);
			}
		}
		if (mainModule.msgPubs!=null && mainModule.msgPubs.size()>0){
			if (findContactItemById("adv")==null){
				ArrayList<String> row=mainModule.msgPubs.get(0);
				ContactItem item=new ContactItem();
				item.setPhoto(R.drawable.icon_adv);
				item.setContactName("商品广告");
				String[] items=row.get(2).split("\\|");
				item.setLastMsg(items[items.length-1]);
				translateTime(row.get(0), item);
				item.setContactId("adv");
				item.setContactType("adv");
				item.setMsgCount(getMsgCountByCategory("PUB"));
				contactList.add(item);
			}
		}
		// last message entries are "body\u0005time"
		for (String k:MessageProcessor.lastMsgs.keySet()){
			String[] contents=MessageProcessor.lastMsgs.get(k).split("\u0005");
			String cid=k;
			String body=contents[0];
			String time=contents[1];
			ContactItem item=findContactItemById(cid);
			if (item!=null){
				translateTime(time, item);
				setContactItemContent(body, item);
			}
			MessageProcessor.lastMsgs.remove(k);
		}
		if (mainModule.msgCounts!=null){
			for (ArrayList<String> row:mainModule.msgCounts){
				String cid=row.get(0);
				int count=Integer.parseInt(row.get(1));
				if (count==0) continue;
				if (!row.get(2).equals("CHAT")) continue;
				ContactItem item=findContactItemById(cid);
				if (item!=null){
					item.setMsgCount(count);
				}
			}
			if (mainModule.msgPubs.size()>0){
				ArrayList<String> row=mainModule.msgPubs.get(0);
				for (ContactItem item:contactList){
					if (item.getContactId().equals("adv")){
						String[] items=row.get(2).split("\\|");
						item.setLastMsg(items[items.length-1]);
						translateTime(row.get(0), item);
						item.setMsgCount(getMsgCountByCategory("PUB"));
						break;
					}
				}
			}
			if (mainModule.msgNotify.size()>0){
				ArrayList<String> row=mainModule.msgNotify.get(0);
				ContactItem item=findContactItemById("notify");
				if (item!=null){
					String body=row.get(2);
					String[] items=body.split("\u0003");
					String strcontent;
					if (items.length>2){
						strcontent=items[1];
					}else
						strcontent=body;
					item.setLastMsg(strcontent);
					translateTime(row.get(0), item);
					item.setMsgCount(getMsgCountByCategory("NOTIFY"));
				}
			}
		}
		contactAdapter.notifyDataSetChanged();
	}
	private void setContactItemContent(String strbody,ContactItem item){
		try {
			if (strbody.indexOf("\u0003")>0){
				strbody=strbody.split("\u0003")[2];
			}
			if (strbody.startsWith("CHT")){
				String strType=strbody.substring(0,6);
				if (strType.equals("CHTTXT")){
					strbody=strbody.substring(6);
				}else if (strType.equals("CHTVOC")){
					strbody="[语音]";
				}else if (strType.equals("CHTPIC")){
					strbody="[图片]";
				}else if (strType.equals("CHTVDO")){
					strbody="[视频]";
				}
			}
			item.setLastMsg((strbody.length()>16)?(strbody.substring(0,16)+"..."):strbody);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	public void initContacts(){
		if (isInitialized){
			contactList.clear();
			if (Config.contacts!=null){
				try {
					// keys of the form "dept@user" are merged into one group entry per dept, with the newest time and body
					HashMap<String,JSONObject> deptMaps=new HashMap<String,JSONObject>();
					Iterator<String> keys=Config.contacts.keys();
					while (keys.hasNext()){
						String k=keys.next();
						JSONObject o=Config.contacts.getJSONObject(k);
						if (k.indexOf("@")>0){
							String deptid=k.substring(0,k.indexOf("@"));
							if (!deptMaps.containsKey(deptid)){
								deptMaps.put(deptid, o);
							}else{
								JSONObject stored=deptMaps.get(deptid);
								String storedTime=stored.getString("data:time");
								String newTime=o.getString("data:time");
								if (newTime.compareTo(storedTime)<0){
									o.put("data:time", storedTime);
									if (stored.has("data:body")){
										o.put("data:body",stored.getString("data:body"));
									}
								}
								deptMaps.put(deptid, o);
							}
						}else{
							addContactItem(o);
						}
					}
					for (String deptid:deptMaps.keySet()){
						JSONObject o=deptMaps.get(deptid);
						o.put("group_id",deptid);
						o.put("name", o.getString("data:deptname"));
						o.put("data:to_name", o.getString("data:deptname"));
						addContactItem(o);
					}
					if (!deptMaps.containsKey("hykc")){
						ContactItem item=new ContactItem();
						item.setPhoto(R.drawable.service_girl);
						item.setContactName("平台客服");
						item.setLastMsg("欢迎使用示例物流！");
						item.setPubtime("");
						item.setContactId("hykc");
						item.setGroup(item.getContactId());
						item.setContactType("group");
						contactList.add(0,item);
					}
					deptMaps.clear();
				}catch (Exception ex){
					ex.printStackTrace();
				}
				mainModule.refreshMsgCount();
			}
		}
	}
	private String translateTime(String time,ContactItem item){
		long lTime=Helper.parseTime("yyyy-MM-dd HH:mm:ss",time);
		Calendar now=Calendar.getInstance();
		Calendar chatTime=Calendar.getInstance();
		chatTime.setTimeInMillis(lTime);
		// calendar days: both at midnight, rounded for a daylight-saving hour
		for (Calendar c:new Calendar[]{now,chatTime}){
			c.set(Calendar.HOUR_OF_DAY,0);
			c.set(Calendar.MINUTE,0);
			c.set(Calendar.SECOND,0);
			c.set(Calendar.MILLISECOND,0);
		}
		long diff=Math.round((now.getTimeInMillis()-chatTime.getTimeInMillis())/(double)TimeUnit.DAYS.toMillis(1));
		String strTime=time.substring(time.indexOf(" ")+1);
		if (diff==0)
			item.setPubtime("今天"+" "+strTime);
		else if (diff==1)
			item.setPubtime("昨天"+" "+strTime);
		else
			item.setPubtime(diff+"天前"+" "+strTime);
		return strTime;

	}
	private void addContactItem(JSONObject o) throws Exception{
		String rowid=o.getString("rowid");
		ContactItem item=new ContactItem();
		String time=o.getString("data:time");
		if (rowid.startsWith(Config.myid)){
			item.setContactId(o.getString("data:to"));
			item.setContactName(o.getString("data:to_name"));
		}else{
			String fromId=rowid.split("\\|")[0];
			String fromName=o.getString("name");
			item.setContactId(fromId);
			item.setContactName(fromName);
		}
		if (o.has("group_id")){
			if (o.getString("group_id").equals("hykc"))
				item.setPhoto(R.drawable.service_girl);
			else
				item.setPhoto(R.drawable.service_wuliu);
		}else{
			if (o.has("head"))
				item.setHeadFile(o.getString("head"));
			else
				item.setHeadFile(o.getString("data:head"));
		}
		item.setContactType("user");
		translateTime(time,item);
		if (o.has("data:body")){
			String strbody=o.getString("data:body");
			setContactItemContent(strbody, item);
		}
		if (o.has("group_id")){
			item.setGroup(o.getString("group_id"));
			item.setContactId(item.getGroup());
			item.setContactType("group");
			contactList.add(0,item);
		}else{
			contactList.add(item);
		}
	}
	private class LocalBoardcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action=intent.getAction();
			if (action.equals(LocalService.ACTION)){
				int msgid=intent.getIntExtra("msgid", 0);
				if (msgid==1){
					Helper.playAudio(activity, R.raw.bell0, false);
					if (mainModule!=null){
						mainModule.refreshMsgCount();
					}
				}else if (msgid==3){
					refreshContactView();
				}else if (msgid==4){
					waitingPanel.setVisibility(View.GONE);
					try {
						initContacts();
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}else if (msgid==5 | msgid==9){
					Helper.playAudio(activity, R.raw.pixiedust, false);
					if (mainModule!=null){
						mainModule.refreshMsgCount();
					}
				}else if (msgid==16){
					String clientId;
					try {
						JSONObject jobj = new JSONObject(intent.getStringExtra("data"));
						clientId=jobj.getString("clientId");
						JSONObject item = Config.contacts.getJSONObject(clientId);
						addContactItem(item);
						contactAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if (msgid==32){
					String contact=intent.getStringExtra("data");
					for (int i=0;i<contactList.size();i++){
						if (contactList.get(i).getContactId().equals(contact)){
							contactList.remove(i);
							if (Config.contacts.has(contact)){
								try {
									Config.contacts.remove(contact);
								}catch (Exception ex){}
							}
							contactAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
	}
	@Override
	public void onResume() {
		if (mainModule!=null){
			mainModule.refreshMsgCount();
		}
	}
	

}
