/*
 * Displays the wallet balance and opens the wallet pages in WebActivity. Each time the screen
 * resumes, loadBalance requests the balance. The HTTP callback then posts either code 1 with the
 * body or code 9 to the handler, which formats the amount into txtBalance on the main thread or
 * shows a failure toast. The four buttons each start WebActivity with a title, the SimpleWebObj
 * bridge class and a page URL followed by Config.getParametersString().
 */
package com.talnero.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnero.data.Config;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;

import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class WalletActivity extends Activity implements View.OnClickListener {

	public static JSONObject orderParams = null;
	/**
	 * Holds the last balance that parsed successfully. Because it is static, it keeps its value
	 * after this activity is gone and is readable from other classes.
	 */
	public static double currentBalance = 0;

	private ImageButton btnReturn;
	private Button btnPay, btnBills, btnCash, btnPassword;
	private TextView txtBalance;
	
	/**
	 * Created with the activity on the main thread, so messages posted from the HTTP callback
	 * update views on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if( m.what == 1 ) {
				try {
					String txt = m.obj.toString().trim();
					// The trimmed body must be a plain number. Anything else throws and is
					// printed, and both the shown balance and currentBalance stay unchanged.
					Double amt = Double.parseDouble(txt);
					currentBalance = amt;
					NumberFormat nf = NumberFormat.getInstance();
					// Uses the default locale with at least two decimals, at most three (the
					// default maximum) and grouping on. A body of 1234.5 therefore shows as
					// ¥1,234.50 in an English locale.
					nf.setMinimumFractionDigits(2);
					nf.setGroupingUsed(true);
					txtBalance.setText("\u00A5" + nf.format(amt));
				}
				catch( Exception ex ) {
					ex.printStackTrace();
				}
			}
			else if( m.what == 9 ) {
				ToastUtil.show(getApplicationContext(), "获取余额失败!");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);

		btnReturn = (ImageButton) findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnPay = (Button) findViewById(R.id.button_pay);
		btnBills = (Button) findViewById(R.id.button_bills);
		btnCash = (Button) findViewById(R.id.button_cash);
		btnPassword = (Button) findViewById(R.id.button_password);

		btnPay.setOnClickListener(this);
		btnBills.setOnClickListener(this);
		btnCash.setOnClickListener(this);
		btnPassword.setOnClickListener(this);
		
		txtBalance = (TextView) findViewById(R.id.txtBalance);
		// Placeholder shown until the first balance reply arrives.
		txtBalance.setText("\u00A5" + "0.00");
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id for the four buttons that use this listener. The return button has
		// its own listener.
		if (v.getId() == R.id.button_pay) {
			onPay();
		} else if (v.getId() == R.id.button_bills) {
			onBills();
		} else if (v.getId() == R.id.button_cash) {
			onCash();
		}
		else if( v.getId() == R.id.button_password ) {
			  onPassword();
		}
	}

	private void onPay() {
		Intent mIntent = new Intent();
		mIntent.putExtra("title", "充值");
		mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
		// The parameters from Config are appended directly to the page address, so the page
		// receives them in its query string.
		mIntent.putExtra("url", "https://service.example//files/pay.jsp" + Config.getParametersString());
		mIntent.setClass(this, WebActivity.class);
		startActivity(mIntent);
	}

	private void onBills() {
		Intent mIntent = new Intent();
		mIntent.putExtra("title", "我的账单");
		mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
		mIntent.putExtra("url", "https://service.example//files/bills.jsp" + Config.getParametersString());
		mIntent.setClass(this, WebActivity.class);
		startActivity(mIntent);
	}

	public void onCash() {
		Intent mIntent = new Intent();
		mIntent.putExtra("title", "提现");
		mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
		mIntent.putExtra("url", "https://service.example//files/cash.jsp" + Config.getParametersString());
		mIntent.setClass(this, WebActivity.class);
		startActivity(mIntent);
	}

	public void onPassword() {
		Intent mIntent = new Intent();
		mIntent.putExtra("title", "钱包密码");
		mIntent.putExtra("webobj", "com.talnero.webobj.SimpleWebObj");
		mIntent.putExtra("url", "https://service.example//files/password.jsp" + Config.getParametersString());
		mIntent.setClass(this, WebActivity.class);
		startActivity(mIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the balance each time the user comes back
		// from the pay, cash or other wallet pages.
		loadBalance();
	}
	
	private void loadBalance() {
		// The same parameters used in the page URLs are sent as request parameters.
		HashMap<String, String> params = Config.getParameters();
		HttpUtil.requestURL("https://service.example//files/balance.jsp", params, new IHttpCallback() {
			@Override
			public void onHttpComplete(int responseCode, String responseData) {
				if( responseCode == HttpUtil.HTTP_OK ) {
					handler.sendMessage(handler.obtainMessage(1, responseData));
				}
				else handler.sendEmptyMessage(9);
			}
		});
	}
	
}
