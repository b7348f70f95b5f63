/*
 * STAND-IN, not part of the plug-in: a simulated GRIPLINK gripper controller for local runs and
 * tests, because neither the device nor the local Tool-I/O daemon can be had here. It answers the
 * HTTP API (see HttpApi) and the TCP text protocol the plug-in uses, computing every answer from
 * its simulated grippers (SimGripper) and the commands it has received.
 *
 * Roles: as an Ethernet controller (http://<ip>:80, tcp <ip>:10001) or, with daemonRole, as the
 * local daemon of Tool-I/O mode (http://127.0.0.1:10002, tcp 127.0.0.1:10001), which adds
 * /health, /rescan and the DAEMON_TOOLIFACCESS_* lines. Binds to loopback addresses only.
 *
 * Settings (system properties): griplink.sim.ports (number of ports, default 4; the last port
 * stays empty), griplink.sim.role (proxy role, default 0).
 *
 * Command line (Ethernet role, runs until killed):
 *   java -cp target/griplink-1.0.0.jar standin.device.GriplinkDevice 127.0.0.2 80 10001
 */
package standin.device;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.device.SimGripper.Fail;

/**
 * The simulated controller: its ports, roles and servers. All state access is synchronised on the
 * instance; only waiting commands (WAITVALF, /rescan) wait outside the lock.
 */
public final class GriplinkDevice {

	/** How long the daemon reports STARTUP after start. */
	static final long STARTUP_MS = 300;

	private static final Pattern FUNCTION = Pattern.compile("([A-Z_]+)\\((.*)\\)");
	private static final Pattern QUERY = Pattern.compile("([A-Z_]+)((?:\\[[^\\]]*\\])*)\\?");
	private static final Pattern ASSIGN = Pattern.compile("([A-Z_]+)((?:\\[[^\\]]*\\])*)=(.*)");

	final boolean daemonRole;
	final String address;
	final SimGripper[] ports;
	private final long startedAt = System.currentTimeMillis();
	private int proxyRole;
	private boolean toolIoPermitted, toolIoRevoked, scanning;

	private HttpServer http;
	private ExecutorService httpExecutor;
	private ServerSocket tcp;
	private Thread acceptor;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile String lastClient = "";

	private GriplinkDevice(String address, boolean daemonRole, int portCount) {
		this.address = address;
		this.daemonRole = daemonRole;
		this.ports = new SimGripper[Math.max(1, portCount)];
		// Grippers on all ports but the last, which stays empty when there is more than one port.
		int used = ports.length > 1 ? ports.length - 1 : 1;
		for (int p = 0; p < used; p++) {
			switch (p % 3) {
				case 0:
					ports[p] = new SimGripper("SIM-PG40", String.valueOf(40100 + p), "G" + p, 2001, 11, 40, 140, 200, true, 20);
					break;
				case 1:
					ports[p] = new SimGripper("SIM-PG80", String.valueOf(80100 + p), "", 2001, 12, 80, 300, 150, true, 0);
					break;
				default:
					ports[p] = new SimGripper("SIM-IOL25", String.valueOf(25100 + p), "G" + p, 2001, 13, 25, 60, 100, false, 12);
					break;
			}
		}
		this.proxyRole = Integer.getInteger("griplink.sim.role", 0);
	}

