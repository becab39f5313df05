/*
 * Collects SIP account details, registers the phone with a call manager, and moves to the home
 * screen once registration succeeds. On start it does one of two things. If an earlier
 * registration succeeded, it re-registers from values saved through FileUtils and leaves at once.
 * Otherwise it listens for registration events and fills the form from saved values. Pressing
 * confirm saves the inputs, arms a ten-second timeout message and calls initCallConfig, which
 * fills the CONFIG template and then starts or re-registers the call manager. A success callback
 * posts a message to the handler, which cancels the timeout, stores the credentials, starts
 * ControlService and opens EhomeActivity.
 */
package com.evroro;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.service.ControlService;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.RegisterListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener,
		RegisterListener {

	private static final String TAG = "RegisterActivity";
	private static final int REGISTER_FAIL_1 = 10;
	private static final int REGISTER_FAIL_2 = 11;

	/**
	 * Pattern.matches requires the whole input to be one or more letters, digits or underscores,
	 * so "ab_1" passes while "a b" or an empty string fails; checkFormat tests the name and
	 * password against these.
	 */
	String nameReg = "\\w+";
	String pwdReg = "\\w+";

	/**
	 * XML template handed to the call manager. initCallConfig copies it on each call and replaces
	 * whole opening-tag-plus-default-value strings, so each default here must stay exactly as
	 * written or its replacement silently stops matching.
	 */
	public static final String CONFIG = "<Config><System_DTMFType>1</System_DTMFType>"
			+ "<System_ForwardTimeOut>voicemail</System_ForwardTimeOut>"
			+ "<System_ForwardTimeOutTime>20</System_ForwardTimeOutTime>"
			+ "<System_DND>0</System_DND>"
			+ "<System_AutoAnswer>0</System_AutoAnswer>"
			+ "<System_CallCompletion>0</System_CallCompletion>"
			+ "<System_TransferOnHook>0</System_TransferOnHook>"
			+ "<System_EnableHoldReminder>0</System_EnableHoldReminder>"
			+ "<System_HoldReminderInterval>60</System_HoldReminderInterval>"
			+ "<System_SIP_SessionTime>600</System_SIP_SessionTime>"
			+ "<System_SIP_MinSE>600</System_SIP_MinSE>"
			+ "<System_SIP_RegisterTime>180</System_SIP_RegisterTime>"
			+ "<System_SilenceSuppression>0</System_SilenceSuppression>"
			+ "<System_RFC2833Payload>101</System_RFC2833Payload>"
			+ "<System_CallWaiting>0</System_CallWaiting>"
			+ "<System_UserAgent>Tom</System_UserAgent>"
			+ "<System_RingingTimeout>60</System_RingingTimeout>"
			+ "<NetworkType>1</NetworkType>" + "<IPAddress>192.168.1.4</IPAddress>"
			+ "<IPAddressV6>::</IPAddressV6>"
			+ "<IPSubnetMask>255.255.255.0</IPSubnetMask>"
			+ "<IPGateway>192.168.1.1</IPGateway>"
			+ "<IPDomainServer1>192.168.1.1</IPDomainServer1>"
			+ "<LocalSipPort>5060</LocalSipPort>"
			+ "<LocalSecuritySipPort>5071</LocalSecuritySipPort>"
			+ "<RTPPortStart>10002</RTPPortStart>" + "<RTPTos>0</RTPTos>"
			+ "<SIPSingnalTos>0</SIPSingnalTos>"
			+ "<Network_NATtype>0</Network_NATtype>" + "<Line_Enable>1</Line_Enable>"
			+ "<Line_Extention>101</Line_Extention>" + "<Line_User>101</Line_User>"
			+ "<Line_Password>101</Line_Password>"
			+ "<Line_DisplayName>101</Line_DisplayName>"
			+ "<Line_SipProxy>192.168.1.10</Line_SipProxy>"
			+ "<Line_SipProxyPort>5060</Line_SipProxyPort>"
			+ "<Line_SipRegistrar>192.168.1.10</Line_SipRegistrar>"
			+ "<Line_SipRegistrarPort>5060</Line_SipRegistrarPort>"
			+ "<Line_BKSipRegistrarPort>5060</Line_BKSipRegistrarPort>"
			+ "<Line_SipOutboundProxy>0.0.0.0</Line_SipOutboundProxy>"
			+ "<Line_SipOutboundPort>5060</Line_SipOutboundPort>"
			+ "<Line_MWI_Address>0.0.0.0</Line_MWI_Address>"
			+ "<Line_MWI_Port>5060</Line_MWI_Port>"
			+ "<Line_VoiceMailAccount>voicemail</Line_VoiceMailAccount>"
			+ "<Line_DialPlan>8000</Line_DialPlan>" + "<Line_PTime>1</Line_PTime>"
			+ "<Line_Codec1>3</Line_Codec1>" + "<Line_Codec2>0</Line_Codec2>"
			+ "<Line_Codec3>1</Line_Codec3>" + "<Line_Codec4>255</Line_Codec4>"
			+ "<Line_Codec5>255</Line_Codec5>" + "<Line_Codec6>255</Line_Codec6>"
			+ "<Line_Codec7>255</Line_Codec7>"
			+ "<Line_G723_Bitrate>0</Line_G723_Bitrate>"
			+ "<Line_G726_Bitrate>0</Line_G726_Bitrate>"
			+ "<Line_CLIP>1</Line_CLIP>" + "<Line_CLIR>0</Line_CLIR>"
			+ "<Line_SRTP_Type>0</Line_SRTP_Type>"
			+ "<Line_PickupKey>**</Line_PickupKey>"
			+ "<Line_EnableRTPStatistic>0</Line_EnableRTPStatistic>"
			+ "<Line_RTPStatisticServer>0.0.0.0</Line_RTPStatisticServer>"
			+ "<Line_RTPStatisticServerPort>10000</Line_RTPStatisticServerPort>"
			+ "<Line_NATtype>0</Line_NATtype>"
			+ "<Line_STUNServer>stunserver.org</Line_STUNServer>"
			+ "<Line_STUNPort>3478</Line_STUNPort>"
			+ "<Line_STUNUser/>" + "<Line_STUNPasswd/>"
			+ "<Line_SipTransport>0</Line_SipTransport>"
			+ "<Line_ServiceProvider>4</Line_ServiceProvider>"
			+ "<Line_IntercomCode>*80</Line_IntercomCode>"
			+ "<Line_SIPRegExpireTime>90</Line_SIPRegExpireTime>"
			+ "<Line_EnableVideo>1</Line_EnableVideo>"
			+ "<Line_VideoCodec1>2</Line_VideoCodec1>"
			+ "<Line_VideoCodec2>255</Line_VideoCodec2>"
			+ "<Line_VideoCodec3>255</Line_VideoCodec3>"
			+ "<Line_VideoCodec4>255</Line_VideoCodec4>"
			+ "<Line_VideoCodec5>255</Line_VideoCodec5>"
			+ "<Line_VideoCodec6>255</Line_VideoCodec6>" + "</Config>";

	private Button mConfirm;
	private EditText mPassword;
	private EditText mPhoneNum;
	private EditText mPhoneNum2;
	private EditText mIPAddress;
	private EditText mIPAddress2;
	private TextView mMacAddress;
	private Button demoBtn;

	/**
	 * These are static so the static initCallConfig can read them; sendData and onStart set them
	 * from the form or from saved keys before calling it.
	 */
	public static String phonenum = "";
	public static String outboudproxy = "";
	public static boolean isdemo = false;

	private ProgressDialog mDialog;
	private Toast toast;
	private Handler handler;
	/**
	 * Shared across instances: the first initCallConfig call in the process starts the call
	 * manager, and later calls only invoke Reregister(0).
	 */
	private static boolean isBoot = false;
	private String serverIP1 = "";
	private String serverIP2 = "";

	NotificationManager m_NotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		mConfirm = (Button) findViewById(R.id.iv_register_confirm);
		mPassword = (EditText) findViewById(R.id.et_register_password);

		mPhoneNum = (EditText) findViewById(R.id.et_register_phone_num);
		
		mPhoneNum2 = (EditText) findViewById(R.id.phonenum1);
		mIPAddress = (EditText) findViewById(R.id.et_register_ipaddress);
		mIPAddress2 = (EditText) findViewById(R.id.et_register_ipaddress2);
		
		
		mMacAddress = (TextView) findViewById(R.id.tv_mac_address);
		demoBtn = (Button) findViewById(R.id.btn_demo);
		demoBtn.setOnClickListener(this);
		demoBtn.setVisibility(View.GONE);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		mConfirm.setOnClickListener(this);
		mDialog = new ProgressDialog(this);
		mDialog.setCancelable(false);
		handler = new handler();
		m_NotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	}
