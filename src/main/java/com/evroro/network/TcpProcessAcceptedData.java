/*
 * Parses each received frame in one pass. processData checks the header, wraps the body in a Body
 * cursor and, when the result byte is zero, hands it to read. read dispatches on the command code
 * and overwrites the matching public static fields, which the screens read after the broadcast.
 * Failed answers update only the register and keep-alive bookkeeping in TcpAcceptData. All state
 * is static and shared, so each group of fields holds whatever the latest successful frame of its
 * kind carried.
 */
package com.evroro.network;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evroro.service.TcpAcceptData;
import com.evroro.utils.DataConversion;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the frames of the home gateway into the static fields below, then broadcasts the
 * frame's code as String.valueOf((short) code) with the boolean extra "result" (an alarm event
 * also with "raised": "SOS" for an urgent alarm, then the names of the points it put into alarm).
 *
 * Frame: a 20-byte header, then the body.
 *   header bytes 0-1 protocol version (1), 2-3 body length, 4-5 command code (all big-endian),
 *   6-19 zero.
 *   body byte 0 is the result: 0 success, else a failure reason (extra "result" is true for 0);
 *   a failed answer may end there. A string (s) is one length byte and that many UTF-8 bytes;
 *   n is a one-byte count, w a two-byte big-endian number.
 * Commands of the app (the answer has the same code; what follows the result byte):
 *   0x5000 register: s user, s password (on connect)   -> (reason 2: account refused)
 *   0x5001 open door: door type (1 front, 2 back)       -> -
 *   0x5002 query door: ODP id                           -> n, door status (1 open, 2 closed) x n
 *   0x5003 keep-alive                                   -> -
 *   0x5007 query detect-point status                    -> mode block, n, alarm status x n
 *   0x5008 set security mode: mode 0-5                  -> mode block, then event 0x9002
 *   0x5009 query detect points                          -> mode block, n, per point: setting in
 *          modes 0-5 (1 off, 2 armed, 3 always armed) x 6, alarm status (1 normal), s name
 *   0x500A set exit delay: mode, 0, w seconds           -> -
 *   0x5011 query cameras                                -> IP, DVR and NVR tables: n, per camera
 *          id (1-16), s name, s address (IP cameras also s user, s password)
 *   0x5012 add camera: type, s name, s ip, s port, s user, s password  -> -, then 0x5011
 *   0x5013 delete camera: type, id                      -> -, then 0x5011
 *   0x5014 edit camera: type, id, what (1 name, 2 address), s text     -> -, then 0x5011
 *   0x5015 query security mode                          -> mode block
 *   0x5017 synchronize devices                          -> device block
 *   0x5018 Z-Wave authentication                        -> s url path, s user, s password
 *   0x5019 change security password: s old, s new       -> -
 *   0x501A check security password: s password         -> -
 *   0x7005 query dial plan                              -> dial plan block
 *   0x7006 query building door station (BOD) number     -> s number
 * Events of the gateway:
 *   0x7004 door opened by the door station  -
 *   0x9001 alarm                  urgent (1 yes), n, alarm status x n
 *   0x9002 security mode changed  mode block
 *   0x9003 time                   s "yyyy-MM-dd HH:mm:ss"
 *   0x9006 reset to defaults      reset type (2 all, 3 account, 4 all)
 *   0x900A door status            n, door status x n
 *   0x900C devices changed        device block
 *   0x9010 auto-test call         command (1 start, 2 stop), s caller, s callee, w call time,
 *                                 w interval, hang-up by caller (1)
 *   0x9011 door station health    n, health (1 working, 2 not working) x n
 *   0x9016 alarm camera           s url, s user, s password
 *   0xB000 community message      s text
 *   0xB001 environment ring       -
 *   0xB002 numbering changed      dial plan block
 * mode block: mode, w exit delay of that mode.
 * device block: n, per indoor phone (IDP): type, registered (1), s number, s name; n, per door
 *   station (ODP): id, type (1 front, 2 back), registered, s number, s name; n, per guard phone
 *   (SMP): type, registered, s number, s name; s broadcast number.
 * dial plan block: number type (1 standard), then building, house, house-sub, floor, floor-sub
 *   and room: needed (1), from, to (house: w from, w to); then the number length.
 * A frame with another version, or shorter than its header says, is ignored (logged).
 */
public class TcpProcessAcceptedData {
	private static final String TAG = "TcpProcessAcceptedData";

