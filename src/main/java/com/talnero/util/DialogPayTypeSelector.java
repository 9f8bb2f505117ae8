/*
 * Shows a bottom-anchored popup with two payment choices and a cancel button, each wired in the
 * constructor to the OnDialogEventListener. The constructor builds the PopupWindow once;
 * showDialog sizes and places it and registers the dismiss listener, and hideDialog dismisses it.
 * Once showDialog has run, every way of closing ends in EVT_DISMISSED, whether through a choice,
 * cancel or a touch on the blank area.
 */
package com.talnero.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.talnero.driver.R;

import org.json.JSONArray;

/**
 * Bottom sheet with fixed choices that reports "zfb" or "wx" through EVT_SELECTED. Cancel only
 * dismisses.
 */
public class DialogPayTypeSelector {
	private Context context;
	private View view;
	private LinearLayout mainGrid = null;
	private LinearLayout bottomBlank;
	private Button typeZfb;
	private Button typeWx;
	private Button typeCancel;
	private int width;
	private int height;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private static JSONArray opts = null;
	private OnDialogEventListener onDialogEventListener = null;

	public DialogPayTypeSelector(Context _context, OnDialogEventListener listener) {
		context = _context;
		onDialogEventListener = listener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(
				R.layout.dialog_paytypes_selector, null);
		
		mainGrid = (LinearLayout) view.findViewById(R.id.mainGrid);
		typeZfb = (Button) view.findViewById(R.id.type_zfb);
		typeWx = (Button) view.findViewById(R.id.type_wx);
		typeCancel = (Button) view.findViewById(R.id.type_cancel);
		bottomBlank = (LinearLayout) view.findViewById(R.id.bottomBlank);

		width = Helper.screenWidth;
		// The view has not been laid out yet, so this is normally 0; showDialog sets the real
		// height before showing.
		height = view.getHeight();
		// 创建一个PopupWindow对象
		popupWindow = new PopupWindow(view, width, height);
		// 设置可以获得焦点
		popupWindow.setFocusable(true);
		// 设置popupwindow外的区域是否可以点击
		popupWindow.setOutsideTouchable(true);

		// Touching the blank strip dismisses without a selection, so only EVT_DISMISSED reaches
		// the listener.
		bottomBlank.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});
		
		typeZfb.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				onDialogEventListener.onDialogEvent(
						OnDialogEventListener.EVT_SELECTED, "zfb");
				// The selection is sent before dismissal, so the listener sees EVT_SELECTED and
				// then EVT_DISMISSED.
				hideDialog();
			}
		});
		
		typeWx.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				onDialogEventListener.onDialogEvent(
						OnDialogEventListener.EVT_SELECTED, "wx");
				hideDialog();
			}
		});
		
		// The listener learns of a cancel only through the EVT_DISMISSED that the dismissal
		// produces.
		typeCancel.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});

	}

	public void showDialog() {
		
		// The sheet takes the lowest third of the screen: with screenHeight 1920, h is 640 and top
		// is 1280. Integer division drops any remainder, so 1921 gives h 640 and top 1281.
		int h = Helper.screenHeight/3;
		int top = Helper.screenHeight -  h;
		
		popupWindow.setHeight(h);
		
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, (Helper.screenWidth - width) / 2, top);
		
		// Registered on each show, replacing the one before.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				onDialogEventListener.onDialogEvent(
						OnDialogEventListener.EVT_DISMISSED, null);
			}
		});
	}
	
	public void hideDialog(){
		popupWindow.dismiss();
	}
}
