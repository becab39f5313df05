/*
 * Keeps the app's settings as a Properties file in the private files folder. It is loaded once, on
 * first use, from that file, or from the bundled asset copy if the file does not exist yet. Every
 * set rewrites the whole file, so after the first change the private copy takes over from the
 * asset. The ini methods are synchronized on the class and share the cached ini, and context must
 * be set before the first of them runs. The class also holds tuning numbers for the picture
 * stream, a file copy and a device-model check.
 */
package com.evroro.utils;

import android.content.Context;
import android.view.View;

import com.evroro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 配置文件(ini)和文件操作
 */
public class FileUtils {
	// set by EhomeApplication.initConfig
	public static Context context;

	/** The default ini shipped in the assets; reset2default restores it. */
	private static final String DEFAULT_INI = "ehome.ini";
	/**
	 * Null until load; reset2default sets it back to null to force a reload.
	 */
	private static Properties ini;

	// pacing of the door-station picture stream (ms, and frames in the buffer)
	public static int baseIntervalTime = 100;
	public static int photoBufferLowLimit = 3;
	public static int photoBufferHighLimit = 6;
	public static int timeIncreaseBand = 20;
	public static int timeDecreaseBand = 20;
	public static int timeLowerBound = 40;
	public static int timeUpperBound = 200;

	private static File iniFile() {
		return new File(context.getFilesDir(), DEFAULT_INI);
	}

	private static Properties load() {
		if (ini == null) {
			ini = new Properties();
			File f = iniFile();
			// If reading fails, ini stays empty but not null, so later calls do not retry and
			// every key reads "".
			try (InputStream in = f.exists() ? new FileInputStream(f) : context.getAssets().open(DEFAULT_INI)) {
				ini.load(in);
			} catch (IOException e) {
				System.out.println("FileUtils: cannot read the ini: " + e);
			}
		}
		return ini;
	}

	/** Returns "" for a missing key; an empty value is always the literal "", as callers compare it by reference. */
	public static synchronized String getIniKey(String key) {
		String value = load().getProperty(key, "");
		// A stored empty value may be a different String object; mapping it to the literal keeps
		// reference comparisons with "" true.
		return value.isEmpty() ? "" : value;
	}

	public static synchronized void setIniKey(String key, String value) {
		// null becomes "", since Properties does not accept null values.
		load().setProperty(key, value == null ? "" : value);
		// Every call rewrites the whole map into the private file.
		try (OutputStream out = new FileOutputStream(iniFile())) {
			ini.store(out, null);
		} catch (IOException e) {
			System.out.println("FileUtils: cannot write the ini: " + e);
		}
	}

	/** 恢复出厂设置: the saved ini is replaced by the default one. */
	public static synchronized void reset2default() {
		// If there is no private file, nothing is deleted, and the reload reads the asset copy as
		// before.
		iniFile().delete();
		ini = null;
		load();
	}

	public static boolean copyFile(String from, String to) {
		File dst = new File(to);
		try (InputStream in = new FileInputStream(from)) {
			if (dst.getParentFile() != null) {
				dst.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(dst)) {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			}
			return true;
		} catch (IOException e) {
			System.out.println("FileUtils: copy " + from + " failed: " + e);
			return false;
		}
	}

	public static void setBackground(View view) {
		view.setBackgroundResource(R.drawable.background);
	}

	/** The phone models (Constant.SMP_TYPE 1-4) have no hands-free key. */
	public static boolean isMobile() {
		return Constant.SMP_TYPE >= 1 && Constant.SMP_TYPE <= 4;
	}
}
