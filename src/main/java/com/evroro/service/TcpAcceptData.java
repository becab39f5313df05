/*
 * Runs as an Android service with two background threads that share static state with TcpClient,
 * TcpSendData and TcpProcessAcceptedData. The reader thread waits for a socket that TcpClient
 * opens and reads its bytes into one shared buffer. It splits them into packets with a version and
 * length header and passes each packet to processData. The keep-alive thread sends keep-alive
 * commands while registered, marks the link offline after repeated unanswered ones, and switches
 * between two saved server addresses while the socket is down. A broadcast receiver handles the
 * register, synchronize and token acknowledgements, and a Handler turns keep-alive messages 1 to 3
 * into toasts and notification 0.
 */
package com.evroro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.network.TcpClient;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.ui.EhomeUIActivity;
import com.evroro.ui.TcpSendData;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.RegisterListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class TcpAcceptData extends Service implements RegisterListener{
	private static final String TAG = "TcpAcceptData";
	private static final String LOG_TAG ="TcpAcceptData"; 
	// receive data, size 1024 bytes
	private static int acceptDataBufSize = 1024;

	// save the accepted TCP data
	private static byte[] acceptTcpData = new byte[acceptDataBufSize];

	/**
	 * Volatile because onDestroy sets it on the main thread while both loops read it; once it is
	 * true, each loop ends after its current pass.
	 */
	private volatile boolean disableThread = false;

	public static boolean isStart = false;
	
	/**
	 * The keep-alive thread adds one before each keep-alive it sends; within this class it goes
	 * back to zero only after it reaches five, and it is public so that other code can reset it.
	 */
	public static volatile byte keepAliveCount = 0;
	
	public static boolean isRegistered =false;
	private  static InputStream socketIn = null; 
	NotificationManager m_NotificationManager;
	Intent m_Intent;
	PendingIntent m_PendingIntent;
	Notification m_Notification;
	Thread keepAliveThread;
	/**
	 * Set when the link is declared lost, so that the next registered pass posts the reconnect
	 * message exactly once.
	 */
	boolean offLine =false;
	private IntentFilter mIntentFilter;
	boolean dataFlag = false;
	
	

	static{
		for (int i = 0; i < acceptDataBufSize; i++) {
			acceptTcpData[i] = 0;
		}
	}
	

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		ObbefenCallManagerAgent.Instance().registerRAListener(this);
		m_NotificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		m_Intent=new Intent(this,RegisterActivity.class);
		// Opens RegisterActivity when the user taps the offline notification built in the Handler.
		m_PendingIntent=PendingIntent.getActivity(this, 0, m_Intent, 0);
		m_Notification=new Notification();
		
		System.out.println("onCreate() TcpAcceptData");
		isStart = true;
		
		new Thread(new Runnable() {
			public void run() {
				System.out.println("TcpAcceptData tcp.accept.data.started");
				sendBroadcast(new Intent("tcp.accept.data.started"));
				
		    	// bytes of a packet that the last read cut off, kept at the buffer's start
		    	int iKeptLength = 0;
		    	// loop to receive data.
		    	do {
		    		try {
		    			// use the SSL socket when it is switched on
		    	    	if(TcpClient.getSSLSwitchStatus()){
		    	    	    // Polls every millisecond until TcpClient reports an open socket or
		    	    	    // the service is being destroyed.
		    	    	    while(!disableThread && !TcpClient.testSocketStatus()){
		    	    	    	Thread.sleep(1);
		    	    	    }
		    	    	    SSLSocket sslSocket = TcpClient.getSSLSocket();
		    	    	    socketIn = sslSocket.getInputStream();
		    	    	}
		    	    	else{  
		    	    	    while(!disableThread && !TcpClient.testSocketStatus()){	// just loop waiting for the socket to be opened.
		    				// wait for TCP socket to be opened by others.
		    	    	    	Thread.sleep(1);
		    	    	    }
		    	    	    Socket mSocket = TcpClient.getTcpSocket();
		    	    	    socketIn = mSocket.getInputStream();
		    	    	}

		    			// Appends after any kept bytes; for example, with 3 bytes kept it reads up
		    			// to 1021 more at offset 3, so the buffer never holds more than 1024
		    			// bytes.
		    			int iRevLength = socketIn.read(acceptTcpData, iKeptLength, acceptDataBufSize - iKeptLength);
		    			if (!(iRevLength == -1)) {
		    				// From here on, iRevLength counts every valid byte from the buffer's
		    				// start, kept bytes included.
		    				iRevLength += iKeptLength;
		    				iKeptLength = 0;
		    				short rawPacketsLength = 0;
		    				//if this TCP packet contained more than one
		    				//EHome packets, process each of them one by one.
		    				byte i=0;
		    				// rawPacketsLength is the offset of the first byte not yet handled;
		    				// the loop walks the buffer one packet at a time.
		    				while(rawPacketsLength != iRevLength){
		    					// Fewer than 4 bytes cannot hold the version and length fields, so
		    					// they are kept for the next read.
		    					if(iRevLength - rawPacketsLength < 4){
		    						iKeptLength = iRevLength - rawPacketsLength;
		    						break;
		    					}
		    					// Bytes 2 and 3 are a big-endian body length, so 0x01 0x2C gives
		    					// 300; HEADER_LENGTH is then added to get the whole packet size. A
		    					// size with the high bit set turns negative as a short and fails
		    					// the packetLength > 0 test below.
		    					short packetLength = (short) (((acceptTcpData[rawPacketsLength+2] << 8) & 0xFF00) | (acceptTcpData[rawPacketsLength+3]& 0xFF));
		    					packetLength = (short) (packetLength + TcpProcessAcceptedData.HEADER_LENGTH);
		    					// Bytes 0 and 1 are the protocol version, also big-endian.
		    					short protocolVersion = (short) (((acceptTcpData[rawPacketsLength]<<8) & 0xFF00) | (acceptTcpData[rawPacketsLength+1]&0xFF));
		    					// A packet is processed only when all of its bytes are already in
		    					// the buffer and its version matches.
		    					if(packetLength > 0 && packetLength <= iRevLength - rawPacketsLength && protocolVersion == TcpProcessAcceptedData.PROTOCOL_VERSION){
		    						// processData gets its own copy, so the next read into the
		    						// shared buffer cannot change the bytes it is working on.
		    						byte[] tempAcceptTcpData = new byte[packetLength];
		    						System.arraycopy(acceptTcpData, rawPacketsLength, tempAcceptTcpData, 0, packetLength);
		    						rawPacketsLength += packetLength;
		    						i++;
		    						System.out.println("Process the " + i + " packet in the same TCP package.");
		    						//process the data.
		    						TcpProcessAcceptedData.processData(tempAcceptTcpData,TcpAcceptData.this);
		    					}else{
		    						// a packet that goes on in the next read
		    						if(protocolVersion == TcpProcessAcceptedData.PROTOCOL_VERSION && packetLength > 0 && packetLength <= acceptDataBufSize){
		    							// Kept only if the whole packet could fit in the buffer;
		    							// otherwise iKeptLength stays 0 and the remaining bytes
		    							// are dropped. For example, if 1000 of 1024 bytes were
		    							// processed and the next packet is 100 long, 24 bytes are
		    							// kept.
		    							iKeptLength = iRevLength - rawPacketsLength;
		    						}
		    						break;
		    					}
		    				}
		    				// Moves the kept tail to the buffer's start for the next read; nothing
		    				// is copied when iKeptLength is 0.
		    				System.arraycopy(acceptTcpData, rawPacketsLength, acceptTcpData, 0, iKeptLength);
		    			} else {
		    				// -1 means the peer closed the stream, so any partial packet is
		    				// discarded and the loop goes back to waiting for a reopened socket.
		    				iKeptLength = 0;
		    				System.out.println("Tcp socket receive data error, close it.");
							TcpClient.closeTcpSocket();
		    			}
					} catch (Exception e) {
						// Any failure, including a read on a socket closed by another thread,
						// closes the stream and the socket and broadcasts the quit action; the
						// do-while still repeats unless disableThread is set or the thread is
						// interrupted.
						Log.e(LOG_TAG, ""+e.getMessage());
						iKeptLength = 0;
						e.printStackTrace();
						System.out.println("Tcp socket loop error.");
						try{
							if(socketIn != null){
								socketIn.close();
							}
							TcpClient.closeTcpSocket();
						}catch(IOException ee){
							System.out.println("Close Tcp socket error.");
							ee.printStackTrace();
						}
						
						//at last, finish this service.
						Intent intent = new Intent();
						intent.setAction("com.evroro.ui.tcpservicequit");
						sendBroadcast(intent);
						System.out.println("Quit Tcp socket service.");
					}
		    	}while(!disableThread && !Thread.interrupted());
			}
		}).start();
		
		// The acknowledgement receiver is registered before the keep-alive thread can send
		// anything.
		detectRegAck();
		keepAliveThread=new Thread(new Runnable() {
			public void run() {
				// A saved register flag of "1" shows the offline notification at once; the
				// reconnect message cancels it later.
				if("1".equals(FileUtils.getIniKey("register"))){
					Message m=new Message();
					m.what=3;
					handler.sendMessage(m);
				}
				while(!disableThread){
					if(TcpClient.testSocketStatus()){
						if(isRegistered){
							
							if(offLine){
								Log.i("tst", "EHome Reconnected");
								Message m=new Message();
								m.what=2;
								handler.sendMessage(m);
								offLine=false;
							}
							
							// The count rises before each send and is checked after a 4-second
							// sleep. If nothing resets it in between, the fifth pass, about 20
							// seconds, marks the link offline, posts message 1 and closes the
							// socket.
							keepAliveCount++;
							TcpSendData.sendKeepAliveCmd();
							Log.i("TCP_socket", "Keep alive thread running, socket connect.");
							try {
								Thread.sleep(4000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(keepAliveCount >= 5){
								offLine = true;
								Log.i("tst", "EHome Disonnected");
								Message m=new Message();
								m.what=1;
								handler.sendMessage(m);
								keepAliveCount=0;
								TcpClient.closeTcpSocket();
							}
							
						}else{
							try {
								Thread.sleep(4000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Log.i("TCP_socket", "Wait for connect.");
							// an account saved since the gateway refused the last one registers now
							if(!isRegistered && "1".equals(FileUtils.getIniKey("register"))){
								TcpClient.write(TcpSendData.registerFrame());
							}
						}


					}else{
						Log.i("TCP_socket", "Keep alive thread running, socket disconnect.");
						if("1".equals(FileUtils.getIniKey("register"))){
							String ip1=FileUtils.getIniKey("serveraddress");
							String ip2=FileUtils.getIniKey("serveraddress2");
							// Alternates servers: from serveraddress it moves to serveraddress2
							// only if that is non-empty, and from any other address it moves back
							// to serveraddress. initCallConfig is always given serveraddress.
							if(TcpClient.serverIPAddress.equalsIgnoreCase(ip1)){
								if(!ip2.equalsIgnoreCase("")){
									TcpClient.serverIPAddress=ip2;
									
								}
							}else{
								TcpClient.serverIPAddress=ip1;
							}
							RegisterActivity.initCallConfig(FileUtils.getIniKey("phonenum"), FileUtils.getIniKey("registerpassword"), FileUtils.getIniKey("serveraddress"), RegisterActivity.getLocalIpAddress());
							System.out.print("--------------current TcpClient.serverIPAddress::###"+TcpClient.serverIPAddress);
						}
						try {
							// Waits 5 seconds between reconnect checks.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
					}
				}
				
			}
		});
		keepAliveThread.start();
	}
	// listen for the register and synchronize acknowledgements
	public  void detectRegAck(){
		mIntentFilter=new IntentFilter();
		mIntentFilter.addAction("20480");
		mIntentFilter.addAction("20503");
		mIntentFilter.addAction("20496");
		mReceiver = new BroadcastReceiver() {
			
			public void onReceive(Context context, Intent intent) {
			// Holds the result extra of the latest broadcast, false when the extra is absent.
			TcpAcceptData.this.dataFlag= intent.getBooleanExtra("result", false);
			String action  = intent.getAction();
			// Register acknowledgement; on success it clears the offline notification, reloads the
			// call configuration and requests device sync and Z-Wave authentication info.
			if(action.equalsIgnoreCase("20480")){
				if(TcpAcceptData.this.dataFlag){
						m_NotificationManager.cancel(0);
						TcpSendData.sendKeepAliveCmd();
						if("1".equals(FileUtils.getIniKey("register"))){
							String user = FileUtils.getIniKey("phonenum");
							String pwd = FileUtils.getIniKey("registerpassword");
							String serverIp = FileUtils.getIniKey("serveraddress");
							String localIp = RegisterActivity.getLocalIpAddress();
							RegisterActivity.phonenum=FileUtils.getIniKey("phonenum2");
							RegisterActivity.outboudproxy = FileUtils.getIniKey("outboudproxy");
							RegisterActivity.initCallConfig(user, pwd, serverIp, localIp);
							TcpSendData.sendSynchronizeDeviceCmd();
							TcpSendData.sendGetZWaveAuthenticationInfoCmd();
							boolean getToken = EhomeUIActivity.getToken;
						}
						
					
				}else{
					
					// For failure reason 2, the saved register flag is cleared, which stops the
					// keep-alive thread from re-registering, and the user is sent back to
					// RegisterActivity. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
					// started from a service.
					if(TcpProcessAcceptedData.registerFailReason==2){
						FileUtils.setIniKey("register", "0");
						Intent it = new Intent();
						it.setClass(TcpAcceptData.this, RegisterActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
					}
				}
			} else if (action.equals("20503")){
				Log.i(TAG,"get ACK_IDP_TO_MFCB_SYNCHRONIZE_DEVICE action");
				EhomeActivity.getIDP();
				EhomeActivity.getODP();
				EhomeActivity.getSMP();
	
			}  
			else if ("20496".equals(action)){
				boolean res=intent.getBooleanExtra("result", false);
				// A successful result counts only when processData has also set tokenStatus; a
				// failed one clears getToken and opens EhomeActivity.
				if (res==true && TcpProcessAcceptedData.tokenStatus){
					Log.i(TAG,"get token success");
					EhomeUIActivity.getToken = true;
				}
				if (res==false){
					Log.i(TAG,"get token fail");
					EhomeUIActivity.getToken= false;
					Intent it = new Intent();
					it.setClass(TcpAcceptData.this, EhomeActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				}
			}
				
			}
		};
		registerReceiver(mReceiver, mIntentFilter);
	}


	/**
	 * Only logs a successful SIP registration; nothing else reacts to it here.
	 */
	public void onRegistrationStateChanged(int line, int regid,int success) {
		if(1==success)
		{
		Log.d(LOG_TAG, "SIP register success,set device type");
		}
		
	}
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	public void onDestroy() {
		try {
			// Exceptions from unregistering are caught and printed, so the threads are still
			// stopped and the socket still closed below.
			unregisterReceiver(mReceiver);
			ObbefenCallManagerAgent.Instance().unregisterRAListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		// Stops both loops; closing the socket makes a read that is blocked in the reader thread
		// fail, so that thread can notice the flag.
		disableThread = true;
		TcpClient.closeTcpSocket();
		isStart = false;
		System.out.println("Destroy Tcp accept data service");
	}
	/**
	 * Created with the service on the main thread, so the background threads post messages here
	 * instead of touching toasts and notifications directly. Message 1 shows the offline toast and
	 * notification, 2 shows the online toast and cancels it, and 3 shows only the notification.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
	
				case 1:
					
					hint("EHome " +getString(R.string.offline_title));
					m_Notification.icon=R.drawable.ehome_offline;
					m_Notification.tickerText="Ehome4.0  "+getString(R.string.offline_title);
					m_Notification.defaults=Notification.DEFAULT_LIGHTS;
					m_Notification.setLatestEventInfo(TcpAcceptData.this, "EHome4.0", "Ehome4.0 off line",m_PendingIntent);
					m_NotificationManager.notify(0, m_Notification);
					
					break;
				case 2:
					hint("EHome "+getString(R.string.online_title));
					m_NotificationManager.cancel(0);
					break;
				case 3:
					m_Notification.icon=R.drawable.ehome_offline;
					m_Notification.tickerText="Ehome4.0  "+getString(R.string.offline_title);
					m_Notification.defaults=Notification.DEFAULT_LIGHTS;
					m_Notification.setLatestEventInfo(TcpAcceptData.this, "EHome4.0", "Ehome4.0 off line",m_PendingIntent);
					m_NotificationManager.notify(0, m_Notification);
					break;
				
			}
		}
	};
	
	public void  	hint(String s){
		
		Toast.makeText(TcpAcceptData.this,s, Toast.LENGTH_LONG).show();
		
	}
	
	
	/**
	 * Created in detectRegAck and unregistered in onDestroy.
	 */
	BroadcastReceiver mReceiver; 

}
