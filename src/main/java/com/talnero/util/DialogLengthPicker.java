/*
 * Builds a four-column grid of length options in a popup that drops below a header button, and
 * reports a pick or a dismissal to the OnDialogEventListener. Labels come from the length.data
 * asset, which is parsed once into a static array that later instances reuse; each instance builds
 * its own buttons from it. showDialog places the window and swaps the button's arrow icon. onClick
 * forwards the button text and dismisses the window, which in turn fires the dismiss listener.
 */
package com.talnero.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talnero.driver.R;

import org.json.JSONArray;

public class DialogLengthPicker implements View.OnClickListener {
	private PopupWindow popupWindow;
	private LinearLayout mainGrid = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	private Drawable headerArrowDown;
	private Drawable headerArrowUp;
	private View view = null;
	private int width;
	private int height;
	private OnDialogEventListener onDialogEventListener = null;
	private static JSONArray opts = null;
	private LinearLayout bottomBlank = null;
	private Button relativeButton = null;

	public DialogLengthPicker(Context context,
			OnDialogEventListener onDialogEventListener) {
		this.context = context;
		this.onDialogEventListener = onDialogEventListener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerArrowDown = context.getResources().getDrawable(
				R.drawable.img_gray_arrow_down);
		headerArrowUp = context.getResources().getDrawable(
				R.drawable.img_gray_arrow_up);

		view = inflater.inflate(R.layout.dialog_len_opts_layout,
				null);
		mainGrid = (LinearLayout) view.findViewById(R.id.mainGrid);
		bottomBlank = (LinearLayout) view.findViewById(R.id.bottomBlank);
		width = Helper.screenWidth;
		height = (int) (Helper.screenHeight * 0.6);
		popupWindow = new PopupWindow(view, width, height);

		// 设置弹窗外可点击
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		// Touching the blank area below the grid closes the popup; returning false leaves the
		// touch event unconsumed.
		bottomBlank.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				XLog.info("TOUCHED!!!");
				popupWindow.dismiss();
				return false;
			}
		});

		if (opts == null) {
			String strRaw = Helper.loadAssets(context, "length.data");
			try {
				opts = new JSONArray(strRaw);
				// Rewrites the ends of the list in this order: slot 1 becomes slot 2's value plus
				// the below suffix, slot 0 becomes the no-limit label, and the last slot becomes
				// the second-to-last value plus the above suffix. For example, [a, b, 4.2, 6.8,
				// 9.6] becomes [不限长度, 4.2米以下, 4.2, 6.8, 6.8米以上].
				opts.put(1, opts.getString(2) + "米以下");
				opts.put(0, "不限长度");
				opts.put(opts.length() - 1, opts.getString(opts.length() - 2) + "米以上");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mainGrid.getChildCount() == 0) {
			int cols = 4;
			int rows = 0;
			// Rounds up so that a partial last row still gets a panel; with 5 options, 5 / 4 is 1
			// remainder 1, which gives 2 rows.
			if (opts.length() % cols == 0)
				rows = opts.length() / cols;
			else
				rows = opts.length() / cols + 1;
			int idx = 0;
			for (int i = 0; i < rows; i++) {
				LinearLayout panel = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 0, 10, 15);
				panel.setLayoutParams(params);
				panel.setOrientation(LinearLayout.HORIZONTAL);
				panel.setGravity(Gravity.CENTER_VERTICAL);
				for (int j = 0; j < cols; j++) {
					if (idx < opts.length()) {
						String lab = "-";
						try {
							lab = opts.getString(idx);
						} catch (Exception e) {
						}
						Button btn = new Button(context);
						// Only the middle values get the metre suffix, because slots 0 and 1 and
						// the last slot already carry their own wording; for example, 4.2 shows as
						// 4.2米.
						if (idx >= 2 && idx != opts.length() - 1)
							lab = lab + "米";
						btn.setText(lab);
						idx++;
						btn.setBackgroundResource(R.drawable.option_item_bg);
						LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						childParams.weight = 1;
						childParams.height = Helper.Dp2Px(context, 35);
						childParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(childParams);
						btn.setOnClickListener(this);
						panel.addView(btn);
					} else {
						// Pads the last row with blank buttons that have no listener, so every row
						// keeps four equal-weight cells; 5 options leave 3 fillers.
						Button btn = new Button(context);
						btn.setText("");
						LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						childParams.weight = 1;
						childParams.height = Helper.Dp2Px(context, 35);
						childParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(childParams);
						btn.setBackgroundResource(R.drawable.blank_btn_bg);
						panel.addView(btn);
					}
				}
				mainGrid.addView(panel);
			}
		}
	}

	public void showDialog(Button btn) {
		this.showDialog(btn, true, 0);
	}

	public void showDialog(Button btn, final boolean changeIcon) {
		this.showDialog(btn, changeIcon, 0);
	}

	public void showDialog(final Button btn, final boolean changeIcon, int len) {
		relativeButton = btn;
		if (changeIcon) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
					headerArrowUp, null);
		}
		int[] location = new int[2];
		btn.getLocationOnScreen(location);
		int y = location[1];
		// Sets the popup's top just below the button. For example, with y = 200, Dp2Px returning
		// 90 for 45, and len = 0, top is 295; on a 1920-pixel screen the height is then 1625,
		// reaching the bottom edge.
		int top = y + Helper.Dp2Px(context, 45) + 5 + len;
		popupWindow.setHeight(Helper.screenHeight - top);
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
				(Helper.screenWidth - width) / 2, top);

		// Registered again on each show, replacing the previous listener, so it restores the down
		// arrow on the button passed to this call.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onDialogEventListener.onDialogEvent("dismissed", null);
				if (changeIcon) {
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
							headerArrowDown, null);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Button btn = (Button) v;
		// Passes the button text as a CharSequence, for example 4.2米, not as a String.
		onDialogEventListener.onDialogEvent("selected", btn.getText());
		popupWindow.dismiss();
	}

}
