/*
 * Collects a driver's name, ID number and four photos, then passes the name and number to
 * VechRzActivity. Each of the four image views is a slot tied to a fixed JPEG in the app's files
 * directory. Tapping a slot records its view id and file path and opens the picker dialog; the
 * camera or gallery result is then scaled, shown in that view and written to that file. Next works
 * only when both text fields are filled, the ID number validates and all four files exist. On
 * start, the form is filled from Config.tempObject if it is set, otherwise from a saved JSON file.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.FileUtils;

import com.talnero.data.Config;
import com.talnero.util.AsyncImageLoader;
import com.talnero.util.AsyncImageLoader.ImageCallback;
import com.talnero.util.DialogPicSelector;
import com.talnero.util.Helper;
import com.talnero.util.IdCardValidator;
import com.talnero.util.OnDialogEventListener;
import com.talnero.util.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenzhengActivity extends Activity implements OnClickListener {
	/**
	 * Each request code is distinct so that onActivityResult can route the returning activity. The
	 * first three codes go to handleResult; PROCESS_NEXT can close this screen instead.
	 */
	private static final int TAKE_PICTURE = 0x1001;
	private static final int CROP_SMALL_PICTURE = 0x1002;
	private static final int CHOOSE_PICTURE = 0x1003;
	private static final int PROCESS_NEXT = 0x1004;
	private Button btnNext;
	private TextView demoBtn1, demoBtn2, demoBtn3, demoBtn4;
	private ImageButton btnBack;

	private DialogPicSelector picSelector;

	private EditText txtName, txtSfzh;

	private ImageView p1, p2, p3, p4;

	private ImageListener listener;

	/**
	 * View id of the slot that a picked image goes into. It stays 0 until a slot is tapped, and
	 * ImageListener sets it together with currentFilePath before the picker opens.
	 */
	private int destImageId = 0;

	private boolean sureToExit = false;

	/**
	 * One fixed file per slot, where index 0 to 3 matches p1 to p4. The paths are filled in
	 * onCreate, and each pick for a slot overwrites its file.
	 */
	private File[] files = new File[4];

	private String currentFilePath = "";
	private AsyncImageLoader asyncImageLoader;
	/**
	 * MediaStore row that the camera writes into. onPictureTaken reads it when the result carries
	 * no data URI, and deletes it when the shot is cancelled.
	 */
	private Uri photoUri;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three keys must match the names that onCreate reads back exactly.
		outState.putInt("destImageId", destImageId);
		outState.putString("currentFilePath", currentFilePath);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renzheng);
		// The slot and the camera's row outlive a restart of the process while the picker is open.
		if (savedInstanceState != null) {
			destImageId = savedInstanceState.getInt("destImageId");
			currentFilePath = savedInstanceState.getString("currentFilePath");
			photoUri = savedInstanceState.getParcelable("photoUri");
		}

		listener = new ImageListener();
		asyncImageLoader = new AsyncImageLoader();

		txtName = (EditText) findViewById(R.id.txt_name);
		txtSfzh = (EditText) findViewById(R.id.txt_sfzh);

		demoBtn1 = (TextView) findViewById(R.id.demo_btn1);
		demoBtn2 = (TextView) findViewById(R.id.demo_btn2);
		demoBtn3 = (TextView) findViewById(R.id.demo_btn3);
		demoBtn4 = (TextView) findViewById(R.id.demo_btn4);

		p1 = (ImageView) findViewById(R.id.p1);
		p2 = (ImageView) findViewById(R.id.p2);
		p3 = (ImageView) findViewById(R.id.p3);
		p4 = (ImageView) findViewById(R.id.p4);

		btnBack = (ImageButton) findViewById(R.id.btn_my_line_return);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnNext = (Button) findViewById(R.id.btn_rz_next);

		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = txtName.getText().toString().trim();
				String sfzh = txtSfzh.getText().toString().trim();
				// The checks run in order: both fields present, then the ID format, then the four
				// photos. The first check that fails shows a toast and stops.
				if (name.length() == 0 || sfzh.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入真实姓名和身份证号!",
							1500).show();
					return;
				}
				IdCardValidator iv = new IdCardValidator();
				if (!iv.isValidatedAllIdcard(sfzh)) {
					Toast.makeText(getApplicationContext(), "请输入有效的身份证号码!",
							1500).show();
					return;
				}
				boolean isOk = true;
				// A single missing slot file blocks Next. Only existence is tested, not the file's
				// content.
				for (int i = 0; i < files.length; ++i) {
					if (!files[i].exists()) {
						isOk = false;
						break;
					}
				}
				if (!isOk) {
					Toast.makeText(getApplicationContext(), "请上传您的个人照片信息!",
							1500).show();
					return;
				}
				// Only the name and ID number are sent as extras; no photo is attached to the
				// intent.
				Intent intent = new Intent();
				intent.putExtra("xm", name);
				intent.putExtra("sfzh", sfzh);
				// 下一步
				intent.setClass(RenzhengActivity.this, VechRzActivity.class);
				// Started for a result so that onActivityResult can close this screen when the
				// next step returns a custom code.
				startActivityForResult(intent, PROCESS_NEXT);
			}
		});

		demoBtn1.setOnClickListener(this);
		demoBtn2.setOnClickListener(this);
		demoBtn3.setOnClickListener(this);
		demoBtn4.setOnClickListener(this);

		p1.setOnClickListener(listener);
		p2.setOnClickListener(listener);
		p3.setOnClickListener(listener);
		p4.setOnClickListener(listener);

		picSelector = new DialogPicSelector(this, new OnDialogEventListener() {

			@Override
			@SuppressLint("SimpleDateFormat")
			public void onDialogEvent(String event, Object extra) {
				// Events other than "selected", and types other than camera or album, do nothing.
				if (event.equals("selected")) {
					String type = extra.toString();
					if (type.equals("camera")) {
						// The camera gets a fresh MediaStore row titled with a timestamp to the
						// second, and the row's URI is passed as EXTRA_OUTPUT. This lets the photo
						// be read back from photoUri.
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"yyyy_MM_dd_HH_mm_ss");

						String filename = timeStampFormat.format(new Date());
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, filename);
						photoUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								values);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

						startActivityForResult(intent, TAKE_PICTURE);
					} else if (type.equals("album")) {
						// Gallery pick of any image type; the chosen URI comes back as the
						// result's data.
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, CHOOSE_PICTURE);
					}
				}
			}
		});

		// The paths are built before any early return below, so the Next check always has four
		// files to test.
		String dir = getApplicationContext().getFilesDir().getAbsolutePath();
		for (int i = 0; i < files.length; ++i) {
			files[i] = new File(dir + "/personal" + i + ".jpg");
		}
		try {
			// 显示图片
			final ImageView[] imgs = { p1, p2, p3, p4 };
			final HashMap<String, ImageView> imgsMap = new HashMap<String, ImageView>();
			// Server data takes priority over the local save. An empty items array returns here
			// and leaves the form blank.
			if (Config.tempObject != null) {
				// 显示服务器的内容
				JSONArray items = Config.tempObject.getJSONArray("items");
				if (items.length() <= 0) {
					return;
				}
				JSONObject row = items.getJSONObject(0);

				txtSfzh.setText(row.getString("sfzh"));
				txtName.setText(row.getString("xm"));
				for (int i = 0; i < imgs.length; ++i) {
					// Slot i maps to personal<i>.jpg under the row's file_dir, which is the same
					// naming the local files use.
					String url = "https://files.example/"
							+ row.getString("file_dir") + "/personal" + i
							+ ".jpg";
					// The map lets the async callback find its view from the URL it is handed,
					// because the loop index is no longer available then.
					imgsMap.put(url, imgs[i]);
					Drawable cachedImage = asyncImageLoader.loadDrawable(url,
							new ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									ImageView imageViewByTag = imgsMap
											.get(imageUrl);
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							});
					// A non-null return is a drawable that is ready now, so it is shown at once
					// without waiting for the callback.
					if (cachedImage != null) {
						imgs[i].setImageDrawable(cachedImage);
					}
				}
			} else if (FileUtils.isFileExist(dir + "/savedobj")) {
				// 显示本地文件
				StringBuilder sb = FileUtils.readFile(dir + "/savedobj",
						"utf-8");
				JSONObject row = new JSONObject(sb.toString());
				txtSfzh.setText(row.getString("sfzh"));
				txtName.setText(row.getString("xm"));
				for (int i = 0; i < imgs.length; ++i) {
					final File file = new File(dir + "/personal" + i + ".jpg");
					// Only slots whose file already exists get a preview; the others keep their
					// layout default.
					if (file.exists()) {
						imgs[i].setImageBitmap(Helper
								.GetLocalOrNetBitmap(file.getAbsolutePath()));
					}
				}
			}
		} catch (Exception ex) {
			// Any JSON or file error is only logged, which can leave the form partly filled.
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Each example button opens the web view with its own title and page. Request code 0
		// matches no case in handleResult, so nothing happens on return.
		Intent mIntent = new Intent();
		mIntent.setClass(RenzhengActivity.this, WebActivity.class);
		if (v.equals(demoBtn1)) {
			mIntent.putExtra("title", "半身照示例");
			mIntent.putExtra("url",
					"https://files.example//demos/show_pic.jsp?id=person");
		} else if (v.equals(demoBtn2)) {
			mIntent.putExtra("title", "身份证正面示例");
			mIntent.putExtra("url",
					"https://files.example//demos/show_pic.jsp?id=sfz_a");
		} else if (v.equals(demoBtn3)) {
			mIntent.putExtra("title", "身份证背面示例");
			mIntent.putExtra("url",
					"https://files.example//demos/show_pic.jsp?id=sfz_b");
		} else if (v.equals(demoBtn4)) {
			mIntent.putExtra("title", "手持身份证示例");
			mIntent.putExtra("url",
					"https://files.example//demos/show_pic.jsp?id=sfz_x");
		}
		startActivityForResult(mIntent, 0);
	}

	private void onPictureTaken(int requestCode, int resultCode, Intent data) {
		// A data URI in the result is used when present. Otherwise the row passed as EXTRA_OUTPUT
		// is read.
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			if (data != null && data.getData() != null)
				uri = data.getData();
			if (uri == null && photoUri != null) {
				uri = photoUri;
			}
			if (uri != null) {
				Bitmap bmp = Helper.getBitmapFromUri(this, uri);
				if (bmp != null) {
					this.onImageSelected(bmp);
				}
			} else {
				Toast.makeText(getApplicationContext(), "拍照失败.", Toast.LENGTH_SHORT).show();
			}
		} else if (photoUri != null) {
			// a cancelled shot leaves the empty row made for it
			getContentResolver().delete(photoUri, null, null);
		}
	}

	private void saveBitmap(Uri uri) {
		try {
			Bitmap bmap = MediaStore.Images.Media.getBitmap(
					this.getContentResolver(), uri);
			ImageView imageview = (ImageView) findViewById(destImageId);
			imageview.setImageBitmap(bmap);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(currentFilePath);
				bmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onCrop(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bitmap bmap = data.getParcelableExtra("data");
			ImageView imageview = (ImageView) findViewById(destImageId);
			imageview.setImageBitmap(bmap);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(currentFilePath);
				bmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scales the bitmap to screen-sized bounds, shows it in the tapped slot and writes it as a
	 * JPEG at quality 75 to that slot's file, replacing any earlier photo.
	 */
	private void onImageSelected(Bitmap bmap) {
		XLog.info("原图片:" + bmap.getWidth() + ",h=" + bmap.getHeight());

		int w, h;
		// 对横屏显示, 宽高对调
		if (bmap.getWidth() > bmap.getHeight()) {
			w = Helper.screenHeight;
			h = Helper.screenWidth;
		} else {
			w = Helper.screenWidth;
			h = Helper.screenHeight;
		}
		Bitmap bmp = Helper.resizeImage(bmap, w, h);
		XLog.info("所饭后图片:" + bmp.getWidth() + ",h=" + bmp.getHeight());
		ImageView imageview = (ImageView) findViewById(destImageId);
		imageview.setImageBitmap(bmp);
		// The stream is closed in finally, so a failed compress still releases the file.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(currentFilePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", false);
		intent.putExtra("circleCrop", "false");
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK is -1 and RESULT_CANCELED is 0, so only codes from RESULT_FIRST_USER (1)
		// upward close this screen.
		if (requestCode == PROCESS_NEXT) {
			if (resultCode > 0) {
				this.onBackPressed();
			}
		} else {
			this.handleResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Routes the three picture request codes. Any other code, such as 0 from the example pages,
	 * matches no case and is ignored.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE: {
			this.onPictureTaken(requestCode, resultCode, data);
		}
			break;
		case CROP_SMALL_PICTURE: {
			XLog.info("图片已剪切!" + data);
			try {
				this.onCrop(requestCode, resultCode, data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
			break;
		case CHOOSE_PICTURE: {
			// A cancelled gallery pick returns null data and is ignored. A bitmap that fails to
			// load is dropped without a message.
			if (data != null) {
				Uri uri = data.getData();
				Bitmap bmp = Helper.getBitmapFromUri(this, uri);
				if (bmp != null) {
					this.onImageSelected(bmp);
				}
			}
		}
			break;
		}
	}

	private void queryExit() {
		sureToExit = true;
		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// queryExit sets sureToExit before calling this method again, so the second call takes the
		// else branch and the first back press already leaves.
		if (!sureToExit) {
			queryExit();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Records which slot was tapped before the picker shows, because the result handlers read
	 * destImageId and currentFilePath instead of carrying the slot themselves.
	 */
	private class ImageListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.equals(p1)) {
				destImageId = R.id.p1;
				currentFilePath = files[0].getAbsolutePath();
			} else if (v.equals(p2)) {
				destImageId = R.id.p2;
				currentFilePath = files[1].getAbsolutePath();
			} else if (v.equals(p3)) {
				destImageId = R.id.p3;
				currentFilePath = files[2].getAbsolutePath();
			} else if (v.equals(p4)) {
				destImageId = R.id.p4;
				currentFilePath = files[3].getAbsolutePath();
			}
			// Opened on every tap of a registered slot. The dialog's "selected" event then starts
			// the camera or the gallery.
			picSelector.showDialog();
		}

	}
}
