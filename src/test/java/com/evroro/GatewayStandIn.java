package com.evroro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.evroro.network.TcpClient;
import com.evroro.service.TcpAcceptData;
import com.evroro.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the gateway stand-in (stubs/gateway/Gateway.java) as a separate process on
 * free loopback ports and points the app at it.
 *
 *   GatewayStandIn gateway = GatewayStandIn.start(); // in the test (the Application exists)
 *   GatewayStandIn.startServices();                  // the services the app asked for, or
 *   GatewayStandIn.startService(TcpAcceptData.class); // just one
 *   GatewayStandIn.link("1001", false);               // or start() as panel 1001, with the link registered
 *   gateway.type("alarm 1");                         // an event line (see Gateway.java's header)
 *   gateway.stop(); GatewayStandIn.stopServices();   // in @After
 *
 * start() sets ini serveraddress=127.0.0.1, serverport, sslswitch=0 and the system property
 * tccallmanager.jpeg=127.0.0.1:picturePort, and drops any old connection. Destroy the services
 * started here with stopServices(): else their threads outlive the test and keep reading the
 * gateway connection that every test shares.
 */
public class GatewayStandIn {
	/**
	 * Shared by all instances and tests; stopServices clears it.
	 */
	private static final List<ServiceController<?>> services = new ArrayList<>();

	public final int port;
	public final int picturePort;
	private final Process process;
	private final Writer stdin;

	private GatewayStandIn(Process process, int port, int picturePort) {
		this.process = process;
		this.port = port;
		this.picturePort = picturePort;
		this.stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
	}

	public static GatewayStandIn start() throws Exception {
		Process p = new ProcessBuilder("java", "stubs/gateway/Gateway.java", "0", "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		// readLine blocks, so it runs on another thread, which lets get below give up after 60 s.
		CompletableFuture<String> ready = CompletableFuture.supplyAsync(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					if (line.startsWith("ready ")) {
						return line;
					}
				}
			} catch (IOException e) {
				// the process ended
			}
			return null;
		});
		// Throws TimeoutException after 60 s; null means the output ended before any ready line.
		String line = ready.get(60, TimeUnit.SECONDS);
		if (line == null) {
			throw new IllegalStateException("gateway stand-in did not start");
		}
		// Keeps reading after the ready line so the child never blocks on a full output pipe, and
		// echoes each line with a prefix.
		Thread drain = new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null; ) {
					System.out.println("[gateway] " + l);
				}
			} catch (IOException e) {
				// the process ended
			}
		});
		drain.setDaemon(true);
		drain.start();
		// Expects "ready <port> <picturePort>", so ports[1] and ports[2] are the two numbers.
		String[] ports = line.split(" ");
		GatewayStandIn gateway = new GatewayStandIn(p, Integer.parseInt(ports[1]), Integer.parseInt(ports[2]));
		FileUtils.setIniKey("serveraddress", "127.0.0.1");
		FileUtils.setIniKey("serverport", String.valueOf(gateway.port));
		FileUtils.setIniKey("sslswitch", "0");
		System.setProperty("tccallmanager.jpeg", "127.0.0.1:" + gateway.picturePort);
		TcpClient.serverIPAddress = "127.0.0.1";
		TcpClient.closeTcpSocket();
		return gateway;
	}

	/**
	 * start(), as the panel phonenum; then the given services and the link (TcpAcceptData), waiting
	 * until it has registered: with the main looper's clock running (Start.waitFor) if clock, else
	 * standing (Start.waitIdle).
	 */
	public static GatewayStandIn link(String phonenum, boolean clock, Class<?>... services) throws Exception {
		GatewayStandIn gateway = start();
		FileUtils.setIniKey("phonenum", phonenum);
		for (Class<?> s : services) {
			startService(s.asSubclass(Service.class));
		}
		startService(TcpAcceptData.class);
		// Both wait up to 20 s; only waitFor moves the main looper's clock, so delayed main-thread
		// tasks run only in that mode.
		assertTrue(clock ? Start.waitFor(() -> TcpAcceptData.isRegistered, 20)
				: Start.waitIdle(() -> TcpAcceptData.isRegistered, 20));
		return gateway;
	}

	/** A frame as the gateway sends it: the 20-byte header (version, declared body length, code), then the body. */
	public static byte[] frame(int version, int code, int declaredLength, int... body) {
		// The 20-byte header is written out here, and the declared length is separate from the
		// body so a test can send a length that does not match the body.
		byte[] f = new byte[20 + body.length];
		f[1] = (byte) version;
		f[2] = (byte) (declaredLength >> 8);
		f[3] = (byte) declaredLength;
		f[4] = (byte) (code >> 8);
		f[5] = (byte) code;
		for (int i = 0; i < body.length; i++) {
			f[20 + i] = (byte) body[i];
		}
		return f;
	}

	/** Starts (create, start command) one service; stopServices() destroys it. */
	public static <T extends Service> T startService(Class<T> cls) {
		// Prepares the device state before every service, since a service may need the DHCP info
		// or the media player.
		Start.setUpDevice();
		ServiceController<T> service = Robolectric.buildService(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
		services.add(service);
		// Runs onCreate, then onStartCommand with flags 0 and start id 1, and returns the service
		// instance.
		return service.create().startCommand(0, 1).get();
	}

	/** Starts each service the app has asked for (startService), until none is pending. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws Exception {
		Intent intent;
		// Each start may ask for more services, and those are picked up too, because the loop runs
		// until the queue is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			startService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
		}
	}

	/** Destroys the services started here, so their threads end with the test. */
	public static void stopServices() {
		for (ServiceController<?> service : services) {
			try {
				// A service that fails to destroy is printed, and the rest are still destroyed.
				service.destroy();
			} catch (RuntimeException e) {
				System.out.println("destroying " + service.get() + ": " + e);
			}
		}
		services.clear();
	}

	/** Types one event line on the stand-in's standard input. */
	public void type(String line) throws IOException {
		stdin.write(line + "\n");
		// OutputStreamWriter buffers, so without the flush the line might never reach the child.
		stdin.flush();
	}

	/** Ends the stand-in process; the app sees the connection drop. */
	public void stop() {
		process.destroy();
		try {
			// Waits at most 10 s for the child to exit; an interrupt is put back on the thread,
			// not swallowed.
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
