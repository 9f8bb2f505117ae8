/*
 * Truck-details screen: a back button plus two buttons that open a type picker and a length
 * picker. Each picker dialog is built once in onCreate and reused on every click.
 */
package com.talnero.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.talnero.util.DialogLengthPicker;
import com.talnero.util.DialogTypePicker;
import com.talnero.util.OnDialogEventListener;

public class MyTruckActivity extends Activity {
	private ImageButton btnReturn;
	private Button btnModal;
	private Button btnLength;
	private DialogLengthPicker dlgLength=null;
	private DialogTypePicker dlgType=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_truck);
		btnReturn=(ImageButton) findViewById(R.id.btn_my_truck_return);
		btnModal=(Button)findViewById(R.id.btn_my_truck_modal);
		btnLength=(Button)findViewById(R.id.btn_my_truck_length);
		// Both dialog listeners receive events, but a "dismissed" event currently leads to no
		// action here.
		dlgLength=new DialogLengthPicker(MyTruckActivity.this,new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String event,Object extra){
				if(event.equals("dismissed")){
				}
			}
		});
		dlgType=new DialogTypePicker(MyTruckActivity.this,new OnDialogEventListener(){
			@Override
			public void onDialogEvent(String event,Object extra){
				if(event.equals("dismissed")){
				}
			}
		});
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyTruckActivity.this.onBackPressed();
			}
		});
		btnModal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog is shown anchored to the button that opened it, so both pickers
				// appear next to their own controls.
				dlgType.showDialog(btnModal,false);
			}
		});
		btnLength.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dlgLength.showDialog(btnLength,false);
			}
		});
	}
}
