/*
 * Drives the monitor screen, with two ODP door buttons, a building button and one button per IP,
 * DVR or NVR camera. Outside demo mode, onCreate registers a receiver for device replies and sends
 * a synchronize command and a BOD number query. A successful sync reply reaches initHomegate
 * through the handler; initHomegate sets door-button visibility and listeners, then starts
 * queryForNetCameras. That sends the camera query on an AsyncTask and arms a timeout that hides
 * the dialog about ten seconds later and reports failure if dataFlag is still false. A successful
 * camera reply builds cameraInfo and the camera buttons, whose view ids index cameraInfo on click.
 * All device data comes from static fields of TcpProcessAcceptedData.
 */
package com.evroro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.utils.Constant;
import com.evroro.utils.DataConversion;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.InCallScreen;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks only for the generated camera buttons; the home and door buttons get their own
 * anonymous listeners.
 */
public class Monitor extends Activity implements View.OnClickListener{
	ProgressDialog m_pDialog;
    private Button currentModel;
	//initial width
	final int WIDTH480 = 96;
	final int WIDTH792 = 160;
	final int WIDTH800 = 160;
	final int WIDTH1024 = 204;
	/**
	 * For a width not listed in onCreate's switch, netCamWidth stays 0, so camera buttons get
	 * width 0.
	 */
	int pixWidth = 0;
	int netCamWidth = 0;

	LinearLayout.LayoutParams lp;

