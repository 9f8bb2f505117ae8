/*
 * Builds a popup grid of buttons from a comma-separated string and reports the tapped label to an
 * OnDialogEventListener. The constructor inflates the layout and creates the PopupWindow once.
 * Each showDialog call rebuilds the grid through resetItems, moves the popup to the requested top
 * edge and re-registers the dismiss listener. Tapping a filled cell sends EVT_SELECTED with the
 * button text and then dismisses, while touching the blank area only dismisses.
 */
package com.talnero.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.talnero.driver.R;

import org.json.JSONArray;
import org.json.JSONException;

public class DialogOptionPicker implements OnClickListener {
	private Context context;
	private View view;
	private LinearLayout mainGrid = null;
	private LinearLayout bottomBlank;
	private int width;
	private int height;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	/**
	 * Static, so all instances share it; resetItems replaces it on every show, so it holds the
	 * options of whichever instance showed last.
	 */
	private static JSONArray opts = null;
	private OnDialogEventListener onDialogEventListener = null;

	public DialogOptionPicker(Context _context, OnDialogEventListener listener) {
		context = _context;
		onDialogEventListener = listener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(
				R.layout.dialog_typ_opts_layout, null);

		mainGrid = (LinearLayout) view.findViewById(R.id.mainGrid);
		bottomBlank = (LinearLayout) view.findViewById(R.id.bottomBlank);

		width = Helper.screenWidth;
		height = (int)(Helper.screenHeight*0.6);
		// 创建一个PopupWindow对象
		popupWindow = new PopupWindow(view, width, height);
		// 设置可以获得焦点
		popupWindow.setFocusable(true);
		// 设置popupwindow外的区域是否可以点击
		popupWindow.setOutsideTouchable(true);

		// Any touch on the blank area dismisses the popup; returning false leaves the event
		// unconsumed.
		bottomBlank.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});

	}
	
	private void resetItems(String strOpts, int cols){
		try {
			opts = new JSONArray();
			// There is no trimming: "a, b" yields the labels "a" and " b", and an empty string
			// yields one button with an empty label.
			String[] items = strOpts.split(",");

			for (int i = 0; i < items.length; i++) {
				opts.put(items[i]);
			}

			// The grid is cleared only after splitting succeeds, so a null strOpts leaves the
			// previous buttons in place, with the exception caught below. A cols of zero throws at
			// the modulo after clearing, which leaves the grid empty.
			mainGrid.removeAllViews();

			int rows = 0;
			// Ceiling division: 5 options in 2 columns gives 5 % 2 = 1, so rows = 5 / 2 + 1 = 3,
			// and the last row gets one real button and one blank filler.
			if (opts.length() % cols == 0) {
				rows = opts.length() / cols;
			} else {
				rows = opts.length() / cols + 1;
			}

			int opno = 0;
			for (int row = 0; row < rows; row++) {

				LinearLayout panel = new LinearLayout(context);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 0, 10, 10);
				panel.setLayoutParams(params);
				panel.setOrientation(LinearLayout.HORIZONTAL);
				panel.setGravity(Gravity.CENTER_VERTICAL);

				for (int col = 0; col < cols; col++) {

					if (opno < opts.length()) {
						String optName = "-";
						try {
							optName = opts.getString(opno++);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Button btn = new Button(context);
						btn.setText(optName + "");
						btn.setBackgroundResource(R.drawable.option_item_bg);

						LayoutParams cParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						cParams.weight = 1;
						// Zero width with weight 1 gives every cell in the row an equal share of
						// the row width.
						cParams.width = 0;
						cParams.height = Helper.Dp2Px(context, 35);
						cParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(cParams);
						btn.setOnClickListener(this);
						panel.addView(btn);
					} else {

						// Filler cells keep the last row aligned with the others; they get no
						// click listener, so tapping them reports nothing.
						Button btn = new Button(context);
						btn.setText("");
						LayoutParams cParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						cParams.weight = 1;
						cParams.width = 0;
						cParams.height = Helper.Dp2Px(context, 35);
						cParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(cParams);
						btn.setBackgroundResource(R.drawable.blank_btn_bg);
						panel.addView(btn);
					}
				}
				mainGrid.addView(panel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void showDialog(int offset, int posy, String strOpts) {
		showDialog(offset, posy, strOpts, 1);
	}
	
	public void showDialog(int offset, int posy, String strOpts, int cols) {
		
		resetItems(strOpts, cols);

		int top = Helper.Dp2Px(context, posy) + offset;
		// The popup runs from top to the bottom of the screen: if Dp2Px returns 100 for posy and
		// offset is 20, top is 120, and a 1920-pixel screen gives a height of 1800.
		popupWindow.setHeight(Helper.screenHeight - top);
		
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
				(Helper.screenWidth - width) / 2, top);
		

		// This also fires after a selection, so the listener receives EVT_SELECTED followed by
		// EVT_DISMISSED.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				onDialogEventListener.onDialogEvent(
						OnDialogEventListener.EVT_DISMISSED, null);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Button btn = (Button) v;
		// Passes the button's CharSequence text, not a String, as eventParam.
		onDialogEventListener.onDialogEvent(
				OnDialogEventListener.EVT_SELECTED, btn.getText());
		popupWindow.dismiss();
	}
}
