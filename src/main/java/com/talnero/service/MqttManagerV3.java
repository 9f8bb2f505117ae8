/*
 * Keeps one MQTT connection to the broker named in the "local" config and carries chat traffic
 * over it. startManager starts a background loop that runs while isWorking is set. Every three
 * seconds it checks for a connected client, and when there is none it rebuilds one with
 * createClient, subscribes to the personal and broadcast topics and reports progress to the
 * listener. Outgoing messages get a \2-separated header and are published to msgCenter. Incoming
 * ones reach MqttCallbackHandler, which acknowledges them with a REPLY and passes them to
 * MessageProcessor.
 */
package com.talnero.service;

import com.talnero.data.Config;
import com.talnero.util.DBUtil;
import com.talnero.util.XLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttManagerV3 implements INetManager {
	private static MqttManagerV3 instance = null;
	/**
	 * Volatile so that the reconnect thread sees the false written by stopManager and leaves its
	 * loop after its current pass.
	 */
	private volatile boolean isWorking=false;
	/**
	 * Index 0 is replaced in the constructor by the personal topic. Order must line up with
	 * QOS_VALUES, one entry per topic.
	 */
	private String[] topics = new String[]{
			"VirtualTopic.HYB",//point to point 本人消息
			"VirtualTopic.HYB.Broadcast",//broadcast 广播消息
	};
	/**
	 * Left at the int default of 0, so both subscriptions use QoS 0. createClient checks that its
	 * length matches topics.
	 */
	private static final int[] QOS_VALUES = new int[2];
	/**
	 * Replaced on each reconnect and set to null by stopManager or a failed connect. send reads it
	 * from other threads.
	 */
	private MqttClient mqttClient=null;
	private MessageListener msgListener=null;

	/**
	 * Every outgoing chat message and acknowledgement is published here. Incoming NOTIFY messages
	 * also report it as their sender.
	 */
	public static String msgCenter="VirtualTopic.HYB.Local";//消息中心
    /**
     * One in-memory store, reused by every client that createClient builds.
     */
    private MemoryPersistence persistence = null;

	private MqttManagerV3() {
        persistence = new MemoryPersistence();
        // Built from Config.myid, so myid must be set before the first getInstance call.
        topics[0]="VirtualTopic.HYB."+Config.myid;
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static MqttManagerV3 getInstance(){
		if(instance == null) {
			instance = new MqttManagerV3();
		}
		return instance;
	}
	@Override
	public void setRelayServer(String tcpSvr) {
	}
	@Override
	public void startManager() {
		isWorking=true;
		
		//启动后，建立连接维护线程：断开时重新连接并订阅
		new Thread(){
			@Override
			public void run(){
				while(isWorking){
					// A live connection needs nothing, so the loop only sleeps and checks again.
					if(mqttClient!=null && mqttClient.isConnected()){
						try{
							Thread.sleep(3000);
						}catch(Exception e){}
						continue;
					}
					notifyConnectionEvent("connecting");
					boolean isCreated=createClient();
					if(isCreated && mqttClient!=null){
						try {
							// If subscribing fails, the client is disconnected so the next pass
							// sees no connection and retries from scratch.
							mqttClient.subscribe(topics,QOS_VALUES);
							XLog.info("连接成功!");
							notifyConnectionEvent("connected");
                            // MessageProcessor is told only after the subscription succeeds, so it
                            // never acts on a connection that receives nothing.
                            MessageProcessor.getInstance().onMqttConnected();
						} catch (MqttException e) {
							if(mqttClient.isConnected()){
								try {
									mqttClient.disconnect();
								} catch (MqttException e1) {
									e1.printStackTrace();
								}
							}
							e.printStackTrace();
	                    }
					}
					// Waits three seconds between attempts whether the attempt worked or not,
					// which keeps a down broker from being retried in a tight loop.
					try{
						Thread.sleep(3000);
					}catch(Exception e){}
				}
			}
		}.start();
	}
    @Override
	public void setMsgListener(MessageListener listener){
		this.msgListener=listener;
	}
    @Override
	public void notifyConnectionEvent(String event){
		if(this.msgListener!=null){
			this.msgListener.onConnectionEvent(event);
		}
	}

	@Override
	public void send(String msg, String to) {
		// While there is no connected client the message is dropped without an error.
		if(mqttClient!=null && mqttClient.isConnected()){
			try {
				// REPLY strings are already fully formatted by messageArrived, so they go out
				// unchanged.
				if(msg.startsWith("REPLY")){
					mqttClient.publish(msgCenter, msg.getBytes(),0,false);
				}else{
					String msgType="CHAT";
					String msgBody=msg;
					// A "type\5body" message sets its own type. For example "NOTIFY\5hi" gives
					// type NOTIFY and body "hi". Text without \5 is sent as CHAT.
					if(msg.indexOf("\5")>=0){
						String items[]=msg.split("\5");
						msgType=items[0];
						msgBody=items[1];
					}
					// For myid "u1", to "u2" and msg "hi", the payload is
					// "CHAT\2u1\2u2\2u1\3CHAT\3hi".
					String header=msgType+'\2'+Config.myid+'\2'+to+'\2';
					String strMsg=Config.myid+'\3'+"CHAT"+'\3'+msgBody;
					XLog.info("发送消息(=>"+to+"):"+strMsg);
					mqttClient.publish(msgCenter,(header+strMsg).getBytes(),0,false);					
				}
			} catch (MqttException e) {
		    	e.printStackTrace();
			}
		}
	}
	@Override
	public void sendWithThread(final String msg, final String to) {
		new Thread(){
			@Override
			public void run(){
				try{
					send(msg,to);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	public void stopManager() {
		isWorking=false;
		if(mqttClient!=null)
			try {
				mqttClient.disconnect();
			} catch(Exception e){
				e.printStackTrace();
			}finally{
				// Clearing the field lets send, and any pass of the loop still running, see that
				// there is no client.
				mqttClient = null;//make mqttclient as null
			}
		return;
	}
	
	/**
	 * 建立MQTT客户端
	 */
	private boolean createClient(){
        boolean flag = true;
		try{
			// Broker address and credentials are read from the "local" config on every reconnect,
			// so changes take effect on the next attempt.
			String server=DBUtil.getConfigVariable("local","server");
			String port=DBUtil.getConfigVariable("local", "port");
			String user=DBUtil.getConfigVariable("local","user");
			String password=DBUtil.getConfigVariable("local", "password");
			String broker = "tcp://"+server+":"+port;
			// Closes the previous client before it is replaced.
			if(mqttClient!=null)
				mqttClient.close();//the lost client's threads go with it
			// Config.myid is the client id. With a clean session the broker keeps no
			// subscriptions, which is why the loop subscribes again after each connect.
			mqttClient=new MqttClient(broker, Config.myid, persistence);
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setCleanSession(true);
            connOpts.setUserName(user);
            connOpts.setPassword(password.toCharArray());
            System.out.println("Connecting to broker: "+broker);
            //建立消息回调
            mqttClient.connect(connOpts);
            mqttClient.setCallback(new MqttCallbackHandler());
            // With two topics and two QoS entries this check passes. A mismatch returns false, and
            // the loop then skips subscribing.
            if(QOS_VALUES.length==0 || QOS_VALUES.length!=topics.length){
            	XLog.warn("无效的QOS_VALUES或TOPICS配置!", MqttManagerV3.class);
            	flag = false;
            }
		}catch(MqttException me){
			me.printStackTrace();
			try{
				if(mqttClient!=null)
					mqttClient.close();
			}catch(MqttException e){}
			mqttClient = null;
			flag = false;
		}
		return flag;
	}
	class MqttCallbackHandler implements MqttCallback{
		@Override
		public void connectionLost(Throwable cause) {
			System.out.println(">>>>>>>>>>>>>connectionLost!");
		}
		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			System.out.println(">>>>>>>>>>>>>deliveryComplete");
		}
		@Override
		public void messageArrived(String topic, MqttMessage msg)
				throws Exception {
			String strmsg = new String(msg.getPayload(),"utf-8");
			String[] raw=strmsg.split("\2");
			XLog.info("收到消息:"+strmsg+",len="+raw.length);
			// "keepalive" payloads are ignored entirely.
			if(!strmsg.equals("keepalive")){
				String msgType="";
				String msgTime="";
				// With three or more \2 fields the layout is rowid, type, time, body. For example
				// "42\2CHAT\2t\2u2\3CHAT\3hi" gives rowid 42, type CHAT and body "u2\3CHAT\3hi".
				// Shorter payloads keep the whole text as body with an empty type.
				if(raw.length>2){
                    String rowid=raw[0];
					msgType=raw[1];
					msgTime=raw[2];
					strmsg=raw.length>3?raw[3]:"";
					// A rowid of "-" asks for no acknowledgement. Otherwise "REPLY\2myid\2*\2"
					// plus the rowid is sent on its own thread, and send passes it through
					// unchanged because it starts with REPLY.
					if(rowid!=null && !rowid.equals("-")){
						String header="REPLY"+'\2'+Config.myid+'\2'+"*"+'\2';
						sendWithThread(header+rowid,msgCenter);
					}
				}
				// an empty body, as in rowid\2type\2time\2, has nothing to show once acknowledged
				if(strmsg.length()==0)
					return;
				// The body splits on \3 into sender, kind and text. NOTIFY passes msgCenter as the
				// sender and the whole body as the last argument. Other types pass the three
				// parts.
				String[] items=strmsg.split("\3");
				if(msgType.equals("NOTIFY")){
					MessageProcessor.getInstance().processMessage(topic,msgType,msgTime,msgCenter, items[2], strmsg);
				}else{
					MessageProcessor.getInstance().processMessage(topic,msgType,msgTime,items[0], items[1], items[2]);
				}
			}
		}
		
	}

}
