/*
 * Shows the cargo sources for one line. Each onResume shows a waiting panel and posts the default
 * parameters plus the line id. The callback hands the reply to the handler, which turns each array
 * element into a SourceItem in sourceList, refreshes the adapter and hides the panel half a second
 * later. Tapping a row opens SourceDetailActivity for a result. When that result is 1, the screen
 * opens a deposit-payment web page built from the values the detail screen returned.
 */
package com.talnero.driver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnero.data.Config;
import com.talnero.data.SourceItem;
import com.talnero.data.SourceViewAdapter;
import com.talnero.service.MessageProcessor;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * 线路货源界面.
 */
public class LineSourcesActivity extends Activity {
	//标题.
	private TextView txtTitle;
	//源数据列表.
	private ArrayList<SourceItem> sourceList = new ArrayList<SourceItem>();
	//货源列表的显示控件.
	private ListView listView;
	//列表控件的数据适配器.
	private SourceViewAdapter sourceAdapter;
	//返回按钮.
	private ImageButton backButton;
	//显示等待画面的面板.
	private RelativeLayout waitingPanel = null;
	//线路
	private String lineId;
	//源详情的action
	private static final int SOURCE_DETAIL = 0x01;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_line_sources);
		//返回按钮
		backButton = (ImageButton) findViewById(R.id.btn_my_line_return);		
		//标题
		txtTitle = (TextView) findViewById(R.id.line_title);
		//货源列表
		listView = (ListView) findViewById(R.id.list_my_source);
		//动画效果.
		listView.setLayoutAnimation(Helper.getAnimationController());
		
		//配置列表控件的适配器.
		sourceAdapter = new SourceViewAdapter(this, listView);
		//设置列表中的数据源.
		sourceAdapter.setList(sourceList);
		// parseSourceData refills this same list object and then calls notifyDataSetChanged; it
		// never sets a new list on the adapter.
		listView.setAdapter(sourceAdapter);
		//设置列表项点击事件.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes sourceList directly; the row's username and rowid are what the
				// detail screen receives.
				SourceItem item = sourceList.get(position);
				Intent sourceIntent = new Intent();	
				sourceIntent.putExtra("username",item.getUserName());
				sourceIntent.putExtra("rowid",item.getRowid());
				sourceIntent.setClass(LineSourcesActivity.this, SourceDetailActivity.class);
				LineSourcesActivity.this.startActivityForResult(sourceIntent, SOURCE_DETAIL);
			}
		});
		//等待面板
		waitingPanel = (RelativeLayout) findViewById(R.id.waiting_panel);
		// lineId is read only when a title extra is present. Otherwise it stays null, and the load
		// request sends a null line.
		if (getIntent().hasExtra("title")) {
			txtTitle.setText(getIntent().getStringExtra("title"));
			lineId = getIntent().getStringExtra("lineId");
		}
		//返回按钮点击事件
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// 返回.
				onBackPressed();
			}
		});		
		try {
			// The panel's first child must be a LinearLayout, and the loading animation and a
			// label are appended to it. Any failure here is only logged, leaving the panel without
			// them.
			LinearLayout mypanel = (LinearLayout) waitingPanel.getChildAt(0);
			GifImageView gib = new GifImageView(this);
	        gib.setImageResource(R.drawable.loading77);
	        
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        gib.setLayoutParams(params);
			mypanel.addView(gib);			
			TextView label = new TextView(this);
			label.setLayoutParams(params);			
			label.setText("正在载入...");
			label.setTextSize(13);
			mypanel.addView(label);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	//handlers.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {			
			String ret = msg.obj.toString().trim();			
			//请求成功.		
			if(msg.what == HttpUtil.HTTP_OK) {
				//解析数据.
				try {
					// A parse failure is shown as a toast with the exception's message, and rows
					// already added before the failure stay in the list.
					parseSourceData(ret);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show(LineSourcesActivity.this, "错误:" + e.getMessage());
				}
			}
			//收到服务器消息，隐藏等待画面.
			handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					waitingPanel.setVisibility(View.GONE);					
				}
			}	,500);// 稍作停顿有利于等待动画效果.
		}
	};	
	
	//解析数据.
	private void parseSourceData(String ret) throws Exception {		
		MessageProcessor mp = MessageProcessor.getInstance();		
		JSONArray lines = new JSONArray(ret);		//将json格式的ret转换为数组，供后面处理
		//当前日期
		String today = Helper.formatDate("yyyy-MM-dd", new Date());
		sourceList.clear();		//列表更新，先删除旧的
		for (int i = 0; i < lines.length(); i++) {
			// Each array element is passed as a string to MessageProcessor, which returns the row
			// as a JSONObject holding the fields read below.
			JSONObject row = mp.processSourceInfo(lines.getString(i), true);
			SourceItem item = new SourceItem();
			String strTime = row.getString("createTime");
			// createTime is taken as a date, a space and a time. A row created today shows only
			// the part after the first space, and an older row shows only the part before it. An
			// older value with no space throws here and ends in the handler's error toast.
			if(strTime.startsWith(today)){
				strTime = strTime.substring(strTime.indexOf(" ")+1);
			}else{
				strTime = strTime.substring(0,strTime.indexOf(" ") );
			}
			item.setTime(  strTime );			
			StringBuffer sb = new StringBuffer();
			// The title is the from city and county, a dash, then the to city and county, with
			// each pair joined by a space.
			sb.append( row.getString("fromCity") + " " + row.getString("fromCounty") );
			sb.append("-");
			sb.append(row.getString("toCity")  + " " + row.getString("toCounty") );
			item.setTitle(sb.toString());			
			sb.delete(0, sb.length());
			// The same buffer is emptied and reused for the detail line: length and type, a slash,
			// then hwzl followed by 吨 and hwtj followed by 立方.
			sb.append(row.get("strLength")+ row.getString("strType") );
			sb.append("/" + row.getString("hwzl") + "吨" +  row.getString("hwtj") + "立方");
			item.setDetail(sb.toString());
			item.setUserName(row.getString("username"));
			item.setTransDetail(row.getString("hwmc"));
			item.setHead(row.getString("head"));
			item.setRowid(row.getString("rowid"));
			
			sourceList.add(item);
		}
		// This is called once, after the whole array is read, so the list redraws once per reply.
		sourceAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	protected void onResume() {
		// 刷新源.
		loadLineSources(lineId);
		super.onResume();
	}
	
	//加载当前线路的货源
	private void loadLineSources(String line){		
		// 显示等待动画.
		waitingPanel.setVisibility(View.VISIBLE);
		//获取系统默认的参数
	    HashMap<String, String> params = Config.getParameters();
	    //增加一个当前线路参数
	    params.put("line", line);
	    
		// The line is added on top of the default parameters from Config.getParameters() before
		// the post.
		HttpUtil.requestURL( "https://freight.example//files/list_line_sources.jsp",  params,	new IHttpCallback() {			
				@Override
				public void onHttpComplete(int what, String jsonObj) {					
					handler.sendMessage(handler.obtainMessage(what, jsonObj));
				}
		});
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only result code 1 from the detail screen opens the deposit page; any other result just
        // leads to onResume's reload.
        if(requestCode==SOURCE_DETAIL && resultCode==1 ) {
            //支付保证金页面.
            Intent mIntent = new Intent();
            mIntent.putExtra("title", "支付保证金");   
            
    		String name = DBUtil.getConfigVariable("local", "name");        	
            
            mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
            String yj = data.getStringExtra("yj");
            String sid = data.getStringExtra("sid");
            String rowid = data.getStringExtra("rowid");
            // Each returned value and the stored name are passed through Uri.encode, then appended
            // with & directly after Config.getParametersString().
            mIntent.putExtra("url","https://freight.example//files/pay_yj.jsp" + Config.getParametersString() +
            		"&yj=" + Uri.encode(yj) + "&rowid=" + Uri.encode(rowid) + "&sid=" + Uri.encode(sid) + "&name=" + Uri.encode(name));
            
            mIntent.setClass(this, WebActivity2.class);
            this.startActivityForResult(mIntent,0);
        }
    }

}
