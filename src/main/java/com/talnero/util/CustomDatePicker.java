/*
 * Shows a DatePicker in a full-width popup half the screen high, dropped just below a given
 * button. The constructor wires cancel to dismiss. It wires OK to report the picker's current
 * year, month and day to the caller's OnDateSetListener and then dismiss. showDialog seeds the
 * picker with a date on each call before showing it.
 */
package com.talnero.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnero.driver.R;

public class CustomDatePicker {
	private LinearLayout buttonPanel;
	private TextView dialogTitle;
	private WebView webview;
	private Context context;
	private DatePicker picker = null;
	private View view;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private int width;
	private int height;
    DatePickerDialog.OnDateSetListener listener;
	public CustomDatePicker(Context _context,DatePickerDialog.OnDateSetListener listener) {
		context = _context;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		 //这儿  定义PopuWindow的 宽和高
        width = dm.widthPixels;
        height = (int)(dm.heightPixels * 0.5);
        //获取popupwindow的视图
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.dialog_address_layout, null);
        //创建  PopupWindow
        popupWindow = new PopupWindow(view, width, height);
        //设置 PopupWindow是否能响应外部点击事件
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
		
		Button btnCancel = (Button) view.findViewById(R.id.cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
		picker = (DatePicker)view.findViewById(R.id.datepicker);
		
        this.listener = listener;
        Button btnOk = (Button) view.findViewById(R.id.ok_button);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CustomDatePicker.this.listener != null){
					// DatePicker months are zero-based, so the month passed on is the same 0–11
					// value that showDialog received.
					CustomDatePicker.this.listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				}
				hideDialog();
			}
		});
	}
	
	public void showDialog(int year,int month,int day,Button relativeButton) {
		// Passing null as the change listener means scrolling the picker notifies no one; only the
		// OK button reports a date.
		picker.init(year, month, day, null);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int[]location=new int[2];
		relativeButton.getLocationOnScreen(location);
		int x=location[0];
		int y=location[1];
		System.out.println("==>x:"+x+"y:"+y);
		// The animation style is set before showAtLocation so that it applies to this showing.
		popupWindow.setAnimationStyle(R.style.animation);
		// x is (widthPixels - width)/2, which is 0 while the popup spans the screen width. y is
		// the button's screen top plus the Dp2Px value for 45 plus 5 pixels: a button at y = 200
		// with Dp2Px returning 135 opens the popup at 340.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,(dm.widthPixels - width)/2,Helper.Dp2Px(context, 45) + y+5);
	}
	public void hideDialog() {
		popupWindow.dismiss();
	}
}
