/*
 * Builds a centred, themed progress dialog whose layout gets an extra small text label added in
 * code, and which does not close on touches outside it. createDialog is the only way to get an
 * instance because both constructors are private. Callers chain setMessage on the returned dialog
 * to fill the layout's prompt view before showing it.
 */
package com.talnero.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomProgressDialog  extends Dialog {
	
	private Context context = null;
	private static CustomProgressDialog customProgressDialog = null;
	private static final String tag = "CustomProgressDialog";
    
	private CustomProgressDialog(Context context){
		super(context);
		this.context = context;
	}
	
	private CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }
 
    /**
     * Each call builds a new dialog; setMessage and setTitile act on the instance they are called
     * on, and no static field keeps the dialog or its activity.
     */
    public static CustomProgressDialog createDialog(Context context){
    	// The content view has to be set before any findViewById call below, or the lookups return
    	// null.
    	CustomProgressDialog customProgressDialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
    	customProgressDialog.setContentView(R.layout.progress_item);
   
        // Writes gravity straight into the window's attribute object so the dialog sits in the
        // middle of the screen rather than at the theme's default spot.
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        
        // If the layout has no tpanel, the cast result is null and addView throws; the catch
        // prints the trace and the dialog is still returned, just without the label.
        try{
	        LinearLayout mypanel = (LinearLayout)customProgressDialog.findViewById(R.id.tpanel);       
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        // setMargins takes pixels, so these gaps change physical size with screen density.
	        params.setMargins(10, 0, 10, 15);
	        TextView label = new TextView(context);
	        label.setLayoutParams(params);
	        label.setText("正在载入...");
	        label.setTextSize(13);
	        mypanel.addView(label);
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        
        // Only outside touches are blocked; the Back key can still cancel the dialog under
        // Dialog's default cancelable setting.
        customProgressDialog.setCanceledOnTouchOutside(false);
        	
        return customProgressDialog;
    }
 
    public void onWindowFocusChanged(boolean hasFocus){
        
        if (customProgressDialog == null){
            return;
        }
       
        
    }
    
    /**
     * Ignores its argument and returns this, so it can sit in a call chain without effect.
     */
    public CustomProgressDialog setTitile(String strTitle){
        return this;
    }
    
    /**
     * Needs the progress_item layout to contain R.id.prompt; returning this allows
     * createDialog(ctx).setMessage(text).show().
     */
    public CustomProgressDialog setMessage(String strMessage){
        TextView tvMsg = (TextView)findViewById(R.id.prompt);
        
        tvMsg.setText(strMessage);
        
        return this;
    }
}