	/**
	 * Offset of the body. processData never reads header bytes 6-19.
	 */
	public static final int HEADER_LENGTH = 20;
	public static final byte PROTOCOL_VERSION = 1;

	public static final int CMD_REGISTER = 0x5000;
	public static final int CMD_OPEN_DOOR = 0x5001;
	public static final int CMD_QUERY_DOOR = 0x5002;
	public static final int CMD_KEEP_ALIVE = 0x5003;
	public static final int CMD_QUERY_DP_STATUS = 0x5007;
	public static final int CMD_SET_SECURITY_MODE = 0x5008;
	public static final int CMD_QUERY_DETECT_POINT = 0x5009;
	public static final int CMD_SET_DP_DELAY_TIME = 0x500A;
	public static final int CMD_QUERY_CAMERA = 0x5011;
	public static final int CMD_ADD_CAMERA = 0x5012;
	public static final int CMD_DELETE_CAMERA = 0x5013;
	public static final int CMD_EDIT_CAMERA = 0x5014;
	public static final int CMD_QUERY_SECURITY_MODE = 0x5015;
	public static final int CMD_SYNCHRONIZE_DEVICE = 0x5017;
	public static final int CMD_ZWAVE_AUTHENTICATION = 0x5018;
	public static final int CMD_CHANGE_SECURITY_PASSWORD = 0x5019;
	public static final int CMD_CHECK_SECURITY_PASSWORD = 0x501A;
	public static final int CMD_QUERY_DIAL_PLAN = 0x7005;
	public static final int CMD_QUERY_BOD_NUM = 0x7006;
	public static final int EVT_MFCB_TO_IDP_ALARM = 0x9001;
	public static final int EVT_MFCB_TO_IDP_UPDATE_SECURITY_MODE = 0x9002;
	public static final int EVT_MFCB_TO_IDP_SYNCHRONIZATION_TIME = 0x9003;
	public static final int EVT_MFCB_TO_IDP_RESET_DEFAULT = 0x9006;
	public static final int EVT_MFCB_TO_IDP_DOOR_STATUS = 0x900A;
	public static final int EVT_MFCB_TO_IDP_SYNCHRONIZE_DEVICE = 0x900C;
	public static final int EVT_MFCB_TO_ODP_AUTOTEST = 0x9010;
	public static final int EVT_MFCB_TO_IDP_REPORT_ODP_STATUS = 0x9011;
	public static final int EVT_MFCB_TO_IDP_ALARM_CAMERA = 0x9016;
	public static final int EVT_MFCB_TO_IDP_COMMUNITY_MESSAGE = 0xB000;
	public static final int EVT_MFCB_TO_IDP_NUMBERING = 0xB002;

	/**
	 * Capacity of the per-device arrays. A count above it in a frame runs off the arrays.
	 * processData's catch then drops the frame, but fields written earlier in that frame keep
	 * their new values.
	 */
	private static final int MAX_DEVICES = 32;
	public static final int MAX_DP = 32;
	public static final int MAX_CAMERAS = 16;

	// register
	public static byte registerFailReason;
	public static boolean tokenStatus;

	// devices (0x5017 / 0x900C)
	public static byte IDPNum, ODPNum, SMPNum;
	/**
	 * SMP types are stored after the IDP ones at IDPType[IDPNum + i], so with 3 IDPs the first SMP
	 * type is IDPType[3].
	 */
	public static byte[] IDPType = new byte[2 * MAX_DEVICES]; // IDP types, then SMP types
	public static byte[] IDPRegisterStatus = new byte[MAX_DEVICES];
	/**
	 * Rows start empty. Each row is replaced by a fresh array when a device block is read, and the
	 * matching Length array holds that row's size as a byte.
	 */
	public static byte[][] IDPNumber = new byte[MAX_DEVICES][0];
	public static byte[] IDPNumberLength = new byte[MAX_DEVICES];
	public static byte[][] IDPName = new byte[MAX_DEVICES][0];
	public static byte[] IDPNameLength = new byte[MAX_DEVICES];
	public static byte[] ODPId = new byte[MAX_DEVICES];
	public static byte[] ODPType = new byte[MAX_DEVICES];
	public static byte[] ODPRegisterStatus = new byte[MAX_DEVICES];
	public static byte[][] ODPNumber = new byte[MAX_DEVICES][0];
	public static byte[] ODPNumberLength = new byte[MAX_DEVICES];
	public static byte[][] ODPName = new byte[MAX_DEVICES][0];
	public static byte[] ODPNameLength = new byte[MAX_DEVICES];
	public static byte[] SMPRegisterStatus = new byte[MAX_DEVICES];
	public static byte[][] SMPNumber = new byte[MAX_DEVICES][0];
	public static byte[] SMPNumberLength = new byte[MAX_DEVICES];
	public static byte[][] SMPName = new byte[MAX_DEVICES][0];
	public static byte[] SMPNameLength = new byte[MAX_DEVICES];
	public static byte[] broadcastNum = new byte[0];

