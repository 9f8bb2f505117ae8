/*
 * Covers the screen with a non-focusable popup showing a GIF progress animation centred
 * horizontally. showDialog shows it at the top-left corner only when it is not already showing, so
 * repeated calls do not stack. The caller manages its lifetime through hideDialog and isShowing,
 * and it reports no events to anyone.
 */
package com.talnero.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.talnero.driver.R;

import org.json.JSONArray;

import pl.droidsonroids.gif.GifImageView;

public class DialogWaiting {
	private Context context;
	private View view;
	private LinearLayout mainGrid = null;
	private int width;
	private int height;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private static JSONArray opts = null;

	public DialogWaiting(Context _context) {
		context = _context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(
				R.layout.dialog_waiting, null);

		mainGrid = (LinearLayout) view.findViewById(R.id.mainGrid);

		width = Helper.screenWidth;
		height = Helper.screenHeight;
		popupWindow = new PopupWindow(view, width, height);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		
		// If the GIF cannot be created or loaded, the exception is printed and the popup still
		// shows, without the animation.
		try{
		GifImageView gib = new GifImageView(context);
	    gib.setImageResource(R.drawable.progress);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        gib.setLayoutParams(params);
        mainGrid.addView(gib);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void showDialog() {
		if(! popupWindow.isShowing()){
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
			// An empty listener, so dismissal has no side effects here.
			popupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}
	}

	public void hideDialog(){
		popupWindow.dismiss();
	}
	public boolean isShowing(){
		return popupWindow.isShowing();
	}
}
