/*
 * Lists the callable extensions in a grid and starts a call when one is tapped. bind() either
 * posts 20503 at once in demo mode, or sends a device sync command and polls with 9999 behind a
 * dialog the user cannot cancel. The broadcast receiver maps a result extra of true to 20503 and
 * anything else to the failure path. Message 20503 builds three parallel arrays of images, names
 * and numbers from the IDP, ODP and SMP tables in TcpProcessAcceptedData, drops the empty slots
 * and sets the adapter. onItemClick reads the numbers by grid position, so the three arrays must
 * stay aligned.
 */
package com.evroro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.adapter.ImgAdapter;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.utils.DataConversion;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.InCallScreen;

/**
 * Description 显示可拨打的分机
 */
public class DisplayExtPhone extends SubContent implements AdapterView.OnItemClickListener {
	private static final String TAG = "DisplayExtPhone";
	private GridView mGridView;
	private ProgressDialog progressDialog;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Created in bind(), and the receiver posts to it, so bind() must run before any result
	 * broadcast arrives.
	 */
	private Handler handler;
	/**
	 * Number of poll re-posts so far; the value 20 means the poll gives up.
	 */
	private int count = 0;
	private boolean synced = false;
	/**
	 * These three arrays are parallel and indexed by grid position. getExtPhone builds them and
	 * getValidItem compacts them.
	 */
	int phoneImages[];
	String phoneNames[];
	String phoneNumers[];