	// doors
	public static byte[] doorStatus = new byte[MAX_DEVICES];
	/**
	 * Sized by the latest 0x9011 event, unlike doorStatus, which is always padded or cut to
	 * MAX_DEVICES.
	 */
	public static byte[] doorHealth = new byte[0];

	// security
	public static byte currentSecurityMode, lastSecurityMode;
	/**
	 * Signed short, so an exit delay above 32767 reads negative; bytes 0x80 0x00 give -32768.
	 */
	public static short DPDelayTime;
	public static byte DPNumber;
	/**
	 * Indexed [mode][point], so DPSettingStatus[2][5] is point 5's setting in mode 2.
	 */
	public static byte[][] DPSettingStatus = new byte[6][MAX_DP];
	public static byte[] DPAlarmStatus = new byte[MAX_DP];
	public static byte[][] DPName = new byte[MAX_DP][0];
	public static byte[] DPNameLength = new byte[MAX_DP];
	public static boolean isUrgentAlarm;
	// what the alarm event being read raised: "SOS" (urgent), the points that went into alarm
	private static String raisedAlarms = "";

	// cameras: packed from slot 0, id 0 marks an empty slot
	public static byte IpCameraNumber, DvrCameraNumber, NvrCameraNumber;
	public static byte[] IpCameraId = new byte[MAX_CAMERAS];
	public static byte[][] IpCameraName = new byte[MAX_CAMERAS][0];
	public static byte[] IpCameraNameLength = new byte[MAX_CAMERAS];
	public static byte[][] IpCameraIp = new byte[MAX_CAMERAS][0];
	public static byte[] IpCameraIpLength = new byte[MAX_CAMERAS];
	public static byte[][] IpCameraAuthName = new byte[MAX_CAMERAS][0];
	public static byte[] IpCameraAuthNameLength = new byte[MAX_CAMERAS];
	public static byte[][] IpCameraAuthPWD = new byte[MAX_CAMERAS][0];
	public static byte[] IpCameraAuthPWDLength = new byte[MAX_CAMERAS];
	public static byte[] DvrCameraId = new byte[MAX_CAMERAS];
	public static byte[][] DvrCameraName = new byte[MAX_CAMERAS][0];
	public static byte[] DvrCameraNameLength = new byte[MAX_CAMERAS];
	public static byte[][] DvrCameraIp = new byte[MAX_CAMERAS][0];
	public static byte[] DvrCameraIpLength = new byte[MAX_CAMERAS];
	public static byte[] NvrCameraId = new byte[MAX_CAMERAS];
	public static byte[][] NvrCameraName = new byte[MAX_CAMERAS][0];
	public static byte[] NvrCameraNameLength = new byte[MAX_CAMERAS];
	public static byte[][] NvrCameraIp = new byte[MAX_CAMERAS][0];
	public static byte[] NvrCameraIpLength = new byte[MAX_CAMERAS];
	public static byte[] Alarm_IpCamera_URL = new byte[0];
	public static byte[] Alarm_IpCameraAuthName = new byte[0];
	public static byte[] Alarm_IpCameraAuthPWD = new byte[0];

	// Z-Wave web page of the gateway
	public static byte[] zwaveurl = new byte[0];
	public static int zwaveurlLength;
	public static byte[] zWaveName = new byte[0];
	public static byte[] zWavePassword = new byte[0];

	// dial plan
	public static byte current_phone_num_type;
	/**
	 * Set in wire order by the dial plan case of read; each pair below holds the from and to
	 * values of its part.
	 */
	public static byte dial_plan_content_buildingnumIsneed, dial_plan_content_housenumIsneed,
			dial_plan_content_haozhiIsneed, dial_plan_content_floornumIsneed,
			dial_plan_content_louzhiIsneed, dial_plan_content_roomnumIsneed;
	public static byte buildingnum_from, buildingnum_to, haozhi_from, haozhi_to, floornum_from,
			floornum_to, louzhi_from, louzhi_to, roomnum_from, roomnum_to;
	public static short housenum_from, housenum_to;
	public static byte egw_num_length;
	public static byte[] BODNumber = new byte[0];

