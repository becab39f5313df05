/*
 * Shows a settings screen whose grid has three entries: basic settings, security settings and
 * version information. Each tap opens another screen. Outside demo mode, the security entry first
 * asks for a password in a dialog, sends a check command over TCP and shows a progress dialog. It
 * then waits for broadcasts whose actions are numeric codes in text form. mProgressHandler opens
 * SecuritySetting on success and clears the dialog after a 10 s timeout otherwise. SettingReceiver
 * is registered in onResume and removed in onPause; it also reacts to mode, delay, password and
 * detection point replies by reading the static state kept in TcpProcessAcceptedData.
 */
package com.evroro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.adapter.EhomeDialog;
import com.evroro.adapter.ImgAdapter;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.utils.Constant;
import com.evroro.utils.DataConversion;
import com.evroro.utils.FileUtils;

import java.util.ArrayList;

public class SettingActivity extends Activity
{
    private static final String TAG = "SettingActivity";

    /**
     * Grid icons, index-aligned with mItemTexts built in onCreate, so grid position 0, 1 or 2
     * selects the matching case in onItemClick.
     */
    private int[] mItemImgIds = new int[] { R.drawable.bas_setting,
            R.drawable.sec_setting, R.drawable.img1185 };

    private RelativeLayout relativeLayout;

    private GridView mGridView;

    private Button currentModel;

    private Button mIVGohome;

    /**
     * Message code for the 10 s timeout; when it fires, the handler closes the progress dialog and
     * shows the get-data toast.
     */
    private static final int clear_dialog = 0;

    /**
     * Sent by showProcessDialog; it matches no named branch of the handler, so it lands in the
     * else branch that arms the timeout.
     */
    private static final int show_dialog = 1;

    /**
     * Set by showSettingDelayTime while it scans the detection points.
     */
    private int defaultDpposition;

    private ProgressDialog progressDialog;

    /**
     * Reused by showToast; calling setText on one instance replaces the shown text instead of
     * queueing a new toast for each message.
     */
    private Toast mToast;

    /**
     * Separate toast used for the token failure message in SettingReceiver.
     */
    private Toast toast;

    private String defaultTimeDelay;