	public DisplayExtPhone(Context context, View mView) {
		super(context, mView);
		mGridView = (GridView) mView.findViewById(R.id.gv_display_ext_phone);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void bind() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setCancelable(false);
		handler = new handler();
		// Demo mode skips the device sync and posts 20503 after 100 ms, which loads the fixed
		// six-entry list.
		if (RegisterActivity.isdemo) {
			Message m = new Message();
			m.what = 20503;
			handler.sendMessageDelayed(m, 100);
		} else {
			progressDialog.show();
			progressDialog.setContentView(new ProgressBar(mContext));
			TcpSendData.sendSynchronizeDeviceCmd();
			// 9999 starts a poll that re-posts every 500 ms. After 20 re-posts
			// (about 10 s) without success it toasts, closes the dialog and finishes the activity.
			// synced, set on success, stops the poll.
			handler.sendEmptyMessage(9999);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		System.out.println("current position is " + position);
		// By default this opens InCallScreen as an outgoing call to the tapped number. If the
		// number is in ODPList, the target class becomes Monitor_homegate and the extras are kept.
		Intent i = new Intent(mContext, InCallScreen.class).putExtra(
				InCallScreen.CALL_TYPE, InCallScreen.OUTGOINGCALL).putExtra(
				InCallScreen.NUMBER, phoneNumers[position]);
		System.out.println("phoneNumers[" + position + "]=="
				+ phoneNumers[position]);
		
		if(EhomeActivity.IDPList.contains(phoneNumers[position])){
			
		}
		
		if(EhomeActivity.ODPList.contains(phoneNumers[position])){
			System.out.println("enter ODP call UI "+(int)TcpProcessAcceptedData.IDPNum+(int)TcpProcessAcceptedData.ODPNum);
			i.setClass(mContext, Monitor_homegate.class);	
		}
		
		if(EhomeActivity.SMPList.contains(phoneNumers[position])){
			System.out.println("enter SMP call UI "+(int)TcpProcessAcceptedData.IDPNum+(int)TcpProcessAcceptedData.ODPNum+(int)TcpProcessAcceptedData.SMPNum);
		}
		mContext.startActivity(i);
	}

	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 功能描述：获取分机号
	 */
	private void getExtPhone() {
		if (!RegisterActivity.isdemo){
		String ownNumber = FileUtils.getIniKey("phonenum");
		// Counts all IDP, ODP and SMP entries. The arrays get nums slots, as the own number may be
		// missing; slots left empty are removed by getValidItem. If nums is 1, only a toast shows
		// and the grid is not set.
		int nums = TcpProcessAcceptedData.IDPNum
				+ TcpProcessAcceptedData.ODPNum
				+ TcpProcessAcceptedData.SMPNum;
		int connectNum=0;
		if (1 == nums) {
			Log.i(TAG, "no any other phone");
			System.out.println("*******kite************"+TAG+":--->no any other phone*******nums="+nums);
			showToast(mContext.getString(R.string.phone_display_extension_phone_tip));//此处要判断这个IDP是否是自己的号码，如果是，还是显示"没有可连接的手机"
			return;
		}
		phoneNames = new String[nums];
		phoneImages = new int[nums];
		phoneNumers = new String[nums];
		// j counts the own-number entries skipped so far. Each entry is written at its offset in
		// the combined table minus j, so later entries shift left over the skipped one. Example:
		// IDPNum 3, ODPNum 2, and the second IDP is our own number. The IDPs fill slots 0 and 1,
		// ODP 0 goes to 3+0-1 = 2 and ODP 1 to 3, and slot 4 keeps image 0.
		int i,j=0,k;
		String name, number;
		for (i = 0; i < TcpProcessAcceptedData.IDPNum; i++) {
			// Entries whose status is not 1 are not written, so their slots keep image 0 and are
			// dropped later.
			if (TcpProcessAcceptedData.IDPRegisterStatus[i] == 1) {
				connectNum++;
				name = DataConversion.UTF8ByteToString(
						TcpProcessAcceptedData.IDPName[i],
						TcpProcessAcceptedData.IDPNameLength[i]);
				number = DataConversion.UTF8ByteToString(
						TcpProcessAcceptedData.IDPNumber[i],
						TcpProcessAcceptedData.IDPNumberLength[i]);

				if (number.equals(ownNumber)) {
					Log.i(TAG, number + " is own number,ignore.");
					++j;
					continue;
				}

				if (name == null || name.equals("")) {// 若名称为空则取号码
					phoneNames[i-j] = number;
					System.out.println("IDP number["+(i-j)+"] " + number);
				} else {
					System.out.println("IDP name["+(i-j)+"] " + name);
					phoneNames[i-j] = name;
				}
				
				System.out.println("IDP display["+(i-j)+"] " + phoneNames[i-j]);
				phoneNumers[i-j] = number;
				phoneImages[i-j] = R.drawable.call_ext;
			}

		}
		for (i = 0; i < TcpProcessAcceptedData.ODPNum; i++) {
			if (TcpProcessAcceptedData.ODPRegisterStatus[i] == 1) {
				connectNum++;
				name = DataConversion.UTF8ByteToString(
						TcpProcessAcceptedData.ODPName[i],
						TcpProcessAcceptedData.ODPNameLength[i]);
				number = DataConversion.UTF8ByteToString(
						TcpProcessAcceptedData.ODPNumber[i],
						TcpProcessAcceptedData.ODPNumberLength[i]);
	
				if (number.equals(ownNumber)) {
					Log.i(TAG, number + " is own number,ignore.");
					++j;
					continue;
				}
				
				if (name == null || name.equals("")) {// 若名称为空则取号码
					k=TcpProcessAcceptedData.IDPNum+i;
					phoneNames[k-j] = number;
					System.out.println("ODP number["+(i-j)+"] " + phoneNames[k-j]);
				} else {
					System.out.println("ODP name["+(i-j)+"] " + name);
					k=TcpProcessAcceptedData.IDPNum+i;
					phoneNames[k-j] = name;	
				}
				System.out.println("ODP display["+(k-j)+"] " + phoneNames[k-j]);

				phoneNumers[k-j] = number;
				phoneImages[k-j] = R.drawable.odp;
			}

		}
		for (i = 0; i < TcpProcessAcceptedData.SMPNum; i++) {
			if (TcpProcessAcceptedData.SMPRegisterStatus[i] == 1) {
				connectNum++;
				name = DataConversion.UTF8ByteToString(
						TcpProcessAcceptedData.SMPName[i],
						TcpProcessAcceptedData.SMPNameLength[i]);
				number = DataConversion.UTF8ByteToString(
						TcpProcessAcceptedData.SMPNumber[i],
						TcpProcessAcceptedData.SMPNumberLength[i]);
				
				if (number.equals(ownNumber)) {
					Log.i(TAG, number + " is own number,ignore.");
					++j;
					continue;
				}
						
				if (name == null || name.equals("")) {// 若名称为空则取号码
					k=TcpProcessAcceptedData.IDPNum+TcpProcessAcceptedData.ODPNum+i;
					phoneNames[k-j] = number;
					System.out.println("SMP number["+(i-j)+"] " + phoneNames[k-j]);
				} else {
					System.out.println("SMP name["+(i-j)+"] " + name);
					k=TcpProcessAcceptedData.IDPNum+TcpProcessAcceptedData.ODPNum+i;
					phoneNames[k-j] = name;
				}	
				System.out.println("SMP display["+(k-j)+"] " + phoneNames[k-j]);

				phoneNumers[k-j] = number;
				phoneImages[k-j] = R.drawable.smp;

			}	
		}
		
		// connectNum also counts our own number, so a value of 1 or less means no other registered
		// phone. The toast shows, but the grid is still set with whatever slots were filled.
		if(connectNum<=1){
			showToast(mContext.getString(R.string.phone_display_extension_phone_tip));
			System.out.println("*******kite************"+TAG+":--->no any other phone*******phoneNames[0]=null");
		}
		
		} else {
			phoneImages = new int[] { R.drawable.call_ext, R.drawable.call_ext,
					R.drawable.call_ext, R.drawable.call_ext, R.drawable.call_ext,
					R.drawable.call_ext };
			phoneNames = new String[] { "101", "102", "103", "1101", "1102",
					"1401" };
			phoneNumers = new String[] { "101", "102", "103", "1101", "1102",
					"1401" };
		}
		
		// An image of 0 marks a slot that was never written, because new int arrays start at zero.
		getValidItem();
		
		mGridView.setAdapter(new ImgAdapter(mContext, phoneImages, phoneNames));
	}
	
	//剔除无效栏
	private void getValidItem(){
		// Example: images {a, 0, b} give count 1 and new arrays of length 2, with a at 0 and b at
		// 2 - 1 = 1. When count is 0, the original arrays are kept unchanged.
		int count=0;
		for(int i=0; i<phoneImages.length; ++i){
			if(phoneImages[i]==0) ++count;
		}
		int []validImages = new int[phoneImages.length-count];
		String []validNames = new String[phoneImages.length-count];
		String [] validNumbers = new String[phoneNumers.length-count];
		int j=0;
		if(count!=0){
			for(int i=0; i<phoneImages.length;++i){
				if(phoneImages[i]==0){
					++j;
				}else{
					validImages[i-j]=phoneImages[i];
					validNames[i-j]=phoneNames[i];
					validNumbers[i-j]=phoneNumers[i];
					System.out.println(validImages[i-j]);
					System.out.println(validNames[i-j]);
				}
			}
			phoneImages=validImages;
			phoneNames=validNames;
			phoneNumers=validNumbers;
		}
	}

	public void registerReceiver() {
		broadcastReceiver = new receiver();
		IntentFilter filter = new IntentFilter();
		// Both actions go to the same receiver, which looks only at the "result" extra.
		filter.addAction("20503");
		filter.addAction("-28660");
		mContext.registerReceiver(broadcastReceiver, filter);
		super.registerReceiver();
	}

	public void unregisterReceiver() {
		// Needs a prior registerReceiver, because broadcastReceiver is created only there.
		mContext.unregisterReceiver(broadcastReceiver);
		super.unregisterReceiver();
	}

	private class handler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9999:
				// Once synced is set, later poll messages do nothing, which ends the poll.
				if (!synced) {
					if (count != 20) {
						handler.sendEmptyMessageDelayed(9999, 500);
						count++;
					} else {
						Log.e(TAG, "get data fail");
						Toast.makeText(mContext, R.string.get_data,
								Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
						((EhomeUIActivity) mContext).finish();
					}
				}
				break;
			case 20503:
				// Builds the grid first, then refreshes EhomeActivity's lists, and only then
				// closes the dialog and stops the poll.
				getExtPhone();
				EhomeActivity.getIDP();//修正Ehome号码
				EhomeActivity.getODP();
				EhomeActivity.getSMP();
				
				progressDialog.dismiss();
				synced = true;
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	private class receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "result" extra counts as failure.
			boolean res = intent.getBooleanExtra( "result", false );
			Log.i( TAG,"onReceive intent action is "+intent.getAction() );
			if(res){
				Log.i(TAG,"intent extra res is ture");
				handler.sendEmptyMessage(20503);
			}else{
				Log.d(TAG,"intent extra res is false");
				// On failure, count is set to 20 so the next poll message takes the failure path
				// at once, unless a success has already set synced.
				count = 20;
				handler.sendEmptyMessage(9999);		
			}
		}
	}
}
