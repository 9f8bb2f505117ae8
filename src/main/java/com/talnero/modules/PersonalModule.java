/*
 * Runs the personal page of a host Activity as a sub-module. initModule looks up the page's views
 * once, wires each button to open a settings, wallet, web-page or login screen, shows the stored
 * name and head image, and registers a broadcast receiver. Network replies and image downloads are
 * posted through the Handler, so views are updated on its thread. Shared state lives in static
 * Config fields: headDrawable caches the head image, sfrz drives the badge and button label, and
 * tempObject passes a fetched record to the next activity. initModule must run before handleResult
 * or a broadcast arrives, because those use the view fields it sets.
 */
package com.talnero.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnero.data.Config;
import com.talnero.driver.LoginActivity;
import com.talnero.driver.R;
import com.talnero.driver.RenzhengActivity;
import com.talnero.driver.SettingActivity;
import com.talnero.driver.WalletActivity;
import com.talnero.driver.WebActivity;
import com.talnero.service.LocalService;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;
import com.talnero.util.XLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalModule implements ISubModule
{
	/**
	 * One request code serves both SettingActivity and RenzhengActivity, so handleResult cannot
	 * tell them apart and reloads the head after either one returns.
	 */
	public static final int REQ_PERSONAL_SETTINGS = 4100;
	private Activity activity;
	/**
	 * Set on the first initModule call and never cleared, so view lookup, listener setup and
	 * receiver registration happen at most once per instance.
	 */
	private boolean isInitialized = false;
	private Button btnPersonalSetting, btnAccount, btnWallet, btnRenzheng, btnTousu, btnTrip, btnLogout,btnShopping;
	private Button btnAbout,btnHlw,btnBx;
	private TextView txtName;
	private ImageView photoView,rzImage;
	/**
	 * Non-null only while registered; unloadModule nulls it so a second unload does not call
	 * unregisterReceiver again, which throws IllegalArgumentException for a receiver that is not
	 * registered.
	 */
	private LocalBoardcastReceiver myReceiver;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this module. Both
	 * the HTTP callback and the download thread post here instead of touching views themselves.
	 */
	private Handler handler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			// what == 1: certification record loaded; otherwise the head image has been downloaded
			if (msg.what == 1)
			{
				try{
					// The response is stored in Config.tempObject before RenzhengActivity starts.
					// If it is not valid JSON, no activity opens; the error is shown and the response
					// is still logged below.
					Config.tempObject = new JSONObject(msg.obj.toString());
					Intent mIntent = new Intent();
					mIntent.setClass(activity, RenzhengActivity.class);
					activity.startActivityForResult(mIntent, REQ_PERSONAL_SETTINGS);
				}catch(Exception e){
					ToastUtil.show(activity, "错误:" + msg.obj);
				}
				XLog.info("XXresult=" + msg.obj.toString());
				
			} else if (Config.headDrawable != null)
				photoView.setImageDrawable(Config.headDrawable);
		}
	};

	@Override
	public void unloadModule() {
		if (myReceiver != null)
		{
			activity.unregisterReceiver(myReceiver);
			myReceiver = null;
		}

	}

	@Override
	public void initModule(final Activity activity) {
		// The field is replaced on every call, but the click listeners below capture the parameter
		// from the first call, while the Handler, loadHead and the receiver use the field.
		this.activity = activity;
		if (!isInitialized)
		{
			isInitialized = true;
			rzImage = (ImageView) activity.findViewById(R.id.rz_flag);
			// Badge visibility is read from Config.sfrz only here; later changes reach it through
			// LocalBoardcastReceiver.
			rzImage.setVisibility(Config.sfrz?View.VISIBLE:View.GONE);
			txtName = (TextView) activity.findViewById(R.id.txtName);
			photoView = (ImageView) activity.findViewById(R.id.photo);
			btnPersonalSetting = (Button) activity.findViewById(R.id.btn_personal_settings);
			btnPersonalSetting.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.setClass(activity, SettingActivity.class);
					activity.startActivityForResult(mIntent, REQ_PERSONAL_SETTINGS);
				}

			});
			btnAccount = (Button) activity.findViewById(R.id.button_account);
			btnAccount.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("title", "账户绑定");
					mIntent.putExtra("url", "https://server.example/files/myaccounts.jsp" + Config.getParametersString());
					mIntent.setClass(activity, WebActivity.class);
					mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
					activity.startActivityForResult(mIntent, 0);
				}

			});
			
			btnWallet = (Button) activity.findViewById(R.id.button_wallet);
			btnWallet.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					Helper.switchActivity(activity, WalletActivity.class);
				}

			});
			
			btnRenzheng = (Button) activity.findViewById(R.id.button_renzheng);
			// This label choice is repeated in the receiver, so a new state must be added in both
			// places.
			if(Config.sfrz){
				btnRenzheng.setText("实名认证(已通过)");
			}else{
				btnRenzheng.setText("实名认证(未认证)");				
			}
			btnRenzheng.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Cleared first so RenzhengActivity, when opened directly, sees null rather
					// than a record left over from an earlier lookup. When sfrz is set, loadRzInfo
					// refills it before the activity starts.
					Config.tempObject = null;
					if(Config.sfrz){
						loadRzInfo();
					}else{
						Intent mIntent = new Intent();
						mIntent.setClass(activity, RenzhengActivity.class);
						activity.startActivityForResult(mIntent, REQ_PERSONAL_SETTINGS);
					}
				}
			});
			
			btnTousu = (Button) activity.findViewById(R.id.button_tousu);
			btnTousu.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("title", "投诉建议");
					mIntent.putExtra("url", "https://server.example//files/tousu.jsp" + Config.getParametersString());
					mIntent.setClass(activity, WebActivity.class);
					mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
					activity.startActivityForResult(mIntent, 0);
				}

			});

			
			btnTrip = (Button) activity.findViewById(R.id.button_trip);
			btnTrip.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("title", "我的行程");
					mIntent.putExtra("url", "https://server.example//files/mytrip_menu.jsp" + Config.getParametersString());
					mIntent.setClass(activity, WebActivity.class);
					mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
					activity.startActivityForResult(mIntent, 0);
				}

			});

			btnLogout = (Button) activity.findViewById(R.id.button_logout);
			btnLogout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("您确定要重新登录系统吗?");
					builder.setCancelable(true);
					// The negative button is the one that logs in again: it starts LoginActivity
					// and then finishes the host Activity. The positive button only dismisses.
					// Outside touches do not close the dialog, but back still cancels it because
					// it is cancelable.
					builder.setNegativeButton("重新登录", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent mIntent = new Intent();
							mIntent.setClass(activity, LoginActivity.class);
							activity.startActivity(mIntent);
							activity.finish();
						}
					});
					builder.setPositiveButton("点错了", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dlg = builder.create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				}
			});
			
			btnAbout = (Button) activity.findViewById(R.id.button_abount);
			btnAbout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("title", "使用帮助");
					// This page and the next three get no Config parameters, unlike the account,
					// complaint and trip pages.
					mIntent.putExtra("url", "https://server.example//exts/about.jsp");
					mIntent.setClass(activity, WebActivity.class);
					mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
					activity.startActivityForResult(mIntent, 0);
				}
			});
			
			btnShopping = (Button) activity.findViewById(R.id.button_shopping);
			btnShopping.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("title", "商城");
					mIntent.putExtra("url", "https://server.example//exts/shopping.jsp");
					mIntent.setClass(activity, WebActivity.class);
					mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
					activity.startActivityForResult(mIntent, 0);
				}
			});
			
			btnHlw = (Button) activity.findViewById(R.id.button_hlw);
			btnHlw.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("title", "互联网服务");
					mIntent.putExtra("url", "https://server.example//exts/hlwfuwu.jsp");
					mIntent.setClass(activity, WebActivity.class);
					mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
					activity.startActivityForResult(mIntent, 0);
				}
			});
			
			btnBx = (Button) activity.findViewById(R.id.button_bx);
			btnBx.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("title", "我要报险");
					mIntent.putExtra("url", "https://server.example//exts/bx.jsp");
					mIntent.setClass(activity, WebActivity.class);
					mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
					activity.startActivityForResult(mIntent, 0);
				}
			});
			
			// The raw stored name is shown first; loadHead replaces an empty name with the mobile
			// value.
			String name = DBUtil.getConfigVariable("local", "name");
			txtName.setText(name);

			// headDrawable is static, so an image downloaded earlier is reused without another
			// request.
			if (Config.headDrawable != null)
				photoView.setImageDrawable(Config.headDrawable);
			else
				loadHead();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(LocalService.ACTION);
			myReceiver = new LocalBoardcastReceiver();
			// Only senders holding LocalService.PERMISSION can deliver. With a null scheduler,
			// onReceive runs on the main thread.
			activity.registerReceiver(myReceiver, intentFilter, LocalService.PERMISSION, null);
		}
	}

	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored. Any return with this code reloads both the name and the
		// head image, since either may have changed.
		if (requestCode == REQ_PERSONAL_SETTINGS)
		{
			loadHead();
		}
	}

	private void loadRzInfo(){
		HashMap<String, String> param = Config.getParameters();
		param.put("table", "rz_request");
		// Built by concatenating two parameters: mobile "m" and app "a" give "m-a". If a key is
		// missing, Java concatenation inserts the text "null".
		param.put("type", param.get("mobile")+"-"+param.get("app"));
		param.put("recordsCount", "100");
		JSONArray cols = new JSONArray();
		try{
			cols.put("data:cc");
			cols.put("data:cph");
			cols.put("data:cx");
			cols.put("data:file_dir");
			cols.put("data:pp");
			cols.put("data:reason");
			cols.put("data:req_time");
			cols.put("data:sfzh");
			cols.put("data:xm");
			cols.put("data:zz");
			cols.put("data:nf");
			cols.put("data:dlysz");
			cols.put("data:clfl");
			cols.put("data:cplx");
		}catch(Exception e){
			
		}
		// Sent as JSON array text, for example ["data:cc","data:cph",...], listing the fields the
		// search should return.
		param.put("columns", cols.toString());
		String strUrl = "https://server.example//ds/opers.searchRows";
		HttpUtil.requestURL(strUrl, param, new IHttpCallback()
		{
			@Override
			public void onHttpComplete(int statusCode, String strResponse) {
				// The status code is dropped; the response text goes to the Handler as what 1
				// regardless of status, and parsing it decides the outcome.
				handler.sendMessage(handler.obtainMessage(1, strResponse));
			}
		});
	}
	
	private void loadHead()
	{
		// Declared final so the download thread below can capture it.
		final String head = DBUtil.getConfigVariable("local", "head");
		String name = DBUtil.getConfigVariable("local", "name");
		String mobile = DBUtil.getConfigVariable("local", "mobile");
		String token = DBUtil.getConfigVariable("local","token");
		
		if (name == null || name.length() == 0)
			name = mobile;

		txtName.setText(name);

		// Values are concatenated without URL encoding: mobile "m" and token "t" give
		// "?mobile=m&token=t", which is appended after the head path.
		final String params = "?mobile=" + mobile + "&token=" + token;
		// With no stored head path, nothing is downloaded and photoView keeps whatever it already
		// shows.
		if (head != null && head.trim().length() > 0)
			new Thread()
			{
				@Override
				public void run() {
					try{
						Config.headDrawable = Helper.LoadImageFromWebOperations("https://server.example/" + head + params);
						// what 0 reaches the Handler's else branch, which sets the image only if
						// the download returned non-null. If an exception is thrown, no message is
						// sent and the image stays unchanged.
						handler.sendEmptyMessage(0);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}

			}.start();
	}
	
	/**
	 * Nothing is refreshed on resume; updates arrive through handleResult and the broadcast
	 * receiver.
	 */
	@Override
	public void onResume() {
	}

	/**
	 * Re-reads Config.sfrz when the service broadcasts a matching message and updates the badge
	 * and the button label to match.
	 */
	private class LocalBoardcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(LocalService.ACTION))
			{
				// A broadcast without the extra reads as 0 and is ignored; only msgid 18 triggers
				// the refresh.
				int msgid = intent.getIntExtra("msgid", 0);
				if (msgid != 18)
					return;
				rzImage.setVisibility(Config.sfrz?View.VISIBLE:View.GONE);
				if(Config.sfrz){
					btnRenzheng.setText("实名认证(已通过)");
				}else{
					btnRenzheng.setText("实名认证(未认证)");				
				}
			}
		}

	}

}