    /**
     * Dispatches on msg.what: 20496 opens SecuritySetting, 9999 reports a failure, clear_dialog is
     * the timeout firing, and any other code arms that timeout.
     */
    private Handler mProgressHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 20496)
            {
                // Pending timeout and failure messages are removed first, so a get-data toast
                // cannot pop up over SecuritySetting 10 s later.
                mProgressHandler.removeMessages(9999);
                mProgressHandler.removeMessages(clear_dialog);
                progressDialog.dismiss();
                startActivity(new Intent(SettingActivity.this,
                        SecuritySetting.class));
            } else if (msg.what == 9999)
            {
                Log.e(TAG, "get data fail");
                showToast(R.string.get_data);
                dimssProcessDialog();
            } else if (msg.what == clear_dialog)
            {
                // Timeout path; reached only if no success or failure reply cancelled clear_dialog
                // in time.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                Toast.makeText(SettingActivity.this.getApplicationContext(),
                        R.string.get_data, Toast.LENGTH_LONG).show();
            } else
            {
                // any other message starts the 10 s timeout of the progress dialog
                Message finishmsg = mProgressHandler.obtainMessage(clear_dialog);
                // Example: showProcessDialog at t=0 sends show_dialog, which schedules
                // clear_dialog for t=10 s unless a reply removes it first; each further call adds
                // another pending timeout.
                mProgressHandler.sendMessageDelayed(finishmsg, 10000);
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("clo", "SettingActivity created");
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must stay after requestWindowFeature, which throws once content has been added to the
        // window.
        setContentView(R.layout.setting);

        // Both toasts start with empty text so later calls only swap in a string resource and show
        // them.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        progressDialog = new ProgressDialog(this);
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Labels in the same order as mItemImgIds.
        String[] mItemTexts = new String[] { getString(R.string.setting_0),
                getString(R.string.setting_1), getString(R.string.setting_item4) };

        relativeLayout = (RelativeLayout) findViewById(R.id.rl_setting);

        mGridView = (GridView) findViewById(R.id.gv_setting);
        currentModel = (Button) findViewById(R.id.home_outsecurity);
        mIVGohome = (Button) findViewById(R.id.ibtn_setting_gohome);
        mIVGohome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Goes back to EhomeActivity and finishes this screen so it does not stay on the
                // back stack.
                startActivity(new Intent(SettingActivity.this,
                        EhomeActivity.class));
                finish();
            }
        });
        mGridView.setAdapter(new ImgAdapter(this, mItemImgIds, mItemTexts));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                System.out.println("position" + position);
                // Placeholder intent; only case 2 uses it, after setClass retargets it.
                Intent mIntent = new Intent(SettingActivity.this,
                        SettingActivity.class);
                switch (position)
                {
                case 0: // start the setting basic activity
                    startActivity(new Intent(SettingActivity.this,
                            BasicSetting.class));
                    break;
                case 1: // start the setting security activity
                    // Demo mode skips the password and the network and sends the success code
                    // straight to the handler, which opens SecuritySetting at once.
                    if (RegisterActivity.isdemo)
                    {
                        mProgressHandler
                                .sendEmptyMessage(20496);
                    } else
                    {
                        // Password field, masked by the transformation method, hosted inside an
                        // EhomeDialog.
                        final EditText et = new EditText(SettingActivity.this);
                        et.setHint(R.string.security_password);
                        et.setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                        et.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        final EhomeDialog dialog = new EhomeDialog(
                                SettingActivity.this, et);

                        dialog.setTitle(R.string.input_password)
                                .setOnPositiveClickListener(
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Sends the check and arms the timeout; the answer
                                                // arrives later as broadcast "20506" in
                                                // SettingReceiver.
                                                validPassword(et.getText()
                                                        .toString());
                                                dialog.dimiss();
                                            }
                                        })
                                .setOnNegativeButtonClickListener(
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                dialog.dimiss();
                                            }
                                        }).show();
                    }
                    break;
                case 2: // start the version information activity
                    // Version information is shown through EhomeUIActivity, which gets the layout
                    // id and the class name of VersionInformation as extras.
                    mIntent.setClass(SettingActivity.this, EhomeUIActivity.class);
                    mIntent.putExtra("layoutId",
                            R.layout.version_information);
                    mIntent.putExtra("className",
                            VersionInformation.class.getName());
                    startActivity(mIntent);
                    break;
                default:
                    break;
                }
            }
        });
    };

    /**
     * Builds one name per detection point from TcpProcessAcceptedData and offers the current delay
     * in an edit dialog. On confirm it parses the text as a decimal short, for example "30" gives
     * 30. It then shows progress and sends the set-delay command for the current security mode
     * with byte 0. The reply "20490" is handled in SettingReceiver.
     */
    private void showSettingDelayTime()
    {
        ArrayList<String> dpnameArrays = new ArrayList<String>();
        defaultTimeDelay = "0";
        defaultDpposition = 0;
        for (int i = 0; i < TcpProcessAcceptedData.DPNumber; i++)
        {
            // DPDelayTime is a single value, so this test gives the same answer on every pass.
            // With DPNumber 4 and DPDelayTime 30, defaultTimeDelay becomes "30" and
            // defaultDpposition ends at 3.
            if (TcpProcessAcceptedData.DPDelayTime > 0)
            {
                defaultTimeDelay = String
                        .valueOf(TcpProcessAcceptedData.DPDelayTime);
                defaultDpposition = i;
            }
            // Each name is decoded from its UTF-8 bytes up to the stored length for that point.
            String s = DataConversion.UTF8ByteToString(
                    TcpProcessAcceptedData.DPName[i],
                    TcpProcessAcceptedData.DPNameLength[i]);
            dpnameArrays.add(s);
        }

        final EditText timeDelay = new EditText(this);
        timeDelay.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        timeDelay.setText(defaultTimeDelay);
        final EhomeDialog setTimeDialog = new EhomeDialog(this, timeDelay);
        setTimeDialog.setTitle(R.string.set_time_delay).setOnPositiveClickListener(
                new View.OnClickListener()
                {
                    // Holds the last parsed delay on the listener object itself.
                    short dpdelaytime = 0;

                    public void onClick(View v)
                    {
                        Log.v("timeDelay.getText()", timeDelay.getText()
                                .toString());
                        dpdelaytime = Short.parseShort(
                                timeDelay.getText().toString(), 10);
                        Log.v("dpdelaytime", String.valueOf(dpdelaytime));
                        setTimeDialog.dimiss();
                        showProcessDialog();
                        // Arguments are the current security mode, detection point byte 0 and the
                        // parsed delay.
                        TcpSendData.sendSetDPDelayTimeCmd(
                                TcpProcessAcceptedData.currentSecurityMode,
                                (byte) 0, dpdelaytime);
                    }
                })
                .setOnNegativeButtonClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        setTimeDialog.dimiss();
                    }
                }).show();
    }

    /**
     * Demo variant with eight fixed names and a preset of "30"; both buttons only close the dialog
     * and nothing is sent.
     */
    private void showDemoSettingDelayTime()
    {
        ArrayList<String> dpnameArrays = new ArrayList<String>();
        for (int i = 0; i < 8; i++)
        {
            String s = "detect point " + i;
            dpnameArrays.add(s);
        }
        final EditText timeDelay = new EditText(this);
        timeDelay.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        timeDelay.setText("30");
        final EhomeDialog setTimeDialog = new EhomeDialog(this, timeDelay);
        setTimeDialog.setTitle(R.string.set_time_delay).setOnPositiveClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        setTimeDialog.dimiss();
                    }
                })
                .setOnNegativeButtonClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        setTimeDialog.dimiss();
                    }
                }).show();
    }

    /**
     * Checks run in order and the first failure wins. An empty old password gives
     * setting_old_empty. An empty new password or a confirm that differs gives setting_new_wrong;
     * for example new "12" with confirm "13" fails here. Otherwise it shows progress and sends the
     * change command, whose success comes back as "20505".
     */
    private void updatePassword(String mOld, String mNew, String mConfirm)
    {
        if ("".equals(mOld))
        {
            showToast(R.string.setting_old_empty);
        } else if ("".equals(mNew) || !mNew.equals(mConfirm))
        {
            showToast(R.string.setting_new_wrong);
        } else
        {
            showProcessDialog();
            TcpSendData.sendChangeSecurityPasswordCmd(mOld, mNew);
        }
    }

    /**
     * Progress is shown before sending so the timeout is armed before any reply can be handled.
     */
    private void validPassword(String pwd)
    {
        showProcessDialog();
        TcpSendData.sendCheckSecurityPasswordCmd(pwd);
    }

    private void showProcessDialog()
    {
        // show() comes first because a ProgressDialog builds its own layout when first shown,
        // which would replace an earlier setContentView; the spinner is swapped in afterwards.
        progressDialog.show();
        progressDialog.setContentView(new ProgressBar(this));
        // Arms the 10 s timeout through the handler's else branch.
        mProgressHandler.sendEmptyMessage(show_dialog);
    }

    private void showToast(int resId)
    {
        mToast.setText(resId);
        mToast.show();
    }

    @Override
    protected void onStart()
    {
        // Paired with the increment in onStop, so NOTIFYSTATUS drops by one while this screen is
        // visible; the broadcast announces the new value to whatever listens for that action.
        Constant.NOTIFYSTATUS = Constant.NOTIFYSTATUS - 1;
        sendBroadcast(new Intent("notification show action"));
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Records this class in Constant.ACTIVITYCLASS before raising the counter.
        Constant.ACTIVITYCLASS = this.getClass();
        Constant.NOTIFYSTATUS = Constant.NOTIFYSTATUS + 1;
        sendBroadcast(new Intent("notification show action"));
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        // Pairs with registerReceiver in onResume, so the receiver is active only while the screen
        // is in the foreground; the two calls must stay balanced.
        unregisterReceiver(myReceiver);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Actions must match the strings tested in SettingReceiver.onReceive; the numeric codes
        // are kept in text form.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("20490");
        mFilter.addAction("20505");
        mFilter.addAction("20501");
        mFilter.addAction("-28670");
        mFilter.addAction("20506");
        mFilter.addAction("20496");
        mFilter.addAction("obbefen.broadcast.finishsetting");
        mFilter.addAction("-28671");
        registerReceiver(myReceiver, mFilter);

        if (!RegisterActivity.isdemo)
        {
            // Outside demo mode, asks for the current mode; the reply "20501" updates the mode
            // button via setCurrentMode.
            TcpSendData.sendQueryCurrentSecurityModeCmd();
        }

        FileUtils.setBackground(relativeLayout);
        // Set on every resume and cleared only in onDestroy, so it stays true while the screen is
        // paused or stopped.
        isRunning = true;
        super.onResume();
    }

    /**
     * Static flag readable by other classes to learn whether this screen exists.
     */
    public static boolean isRunning = false;

    @Override
    protected void onDestroy()
    {
        isRunning = false;
        Log.i("clo", "SettingActivity destroyed");
        super.onDestroy();
    }

    /**
     * Used on failure paths; callers in SettingReceiver remove clear_dialog themselves before
     * calling this.
     */
    private void dimssProcessDialog()
    {
        progressDialog.dismiss();
        mProgressHandler.removeMessages(10000);
    }

    /**
     * Created once with the activity; unregisterReceiver in onPause needs this same instance.
     */
    SettingReceiver myReceiver = new SettingReceiver();

    /**
     * Maps security mode values 0 to 5 to a label on the mode button; any other value leaves the
     * text as it was.
     */
    private void setCurrentMode()
    {
        switch (TcpProcessAcceptedData.currentSecurityMode)
        {
        case 0x00:
            currentModel.setText(R.string.close_model_start);
            break;

        case 0x01:
            currentModel.setText(R.string.reception_model_start);
            break;

        case 0x02:
            currentModel.setText(R.string.repast_model_start);
            break;

        case 0x03:
            currentModel.setText(R.string.entertainment_model_start);
            break;

        case 0x04:
            currentModel.setText(R.string.sleep_model_start);
            break;

        case 0x05:
            currentModel.setText(R.string.outside_model_start);
            break;

        default:
            break;
        }
    }

    private class SettingReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Read once for all actions; it is false when the extra is absent.
            boolean res = intent.getBooleanExtra("result", false);
            String action = intent.getAction();

            if("20496".equals(action))
            {
                // Token replies are acted on only while tokenStatus is set. Success goes through
                // the handler to SecuritySetting. Failure cancels the timeout, clears getToken and
                // shows token_fail.
                if(TcpProcessAcceptedData.tokenStatus)
                {
                    System.out.println("------------" + res + "------------");
                    if (res == true)
                    {
                        EhomeUIActivity.getToken = true;
                        mProgressHandler
                                .sendEmptyMessage(20496);
                    } else
                    {
                        mProgressHandler.removeMessages(9999);
                        mProgressHandler.removeMessages(clear_dialog);
                        EhomeUIActivity.getToken = false;
                        Log.d(TAG, "get ACK_IDP_TO_MFCB_TOKEN_OPERATION fail");
                        toast.setText(R.string.token_fail);
                        toast.show();
                        dimssProcessDialog();
                    }
                }
            } else if ("20506".equals(action))
            {
                // Password check replies are ignored while Security reports it is running, so
                // SecuritySetting is not opened a second time.
                if (!Security.isRunning)
                {
                    if (res)
                    {
                        mProgressHandler
                                .sendEmptyMessage(20496);
                    } else
                    {
                        showToast(R.string.ehome_pwd_invalid);
                        mProgressHandler.removeMessages(clear_dialog);
                        dimssProcessDialog();
                    }
                }
            } else if (action.equalsIgnoreCase("20490"))
            {
                // Set-delay acknowledgement: closes the dialog, cancels the timeout and queries
                // the detection points again so the stored values are refreshed.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                mProgressHandler.removeMessages(clear_dialog);
                TcpSendData.sendQueryDetectPointCmd();
                Toast.makeText(SettingActivity.this.getApplicationContext(),
                        R.string.setting_update_delay, Toast.LENGTH_SHORT).show();
            } else if ("20505".equals(action))
            {
                boolean ok = intent.getBooleanExtra("result", false);
                // Only success is handled; on failure the dialog stays up until the 10 s timeout
                // clears it.
                if (ok)
                {
                    progressDialog.dismiss();
                    showToast(R.string.setting_update_pwd);
                }
            } else if ("20501".equals(action))
            {
                setCurrentMode();
            } else if ("-28670".equals(action))
            {
                // Finishes the screen once when any point armed in the current mode (setting
                // status 2 or 3) is not in alarm status 1. Example: statuses [0,2,3] with alarms
                // [0,0,1] finish at i=1. setCurrentMode still runs after the loop either way.
                for (int i = 0; i < TcpProcessAcceptedData.DPNumber; i++)
                {
                    byte dpsettingstatus = TcpProcessAcceptedData.DPSettingStatus[TcpProcessAcceptedData.currentSecurityMode][i];
                    byte dpalarmstatus = TcpProcessAcceptedData.DPAlarmStatus[i];
                    if (dpsettingstatus == 2 || dpsettingstatus == 3)
                    {
                        if (dpalarmstatus != 1)
                        {
                            SettingActivity.this.finish();
                            break;
                        }
                    }
                }
                setCurrentMode();
                return;
            } else if (action.equals("obbefen.broadcast.finishsetting"))
            {
                Log.i("clo", "closing SettingActivity");
                SettingActivity.this.finish();
            }
            else if ("-28671".equals(action))
            {
                // Same test as for "-28670", but it is skipped when the mode is 0 and the label is
                // not refreshed.
                if(TcpProcessAcceptedData.currentSecurityMode != 0)
                {
                    for (int i = 0; i < TcpProcessAcceptedData.DPNumber; i++)
                    {
                        byte dpsettingstatus = TcpProcessAcceptedData.DPSettingStatus[TcpProcessAcceptedData.currentSecurityMode][i];
                        byte dpalarmstatus = TcpProcessAcceptedData.DPAlarmStatus[i];
                        if (dpsettingstatus == 2 || dpsettingstatus == 3)
                        {
                            if (dpalarmstatus != 1)
                            {
                                finish();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
