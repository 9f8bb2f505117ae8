/*
 * Hosts the main screen: it builds a fixed, ordered list of five sub-modules, initializes some of
 * them at once, and forwards activity results, resumes and teardown to every module. After a
 * 1.5-second delay it binds LocalService through the shared Config.connection. It takes a single
 * network location fix and stores the converted coordinates. It also checks for updates on a
 * background thread.
 */
package com.talnero.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.talnero.data.Config;
import com.talnero.modules.ContactModule;
import com.talnero.modules.ISubModule;
import com.talnero.modules.MainModule;
import com.talnero.modules.MySourceModule;
import com.talnero.modules.PersonalModule;
import com.talnero.modules.TodaySourceModule;
import com.talnero.service.LocalService;
import com.talnero.util.MyAMapUtil;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;
import com.talnero.util.UpdateManager;
import com.talnero.util.XLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
	protected LocationManager locationManager;
	protected LocationListener locationListener;
	private UpdateManager mUpdateManager;
	/**
	 * Positions in this list are module ids: onCreate and initModules address modules by index, so
	 * reordering the adds changes which module each id means.
	 */
	public ArrayList<ISubModule> modules=new ArrayList<ISubModule>();
	/**
	 * Nanosecond timestamp of the last back press that showed the exit prompt; onBackPressed
	 * compares against it.
	 */
	private long timeLastPressed=0;
	private MyAMapUtil amapUtil=new MyAMapUtil();
	/**
	 * Counts location callbacks; only the callback seen while this is 0 is processed, so later
	 * fixes are just logged.
	 */
	private int locateTimes=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//add the modules
		modules.add(new MainModule());
		modules.add(new MySourceModule());
		modules.add(new TodaySourceModule());
		modules.add(new ContactModule());
		modules.add(new PersonalModule());
		// Only indices 0, 1 and 3 are initialized here; modules 2 and 4 stay uninitialized until
		// initModules is called with their index.
		modules.get(0).initModule(this);
		modules.get(1).initModule(this);
		modules.get(3).initModule(this);
		
		//地图初始化
		amapUtil.initUtil(this);
        // Binding runs 1.5 s after creation, so the screen may already be finishing; the
        // isDestroyed check skips binding in that case.
        new Handler().postDelayed(new Runnable(){
            public void run() {
            	XLog.warn("启动服务...",MainActivity.class);
    			Intent intent=new Intent(MainActivity.this,LocalService.class);
    			//bind service, unless the screen is already gone
    			if(!isDestroyed())
    				MainActivity.this.bindService(intent, Config.connection, Context.BIND_AUTO_CREATE);
            }
            
        }, 1500);

		initLocation2();
		mUpdateManager = new UpdateManager(this);
		// checkUpdateInfo runs on its own thread so onCreate does not wait for it.
		new Thread(new Runnable(){
			public void run(){
				mUpdateManager.checkUpdateInfo();
			}
		}).start();
		XLog.info("应用签名:"+Helper.getHA1(this));
	}

	/**
	 * moduleId is a list index (0 to 4); any other value makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public void initModules(int moduleId){
		modules.get(moduleId).initModule(this);
	}
	/**
	 * 所有的子模块引用根据各自的需要进行改写
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Every module sees every result, so each module must itself ignore request codes that are
		// not its own.
		for(ISubModule m:modules){
			m.handleResult(requestCode, resultCode, data);
		}
	}
	//使用network获取位置信息
	private void initLocation2(){
		//获取地理位置管理器  
        locationManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);  
        //监听网络位置变化
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
	}
	
	@Override
	public void onBackPressed() {
		//获取当前纳秒
		long	curTime=System.nanoTime();
		long	diff=curTime-timeLastPressed;
		// toSeconds truncates, so a gap of 3.9 s counts as 3 and exits, while 4.2 s counts as 4
		// and shows the prompt again.
		if(TimeUnit.NANOSECONDS.toSeconds(diff)>3){
			Toast.makeText(getApplicationContext(), "再按一次退出应用.", 1500).show();
			timeLastPressed=System.nanoTime();
		}else{
			finish();
		}
	}
	
	/**
	 * 在本模块获得焦点的时候
	 */
	@Override
	protected void onResume() {
		super.onResume();
		for(ISubModule m:modules){
			m.onResume();
		}
	}
	
	@Override
	protected void onDestroy(){
		XLog.warn("Destroy me!!",getClass());
		//清理当前
		for(ISubModule m:modules){
			m.unloadModule();
		}
		// Stops the network listener in case no fix arrived before the screen closed.
		locationManager.removeUpdates(myLocationListener);
		//解绑服务
		try{
			// unbindService throws when the connection was never bound, for example when the
			// screen closed before the delayed bind ran, so the failure is only logged.
			this.unbindService(Config.connection);
		}catch(Exception ex){
			XLog.error(ex.toString(), MainActivity.class);
		}
		super.onDestroy();
	}
	public void notifyCancel(){
		
	}
	private LocationListener myLocationListener=new LocationListener(){
		@Override
		public void onLocationChanged(Location location){
			XLog.info("GET LOCATION:("+locateTimes+")$$$lon=="+location.getLongitude()+",lat="+location.getLatitude());
			// Updates are removed before the conversion, so a failure in the steps below still
			// ends listening after the first fix.
			if(locateTimes==0){
				try{
	            	//取消监听
	            	locationManager.removeUpdates(myLocationListener);
	            	//转化坐标
	            	Map<String,Double> ret=Config.wgs2gcj.transform(location.getLongitude(), location.getLatitude());
	            	// LatLonPoint takes latitude first, so the map values are read in the order
	            	// lat, then lon.
	            	LatLonPoint llPoint=new LatLonPoint(ret.get("lat"),ret.get("lon"));
	    			DBUtil.putConfigVariable("location", "lon", String.valueOf(llPoint.getLongitude()));
	    			DBUtil.putConfigVariable("location", "lat", String.valueOf(llPoint.getLatitude()));
	    			Config.myLocationPoint=llPoint;
	            	//刷新地理位置
	            	amapUtil.getAddress(llPoint);
				}catch(Exception ex){
	            	ex.printStackTrace();
				}
			}
			//每次有效坐标自增1
			locateTimes++;
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		} 
		@Override
		public void onStatusChanged(String provider,int status,Bundle extras) {
		}
	};

}
