/*
 * Static helpers shared across the app: dp/px conversion, activity switching, date parsing and
 * formatting, image loading, scaling and rounding, a multipart upload, the package version and
 * signing-certificate digest, one-shot audio playback and link routing for a WebView. Network
 * access goes through HttpUtil.open and HttpUtil.readBody. screenWidth and screenHeight are plain
 * static fields that this class never sets.
 */
package com.talnero.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 通用工具方法
 */
public class Helper {
	public static int screenWidth;
	public static int screenHeight;

	public static String loadAssets(Context ctx, String assetName) {
		try {
			// Any IOException while opening or reading yields "" after a warning.
			return HttpUtil.readBody(ctx.getAssets().open(assetName));
		} catch (IOException e) {
			XLog.warn("asset " + assetName + ": " + e, Helper.class);
			return "";
		}
	}

	public static int Dp2Px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest value; e.g. 10 dp at density 1.5
		// gives 15.5, which truncates to 15, and 3 dp gives 4.5 + 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int Px2Dp(Context context, float px) {
		// The same rounding in reverse: 15 px at density 2 gives 7.5 + 0.5 = 8.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void switchActivity(Activity act, Class<?> cls) {
		switchActivity(act, cls, null);
	}

	public static void switchActivity(Activity act, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(act, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		act.startActivity(intent);
	}

	public static String formatDate(String pattern, Date date) {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 解析失败时返回当前时间
	 */
	public static long parseTime(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
		} catch (Exception ex) {
			return System.currentTimeMillis();
		}
	}

	public static String formatAmount(double amount) {
		// Locale.US keeps '.' as the decimal separator on any device locale; e.g. 3.456 gives
		// "3.46".
		return String.format(Locale.US, "%.2f", amount);
	}

	/**
	 * Each row fades in while sliding down from one of its own heights above, over 150 ms. Each
	 * next row starts 0.8 × 150 = 120 ms later.
	 */
	public static LayoutAnimationController getAnimationController(){
		int duration=150;
		AnimationSet set=new AnimationSet(true);
		Animation animation=new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,
				0.0f,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 
				0.0f
				);
		animation.setDuration(duration);
		set.addAnimation(animation);
		LayoutAnimationController controller=new LayoutAnimationController(set, 0.8f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		return controller; 
	}

	public static Drawable LoadImageFromWebOperations(String url) throws IOException {
		InputStream is = HttpUtil.open(url).getInputStream();
		// decodeStream returns null for data it cannot decode, which gives a BitmapDrawable with
		// no bitmap.
		return new BitmapDrawable(BitmapFactory.decodeStream(is));
	}

	/**
	 * 本地路径或网络地址的图片; 失败时返回null
	 */
	public static Bitmap GetLocalOrNetBitmap(String path) {
		try {
			// Any path starting with "http", including https, is fetched over the network;
			// anything else is read as a file.
			if (path.startsWith("http")) {
				return BitmapFactory.decodeStream(HttpUtil.open(path).getInputStream());
			}
			return BitmapFactory.decodeFile(path);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 按比例缩放到w x h之内
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		// Taking the smaller ratio keeps the aspect ratio; e.g. 400x200 into 100x100 gives scale
		// 0.25 and 100x50. Neither side drops below 1.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		int nw = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int nh = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
	}

	public static Bitmap getBitmapFromUri(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 缩放到width x height并切成圆角
	 */
	public static Bitmap createRoundConerImage(Bitmap source, int width, int height, float radius) {
		// The rounded rectangle is drawn first, and SRC_IN then keeps image pixels only where that
		// shape is opaque, which cuts the corners.
		Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source is stretched to exactly width x height, so its aspect ratio is not kept.
		canvas.drawBitmap(Bitmap.createScaledBitmap(source, width, height, true), 0, 0, paint);
		return target;
	}

	/**
	 * multipart/form-data上传字段和文件, 返回服务器应答内容
	 */
	public static String uploadFiles(String url, HashMap<String, String> fields, HashMap<String, File> files)
			throws IOException {
		// The timestamp gives each call its own boundary string.
		String boundary = "----talnero" + System.currentTimeMillis();
		HttpURLConnection conn = HttpUtil.open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// Each field part is a boundary line, a Content-Disposition header, a blank line, the
		// value and CRLF.
		for (String k : fields.keySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + k + "\"\r\n\r\n"
					+ fields.get(k) + "\r\n").getBytes("UTF-8"));
		}
		for (String k : files.keySet()) {
			// The filename sent is the field key, not the file's own name.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + k + "\"; filename=\"" + k
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(files.get(k));
			byte[] buf = new byte[8192];
			int n;
			// The file is streamed in 8 KB chunks rather than loaded whole into memory.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with "--" to mark the last part.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// Any status other than 200 throws, with the code in the message.
		if (conn.getResponseCode() != 200) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		return HttpUtil.readBody(conn.getInputStream());
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * 应用签名证书的SHA1, 形如AB:CD:...
	 */
	public static String getHA1(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Only the first signature is digested. Each byte becomes two upper-case hex digits
			// joined by ':', e.g. 0x0A 0xFF gives "0A:FF".
			byte[] digest = MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				if (sb.length() > 0)
					sb.append(':');
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	public static void playAudio(Context context, int rawId, boolean loop) {
		MediaPlayer mp = MediaPlayer.create(context, rawId);
		// create returns null when the resource cannot be played, and nothing happens then.
		if (mp == null)
			return;
		mp.setLooping(loop);
		// The player releases itself when playback completes; with loop true completion never
		// fires, so release does not happen here.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

	/**
	 * 公司后台(https://<name>.example)的页面在本WebView中打开, 其他链接交给系统浏览器, 不带页面的脚本对象
	 */
	public static void loadLink(android.webkit.WebView view, String url) {
		Uri target = Uri.parse(url);
		// Only https links whose host ends in ".example" load in place; http links to the same
		// hosts go to the system instead.
		if ("https".equalsIgnoreCase(target.getScheme()) && target.getHost() != null
				&& target.getHost().endsWith(".example")) {
			view.loadUrl(url);
			return;
		}
		try {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
		} catch (android.content.ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
