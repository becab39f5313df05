/*
 * STAND-IN for the home gateway (the box that commands door stations, detectors and cameras).
 * It is not the real gateway: a small server for runs and tests on this machine.
 *
 * Run:  java stubs/gateway/Gateway.java [port] [picturePort]     (defaults 18600 18601)
 *   Both listen on 127.0.0.1 only; 0 picks a free port. When listening it prints
 *   "ready <port> <picturePort>". Point the app at it with ini serveraddress=127.0.0.1 and
 *   serverport=<port>, and the call library's picture stream with system property
 *   tccallmanager.jpeg=127.0.0.1:<picturePort>.
 *
 * It speaks the app's frame protocol (layout in com.evroro.network.TcpProcessAcceptedData),
 * keeps state (devices, security mode, password 1234, detect points, exit delays, cameras, dial
 * plan, doors, Z-Wave credentials), answers every query from it and applies every command.
 * The picture port sends each client, every 100 ms, a frame of a 4-byte big-endian length and a
 * JPEG of a plain generated picture (no handshake).
 *
 * Lines typed on stdin push the gateway's events to every connected app:
 *   alarm <point>            detect point (1-based) goes into alarm       (0x9001)
 *   restore <point>          detect point back to normal                   (0x9001)
 *   urgent                   urgent alarm                                  (0x9001)
 *   mode <0-5>               security mode changed at the gateway          (0x9002)
 *   time [yyyy-MM-dd HH:mm:ss]  time sync, now when left out               (0x9003)
 *   reset <2|3|4>            reset to defaults of that type                (0x9006)
 *   door <index> open|closed door status of door station index (0-based)   (0x900A)
 *   dooropened               a door station reports its door opened        (0x7004)
 *   health <index> ok|fault  door station health                           (0x9011)
 *   autotest <caller> <callee> <seconds> <interval> <closer 0|1>  | autotest stop   (0x9010)
 *   alarmcamera [n]          alarm picture from IP camera n (1-based, default 1)     (0x9016)
 *   message <text>           community message                              (0xB000)
 *   ring                     environment ring                               (0xB001)
 *   numbering <length>       number length changed                          (0xB002)
 *   device idp|odp|smp <number> <name>  |  device remove <number>           (0x900C)
 *   quit
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class Gateway {
	static class Device {
		int id, type, doorStatus = 2, health = 1;
		String number, name;

		Device(int id, int type, String number, String name) {
			this.id = id;
			this.type = type;
			this.number = number;
			this.name = name;
		}
	}

	static class Point {
		String name;
		int[] setting = new int[6];
		int alarm = 1;
	}

	static class Camera {
		int id;
		String name, address, user, password;
	}

	// state
	static final List<Device> idps = new ArrayList<>(), odps = new ArrayList<>(), smps = new ArrayList<>();
	static String broadcastNumber = "8000";
	static int mode = 0;
	static final int[] delay = new int[6];
	static String password = "1234";
	static final List<Point> points = new ArrayList<>();
	static final List<List<Camera>> cameras = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	static int numberLength = 20;
	static String bodNumber = "B8003";
	static String zwavePath = ":10008/ajax/index.html", zwaveUser = "admin", zwavePassword = "admin";

	static final List<OutputStream> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18600;
		int picturePort = args.length > 1 ? Integer.parseInt(args[1]) : 18601;
		initState();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket server = new ServerSocket(port, 10, loopback);
		ServerSocket pictures = new ServerSocket(picturePort, 10, loopback);
		byte[] jpeg = picture();
		daemon(() -> {
			while (true) {
				Socket s = accept(server);
				daemon(() -> serve(s));
			}
		});
		daemon(() -> {
			while (true) {
				Socket s = accept(pictures);
				daemon(() -> stream(s, jpeg));
			}
		});
		System.out.println("ready " + server.getLocalPort() + " " + pictures.getLocalPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("quit")) {
				break;
			}
			if (!line.isEmpty()) {
				try {
					event(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
				} catch (RuntimeException e) {
					System.out.println("bad event line: " + line + " (" + e + ")");
				}
			}
		}
		System.exit(0);
	}

	static void initState() {
		idps.add(new Device(1, 1, "101", "Living room"));
		idps.add(new Device(2, 1, "102", "Bedroom"));
		odps.add(new Device(1, 1, "8001", "Front door"));
		odps.add(new Device(2, 2, "8002", "Back door"));
		smps.add(new Device(1, 3, "9001", "Guard room"));
		String[] names = { "Front door", "Back door", "Living window", "Bedroom window", "Kitchen",
				"Garage", "Hall motion", "Smoke" };
		for (int i = 0; i < names.length; i++) {
			Point p = new Point();
			p.name = names[i];
			for (int m = 0; m < 6; m++) {
				// disarmed: off; other modes armed; the hall motion is off at home (mode 2);
				// the smoke detector is always armed
				p.setting[m] = i == 7 ? 3 : m == 0 || (m == 2 && i == 6) ? 1 : 2;
			}
			points.add(p);
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static Socket accept(ServerSocket server) {
		try {
			return server.accept();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- frames -----------------------------------------------------------------------------

	/** Body builder: result byte first; b = byte, w = two bytes, s = length-prefixed UTF-8. */
	static class Out {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();

		Out(int result) {
			o.write(result);
		}

		Out b(int v) {
			o.write(v);
			return this;
		}

		Out w(int v) {
			o.write(v >> 8);
			o.write(v);
			return this;
		}

		Out s(String v) {
			byte[] s = v.getBytes(StandardCharsets.UTF_8);
			int n = Math.min(s.length, 255);
			o.write(n);
			o.write(s, 0, n);
			return this;
		}
	}

	static class In {
		final byte[] d;
		int pos;

		In(byte[] d) {
			this.d = d;
		}

		int b() {
			return d[pos++];
		}

		int w() {
			return (short) ((b() & 0xFF) << 8 | (b() & 0xFF));
		}

		String s() {
			int n = b() & 0xFF;
			String s = new String(d, pos, n, StandardCharsets.UTF_8);
			pos += n;
			return s;
		}
	}

	static byte[] frame(int code, Out body) {
		byte[] b = body.o.toByteArray();
		byte[] f = new byte[20 + b.length];
		f[1] = 1;
		f[2] = (byte) (b.length >> 8);
		f[3] = (byte) b.length;
		f[4] = (byte) (code >> 8);
		f[5] = (byte) code;
		System.arraycopy(b, 0, f, 20, b.length);
		return f;
	}

	static void send(OutputStream out, int code, Out body) {
		byte[] f = frame(code, body);
		try {
			synchronized (out) {
				out.write(f);
				out.flush();
			}
		} catch (IOException e) {
			clients.remove(out);
		}
	}

	static void push(int code, Out body) {
		for (OutputStream out : clients) {
			send(out, code, body);
		}
		System.out.println("event 0x" + Integer.toHexString(code) + " sent to " + clients.size() + " app(s)");
	}

	static void serve(Socket s) {
		OutputStream out = null;
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			clients.add(out);
			byte[] header = new byte[20];
			while (true) {
				in.readFully(header);
				int version = (header[0] & 0xFF) << 8 | (header[1] & 0xFF);
				int length = (header[2] & 0xFF) << 8 | (header[3] & 0xFF);
				int code = (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
				byte[] body = new byte[length];
				in.readFully(body);
				if (version != 1) {
					System.out.println("ignored frame of version " + version);
					continue;
				}
				try {
					synchronized (Gateway.class) {
						command(out, code, new In(body));
					}
				} catch (RuntimeException e) {
					send(out, code, new Out(1));
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} finally {
			clients.remove(out);
		}
	}

	// ---- commands ---------------------------------------------------------------------------

	static void command(OutputStream out, int code, In in) {
		Out ok = new Out(0);
		switch (code) {
		case 0x5000: { // register
			String user = in.s();
			if (user.isEmpty()) {
				send(out, code, new Out(2));
				return;
			}
			if (find(idps, user) == null) {
				idps.add(new Device(idps.size() + 1, 1, user, "Panel " + user));
			}
			break;
		}
		case 0x5003: // keep-alive
			break;
		case 0x5001: { // open door
			int type = in.b();
			Device door = null;
			for (Device d : odps) {
				if (d.type == type) {
					door = d;
				}
			}
			if (door == null) {
				send(out, code, new Out(1));
				return;
			}
			door.doorStatus = 1;
			send(out, code, ok);
			push(0x900A, doors(new Out(0), false));
			return;
		}
		case 0x5002: { // query door
			int id = in.b();
			if (odps.stream().noneMatch(d -> d.id == id)) {
				send(out, code, new Out(1));
				return;
			}
			doors(ok, false);
			break;
		}
		case 0x5007: // query detect-point status
			modeBlock(ok).b(points.size());
			points.forEach(p -> ok.b(p.alarm));
			break;
		case 0x5008: { // set security mode
			int m = in.b();
			if (m < 0 || m > 5) {
				send(out, code, new Out(1));
				return;
			}
			mode = m;
			send(out, code, modeBlock(ok));
			push(0x9002, modeBlock(new Out(0)));
			return;
		}
		case 0x5009: // query detect points
			modeBlock(ok).b(points.size());
			for (Point p : points) {
				for (int v : p.setting) {
					ok.b(v);
				}
				ok.b(p.alarm).s(p.name);
			}
			break;
		case 0x500A: { // set exit delay
			int m = in.b();
			in.b();
			int seconds = in.w();
			if (m < 0 || m > 5 || seconds < 0) {
				send(out, code, new Out(1));
				return;
			}
			delay[m] = seconds;
			break;
		}
		case 0x5011: // query cameras
			cameraTables(ok);
			break;
		case 0x5012: { // add camera
			int type = in.b();
			List<Camera> table = table(type);
			if (table == null || table.size() >= 16) {
				send(out, code, new Out(1));
				return;
			}
			Camera c = new Camera();
			c.name = in.s();
			c.address = in.s() + ":" + in.s();
			c.user = in.s();
			c.password = in.s();
			for (c.id = 1; camera(table, c.id) != null; c.id++) {
			}
			table.add(c);
			send(out, code, ok);
			send(out, 0x5011, cameraTables(new Out(0)));
			return;
		}
		case 0x5013: // delete camera
		case 0x5014: { // edit camera
			List<Camera> table = table(in.b());
			Camera c = table == null ? null : camera(table, in.b());
			if (c == null) {
				send(out, code, new Out(1));
				return;
			}
			if (code == 0x5013) {
				table.remove(c);
			} else if (in.b() == 1) {
				c.name = in.s();
			} else {
				c.address = in.s();
			}
			send(out, code, ok);
			send(out, 0x5011, cameraTables(new Out(0)));
			return;
		}
		case 0x5015: // query security mode
			modeBlock(ok);
			break;
		case 0x5017: // synchronize devices
			deviceBlock(ok);
			break;
		case 0x5018: // Z-Wave authentication
			ok.s(zwavePath).s(zwaveUser).s(zwavePassword);
			break;
		case 0x5019: { // change security password
			String old = in.s();
			String now = in.s();
			if (!old.equals(password) || now.isEmpty()) {
				send(out, code, new Out(1));
				return;
			}
			password = now;
			break;
		}
		case 0x501A: // check security password
			if (!in.s().equals(password)) {
				send(out, code, new Out(1));
				return;
			}
			break;
		case 0x7005: // dial plan
			dialPlan(ok);
			break;
		case 0x7006: // building door station's number
			ok.s(bodNumber);
			break;
		default:
			System.out.println("unknown command 0x" + Integer.toHexString(code));
			send(out, code, new Out(0xFF));
			return;
		}
		send(out, code, ok);
	}

	static Device find(List<Device> list, String number) {
		for (Device d : list) {
			if (d.number.equals(number)) {
				return d;
			}
		}
		return null;
	}

	static List<Camera> table(int type) {
		return type >= 1 && type <= 3 ? cameras.get(type - 1) : null;
	}

	static Camera camera(List<Camera> table, int id) {
		for (Camera c : table) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	static Out modeBlock(Out o) {
		return o.b(mode).w(delay[mode]);
	}

	static Out doors(Out o, boolean health) {
		o.b(odps.size());
		odps.forEach(d -> o.b(health ? d.health : d.doorStatus));
		return o;
	}

	static Out alarms(int urgent) {
		Out o = new Out(0).b(urgent).b(points.size());
		points.forEach(p -> o.b(p.alarm));
		return o;
	}

	static Out cameraTables(Out o) {
		for (int t = 0; t < 3; t++) {
			o.b(cameras.get(t).size());
			for (Camera c : cameras.get(t)) {
				o.b(c.id).s(c.name).s(c.address);
				if (t == 0) {
					o.s(c.user).s(c.password);
				}
			}
		}
		return o;
	}

	/** Every device it knows is registered (1). */
	static Out deviceBlock(Out o) {
		o.b(idps.size());
		idps.forEach(d -> o.b(d.type).b(1).s(d.number).s(d.name));
		o.b(odps.size());
		odps.forEach(d -> o.b(d.id).b(d.type).b(1).s(d.number).s(d.name));
		o.b(smps.size());
		smps.forEach(d -> o.b(d.type).b(1).s(d.number).s(d.name));
		return o.s(broadcastNumber);
	}

	static Out dialPlan(Out o) {
		// standard numbers: building 1-12, house 1-20, floor 1-30, room 1-20; no sub-numbers
		return o.b(1).b(1).b(1).b(12).b(1).w(1).w(20).b(0).b(0).b(0).b(1).b(1).b(30)
				.b(0).b(0).b(0).b(1).b(1).b(20).b(numberLength);
	}

	// ---- events -----------------------------------------------------------------------------

	static synchronized void event(String name, String arg) {
		String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
		switch (name) {
		case "alarm":
		case "restore":
			points.get(Integer.parseInt(a[0]) - 1).alarm = name.equals("alarm") ? 2 : 1;
			push(0x9001, alarms(0));
			break;
		case "urgent":
			push(0x9001, alarms(1));
			break;
		case "mode":
			int m = Integer.parseInt(a[0]);
			if (m < 0 || m > 5) {
				throw new IllegalArgumentException("mode 0-5");
			}
			mode = m;
			push(0x9002, modeBlock(new Out(0)));
			break;
		case "time":
			push(0x9003, new Out(0).s(arg.isEmpty() ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : arg));
			break;
		case "reset":
			push(0x9006, new Out(0).b(Integer.parseInt(a[0])));
			break;
		case "door":
			odps.get(Integer.parseInt(a[0])).doorStatus = a[1].equals("open") ? 1 : 2;
			push(0x900A, doors(new Out(0), false));
			break;
		case "dooropened":
			push(0x7004, new Out(0));
			break;
		case "health":
			odps.get(Integer.parseInt(a[0])).health = a[1].equals("ok") ? 1 : 2;
			push(0x9011, doors(new Out(0), true));
			break;
		case "autotest":
			if (a[0].equals("stop")) {
				push(0x9010, new Out(0).b(2).s("").s("").w(0).w(0).b(0));
			} else {
				push(0x9010, new Out(0).b(1).s(a[0]).s(a[1]).w(Integer.parseInt(a[2]))
						.w(Integer.parseInt(a[3])).b(Integer.parseInt(a[4])));
			}
			break;
		case "alarmcamera": {
			int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
			List<Camera> ip = cameras.get(0);
			Camera c = n >= 1 && n <= ip.size() ? ip.get(n - 1) : null;
			push(0x9016, c == null ? new Out(0).s("").s("").s("") : new Out(0).s(c.address).s(c.user).s(c.password));
			break;
		}
		case "message":
			push(0xB000, new Out(0).s(arg));
			break;
		case "ring":
			push(0xB001, new Out(0));
			break;
		case "numbering":
			numberLength = Integer.parseInt(a[0]);
			push(0xB002, dialPlan(new Out(0)));
			break;
		case "device":
			if (a[0].equals("remove")) {
				for (List<Device> list : List.of(idps, odps, smps)) {
					list.removeIf(d -> d.number.equals(a[1]));
				}
			} else {
				List<Device> list = a[0].equals("idp") ? idps : a[0].equals("odp") ? odps : smps;
				String deviceName = a.length > 2 ? arg.split("\\s+", 3)[2] : a[1];
				Device d = find(list, a[1]);
				if (d == null) {
					int type = list == odps ? (odps.isEmpty() ? 1 : 2) : list == idps ? 1 : 3;
					list.add(new Device(list.size() + 1, type, a[1], deviceName));
				} else {
					d.name = deviceName;
				}
			}
			push(0x900C, deviceBlock(new Out(0)));
			break;
		default:
			System.out.println("unknown event: " + name);
		}
	}

	// ---- picture stream ---------------------------------------------------------------------

	static byte[] picture() throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x6A8CAF));
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(0x5C4033));
		g.fillRect(120, 60, 80, 180);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	static void stream(Socket s, byte[] jpeg) {
		try (s) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				out.writeInt(jpeg.length);
				out.write(jpeg);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the viewer went away
		}
	}
}
