package com.talnero.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnero.data.ChatMsgEntity;
import com.talnero.data.ChatMsgViewAdapter;
import com.talnero.data.Config;
import com.talnero.data.ContactItem;
import com.talnero.service.LocalService;
import com.talnero.service.MessageProcessor;
import com.talnero.service.MqttManagerV3;
import com.talnero.task.ChatLogsLoaderTask;
import com.talnero.util.DBUtil;
import com.talnero.util.DialogChatSelector;
import com.talnero.util.DialogDemoViewer;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IDownloadCallback;
import com.talnero.util.IHttpCallback;
import com.talnero.util.OnDialogEventListener;
import com.talnero.util.SoundMeter;
import com.talnero.util.ToastUtil;
import com.talnero.util.WaitingDialog;
import com.talnero.util.XLog;
import com.qd.recorder.FFmpegRecorderActivity;
import com.qd.recorder.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChatActivity extends Activity {
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private LinearLayout del_re;
	private LinearLayout voice_rcd_hint_rcding, voice_rcd_hint_loading,
			voice_rcd_hint_tooshort;
	private LocalBoardcastReceiver myReceiver;
	private ImageView img1, sc_img1;
	private SoundMeter mSensor;
	private View rcChat_popup;
	private String voiceName;
	private long startVoiceT, endVoiceT;
	private int flag = 1;
	private Handler mHandler = new Handler();
	private static final int POLL_INTERVAL = 300;
	private ImageView volume;
	private boolean isShort = false;
	private WaitingDialog waitDlg = null;

	private Button btnAdd = null;
	private Button btnSend = null;
	private EditText txtInput = null;
	private RelativeLayout bottomPanel = null;
	private int mVisibleHeight = 0;
	private ListView listView = null;
	private ChatMsgViewAdapter mAdapter;
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private static final int CHAT_IMAGE = 0x1001;
	private static final int CHAT_RECORDER = 0x1002;
	private TextView btn_rcd = null;
	private RelativeLayout btnBottom = null;
	private ImageButton btnBack = null;
	private ImageButton btnDel = null;
	private MessageHandler handler = new MessageHandler();
	private String groupId = "";
	private ContactItem contactItem;
	private TextView txtTitle = null;
	private DialogChatSelector chatSelector = null;
	private DialogDemoViewer imageViewer;
	/** The from_id prefix of this chat's messages: the contact, or "group@" for a group. */
	private String fromId;

	private Handler delHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HttpUtil.HTTP_OK) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString().trim());
					if (json.getString("success").equals("true")) {
						MessageProcessor.getInstance().sendBroadcast(
								32,
								json.getString("contact"));

						ChatActivity.this.finish();
					}
				} catch (Exception ex) {
					ToastUtil.show(ChatActivity.this, "错误:" + ex.getMessage());
				}
			}
		}
	};
	ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		btn_rcd = (TextView) findViewById(R.id.btn_rcd);
		btnBottom = (RelativeLayout) findViewById(R.id.btn_bottom);
		btnAdd = (Button) findViewById(R.id.ivPopUp);
		btnSend = (Button) findViewById(R.id.btn_send);
		txtInput = (EditText) findViewById(R.id.et_sendmessage);
		txtTitle = (TextView) findViewById(R.id.txtTitle3);
		contactItem = (ContactItem) getIntent().getSerializableExtra("contact");
		if (getIntent().hasExtra("group")) {
			groupId = getIntent().getStringExtra("group");
		}
		txtTitle.setText(contactItem.getContactName());

		listView = (ListView) findViewById(R.id.listview);
		rcChat_popup = findViewById(R.id.rcChat_popup);
		del_re = (LinearLayout) findViewById(R.id.del_re);
		voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
		voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		img1 = (ImageView) findViewById(R.id.img1);
		sc_img1 = (ImageView) findViewById(R.id.sc_img1);
		mSensor = new SoundMeter();
		volume = (ImageView) findViewById(R.id.volume);

		bottomPanel = (RelativeLayout) findViewById(R.id.rl_bottom);
		bottomPanel.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						getKeyboardHeight();
						if (bottomPanel.getBottom() != mVisibleHeight) {
							btnAdd.setEnabled(false);
						} else {
							btnAdd.setEnabled(true);
						}
					}
				});
		waitDlg = new WaitingDialog(this);
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTxt = txtInput.getText().toString().trim();
				if (strTxt.length() != 0) {
					sendMsg(strTxt, "TXT", true);
					txtInput.setText("");
				}
			}
		});
		btn_rcd.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (txtInput.getText().toString().trim().length() <= 0) {
					chatSelector.showDialog();
				}
			}
		});
		chatSelector = new DialogChatSelector(this, new OnDialogEventListener() {
			@Override
			public void onDialogEvent(String event, Object extra) {
				if (event.equals("selected")) {
					Intent mIntent = new Intent();
					String type = extra.toString();
					if (type.equals("image")) {
						mIntent.setClass(ChatActivity.this, CameraActivity.class);
						startActivityForResult(mIntent, CHAT_IMAGE);
					} else if (type.equals("voice")) {
						btn_rcd.setVisibility(View.VISIBLE);
						btnAdd.setVisibility(View.GONE);
						btnBottom.setVisibility(View.GONE);						
					}
					
					if (type.equals("video")) {
						mIntent.setClass(ChatActivity.this, FFmpegRecorderActivity.class);
						startActivityForResult(mIntent, CHAT_RECORDER);
					}					
				}
			}
		});

		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.onBackPressed();
			}
		});

		btnDel = (ImageButton) findViewById(R.id.btn_contacts_del);
		btnDel.setVisibility(contactItem.getContactType().equals("group") ? View.GONE
				: View.VISIBLE);
		btnDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ChatActivity.this);
				builder.setMessage("您确定要删除联系人" + contactItem.getContactName()
						+ "吗?");

				builder.setCancelable(true);
				builder.setNegativeButton("确定删除",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteContact(contactItem.getContactId());
							}
						});

				builder.setPositiveButton("点错了",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog dlg = builder.create();
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}
		});

		Intent intent = new Intent(this, LocalService.class);
		bindService(intent, conn, BIND_AUTO_CREATE);

		initData();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LocalService.ACTION);
		this.myReceiver = new LocalBoardcastReceiver();
		this.registerReceiver(myReceiver, intentFilter, LocalService.PERMISSION, null);
		imageViewer = new DialogDemoViewer(this);
		// 加载数据库记录
		try {
			fromId = contactItem.getContactId();
			if (contactItem.getContactType().equals("group")) {
				fromId += "@";
			}
			String sql = "select * from tb_chatlogs"
					+ " where from_id like '" + fromId.replace("'", "''") + "%' and msg_type='"
					+ "CHAT" + "' and to_cid='" + Config.myid
					+ "'";
			ChatLogsLoaderTask task = new ChatLogsLoaderTask(listView, this);
			task.execute(sql, fromId, "CHAT");
		} catch (Exception ex) {
			Log.e("ChatActivity", "ex=" + ex.getMessage());
		}
	}

	private void deleteContact(String contact) {
		DBUtil.executeUpdate(DBUtil.getDb(), "delete from "
				+ "tb_chatlogs" + " where from_id = '" + contact.replace("'", "''")
				+ "' and msg_type='" + "CHAT" + "' and to_cid='"
				+ Config.myid + "'");
		HashMap<String, String> params = Config.getParameters();
		params.put("contact", contact);

		String strUrl = "https://chat.example//ds/opers.delContact";
		HttpUtil.requestURL(strUrl, params, new IHttpCallback() {
			@Override
			public void onHttpComplete(int statusCode, String strResult) {
				delHandler.sendMessage(delHandler.obtainMessage(statusCode,
						strResult));
			}
		});
	}

	private void sendMsg(String strTxt, String type, boolean shouldAddTo) {
		String strToSend = "CHT" + type + strTxt;
		String jid = contactItem.getContactId();
		if (contactItem.getContactType().equals("group")) {
			if (jid.indexOf("@") > 0) {
				// 检查是否为当天发单
				try {
					long pubTime = Helper.parseTime("yyyy-MM-dd HH:mm:ss",
							contactItem.getPubtime());
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(pubTime);
					c.add(Calendar.DAY_OF_YEAR, 1);

					Calendar c1 = Calendar.getInstance();
					if (c.before(c1)) {
						jid = contactItem.getGroup() + "@";
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				jid = jid + "@";
			}
		}

		MqttManagerV3.getInstance().sendWithThread(strToSend,
				"VirtualTopic.HYB." + jid);

		if (shouldAddTo) {
			addItem("我", false, strToSend);
		}
		DBUtil.addChatLog(jid, strToSend, "0", "CHAT", null);
	}

	private void addItem(String name, boolean isRemote, String strTxt) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setDate(getDate());
		entity.setName(name);
		entity.setMsgType(isRemote);
		entity.setText(strTxt);
		if (isRemote) {
			if (contactItem.getContactType().equals("user")) {
				entity.setHeadImageFile(contactItem.getHeadFile());
			} else {
				if (groupId.equals("hykc")) {
					entity.setHeadImg(R.drawable.service_girl);
				} else {
					entity.setHeadImg(R.drawable.service_wuliu);
				}
			}
		}
		mDataArrays.add(entity);
		mAdapter.notifyDataSetChanged();
		listView.setSelection(listView.getCount() - 1);
	}

	private String getDate() {
		return Helper.formatDate("yyyy-MM-dd HH:mm:ss", Calendar.getInstance()
				.getTime());
	}

	public void initData() {
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays, listView,
				OnContentClickListener);
		listView.setAdapter(mAdapter);
	}

	private void getKeyboardHeight() {
		Rect r = new Rect();
		bottomPanel.getWindowVisibleDisplayFrame(r);
		int visibleHeight = r.height();
		if (mVisibleHeight == 0) {
			mVisibleHeight = visibleHeight;
		} else {
			if (mVisibleHeight != visibleHeight) {
				mVisibleHeight = visibleHeight;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (imageViewer.isShown()) {
			imageViewer.hideDialog();
		} else {
			// 1.语音输入模式
			if (btn_rcd.getVisibility() == View.VISIBLE) {
				btn_rcd.setVisibility(View.GONE);
				btnAdd.setVisibility(View.VISIBLE);
				btnBottom.setVisibility(View.VISIBLE);				
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// a voice note still recording stops with the screen
		stop();
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
		unbindService(conn);
		mMediaPlayer.release();	
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	class MessageHandler extends android.os.Handler {
		public MessageHandler() {
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 等待框关闭
				waitDlg.hideDialog();
				break;
			case 1:
				waitDlg.showDialog("正在处理...");
				break;
			case 99:// 上传成功
				try {
					XLog.info("====RETURN:" + msg.obj);
					JSONObject obj = (JSONObject) msg.obj;
					if (obj.getBoolean("success")) {
						obj.getString("name");
						String destFile = obj.getString("destfile");
						sendMsg(destFile, obj.getString("type"), true);
					} else {
						ToastUtil.show(getApplicationContext(), "文件内容无效.");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 98:// 上传失败
				ToastUtil.show(getApplicationContext(), "文件 上传失败.");
				break;
			case 97:
				ToastUtil.show(getApplicationContext(), "文件内容不完整, 上传失败.");
				break;
			case 96:
				ToastUtil.show(getApplicationContext(), "文件上传错误.");
				break;
			default:
				break;
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("ChatActivity", "retrun:" + requestCode + "result=" + resultCode
				+ ",data=" + data);
		if (requestCode == CHAT_IMAGE) {
			if (data != null) {
				String fileName = data.getStringExtra("fileName");
				String fileThumb = data.getStringExtra("fileThumb");
				if (fileThumb.length() > 0) {
					UploadThread upThread = new UploadThread(fileName);
					upThread.setType("PIC");
					upThread.addFile(fileThumb);
					upThread.start();
				} else {
					ToastUtil.show(getApplicationContext(), "拍照失败.");
				}
			}
		}
		else if (requestCode == CHAT_RECORDER){   
	        if (resultCode == RESULT_OK) {   
	        	String file = data.getStringExtra("path");   
	        	String imageFile = data.getStringExtra("imagePath");   
	        	UploadThread upThread = new UploadThread(file);
	        	upThread.setType("VDO");				
				upThread.addFile(imageFile);
	        	
				String strThumb = createThumb(imageFile, 100, 100);
				if (strThumb != null){
					upThread.addFile(strThumb);
				}
				upThread.start();
	        }   
	    }
	}

	private class UploadThread extends Thread {
		private String fileName;
		HashMap<String, File> files = new HashMap<String, File>();
		private int fileSize = 0;
		private String type = "TXT";

		public UploadThread(String fileName) {
			addFile(fileName);
		}

		public void setType(String sType) {
			type = sType;
		}

		public void addFile(String sfile) {
			File img = new File(sfile);
			this.fileSize = (int) img.length();
			Log.i("UploadThread", "fileSize:" + this.fileSize);
			if (files.size() == 0) {
				fileName = img.getName();
			}
			files.put(img.getName(), img);
		}

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			String url = "https://chat.example//files/msg_image_upload.jsp";
			try {
				HashMap<String, String> params = Config.getParameters();
				params.put("fileName", fileName);
				String strResult = Helper.uploadFiles(url, params, files);
				Message message = Message.obtain();
				try {
					JSONObject json = new JSONObject(strResult);
					XLog.info("RETURN::" + json);
					if (json != null) {
						message.what = 99;
						json.put("type", this.type);
						message.obj = json;
						
						// 删除多媒体文件
						for(String k : files.keySet()){
							File f = files.get(k);
							
					    	try{
					    		ChatActivity.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", 
					    			new String[]{f.getAbsolutePath()});
					    	   } catch (Exception ex){ 
					    	}
							f.delete();
						}
						
						files.clear();

					}
				} catch (Exception ex) {
					message.what = 98;
					ex.printStackTrace();
				}				
				handler.sendMessage(message);
			} catch (Exception e) {
				handler.sendEmptyMessage(96);
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	}
	
	private String createThumb(String imageFile, int w, int h){
		String strThumb = null;
		try{
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
			File fileImage = new File(imageFile);
			String name = fileImage.getName();		
			name = name.substring(0, name.lastIndexOf(".jpg")) + "_thumb.jpg";
			strThumb = fileImage.getParentFile().getAbsolutePath() + "/" + name;
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, w, h);
			FileOutputStream out = new FileOutputStream(strThumb);
			thumb.compress(CompressFormat.JPEG, 75, out);
			out.close();																																	
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		return strThumb;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
			return false;
		}
		File workdir = new File(Util.getStorage(this) + "/amrs");

		if (!workdir.exists()) {
			workdir.mkdir();
		}
		if (btn_rcd.getVisibility() == View.VISIBLE) {
			System.out.println("1");
			int[] location = new int[2];
			btn_rcd.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			int[] del_location = new int[2];
			del_re.getLocationInWindow(del_location);
			int del_Y = del_location[1];
			int del_x = del_location[0];
			if ((event.getAction() == MotionEvent.ACTION_DOWN) && (flag == 1)) {
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
					return false;
				}
				System.out.println("2");
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
					System.out.println("3");
					btn_rcd
							.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (!isShort) {
								voice_rcd_hint_loading
										.setVisibility(View.GONE);
								voice_rcd_hint_rcding
										.setVisibility(View.VISIBLE);
							}
						}
					}, 300);
					img1.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.GONE);
					startVoiceT = System.currentTimeMillis();
					voiceName = startVoiceT + ".amr";
					start(workdir.getAbsolutePath() + "/" + voiceName);
					flag = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& flag == 2) {// 松开手势时执行录制完成
				System.out.println("4");
				File file = new File(workdir.getAbsolutePath() + "/" + voiceName);
				btn_rcd.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y + del_re.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x + del_re.getWidth()) {
					rcChat_popup.setVisibility(View.GONE);					
					img1.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.GONE);
					stop();
					flag = 1;
					if (file.exists()) {
						file.delete();
					}
				} else {

					voice_rcd_hint_rcding.setVisibility(View.GONE);					
					stop();
					endVoiceT = System.currentTimeMillis();
					flag = 1;
					int time = (int) ((endVoiceT - startVoiceT) / 1000);
					System.out.println(endVoiceT - startVoiceT
							+ "ms==s==" + time);
					if (time < 1) {
						isShort = true;
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								voice_rcd_hint_tooshort
										.setVisibility(View.GONE);
								rcChat_popup.setVisibility(View.GONE);
								isShort = false;
							}

						}, 500);
						return false;
					}
					UploadThread upThread = new UploadThread(file.getAbsolutePath());
					upThread.setType("VOC");
					upThread.start();					
					rcChat_popup.setVisibility(View.GONE);
					
					onBackPressed();
				}
			}

			if (event.getY() < btn_rc_Y) {// 手势按下的位置不在语音录制按钮的范围内
				System.out.println("5");
				Animation mLittleAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc2);
				img1.setVisibility(View.GONE);
				del_re.setVisibility(View.VISIBLE);
				del_re
						.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y + del_re.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x + del_re.getWidth()) {
					del_re
							.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
					sc_img1.startAnimation(mLittleAnimation);
					sc_img1.startAnimation(mBigAnimation);
				}
			} else {

				img1.setVisibility(View.VISIBLE);
				del_re.setVisibility(View.GONE);
				del_re.setBackgroundResource(0);
			}
		}
		return super.onTouchEvent(event);
	}

	private void start(String name) {
		Log.e("Chat","start...");
		mSensor.start(name);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	private void stop() {
		Log.e("Chat","stop.........");
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);		
		try {
			mSensor.stop();
			volume.setImageResource(R.drawable.amp1);
		} catch (Exception e) {

		}
	}

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	private void updateDisplay(double signalEMA) {

		switch ((int) signalEMA) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.amp2);

			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp6);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	private OnClickListener OnContentClickListener = new OnClickListener() {
		private ProgressBar getProgressBar(RelativeLayout rl) {
			ProgressBar p = null;
			for (int i = 0; i < rl.getChildCount(); i++) {
				if (rl.getChildAt(i) instanceof ProgressBar) {
					p = (ProgressBar) rl.getChildAt(i);
					break;
				}
			}
			return p;
		}

		@Override
		public void onClick(View v) {
			try {
				Context ctx = ChatActivity.this;
				ChatMsgEntity entity = (ChatMsgEntity) ((RelativeLayout) v
						.getParent()).getTag();

				String url = "https://chat.example/"
						+ entity.getText().substring(6);
				String fileName = url.substring(url.lastIndexOf("/") + 1);
				final String saveFile = Util.getStorage(ctx) + "/downloads/"
						+ fileName;
				final File destFile = new File(saveFile);
				final String type = entity.getText().substring(0, 6);

				if (destFile.exists()) {
					showFileDetail(type, saveFile);
				} else {
					// 显示进度条
					RelativeLayout rl = (RelativeLayout) v.getParent();
					final ProgressBar pbar = getProgressBar(rl);
					final boolean progressShown = pbar.getVisibility() != View.GONE;
					if (progressShown) {
						pbar.setVisibility(View.VISIBLE);
					}
					HttpUtil.downloadFile(url, saveFile, new IDownloadCallback() {
						@Override
						public void onDownloadComplete() {
							if (progressShown) {
								runOnUiThread(new Runnable() {
									public void run() {
										pbar.setVisibility(View.INVISIBLE);
									}
								});
							}
							msgHandler.sendMessage(msgHandler.obtainMessage(1,
									type + "," + saveFile));
						}

						@Override
						public void onDownloadProgress(final int percent) {
							if (progressShown) {
								runOnUiThread(new Runnable() {
									public void run() {
										pbar.setProgress(percent);
									}
								});
							}
						}

						@Override
						public void onDownloadError() {
							ToastUtil.show(ChatActivity.this, "文件下载失败.");
							if (progressShown) {
								runOnUiThread(new Runnable() {
									public void run() {
										pbar.setVisibility(View.INVISIBLE);
									}
								});
							}
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	public ContactItem getContactItem() {
		return this.contactItem;
	}

	// Opens a file once its download has completed
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String[] items = msg.obj.toString().split(",");
				showFileDetail(items[0], items[1]);
			}
		}
	};

	private void showFileDetail(String type, String file) {
		if (type.equals("CHTVOC")) {
			playMusic(file);
		} else if (type.equals("CHTVDO")) {
			Intent mIntent = new Intent();
			mIntent.putExtra("video", file);
			mIntent.setClass(this, PreviewActivity.class);
			startActivityForResult(mIntent, 0);
		} else if (type.equals("CHTPIC")) {
			imageViewer.showDialog(file);
		}
	}

	private void playMusic(String name) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private class LocalBoardcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(LocalService.ACTION)) {
				int msgid = intent.getIntExtra("msgid", 0);
				if (msgid == 1) {
					String[] items = intent.getStringExtra("data")
							.split("\u0003");
					// only this chat's messages, matched as the history is
					if (!items[0].startsWith(fromId)) {
						return;
					}
					addItem(items[0], true, items[1]);					
					// 修改数据库未读标记
					
					DBUtil.clearChatFlag(items[0],
							"CHAT");
				}
			}
		}
	}
}