	// events
	public static byte[] synchronizedTime = new byte[0];
	public static byte synTimeLength;
	public static byte resetType;
	public static byte callCommand;
	public static byte[] callerNumber = new byte[0];
	public static byte callerNumberLength;
	public static byte[] calleeNumber = new byte[0];
	public static byte calleeNumberLength;
	/**
	 * Widened from a signed short, so bytes 0xFF 0xFF read as -1.
	 */
	public static int callDuringTime, callIntervalTime;
	public static byte callCloser;
	/** The community messages' texts, in the order they came, until CommunityMsg takes them. */
	public static final Queue<String> communityMessages = new ConcurrentLinkedQueue<String>();

	/** Reads one frame (header and body) and broadcasts its code; never throws. */
	public static void processData(byte[] frame, Context context) {
		try {
			// Needs at least the header and the result byte; a null frame is ignored as well.
			if (frame == null || frame.length < HEADER_LENGTH + 1) {
				Log.w(TAG, "frame too short, ignored");
				return;
			}
			// Big-endian 16-bit values; & 0xFF stops sign extension, so bytes 0x01 0x2C give 300.
			int version = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
			int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
			int code = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
			// A frame longer than its header says is accepted. Body's end bound keeps the extra
			// bytes from being read.
			if (version != PROTOCOL_VERSION || length < 1 || frame.length < HEADER_LENGTH + length) {
				Log.w(TAG, "bad frame (version " + version + ", length " + length + "), ignored");
				return;
			}
			Body b = new Body(frame, HEADER_LENGTH, HEADER_LENGTH + length);
			// Every answer and event starts with the result byte, so it is consumed before
			// dispatching.
			byte resultByte = b.b();
			boolean result = resultByte == 0;
			// On failure nothing after the result byte is read, so a short failure body is
			// accepted and the fields keep their older values.
			if (result) {
				read(code, b);
			}
			// This bookkeeping runs for failures too: a refused register stores its reason and
			// clears isRegistered.
			if (code == CMD_REGISTER) {
				registerFailReason = resultByte;
				TcpAcceptData.isRegistered = result;
			} else if (code == CMD_KEEP_ALIVE) {
				// Any keep-alive answer resets the counter, whatever its result.
				TcpAcceptData.keepAliveCount = 0;
			}
			Log.i(TAG, "frame 0x" + Integer.toHexString(code) + " result " + resultByte);
			// The action is the code cast to short, so 0x5000 is broadcast as "20480" and 0x9001
			// as "-28671"; receivers must listen for those strings.
			Intent intent = new Intent(String.valueOf((short) code));
			intent.putExtra("result", result);
			if (code == EVT_MFCB_TO_IDP_ALARM) {
				intent.putExtra("raised", raisedAlarms);
			}
			context.sendBroadcast(intent);
		} catch (RuntimeException e) {
			Log.w(TAG, "malformed frame, ignored: " + e);
		}
	}

