/*
 * Renders all stored NOTIFY messages as HTML in a WebView. doInBackground fetches them newest
 * first and marks every NOTIFY row as read in the same pass, before any is shown. onPostExecute
 * builds one HTML block per row with makeContent or makeContent2, joins the blocks into the
 * notify.html asset in place of #CONTENT# and loads the page. A row whose rendering throws is
 * skipped. A failure outside that step leaves the view unchanged.
 */
package com.talnero.task;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.talnero.util.DBUtil;
import com.talnero.util.Helper;
import com.talnero.util.XLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationLoaderTask extends AsyncTask<String, Integer, ArrayList<JSONObject>> {
	private Context context;
	private WebView webView;
	
	public NotificationLoaderTask(Context context,WebView webView){
		this.context=context;
		this.webView=webView;
	}
	
	@Override   
	protected ArrayList<JSONObject> doInBackground(String... params) {		
		ArrayList<JSONObject> rawList = DBUtil.retriveJsonDataWithSql(DBUtil.getDb(),"select * from tb_chatlogs where msg_type='NOTIFY' order by chat_time desc",null);
		DBUtil.executeUpdate(DBUtil.getDb(), "update tb_chatlogs set is_read='1' where msg_type='NOTIFY'");
		return rawList;   
	}

	@Override   
	protected void onPostExecute(ArrayList<JSONObject> result) {
		try{
			String strRaw=Helper.loadAssets(context, "notify.html");
            StringBuffer sb=new StringBuffer();
            String time,content;
            String title="";
            String strTemp;
            String type="";
            String detail="",date="";
            for(JSONObject row:result){
            	// chat_time is split at its first space, so "D T" gives date "D" and time "T". A
            	// value with no space throws and stops the whole render.
            	time=row.getString("chat_time");
            	date=time.substring(0,time.indexOf(" "));
            	time=time.substring(time.indexOf(" ")+1);
            	strTemp=row.getString("chat_msg");
                String[] items=strTemp.split("\3");
                // Resets the fields for each row. A row without a type is shown with the "debug"
                // colour.
                title="";
                type="debug";
                detail="";
                // Bodies shorter than six characters after trimming are only logged and never
                // shown.
                if(strTemp.trim().length()<6){
                	XLog.info("row["+date+" "+time+"]=="+row);
                	continue;
                } 
                // Three or more \3 fields give title, content, type and an optional detail.
                // Anything else becomes the content with an empty title.
                if(items.length>2){
                	title=items[0];
                	content=items[1];
                	type=items[2];
                	detail=items.length>3?items[3]:"";
                }else{
                	content=strTemp;
                }
                try{
                    String strContent;
                    // A detail starting with "{" is parsed as JSON. For notify_type "account",
                    // FINISH and CANCEL show the rowid as the footer, and a "pay" key uses the
                    // warn colour with an empty footer. Any other account detail goes to
                    // makeContent2. All other details are shown as they are.
                    if(detail.indexOf("{")==0){
                         JSONObject o=new JSONObject(detail.trim());
                         String notifyType;
                         if(o.has("notify_type")){
                        	 notifyType=o.getString("notify_type");
                         }else{
                        	 notifyType="other";
                         }
                         if(notifyType.equals("account")){
                        	 if(o.has("type") && o.getString("type").equals("FINISH")){
                        		 strContent=this.makeContent(date, time, title, content, type, o.getString("rowid"));
                        	 }else if(o.has("type") && o.getString("type").equals("CANCEL")){
                        		 strContent=this.makeContent(date, time, title, content, type, o.getString("rowid"));
                        	 }else if(o.has("pay")){
                        		 strContent=this.makeContent(date, time, title, content, "warn", "");
                        	 }else{
                        		 strContent=this.makeContent2(date, time, title, content, type, o);
                        	 }
                         }else{
                             strContent=this.makeContent(date, time, title, content, type, detail);
                         }
                    }else{
                    	strContent=this.makeContent(date, time, title, content, type, detail);
                    }
                    sb.append("\n");
                    sb.append(strContent);
                }catch(Exception ex){
                	ex.printStackTrace();
                }
            }
            String strHtml=strRaw.replace("#CONTENT#", sb.toString());
            //基础地址为H5存放路径
            webView.loadDataWithBaseURL("https://files.example//files/",strHtml,"text/html","utf-8","");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Builds an entry with no colour band from an account JSON detail. A missing "success" key
	 * throws, and the caller then skips the row.
	 */
	public String makeContent2(String date,String time,String title,String body,String type,JSONObject detail) throws Exception{
	    String content="";
	    String msgType;
	    if(detail.has("type")){
	    	msgType=detail.getString("type");
	    }else{
	    	msgType="-";
	    }
   		XLog.info("detail:"+detail);
	   	// With success "true", or with type CANCEL, PAY, CASH and DEPS build title and content
	   	// from amount and the optional balance through Helper.formatAmount. Any other type keeps
	   	// the incoming title with empty content. Otherwise the "message" key becomes the content
	   	// under a failure title.
	   	if(detail.getString("success").equals("true") || (detail.has("type") && detail.getString("type").equals("CANCEL"))){
	   		
		   	if(msgType.equals("PAY")){
		   		content="账户充值.";	
		   		if(detail.has("balance"))
		   		   content+="当前余额"+Helper.formatAmount(detail.getDouble("balance"))+"元.";		   		
		   		title="您的账户收入"+Helper.formatAmount(detail.getDouble("amount"))+"元.";
		   	}else if(msgType.equals("CASH")){
		   		title="您的账户提现"+Helper.formatAmount(detail.getDouble("amount"))+"元.";		   		
		   		content="账户提现";
		   		if(detail.has("balance"))
		   		   content+="当前余额"+Helper.formatAmount(detail.getDouble("balance"))+"元.";
		   		
		   	}else if(msgType.equals("DEPS")){
		   		content="保证金支付";
		   		if(detail.has("balance"))
		   		   content+="当前余额"+Helper.formatAmount(detail.getDouble("balance"))+"元.";		   		
		   		title="您的账户支付保证金"+Helper.formatAmount(detail.getDouble("amount"))+"元.";
		   	}
	   	}else{
	   		content=detail.getString("message");
	   		title="操作失败";
	   	}
	   	//返回消息内容
	    StringBuffer sb=new StringBuffer();
		sb.append("<ul class=\"list-group group-item\">");
		sb.append("<a href=\"javascript:void(0)\" class=\"list-group-item normal-item\">");
		sb.append("<div class=\"content\">");
		sb.append("<div class=\"time\">"+date+" "+time+"</div>");
		sb.append("<div class=\"msg\">"+title+"</div>");
		sb.append("	<div class=\"detail\">"+content+"</div>");
		sb.append("</div>");
		sb.append("</a>");
		sb.append("</ul>");
		return sb.toString();
	}
	/**
	 * Picks the band colour from type: warn, error, debug and verbose each have their own colour.
	 * info and any unknown type get the default blue.
	 */
	public String makeContent(String date,String time,String title,String body,String type,String detail){
         StringBuffer sb=new StringBuffer();
         String strColor="#48b7ef";
         if(type.equals("info"))
        	 strColor="#48b7ef";
         else if(type.equals("warn"))
        	 strColor="#f46105";
         else if(type.equals("error"))
        	 strColor="#da272d";
         else if(type.equals("debug"))
        	 strColor="#044a8d";
         else if(type.equals("verbose"))
        	 strColor="#7eb541";
	     sb.append("<ul class=\"list-group group-item\">");
	     sb.append("		<a href=\"javascript:void(0)\" class=\"list-group-item notify-item\">");
	     sb.append("			<div class=\"title\">"+title+"</div>");
	     sb.append("			<span class=\"time\">"+date+" "+time+"</span>");
	     sb.append("			<div class=\"main\" style=\"background-color:"+strColor+"\">");
	     sb.append("				<p>"+body+"</p>");
	     sb.append("			</div>");
	     // Only a detail of exactly "&nbsp;" drops the footer. An empty detail still adds an empty
	     // footer div.
	     if(!detail.equals("&nbsp;"))
	 	    sb.append("			<div class=\"footer1\">"+detail+"</div>");	     
	     sb.append("			<div class=\"footer2\">货运快车</div>");
	     sb.append("		</a>");
	     sb.append("</ul>");
	     return sb.toString();
	}
}
