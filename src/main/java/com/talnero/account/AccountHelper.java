/*
 * Sends account operations to the server and reports each outcome through the one IAccountCallback
 * given to the constructor. createRequest and execPay call onTransStart before onTransComplete,
 * while compareBalance calls only onTransComplete. The callback receives either the raw response
 * body (createRequest) or a JSON string built here (compareBalance, execPay).
 */
package com.talnero.account;

import com.talnero.data.Config;
import com.talnero.driver.WalletActivity;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 账户操作: 向服务器提交账户请求(支付保证金、提现等), 比较余额, 充值
 */
public class AccountHelper {
	private IAccountCallback callback;

	public AccountHelper(IAccountCallback callback) {
		this.callback = callback;
	}

	/**
	 * The five request fields are put into the map that Config.getParameters() returns, so a base
	 * key with the same name would be replaced.
	 */
	public void createRequest(String amount, String type, String typeName, String password, String ext) {
		HashMap<String, String> params = Config.getParameters();
		params.put("amount", amount);
		params.put("type", type);
		params.put("typeName", typeName);
		params.put("password", password);
		params.put("ext", ext);
		callback.onTransStart();
		HttpUtil.requestURL("https://service.example//ds/opers.accountRequest", params, new IHttpCallback() {
			@Override
			public void onHttpComplete(int code, String body) {
				// The HTTP code is not checked here: the body goes to the callback whatever the
				// status.
				callback.onTransComplete(body);
			}
		});
	}

	/**
	 * 余额是否足够支付amount
	 */
	public void compareBalance(final double amount) {
		HttpUtil.requestURL("https://service.example//files/balance.jsp", Config.getParameters(), new IHttpCallback() {
			@Override
			public void onHttpComplete(int code, String body) {
				try {
					// On a non-OK reply the cached WalletActivity.currentBalance is left as it was
					// and compared instead; e.g. amount 50 against a cached 80 still gives success
					// "true".
					if (code == HttpUtil.HTTP_OK)
						WalletActivity.currentBalance = Double.parseDouble(body.trim());
					callback.onTransComplete(new JSONObject().put("success", amount <= WalletActivity.currentBalance ? "true" : "false")
							.put("balance", WalletActivity.currentBalance).toString());
				} catch (Exception ex) {
					// A parse or JSON failure is only logged, so the callback gets no answer for
					// this call.
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * 充值须经第三方支付服务, 本工程没有接入: 这里只是它的替身, 总是回答未支付
	 */
	public void execPay(String amount) {
		// Unlike the other two methods, both callbacks fire at once on the caller's thread.
		callback.onTransStart();
		try {
			callback.onTransComplete(new JSONObject().put("success", "false").put("amount", amount)
					.put("message", "支付未完成").toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