	private static void read(int code, Body b) {
		switch (code) {
		case CMD_QUERY_DOOR:
		case EVT_MFCB_TO_IDP_DOOR_STATUS:
			// The count byte gives how many statuses to copy. copyOf pads with zeros or cuts to
			// MAX_DEVICES, so index i is door i and unreported doors read 0.
			doorStatus = Arrays.copyOf(b.bytes(b.b()), MAX_DEVICES);
			break;
		case CMD_SET_SECURITY_MODE:
			readMode(b);
			break;
		case CMD_QUERY_DP_STATUS: {
			// Only the mode and the alarm statuses change; names, settings and DPNumber stay as
			// the latest 0x5009 left them.
			readMode(b);
			int n = b.b();
			for (int i = 0; i < n; i++) {
				DPAlarmStatus[i] = b.b();
			}
			break;
		}
		case CMD_QUERY_DETECT_POINT: {
			// Each point is read as six settings, then its status, then its name. DPNumber is set
			// only after the loop, so a frame that throws midway leaves the old count.
			readMode(b);
			int n = b.b();
			for (int i = 0; i < n; i++) {
				for (int mode = 0; mode < 6; mode++) {
					DPSettingStatus[mode][i] = b.b();
				}
				DPAlarmStatus[i] = b.b();
				DPName[i] = b.s();
				DPNameLength[i] = (byte) DPName[i].length;
			}
			DPNumber = (byte) n;
			break;
		}
		case EVT_MFCB_TO_IDP_ALARM: {
			// A point is named only when its new status is not 1 and differs from the stored one,
			// so a point already in alarm is not named again. For example, with stored statuses
			// [1, 3] and frame statuses 4, 3, point 0 is named and point 1 is not. Names come from
			// the latest 0x5009.
			isUrgentAlarm = b.b() == 1;
			StringBuilder raised = new StringBuilder(isUrgentAlarm ? "SOS" : "");
			int n = b.b();
			for (int i = 0; i < n; i++) {
				byte status = b.b();
				if (status != 1 && status != DPAlarmStatus[i]) {
					// The comma goes before every name but the first, including after "SOS".
					raised.append(raised.length() == 0 ? "" : ", ").append(DataConversion.UTF8ByteToString(DPName[i], DPNameLength[i]));
				}
				DPAlarmStatus[i] = status;
			}
			raisedAlarms = raised.toString();
			break;
		}
		case CMD_QUERY_SECURITY_MODE:
		case EVT_MFCB_TO_IDP_UPDATE_SECURITY_MODE:
			readMode(b);
			break;
		case CMD_QUERY_CAMERA:
			// The three tables follow one another in the body and must be read in this order; only
			// the IP table carries a user and a password.
			IpCameraNumber = readCameras(b, IpCameraId, IpCameraName, IpCameraNameLength,
					IpCameraIp, IpCameraIpLength, true);
			DvrCameraNumber = readCameras(b, DvrCameraId, DvrCameraName, DvrCameraNameLength,
					DvrCameraIp, DvrCameraIpLength, false);
			NvrCameraNumber = readCameras(b, NvrCameraId, NvrCameraName, NvrCameraNameLength,
					NvrCameraIp, NvrCameraIpLength, false);
			break;
		case CMD_SYNCHRONIZE_DEVICE:
		case EVT_MFCB_TO_IDP_SYNCHRONIZE_DEVICE: {
			// The three lists come in order: IDPs, then ODPs, then SMPs. The SMP loop relies on
			// IDPNum, set after the first loop, to place its types after the IDP ones.
			int n = b.b();
			for (int i = 0; i < n; i++) {
				IDPType[i] = b.b();
				IDPRegisterStatus[i] = b.b();
				IDPNumber[i] = b.s();
				IDPNumberLength[i] = (byte) IDPNumber[i].length;
				IDPName[i] = b.s();
				IDPNameLength[i] = (byte) IDPName[i].length;
			}
			IDPNum = (byte) n;
			n = b.b();
			for (int i = 0; i < n; i++) {
				ODPId[i] = b.b();
				ODPType[i] = b.b();
				ODPRegisterStatus[i] = b.b();
				ODPNumber[i] = b.s();
				ODPNumberLength[i] = (byte) ODPNumber[i].length;
				ODPName[i] = b.s();
				ODPNameLength[i] = (byte) ODPName[i].length;
			}
			ODPNum = (byte) n;
			n = b.b();
			for (int i = 0; i < n; i++) {
				IDPType[IDPNum + i] = b.b();
				SMPRegisterStatus[i] = b.b();
				SMPNumber[i] = b.s();
				SMPNumberLength[i] = (byte) SMPNumber[i].length;
				SMPName[i] = b.s();
				SMPNameLength[i] = (byte) SMPName[i].length;
			}
			SMPNum = (byte) n;
			broadcastNum = b.s();
			break;
		}
		case CMD_ZWAVE_AUTHENTICATION:
			zwaveurl = b.s();
			zwaveurlLength = zwaveurl.length;
			zWaveName = b.s();
			zWavePassword = b.s();
			break;
		case CMD_QUERY_DIAL_PLAN:
		case EVT_MFCB_TO_IDP_NUMBERING:
			current_phone_num_type = b.b();
			dial_plan_content_buildingnumIsneed = b.b();
			buildingnum_from = b.b();
			buildingnum_to = b.b();
			dial_plan_content_housenumIsneed = b.b();
			// The house range is the only pair read as two-byte values; everything else here is
			// one byte.
			housenum_from = b.w();
			housenum_to = b.w();
			dial_plan_content_haozhiIsneed = b.b();
			haozhi_from = b.b();
			haozhi_to = b.b();
			dial_plan_content_floornumIsneed = b.b();
			floornum_from = b.b();
			floornum_to = b.b();
			dial_plan_content_louzhiIsneed = b.b();
			louzhi_from = b.b();
			louzhi_to = b.b();
			dial_plan_content_roomnumIsneed = b.b();
			roomnum_from = b.b();
			roomnum_to = b.b();
			egw_num_length = b.b();
			break;
		case CMD_QUERY_BOD_NUM:
			BODNumber = b.s();
			break;
		case EVT_MFCB_TO_IDP_SYNCHRONIZATION_TIME:
			synchronizedTime = b.s();
			synTimeLength = (byte) synchronizedTime.length;
			break;
		case EVT_MFCB_TO_IDP_RESET_DEFAULT:
			resetType = b.b();
			break;
		case EVT_MFCB_TO_ODP_AUTOTEST:
			callCommand = b.b();
			callerNumber = b.s();
			callerNumberLength = (byte) callerNumber.length;
			calleeNumber = b.s();
			calleeNumberLength = (byte) calleeNumber.length;
			callDuringTime = b.w();
			callIntervalTime = b.w();
			callCloser = b.b();
			break;
		case EVT_MFCB_TO_IDP_REPORT_ODP_STATUS:
			// Copies exactly the reported count, so the array length equals the number of door
			// stations in the event.
			doorHealth = b.bytes(b.b());
			break;
		case EVT_MFCB_TO_IDP_ALARM_CAMERA:
			Alarm_IpCamera_URL = b.s();
			Alarm_IpCameraAuthName = b.s();
			Alarm_IpCameraAuthPWD = b.s();
			break;
		case EVT_MFCB_TO_IDP_COMMUNITY_MESSAGE: {
			String text = DataConversion.UTF8ByteToString(b.s(), 0);
			// Empty messages are dropped; the others are queued in the order they arrive.
			if (text.length() > 0) {
				communityMessages.add(text);
			}
			break;
		}
		default:
			break;
		}
	}

