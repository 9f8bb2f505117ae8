/*
 * Caches decoded images per URL behind SoftReferences, so the memory can be reclaimed and the URL
 * is then fetched again. A cache miss starts a new thread that decodes the image and posts the
 * callback to the main thread through a main-looper Handler.
 */
package com.talnero.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 异步加载网络图片, 已加载的图片缓存在内存中
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * 有缓存时直接返回, 否则返回null, 加载完成后在主线程回调
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		// The lock is released before the download starts, so two misses on the same URL may both
		// fetch it.
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				try {
					final Drawable d = Helper.LoadImageFromWebOperations(imageUrl);
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(d));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(d, imageUrl);
						}
					});
				} catch (Exception ex) {
					// On failure nothing is cached and the callback is never called.
					XLog.warn("image " + imageUrl + ": " + ex, AsyncImageLoader.class);
				}
			}
		}.start();
		return null;
	}
}
