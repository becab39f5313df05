/*
 * Encodes gateway commands as binary frames and writes them from one background daemon thread.
 * Each public sender passes a command code and optional body bytes to send. send builds the frame
 * on the caller's thread and queues the write, and the single-thread executor keeps frames in the
 * order they were sent. The frame has TcpProcessAcceptedData.HEADER_LENGTH header bytes: the
 * version at index 1, the big-endian body length at 2-3 and the big-endian code at 4-5, with the
 * body after them. body packs mixed byte and string arguments, and registerFrame returns a frame
 * instead of queuing it.
 */
package com.evroro.ui;

import android.util.Log;

import com.evroro.network.TcpClient;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Commands to the home gateway. Each send builds one frame (layout in TcpProcessAcceptedData)
 * and hands it to a single writer thread, so no caller does network I/O and none throws: without
 * a connection the frame is dropped (the writer first tries to open the connection).
 */
public class TcpSendData {
	private static final String TAG = "TcpSendData";

	/**
	 * With one thread, writes never interleave and go out in submission order; being a daemon, it
	 * does not keep the JVM alive while frames are still queued.
	 */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "gateway-writer");
			t.setDaemon(true);
			return t;
		}
	});

	/** The register command (user and password from the ini) that TcpClient sends on connect. */
	public static byte[] registerFrame() {
		// A missing ini key reads as "", which body encodes as a single zero length byte.
		return frame(TcpProcessAcceptedData.CMD_REGISTER, body(FileUtils.getIniKey("phonenum"),
				FileUtils.getIniKey("registerpassword")));
	}

	public static void sendKeepAliveCmd() {
		send(TcpProcessAcceptedData.CMD_KEEP_ALIVE);
	}

	public static void sendSynchronizeDeviceCmd() {
		send(TcpProcessAcceptedData.CMD_SYNCHRONIZE_DEVICE);
	}

	public static void sendGetZWaveAuthenticationInfoCmd() {
		send(TcpProcessAcceptedData.CMD_ZWAVE_AUTHENTICATION);
	}

	public static void sendQueryDetectPointCmd() {
		send(TcpProcessAcceptedData.CMD_QUERY_DETECT_POINT);
	}

	public static void sendQueryDPStatusCmd() {
		send(TcpProcessAcceptedData.CMD_QUERY_DP_STATUS);
	}

	/** doorType: 1 front door, 2 back door. */
	public static void sendOpenDoorCmd(byte doorType) {
		send(TcpProcessAcceptedData.CMD_OPEN_DOOR, doorType);
	}

	public static void sendQueryDoorCmd(byte odpId) {
		send(TcpProcessAcceptedData.CMD_QUERY_DOOR, odpId);
	}

	public static void sendQueryBodNumCmd() {
		send(TcpProcessAcceptedData.CMD_QUERY_BOD_NUM);
	}

	public static void sendQueryCameraCmd() {
		send(TcpProcessAcceptedData.CMD_QUERY_CAMERA);
	}

	public static void sendAddCameraCmd(byte type, String name, String ip, String port,
			String userName, String password) {
		send(TcpProcessAcceptedData.CMD_ADD_CAMERA, body(type, name, ip, port, userName, password));
	}

	public static void sendDeleteCameraCmd(byte type, byte id) {
		send(TcpProcessAcceptedData.CMD_DELETE_CAMERA, type, id);
	}

	/** editType: 1 name, 2 address. */
	public static void sendEditCameraCmd(byte type, byte id, byte editType, String data) {
		send(TcpProcessAcceptedData.CMD_EDIT_CAMERA, body(type, id, editType, data));
	}

	public static void sendCheckSecurityPasswordCmd(String password) {
		send(TcpProcessAcceptedData.CMD_CHECK_SECURITY_PASSWORD, body(password));
	}

	public static void sendChangeSecurityPasswordCmd(String oldPassword, String newPassword) {
		send(TcpProcessAcceptedData.CMD_CHANGE_SECURITY_PASSWORD, body(oldPassword, newPassword));
	}

	public static void sendSetSecurityModeCmd(byte mode) {
		send(TcpProcessAcceptedData.CMD_SET_SECURITY_MODE, mode);
	}

	/** The exit delay (seconds) of a security mode; the middle byte is reserved (0). */
	public static void sendSetDPDelayTimeCmd(byte mode, byte reserved, short delayTime) {
		// Big-endian split: a delay of 300 (0x012C) goes out as 0x01 then 0x2C, after mode and
		// reserved.
		send(TcpProcessAcceptedData.CMD_SET_DP_DELAY_TIME, mode, reserved,
				(byte) (delayTime >> 8), (byte) delayTime);
	}

	public static void sendQueryCurrentSecurityModeCmd() {
		send(TcpProcessAcceptedData.CMD_QUERY_SECURITY_MODE);
	}

	public static void sendQueryDialPlanCmd() {
		send(TcpProcessAcceptedData.CMD_QUERY_DIAL_PLAN);
	}

	/** Body of bytes and strings; a string is one length byte and its UTF-8 bytes. */
	private static byte[] body(Object... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object item : items) {
			// Only boxed Byte arguments are written raw. Anything else, an Integer included, goes
			// through String.valueOf and is encoded as length-prefixed text.
			if (item instanceof Byte) {
				out.write((Byte) item);
			} else {
				byte[] s = String.valueOf(item).getBytes(StandardCharsets.UTF_8);
				// The length must fit in one byte, so longer strings are cut to their first 255
				// UTF-8 bytes.
				int len = Math.min(s.length, 255);
				out.write(len);
				out.write(s, 0, len);
			}
		}
		return out.toByteArray();
	}

	private static byte[] frame(int code, byte... body) {
		// Header bytes not set below stay zero.
		byte[] frame = new byte[TcpProcessAcceptedData.HEADER_LENGTH + body.length];
		frame[1] = TcpProcessAcceptedData.PROTOCOL_VERSION;
		// The length goes in big-endian order: a 260-byte body gives frame[2] = 1 and frame[3] =
		// 4.
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		frame[4] = (byte) (code >> 8);
		frame[5] = (byte) code;
		System.arraycopy(body, 0, frame, TcpProcessAcceptedData.HEADER_LENGTH, body.length);
		return frame;
	}

	private static void send(final int code, byte... body) {
		// The frame is built on the calling thread, so the runnable only carries the finished
		// bytes.
		final byte[] frame = frame(code, body);
		writer.execute(new Runnable() {
			public void run() {
				// testSocketStatus runs first, and write is tried only if it reports a connection;
				// if either is false the frame is logged and dropped, with no retry.
				if (!TcpClient.testSocketStatus() || !TcpClient.write(frame)) {
					Log.w(TAG, "not connected, dropped command 0x" + Integer.toHexString(code));
				}
			}
		});
	}
}
