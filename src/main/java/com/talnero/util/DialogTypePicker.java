/*
 * Shows a four-column grid of options, loaded from the asset types.data as a JSON array, just
 * below a given button, and reports the tapped label to an OnDialogEventListener. The parsed array
 * is static, so the first successful construction loads it and later instances reuse it. Each
 * instance builds its own grid in the constructor, and nothing here rebuilds it later. showDialog
 * can swap the anchor button's right icon to an up arrow, and the down arrow is restored when the
 * popup closes.
 */
package com.talnero.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class DialogTypePicker implements OnClickListener {
	private Context context;
	private View view;
	private LinearLayout mainGrid = null;
	private LinearLayout bottomBlank;
	private int width;
	private int height;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	/**
	 * Shared cache of option labels for all instances in the process.
	 */
	private static JSONArray opts = null;
	private Button relativeButton;
	private Drawable headerArrowDown; 
	private Drawable headerArrowUp;
	private OnDialogEventListener onDialogEventListener = null;

	public DialogTypePicker(Context _context, OnDialogEventListener listener) {
		context = _context;
		onDialogEventListener = listener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both arrows are loaded up front so showDialog and the dismiss listener can swap them
		// without reloading.
		headerArrowDown = context.getResources().getDrawable(
				R.drawable.img_gray_arrow_down);
		headerArrowUp = context.getResources().getDrawable(
				R.drawable.img_gray_arrow_up);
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

		bottomBlank.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});

		// If loading or parsing fails, opts stays null, the grid stays empty and the next
		// construction tries again.
		if(opts == null){
			String strRaw = Helper.loadAssets(context, "types.data");
			try {
				opts = new JSONArray(strRaw);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (opts != null && mainGrid.getChildCount() == 0) {
			int cols = 4;
			int rows = 0;
			// Ceiling division: 10 options in 4 columns give 10 / 4 + 1 = 3 rows, and the last row
			// holds two options and two blank fillers.
			if (opts.length() % cols == 0) {
				rows = opts.length() / cols;
			} else {
				rows = opts.length() / cols + 1;
			}

			int opno = 0;
			for (int row = 0; row < rows; row++) {

				LinearLayout panel = new LinearLayout(_context);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 0, 10, 15);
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
						// With wrap-content width and weight 1, each cell gets its text width plus
						// an equal share of the leftover row space, so longer labels give wider
						// cells.
						cParams.weight = 1;
						cParams.height = Helper.Dp2Px(_context, 35);
						cParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(cParams);
						btn.setOnClickListener(this);
						panel.addView(btn);
					} else {

						// Fillers pad the last row and have no click listener.
						Button btn = new Button(context);
						btn.setText("");
						LayoutParams cParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						cParams.weight = 1;
						cParams.height = Helper.Dp2Px(_context, 35);
						cParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(cParams);
						btn.setBackgroundResource(R.drawable.blank_btn_bg);
						panel.addView(btn);
					}
				}
				mainGrid.addView(panel);
			}
		}

	}

	public void showDialog(Button relativeButton) {
		showDialog(relativeButton, true, 0);
	}

	public void showDialog(final Button relativeButton, final boolean changeIcon) {
		showDialog(relativeButton, changeIcon, 0);
	}
	
	/**
	 * changeIcon chooses whether the anchor's right drawable is swapped. Both shorter overloads
	 * pass offset 0, and the one-argument form also passes true.
	 */
	public void showDialog(final Button relativeButton, final boolean changeIcon, int offset) {
		
		this.relativeButton = relativeButton;
		if(changeIcon)
			relativeButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
					headerArrowUp, null);

		int[] location = new int[2];
		relativeButton.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		

		// The top edge sits at the anchor's on-screen top plus Dp2Px of 45, plus 5 pixels, plus
		// offset. With the anchor at y 300, Dp2Px returning 135 and offset 0, top is 440, and a
		// 1920-pixel screen gives a height of 1480.
		int top = Helper.Dp2Px(context, 45) + y + 5 + offset;
		popupWindow.setHeight(Helper.screenHeight - top);
		
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
				(Helper.screenWidth - width) / 2, top);
		

		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {

				onDialogEventListener.onDialogEvent(
						OnDialogEventListener.EVT_DISMISSED, null);
				
				// Uses the captured parameters, so the arrow is restored on the button passed to
				// this call.
				if(changeIcon)
					relativeButton.setCompoundDrawablesWithIntrinsicBounds(null,
							null, headerArrowDown, null);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Button btn = (Button) v;
		// Sends the label as a CharSequence; the dismiss listener then follows with EVT_DISMISSED.
		onDialogEventListener.onDialogEvent(
				OnDialogEventListener.EVT_SELECTED, btn.getText());
		popupWindow.dismiss();
	}
}
