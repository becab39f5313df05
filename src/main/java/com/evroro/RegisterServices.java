/*
 * Keeps a SIP account registered with the call-manager agent for as long as the service runs, and
 * pushes preference edits to the agent. onStart reads the stored account and builds a full XML
 * configuration from CONFIG in initCallConfig. The first such call starts the call manager and
 * later calls re-register. Preference changes come in through onSharedPreferenceChanged, which
 * re-registers, reorders codecs, rewrites the gain file or stores the ringtone. Registration
 * results come back through onRegistrationStateChanged, which posts messages to the handler to
 * show prompts. A screen-state receiver holds the CPU and Wi-Fi awake only while the screen is
 * off.
 */
package com.evroro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evroro.ui.PromptResetDefaultActivity;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.RegisterListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class RegisterServices extends Service implements RegisterListener,OnSharedPreferenceChangeListener{

	/**
	 * Base configuration that initCallConfig edits by exact text replacement, so each tag value it
	 * searches for must stay exactly as written here or that replacement silently does nothing.
	 */
	public static final String CONFIG = "<Config><System_DTMFType>1</System_DTMFType><System_ForwardTimeOut>voicemail</System_ForwardTimeOut><System_ForwardTimeOutTime>20</System_ForwardTimeOutTime><System_DND>0</System_DND><System_AutoAnswer>0</System_AutoAnswer><System_CallCompletion>0</System_CallCompletion><System_TransferOnHook>0</System_TransferOnHook><System_EnableHoldReminder>0</System_EnableHoldReminder><System_HoldReminderInterval>60</System_HoldReminderInterval><System_SIP_SessionTime>1800</System_SIP_SessionTime><System_SIP_MinSE>1800</System_SIP_MinSE><System_SIP_RegisterTime>180</System_SIP_RegisterTime><System_SilenceSuppression>0</System_SilenceSuppression><System_RFC2833Payload>101</System_RFC2833Payload><System_CallWaiting>0</System_CallWaiting><System_UserAgent>Tom</System_UserAgent><System_RingingTimeout>60</System_RingingTimeout><NetworkType>1</NetworkType><IPAddress>192.168.1.4</IPAddress><IPAddressV6>::</IPAddressV6><IPSubnetMask>255.255.255.0</IPSubnetMask><IPGateway>192.168.1.1</IPGateway><IPDomainServer1>192.168.1.1</IPDomainServer1><LocalSipPort>5060</LocalSipPort><LocalSecuritySipPort>5071</LocalSecuritySipPort><RTPPortStart>10002</RTPPortStart><RTPTos>0</RTPTos><SIPSingnalTos>0</SIPSingnalTos><Network_NATtype>0</Network_NATtype><Line_Enable>1</Line_Enable><Line_Extention>101</Line_Extention><Line_User>101</Line_User><Line_Password>101</Line_Password><Line_DisplayName>101</Line_DisplayName><Line_SipProxy>192.168.1.10</Line_SipProxy><Line_SipProxyPort>5060</Line_SipProxyPort><Line_SipRegistrar>192.168.1.10</Line_SipRegistrar><Line_SipRegistrarPort>5060</Line_SipRegistrarPort><Line_BKSipRegistrarPort>5060</Line_BKSipRegistrarPort><Line_SipOutboundProxy>0.0.0.0</Line_SipOutboundProxy><Line_SipOutboundPort>5060</Line_SipOutboundPort><Line_MWI_Address>0.0.0.0</Line_MWI_Address><Line_MWI_Port>5060</Line_MWI_Port><Line_VoiceMailAccount>voicemail</Line_VoiceMailAccount><Line_DialPlan>8000</Line_DialPlan><Line_PTime>1</Line_PTime><Line_Codec1>3</Line_Codec1><Line_Codec2>0</Line_Codec2><Line_Codec3>1</Line_Codec3><Line_Codec4>255</Line_Codec4><Line_Codec5>255</Line_Codec5><Line_Codec6>255</Line_Codec6><Line_Codec7>255</Line_Codec7><Line_G723_Bitrate>0</Line_G723_Bitrate><Line_G726_Bitrate>0</Line_G726_Bitrate><Line_CLIP>1</Line_CLIP><Line_CLIR>0</Line_CLIR><Line_SRTP_Type>0</Line_SRTP_Type><Line_PickupKey>**</Line_PickupKey><Line_EnableRTPStatistic>0</Line_EnableRTPStatistic><Line_RTPStatisticServer>0.0.0.0</Line_RTPStatisticServer><Line_RTPStatisticServerPort>10000</Line_RTPStatisticServerPort><Line_NATtype>0</Line_NATtype><Line_STUNServer>stunserver.org</Line_STUNServer><Line_STUNPort>3478</Line_STUNPort><Line_STUNUser/><Line_STUNPasswd/><Line_SipTransport>0</Line_SipTransport><Line_ServiceProvider>4</Line_ServiceProvider><Line_IntercomCode>*80</Line_IntercomCode><Line_SIPRegExpireTime>60</Line_SIPRegExpireTime><Line_EnableVideo>1</Line_EnableVideo><Line_VideoCodec1>2</Line_VideoCodec1><Line_VideoCodec2>255</Line_VideoCodec2><Line_VideoCodec3>255</Line_VideoCodec3><Line_VideoCodec4>255</Line_VideoCodec4><Line_VideoCodec5>255</Line_VideoCodec5><Line_VideoCodec6>255</Line_VideoCodec6></Config>";
	private static final String TAG = "RegisterServices";
	private static final int REGISTER_FAIL_1 = 10;
	private static final int REGISTER_FAIL_2 = 11;
	public SharedPreferences mPrefs;
	/**
	 * Snapshot of the account values last sent to the agent; onStart and sendData fill it, and
	 * onSharedPreferenceChanged compares against it to skip re-registering when nothing changed.
	 */
	private String tempUser;
	private String tempPassword;
	private String tempIp;
	private String tempPhonenum;
	private String tempOutboudproxy;
	/**
	 * Last text read from the gain file; it keeps its previous contents when a read fails.
	 */
	private String valuestring = "";
	/**
	 * Gain tag names in the gain file, chosen per device type on each gain change; for types other
	 * than 1 to 7 the previous names stay.
	 */
	private String nodeNameTx = "Audio_TX_GAIN";
	private String nodeNameRx = "Audio_RX_GAIN";
	/**
	 * Locks taken when the screen turns off and released when it turns on or the service is
	 * destroyed.
	 */
	private WifiLock mWifiLock=null;
	private WifiManager mWifiManager=null;
	private PowerManager.WakeLock mPartialWakeLock;
	private Toast toast;
	/**
	 * Static because the static initCallConfig reads them; sendData and onStart refresh them from
	 * preferences before calling it.
	 */
	public static String phonenum="";
	public static String outboudproxy="";
	private Handler handler;
	Intent m_Intent;	
	PendingIntent m_PendingIntent;
	boolean deviceSwap;
	public static boolean isdemo=false;
	/**
	 * Local IPv4 address recorded at onStart; a successful registration compares it with the
	 * current address to detect a network change.
	 */
	private static String smplocalIp="";
	/**
	 * Static, so only the first initCallConfig in the process starts the call manager and every
	 * later one re-registers.
	 */
	private static boolean isBoot=false;
	/* Listen for the updating information of preference */
	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, String key) {
		
		// Needs onStart to have filled the snapshot fields first, since they are dereferenced
		// here.
		if ("user".equals(key)||"password".equals(key)||"ip".equals(key)||"ip2".equals(key)||"phonenum".equals(key)) {
				boolean sameUser=false;
				boolean samePassword=false;
				boolean sameIp=false;
				boolean samePhonenum=false;
				boolean sameProxy=false;
				if(tempUser.equals(sharedPreferences.getString("user", "+8600000000000@ims.example"))){
					sameUser=true;
				}
				if(tempPassword.equals(sharedPreferences.getString("password", "YOUR_PASSWORD"))){
					samePassword=true;
				}
				if(tempIp.equals(sharedPreferences.getString("ip", "ims.example"))){
					sameIp=true;
				}
				if(tempPhonenum.equals(sharedPreferences.getString("phonenum", "+8600000000000"))){
					samePhonenum=true;
				}
				if(tempOutboudproxy.equals(sharedPreferences.getString("ip2", "203.0.113.1"))){
					sameProxy=true;
				}
				// The non-short-circuit & still yields true only when all five match; any single
				// difference, for example a new password alone, triggers sendData.
				if(!(sameUser&samePassword&sameIp&samePhonenum&sameProxy))
					sendData();
		}
		if ("codec_setting".equals(key)) {
			// Throws NumberFormatException if the stored value is not numeric. Any index other
			// than 0 to 2 sends an empty string to ConfigCallManager. The static index is set too,
			// so a later re-registration through initCallConfig keeps this codec order.
			index=Integer.parseInt(sharedPreferences.getString("codec_setting", "2"));
			// Stays empty for an index outside 0 to 2, and that empty string is still sent to the
			// agent.
			String xml="";
			if (index==0) {
				
				xml="<Config><Line_Codec1>0</Line_Codec1><Line_Codec2>1</Line_Codec2><Line_Codec3>3</Line_Codec3></Config>";
			}else if(index==1){
				
				xml="<Config><Line_Codec1>1</Line_Codec1><Line_Codec2>0</Line_Codec2><Line_Codec3>3</Line_Codec3></Config>";
			}else if(index==2){
				xml="<Config><Line_Codec1>3</Line_Codec1><Line_Codec2>0</Line_Codec2><Line_Codec3>1</Line_Codec3></Config>";
			}
			// Unlike initCallConfig, this sends only the three codec tags and then forces a codec
			// update instead of re-registering.
			ObbefenCallManagerAgent.Instance().ConfigCallManager(xml);
			ObbefenCallManagerAgent.Instance().CodecForceUpdate();
		}
		
		if (("mic_setting".equals(key)) || ("speaker_setting".equals(key))) {
		
			// Both values are read whichever key changed, because the gain file and the agent are
			// updated for TX and RX together.
			String micgainvalue = sharedPreferences.getString("mic_setting", "0");
			String spkgainvalue = sharedPreferences.getString("speaker_setting", "0");
			// Device type picks which tag pair in the gain file is edited; types 4, 5, 6 and 7 are
			// checked in separate if blocks, but since the values are distinct at most one branch
			// applies.
			if (Constant.SMP_TYPE == 1) {
				nodeNameTx = "Audio_TX_GAIN_HTC_DESIRE";      
	    	    nodeNameRx = "Audio_RX_GAIN_HTC_DESIRE";      	
    	    } else if (Constant.SMP_TYPE == 2) {
	        	nodeNameTx = "Audio_TX_GAIN_HTC_DESIRE_HD";      
	        	nodeNameRx = "Audio_RX_GAIN_HTC_DESIRE_HD";      
	        } else if (Constant.SMP_TYPE == 3) {
	        	nodeNameTx = "Audio_TX_GAIN_SAMSUNG_GALAXY_S";      
	        	nodeNameRx = "Audio_RX_GAIN_SAMSUNG_GALAXY_S";          	            
	        }; 
	        if (Constant.SMP_TYPE == 4) {
	        	nodeNameTx = "Audio_TX_SAMSUNG_GALAXY_S_II";      
	        	nodeNameRx = "Audio_RX_SAMSUNG_GALAXY_S_II";      	            	                         
        	}
	        
	        if (Constant.SMP_TYPE == 5) {
	        	nodeNameTx = "Audio_TX_GAIN_LIFEPAD";      
	        	nodeNameRx = "Audio_RX_GAIN_LIFEPAD";      	
	        	
	        } else if (Constant.SMP_TYPE == 6) {
	        	nodeNameTx = "Audio_TX_GAIN_OFFICETEN";
	        	nodeNameRx = "Audio_RX_GAIN_OFFICETEN";
	        }		        
	        
	        if (Constant.SMP_TYPE == 7) {
	        	nodeNameTx = "Audio_TX_GAIN_ONKYO";
	        	nodeNameRx = "Audio_RX_GAIN_ONKYO";
            }
					        		
			// The file is read whole, the two tags are patched, and the file is written back
			// before the agent is told of the new gains.
			String patternstring  = "";
			String replacestring  = "";

			
			// the current content of libITRI.so, in which the gains are replaced
			try {
				FileReader frd = new FileReader("/data/data/com.evroro/cfg/libITRI.so");
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[1024];
				// read returns -1 at end of file, which ends the loop.
				for (int n; (n = frd.read(buf)) > 0;)
					sb.append(buf, 0, n);
				frd.close();
				valuestring = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// update nodeNameTx
			 
			patternstring = "<" + nodeNameTx + ">\\S*</" + nodeNameTx + ">";
			replacestring = "<" + nodeNameTx + ">" + micgainvalue + "</" + nodeNameTx +">";
			
			// \S* matches any run of non-whitespace between the tags, and replaceFirst changes
			// only the first match; if the tag is absent the text is left unchanged. The gain
			// value is used as a replacement string, so a '$' or '\' in it would be read as a
			// group reference or escape.
			String changevalue = valuestring.replaceFirst(patternstring, replacestring);
			
			// update nodeNameRx
						
			patternstring = "<" + nodeNameRx + ">\\S*</" + nodeNameRx + ">";
			replacestring = "<" + nodeNameRx + ">" + spkgainvalue + "</" + nodeNameRx +">";
			
			changevalue = changevalue.replaceFirst(patternstring, replacestring);
						
			// update the content of libITRI.so 			
			
			FileWriter fwt;
	        try {

		        String file_location = "/data/data/com.evroro/cfg/libITRI.so";
	
				// FileWriter without append truncates the file, so the patched text replaces the
				// whole content.
				fwt = new FileWriter(file_location); 
				fwt.write(changevalue);
				fwt.close(); 
	        } catch (IOException e) {
		        e.printStackTrace();
	        }

	        // Integer.valueOf throws NumberFormatException if the stored gain is not an integer,
	        // after the file has already been written.
	        ObbefenCallManagerAgent.Instance().UpdateITRITXGain(Constant.SMP_TYPE, Integer.valueOf(micgainvalue));
	        ObbefenCallManagerAgent.Instance().UpdateITRIRXGain(Constant.SMP_TYPE, Integer.valueOf(spkgainvalue));
        }
		
		if ("ring".equals(key)) {
			// The chosen ringtone is kept in the ini file under the ring6 key rather than only in
			// preferences.
			FileUtils.setIniKey("ring6", sharedPreferences.getString("ring", "content://settings/system/ringtone"));	
	    }
	}
	/**
	 * Reads devicetype from the ini file; an empty value becomes 0, and Byte.valueOf throws
	 * NumberFormatException for text that is not an integer in -128 to 127.
	 */
	public static byte getDeviceType(){
		Log.i(TAG, "i am "+FileUtils.getIniKey("devicetype"));
		String type=FileUtils.getIniKey("devicetype");
		if("".equals(type))
		    type ="0";
		return Byte.valueOf(type);
	}
	
	/**
	 * Turns an int holding an IPv4 address with the first octet in the lowest byte, as Android's
	 * DhcpInfo stores it, into dotted text. For 0x04030201 the bytes give 1, then 2, then 3, then
	 * 4, so the result is 1.2.3.4.
	 */
	public static String  longToIP(int longIp){
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((longIp & 0x000000FF)));
        sb.append(".");
        sb.append(String.valueOf((longIp & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((longIp & 0x00FFFFFF) >>> 16));
        sb.append(".");
        // The unsigned shift keeps the top octet in 0 to 255 even when the int is negative.
        sb.append(String.valueOf((longIp >>> 24)));
        return sb.toString();
    }
	/**
	 * Refreshes the snapshot and the static fields from preferences, then re-registers with the
	 * current local address.
	 */
	private void sendData(){
			String user1 = mPrefs.getString("user", "+8600000000000@ims.example");
			String password = mPrefs.getString("password", "YOUR_PASSWORD");
			String ip = mPrefs.getString("ip", "ims.example");
			phonenum=mPrefs.getString("phonenum", "+8600000000000");
			outboudproxy=mPrefs.getString("ip2", "203.0.113.1");
			tempUser=user1;
			tempPassword=password;
			tempIp=ip;
			tempPhonenum=phonenum;
			tempOutboudproxy=outboudproxy;
			
			// Nothing is sent when the user, password or server is empty, though the snapshot has
			// already been updated to those values.
			if ("".equalsIgnoreCase(user1)||"".equalsIgnoreCase(password)||"".equals(ip)) {
				
			}else{
				deviceSwap=false;
				initCallConfig(user1,password,ip,getLocalIpAddress());
			}

	}

	/* Initialize the preference */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The defaults here match those in onSharedPreferenceChanged and sendData, so an unset key
		// compares equal in the snapshot test.
		String user = mPrefs.getString("user", "+8600000000000@ims.example");
		String pwd = mPrefs.getString("password", "YOUR_PASSWORD");
		String serverIp = mPrefs.getString("ip", "ims.example");
		phonenum=mPrefs.getString("phonenum", "+8600000000000");
		outboudproxy=mPrefs.getString("ip2", "203.0.113.1");
		// Sets the static codec index before initCallConfig, which reads it; a non-numeric stored
		// value throws NumberFormatException.
		index=Integer.parseInt(mPrefs.getString("codec_setting", "2"));
		tempUser=user;
		tempPassword=pwd;
		tempIp=serverIp;
		tempPhonenum=phonenum;
		tempOutboudproxy=outboudproxy;
		// Stored so onRegistrationStateChanged can later tell whether the device moved to another
		// address.
		smplocalIp=getLocalIpAddress();
		initCallConfig(user,pwd,serverIp,smplocalIp);
		// The listener is registered after the first configuration call, and onStart re-registers
		// it each time the service is started again.
		ObbefenCallManagerAgent.Instance().registerRAListener(this);
		getNetInfo();
	}
	/**
	 * Codec order index from the codec_setting preference: 0, 1 and 2 select an order and any
	 * other value leaves CONFIG's order.
	 */
	static int index;
	/**
	 * Walks every interface and returns the first non-loopback address whose text is IPv4. If none
	 * is IPv4, the last non-loopback address seen is returned (for example an IPv6 one), or ""
	 * when there is none. An exception is logged and whatever was found so far is returned.
	 */
	public static String getLocalIpAddress() { 
		String ipv4="";
		try {
	        List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces()); 
	        for (NetworkInterface ni: nilist) 
	        { 
	            List<InetAddress> ialist = Collections.list(ni.getInetAddresses()); 
	            for (InetAddress address: ialist){ 
	            	if (!address.isLoopbackAddress()) 
	            	{ 
	            		ipv4=address.getHostAddress(); 
	            	    if (InetAddressUtils.isIPv4Address(ipv4)) 
	            	    { 
							return ipv4; 
	            	    }
	            	}
	            } 
	        } 
        } catch (Exception ex) { 
        	Log.e("WifiPreference IpAddress", ex.toString()); 
        } 
		return ipv4;
	}
	/**
	 * Fills CONFIG with the account and addresses through chained String.replace calls, which
	 * replace every occurrence of each search text. The static phonenum and outboudproxy must
	 * already be set.
	 */
	public static void  initCallConfig(String user,String pwd,String serverIp,String localIp){

		// An empty outbound proxy is swapped for the same text CONFIG already carries, so that tag
		// keeps its current value.
		String tempConf=CONFIG;
		// change the address
		if (outboudproxy.equals("")) {
			outboudproxy="0.0.0.0";
		}
		// The local address goes into IPAddress, the server into gateway, DNS, proxy and
		// registrar, and the phone number into both extension and display name.
		String xml=tempConf.replace("<IPAddress>192.168.1.4", "<IPAddress>"+localIp).replace("<IPGateway>192.168.1.1", "<IPGateway>"+serverIp).replace("<IPDomainServer1>192.168.1.1",
				"<IPDomainServer1>"+serverIp).replace("<Line_Extention>101","<Line_Extention>"+phonenum).replace("<Line_User>101", "<Line_User>"+user).replace("<Line_DisplayName>101",
						"<Line_DisplayName>"+phonenum).replace("<Line_Password>101", "<Line_Password>"+pwd).replace("<Line_SipProxy>192.168.1.10",
								"<Line_SipProxy>"+serverIp).replace("<Line_SipRegistrar>192.168.1.10","<Line_SipRegistrar>"+serverIp).replace("<Line_SipOutboundProxy>0.0.0.0",
										"<Line_SipOutboundProxy>"+outboudproxy);
		// the password is masked in the log
		Log.d(TAG, xml.replaceFirst("<Line_Password>[^<]*</Line_Password>", "<Line_Password>***</Line_Password>"));
		// apply the codec order chosen by codec_setting
		if (index==0) {
		     // Each replace targets a different tag, so their order does not matter. CONFIG's
		     // order 3, 0, 1 becomes 0, 1, 3 for index 0.
		     xml=xml.replace("<Line_Codec1>3","<Line_Codec1>0").replace("<Line_Codec2>0", "<Line_Codec2>1").replace("<Line_Codec3>1", "<Line_Codec3>3");
		}else if(index==1){
		     // For index 1 the order becomes 1, 0, 3, and for index 2 the text replaced equals the
		     // text put in, so CONFIG's order stays.
		     xml=xml.replace("<Line_Codec1>3", "<Line_Codec1>1").replace("<Line_Codec2>0", "<Line_Codec2>0").replace("<Line_Codec3>1", "<Line_Codec3>3");
	    }else if(index==2){
		     xml=xml.replace("<Line_Codec1>3", "<Line_Codec1>3").replace("<Line_Codec2>0", "<Line_Codec2>0").replace("<Line_Codec3>1", "<Line_Codec3>1");
	    }
		ObbefenCallManagerAgent.Instance().ConfigCallManager(xml);
		// The first call in the process starts the call manager and applies the ITRI setup; later
		// calls only ask the agent to re-register with Reregister(0).
		if (!isBoot) {
			isBoot=true;
			ObbefenCallManagerAgent.Instance().StartCallManager();
			ObbefenCallManagerAgent.Instance().ConfigITRI();
		}else{
	    	// The configuration sent just above is applied by this re-registration, so
	    	// ConfigCallManager must come first.
	    	ObbefenCallManagerAgent.Instance().Reregister(0);
		}
	
	}
	
	 private String serverIP1="";
	 private String serverIP2="";
	 /**
	  * Only writes serverIP1 and prints the Wi-Fi MAC and DHCP server address; the DHCP int is
	  * decoded by longToIP.
	  */
	 private void getNetInfo() { 
	            // 取得WifiManager对象 
	            WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE); 
	            // 取得WifiInfo对象 
	            WifiInfo mWifiInfo = wifiManager.getConnectionInfo(); 
	            // 取得MAC地址 
	            String mac =  mWifiInfo.getMacAddress(); 
	            System.out.println("local MAC address is " + mac); 
	            // 取得DHCP对象
	            DhcpInfo dhcpInfo= wifiManager.getDhcpInfo();
	            serverIP1=longToIP(dhcpInfo.serverAddress);
	            System.out.println("dhcp serverAddress=" + dhcpInfo.serverAddress); 
	            System.out.println("dhcp serverAddress=" + longToIP( dhcpInfo.serverAddress)); 
	    }
	/**
	 * Called by the agent once onStart has registered this service as its listener; success equal
	 * to 1 means registered and any other value is a failure.
	 */
	@Override
	public void onRegistrationStateChanged(int line, int regid, int success) {
		

		if ( 1 == success )
		{
			Log.d(TAG, "SIP register success,set device type");
			
			// A success cancels a pending failure prompt (message 100) posted by an earlier
			// failure.
			handler.removeMessages(100);
			// If the local address differs from the one recorded at onStart, the call is hung up
			// and a reset prompt opens with reset_type 1, as a byte extra.
			if(!smplocalIp.equals(getLocalIpAddress())){
				ObbefenCallManagerAgent.Instance().hangup();
				Intent intent = new Intent(this, PromptResetDefaultActivity.class);
				byte resetType=1;
				intent.putExtra("reset_type",resetType);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		else
		{
			
			Log.d(TAG, "sip register fail");
			 // just send notice at most once per minute
			if(noticeFlag&&!EhomeActivity.isRunning){
				// Removing before posting keeps at most one prompt pending, so repeated failures
				// within 3000 ms collapse into one.
				handler.removeMessages(100);
				handler.sendEmptyMessageDelayed(100, 3000);
			}
		}

	
	}
	/**
	 * Created in onCreate without a Looper, so it runs on the thread that created the service, and
	 * startActivity and the toast calls happen there.
	 */
	private class handler extends Handler{

		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 9999, 11101 and 11102 only change and show the one shared toast, so a newer
			// message replaces the text of one still visible.
			case 9999:
				toast.setText(R.string.register_fail);
				toast.show();
				break;		
			case REGISTER_FAIL_2:
				toast.setText(R.string.register_fail_1);
				toast.show();
				break;
			// Cancels a pending 9999 toast and records registration in the ini file under
			// register.
			case 20480:
         		handler.removeMessages(9999);
         		FileUtils.setIniKey("register", "1");
				break;
			case 11101:
				toast.setText(R.string.register_success);
				toast.show();
			
				break;
			case 11102:
					toast.setText(R.string.sip_register_fail);
					toast.show();
				break;
                // Starts the 60-second mute of further prompts on its own thread, then opens the
                // reset prompt as a new task since a service has no task of its own.
                case 100:
                    new Thread(noticeRunable).start();
                    startActivity(new Intent(RegisterServices.this, PromptResetDefaultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
			}
			super.handleMessage(msg);
		}
	}

    /**
     * Clears noticeFlag, sleeps 60000 ms off the main thread, then sets it again, so failures in
     * that minute schedule no new prompt.
     */
    private Runnable noticeRunable =new Runnable() {
		
		@Override
		public void run() {
			// An interrupt cuts the sleep short and the flag is set again at once.
			noticeFlag=false;
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			noticeFlag=true;
			
		}
	};
	/**
	 * True while failure prompts may be scheduled; noticeRunable clears it for a minute after each
	 * prompt.
	 */
	private boolean noticeFlag=true;
	@Override
	public void onCreate() {
		super.onCreate();
		// Uses Constant.ehomeContext rather than this service's context, so that context must be
		// set before the service is created.
		mWifiManager = (WifiManager) Constant.ehomeContext.getSystemService(Context.WIFI_SERVICE);
		mWifiLock=mWifiManager.createWifiLock("Ehome");
		PowerManager pm = (PowerManager) Constant.ehomeContext.getSystemService(Context.POWER_SERVICE);
		mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ehome");
		IntentFilter mediaButtonIntentFilter =
	            new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mediaButtonIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		mediaButtonIntentFilter.addAction("repeating");
		// Only the screen on and screen off actions are acted upon by the receiver; the media
		// button and repeating actions arrive but change nothing.
		mediaButtonIntentFilter.setPriority(10);        
		registerReceiver(mMediaButtonReceiver, mediaButtonIntentFilter);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// From here on preference edits reach onSharedPreferenceChanged; this registration is
		// undone in onDestroy.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// Made here rather than at field declaration so it is bound to the thread running
		// onCreate.
		handler=new handler();
		
		m_Intent = new Intent ();
		// Built with an empty Intent and request code 0.
		m_PendingIntent = PendingIntent.getActivity (this, 0, m_Intent, 0);
		

	}
	/**
	 * Ties the locks to the screen state: acquired when the screen turns off, released when it
	 * turns on.
	 */
	private class MediaButtonBroadcastReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	String actionName = intent.getAction();
        	if (actionName.equals(Intent.ACTION_SCREEN_ON)) {
        		// Both locks are reference counted by default, so the isHeld checks keep one
        		// acquire per release even if the same broadcast repeats.
        		if(mPartialWakeLock.isHeld())
        			mPartialWakeLock.release(); 
        		if(mWifiLock.isHeld())
        			mWifiLock.release(); 
        	}else if(actionName.equals(Intent.ACTION_SCREEN_OFF)) {
       			// The partial wake lock keeps the CPU running with the screen off and the Wi-Fi
       			// lock keeps the radio up, so registration can continue.
       			if(!mPartialWakeLock.isHeld())
           			mPartialWakeLock.acquire();
       			if(!mWifiLock.isHeld())
           			mWifiLock.acquire();
        	}
        }
	}
	BroadcastReceiver mMediaButtonReceiver = new MediaButtonBroadcastReceiver() ;

	@Override
	public void onDestroy() {
		// The receiver and listener registered in onCreate are removed here so no callback reaches
		// a destroyed service.
		unregisterReceiver(mMediaButtonReceiver);
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		// the locks taken while the screen is off go with the service
		if(mPartialWakeLock.isHeld())
			mPartialWakeLock.release();
		if(mWifiLock.isHeld())
			mWifiLock.release();
		super.onDestroy();
	}

	/**
	 * Returns null, so clients cannot bind; the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