	LinearLayout netcamlayout;
	RelativeLayout ll;
	Button[] monitor_cam = null;
	Button monitor_homegate;
	Button monitor_homegate2;
	Button monitor_building;
	TextView title;
	Button home;
	Button back;
	/**
	 * Total of IP, DVR and NVR cameras from the last camera reply, and the length of monitor_cam.
	 */
	int max_camera = 0;
	String[]	IpCameraIp;
	String[]	IpCameraName;
	String[]	DvrCameraIp;
	String[]	DvrCameraName;
	String[]	NvrCameraIp;
	String[]	NvrCameraName;
	String []odpName;
	/**
	 * One row per camera holding name, ip, id, adminName and adminPassword; only IP camera rows
	 * fill the last two columns.
	 */
	String[][] cameraInfo;
	/**
	 * Running write position into cameraInfo while initNetCameras fills it; reset to 0 once the
	 * rows are written.
	 */
	int countIndex=0;
	/*the following two variables will be used in the visual intercom function*/
	String[] odpNumber=new String[2];			/*the number array of ODPs.*/
	String bodNumber="";						/*the number of BOD.*/
	/**
	 * Public statics set by the door-button listeners just before Monitor_homegate is started,
	 * where other classes can read them.
	 */
	public static byte currentODPId;			/*which ODP is being called*/
	public static byte doorType;				/*front door or back door*/
	public static String[][] odpDetails=new String[2][4];         /*front door details and back door details*/
	public static int		 doorIndex;			/*index of the door being called*/
	/*to indicate the application is connecting a call*/
	public static boolean IDPcallODP=false;
	public static boolean BODcall=false;
	private IntentFilter mIntentFilter;
	BroadcastReceiver mReceiver;
	MyTask tast;
	/**
	 * Overwritten with the "result" extra of every broadcast the receiver gets, whatever the
	 * action, so it always holds the most recent reply's outcome.
	 */
	boolean dataFlag = false;
	boolean synDone = false;
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitor);
		currentModel = (Button) findViewById(R.id.home_outsecurity);
		setCurrentMode();
		
    	//get the resolution
    	DisplayMetrics displaysMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
    	pixWidth = displaysMetrics.widthPixels;
    	// Example: a 800-pixel-wide display gives WIDTH800, 160; 854 maps to the literal 160.
    	switch(pixWidth)
    	{
    		case 480:netCamWidth = WIDTH480;break;
    		case 792:netCamWidth = WIDTH792;break;
    		case 800:netCamWidth = WIDTH800;break;
    		case 854:netCamWidth = 160;break;
    		case 1024:netCamWidth = WIDTH1024;break;
    	}
		ll = (RelativeLayout) findViewById(R.id.ll);
		
		
		monitor_homegate = (Button)findViewById(R.id.monitor_homegate);
		monitor_homegate2 = (Button)findViewById(R.id.monitor_homegate2);
		monitor_building = (Button)findViewById(R.id.monitor_building);
		home = (Button)findViewById(R.id.monitor_home);
		title = (TextView)findViewById(R.id.monitor_title);	
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Demo mode shows all three door buttons and four placeholder camera buttons, then returns
		// before any receiver, dialog or network command is set up.
		if(RegisterActivity.isdemo)
		{
			monitor_homegate.setVisibility(View.VISIBLE);
			monitor_homegate2.setVisibility(View.VISIBLE);
			monitor_building.setVisibility(View.VISIBLE);
			netcamlayout = new LinearLayout(this);
			// The LinearLayout built on the previous line is replaced at once by the layout from
			// the view tree, which is the one that receives the buttons.
			netcamlayout = (LinearLayout)findViewById(R.id.netcamlayout);
			lp = new LinearLayout.LayoutParams(200,netCamWidth);
			monitor_cam = new Button[4];
			for (int i = 0; i < 4; i++){
			   monitor_cam[i] = new Button(this);
			   monitor_cam[i].setWidth(netCamWidth);
			   netcamlayout.addView(monitor_cam[i]);	
			   monitor_cam[i].setText("Camera "+(i+1));
			}
			
			monitor_homegate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(Monitor.this, Monitor_homegate.class);
					startActivity(intent);	
				}
			});
			
			monitor_homegate2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(Monitor.this, Monitor_homegate.class);
					startActivity(intent);	
				}
			});
			
			monitor_building.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(Monitor.this, Monitor_homegate.class);
					startActivity(intent);	
				}
			});
			return;
		}		
		/*registered the BroadcastReceiver for synchronized device.*/
		mIntentFilter = new IntentFilter();
        // The receiver matches these action strings exactly, comparing case-insensitively; they
        // name reply types, and each branch below handles one.
        mIntentFilter.addAction("20497");
        mIntentFilter.addAction("-28670");
        mIntentFilter.addAction("20482");
        mIntentFilter.addAction("20503");
        mIntentFilter.addAction("28678");
        mReceiver = new BroadcastReceiver()
        {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				// Read before the action is checked, so update() and initNetCameras see the
				// outcome of whichever reply came last.
				dataFlag = intent.getBooleanExtra("result", false);
				
				String action = intent.getAction();
				if(action.equalsIgnoreCase("20497")){	
					Log.i("tt", "start query door status");
					if(dataFlag)
					{					
					// Camera reply: on success the door status of the first ODP is queried, the
					// dialog hidden and the camera buttons rebuilt; on failure only the dialog is
					// hidden.
					TcpSendData.sendQueryDoorCmd(TcpProcessAcceptedData.ODPId[0]);// after accepting the data send this
					m_pDialog.hide();
					initNetCameras();
					}else
					{
						m_pDialog.hide();
					}
				}
				
				if(action.equalsIgnoreCase("-28670")){	
					
					Log.i("tt", "update model in Monitor");
					if(dataFlag)
					{
					// Security-mode update: the mode label is refreshed only when the reply
					// reports success.
					setCurrentMode();
					}
					

				}
				if(action.equalsIgnoreCase("20482")){
					
					/*when the application send the query about ODP, this BroadcastReceiver will received the response*/
					if(dataFlag){
						Log.i("tt", "receive query door status: true");
					}else
					{
						Log.i("tt", "revceive query door status: false");
					}
				}
				if(action.equalsIgnoreCase("28678") && dataFlag){
					// The building button becomes visible only after the BOD number reply succeeds
					// and its bytes are converted.
					bodNumber = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.BODNumber, 0);
					monitor_building.setVisibility(View.VISIBLE);
				}
				if(action.equalsIgnoreCase("20503")){
					if(dataFlag){
						Log.i("tt", "syn suc");
						// Sync success is handed to the handler as message 2 so that initHomegate
						// runs later through the handler rather than inside onReceive.
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}else{
						hint("Device synchronization failed");
						Log.i("tt", "syn failure");
					}
				}
			}        	
        };
        registerReceiver(mReceiver, mIntentFilter);
		
		// Built here but shown only by queryForNetCameras; it cannot be dismissed by the user, so
		// only update(), the camera reply or onDestroy close it.
		m_pDialog = new ProgressDialog(Monitor.this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle(getString(R.string.monitor_dialog_title));
		m_pDialog.setMessage(getString(R.string.monitor_dialog_message));
		m_pDialog.setCancelable(false);
		
		/*send synchronization device command*/
		TcpSendData.sendSynchronizeDeviceCmd();
		TcpSendData.sendQueryBodNumCmd();
		
	}
	private void swith(int i) {
		
	}
	/**
	 * Created as a field, so it belongs to the thread that builds the activity and its messages
	 * run there: 1 is the camera-query timeout, 2 is a finished sync.
	 */
	Handler handler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
				case 1:update();break;
				case 2:initHomegate();break;
			}
		};
	};	
	
	
	public void initHomegate(){
		/*get the odp numbers.*/
		try{
			// Cleared first so that if a conversion throws, the entry is left null instead of
			// keeping an old number; the catch ignores the error.
			odpNumber[0]=null;
			odpNumber[1]=null;
			this.odpNumber[0]=DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPNumber[0], 0);
			this.odpNumber[1]=DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPNumber[1], 0);
		}catch(Exception e){
		}
		// An ODP of type 1 controls monitor_homegate and type 2 controls monitor_homegate2; each
		// is shown only when its register status is 1. Any ODPNum other than 0, 1 or 2 leaves all
		// three buttons unchanged.
		if(TcpProcessAcceptedData.ODPNum == 0){
			monitor_homegate.setVisibility(View.INVISIBLE);
			monitor_homegate2.setVisibility(View.INVISIBLE);
			if(bodNumber == null || bodNumber == ""){
				monitor_building.setVisibility(View.INVISIBLE);
			}else{
				monitor_building.setVisibility(View.VISIBLE);
			}
		}
		else if(TcpProcessAcceptedData.ODPNum == 1){
			byte odpType = TcpProcessAcceptedData.ODPType[0];
			if(odpType == 1){
				if(TcpProcessAcceptedData.ODPRegisterStatus[0] == 1)
					monitor_homegate.setVisibility(View.VISIBLE);
				else
					monitor_homegate.setVisibility(View.INVISIBLE);
				monitor_homegate2.setVisibility(View.INVISIBLE);
				if(bodNumber == null || bodNumber == ""){
					monitor_building.setVisibility(View.INVISIBLE);
				}else{
					monitor_building.setVisibility(View.VISIBLE);
				}
			}
			if(odpType == 2){
				monitor_homegate.setVisibility(View.INVISIBLE);
				if(TcpProcessAcceptedData.ODPRegisterStatus[0] == 1)
					monitor_homegate2.setVisibility(View.VISIBLE);
				else
					monitor_homegate2.setVisibility(View.INVISIBLE);
				if(bodNumber == null || bodNumber == ""){
					monitor_building.setVisibility(View.INVISIBLE);
				}else{
					monitor_building.setVisibility(View.VISIBLE);
				}
			}
		}else if( TcpProcessAcceptedData.ODPNum == 2){
			// With two ODPs each slot is checked on its own, so two ODPs of the same type both
			// write the same button and the second slot's status wins.
			byte firstOdpType = TcpProcessAcceptedData.ODPType[0];
			if(firstOdpType == 1){
				if(TcpProcessAcceptedData.ODPRegisterStatus[0] == 1)
					monitor_homegate.setVisibility(View.VISIBLE);
				else
					monitor_homegate.setVisibility(View.INVISIBLE);
			}
			else if(firstOdpType == 2){
				if(TcpProcessAcceptedData.ODPRegisterStatus[0] == 1)
					monitor_homegate2.setVisibility(View.VISIBLE);
				else
					monitor_homegate2.setVisibility(View.INVISIBLE);
			}
			byte secondOdpType = TcpProcessAcceptedData.ODPType[1];
			if(secondOdpType == 2){
				if(TcpProcessAcceptedData.ODPRegisterStatus[1] == 1)
					monitor_homegate2.setVisibility(View.VISIBLE);
				else
					monitor_homegate2.setVisibility(View.INVISIBLE);
			}
			else if(secondOdpType == 1){
				if(TcpProcessAcceptedData.ODPRegisterStatus[1] == 1)
					monitor_homegate.setVisibility(View.VISIBLE);
				else
					monitor_homegate.setVisibility(View.INVISIBLE);
					
			}
			if(bodNumber == null || bodNumber == ""){
				monitor_building.setVisibility(View.INVISIBLE);
			}else{
				monitor_building.setVisibility(View.VISIBLE);
			}
			Log.i("key", "Two ODPs exist");
		}
		
		// Listeners are attached on every initHomegate call, replacing the previous ones on the
		// same buttons.
		monitor_homegate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				IDPcallODP=true;
				Monitor_homegate.firstMute=false;
				String callNum="";
				
					// Picks the type-1 ODP. Example with ODPNum 2 and ODPType {2,1}: doorType
					// starts as 2, so doorIndex becomes 1, doorType becomes 1 and odpNumber[1] is
					// dialed.
					currentODPId=1;
					doorType=TcpProcessAcceptedData.ODPType[0];
					// With a single ODP, index 0 and its number are used whatever its type.
					if(TcpProcessAcceptedData.ODPNum==1){
						doorIndex=0;
						callNum=odpNumber[0];
					}else if(TcpProcessAcceptedData.ODPNum==2){						
						if(doorType==1){
							doorIndex=0;
								Log.i("key","f-d1: currentODPId="+currentODPId);
								callNum=odpNumber[0];
							}else if(doorType==2){
								doorIndex=1;
								doorType=TcpProcessAcceptedData.ODPType[1];
								Log.i("key","f-d2: currentODPId="+currentODPId);
								callNum=odpNumber[1];
							}			
					}
					
				
				
				Log.i("tt", "Monitor: doorIndex="+doorIndex);
				
				Intent intent = new Intent();
				intent.putExtra(InCallScreen.CALL_TYPE, InCallScreen.OUTGOINGCALL);
				intent.putExtra(InCallScreen.NUMBER, callNum);
				intent.setClass(Monitor.this, Monitor_homegate.class);
				startActivity(intent);	
				System.out.println("**********************Monitor:---------->front gate");
			}
		});
		
		monitor_homegate2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				IDPcallODP=true;
				Monitor_homegate.firstMute=false;
				String callNum="";
				// Mirror of the front-gate logic for the type-2 ODP. Example with ODPType {1,2}:
				// doorType starts as 1, so doorIndex becomes 1, doorType becomes 2 and
				// odpNumber[1] is dialed.
				doorType=TcpProcessAcceptedData.ODPType[0];
				
					currentODPId=2;
					if(TcpProcessAcceptedData.ODPNum==1){
						doorIndex=0;
						callNum=odpNumber[0];
					}else if(TcpProcessAcceptedData.ODPNum==2){
							if(doorType==2){
								doorIndex=0;
								Log.i("key","b-d2: currentODPId="+currentODPId);
								callNum=odpNumber[0];
							}
							else if(doorType==1){
								doorIndex=1;
								doorType=TcpProcessAcceptedData.ODPType[1];
								Log.i("key","b-d1:currentODPId="+currentODPId);
								callNum=odpNumber[1];
							}			
					}
					
				
				
				Log.i("tt", "Monitor: doorIndex="+doorIndex);
				
				Intent intent = new Intent();
				intent.putExtra(InCallScreen.CALL_TYPE, InCallScreen.OUTGOINGCALL);
				intent.putExtra(InCallScreen.NUMBER, callNum);
				intent.setClass(Monitor.this, Monitor_homegate.class);
				startActivity(intent);	
				System.out.println("**********************Monitor:---------->back door");
			}
		});
		
		monitor_building.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				IDPcallODP=true;
				// Sets BODcall as well as IDPcallODP and dials bodNumber, which stays empty until
				// the BOD number reply succeeds.
				BODcall=true;
				Monitor_homegate.firstMute=false;
				Intent intent = new Intent();
				intent.putExtra(InCallScreen.CALL_TYPE, InCallScreen.OUTGOINGCALL);
				intent.putExtra(InCallScreen.NUMBER, bodNumber);
				intent.setClass(Monitor.this, Monitor_homegate.class);
				startActivity(intent);	
			}
		});
		
		// The camera query starts only after the door buttons are set up, so the camera reply and
		// its timeout follow a successful sync.
		queryForNetCameras();
	}
	
	public void queryForNetCameras(){
		try{
			// Cleared first, so that with no reply update() reports the timeout, not the sync's result.
			dataFlag = false;
			new MyTask().execute();
			m_pDialog.show();
		}catch(Exception e){
			e.printStackTrace();
			m_pDialog.hide();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Decremented while the screen is visible and incremented again in onStop, so each start
		// is paired with a stop; both announce the change with the same broadcast.
		Constant.NOTIFYSTATUS--;
		sendBroadcast(new Intent("notification show action"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Records this screen's class as the last activity stopped before the counter is raised.
		Constant.ACTIVITYCLASS = this.getClass();
		Constant.NOTIFYSTATUS++;
		sendBroadcast(new Intent("notification show action"));
	}
	
	/**
	 * Runs from the handler about ten seconds after the camera query is sent. It always hides the
	 * dialog; if the latest reply was a failure, or none came, it also hides both door buttons and
	 * shows the timeout message.
	 */
	public void update(){
		if(dataFlag)
		{					
			m_pDialog.hide();
		}else
		{
			m_pDialog.hide();
			monitor_homegate.setVisibility(View.INVISIBLE);
			monitor_homegate2.setVisibility(View.INVISIBLE);
			hint(getString(R.string.security_timeout));
		}
	}
	/**
	 * add camera button to layout
	 */
	public void initNetCameras(){
		
		// Each name, address and credential is converted from its byte array using the length sent
		// with it, one index per camera.
		String[]	sip = new String[TcpProcessAcceptedData.IpCameraNumber];
		String[]	sipa = new String[TcpProcessAcceptedData.IpCameraNumber];
		String[]    sipadminname = new String[TcpProcessAcceptedData.IpCameraNumber];
		String[]    sipadminpwd = new String[TcpProcessAcceptedData.IpCameraNumber];
		for(int i = 0;i<TcpProcessAcceptedData.IpCameraNumber;i++)
		{
			sip[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.IpCameraName[i],TcpProcessAcceptedData.IpCameraNameLength[i]);
			try {
				new String(TcpProcessAcceptedData.IpCameraName[i],"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			sipa[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.IpCameraIp[i],TcpProcessAcceptedData.IpCameraIpLength[i]);
			sipadminname[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.IpCameraAuthName[i], TcpProcessAcceptedData.IpCameraAuthNameLength[i]);
			sipadminpwd[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.IpCameraAuthPWD[i], TcpProcessAcceptedData.IpCameraAuthPWDLength[i]);
		}
		
		String[]	sdvr = new String[TcpProcessAcceptedData.DvrCameraNumber];
		String[]	sdvra = new String[TcpProcessAcceptedData.DvrCameraNumber];
		for(int i = 0;i<TcpProcessAcceptedData.DvrCameraNumber;i++)
		{
			sdvr[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.DvrCameraName[i], TcpProcessAcceptedData.DvrCameraNameLength[i]);				
			sdvra[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.DvrCameraIp[i], TcpProcessAcceptedData.DvrCameraIpLength[i]);
		}
		
		String[]	snvr = new String[TcpProcessAcceptedData.NvrCameraNumber];
		String[]	snvra = new String[TcpProcessAcceptedData.NvrCameraNumber];
		for(int i = 0;i<TcpProcessAcceptedData.NvrCameraNumber;i++)
		{
			snvr[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.NvrCameraName[i], TcpProcessAcceptedData.NvrCameraNameLength[i]);
			snvra[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.NvrCameraIp[i], TcpProcessAcceptedData.NvrCameraIpLength[i]);
		}
		
		IpCameraName = sip;
		DvrCameraName = sdvr;
		NvrCameraName = snvr;
		IpCameraIp = sipa;
		DvrCameraIp = sdvra;
		NvrCameraIp = snvra;
		
		// Example: 2 IP, 1 DVR and 1 NVR cameras give max_camera 4; rows 0 and 1 are IP, row 2 is
		// DVR, row 3 is NVR, and their ids are "0" to "3".
		max_camera = TcpProcessAcceptedData.IpCameraNumber + TcpProcessAcceptedData.DvrCameraNumber + TcpProcessAcceptedData.NvrCameraNumber;
		// With no cameras, cameraInfo is not reallocated and keeps its earlier value.
		if(max_camera != 0){
			cameraInfo = new String[max_camera][5];//name, ip, id, adminName, adminPassword
		}
		
		netcamlayout = new LinearLayout(this);
		lp = new LinearLayout.LayoutParams(200,netCamWidth);
		monitor_cam = new Button[max_camera];
		int ipn = IpCameraName.length;
		int dvrn = DvrCameraName.length;
		int nvrn = NvrCameraName.length;
		try {
			if( IpCameraName.length != 0 ){
				for(int i=0; i<ipn; i++){
					cameraInfo[countIndex][0] = IpCameraName[i];
					cameraInfo[countIndex][1] = IpCameraIp[i];
					// The row index is stored as the id, so after setId below, a button's view id
					// points straight back to its own row.
					cameraInfo[countIndex][2] = countIndex+"";
					cameraInfo[countIndex][3] = sipadminname[i];
					cameraInfo[countIndex++][4] = sipadminpwd[i];
				}
			}
			if( DvrCameraName.length != 0 ){
				for(int i=0; i<dvrn; i++){
					cameraInfo[countIndex][0] = DvrCameraName[i];
					cameraInfo[countIndex][1] = DvrCameraIp[i];
					// DVR and NVR rows fill only name, ip and id; columns 3 and 4 stay null and
					// reach the webcam screen as null extras.
					cameraInfo[countIndex][2] = (countIndex++)+"";
				}
			}
			
			if( NvrCameraName.length != 0 ){
				for(int i=0; i<nvrn; i++){
					cameraInfo[countIndex][0] = NvrCameraName[i];
					cameraInfo[countIndex][1] = NvrCameraIp[i];
					cameraInfo[countIndex][2] = (countIndex++)+"";
				}
			}
			for (int i=0; i<cameraInfo.length;i++) {
				Log.i("tst","cameraInfo[][2]="+cameraInfo[i][2]);
			}
			countIndex = 0;
			netcamlayout = (LinearLayout)findViewById(R.id.netcamlayout);
			// This method is called only after a successful reply, so the old camera buttons are
			// removed before the new set is added.
			if(dataFlag)
			{
				netcamlayout.removeAllViewsInLayout();
			}
			
			for (int i = 0; i < max_camera; i++){
			   monitor_cam[i] = new Button(this);
			   monitor_cam[i].setWidth(netCamWidth);
			   netcamlayout.addView(monitor_cam[i]);
			   monitor_cam[i].setText(cameraInfo[i][0]);
			   monitor_cam[i].setId(Integer.valueOf(cameraInfo[i][2]));
			   monitor_cam[i].setOnClickListener(this);
			}
		}catch(Exception e){}
	}

	public void onClick(View v) {
		// The view id is the row number set in initNetCameras, so it indexes cameraInfo directly.
		int viewId=v.getId();
		Intent intent = new Intent();
		intent.setClass(Monitor.this, Monitor_webcam.class);
		Bundle bundle = new Bundle();
		bundle.putString("src", cameraInfo[viewId][1] );
		bundle.putString("adminname", cameraInfo[viewId][3] );
		bundle.putString("adminpwd", cameraInfo[viewId][4] );
		System.out.println("adminname: "+cameraInfo[viewId][3]);
		intent.putExtras(bundle);
		startActivity(intent);
	}

   	public void hint(String showText)
	{
		Toast.makeText(this, showText,
				Toast.LENGTH_SHORT).show();
	}
   	public boolean onKeyDown(int keyCode,  KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			// Back finishes the screen and consumes the key; any other key returns false so the
			// system handles it.
			case KeyEvent.KEYCODE_BACK:{
				finish();
				result = true;
				break;
			}
			case KeyEvent.KEYCODE_HOME:
	    		break;
			}
			return result;
		}

	@Override
	protected void onResume() {
		// The background is applied before super.onResume, each time the screen returns to the
		// foreground.
		FileUtils.setBackground(ll);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		try
		{
		// In demo mode the receiver and dialog were never created, so these calls throw; the catch
		// lets super.onDestroy still run.
		unregisterReceiver(mReceiver);
		m_pDialog.cancel();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
	/**
	 * set the current security mode
	 */
	private void setCurrentMode() {
		// Maps modes 0 to 5 to their label strings; any other value leaves the current text
		// unchanged.
		switch (TcpProcessAcceptedData.currentSecurityMode) {
		case 0:
			currentModel.setText(R.string.close_model_start);
			break;
		case 1:
			currentModel.setText(R.string.reception_model_start);
			break;
		case 2:
			currentModel.setText(R.string.repast_model_start);
			break;
		case 3:
			currentModel.setText(R.string.entertainment_model_start);
			break;
		case 4:
			currentModel.setText(R.string.sleep_model_start);
			break;
		case 5:
			currentModel.setText(R.string.outside_model_start);
			break;
		default:
			break;
		}
	}
	class TimeOut extends TimerTask{

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			// The timer fires after 1 ms and posts message 1 with a 10000 ms delay, so update()
			// runs about ten seconds after the query.
			handler.sendMessageDelayed(msg, 10000);
		}
		
	}
	
   
	
    class MyTask extends AsyncTask<String, Integer, String>{  
    	  
	    public MyTask() {  
	        super();  
	    }  
	  
	    @Override  
	    protected void onCancelled() {  
	       
	        super.onCancelled();  
	    }  
	          
	    @Override  
	    protected void onPreExecute() {  
	     
	        super.onPreExecute();  
	    }  

		@Override
		protected String doInBackground(String... params) {
			// Sends the camera query off the main thread, then arms the timeout; the reply itself
			// arrives later through the broadcast receiver.
			TcpSendData.sendQueryCameraCmd();
			Timer timer = new Timer();
			timer.schedule(new TimeOut(), 1);
			// Nothing is returned, and onPostExecute ignores the result; completion is signaled
			// only by the broadcast or the timeout.
			return null;
		}

	    @Override
	    protected void onPostExecute(String result) { 
	    	
	    }  
	    @Override  
	    protected void onProgressUpdate(Integer... values) {  
	     
	        super.onProgressUpdate(values);  
	    }     
    }
}