	private static void readMode(Body b) {
		// Saves the previous mode before overwriting it, so the two fields show the change; a
		// repeated mode makes them equal.
		lastSecurityMode = currentSecurityMode;
		currentSecurityMode = b.b();
		DPDelayTime = b.w();
	}

	private static byte readCameras(Body b, byte[] id, byte[][] name, byte[] nameLength,
			byte[][] ip, byte[] ipLength, boolean withAuth) {
		int n = b.b();
		// All ids are cleared first, so slots past n read as empty while their name and address
		// bytes stay.
		Arrays.fill(id, (byte) 0);
		for (int i = 0; i < n; i++) {
			id[i] = b.b();
			name[i] = b.s();
			nameLength[i] = (byte) name[i].length;
			ip[i] = b.s();
			ipLength[i] = (byte) ip[i].length;
			// The user and password go straight into the IpCamera auth fields; only the IP table's
			// call passes true.
			if (withAuth) {
				IpCameraAuthName[i] = b.s();
				IpCameraAuthNameLength[i] = (byte) IpCameraAuthName[i].length;
				IpCameraAuthPWD[i] = b.s();
				IpCameraAuthPWDLength[i] = (byte) IpCameraAuthPWD[i].length;
			}
		}
		return (byte) n;
	}

	/** Cursor over a body; reading past its end throws. */
	private static class Body {
		final byte[] data;
		int pos;
		/**
		 * Exclusive end, set to the header length plus the header's body length.
		 */
		final int end;

		Body(byte[] data, int pos, int end) {
			this.data = data;
			this.pos = pos;
			this.end = end;
		}

		byte b() {
			if (pos >= end) {
				throw new IndexOutOfBoundsException("body ends at " + end);
			}
			return data[pos++];
		}

		short w() {
			// Java evaluates operands left to right, so the first b() is the high byte; bytes 0x00
			// 0x1E give 30.
			return (short) (((b() & 0xFF) << 8) | (b() & 0xFF));
		}

		byte[] bytes(int n) {
			// The whole run is checked before copying, so a count that is too large throws without
			// moving pos.
			if (pos + n > end) {
				throw new IndexOutOfBoundsException("body ends at " + end);
			}
			byte[] r = Arrays.copyOfRange(data, pos, pos + n);
			pos += n;
			return r;
		}

		byte[] s() {
			// & 0xFF turns the length byte into 0-255; without it a byte of 0xC8 would give -56
			// instead of 200.
			return bytes(b() & 0xFF);
		}
	}
}