/**
 * Reads the devicetype key and treats an empty value as 0; Byte.valueOf throws
 * NumberFormatException for text that is not a whole number from -128 to 127.
 */
public static byte getDeviceType(){
	Log.i(TAG, "i am " + FileUtils.getIniKey("devicetype"));
	String type = (FileUtils.getIniKey("devicetype"));
	if("".equals(type)){
		type="0";
	}
	
	return Byte.valueOf(type);
}

	
	public static String longToIP(int longIp){
		StringBuffer sb = new StringBuffer("");
		sb.append(String.valueOf((longIp & 0x000000FF)));
		sb.append(".");  
		sb.append(String.valueOf((longIp  & 0x0000FFFF) >>> 8));  
		sb.append(".");  
		sb.append(String.valueOf((longIp  & 0x00FFFFFF) >>> 16));  
		sb.append(".");  
		sb.append(String.valueOf((longIp >>> 24)));  
		return sb.toString();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_register_confirm:
			sendData();
			break;
		case R.id.btn_demo:
			isdemo = true;
			finish();
			startActivity(new Intent(RegisterActivity.this,
					EhomeActivity.class));
			break;
		default:
			break;
		}
	}
	
    
	private void sendData() {
		// The inputs are saved before validation so getNetInfo can refill the form later, even
		// when this attempt is rejected.
		FileUtils.setIniKey("tempnum", mPhoneNum.getText().toString());
		FileUtils.setIniKey("temppassword", mPassword.getText().toString());
		String phoneNum = mPhoneNum.getText().toString();
		String password = mPassword.getText().toString();
		phonenum = mPhoneNum2.getText().toString();
		outboudproxy = mIPAddress2.getText().toString();
		FileUtils.setIniKey("serveraddress", mIPAddress.getText().toString());
		FileUtils.setIniKey("phonenum2", phonenum);
		FileUtils.setIniKey("outboudproxy", outboudproxy);
		// Any empty required field ends the attempt here, with no dialog and no message.
		if( "".equalsIgnoreCase(phoneNum) || "".equalsIgnoreCase(password) || "".equals(mIPAddress.getText().toString())) 
		{
			return;
		}
		else
		{
			// The content view is set after show, replacing the dialog's own layout with a bare
			// ProgressBar.
			mDialog.show();
			mDialog.setContentView(new ProgressBar(this));
			deviceSwap = false;
			// registration timeout
			handler.sendMessageDelayed(
					Message.obtain(handler, 9999), 10000);

			// If no success message arrives within 10000 ms, the 9999 message shows the failure
			// toast; the 20480 branch removes it on success.
			initCallConfig(mPhoneNum.getText().toString(), mPassword.getText()
					.toString(), mIPAddress.getText().toString(),
					getLocalIpAddress());
		}
	}

	boolean deviceSwap;

	/**
	 * Created in onCreate, so it is bound to the main thread; the registration callback posts here
	 * so that toasts, the dialog and activity changes run there.
	 */
	private class handler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// REGISTER_FAIL_2 and 9999 both show a toast and close the dialog; 20480 is the
			// success path.
			switch (msg.what) {
			case REGISTER_FAIL_2:
				toast.setText(R.string.register_fail_1);
				toast.show();
				mDialog.dismiss();
				break;
			case 9999:
				toast.setText(R.string.register_fail);
				toast.show();
				mDialog.dismiss();
				break;
			case 20480:
				// Removing the pending timeout first keeps a late failure toast from appearing
				// after success.
				handler.removeMessages(9999);
				mDialog.dismiss();
				// Persisting the flag and credentials lets onStart take the automatic
				// re-registration branch next time.
				FileUtils.setIniKey("register", "1");
				FileUtils.setIniKey("phonenum", mPhoneNum.getText().toString());
				FileUtils.setIniKey("registerpassword", mPassword.getText()
						.toString());
				FileUtils.setIniKey("serveraddress", mIPAddress.getText()
						.toString());
				FileUtils.setIniKey("localmac", mMacAddress.getText()
						.toString());
				startService(new Intent(RegisterActivity.this,
						ControlService.class));
				Intent mIntent = new Intent(RegisterActivity.this,
						EhomeActivity.class);
				startActivity(mIntent);
				finish();

				break;
			}
			super.handleMessage(msg);
		}

	}

	private boolean checkFormat(String name, String pwd) {
		return Pattern.matches(nameReg, name) && Pattern.matches(pwdReg, pwd);
	}

	@Override
	protected void onStop() {
		// Paired with registerRAListener in onStart, so registration callbacks stop once the
		// screen is no longer visible.
		ObbefenCallManagerAgent.Instance().unregisterRAListener(this);
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, but the event is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		// A saved flag of "1" means an earlier registration succeeded. The call manager is
		// configured again from the saved keys and the form is skipped, without registering this
		// listener.
		if (FileUtils.getIniKey("register").equalsIgnoreCase("1")) {
			String user = FileUtils.getIniKey("phonenum");
			String pwd = FileUtils.getIniKey("registerpassword");
			String serverIp = FileUtils.getIniKey("serveraddress");
			phonenum = FileUtils.getIniKey("phonenum2");
			outboudproxy = FileUtils.getIniKey("outboudproxy");
			String localIp = getLocalIpAddress();
			initCallConfig(user, pwd, serverIp, localIp);
			startActivity(new Intent(this, EhomeActivity.class));
			finish();
		} else {
			// Only the form path listens for registration results, which
			// onRegistrationStateChanged turns into handler messages.
			ObbefenCallManagerAgent.Instance().registerRAListener(this);
			 getNetInfo();
			
			
		}
		
		super.onStart();
	}

	private void getNetInfo(){
			
		
		// The MAC shown comes from the current Wi-Fi connection; a null MAC is displayed as an
		// empty string.
		WifiManager w = (WifiManager)getSystemService(Context.WIFI_SERVICE);  
		WifiInfo mWifiInfo = w.getConnectionInfo();  
		String mac =mWifiInfo.getMacAddress();
		System.out.println("local MAC address is "+mac);
		DhcpInfo d=w.getDhcpInfo(); 
		
		// Fields are filled from the temp keys that sendData writes, so a failed attempt keeps the
		// user's input.
		mPhoneNum.setText(FileUtils.getIniKey("tempnum"));
		mPassword.setText(FileUtils.getIniKey("temppassword"));
		mPhoneNum2.setText(FileUtils.getIniKey("phonenum2"));
		mIPAddress.setText(FileUtils.getIniKey("serveraddress"));
		mIPAddress2.setText(FileUtils.getIniKey("outboudproxy"));
		
		
		mMacAddress.setText(  (mac == null ? "" : mac) );
		
		// serverIP1 holds the DHCP server address as dotted text.
		serverIP1 = longToIP(d.serverAddress);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		
		
		
		System.out.println("dhcp serverAddress="+d.serverAddress);
		System.out.println("dhcp serverAddress="+longToIP(d.serverAddress));
	}
	
	/**
	 * Only success == 1 is acted on; any other value is ignored, and the ten-second timeout then
	 * reports the failure.
	 */
	public void onRegistrationStateChanged(int line, int regid, int success) {
		if (1 == success) {
			// Cancels notification id 0, then posts 20480 so the UI work runs on the handler's
			// thread.
			m_NotificationManager.cancel(0);
			handler.sendEmptyMessage(20480);
			FileUtils.setIniKey("register", "1");		
		}
	}

	public static void initCallConfig(String user, String pwd, String serverIp,
			String localIp) {
		// The codec key picks one of three codec orders and defaults to 2 when empty. A
		// non-numeric value makes Integer.parseInt throw, and numbers other than 0, 1 or 2 leave
		// the template order unchanged.
		int index = 2;
		if(FileUtils.getIniKey("codec") == null || "".equals(FileUtils.getIniKey("codec"))){
			index = 2;
		}else{
			index = Integer.parseInt(FileUtils.getIniKey("codec"));
		}
		
	
		
		String tempConf = CONFIG;
		if (outboudproxy.equals("")) {
			outboudproxy = "0.0.0.0";
		}
		tempConf = tempConf.replace("<IPAddress>192.168.1.4",
				"<IPAddress>" + localIp);
		tempConf = tempConf.replace("<IPGateway>192.168.1.1",
				"<IPGateway>" + serverIp);
		tempConf = tempConf.replace("<IPDomainServer1>192.168.1.1",
				"<IPDomainServer1>" + serverIp);
		// The extension and display name take the static phonenum, while the SIP user takes the
		// user argument.
		tempConf = tempConf.replace("<Line_Extention>101", "<Line_Extention>"
				+ phonenum);
		tempConf = tempConf.replace("<Line_User>101", "<Line_User>" + user);
		tempConf = tempConf.replace("<Line_DisplayName>101",
				"<Line_DisplayName>" + phonenum);
		tempConf = tempConf.replace("<Line_Password>101", "<Line_Password>"
				+ pwd);
		tempConf = tempConf.replace("<Line_SipProxy>192.168.1.10",
				"<Line_SipProxy>" + serverIp);
		tempConf = tempConf.replace("<Line_SipRegistrar>192.168.1.10",
				"<Line_SipRegistrar>" + serverIp);

		tempConf = tempConf.replace("<Line_SipOutboundProxy>0.0.0.0",
				"<Line_SipOutboundProxy>" + outboudproxy);
		// keep the line password out of the log
		Log.d(TAG, tempConf.replace("<Line_Password>" + pwd + "</Line_Password>",
				"<Line_Password>***</Line_Password>"));
		
		// Index 0 reorders the first three codec tags to 0, 1, 3, index 1 to 1, 0, 3, and index 2
		// keeps 3, 0, 1. This runs after the log line, so the log always shows the default codec
		// order.
		if (index == 0) {
			tempConf = tempConf.replace("<Line_Codec1>3", "<Line_Codec1>0");
			tempConf = tempConf.replace("<Line_Codec2>0", "<Line_Codec2>1");
			tempConf = tempConf.replace("<Line_Codec3>1", "<Line_Codec3>3");
		} else if (index == 1) {
			tempConf = tempConf.replace("<Line_Codec1>3", "<Line_Codec1>1");
			tempConf = tempConf.replace("<Line_Codec2>0", "<Line_Codec2>0");
			tempConf = tempConf.replace("<Line_Codec3>1", "<Line_Codec3>3");
		} else if(index == 2){
			tempConf = tempConf.replace("<Line_Codec1>3", "<Line_Codec1>3");
			tempConf = tempConf.replace("<Line_Codec2>0", "<Line_Codec2>0");
			tempConf = tempConf.replace("<Line_Codec3>1", "<Line_Codec3>1");
		}

		
		// The finished configuration is applied before the call manager is started or
		// re-registered below.
		ObbefenCallManagerAgent.Instance().ConfigCallManager(tempConf);

		if (!isBoot) {
			isBoot = true;
			ObbefenCallManagerAgent.Instance().StartCallManager();
			ObbefenCallManagerAgent.Instance().ConfigITRI();
		} else {
			ObbefenCallManagerAgent.Instance().Reregister(0);
		}

	}

	/**
	 * Walks every interface and keeps overwriting the result, so the last non-loopback IPv4
	 * address found wins. It returns null when none exists or when listing the interfaces throws
	 * SocketException.
	 */
	public static String getLocalIpAddress() {
		String ipaddress = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						ipaddress = inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return ipaddress;
	}

}
