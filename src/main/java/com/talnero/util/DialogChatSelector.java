/*
 * Offers image, voice and video choices in a full-width popup that fills the bottom third of the
 * screen. Each choice button sends a "selected" event with "image", "voice" or "video" to the
 * listener, then dismisses. Cancel and the blank area only dismiss. Once showDialog has run, every
 * dismissal also sends "dismissed", so a choice produces "selected" followed by "dismissed".
 */
package com.talnero.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talnero.driver.R;

public class DialogChatSelector {
	private Context context;
	private View view;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private int width;
	private int height;
	
	private Button btnImage;
	private Button btnVoice;
	private Button btnVideo;
	private Button btnCancel;
	private LinearLayout bottomBlank;
	
	private OnDialogEventListener onDialogEventListener = null;
	
	public DialogChatSelector(Context _context,OnDialogEventListener listener) {
		context = _context;
		onDialogEventListener = listener;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        view = inflater.inflate(R.layout.dialog_chat_selector_layout, null);
        btnImage = (Button) view.findViewById(R.id.chatPic);
        btnVoice = (Button) view.findViewById(R.id.chatVoice);
        btnVideo = (Button) view.findViewById(R.id.chatVideo);
        btnCancel = (Button) view.findViewById(R.id.chatCancel);
        bottomBlank = (LinearLayout) view.findViewById(R.id.bottomBlank);
        
        //创建  PopupWindow
        width = Helper.screenWidth;
        // The freshly inflated view has not been measured at this point. showDialog sets the
        // height before each show.
        height = view.getHeight();
        popupWindow = new PopupWindow(view, width, height);
        //设置 PopupWindow是否能响应外部点击事件
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        
        // Returns false so the touch is not consumed after dismissing.
        bottomBlank.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});
        
        btnImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event is sent before hideDialog, so the listener sees the choice before the
				// "dismissed" event.
				onDialogEventListener.onDialogEvent("selected","image");
				hideDialog();
			}
		});
        btnVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialogEventListener.onDialogEvent("selected","voice");
				hideDialog();
			}
		});
        btnVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialogEventListener.onDialogEvent("selected","video");
				hideDialog();
			}
		});
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
		
	}
	
	public void showDialog(){
		// Integer division: on a 1920-pixel screen visibleHeight is 640 and top is 1280, so the
		// popup's bottom meets the screen's bottom.
		int visibleHeight = Helper.screenHeight / 3;
		int top = Helper.screenHeight - visibleHeight;
		popupWindow.setHeight(visibleHeight);
		popupWindow.setAnimationStyle(R.style.animation);
		// x works out to 0 while width equals the screen width.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,(Helper.screenWidth - width)/2,top);
		// This listener is registered after showing and again on each call. Before the first
		// showDialog, closing sends no "dismissed" event.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onDialogEventListener.onDialogEvent("dismissed",null);
			}
		});
	}
	public void hideDialog() {
		popupWindow.dismiss();
	}
}
