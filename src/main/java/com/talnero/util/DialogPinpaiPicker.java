/*
 * Shows a drop-down grid of option buttons under an anchor button and reports picks through
 * OnDialogEventListener. The constructor inflates the layout, builds a full-width PopupWindow and
 * fills a four-column grid from a JSON array of strings read from the pinpai.data asset. That
 * array is kept in a static field, so it is parsed once and shared by every instance. showDialog
 * places the popup just below the anchor and flips its arrow icon. A click sends "selected" with
 * the button text, then dismisses the popup, which in turn sends "dismissed" and restores the
 * arrow.
 */
package com.talnero.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talnero.driver.R;

import org.json.JSONArray;
import org.json.JSONException;

public class DialogPinpaiPicker implements OnClickListener{
    
	private Context context = null;
	private OnDialogEventListener onDialogEventListener = null;
    
    private LayoutInflater inflater;
    private View view;
    private Drawable headerArrowDown;
    private Drawable headerArrowUp;
    /**
     * Static, so later instances reuse the parsed list without reading the asset again.
     */
    private static JSONArray opts = null;
    private LinearLayout mainGrid = null;
    private LinearLayout bottomBlank;
    private Button relativeButton;
    private int width;
    private int height;
    private PopupWindow popupWindow;
    
    public DialogPinpaiPicker(Context _context, OnDialogEventListener listener) {
    	context = _context;
    	onDialogEventListener = listener;
    	
    	//获取LayoutInflater实例    
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerArrowDown = context.getResources().getDrawable(R.drawable.img_gray_arrow_down);
        headerArrowUp = context.getResources().getDrawable(R.drawable.img_gray_arrow_up);
        
        //由layout资源文件导入布局，并获取布局控件
        view = inflater.inflate(com.talnero.common.R.layout.dialog_typ_opts_layout, null); 
        mainGrid = (LinearLayout)view.findViewById(com.talnero.common.R.id.mainGrid);
        bottomBlank = (LinearLayout)view.findViewById(com.talnero.common.R.id.bottomBlank);
        
        // Helper.screenWidth and screenHeight must already be set, or the popup is built with size
        // zero.
        width = Helper.screenWidth;
        // This 60% height is only a starting value; showDialog replaces it on each show.
        height = (int)(Helper.screenHeight*0.60);
        popupWindow = new PopupWindow(view, width, height);
        
        //使其聚集  
        popupWindow.setFocusable(true);
        //设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);

        // Returning false leaves the touch unconsumed while still closing the popup when the blank
        // strip is touched.
        bottomBlank.setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		popupWindow.dismiss();
				return false;
			}
		});
		
        //读取品牌数据
        if (opts == null){
        	// If parsing fails, opts stays null and the next construction tries the asset again.
        	String strRaw = Helper.loadAssets(context, "pinpai.data");
        	try {
				opts = new JSONArray(strRaw);
			} catch (Exception e) {
				e.printStackTrace();
			}        	
        }
        //初始化操作按钮
        if (mainGrid.getChildCount() == 0){
        	// Ceiling division by four. For example, 10 brands give 10%4 = 2, so 10/4 + 1 = 3
        	// rows, while 8 brands give exactly 2 rows.
        	int line = (opts.length()%4==0)?(opts.length()/4):(opts.length()/4+1);
			// n runs across all rows and indexes the next brand to place.
			int n = 0;
			for (int i=0; i<line; i++){
				int cols = 4;
				LinearLayout rowPanel = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 0, 10, 15);
				rowPanel.setLayoutParams(params);
				rowPanel.setOrientation(LinearLayout.HORIZONTAL);
				rowPanel.setGravity(Gravity.CENTER_VERTICAL);
				for (int j=0; j<cols; j++){
					// After the brands run out, the last row is padded with blank buttons that
					// have no click listener. With 10 brands, the third row holds 2 real buttons
					// and 2 blanks, so every row keeps four equal cells.
					if (n < opts.length()){
						// "-" is shown only if getString throws for this index.
						String strKey = "-";
						try {
							strKey = opts.getString(n++);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Button btn = new Button(context);
						btn.setText(strKey + "");
						btn.setBackgroundResource(R.drawable.option_item_bg);
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// Weight 1 on all four cells spreads the row's spare width among them; the
						// height is a fixed 35dp converted to pixels.
						p.weight = 1;
						p.height = Helper.Dp2Px(context, 35);
						p.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(p);
						btn.setOnClickListener(this);
						rowPanel.addView(btn);
					}else{
						Button btn = new Button(context);
						btn.setText("");
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						p.weight = 1;
						p.height = Helper.Dp2Px(context, 35);
						p.setMargins(5, 3, 5, 3);
						btn.setLayoutParams(p);
						btn.setBackgroundResource(R.drawable.blank_btn_bg);
						rowPanel.addView(btn);
					}
				}
				mainGrid.addView(rowPanel);
			}
        }
        
    }
    
    /**
     * Shows the popup and swaps the anchor's arrow icon by default.
     */
    public void showDialog(Button btn){
    	showDialog(btn, true);
    }
    
    public void showDialog(Button btn, final boolean changeIcon){
		// Kept in a field so the dismiss callback can restore the arrow on the right button.
		relativeButton = btn;
		
		if (changeIcon)
			relativeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, headerArrowUp, null);
		
		int[] location = new int[2];
		btn.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		// Drops the popup 45dp plus 5 pixels below the anchor's top edge. For example, y = 200
		// with Dp2Px giving 90 puts top at 295, and on a 1920-pixel screen the height becomes
		// 1625.
		int top = y + Helper.Dp2Px(context, 45) + 5;
		
		popupWindow.setHeight(Helper.screenHeight - top);

		popupWindow.setAnimationStyle(R.style.animation);
		// Since width equals screenWidth, the x offset works out to 0.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, (Helper.screenWidth-width)/2, top);
		
		// Replaced on each show, so the changeIcon of the latest call decides whether the arrow is
		// reset.
		popupWindow.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
			public void onDismiss() {
				onDialogEventListener.onDialogEvent("dismissed", null);
				if (changeIcon)
					relativeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, headerArrowDown, null);
			}
		});
    }

	/**
	 * Only real option buttons have this listener, so the cast holds. The listener gets "selected"
	 * before dismiss triggers "dismissed".
	 */
	public void onClick(View v) {
		Button btn = (Button)v;
		onDialogEventListener.onDialogEvent("selected", btn.getText());
		popupWindow.dismiss();
	}
	
}