	/**
	 * Starts the stand-in on a loopback address. A port of 0 picks a free one (see getHttpPort,
	 * getTcpPort).
	 */
	public static GriplinkDevice start(String bindAddress, int httpPort, int tcpPort, boolean daemonRole)
			throws IOException {
		InetAddress addr = InetAddress.getByName(bindAddress);
		if (!addr.isLoopbackAddress()) {
			throw new IllegalArgumentException("The stand-in binds to loopback addresses only: " + bindAddress);
		}
		final GriplinkDevice d = new GriplinkDevice(addr.getHostAddress(), daemonRole,
				Integer.getInteger("griplink.sim.ports", 4));
		d.tcp = new ServerSocket();
		d.tcp.setReuseAddress(true);
		try {
			d.tcp.bind(new InetSocketAddress(addr, tcpPort));
			d.http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
		} catch (IOException e) {
			d.tcp.close();
			throw e;
		}
		d.httpExecutor = Executors.newCachedThreadPool(r -> daemonThread(r, "griplink-sim-http"));
		d.http.setExecutor(d.httpExecutor);
		d.http.createContext("/", new HttpApi(d));
		d.http.start();
		d.acceptor = daemonThread(d::acceptLoop, "griplink-sim-tcp");
		d.acceptor.start();
		return d;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public synchronized void setProxyRole(int role) {
		proxyRole = role;
	}

	/** Width in mm of the part standing between the jaws of the gripper on a port (0 = none). */
	public synchronized void setPartWidth(int port, double mm) {
		ports[port].partWidth = mm;
	}

	public void stop() {
		http.stop(0);
		httpExecutor.shutdownNow();
		try {
			tcp.close();
			// the port is free only once the thread blocked in accept() has left it
			acceptor.join(2000);
		} catch (IOException ignored) {
			// closing anyway
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		closeClients();
	}

	/** Ethernet role: address, HTTP port, TCP port. Runs until killed. */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: GriplinkDevice <loopback address> <http port> <tcp port>");
			System.exit(2);
		}
		GriplinkDevice d = start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), false);
		System.out.println("GRIPLINK stand-in (Ethernet role) on " + d.address + ": HTTP " + d.getHttpPort()
				+ ", TCP " + d.getTcpPort() + ", " + d.ports.length + " ports");
		Thread.currentThread().join();
	}

	// ---- shared state used by both protocols ----------------------------------------------------

	synchronized int proxyRole() {
		return proxyRole;
	}

	/** The daemon's /health state; an Ethernet controller is always READY. */
	synchronized String healthState() {
		if (!daemonRole) {
			return "READY";
		}
		if (System.currentTimeMillis() - startedAt < STARTUP_MS) {
			return "STARTUP";
		}
		if (scanning) {
			return "SCANNING_DEVICES";
		}
		if (!toolIoPermitted) {
			return "WAITING_FOR_TOOLIO";
		}
		for (SimGripper g : ports) {
			if (g != null) {
				return "READY";
			}
		}
		return "WAITING_FOR_DEVICE";
	}

	/** In the daemon role the grippers are reached through Tool I/O only once access is granted. */
	synchronized void checkToolIo() throws Fail {
		String s = healthState();
		if ("STARTUP".equals(s)) {
			throw new Fail(103, "Tool I/O interface is starting up");
		}
		if ("SCANNING_DEVICES".equals(s)) {
			throw new Fail(102, "Tool I/O scan in progress");
		}
		if ("WAITING_FOR_TOOLIO".equals(s)) {
			throw toolIoRevoked ? new Fail(101, "Tool I/O access revoked") : new Fail(100, "Tool I/O access not granted");
		}
	}

	synchronized void setScanning(boolean on) {
		scanning = on;
	}

	synchronized boolean toolIoPermitted() {
		return toolIoPermitted;
	}

	SimGripper gripper(int port) throws Fail {
		if (port < 0 || port >= ports.length) {
			throw new Fail(11, "Index out of bounds: port " + port);
		}
		if (ports[port] == null) {
			throw new Fail(15, "Resource not found: no device on port " + port);
		}
		return ports[port];
	}

	int openConnections() {
		return clients.size();
	}

	String lastClient() {
		return lastClient;
	}

	/** Drops every TCP client connection (the robot's disconnect). */
	void closeClients() {
		for (Socket s : new ArrayList<Socket>(clients)) {
			try {
				s.close();
			} catch (IOException ignored) {
				// already gone
			}
		}
	}

	/** Runs a command on every port whose flag is set in a 0/1 list (MGRIP, MRELEASE). */
	synchronized void multi(List<Integer> selected, int preset, boolean grip) throws Fail {
		List<SimGripper> targets = new ArrayList<SimGripper>();
		for (int p : selected) {
			targets.add(gripper(p));
		}
		for (SimGripper g : targets) {
			g.checkPreset(preset);
			g.requireHomed();
		}
		for (SimGripper g : targets) {
			if (grip) {
				g.grip(preset);
			} else {
				g.release(preset);
			}
		}
	}

	// ---- TCP text protocol ----------------------------------------------------------------------

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				final Socket s = tcp.accept();
				daemonThread(() -> serve(s), "griplink-sim-conn").start();
			} catch (IOException e) {
				// server socket closed
			}
		}
	}

	private void serve(Socket s) {
		clients.add(s);
		lastClient = s.getInetAddress().getHostAddress();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				out.write(handleLine(line) + "\n");
				out.flush();
				if ("BYE()".equals(line)) {
					break;
				}
			}
		} catch (IOException e) {
			// connection closed by the peer or by stop()/disconnect
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException ignored) {
				// already closed
			}
		}
	}

	/** One line in, one line out: ACK, NAME[..]=value, the assignment's echo, or ERR code. */
	String handleLine(String line) {
		try {
			if (line.startsWith("DAEMON_")) {
				return daemonLine(line);
			}
			Matcher m;
			if ((m = FUNCTION.matcher(line)).matches()) {
				String name = m.group(1);
				String[] args = m.group(2).trim().isEmpty() ? new String[0] : m.group(2).split(",");
				if (!"BYE".equals(name)) {
					checkToolIo();
				}
				function(name, args);
				return "ACK";
			}
			if ((m = QUERY.matcher(line)).matches()) {
				checkToolIo();
				return m.group(1) + m.group(2) + "=" + query(m.group(1), indices(m.group(2)));
			}
			if ((m = ASSIGN.matcher(line)).matches()) {
				checkToolIo();
				return m.group(1) + m.group(2) + "=" + assign(m.group(1), indices(m.group(2)), m.group(3));
			}
			return "ERR 22";
		} catch (Fail f) {
			return "ERR " + f.code;
		}
	}

	private synchronized String daemonLine(String line) throws Fail {
		if (daemonRole && "DAEMON_TOOLIFACCESS_PERMITTED".equals(line)) {
			toolIoPermitted = true;
			return "ACK";
		}
		if (daemonRole && "DAEMON_TOOLIFACCESS_REVOKED".equals(line)) {
			toolIoPermitted = false;
			toolIoRevoked = true;
			return "ACK";
		}
		throw new Fail(23, "Unknown command");
	}

	private void function(String name, String[] a) throws Fail {
		if ("WAITVALF".equals(name)) {
			count(a, 5);
			waitValue(toInt(a[0]), toInt(a[1]), SimGripper.parse(a[2]), SimGripper.parse(a[3]), SimGripper.parse(a[4]));
			return;
		}
		synchronized (this) {
			switch (name) {
				case "DEVASSERT": {
					count(a, 3);
					SimGripper g = gripper(toInt(a[0]));
					if (g.vid != toInt(a[1]) || g.pid != toInt(a[2])) {
						throw new Fail(21, "Inconsistent data: device is " + g.vid + ":" + g.pid);
					}
					return;
				}
				case "HOME":
					count(a, 1);
					gripper(toInt(a[0])).home();
					return;
				case "ENABLE":
					count(a, 1);
					gripper(toInt(a[0])).enable();
					return;
				case "DISABLE":
					count(a, 1);
					gripper(toInt(a[0])).disable();
					return;
				case "GRIP":
					count(a, 3);
					gripper(toInt(a[0])).grip(toInt(a[1]));
					return;
				case "RELEASE":
					count(a, 3);
					gripper(toInt(a[0])).release(toInt(a[1]));
					return;
				case "FLEXGRIPF":
					count(a, 6);
					gripper(toInt(a[0])).flexGrip(SimGripper.parse(a[1]), SimGripper.parse(a[2]),
							SimGripper.parse(a[3]), SimGripper.parse(a[4]));
					return;
				case "FLEXRELEASEF":
					count(a, 5);
					gripper(toInt(a[0])).flexRelease(SimGripper.parse(a[1]), SimGripper.parse(a[2]),
							SimGripper.parse(a[3]));
					return;
				case "CLAMP":
					count(a, 2);
					gripper(toInt(a[0])).setClamp(toInt(a[1]) != 0);
					return;
				case "LED":
					count(a, 2);
					gripper(toInt(a[0])).led(toInt(a[1]));
					return;
				case "SETVALF":
					count(a, 3);
					gripper(toInt(a[0])).setValue(toInt(a[1]), SimGripper.parse(a[2]));
					return;
				case "MGRIP":
				case "MRELEASE":
					if (a.length < 2) {
						throw new Fail(10, "Invalid parameter count");
					}
					multi(mask(a, 1), toInt(a[0]), "MGRIP".equals(name));
					return;
				case "MWAITFOR":
					for (int p : mask(a, 0)) {
						gripper(p);
					}
					return;
				case "BYE":
					count(a, 0);
					return;
				default:
					throw new Fail(23, "Unknown command " + name);
			}
		}
	}

	private synchronized String query(String name, int[] ix) throws Fail {
		switch (name) {
			case "DEVSTATE":
				count(ix, 1);
				if (ix[0] >= 0 && ix[0] < ports.length && ports[ix[0]] == null) {
					return String.valueOf(SimGripper.S_NOT_CONNECTED);
				}
				return String.valueOf(gripper(ix[0]).stateNumber());
			case "WSTR":
				// Motions complete at once, so the transition is over: report the state reached.
				count(ix, 1);
				return String.valueOf(gripper(ix[0]).stateNumber());
			case "VALUEF":
				count(ix, 2);
				return SimGripper.fmt(gripper(ix[0]).value(ix[1]));
			case "GRIPCFGPARAMS":
				count(ix, 2);
				return gripper(ix[0]).gripcfgText(ix[1]);
			default:
				throw new Fail(23, "Unknown query " + name);
		}
	}

	private synchronized String assign(String name, int[] ix, String value) throws Fail {
		if (!"GRIPCFGF".equals(name)) {
			throw new Fail(23, "Unknown attribute " + name);
		}
		count(ix, 2);
		SimGripper g = gripper(ix[0]);
		g.setGripcfg(ix[1], value);
		return g.gripcfgText(ix[1]);
	}

	/** WAITVALF: waits until |value - threshold| <= window, at most timeout seconds. */
	private void waitValue(int port, int index, double threshold, double window, double timeoutS) throws Fail {
		long deadline = System.currentTimeMillis() + (long) (timeoutS * 1000);
		while (true) {
			double v;
			synchronized (this) {
				v = gripper(port).value(index);
			}
			if (Math.abs(v - threshold) <= window) {
				return;
			}
			if (System.currentTimeMillis() >= deadline) {
				throw new Fail(5, "Timeout error");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new Fail(24, "Command aborted");
			}
		}
	}

	// ---- parsing helpers ------------------------------------------------------------------------

	/** Ports selected by a 0/1 list starting at args[from] (list position = port). */
	private static List<Integer> mask(String[] a, int from) throws Fail {
		List<Integer> sel = new ArrayList<Integer>();
		for (int i = from; i < a.length; i++) {
			if (toInt(a[i]) != 0) {
				sel.add(i - from);
			}
		}
		return sel;
	}

	private static int[] indices(String brackets) throws Fail {
		if (brackets.isEmpty()) {
			return new int[0];
		}
		String[] parts = brackets.substring(1, brackets.length() - 1).split("\\]\\[", -1);
		int[] ix = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ix[i] = toInt(parts[i]);
		}
		return ix;
	}

	/** An integer argument; the script may send 2 or 2.0. */
	static int toInt(String s) throws Fail {
		double d = SimGripper.parse(s);
		if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE) {
			throw new Fail(10, "Invalid parameter: '" + s + "' is not an integer");
		}
		return (int) d;
	}

	private static void count(String[] a, int n) throws Fail {
		if (a.length != n) {
			throw new Fail(10, "Invalid parameter count: " + n + " expected, got " + a.length);
		}
	}

	private static void count(int[] a, int n) throws Fail {
		if (a.length != n) {
			throw new Fail(10, "Invalid parameter count: " + n + " expected, got " + a.length);
		}
	}

	private static Thread daemonThread(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}
}
