/*
 * Panel that edits SIP registration settings: its fields are filled from ini keys, and confirm
 * validates, configures the call, saves the fields and waits for a result. Two paths run side by
 * side. The call manager callback reports the outcome, and the handler polls every 500 ms until a
 * success message sets flag or 20 ticks pass. registerReceiver and unregisterReceiver attach and
 * detach this object as the registration listener; unregistering also closes the dialog and
 * cancels notification 56.
 */
package com.evroro.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.RegisterListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

public class UpdateRegisterInfo extends SubContent implements
        View.OnClickListener, RegisterListener
{
    private static final String TAG = "======Update-----";

    private BroadcastReceiver broadcastReceiver;

    private Button mConfirm;

    private EditText mPassword;

    private EditText mPhoneNum;

    private EditText mIPAddress;

    private EditText mIPAddress2;

    private EditText mPhoneNum2;

    private Button demoBtn;

    private TextView mMacAddress;

    private TextView versionInfo;

    private Toast toast;

    private Handler handler;

    private ProgressDialog mDialog;

    /**
     * Number of 500 ms polling ticks since the last confirm; sendData resets it to 0.
     */
    private int count = 0;

    /**
     * Set on success; it stops the polling loop from rescheduling.
     */
    private boolean flag = false;

    // for removing task bar notification
    NotificationManager m_NotificationManager;

    Notification m_Notification;

    Intent m_Intent;

    PendingIntent m_PendingIntent;

    private String ip2;

    public UpdateRegisterInfo(Context context, View view)
    {
        super(context, view);

        mConfirm = (Button) view.findViewById(R.id.iv_register_confirm);
        mPassword = (EditText) view.findViewById(R.id.et_register_password);
        mPhoneNum = (EditText) view.findViewById(R.id.et_register_phone_num);
        mIPAddress = (EditText) view.findViewById(R.id.et_register_ipaddress);
        mIPAddress2 = (EditText) view.findViewById(R.id.et_register_ipaddress2);
        mPhoneNum2 = (EditText) view.findViewById(R.id.phonenum1);
        demoBtn = (Button) view.findViewById(R.id.btn_demo);
        mMacAddress = (TextView) view.findViewById(R.id.tv_mac_address);
        ((View) mMacAddress.getParent()).setVisibility(View.GONE);

        versionInfo = (TextView) view.findViewById(R.id.tv_version_ap_version);
        ((View) versionInfo.getParent()).setVisibility(View.GONE);

        demoBtn.setVisibility(View.INVISIBLE);

        mPhoneNum.setText(FileUtils.getIniKey("phonenum"));
        mPassword.setText(FileUtils.getIniKey("registerpassword"));
        mIPAddress2.setText(FileUtils.getIniKey("outboudproxy"));
        mPhoneNum2.setText(FileUtils.getIniKey("phonenum2"));
        ip2 = FileUtils.getIniKey("serveraddress2");
        // When serveraddress2 comes back null, serveraddress fills the field; otherwise
        // serveraddress2 is shown.
        if (ip2 == "" || ip2 == null)
        {
            mIPAddress.setText(FileUtils.getIniKey("serveraddress"));
        } else
        {
            mIPAddress.setText(ip2);
        }
        mMacAddress.setText(FileUtils.getIniKey("localmac"));
        // Fixed text, shown nowhere because its parent row was set to GONE above.
        versionInfo.setText("Evroro_SMP_V1.0.5_r2010_cn_AECOFF");

        mConfirm.setOnClickListener(this);

        mDialog = new ProgressDialog(context);
        // Not cancelable by the user; only the success path, the 20-tick timeout or
        // unregisterReceiver close it.
        mDialog.setCancelable(false);

        handler = new handler();
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        // for removing task bar notification
        m_NotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        m_Notification = new Notification();

        m_Intent = new Intent(mContext, RegisterActivity.class);
        // Tapping the notification opens RegisterActivity; FLAG_AUTO_CANCEL below removes the
        // notification on that tap.
        m_PendingIntent = PendingIntent.getActivity(mContext, 0, m_Intent, 0);

        m_Notification.icon = R.drawable.ehome_offline;
        m_Notification.tickerText = "Ehome4.0  "
                + mContext.getString(R.string.offline_title);
        m_Notification.defaults = Notification.DEFAULT_LIGHTS;
        m_Notification.flags = Notification.FLAG_AUTO_CANCEL;
        m_Notification.setLatestEventInfo(mContext, "EHome4.0",
                "Ehome4.0 off line", m_PendingIntent);
    }

    @Override
    public void bind()
    {
        boolean isdemo = RegisterActivity.isdemo;
    }

    @Override
    public void onClick(View v)
    {
        // Confirm always leaves demo mode before sending.
        RegisterActivity.isdemo = false;
        sendData();

    }

    private void sendData()
    {
        String phoneNum = mPhoneNum.getText().toString();
        String password = mPassword.getText().toString();

        // Only phone number and password are required; the server and proxy fields may be empty.
        if ("".equalsIgnoreCase(phoneNum) || "".equalsIgnoreCase(password))
        {
            toast.setText(R.string.register_fail_1);
            toast.show();
        } else
        {
            initSip();
            // Starts polling; the count and flag resets below still happen before the first tick,
            // since the message is only handled by the handler's looper after being queued.
            handler.sendEmptyMessage(9999);

            // Marks the account unregistered until a success writes "1".
            FileUtils.setIniKey("register", "0");
            mDialog.show();
            mDialog.setContentView(new ProgressBar(mContext));
            count = 0;
            flag = false;

            // Fields are saved before the outcome is known, so a failed attempt still keeps the
            // typed values.
            FileUtils.setIniKey("phonenum", mPhoneNum.getText().toString());
            FileUtils.setIniKey("registerpassword", mPassword.getText().toString());
            FileUtils.setIniKey("serveraddress", mIPAddress.getText().toString());
            FileUtils.setIniKey("outboudproxy", mIPAddress2.getText().toString());
            FileUtils.setIniKey("phonenum2", mPhoneNum2.getText().toString());
        }
    }

    @Override
    public void registerReceiver()
    {
        ObbefenCallManagerAgent.Instance().registerRAListener(this);
        super.registerReceiver();
    }

    @Override
    public void unregisterReceiver()
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
        }

        // Removes any notification posted under id 56 when the panel detaches.
        m_NotificationManager.cancel(56);

        ObbefenCallManagerAgent.Instance().unregisterRAListener(this);
        super.unregisterReceiver();
    }

    private void initSip()
    {

        System.out.println(mPhoneNum.getText().toString());
        System.out.println(mIPAddress.getText().toString());
        System.out.println(RegisterActivity.getLocalIpAddress());
        // Passes phone number, password, server address and the device's local IP address.
        RegisterActivity.initCallConfig(mPhoneNum.getText().toString(), mPassword.getText().toString(),
                mIPAddress.getText().toString(), RegisterActivity.getLocalIpAddress());
    }

    @Override
    public void onRegistrationStateChanged(int sipAccountId, int resultCode, int cause)
    {
        // Cause 1 counts as success; the account id and result code are not checked. On failure
        // only a toast is shown, and polling keeps running until its 20-tick limit.
        if (1 == cause)
        {
            Log.d(TAG, "SIP register succeed");

            handler.sendEmptyMessage(20480);
            FileUtils.setIniKey("register", "1");
            mDialog.dismiss();
        } else
        {
            Log.d(TAG, "SIP register fail");
            toast.setText(R.string.register_fail);
            toast.show();
        }
    }

    private class handler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 9999:

                // Example: ticks at count 0 to 19 each reschedule in 500 ms, so without success
                // the failure toast appears after 20 × 500 ms = 10 s. Once flag is true, the next
                // tick does nothing and the loop ends.
                if (!flag)
                {
                    if (count != 20)
                    {
                        handler.sendEmptyMessageDelayed(9999, 500);
                        count++;
                    } else
                    {
                        Log.e(TAG, "register fail");
                        toast.setText(R.string.register_fail);
                        toast.show();
                        mDialog.dismiss();
                    }
                }

                break;

            case 20480:
                // Success: the dismiss repeats the one in the callback, and flag ends polling on
                // the next tick; the keys are written again, this time with localmac.
                mDialog.dismiss();
                flag = true;
                FileUtils.setIniKey("register", "1");
                FileUtils.setIniKey("phonenum", mPhoneNum.getText().toString());
                FileUtils.setIniKey("registerpassword", mPassword.getText().toString());
                FileUtils.setIniKey("serveraddress", mIPAddress.getText().toString());
                FileUtils.setIniKey("localmac", mMacAddress.getText().toString());

                // Cancel the offline notification
                m_NotificationManager.cancel(56);

                toast.setText(R.string.register_success);
                toast.show();

                break;
            }

            super.handleMessage(msg);
        }
    }

}
