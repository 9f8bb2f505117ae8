/*
 * Shows one image in a full-screen popup. The constructor inflates the layout and creates the
 * PopupWindow once. showDialog loads a bitmap from a local or network path through Helper and
 * shows it. isShown and hideDialog query and dismiss that same window.
 */
package com.talnero.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.talnero.driver.R;

public class DialogDemoViewer {
	private PopupWindow popupWindow;
	private Context context = null;
	private LayoutInflater inflater = null;
	private View view = null;
	private int width;
	private int height;
	private ImageView imageView = null;

	public DialogDemoViewer(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_demo_view_opts_layout,
				null);
		imageView = (ImageView) view.findViewById(R.id.image);
		width = Helper.screenWidth;
		height = (int) (Helper.screenHeight * 0.6);
		popupWindow = new PopupWindow(view, width, height);

		// 设置弹窗外可点击
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	public void showDialog(String path) {
		imageView.setImageBitmap(Helper.GetLocalOrNetBitmap(path));
		// Each show resizes the window to the full screen, replacing the 60% height chosen in the
		// constructor, and pins it to the top-left corner at (0, 0).
		popupWindow.setHeight(Helper.screenHeight);
		popupWindow.setWidth(Helper.screenWidth);
		popupWindow.setAnimationStyle(R.style.animation);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
	}

	public boolean isShown() {
		return popupWindow.isShowing();
	}

	public void hideDialog() {
		popupWindow.dismiss();
	}
}
