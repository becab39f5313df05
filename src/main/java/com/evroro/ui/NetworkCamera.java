/*
 * Screen section that lists cameras reported by the device over TCP and lets the user add, delete
 * or edit them. Outside demo mode, bind sends a query. The reply arrives as a "20497" broadcast,
 * which the receiver forwards to the handler; the handler rebuilds cameraList from the static
 * tables in TcpProcessAcceptedData and redraws one button per camera. Each request resets count
 * and flag and starts a 9999 poll that re-posts every 500 ms until a reply sets flag; after 20
 * polls it shows an error and finishes the host EhomeUIActivity.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.adapter.EhomeDialog;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.utils.DataConversion;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class NetworkCamera extends SubContent implements View.OnClickListener{
    private static final String TAG = "NetworkCamera";

    private BroadcastReceiver broadcastReceiver;

    /**
     * Size of the last rebuilt list. Button ids run from 0 to rowCount-1, so ids below it index
     * cameraList directly. It is static, so all instances share it.
     */
    private static int rowCount;
    private Button btnAdd;
    private TextView title;
    /**
     * Cameras from the last reply, in order: IP type first, then DVR, then NVR, as built by
     * setCameraInfo. A camera button's id is its index in this list.
     */
    private ArrayList<camera> cameraList = new ArrayList<camera>();
    private TableLayout mTableLayout;
    private ProgressDialog progressDialog;
    private Handler handler;

    /**
     * Text typed into the edit dialog and read by sendData; it is static, so all instances share
     * it.
     */
    private static String data = null;
    /**
     * Two spaces followed by the ip_setting string; showDialog appends it to a title.
     */
    private String ipSetting = "  ";
    private int textSize = 0;

    /**
     * Number of 500 ms poll ticks since the last request. Reaching 20, about 10 seconds, sends the
     * poll into the failure path.
     */
    private int count = 0;
    /**
     * Set once a query reply has been handled; it stops the poll loop from re-posting.
     */
    private boolean flag = false;

    /**
     * One camera entry. setCameraInfo sets cameraType to 1, 2 or 3 according to the table the
     * entry came from, and that value is sent back as the type byte in delete and edit commands.
     */
    class camera{
        int cameraId;
        String cameraName;
        String  cameraIp;
        int cameraType;
    }

    public NetworkCamera(Context context, View mView) {
        super(context, mView);
        mTableLayout = (TableLayout) mView.findViewById(R.id.tl_network_camera);

        // Outside demo mode the rows defined in the layout are cleared, because rows are built
        // from the device reply; in demo mode they stay.
        if(!RegisterActivity.isdemo)
            mTableLayout.removeAllViews();

        btnAdd = (Button) mView.findViewById(R.id.btn_network_camera_add);
        btnAdd.setOnClickListener(this);

        // The handler is created here, before bind or any click can post to it.
        handler = new handler();
        cameraList = new ArrayList<camera>();
        ipSetting += mContext.getResources().getString(R.string.ip_setting);
    }

    @Override
    public void bind() {
        title = (TextView)mView.findViewById(R.id.tv_network_camera_title);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);

       // Outside demo mode, bind shows a non-cancelable progress dialog, starts the poll with
       // message 9999 and sends the camera query; the table is filled when the reply arrives.
       if(!RegisterActivity.isdemo) {
           progressDialog.show();
           progressDialog.setContentView(new ProgressBar(mContext));

           handler.sendEmptyMessage(9999);
           TcpSendData.sendQueryCameraCmd();
       }

    }

    /**
     * Builds one centered TableRow per camera, each holding a 250-pixel-wide button labeled with
     * the camera name and using this class as its click listener. Also sets rowCount to the list
     * size.
     */
    private ArrayList<TableRow> getTableRow(ArrayList<camera> list) {
        // Text size is half the title height, in pixels. Before layout the height is 0, and the
        // Button default size is kept.
        textSize = title.getHeight() / 2;
        ArrayList<TableRow> mTableRow = new ArrayList<TableRow>();
        rowCount = list.size();
        for (int i = 0; i < rowCount; i++) {
            Button showCameraName = new Button(mContext);

            if (textSize != 0) {
                showCameraName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            System.out.println("i="+i);
            // The id is the list index, which onClick, showDialog and sendData use to find the
            // camera.
            showCameraName.setId(i);
            showCameraName.setGravity(Gravity.CENTER);
            showCameraName.setWidth(250);

            System.out.println("rowCount+i="+(rowCount+i));
            showCameraName.setText(list.get(i).cameraName);
            showCameraName.setOnClickListener(this);

            // 表格控件
            TableRow mTableRowConsign = new TableRow(mContext);
            mTableRowConsign.setGravity(Gravity.CENTER); // 居中
            mTableRowConsign.setPadding(20, 5, 0, 0);
            mTableRowConsign.addView(showCameraName);
            mTableRow.add(mTableRowConsign);
        }
        return mTableRow;
    }

    /**
     * Replaces every row in the table with rows built from cameraList; an empty list leaves the
     * table empty.
     */
    private void add2TableLayout() {
        ArrayList<TableRow> mTableRow = getTableRow(cameraList);
        if(mTableRow!=null){
            mTableLayout.removeAllViews();

            for (int i = 0; i < mTableRow.size(); i++) {
                mTableLayout.addView(mTableRow.get(i));
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Any other click comes from a camera button, since in this class only the add button and
        // the camera buttons use this listener.
        if(v.getId()==R.id.btn_network_camera_add){
            addDialog();
        }else{
            // Shows the camera_operate strings as a menu in a dialog. Position 0 deletes, position
            // 1 edits, and position 2 only closes the dialog.
            ListView listView = new ListView(mContext);
            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
                                mContext.getResources().getStringArray(R.array.camera_operate)));
            final EhomeDialog dialog = new EhomeDialog(mContext, listView);
            dialog.show();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    switch (position) {
                        case 0:
                            camera camera = null;
                            if(id<rowCount){
                                camera = cameraList.get(v.getId());
                            }else{
                                camera = cameraList.get(v.getId()-rowCount);
                            }
                            // Delete shows the progress dialog, restarts the poll, then sends the
                            // delete followed by a query so the reply refreshes the list.
                            progressDialog.show();
                            progressDialog.setContentView(new ProgressBar(mContext));

                            count = 0;
                            flag = false;
                            handler.sendEmptyMessage(9999);

                            TcpSendData.sendDeleteCameraCmd((byte)camera.cameraType, (byte)camera.cameraId);
                            TcpSendData.sendQueryCameraCmd();
                            break;
                        case 1:
                            // Camera buttons are Buttons, a TextView subclass, so this cast holds.
                            showDialog((TextView)v);
                            break;
                        case 2:
                            break;
                    }
                    // Every menu choice, including position 2, closes the menu dialog.
                    dialog.dimiss();
                }
            });
        }
    }

    /**
     * Shows a form for name, IP, port, username and password. Confirming with every field filled
     * and valid sends an add command with type 1, then a query.
     */
    private void addDialog(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.network_camera_add, null);

        final EditText cameraName = (EditText)view.findViewById(R.id.et_camera_name);
        cameraName.setHint(R.string.tv_network_camera_name);
        final EditText cameraIP = (EditText)view.findViewById(R.id.et_camera_ip);
        cameraIP.setHint(R.string.tv_network_camera_ip);
        final EditText cameraPort = (EditText)view.findViewById(R.id.et_camera_port);
        cameraPort.setHint(R.string.tv_network_camera_port);
        final EditText cameraUsername = (EditText)view.findViewById(R.id.et_camera_username);
        cameraUsername.setHint(R.string.tv_network_camera_username);
        final EditText cameraPassword = (EditText)view.findViewById(R.id.et_camera_password);
        cameraPassword.setHint(R.string.tv_network_camera_password);

        final EhomeDialog dialog = new EhomeDialog(mContext, view);
        dialog.setTitle(R.string.btn_network_camera_add).setOnPositiveClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                String nameString = null;
                String ipString = null;
                String portString = null;
                String usernameString = null;
                String passwordString = null;

                byte type = 1;

                nameString = cameraName.getText().toString();
                ipString = cameraIP.getText().toString();
                portString = cameraPort.getText().toString();
                usernameString = cameraUsername.getText().toString();
                passwordString = cameraPassword.getText().toString();

                // If any field is empty, a toast is shown and the dialog stays open so the input
                // can be corrected.
                if (nameString.length()!=0 && ipString.length()!=0 && usernameString.length()!=0
                    && passwordString.length()!=0 && portString.length()!=0) {
                    String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-1]\\d|22[0-3])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
                    // Allowing at most five digits keeps the Integer.valueOf check below within
                    // int range.
                    String portRegex = "\\d{1,5}";
                    // The port must be 1 to 5 digits and below 65535, so 65535 itself is rejected.
                    if (Pattern.matches(regex, ipString)
                            && Pattern.matches(portRegex, portString) && Integer.valueOf(portString) < 65535) {

                        progressDialog.show();
                        progressDialog.setContentView(new ProgressBar(mContext));

                        count = 0;
                        flag = false;
                        handler.sendEmptyMessage(9999);

                        TcpSendData.sendAddCameraCmd(type, nameString,
                                ipString, portString, usernameString,
                                passwordString);
                        TcpSendData.sendQueryCameraCmd();
                    } else {
                        Toast.makeText(mContext,
                                R.string.networkcamera_invalid_address,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Once all fields are filled, the dialog closes whether or not the address was
                    // valid; an invalid address only adds a toast.
                    dialog.dimiss();
                } else {
                    Toast.makeText(mContext,
                            R.string.networkcamera_empty_input,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).setOnNegativeButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                dialog.dimiss();
            }
        }).show();
    }

    /**
     * Opens an edit dialog prefilled with the button's text. Confirming stores the typed text in
     * data and sends an edit command through sendData.
     */
    private void showDialog(final TextView tv){
        final EditText mEditText = new EditText(mContext);

        final int id = tv.getId();
        System.out.println("id="+id);
        mEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final String title;
        if(id<=rowCount){
            title = tv.getText().toString();
        }else{
            title = ((TextView)mView.findViewById(id-rowCount)).getText().toString()+ipSetting;
        }

        mEditText.setText(tv.getText());
        final EhomeDialog dialog = new EhomeDialog(mContext, mEditText);
        dialog.setTitle(title).setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if(tv.getText()!=null){
                    data = mEditText.getText().toString();
                    sendData(id);
                }
                dialog.dimiss();
            }
        }).setOnNegativeButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                dialog.dimiss();
            }
        }).show();
    }

    /**
     * Ids below rowCount pick cameraList[id] with edit type 1; ids at or above it pick
     * cameraList[id-rowCount] with type 2. For example, with 3 cameras, id 1 edits camera 1 with
     * type 1, and id 4 edits camera 1 with type 2.
     */
    private void sendData(int id){
        System.out.println("id="+id);
        camera camera = null;

        int type=0;
        if(id<rowCount){
            camera = cameraList.get(id);
            type = 1;
        }else{
            camera = cameraList.get(id-rowCount);
            type = 2;
        }
        System.out.println("data="+data);
        // No query follows the edit command; the poll started below stops only on a "20497" reply
        // or after 20 ticks.
        TcpSendData.sendEditCameraCmd((byte)camera.cameraType, (byte)camera.cameraId, (byte)type, data);

        progressDialog.show();
        progressDialog.setContentView(new ProgressBar(mContext));

        count = 0;
        flag = false;
        handler.sendEmptyMessage(9999);
    }

    /**
     * Rebuilds cameraList from the three fixed-size tables in TcpProcessAcceptedData and keeps
     * only slots with a non-zero id. IP cameras get type 1, DVR cameras type 2 and NVR cameras
     * type 3, in that order, and the table is then redrawn.
     */
    private void setCameraInfo() {
        // A fresh list replaces the old one, so entries from an earlier reply are dropped rather
        // than duplicated.
        if(cameraList.size() != 0){
            cameraList = new ArrayList<camera>();
        }
        System.out.println("cameraList.size()="+cameraList.size());
        for (int i = 0; i < TcpProcessAcceptedData.MAX_CAMERAS; i++) {
            camera camera = new camera();
            camera.cameraId = TcpProcessAcceptedData.IpCameraId[i];
            // An id of 0 marks an empty slot, which is skipped.
            if (camera.cameraId != 0) {
                // Name and IP bytes are decoded as UTF-8 up to their stored lengths.
                camera.cameraName = DataConversion.UTF8ByteToString(
                        TcpProcessAcceptedData.IpCameraName[i],
                        TcpProcessAcceptedData.IpCameraNameLength[i]);
                camera.cameraIp = DataConversion.UTF8ByteToString(
                        TcpProcessAcceptedData.IpCameraIp[i],
                        TcpProcessAcceptedData.IpCameraIpLength[i]);
                camera.cameraType = 1;
                System.out.println("c.cameraIp="+camera.cameraIp);
                cameraList.add(camera);
            }
        }
        for (int i = 0; i < TcpProcessAcceptedData.MAX_CAMERAS; i++) {
            camera camera = new camera();
            camera.cameraId = TcpProcessAcceptedData.DvrCameraId[i];
            if (camera.cameraId != 0) {
                camera.cameraName = DataConversion.UTF8ByteToString(
                        TcpProcessAcceptedData.DvrCameraName[i],
                        TcpProcessAcceptedData.DvrCameraNameLength[i]);
                camera.cameraIp = DataConversion.UTF8ByteToString(
                        TcpProcessAcceptedData.DvrCameraIp[i],
                        TcpProcessAcceptedData.DvrCameraIpLength[i]);
                camera.cameraType = 2;
                System.out.println("c.cameraIp="+camera.cameraIp);
                cameraList.add(camera);
            }
        }
        for (int i = 0; i < TcpProcessAcceptedData.MAX_CAMERAS; i++) {
            camera camera = new camera();
            camera.cameraId = TcpProcessAcceptedData.NvrCameraId[i];
            if (camera.cameraId != 0) {
                camera.cameraName = DataConversion.UTF8ByteToString(
                        TcpProcessAcceptedData.NvrCameraName[i],
                        TcpProcessAcceptedData.NvrCameraNameLength[i]);
                camera.cameraIp = DataConversion.UTF8ByteToString(
                        TcpProcessAcceptedData.NvrCameraIp[i],
                        TcpProcessAcceptedData.NvrCameraIpLength[i]);
                camera.cameraType = 3;
                System.out.println("c.cameraIp="+camera.cameraIp);
                cameraList.add(camera);
            }
        }

        add2TableLayout();
    }

    @Override
    public void registerReceiver() {
        broadcastReceiver = new receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("20497");
        filter.addAction("20499");
        filter.addAction("20498");
        filter.addAction("SIP has Register");
        mContext.registerReceiver(broadcastReceiver, filter);
        super.registerReceiver();
    }

    @Override
    public void unregisterReceiver() {
        // The progress dialog is dismissed and the reply poll stopped before unregistering, so
        // neither outlives this content.
        if(progressDialog!=null)
            progressDialog.dismiss();
        handler.removeMessages(9999);
        mContext.unregisterReceiver(broadcastReceiver);
        super.unregisterReceiver();
    }

    /**
     * Turns a "20497" broadcast into handler messages. A true result extra posts 20497 to rebuild
     * the list. A false or missing extra sets count to 20 and posts 9999, so the next tick takes
     * the failure path unless a reply already set flag.
     */
    private class receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean res = intent.getBooleanExtra("result",false);
            String action = intent.getAction();
            Log.i(TAG, "get action is "+intent.getAction());
            if ("20497".equals(action)) {
                if(res){
                    Log.i(TAG,"intent extra res is true");
                    handler.sendEmptyMessage(20497);
                }else{
                    Log.d(TAG,"intent extra res is false");
                    count = 20;
                    handler.sendEmptyMessage(9999);
                }
            }

        }
    }

    /**
     * Bound to the thread that built this section. Message 20497 applies a reply, and message 9999
     * drives the timeout poll.
     */
    private class handler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20497:
                    // The dialog is dismissed and the list rebuilt, then flag is set so any
                    // pending 9999 tick stops re-posting.
                    progressDialog.dismiss();
                    setCameraInfo();
                    flag = true;
                    break;
                case 9999:
                    if(!flag){
                        // Each tick below 20 re-posts itself after 500 ms and increments count.
                        // Ticks run at 0, 500, and so on up to 10000 ms, and the tick that finds
                        // count at 20 fails.
                        if(count!=20){
                            handler.sendEmptyMessageDelayed(9999, 500);
                            count++;
                        }else{
                            Log.e(TAG, "get data fail");
                            Toast.makeText(mContext, R.string.get_data, Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                            ((EhomeUIActivity)mContext).finish();
                        }
                    }

                    break;
                case 2:
                    break;
            }
            super.handleMessage(msg);
        }

    }


}
