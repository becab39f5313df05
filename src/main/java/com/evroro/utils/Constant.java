/*
 * Holds static fields that screens and services share: the application context and notification
 * manager, the audio model setting, a visibility counter that screens change as they start and
 * stop, the screen a call returns to, and the visitor photo folder under external storage.
 */
package com.evroro.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.evroro.EhomeActivity;

/**
 * 全局常量和共享状态
 */
public class Constant {
	// set by EhomeApplication.initConfig
	public static Context ehomeContext;
	public static NotificationManager mNotificationManager;
	// audio parameter set chosen from the device model
	public static int SMP_TYPE = 0;
	// each screen decrements it in onStart and increments it in onStop
	public static int NOTIFYSTATUS = 1;
	// the screen to return to while a call is in progress
	public static Class<?> ACTIVITYCLASS = EhomeActivity.class;
	// 访客照片目录
	public static String VISITORABLUMDIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/ehome/visitor/";
}
