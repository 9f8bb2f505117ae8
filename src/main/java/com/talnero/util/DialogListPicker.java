/*
 * Shows a popup grid of options described by a JSON object, and reports a pick or a dismissal
 * through OnDialogEventListener. The constructor inflates the layout and calls resetItems.
 * resetItems reads items, simple and align from values and rebuilds mainGrid with cols buttons per
 * row. showDialog drops the window below a header button and flips its arrow icon. onClick reports
 * the chosen label or an id/label object, and getLabelByCode looks up labels in the same items
 * array, which is kept in opts.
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
import org.json.JSONObject;

public class DialogListPicker implements View.OnClickListener {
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
	private JSONArray opts = null;
	private JSONObject values = null;
	private int cols = 1;
	private LinearLayout bottomBlank = null;

	public DialogListPicker(Context context,
			OnDialogEventListener onDialogEventListener, JSONObject values,
			int cols) {
		this.context = context;
		this.onDialogEventListener = onDialogEventListener;
		this.values = values;
		this.cols = cols;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerArrowDown = context.getResources().getDrawable(
				R.drawable.img_gray_arrow_down);
		headerArrowUp = context.getResources().getDrawable(
				R.drawable.img_gray_arrow_up);

		view = inflater.inflate(R.layout.dialog_typ_opts_layout,
				null);
		mainGrid = (LinearLayout) view.findViewById(R.id.mainGrid);
		bottomBlank = (LinearLayout) view.findViewById(R.id.bottomBlank);
		width = Helper.screenWidth;
		height = (int) (Helper.screenHeight * 0.6);
		popupWindow = new PopupWindow(view, width, height);

		// 设置弹窗外可点击
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		bottomBlank.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});

		resetItems(values, cols);
	}

	/**
	 * Scans opts in order and returns the label of the first object whose id equals the argument.
	 * It returns an empty string when no item matches, and also when the items are plain strings,
	 * because getJSONObject then throws and the exception is caught.
	 */
	public String getLabelByCode(String id) {
		try {
			for (int i = 0; i < opts.length(); i++) {
				JSONObject o = opts.getJSONObject(i);
				if (o.has("id") && o.getString("id").equals(id)) {
					return o.getString("label");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void resetItems(JSONObject values, int cols) {
		try {
			// values must hold an items array; if it does not, the exception is caught and
			// printed, nothing below runs, and the grid keeps whatever it already held.
			opts = values.getJSONArray("items");
			boolean simple = false;
			if (values.has("simple") && values.getBoolean("simple"))
				simple = true;
			// align is an Android Gravity value; it stays left and vertically centred unless
			// values supplies one.
			int align = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			if (values.has("align"))
				align = values.getInt("align");
			// Clears the previous buttons so that a rebuild does not stack a second grid on top of
			// the first.
			mainGrid.removeAllViews();
			int rows = 0;
			// Ceiling division: 7 items with cols = 3 give 7 / 3 = 2 remainder 1, so 3 rows; cols
			// must be nonzero.
			if (opts.length() % cols == 0)
				rows = opts.length() / cols;
			else
				rows = opts.length() / cols + 1;
			int idx = 0;
			for (int i = 0; i < rows; i++) {
				LinearLayout panel = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 0, 10, 10);
				panel.setLayoutParams(params);
				panel.setOrientation(LinearLayout.HORIZONTAL);
				panel.setGravity(Gravity.CENTER_VERTICAL);
				for (int j = 0; j < cols; j++) {
					if (idx < opts.length()) {
						Button btn = new Button(context);
						// In simple mode each item is a plain string and the button has no tag;
						// otherwise the item's id goes into the tag, which onClick checks to
						// decide what to report.
						if (simple) {
							btn.setText(opts.getString(idx));
						} else {
							JSONObject o = opts.getJSONObject(idx);
							try {
								btn.setText(o.getString("label"));
								btn.setTag(o.getString("id"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						idx++;
						btn.setBackgroundResource(R.drawable.option_item_bg);
						LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						childParams.weight = 1;
						// Zero width with weight 1 gives every cell an equal share of the row,
						// whatever the length of its text.
						childParams.width = 0;
						childParams.height = Helper.Dp2Px(context, 35);
						childParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(childParams);
						btn.setGravity(align);
						btn.setOnClickListener(this);
						panel.addView(btn);
					} else {
						// Filler cells keep the last row aligned with the others; in the 7-item,
						// 3-column case two fillers are added.
						Button btn = new Button(context);
						btn.setText("");
						LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						childParams.weight = 1;
						childParams.width = 0;
						childParams.height = Helper.Dp2Px(context, 35);
						childParams.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(childParams);
						btn.setBackgroundResource(R.drawable.blank_btn_bg);
						panel.addView(btn);
					}
				}
				mainGrid.addView(panel);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showDialog(final Button btn, final boolean changeIcon) {
		if (changeIcon) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
					headerArrowUp, null);
		}
		int[] location = new int[2];
		btn.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		// The popup's top sits Dp2Px(45) + 5 pixels below the button's on-screen y, and its height
		// is the rest of the screen; x works out to 0 because width equals the screen width.
		int top = y + Helper.Dp2Px(context, 45) + 5;
		popupWindow.setHeight(Helper.screenHeight - top);
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
				(Helper.screenWidth - width) / 2, top);

		this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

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
		// Untagged buttons came from simple items and report the label as a String; tagged buttons
		// report a new JSONObject such as {id: 3, label: Box}.
		if (btn.getTag() == null) {
			onDialogEventListener.onDialogEvent("selected", btn.getText()
					.toString());
		} else {
			String lab = btn.getText().toString();
			String id = btn.getTag().toString();
			JSONObject o = new JSONObject();
			try {
				o.put("id", id);
				o.put("label", lab);
				onDialogEventListener.onDialogEvent("selected", o);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		popupWindow.dismiss();
	}

}
