/*
 * Full-screen camera screen that takes one photo and hands back the paths of the saved files. The
 * surface callbacks own the camera: surfaceCreated opens it, and surfaceChanged sets the picture
 * size and rotation and starts the preview. surfaceDestroyed stops and releases it, while
 * mPreviewRunning tracks whether a preview is live. A tap on the preview starts autofocus, whose
 * callback takes the picture. The picture callback stores a full image and a 100x100 thumbnail in
 * an images folder, returns their paths as result extras and finishes the activity.
 */
package com.talnero.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talnero.util.Helper;
import com.talnero.util.SysApplication;
import com.qd.recorder.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	/**
	 * True from startPreview until a stopPreview; guards taps and repeated stops.
	 */
	private boolean mPreviewRunning;
	private ImageView mImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		mSurfaceView = (SurfaceView) findViewById(R.id.camera);
		mImageView = (ImageView) findViewById(R.id.image);
		mImageView.setVisibility(View.GONE);

		mSurfaceView.setOnClickListener(this);

		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		SysApplication.getInstance().addActivity(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w,
			int h) {
		// A surface change during a running preview must stop it before the parameters are
		// replaced.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> sizes = parameters
				.getSupportedPictureSizes();
		// Picks the first supported size whose width is 1280, else the first size listed; for
		// example, sizes 1920x1080, 1280x720 and 640x480 give 1280x720.
		Camera.Size pictureSize = sizes.get(0);
		for (Camera.Size s : sizes) {
			Log.w("SIZE!!!", "\tsize=" + s.width + "," + s.height);
			if (s.width == 1280) {
				pictureSize = s;
				break;
			}
		}

		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		// Rotates both the saved JPEG and the on-screen preview by 90 degrees.
		parameters.set("rotation", 90);
		mCamera.setDisplayOrientation(90);
		mCamera.setParameters(parameters);
		try {
			mCamera.setPreviewDisplay(surfaceholder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Runs before surfaceChanged, which relies on mCamera already being set.
		mCamera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void onClick(View v) {
		// Taps while the preview is stopped, such as after a picture was taken, do nothing; an
		// exception from autoFocus is only logged.
		if (mPreviewRunning) {
			try {
				mCamera.autoFocus(mAutoFocusCallBack);
			} catch (Exception e) {
				Log.e("CameraActivity", e.getMessage());
			}
		}
	}

	private Camera.AutoFocusCallback mAutoFocusCallBack = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The picture is taken whether or not focusing succeeded.
			mCamera.takePicture(mShutterCallback, null, mPictureCallback);
		}
	};

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.v("PictureCallback", "…onPictureTaken…");
			if (data != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				// Stopping the preview here also makes further taps do nothing while the files are
				// written.
				if (mPreviewRunning) {
					mCamera.stopPreview();
					mPreviewRunning = false;
				}
				Bitmap lastBmp = Helper.resizeImage(bitmap, bitmap.getWidth(),
						bitmap.getHeight());
				File wd = new File(Util.getStorage(CameraActivity.this)
						+ "/images");
				if (!wd.exists())
					wd.mkdir();

				// The current time in milliseconds names both files, e.g. 123.jpg and
				// 123_thumb.jpg, so one shot's pair shares a prefix.
				long fid = System.currentTimeMillis();
				File file = new File(wd.getAbsolutePath() + "/" + fid + ".jpg");
				File fThumb = new File(wd.getAbsolutePath() + "/" + fid
						+ "_thumb" + ".jpg");
				// Only the full image's save result decides the extras; if that save fails or the
				// folder is missing, both paths come back as empty strings.
				boolean bRet = false;
				if (wd.exists()) {
					Bitmap bThumb = ThumbnailUtils.extractThumbnail(lastBmp,
							100, 100);
					saveAsImage(bThumb, fThumb.getAbsolutePath(), 90);
					bRet = saveAsImage(lastBmp, file.getAbsolutePath(), 90);
				}
				Intent mIntent = new Intent();
				mIntent.putExtra("fileName", bRet ? file.getAbsolutePath() : "");
				mIntent.putExtra("fileThumb", bRet ? fThumb.getAbsolutePath()
						: "");

				// R.id.btnImage is used as the result code, so the caller must compare the
				// resultCode against that id.
				setResult(R.id.btnImage, mIntent);
				CameraActivity.this.finish();
			}
		}
	};

	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.v("ShutterCallback", "…onShutter…");
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Writes the bitmap as JPEG at the given quality (0 to 100) and returns true when opening and
	 * compressing throw no exception. The bitmap is recycled after compressing, so callers must
	 * not use it afterwards.
	 */
	public boolean saveAsImage(Bitmap bitmap, String toFile, int quality) {
		boolean bRet = false;
		File myCaptureFile = new File(toFile);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(myCaptureFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
			bRet = true;
			if (!bitmap.isRecycled())
				bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// the stream is null when the file could not be opened
			if (outStream != null) {
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return bRet;
	}

}
