package com.talnero.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnero.components.AutoScrollTextView;
import com.talnero.data.CityItem;
import com.talnero.data.Config;
import com.talnero.data.SourceItem;
import com.talnero.data.SourceViewAdapter;
import com.talnero.driver.R;
import com.talnero.driver.SourceDetailActivity;
import com.talnero.driver.WebActivity2;
import com.talnero.service.LocalService;
import com.talnero.service.MessageProcessor;
import com.talnero.util.DBUtil;
import com.talnero.util.DialogAddressPicker;
import com.talnero.util.DialogLengthPicker;
import com.talnero.util.DialogTypePicker;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.OnDialogEventListener;
import com.talnero.util.XLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class TodaySourceModule  implements  ISubModule{  
	
    private static final int SOURCE_DETAIL = 1;
	
    private Activity  myActivity;
    private LocalBoardcastReceiver  myReceiver; 

    private Button[]  headers=new Button[4];
    private int[]  headerIds={R.id.header1,R.id.header2,R.id.header3,R.id.header4};
    private ListView  sourceView;
    private Button	switchBtn1,switchBtn2;
    private ArrayList<SourceItem>  sourceList=new ArrayList<SourceItem>();
    private SourceViewAdapter  sourceAdapter;
    private DialogAddressPicker  dlgAddress=null;
    private DialogAddressPicker  dlgDest=null;
    private DialogLengthPicker dlgLength = null;
    private DialogTypePicker  dlgType=null;
    private RelativeLayout  waitingPanel=null;

	private boolean  isInitialized=false;
	private String  selStart="",selDest="",selType="",selLength="";
	private ImageButton closeButton;
	private LinearLayout scrollPanel;
	private AutoScrollTextView scrollText;
     // * 切换过滤条件 
    private View.OnClickListener switchButtonClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Button btn=(Button)v;
			btn.setEnabled(false);
			if(btn.equals(switchBtn1)){
				switchBtn2.setEnabled(true);
				execFilter(false);
			}
			else {
				switchBtn1.setEnabled(true);
				execFilter(true);
			}
		}
    	
    };

     //*  打开过滤对话框
    private View.OnClickListener headersClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			for(int i=0;i<headerIds.length;i++){
				if(v.getId()==headerIds[i]){
					if(i==0){
						dlgAddress.showDialog(headers[i]); 
					}
					else if(i==1){
						dlgDest.showDialog(headers[i]);
					}
					else if(i==2){
						dlgLength.showDialog(headers[i]);						
					}
					else if(i==3){
						dlgType.showDialog(headers[i]);
					}
					break;
				}
			}
		}
    	
    };

    private Handler  handler=new Handler(){


		public void handleMessage(Message msg) {
			String ret=msg.obj.toString().trim();
			if(msg.what==HttpUtil.HTTP_OK){
				try {
					parseSourceData(ret); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					waitingPanel.setVisibility(View.GONE);
				}
				
			}, 200);
		}
    	
    };
	 

	@Override
	public void initModule(Activity activity) {

		if(isInitialized==true)return;
		isInitialized=true;
		myActivity=activity;
		
		for(int i=0;i<headerIds.length;i++){
			headers[i]=(Button)activity.findViewById(headerIds[i]);
			headers[i].setCompoundDrawablePadding(0);
			headers[i].setOnClickListener(headersClickListener);
		}
		
		switchBtn1=(Button)activity.findViewById(R.id.switchBtn1);
		switchBtn2=(Button)activity.findViewById(R.id.switchBtn2);
		switchBtn1.setOnClickListener(switchButtonClickListener);
		switchBtn2.setOnClickListener(switchButtonClickListener);
		
		waitingPanel=(RelativeLayout)activity.findViewById(R.id.waiting_panel);
		dlgAddress=new DialogAddressPicker(activity,new OnDialogEventListener(){

			@Override
			public void onDialogEvent(String event, Object extra) {
				if(!event.equals("dismissed")){
					CityItem  item=(CityItem)extra;
					selStart=item.getAddress(); 
					selDest="";
					selType="";
					selLength="";
					execFilter();
				}
			}
			
		});
		
		dlgDest=new DialogAddressPicker(activity,new OnDialogEventListener(){

			@Override
			public void onDialogEvent(String event, Object extra) {
				if(!event.equals("dismissed")){
					CityItem  item=(CityItem)extra;
					selDest=item.getAddress();
					selType="";
					selLength="";
					execFilter();
				}				
			}
			
		});
		
        dlgLength=new DialogLengthPicker(activity,new OnDialogEventListener(){

			@Override
			public void onDialogEvent(String event, Object extra) {
				if(!event.equals("dismissed")){
					selLength=extra.toString();
					selType="";
					execFilter();
				}
			}
			
		});

		
		dlgType=new DialogTypePicker(activity,new OnDialogEventListener(){

			@Override
			public void onDialogEvent(String event, Object extra) {
				if(!event.equals("dismissed")){
					selType=extra.toString();
					execFilter();
				}
			}
			
		});

		
		sourceView=(ListView)activity.findViewById(R.id.listSource);
		sourceAdapter=new SourceViewAdapter(activity,sourceView);
		sourceAdapter.setList(sourceList);
		sourceView.setAdapter(sourceAdapter);
		sourceView.setLayoutAnimation(Helper.getAnimationController());
		sourceView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SourceItem item=sourceList.get(position);
				Intent  intent=new Intent();
				intent.putExtra("username", item.getUserName());
				intent.putExtra("rowid", item.getRowid());
				intent.setClass(myActivity, SourceDetailActivity.class);
				myActivity.startActivityForResult(intent, SOURCE_DETAIL);
			}
			
		});
		
		try{
			LinearLayout  mypanel=(LinearLayout)waitingPanel.getChildAt(0);
			GifImageView gib = new GifImageView(activity);
			gib.setImageResource(R.drawable.loading77); 
			LinearLayout.LayoutParams  params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			gib.setLayoutParams(params);
			mypanel.addView(gib);
			
			TextView label=new TextView(activity);
			label.setLayoutParams(params);
			label.setText("正在载入...");
			label.setTextSize(13); 
			mypanel.addView(label);
		}catch(Exception  ex){
			ex.printStackTrace();
		}
		
		String strCity=DBUtil.getConfigVariable("position", "mycity");
		if(strCity!=null && strCity.trim().length()>0){
			selStart=strCity;
		}
		else{
			selStart="河南省,郑州市,二七区";
		}
		
		closeButton  = (ImageButton)activity.findViewById(R.id.btn_close_scroll); 
		scrollPanel =(LinearLayout)activity.findViewById(R.id.scrollPanel);
		closeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				scrollPanel.setVisibility(View.GONE);
			}
			
		});
		
	    scrollText=(AutoScrollTextView)activity.findViewById(R.id.TextViewNotic);
		scrollText.init(activity.getWindowManager());
		scrollText.startScroll();
		

		execFilter();
		
		IntentFilter intentFilter =new IntentFilter();
		intentFilter.addAction(LocalService.ACTION);
		myReceiver=new LocalBoardcastReceiver();
	    activity.registerReceiver(myReceiver, intentFilter, LocalService.PERMISSION, null);  
	  
	}

	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
	     if(requestCode==SOURCE_DETAIL && resultCode==1){
	    	 execFilter();
	    	 
				Intent mIntent=new Intent(); 
				mIntent.putExtra("title", "支付保证金");
				String  name=DBUtil.getConfigVariable("local", "name");
				mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
				String yj=data.getStringExtra("yj");
				String sid=data.getStringExtra("sid");
				String rowid=data.getStringExtra("rowid");
				
				String url="https://app.example//files/pay_yj.jsp"+Config.getParametersString()+"&yj="+Uri.encode(yj)+"&rowid="+Uri.encode(rowid)+"&sid="+Uri.encode(sid)+"&name="+Uri.encode(name);
				
				mIntent.putExtra("url", url);
				mIntent.setClass(myActivity, WebActivity2.class);
				myActivity.startActivityForResult(mIntent, 0);
	     }
	}


	@Override
	public void unloadModule() {	
		if(myReceiver!=null){
			myActivity.unregisterReceiver(myReceiver);
			myReceiver=null;
		}
	}
	
	@Override
	public void onResume() {
	}
	
	
	private  void  parseSourceData(String  ret)  throws Exception{
			 JSONArray  lines=new JSONArray(ret);
			 String  today=Helper.formatDate("yyyy-MM-dd", new Date()); 
		     sourceList.clear();
		     for(int i=0;i<lines.length();i++){
				JSONObject  row=MessageProcessor.getInstance().processSourceInfo(lines.getString(i), true);
			    SourceItem  item=new SourceItem();
			    String strTime=row.getString("createTime");
			    if(strTime.startsWith(today)){
			    	strTime=strTime.substring(strTime.indexOf(" ")+1);
			    }
			    else {
			    	strTime=strTime.substring(0,strTime.indexOf(" "));
			    }
			    item.setTime(strTime);
			    StringBuffer   sb=new StringBuffer();
			    sb.append(row.getString("fromCity")+" "+row.getString("fromCounty"));
			    sb.append("-");
			    sb.append(row.getString("toCity")+" "+row.getString("toCounty"));
			    item.setTitle(sb.toString());
			    sb.delete(0, sb.length());
			    sb.append(row.get("strLength")+row.getString("strType"));
			    sb.append("/"+row.getString("hwzl")+"吨"+row.getString("hwtj")+"立方");
			    item.setDetail(sb.toString());
			    item.setUserName(row.getString("username"));
			    item.setTransDetail(row.getString("hwmc"));
			    item.setHead(row.getString("head"));
			    item.setRowid(row.getString("rowid"));
			    sourceList.add(item);
			}
			sourceAdapter.notifyDataSetChanged();
		
	}
	
	private  void  loadLineSources(String  line,String strExcludes){
		waitingPanel.setVisibility(View.VISIBLE);
		
		HashMap<String,String>  params=Config.getParameters();
		params.put("line", line);
		if(strExcludes.length()>0){
			params.put("excludes", strExcludes);
		}
		HttpUtil.requestURL("https://app.example//files/query_sources.jsp", params,new IHttpCallback(){

			@Override
			public void onHttpComplete(int code, String result) {
				XLog.info("resullt===="+result); 
				 handler.sendMessage(handler.obtainMessage(code, result));
			}
			
		});
	}
	
	private  void execFilter(){
		 execFilter(false);
	}
		
		
	//*通过对话框选择过滤条件
	private  void execFilter(boolean isNear){
		
		StringBuffer  sb=new StringBuffer();
		String  strExcludes="";
		
		sb.append(".*?");
		
		if(!isNear){
			switchBtn1.setEnabled(false);
			switchBtn2.setEnabled(true);
		}
		
		if(!isNear){   //*  多个选择条件
			if(selStart.length()>0){
				String[] items=selStart.split(",");
				sb.append("\\|"+items[1].substring(0,2));
				sb.append(".*?");
				sb.append(items[2].substring(0,2));
				sb.append(".*?");
				sb.append  ("\\-");
				sb.append(".*?");
				String strCity=items[1];
				if(strCity.length()>5){
					strCity=strCity.substring(0,5);
				}
				String strCounty=items[2];
				if(strCounty.length()>5){
					strCounty=strCounty.substring(0,5);
				}
				
				switchBtn1.setText(strCity);
				headers[0].setText(strCounty);
			}
		}
		else{
			if(selStart.length()>0){
				String[] items=selStart.split(",");
				sb.append("\\|"+items[1].substring(0,2));
				sb.append(".*?");
				sb.append("(?!"+items[2].substring(0,2)+")");
				sb.append(".*?");
				strExcludes="^(?!.*?"+items[2].substring(0,2)+").*$";
				headers[0].setText("周边地区");
			}
		}
		
		
		if(!isNear){
			if(selDest.length()>0){ 
				String[] items=selDest.split(",");
				sb.append(items[1].substring(0,2));
				sb.append(".*?");
				sb.append(items[2].substring(0,2));
				sb.append(".*?");


				String strCity=items[1];
				if(strCity.length()>5){
					strCity=strCity.substring(0,5);
				}
				String strCounty=items[2];
				if(strCounty.length()>5){
					strCounty=strCounty.substring(0,5);
				}
				headers[1].setText(strCounty);
			}
			else{
				headers[1].setText("不限地区");
			}
		}
		else{
			headers[1].setText("不限地区");
		}
		
		if(selLength.length()>0 && !selLength.equals("不限长度")){
			sb.append(selLength);
			sb.append(".*?");
			headers[2].setText(selLength); 
		}
		else{
			headers[2].setText("不限长度");
		}
		
		if(selType.length()>0 && !selType.equals("不限车型")){
			sb.append(selType);
			sb.append(".*?");
			headers[3].setText(selType);
		}
		else{
			headers[3].setText("不限车型");
		}
		
		loadLineSources(sb.toString(),strExcludes);
	}
		
		
 	private class  LocalBoardcastReceiver  extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) { 
				String action = intent.getAction();
				if(LocalService.ACTION.equals(action)){
					int  id=intent.getIntExtra("msgid", 0); 
					if(id==6){
						String  data=intent.getStringExtra("data");
						if(data==null){
							return;
						}
						String[]  fields=data.split("\u0004");
						if(fields.length<3){
							return;
						}
						String  rowid=fields[2];
						for(int i=0;i<sourceList.size();i++){
							SourceItem  item=sourceList.get(i);
							if(item.getRowid().equals(rowid)){
								sourceList.remove(i);
								sourceAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
		}
 		
 	}
}
