/*
 * STAND-IN, not part of the plug-in: the HTTP API of the simulated GRIPLINK controller / local
 * daemon (see GriplinkDevice). Answers the endpoints the plug-in calls with JSON computed from the
 * simulated state; errors come as {"status": code, "errormsg": text} with an HTTP error code.
 */
package standin.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.device.SimGripper.Fail;

/** Routes every request of the stand-in's HTTP server. */
final class HttpApi implements HttpHandler {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final GriplinkDevice dev;

	HttpApi(GriplinkDevice dev) {
		this.dev = dev;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JsonElement body;
		try {
			InputStream in = ex.getRequestBody();
			while (in.read() >= 0) {
				// request bodies are not used; drain them
			}
			body = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
		} catch (Fail f) {
			status = httpStatus(f.code);
			body = result(f.code, f.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			body = result(25, "Command failed: " + e);
		}
		byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JsonElement route(String method, String path, Map<String, String> q) throws Fail {
		String[] s = path.replaceAll("/+$", "").split("/");
		// s[0] is the empty segment before the leading slash
		if (dev.daemonRole && s.length == 2 && "health".equals(s[1]) && "GET".equals(method)) {
			JsonObject o = new JsonObject();
			o.addProperty("state", dev.healthState());
			return o;
		}
		if (dev.daemonRole && s.length == 2 && "rescan".equals(s[1]) && "POST".equals(method)) {
			return rescan();
		}
		if (!"GET".equals(method) || s.length < 3 || !"api".equals(s[1])) {
			throw new Fail(15, "Resource not found: " + method + " " + path);
		}
		synchronized (dev) {
			if ("v1".equals(s[2])) {
				return v1(s, q);
			}
			if ("v2".equals(s[2])) {
				return v2(s, q);
			}
		}
		throw new Fail(15, "Resource not found: " + path);
	}

	// ---- /api/v1 --------------------------------------------------------------------------------

	private JsonElement v1(String[] s, Map<String, String> q) throws Fail {
		if (s.length == 4 && "cmd".equals(s[3])) {
			if (!"disconnect".equals(q.get("action"))) {
				throw new Fail(23, "Unknown command: " + q.get("action"));
			}
			dev.closeClients();
			return result(0, null);
		}
		if (s.length == 5 && "proxy".equals(s[3]) && "config".equals(s[4])) {
			JsonObject common = new JsonObject();
			common.addProperty("role", dev.proxyRole());
			JsonObject o = new JsonObject();
			o.add("common", common);
			o.add("master", new JsonObject());
			o.add("slave", new JsonObject());
			return o;
		}
		if (s.length == 7 && "port".equals(s[3]) && "device".equals(s[5]) && "cmd".equals(s[6])) {
			String action = q.get("action");
			dev.checkToolIo();
			if ("all".equals(s[4])) {
				if (!"mgrip".equals(action) && !"mrelease".equals(action)) {
					throw new Fail(23, "Unknown command for all ports: " + action);
				}
				int mask = GriplinkDevice.toInt(need(q, "ports"));
				List<Integer> sel = new ArrayList<Integer>();
				for (int p = 0; p < 32; p++) {
					if ((mask >>> p & 1) != 0) {
						sel.add(p);
					}
				}
				dev.multi(sel, GriplinkDevice.toInt(need(q, "preset")), "mgrip".equals(action));
				return result(0, null);
			}
			SimGripper g = dev.gripper(GriplinkDevice.toInt(s[4]));
			if ("home".equals(action)) {
				g.home();
			} else if ("enable".equals(action)) {
				g.enable();
			} else if ("disable".equals(action)) {
				g.disable();
			} else if ("grip".equals(action)) {
				g.grip(GriplinkDevice.toInt(need(q, "preset")));
			} else if ("release".equals(action)) {
				g.release(GriplinkDevice.toInt(need(q, "preset")));
			} else if ("visualize".equals(action)) {
				g.led(GriplinkDevice.toInt(need(q, "preset")));
			} else if ("freedrive".equals(action)) {
				g.setClamp(GriplinkDevice.toInt(need(q, "enabled")) != 0);
			} else {
				throw new Fail(23, "Unknown command: " + action);
			}
			return result(0, null);
		}
		throw new Fail(15, "Resource not found");
	}

	// ---- /api/v2 --------------------------------------------------------------------------------

	private JsonElement v2(String[] s, Map<String, String> q) throws Fail {
		if (s.length == 3) {
			return root();
		}
		if (!"ports".equals(s[3]) || s.length < 5) {
			throw new Fail(15, "Resource not found");
		}
		int port = GriplinkDevice.toInt(s[4]);
		if (s.length == 5) {
			if (port < 0 || port >= dev.ports.length) {
				throw new Fail(11, "Index out of bounds: port " + port);
			}
			return portItem(port);
		}
		SimGripper g = dev.gripper(port);
		if (s.length == 6 && "cmd".equals(s[5])) {
			dev.checkToolIo();
			v2Command(g, q);
			return result(0, null);
		}
		if (s.length == 7 && "presets".equals(s[5])) {
			if (!"schema".equals(s[6])) {
				return g.presetJson(GriplinkDevice.toInt(s[6]));
			}
			return g.schemaJson();
		}
		throw new Fail(15, "Resource not found");
	}

	private void v2Command(SimGripper g, Map<String, String> q) throws Fail {
		String action = q.get("action");
		if ("enable".equals(action)) {
			g.enable();
		} else if ("disable".equals(action)) {
			g.disable();
		} else if ("home".equals(action)) {
			g.home();
		} else if ("grip".equals(action)) {
			g.grip(GriplinkDevice.toInt(need(q, "preset")));
		} else if ("release".equals(action)) {
			g.release(GriplinkDevice.toInt(need(q, "preset")));
		} else if ("flexgrip".equals(action)) {
			g.flexGrip(SimGripper.parse(need(q, "position")), SimGripper.parse(need(q, "force")),
					speedOrAuto(q, "speed", g.speed.def), speedOrAuto(q, "acceleration", g.acc.def));
		} else if ("flexrelease".equals(action)) {
			g.flexRelease(SimGripper.parse(need(q, "position")),
					speedOrAuto(q, "speed", g.speed.def), speedOrAuto(q, "acceleration", g.acc.def));
		} else {
			throw new Fail(23, "Unknown command: " + action);
		}
	}

	/** A missing (or "null"/"auto") speed or acceleration means automatic: the profile default. */
	private static Double speedOrAuto(Map<String, String> q, String key, double def) throws Fail {
		String v = q.get(key);
		if (v == null || v.isEmpty() || "null".equals(v) || "auto".equalsIgnoreCase(v)) {
			return def;
		}
		return SimGripper.parse(v);
	}

	private JsonObject root() throws Fail {
		JsonObject client = new JsonObject();
		client.addProperty("connected", dev.openConnections());
		client.addProperty("ipaddr", dev.lastClient());
		JsonObject info = new JsonObject();
		info.addProperty("vid", 2001);
		info.addProperty("pid", 1);
		info.addProperty("vendor", "Simulated");
		info.addProperty("device", dev.daemonRole ? "GRIPLINK Tool-I/O daemon stand-in" : "GRIPLINK controller stand-in");
		info.addProperty("sn", "SIM0001");
		info.addProperty("num_ports", dev.ports.length);
		info.addProperty("swver", "sim-1.0");
		info.addProperty("tag", "stand-in");
		info.addProperty("state", dev.healthState());
		info.addProperty("ipaddr", dev.address);
		info.add("client", client);
		JsonArray items = new JsonArray();
		for (int p = 0; p < dev.ports.length; p++) {
			items.add(portItem(p));
		}
		JsonObject ports = new JsonObject();
		ports.addProperty("total", dev.ports.length);
		ports.add("items", items);
		JsonObject o = new JsonObject();
		o.add("info", info);
		o.add("ports", ports);
		return o;
	}

	/** A port item; an empty port has vid/pid 0 and no device block. */
	private JsonObject portItem(int port) throws Fail {
		SimGripper g = dev.ports[port];
		JsonObject o = new JsonObject();
		o.addProperty("id", port);
		o.addProperty("vid", g != null ? g.vid : 0);
		o.addProperty("pid", g != null ? g.pid : 0);
		if (g != null) {
			o.add("device", g.deviceJson());
		}
		return o;
	}

	// ---- daemon ---------------------------------------------------------------------------------

	/** POST /rescan: scans the tool flange; grippers are found only with Tool I/O access. */
	private JsonElement rescan() {
		dev.setScanning(true);
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		dev.setScanning(false);
		JsonObject o = new JsonObject();
		JsonArray found = new JsonArray();
		synchronized (dev) {
			boolean present = dev.toolIoPermitted();
			o.addProperty("serial_present", present);
			for (int p = 0; present && p < dev.ports.length; p++) {
				SimGripper g = dev.ports[p];
				if (g != null) {
					JsonObject it = new JsonObject();
					it.addProperty("port", p);
					it.addProperty("name", g.vendor + " " + g.model);
					it.addProperty("sn", g.sn);
					it.addProperty("firmware", "sim-1.0");
					found.add(it);
				}
			}
		}
		o.add("ports", found);
		return o;
	}

	// ---- helpers --------------------------------------------------------------------------------

	private static JsonObject result(int status, String errormsg) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		o.add("errormsg", errormsg == null ? JsonNull.INSTANCE : GSON.toJsonTree(errormsg));
		return o;
	}

	private static int httpStatus(int code) {
		switch (code) {
			case 11:
			case 15:
				return 404;
			case 8:
				return 403;
			case 4:
			case 19:
				return 409;
			case 5:
				return 504;
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
				return 503;
			default:
				return 400;
		}
	}

	private static String need(Map<String, String> q, String key) throws Fail {
		String v = q.get(key);
		if (v == null || v.isEmpty()) {
			throw new Fail(10, "Invalid parameter: '" + key + "' missing");
		}
		return v;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				q.put(pair, "");
			}
		}
		return q;
	}
}
