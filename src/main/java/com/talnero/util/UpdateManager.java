/*
 * Asks the server for the latest driver app version and, when it is newer than the installed one,
 * offers a dialog that opens the download link. The HTTP callback runs on a worker thread, so the
 * dialog is posted to the main looper. A failed request or bad JSON only prints a stack trace.
 */
package com.talnero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 检查新版本: 向服务器查询当前版本, 比本机新时在主线程提示
 */
public class UpdateManager {
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	public void checkUpdateInfo() {
		HttpUtil.requestURL("https://app.example//ds/opers.getVersion?app=driver", new IHttpCallback() {
			@Override
			public void onHttpComplete(int code, String body) {
				if (code != HttpUtil.HTTP_OK)
					return;
				try {
					JSONObject json = new JSONObject(body);
					final String version = json.getString("version");
					final String url = json.getString("url");
					if (compareVersion(version, Helper.getVersion(context)) > 0) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showNoticeDialog(version, url);
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Components compare as integers and a missing component counts as 0, so 1.10 beats
			// 1.9 by 1 and 2.0 equals 2; a non-numeric part throws.
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private void showNoticeDialog(String version, final String url) {
		new AlertDialog.Builder(context).setTitle("软件版本更新").setMessage("发现新版本" + version + ", 是否更新?")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The link goes through resolve, so the server override applies here too.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpUtil.resolve(url))));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
