/*
 * Runs once when the app process starts. It first looks for either of two other named processes;
 * if one is found, it shows a toast and kills this process after 3 s. It then fills the shared
 * static holders, picks an audio type code from the device model, and starts ControlService. The
 * process check does not stop onCreate, so initialization and the service start still happen
 * before the delayed kill.
 */
package com.evroro;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.evroro.service.ControlService;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import java.util.List;

/**
 * 自定义的系统类
 */
public class EhomeApplication extends Application {
    private static final String TAG = "EhomeApplication";

    /**
     * Static, so a value set through setExit is seen by every caller in the process until it ends.
     */
    private static boolean isProgramExit = false;

    @Override
    public void onCreate() {
        getRunningProcess();
        System.out.println("application onCreate...");
        // 初始化配置
        initConfig();
        // 将音频参数赋值
        initAudioPara();

        // 启动控制服务
        startService(new Intent(this, ControlService.class));
    }

    public void setExit(boolean b) {
        isProgramExit = b;
    }

    public boolean isExit() {
        return isProgramExit;
    }

    /**
     * 初始化全局上下文、通知管理器和通话管理器
     */
    private void initConfig() {

        // Each holder is set only while it is null, so a value already placed there is kept;
        // InitCallManager runs on every call of this method.
        if (FileUtils.context == null) {
            FileUtils.context = getApplicationContext();
        }
        if (Constant.ehomeContext == null) {
            Constant.ehomeContext = this;
        }
        if (Constant.mNotificationManager == null) {
            Constant.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        ObbefenCallManagerAgent.Instance().InitCallManager();
    }

    /**
     * 获得运行的进程信息查看是否有Ehome在运行
     */
    public void getRunningProcess() {
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();// 获得运行的进程信息
        getPackageManager();
        // 采用循环遍历
        for (ActivityManager.RunningAppProcessInfo ra : run) {
            if (ra.processName.equals("system")) {
                continue;
            }
            if (ra.processName.equals("com.Android.phone")) {
                continue;
            }
            // 如果进程名称存在就说明该进程正在运行
            if (ra.processName.equals("com.tecomtech") || ra.processName.equals("com.intercom")) {
                Toast.makeText(this, "Ehome or Intercom is running", Toast.LENGTH_LONG).show();
                // The sleep runs on a new thread so onCreate can return and the toast can be drawn
                // before the process is killed; if both names are found, two such threads start.
                new Thread() {
                    @Override
                    public void run() {
                        SystemClock.sleep(3000);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }.start();
            }
        }
    }


    @Override
    public void onTerminate() {
        System.out.println("EhomeApplication onTerminate");
        super.onTerminate();
    }

    private void initAudioPara() {
        // Build.MODEL is compared, ignoring case, against seven model names, giving codes 1 to 7;
        // any other model leaves Constant.SMP_TYPE at the value it already had.
        if (android.os.Build.MODEL.equalsIgnoreCase("htc desire"))
            Constant.SMP_TYPE = 1;
        else if (android.os.Build.MODEL.equalsIgnoreCase("desire hd"))
            Constant.SMP_TYPE = 2;
        else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000"))
            Constant.SMP_TYPE = 3;
        else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9100"))
            Constant.SMP_TYPE = 4;
        else if (android.os.Build.MODEL.equalsIgnoreCase("EF101"))
            Constant.SMP_TYPE = 5;
        else if (android.os.Build.MODEL.equalsIgnoreCase("OfficeTen810"))
            Constant.SMP_TYPE = 6;
        else if (android.os.Build.MODEL.equalsIgnoreCase("harmony"))
            Constant.SMP_TYPE = 7;
        System.out.println("DEVICE TYPE NOTICE: TYPE IS:" + android.os.Build.MODEL + " value:" + Constant.SMP_TYPE);
    }
}
