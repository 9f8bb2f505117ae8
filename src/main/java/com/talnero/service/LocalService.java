/*
 * An Android Service that gives MessageProcessor the application context for its broadcasts. When
 * a user id is set, it also starts the MqttManagerV3 connection with a listener that only logs
 * connection events. onDestroy stops the manager.
 */
package com.talnero.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talnero.data.Config;
import com.talnero.util.XLog;

/**
 * 推送服务: 司机登录后启动MQTT连接, 收到的消息经MessageProcessor以本地广播(ACTION)发给各界面
 */
public class LocalService extends Service {
	public static final String ACTION = "com.talnero.driver.LOCAL_MESSAGE";
	/** 只有持有此签名级权限的应用(即本应用)能发送或接收ACTION广播 */
	public static final String PERMISSION = "com.talnero.driver.permission.LOCAL_MESSAGE";
	private final IBinder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		MessageProcessor.getInstance().setContext(getApplicationContext());
		// With Config.myid null no connection starts, but broadcasts still work through the
		// context set above.
		if (Config.myid != null) {
			MqttManagerV3 manager = MqttManagerV3.getInstance();
			manager.setMsgListener(new MessageListener() {
				@Override
				public void onConnectionEvent(String event) {
					XLog.info("MQTT: " + event);
				}
			});
			manager.startManager();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		MqttManagerV3.getInstance().stopManager();
		super.onDestroy();
	}
}
