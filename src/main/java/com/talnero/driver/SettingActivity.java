/*
 * Lets the driver change the display name and head picture. Tapping the photo opens a selector,
 * and the camera or album result goes through a square crop. The cropped bitmap is rounded, shown,
 * written as a PNG to IMAGE_FILE_LOCATION and uploaded by an UploadThread. UploadThread and the
 * save request report back by posting numbered messages to MessageHandler on the main thread. A
 * successful upload stores the server file name in headFile, which the save button later sends
 * along with the name. A successful save writes the name and head to the local config and leaves
 * the screen.
 */
package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnero.data.Config;
import com.talnero.util.DBUtil;
import com.talnero.util.DialogPicSelector;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.OnDialogEventListener;
import com.talnero.util.WaitingDialog;
import com.talnero.util.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SettingActivity extends Activity {
	/**
	 * Request codes for startActivityForResult; handleResult switches on them, so each must be
	 * distinct.
	 */
	private static final int TAKE_PICTURE = 0x1001; // 拍照
	private static final int CROP_SMALL_PICTURE = 0x1002; // 裁剪小图片
	private static final int CHOOSE_PICTURE = 0x1003; // 从相册选择

	/**
	 * Fixed path for the cropped head, so each new crop overwrites it; a verified upload deletes
	 * it.
	 */
	private static final String IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getPath()+"/head.png";//temp file
	
	private ImageView photoView;
	private ImageButton btnBack;
	private EditText txtName;
	private Uri photoUri;
	private Button btnSave;
	
	private DialogPicSelector picSelector;
	/**
	 * Created with the activity on the main thread, so it binds to the main looper. Its
	 * handleMessage can therefore touch views even when messages come from UploadThread or the
	 * HTTP callback.
	 */
	private MessageHandler handler = new MessageHandler();
	private WaitingDialog waitDlg = null;
	
	/**
	 * Stays empty until an upload succeeds (message 99). The save button sends it as the head
	 * parameter either way, so a save without a new picture sends an empty head.
	 */
	private String headFile = "";//暂时存放服务器头像文件名

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);
		// The camera's row outlives a restart of the process while the camera is open.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		
		btnSave = (Button)this.findViewById(R.id.btn_save);
		txtName = (EditText)this.findViewById(R.id.txtName);
		photoView =  (ImageView)this.findViewById(R.id.photo);
		btnBack = (ImageButton)this.findViewById(R.id.btn_my_line_return);
		
		photoView.setOnClickListener(photoClickListener);
		
		waitDlg = new WaitingDialog(this);
		// The selector reports the event "selected" with "camera" or "album" as extra; any other
		// event or type does nothing.
		picSelector = new DialogPicSelector(this, new OnDialogEventListener(){
			@Override
			@SuppressLint("SimpleDateFormat")
			public void onDialogEvent(String event, Object extra) {
				if(event.equals("selected")){
					String type = extra.toString();
					if(type.equals("camera")){
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
						String filename = timeStampFormat.format(new Date());
						ContentValues values = new ContentValues();  
						values.put(MediaStore.Images.Media.TITLE, filename);  
						// A MediaStore row titled with the current timestamp is created first, and
						// its Uri is handed to the camera as EXTRA_OUTPUT so the shot is written
						// there. onPictureTaken falls back to photoUri when the result Intent
						// carries no Uri.
						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);  
						startActivityForResult(intent, TAKE_PICTURE);
					}
					else if(type.equals("album")){
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, CHOOSE_PICTURE);
					}
				}
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String strName = txtName.getText().toString().trim();
				// Blank or whitespace-only names are rejected before any request is made.
				if(strName.length()==0){
					Toast.makeText(getApplicationContext(), "请输入昵称.", 1500).show();
					return;
				}
				doSettings(strName, headFile);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The name field is read-only while Config.sfrz is true.
		txtName.setEnabled(!Config.sfrz);
		loadHead();
	}
	
	/**
	 * Sends the name and head together with the stored mobile and token. The JSON reply comes back
	 * through handler as message 100, where success and failure are handled.
	 */
	private void doSettings(String strName,String strHead){
		HashMap<String, String> params = new HashMap<String, String>();
		String mobile = DBUtil.getConfigVariable("local", "mobile");
		String token = DBUtil.getConfigVariable("local", "token");
		params.put("mobile", mobile);
		params.put("token",token);
		params.put("app","driver");
		
		params.put("name",strName);
		params.put("head",strHead);
		
		HttpUtil.requestURL("https://server.example//ds/opers.execSettings",
				params, new IHttpCallback(){
			@Override
			public void onHttpComplete(int code, String strResult) {
				handler.sendMessage(handler.obtainMessage(100, strResult));
			}
		});
	}
	
	private View.OnClickListener photoClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			picSelector.showDialog();
		}
	};
	
	// 处理拍照后的图片
	private void onPictureTaken(int requestCode, int resultCode, Intent data) {
		// A cancelled capture only removes the empty row. The Uri in the result wins over photoUri, and if both
		// are null a toast is shown.
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			if (data != null && data.getData() != null) {
				uri = data.getData();
			}
			if (uri == null) {
				if (photoUri != null) {
					uri = photoUri;
				}
			}
			if (uri != null) {
				cropImageUri(uri, 300, 300, CROP_SMALL_PICTURE);
			} else {
				Toast.makeText(getApplicationContext(),"拍照失败.",Toast.LENGTH_SHORT).show();
			}
		} else if (photoUri != null) {
			// a cancelled shot leaves the empty row made for it
			getContentResolver().delete(photoUri, null, null);
		}
	}
	
	// 裁剪完的图片
	private void onCrop(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The crop was asked for return-data, so the bitmap arrives in the "data" extra; a
			// missing bitmap throws on the next line and is caught in handleResult.
			Bitmap bitmap = data.getParcelableExtra("data");
			// Corners are rounded with a radius of 30 before the bitmap is shown and saved, so the
			// uploaded PNG carries the rounded shape.
			bitmap = Helper.createRoundConerImage(bitmap, bitmap.getWidth(),bitmap.getHeight(), 30.0F);
			ImageView imageView = (ImageView) findViewById(R.id.photo);
			imageView.setImageBitmap(bitmap);
			
			//保存图片到本地
			FileOutputStream fOut = null;
			try {
				// If the file can't be opened, nothing is uploaded and headFile keeps its old
				// value.
				fOut = new FileOutputStream(IMAGE_FILE_LOCATION);
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			    
				//提交服务器
				new UploadThread(IMAGE_FILE_LOCATION).start();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally{
				if(fOut!=null) try{fOut.close();}
				catch(IOException ex){ex.printStackTrace();}
			}
		}
	}

	/**
	 * Launches the system crop action with a 1:1 aspect and return-data, so the cropped bitmap
	 * comes back inside the result Intent rather than as a file. The result is delivered under
	 * requestCode.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("scale", true);
		intent.putExtra("circleCrop", "false");
		 intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleResult(requestCode, resultCode, data);
	}

	/**
	 * Routes each result by request code: the camera result goes to onPictureTaken, the picker's
	 * Uri goes straight to cropImageUri, and the crop result goes to onCrop. A picker result with
	 * no data is skipped.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:
			onPictureTaken(requestCode, resultCode, data);
			break;
		case CROP_SMALL_PICTURE:
			XLog.info("图片已剪切!" + data);
			// Any exception from onCrop is printed and swallowed, so a bad crop result leaves the
			// screen as it was.
			try{
				onCrop(requestCode, resultCode, data);
			}catch(Exception ex){ex.printStackTrace();}
			break;
		case CHOOSE_PICTURE:
			if (data != null) {
				Uri uri = data.getData();
				//打开裁剪
				cropImageUri(uri, 300, 300, CROP_SMALL_PICTURE);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts 1 to show the wait dialog, then uploads the files and posts one result code: 99 for
	 * success, 97 for a size mismatch, 98 for an unreadable reply, 96 for an I/O error. It then
	 * posts 0 to hide the dialog. Of these result codes MessageHandler has cases for 96 and 99, so
	 * 97 and 98 only close the dialog.
	 */
	private class UploadThread extends Thread{
		/**
		 * Keyed by file name, so adding two files with the same name keeps only the last one.
		 */
		HashMap<String,File> files = new HashMap<String,File>();
		private int fileSize = 0;
		
		public UploadThread(String fileName){
			this.addFile(fileName);
		}
		
		public void addFile(String sfile){
			File img = new File(sfile);
			// fileSize holds the length of the last file added, and run compares it with the size
			// the server reports.
			fileSize = (int)img.length();
			Log.i("UploadThread", "fileSize:"+fileSize);
			files.put(img.getName(), img); 
		}
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			try{ 
				String mobile = DBUtil.getConfigVariable("local", "mobile");
				String token = DBUtil.getConfigVariable("local", "token");
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("mobile", mobile);
				params.put("token", token);
				params.put("app", "driver");
				params.put("type", "head");
				
				String strResult = Helper.uploadFiles(
							"https://server.example/files/image_upload.jsp",params,files);
				
				Message message = Message.obtain();
				try{
					JSONObject json = new JSONObject(strResult);
					// The server's reported size must equal the local length; for example, a
					// 4096-byte PNG must come back with size 4096 to count as uploaded.
					if(json.getInt("size")==fileSize){
						message.what = 99;//上传成功
						message.obj = json;
						//删除临时文件
						for(String k:files.keySet()){
							File f = files.get(k);
							try{
								// The MediaStore row that points at the file is removed along with
								// the file itself. A failure here is ignored so that the file
								// delete still runs.
								SettingActivity.this.getContentResolver().delete(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", 
									new String[] { f.getAbsolutePath() });
							}catch(Exception ex){}
							f.delete();
						}
						// Files are deleted only after a verified upload; on a mismatch or a bad
						// reply the PNG stays in place.
						files.clear();
					}
					else
						message.what = 97;//文件大小不一致.
				}
				catch(Exception ex){
					message.what = 98;//数据格式错误
					ex.printStackTrace();
				}
				
				handler.sendMessage(message);
			}
			catch(IOException e){
				handler.sendEmptyMessage(96);
				e.printStackTrace();
			}
			
			// Sent after the result message, whether the upload succeeded or failed with an
			// IOException, so the wait dialog closes in both cases.
			handler.sendEmptyMessage(0);
		}
	}
	
	//消息处理器
	@SuppressLint("HandlerLeak")
	class MessageHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0://关闭等待框
				waitDlg.hideDialog();
				break;
			case 1://显示等待框
				waitDlg.showDialog("正在处理...");
				break;
			case 96://上传出错
				Toast.makeText(getApplicationContext(), "文件上传错误.", 1500).show();
				break;
			case 99://上传成功
				try{
					JSONObject ret = (JSONObject)msg.obj;
					// destfile is the server-side name that later goes out as the head parameter;
					// a reply without it leaves headFile unchanged.
					headFile = ret.getString("destfile");
				}
				catch(Exception ex){}
				break;
			case 100://保存设置的结果
				try{
					JSONObject ret = new JSONObject(msg.obj.toString());
					// success must be the string "true"; a missing key throws and ends in the
					// error toast.
					if(ret.getString("success").equals("true")){
						//保存到数据库
						if(ret.has("head") && ret.getString("head").length()>0)
							DBUtil.putConfigVariable("local", "head", ret.getString("head"));
						DBUtil.putConfigVariable("local", "name", ret.getString("name"));
						SettingActivity.this.setResult(RESULT_CANCELED);
						onBackPressed();
					}
					else Toast.makeText(getApplicationContext(), "保存失败:" + ret.optString("message"), 1500).show();
				}
				catch(Exception ex){
					Toast.makeText(getApplicationContext(), "错误:" + ex.getMessage(), 1500).show();
				}
				break;
			}
		}
	}
	
	/**
	 * Shows the stored name, falling back to the mobile number when the name is null or empty.
	 * Also shows the head drawable cached in Config, if there is one.
	 */
	private void loadHead(){
		String name = DBUtil.getConfigVariable("local", "name");
		if(name==null || name.length()==0)
			name = DBUtil.getConfigVariable("local", "mobile");
		txtName.setText(name);
		if(Config.headDrawable!=null)
			photoView.setImageDrawable(Config.headDrawable);
	}
}
