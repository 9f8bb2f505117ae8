/*
 * Wraps a CustomProgressDialog so callers can show it with a message, change the message and
 * dismiss it.
 */
package com.talnero.util;

import android.content.Context;

import com.talnero.common.CustomProgressDialog;

public class WaitingDialog {
	CustomProgressDialog dialog = null;

	public WaitingDialog(Context _context,int width,int height){
		dialog = CustomProgressDialog.createDialog(_context);
	}
	
	public WaitingDialog(Context _context){
		// Passes 86 percent of Helper.screenWidth and a height of 85.
		this(_context,(int)(Helper.screenWidth*0.86),85);
	}
	
	public boolean showDialog(){
		return showDialog("正在处理，请稍候...");
	}
	
	public void setLabel(String _label){
		dialog.setMessage(_label);
	}
	
	public boolean showDialog(String _label){
		dialog.setMessage(_label);
		dialog.show();
		return true;
	}
	
	public void hideDialog(){
		// Blocks the calling thread for 300 ms before dismissing, ignoring interruption.
		try{Thread.sleep(300);}catch(Exception e){}
		dialog.dismiss();
	}
}
