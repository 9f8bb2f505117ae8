/*
 * Lets the user pick a start city and a destination city with two city-only address pickers, then
 * returns them to the caller. The picks come back as the "start" and "dest" extras with result
 * code 1. Each picker's listener stores the chosen address, with commas turned into spaces, both
 * on its button and in a field. The add button returns only once both fields are set.
 */
package com.talnero.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.talnero.data.CityItem;
import com.talnero.util.DialogAddressPicker;
import com.talnero.util.OnDialogEventListener;
import com.talnero.util.ToastUtil;

/**
 * 线路选择器.
 */
public class LineSelectorActivity extends Activity {
	private ImageButton btnReturn;
	
	private Button btnStart;
	private Button btnDest;
	private Button btnAdd;

	private DialogAddressPicker dlgStart = null;
	private DialogAddressPicker dlgDest = null;
	
	//记录地址.
	private String strStart, strDest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line_selector);
		//返回按钮.
		btnReturn = (ImageButton) findViewById(R.id.btn_my_line_return);
		
		btnStart = (Button) findViewById(R.id.btn_my_line_start);
		btnDest = (Button) findViewById(R.id.btn_my_line_dest);
		btnAdd = (Button) findViewById(R.id.btn_my_line_add);
		//出发地.
		dlgStart = new DialogAddressPicker(this, new OnDialogEventListener() {
			@Override
			public void onDialogEvent(String action, Object extra) {
				// Any event other than "dismissed" is treated as a selection whose extra is a
				// CityItem; an address such as "A,B" becomes "A B".
				if (!action.equals("dismissed")) {
					CityItem item = (CityItem) extra;
					btnStart.setText(item.getAddress().replaceAll(","," "));
					strStart = item.getAddress().replaceAll(","," ");
				}
			}
		});
		dlgStart.setCityOnly(true);
		//目的地.
		dlgDest = new DialogAddressPicker(this, new OnDialogEventListener() {
			@Override
			public void onDialogEvent(String action, Object extra) {
				if (!action.equals("dismissed")) {
					CityItem item = (CityItem) extra;
					btnDest.setText(item.getAddress().replaceAll(","," "));
					strDest = item.getAddress().replaceAll(","," ");					
				}
			}
		});
		dlgDest.setCityOnly(true);
		
		//返回按钮.
		btnReturn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
		//出发地设置.
		btnStart.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dlgStart.showDialog(btnStart, false);
			}
		});		
		//目的地设置.
		btnDest.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dlgDest.showDialog(btnDest, false);
			}
		});	
		//线路添加.
		btnAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {									
				// Both fields stay null until their picker reports a selection, so this refuses to
				// return until start and destination have each been picked at least once.
				if(strDest == null || strStart == null){
					ToastUtil.show(LineSelectorActivity.this, "请选择出发地和目的地!");
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("start", strStart); 
				intent.putExtra("dest", strDest); 
				LineSelectorActivity.this.setResult(1, intent);
				LineSelectorActivity.this.finish();								
			}
		});		
		
	}


}
