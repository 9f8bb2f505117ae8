/*
 * Collects a driver's vehicle details and four vehicle photos, then uploads them on a background
 * thread together with any stored personal photos. Tapping a photo view records the target slot in
 * destImageId and currentFilePath, then opens a camera-or-gallery chooser. The result comes back
 * through onActivityResult and handleResult to onImageSelected, which scales the image, shows it
 * and writes it as a JPEG to that slot's file. The picker callbacks fill string fields that the
 * submit handler checks before UploadThread sends them and reports progress to MessageHandler on
 * the main thread. On start the form is refilled from Config.tempObject or, failing that, from the
 * savedobj file.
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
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
import com.talnero.util.DBUtil;
import com.talnero.util.DialogLengthPicker;
import com.talnero.util.DialogListPicker;
import com.talnero.util.DialogPicSelector;
import com.talnero.util.DialogTypePicker;
import com.talnero.util.Helper;
import com.talnero.util.OnDialogEventListener;
import com.talnero.util.WaitingDialog;
import com.talnero.util.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VechRzActivity extends Activity implements OnClickListener {
	private WaitingDialog waitDlg = null;
	/**
	 * Request codes passed to startActivityForResult and switched on in handleResult; they must
	 * differ from each other and from the 0 that onClick uses for WebActivity, or a returning page
	 * would be handled as a photo.
	 */
	private static final int TAKE_PICTURE = 0x1001;
	private static final int CROP_SMALL_PICTURE = 0x1002;
	private static final int CHOOSE_PICTURE = 0x1003;
	/**
	 * View id of the ImageView that receives the next picked photo; 0 until ImageListener sets it,
	 * and kept across recreation by onSaveInstanceState.
	 */
	private int destImageId = 0;
	private ImageListener listener;
	/**
	 * Index i holds vehicle<i>.jpg, matching p1..p4 in order; the paths are built in onCreate.
	 * prevFiles holds personal0..3.jpg, which this activity only reads and uploads if present.
	 */
	private File[] files = new File[4];
	private File[] prevFiles= new File[4];
	
	/**
	 * File the next picked image is written to; always set together with destImageId so the shown
	 * view and the saved file match.
	 */
	private String currentFilePath = "";
	/**
	 * MediaStore row created for the camera to write into; used when the camera result carries no
	 * data Uri, and deleted if the shot is cancelled.
	 */
	private Uri photoUri;
	private EditText txtCph;
	private EditText txtZz;
	private EditText txtDlysz;
	
	private Button btnType;
	private DialogTypePicker typePicker;
	/**
	 * The picker-backed values (type, length, year, brand) stay null until a picker or the prefill
	 * sets them; the submit handler rejects null or empty values.
	 */
	private String strType;
	
	private Button btnLength;
	private DialogLengthPicker lenPicker;
	private String strLength;
	
	private Button btnSubmit;
	
	private Button btnYear;
	private DialogListPicker yearPicker;
	private String strYear;
	
	private Button btnPinpai;
	private DialogListPicker pinpaiPicker;
	private String strPinpai;
	
	private DialogPicSelector picSelector;
	private String cph;
    private String xm;
    private String sfzh;
	private String strDlysz;
	private ImageButton btnBack;
	
	private Button btnCplx;
	private DialogListPicker cpListPicker;
	/**
	 * Holds the selected item's id code, not its label; the label is shown through getLabelByCode.
	 * Neither this nor strClfl is checked on submit, so the defaults are sent if nothing is
	 * picked.
	 */
	private String strCplx="1";
	
	private Button btnClfl;
	private DialogListPicker clflListPicker;
	private String strClfl="";
	
	private MessageHandler handler;
	private String strZz;
	private TextView demoButton1;
	private TextView demoButton2;
	private TextView demoButton3;
	private TextView demoButton4;
	private ImageView p1;
	private ImageView p2;
	private ImageView p3;
	private ImageView p4;
	private AsyncImageLoader asyncImageLoader;

	/**
	 * Saves the slot and camera Uri so that a picker or camera result delivered to a recreated
	 * activity still reaches the right view and file.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("destImageId", destImageId);
		outState.putString("currentFilePath", currentFilePath);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vech_rz);
		// The slot and the camera's row outlive a restart of the process while the picker is open.
		if (savedInstanceState != null) {
			destImageId = savedInstanceState.getInt("destImageId");
			currentFilePath = savedInstanceState.getString("currentFilePath");
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		// Created on the main thread, so messages sent from UploadThread are handled there and may
		// touch views.
		handler=new MessageHandler();
		asyncImageLoader=new AsyncImageLoader();
		// Taken from the launching intent and passed unchanged into the upload parameters; they
		// are null if the caller omits them.
		xm=getIntent().getStringExtra("xm");
		sfzh=getIntent().getStringExtra("sfzh");
		// Must exist before initPictures, which registers it on p1..p4.
		listener = new ImageListener();
		txtCph=(EditText)findViewById(R.id.txt_cph);
		txtZz=(EditText)findViewById(R.id.txt_zz);
		txtDlysz=(EditText)findViewById(R.id.txt_dlysz);
		btnType=(Button)findViewById(R.id.btn_type);
		btnLength=(Button)findViewById(R.id.btn_length);
		btnSubmit=(Button)findViewById(R.id.btn_rz_next);
		btnBack=(ImageButton)findViewById(R.id.btn_my_line_return);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				VechRzActivity.this.onBackPressed();
			}
		});
		
		// These run before the prefill block below, which calls setText on these buttons and
		// getLabelByCode on their pickers.
		initClPinpaiButton();
		initYearButton();
		initCplxButton();
		initClflButton();
		initPictures();
		// For this and the type picker, any action other than "dismissed" counts as a selection,
		// and the selection's toString becomes both the stored value and the button text.
		lenPicker=new DialogLengthPicker(this, new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String actionType,Object sel) {
				if (!actionType.equals("dismissed")) {
					strLength=sel.toString();
					btnLength.setText(strLength);
				}
			}});
		
		typePicker=new DialogTypePicker(this, new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String actionType,Object sel) {
				if (!actionType.equals("dismissed")) {
					strType=sel.toString();
					btnType.setText(strType);
				}
			}});
		
		btnType.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				typePicker.showDialog(btnType, false);
			}});
		
		btnLength.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				lenPicker.showDialog(btnLength,false);
			}
		});
		
		// Checks run in a fixed order and the first failure shows a toast and returns, so only one
		// problem is reported per tap. Text fields are trimmed, so input of only spaces counts as
		// empty.
		btnSubmit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try {
					cph=txtCph.getText().toString().trim();
					strZz=txtZz.getText().toString().trim();
					strDlysz=txtDlysz.getText().toString().trim();
					if (cph.length()==0) {
						Toast.makeText(getApplicationContext(), "请输入车牌号!",1500).show();
						return;
					}
					
					if (strType==null || strType.length()==0) {
						Toast.makeText(getApplicationContext(), "请选择您的车型!",1500).show();
						return;
					}
					
					if (strLength==null || strLength.length()==0) {
						Toast.makeText(getApplicationContext(), "请选择您的车长!",1500).show();
						return;
					}
					
					if (strZz.length()==0) {
						Toast.makeText(getApplicationContext(), "请选择您的车辆载重!",1500).show();
						return;
					}
					
					if (strDlysz.length()==0) {
						Toast.makeText(getApplicationContext(), "请输入道路运输证号!",1500).show();
						return;
					}
					
					if (strPinpai==null || strPinpai.length()==0) {
						Toast.makeText(getApplicationContext(), "请选择您的车辆品牌!",1500).show();
						return;
					}
					
					if (strYear==null || strYear.length()==0){
						Toast.makeText(getApplicationContext(), "请选择您的车辆出厂年份!",1500).show();
						return;
					}
					
					// All four vehicle files must exist; personal files are optional. The loop
					// stops at the first gap, e.g. a missing vehicle2.jpg makes isOk false and no
					// upload starts.
					boolean isOk=true;
					for (int i=0;i<files.length;i++){
						if (!files[i].exists()){
							isOk=false;
							break;
						}
					}
					
					if (!isOk){
						Toast.makeText(getApplicationContext(), "请上传您的行车证和驾驶证照片!",1500).show();
						return;
					}
					
					submitRequest();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}});
		
		waitDlg=new WaitingDialog(this);
		
		// "camera" inserts an image row titled with the current time and asks the camera to write
		// into it through EXTRA_OUTPUT; "album" asks for any image through ACTION_GET_CONTENT.
		// Other event types are ignored.
		picSelector=new DialogPicSelector(this, new OnDialogEventListener() {
			@SuppressLint("SimpleDateFormat") @Override
			public void onDialogEvent(String type,Object id) {
				
				if (type.equals("selected")){
					String selType=id.toString();
					if (selType.equals("camera")){
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
						String filename = dateFormat.format(new Date());
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, filename);
						photoUri =getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					    startActivityForResult(intent, TAKE_PICTURE);
					}else if (selType.equals("album")){
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, CHOOSE_PICTURE);
					}
				}
				
			}
		});
		
		// Paths are fixed per index, so a new photo overwrites the slot's old file, and files left
		// from an earlier run already satisfy the submit check.
		String dir=getApplicationContext().getFilesDir().getAbsolutePath();
		for (int i=0;i<files.length;i++){
			files[i]=new File(dir+"/vehicle"+i+".jpg");
		}
		
		for (int i=0;i<prevFiles.length;i++){
			prevFiles[i]=new File(dir+"/personal"+i+".jpg");
		}
		
		// Config.tempObject, when set, takes precedence over savedobj, and only the first element
		// of its "items" array is used. A missing key throws a JSONException, caught below, so
		// fields after the failing key keep their earlier state.
		try{
			final HashMap<String,ImageView> imgsMap=new HashMap<String,ImageView>();
			// p1..p4 are already assigned here because initPictures ran above.
			final ImageView[] imgs=new ImageView[]{p1,p2,p3,p4};
			if (Config.tempObject!=null){
				JSONArray items=Config.tempObject.getJSONArray("items");
				if (items.length()>0){
					JSONObject obj=items.getJSONObject(0);
					txtCph.setText(obj.getString("cph"));
					txtZz.setText(obj.getString("zz"));
					txtDlysz.setText(obj.getString("dlysz"));
					btnType.setText(obj.getString("cx"));
					btnLength.setText(obj.getString("cc"));
					btnPinpai.setText(obj.getString("pp"));
					btnYear.setText(obj.getString("nf"));
					// The strings are set alongside the button texts so the submit checks pass
					// without reopening the pickers.
					strType=obj.getString("cx");
					strLength=obj.getString("cc");
					strPinpai=obj.getString("pp");
					strYear=obj.getString("nf");
					strDlysz=obj.getString("dlysz");
					strCplx=obj.getString("cplx");
					strClfl=obj.getString("clfl");
					btnCplx.setText(cpListPicker.getLabelByCode(strCplx));
					btnClfl.setText(clflListPicker.getLabelByCode(strClfl));
					for (int i=0;i<imgs.length;i++){
						// imgsMap maps each URL to its view so the asynchronous callback can find
						// the view by URL. A drawable returned directly is applied at once. These
						// remote images are only displayed and are never written to the slot
						// files.
						String fname="https://app.example/"+"/"+obj.getString("file_dir")+"/"+"vehicle"+i+".jpg";
						imgsMap.put(fname, imgs[i]);
						Drawable imgDown =asyncImageLoader.loadDrawable(fname, new ImageCallback(){
							@Override
							public void imageLoaded(Drawable imageDrawable,String url) {
								ImageView imageViewByTag = imgsMap.get(url);
								imageViewByTag.setImageDrawable(imageDrawable);
							}});
						
						if (imgDown!=null){
							imgs[i].setImageDrawable(imgDown);
						}
					}
					
				}
			}else{
				// savedobj holds the upload parameter map as written by UploadThread, so its keys
				// match those read here. The stored strings are then taken back from the button
				// texts, and local vehicle photos are shown only for files that exist.
				String f=dir+"/savedobj";
				if (FileUtils.isFileExist(f)){
					StringBuilder sb=FileUtils.readFile(dir+"/savedobj", "utf-8");
					JSONObject obj=new JSONObject(sb.toString());
					txtCph.setText(obj.getString("cph"));
					txtZz.setText(obj.getString("zz"));
					txtDlysz.setText(obj.getString("dlysz"));
					btnType.setText(obj.getString("cx"));
					btnLength.setText(obj.getString("cc"));
					btnPinpai.setText(obj.getString("pp"));
					btnYear.setText(obj.getString("nf"));
					strType=btnType.getText().toString();
					strLength=btnLength.getText().toString();
					strYear=btnYear.getText().toString();
					strPinpai=btnPinpai.getText().toString();
					strCplx=obj.getString("cplx");
					strClfl=obj.getString("clfl");
					btnCplx.setText(cpListPicker.getLabelByCode(strCplx));
					btnClfl.setText(clflListPicker.getLabelByCode(strClfl));
					for (int i=0;i<imgs.length;i++){
						File file=new File(dir+"/vehicle"+i+".jpg");
						if (file.exists()){
							imgs[i].setImageBitmap(Helper.GetLocalOrNetBitmap(file.getAbsolutePath()));
						}
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Example-link views go to this activity's onClick, and photo views go to ImageListener.
	 */
	private void initPictures(){
		p1=(ImageView)findViewById(R.id.p1);
		p2=(ImageView)findViewById(R.id.p2);
		p3=(ImageView)findViewById(R.id.p3);
		p4=(ImageView)findViewById(R.id.p4);
		demoButton1=(TextView)findViewById(R.id.demo_btn1);
		demoButton2=(TextView)findViewById(R.id.demo_btn2);
		demoButton3=(TextView)findViewById(R.id.demo_btn3);
		demoButton4=(TextView)findViewById(R.id.demo_btn4);
		demoButton1.setOnClickListener(this);
		demoButton2.setOnClickListener(this);
		demoButton3.setOnClickListener(this);
		demoButton4.setOnClickListener(this);
		
		p1.setOnClickListener(listener);
		p2.setOnClickListener(listener);
		p3.setOnClickListener(listener);
		p4.setOnClickListener(listener);
	}
	
	/**
	 * Offers twelve entries, the current year and the eleven before it, as plain strings. The
	 * callback reads btnYear when it fires, so looking the button up after building the picker is
	 * fine.
	 */
	private void initYearButton(){
		JSONObject dataList=new JSONObject();
		try{
			JSONArray items=new JSONArray();
			int year=Calendar.getInstance().get(Calendar.YEAR);
			for (int i=year-11;i<=year;i++){
				items.put(String.valueOf(i));
			}
			dataList.put("simple", true);
			dataList.put("items",items);
			dataList.put("align", Gravity.CENTER);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		yearPicker=new DialogListPicker(this, new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String actionType, Object sel) {
				if (!actionType.equals("dismissed")) {
					strYear=sel.toString();
					btnYear.setText(strYear);
				}
			}
		},dataList,4);
		
		btnYear=(Button)findViewById(R.id.btn_year);
		btnYear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				yearPicker.showDialog(btnYear, false);
			}
		});
	}
	
	/**
	 * Items come from the cplx.data asset. Because "simple" is false, a selection arrives as a
	 * JSONObject whose "label" is shown and whose "id" is stored. If the asset fails to load, the
	 * exception is printed and the picker gets a list without "items".
	 */
	private void initCplxButton(){
		JSONObject cpzlList=new JSONObject();
		try{
			String strRaw=Helper.loadAssets(this, "cplx.data");
			JSONArray items=new JSONArray(strRaw);
			cpzlList.put("simple", false);
			cpzlList.put("items",items);
			cpzlList.put("align",Gravity.CENTER);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		cpListPicker=new DialogListPicker(this, new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String actionType, Object sel) {
				if (!actionType.equals("dismissed")) {
					JSONObject o=(JSONObject)sel;
					try{
						btnCplx.setText(o.getString("label"));
						strCplx=o.getString("id");
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}
		},cpzlList,1);
		
		btnCplx=(Button)findViewById(R.id.btn_cplx);
		btnCplx.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				cpListPicker.showDialog(btnCplx, false);
			}
		});
	}
	
	/**
	 * Built the same way as the plate-type picker, from the clfl.data asset, storing the chosen
	 * item's "id" in strClfl.
	 */
	private void initClflButton(){
		JSONObject clflList=new JSONObject();
		try{
			String strRaw=Helper.loadAssets(this, "clfl.data");
			JSONArray items=new JSONArray(strRaw);
			clflList.put("simple", false);
			clflList.put("items",items);
			clflList.put("align",Gravity.CENTER);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		clflListPicker=new DialogListPicker(this, new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String actionType, Object sel) {
				if (!actionType.equals("dismissed")) {
					JSONObject o=(JSONObject)sel;
					try{
						btnClfl.setText(o.getString("label"));
						strClfl=o.getString("id");
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}
		},clflList,3);
		
		btnClfl=(Button)findViewById(R.id.btn_clfl);
		btnClfl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				clflListPicker.showDialog(btnClfl, false);
			}
		});
	}
	
	/**
	 * Items come from the pinpai.data asset with "simple" true, so the selection's toString is
	 * both stored and shown.
	 */
	private void initClPinpaiButton(){
		JSONObject pinpaiList=new JSONObject();
		try{
			String strRaw=Helper.loadAssets(this, "pinpai.data");
			JSONArray items=new JSONArray(strRaw);
			pinpaiList.put("simple", true);
			pinpaiList.put("items",items);
			pinpaiList.put("align",Gravity.CENTER);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		pinpaiPicker=new DialogListPicker(this, new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String actionType, Object sel) {
				if (!actionType.equals("dismissed")) {
					strPinpai=sel.toString();
					btnPinpai.setText(sel.toString());
				}
			}
		},pinpaiList,3);
		
		btnPinpai=(Button)findViewById(R.id.btn_pinpai);
		btnPinpai.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				pinpaiPicker.showDialog(btnPinpai, false);
			}
		});
	}

	/**
	 * Opens WebActivity with a title and example page chosen by which example view was tapped.
	 * Request code 0 matches no case in handleResult, so the return is ignored.
	 */
	@Override
	public void onClick(View v) {
		Intent mIntent=new Intent();
		mIntent.setClass(this, WebActivity.class);
		
		if (v.equals(demoButton1)){
			mIntent.putExtra("title", "机动车行车证示例");
			mIntent.putExtra("url", "https://app.example//demos/show_pic.jsp?id=xsz");
		}else if (v.equals(demoButton2)){
			mIntent.putExtra("title", "机动车驾驶证示例");
			mIntent.putExtra("url", "https://app.example//demos/show_pic.jsp?id=jsz");
		}else if (v.equals(demoButton3)){
			mIntent.putExtra("title", "道路运输证示例");
			mIntent.putExtra("url", "https://app.example//demos/show_pic.jsp?id=dlysz");
		}else if (v.equals(demoButton4)){
			mIntent.putExtra("title", "道路运输从业资格证示例");
			mIntent.putExtra("url", "https://app.example//demos/show_pic.jsp?id=cyzgz");
		}
		
		startActivityForResult(mIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleResult(requestCode, resultCode, data);
	}
	
	/**
	 * Routes by request code. Only the camera and crop paths check resultCode; a gallery result is
	 * used whenever it carries data.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    	case TAKE_PICTURE:
	    		onPictureTaken(requestCode,resultCode,data);
		        break;
	    	case CROP_SMALL_PICTURE:
	    		XLog.info("图片已剪切!"+data);
	    		try{
	    			onCrop(requestCode,resultCode,data);
		    	}catch (Exception ex){
		    		ex.printStackTrace();
		    	}
		    	break;
	    	case CHOOSE_PICTURE:
				// A cancelled gallery pick returns null data, and a Uri that decodes to no bitmap
				// is skipped, so in both cases the slot keeps its old image and file.
				if (data!=null){
					Uri uri=data.getData();
					Bitmap vbit=Helper.getBitmapFromUri(this,uri);
					if (vbit!=null){
						onImageSelected(vbit);
					}
				}
	    		break;
			default:
				break;
		}
		
	}
	
	
	/**
	 * The screen size is swapped to match the source's orientation before resizing. For example,
	 * on a 1080x1920 screen a 4000x3000 photo is landscape, so w=1920 and h=1080 are passed to
	 * resizeImage. The result is shown in the slot's view and written as a JPEG at quality 75 over
	 * currentFilePath.
	 */
	private void onImageSelected(Bitmap vbit){
		XLog.info("原图片:" + vbit.getWidth() + ",h=" + vbit.getHeight());
		int w=0,h=0;
		if (vbit.getWidth()>vbit.getHeight()){
			w=Helper.screenHeight;
			h=Helper.screenWidth;
		}else{
			w=Helper.screenWidth;
			h=Helper.screenHeight;
		}
		
		Bitmap bmp=Helper.resizeImage(vbit, w,h);
		XLog.info("所饭后图片:" + bmp.getWidth() + ",h=" + bmp.getHeight());
		ImageView imageview = (ImageView) findViewById(destImageId);
		imageview.setImageBitmap(bmp);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(currentFilePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out!=null){
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * onActivityResult中调用的拍照时的处理函数
	 */
	private void onPictureTaken(int requestCode,int resultCode,Intent data){
		// Prefers the Uri in the result data and falls back to the row made before launching the
		// camera.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri=null;
			if (data!=null && data.getData()!=null){
				uri=data.getData();
			}
			
			if (uri==null && photoUri!=null){
				uri=photoUri;
			}
			
			if (uri!=null){
				Bitmap vbit=Helper.getBitmapFromUri(this,uri);
				if (vbit!=null){
					onImageSelected(vbit);
				}
			}else{
				Toast.makeText(getApplicationContext(), "拍照失败.", Toast.LENGTH_SHORT).show();
			}
		}else if (photoUri!=null){
			// a cancelled shot leaves the empty row made for it
			getContentResolver().delete(photoUri, null, null);
		}
	}

	/**
	 * Reads the bitmap returned in the "data" extra, as requested by return-data, and shows and
	 * saves it at quality 75 like onImageSelected, but without resizing. handleResult wraps this
	 * call in a try block.
	 */
	private void onCrop(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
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
					if (out!=null){
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a crop request with a 4:3 aspect ratio and the given output size, asking for the
	 * bitmap to come back in the result for onCrop.
	 */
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
	
	/**
	 * Maps the tapped view to its slot, p1 to files[0] through p4 to files[3]. Both fields are set
	 * before the chooser opens, so the later result lands in the matching view and file.
	 */
	private class ImageListener implements OnClickListener{
		public void onClick(View v) {
			if (v.equals(p1)){
				destImageId=R.id.p1;
				currentFilePath = files[0].getAbsolutePath();
			}else if (v.equals(p2)){
				destImageId=R.id.p2;
				currentFilePath = files[1].getAbsolutePath();
			}else if (v.equals(p3)){
				destImageId=R.id.p3;
				currentFilePath = files[2].getAbsolutePath();
			}else if (v.equals(p4)){
				destImageId=R.id.p4;
				currentFilePath = files[3].getAbsolutePath();
			}
			picSelector.showDialog();
		}
	}
	
	/**
	 * Adds the existing vehicle files first and then the personal ones. Their names differ, so up
	 * to eight files go into one request, and the thread starts only if at least one was found.
	 */
	private void submitRequest(){
		UploadThread uploader= new UploadThread(null);
		for (int i=0;i<files.length;i++){
			if (files[i].exists()){
				uploader.addFile(files[i].getAbsolutePath());
			}
		}
		
		for (int i=0;i<prevFiles.length;i++){
			if (prevFiles[i].exists()){
				uploader.addFile(prevFiles[i].getAbsolutePath());
			}
		}
		
		if (uploader.files.size()>0){
			uploader.start();
		}
	}
	
	private class UploadThread extends Thread{
		/**
		 * Keyed by file name, so adding a second path with the same name replaces the first.
		 */
		HashMap<String, File> files = new HashMap<String, File>();
		private int fileSize=0;
		public UploadThread(String fileName){
			if (fileName!=null){
				addFile(fileName);
			}
		}
		public void addFile(String sfile) {
			File img=new File(sfile);
			// Overwritten on each addFile, so it ends up holding the length of the last file
			// added, which is the last existing personal photo if any exist.
			fileSize=(int)img.length();
			Log.i("UploadThread", "fileSize:"+fileSize);
			files.put(img.getName(), img);
		}
		@Override
		public void run() {
			// Sends 1 first to show the wait dialog and 0 last to hide it, after either the normal
			// path or the IOException path.
			handler.sendEmptyMessage(1);
			String strResult="";
			try {
				// The form fields read below were set by the submit handler on the main thread
				// before start was called.
				String mobile=DBUtil.getConfigVariable("local", "mobile");
				String token=DBUtil.getConfigVariable("local", "token");
				
				HashMap<String,String> params=new HashMap<String,String>();
				params.put("mobile", mobile);
				params.put("token", token);
				params.put("app", "driver");
				params.put("type", "request");
				
				params.put("cph", cph);
				params.put("cx", strType);
				params.put("cc", strLength);
				params.put("zz", strZz);
				params.put("pp", strPinpai);
				params.put("nf", strYear);
				
				params.put("xm", xm);
				params.put("sfzh", sfzh);
				params.put("dlysz", strDlysz);
				params.put("cplx", strCplx);
				params.put("clfl", strClfl);
				try{
					String dir=getApplicationContext().getFilesDir().getAbsolutePath();
					// The form is saved before the upload, as JSON, so onCreate can refill it from
					// savedobj even when the upload fails.
					FileUtils.writeFile(dir+"/savedobj", new JSONObject(params).toString());
				}catch (Exception ex){
					ex.printStackTrace();
				}
				
				// Posts the parameters and files in one request, and the reply is parsed as JSON.
				strResult=Helper.uploadFiles("https://app.example/files/image_upload.jsp", params, files);
				Message message=Message.obtain();
				try{
					XLog.info("result=="+strResult);
					JSONObject json=new JSONObject(strResult);
					// The reply goes to the handler as message 99 either way. Only when the
					// reported size equals fileSize are the uploaded paths logged and the map
					// cleared.
					if (json.getInt("size")==fileSize){
						message.what=99;
						message.obj=json;
						
						for (String k:files.keySet()){
							File f=files.get(k);
							XLog.info("UPLOAD COMPLETE:"+f.getAbsolutePath());
						}
						files.clear();
					}else{
						message.what=99;
						message.obj=json;
					}
				}catch (Exception ex){
					// An unparseable reply becomes message 98, which MessageHandler has no case
					// for, so only the closing 0 message has any visible effect.
					message.what=98;
					ex.printStackTrace();
				}
				handler.sendMessage(message);
			} catch (IOException e) {
				handler.sendEmptyMessage(96);
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	}
	
	
	/**
	 * Runs on the main thread. 1 and 0 show and hide the wait dialog, 96 reports an upload
	 * IOException, and 99 shows a confirmation, sets result code 1 and closes the activity.
	 */
	@SuppressLint("HandlerLeak") class MessageHandler extends Handler{
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					waitDlg.hideDialog();
					break;
				case 1:
					waitDlg.showDialog("正在处理...");
					break;
				case 96:
					Toast.makeText(getApplicationContext(), "文件上传错误.",1500).show();
					break;
				case 99:{
						try{
							Toast.makeText(getApplicationContext(), "认证申请已提交.",1500).show();
							setResult(1);
							finish();
						}catch (Exception ex){
							
						}
					}
					break;
			}
		}
	}

}
