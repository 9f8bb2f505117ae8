/*
 * Builds a bottom sheet popup from the dialog_chat_opt layout that spans the full screen width and
 * a fifth of its height. The constructor gives the caller's single click listener to the image,
 * voice and video buttons, so the caller tells them apart by the clicked view. The cancel button
 * only dismisses. showDialog places the sheet so its bottom edge sits addHeight pixels above the
 * bottom of the screen.
 */
package com.talnero.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.talnero.driver.R;

public class CustomChatOption {
	private Context context;
	private View view;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private int width;
	private int height;
	private int addHeight = 0;
	
	private View.OnClickListener onButtonClicked = null;
	public CustomChatOption(Context _context,View.OnClickListener listener) {
		context = _context;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		 //这儿  定义PopuWindow的 宽和高
        width = dm.widthPixels;
        // The cast truncates: on a 1920-pixel-high display this gives 384.
        height = (int)(dm.heightPixels * 0.2);
        //获取popupwindow的视图
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.dialog_chat_opt, null);
        //创建  PopupWindow
        popupWindow = new PopupWindow(view, width, height);
        //设置 PopupWindow是否能响应外部点击事件
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);		
        popupWindow.setAnimationStyle(R.style.AnimationVertcical);
		
        onButtonClicked = listener;
        Button btnImage = (Button) view.findViewById(R.id.btnImage);
        Button btnVoice = (Button) view.findViewById(R.id.btnVoice);
        Button btnVideo = (Button) view.findViewById(R.id.btnVideo);
        // With a null listener the three buttons get no click handler and do nothing, while cancel
        // below is wired regardless.
        if(onButtonClicked != null){
        	btnImage.setOnClickListener(onButtonClicked);
        	btnVoice.setOnClickListener(onButtonClicked);
        	btnVideo.setOnClickListener(onButtonClicked);
        }
        
		Button btnCancel = (Button) view.findViewById(R.id.cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
        	
	}
	
	public void showDialog() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// y is the popup's top edge: screen height minus sheet height minus addHeight. For
		// example, 1920 - 384 - 100 = 1436 leaves a 100-pixel gap below the sheet. The metrics are
		// read again here, so a changed display height moves the sheet but does not resize it.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,0,dm.heightPixels- height - addHeight);
	}
	public void hideDialog() {
		popupWindow.dismiss();
	}

	public int getAddHeight() {
		return addHeight;
	}
	public boolean isShow(){
		return popupWindow.isShowing();
	}
	/**
	 * Only showDialog reads this value, so a new value applies from the next show, not to a sheet
	 * already on screen.
	 */
	public void setAddHeight(int addHeight) {
		this.addHeight = addHeight;
	}
}
