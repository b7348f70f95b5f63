/*
 * STAND-IN, not part of the plug-in: one simulated gripper on a port of the stand-in GRIPLINK
 * controller (see GriplinkDevice). Written for local runs and tests, because no real gripper is
 * to be had. Its state changes only through the commands it receives; every answer (state,
 * values, presets) is computed from that state.
 */
package standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * A simulated parallel gripper: jaw position, drive, presets and a part of a given width that
 * stands between the jaws. Not thread-safe; GriplinkDevice serialises all access.
 */
final class SimGripper {

	/** State numbers as the generated robot script knows them (S_NOT_CONNECTED .. S_FAULT). */
	static final int S_NOT_CONNECTED = 0, S_NOT_INITIALIZED = 1, S_IDLE = 2, S_RELEASED = 3,
			S_NO_PART = 4, S_HOLDING = 5, S_ENABLED = 6, S_FAULT = 7;
	/** The toolbar's state tokens, indexed by script state number (IDLE is the toolbar's DISABLED). */
	static final String[] STATE_TOKENS = {"DS_NOT_CONNECTED", "DS_NOT_INITIALIZED", "DS_DISABLED",
			"DS_RELEASED", "DS_NO_PART", "DS_HOLDING", "DS_ENABLED", "DS_FAULT"};

	/** Number of presets and parameter slots per preset (GL_SETGRIPCFG always sends eight). */
	static final int PRESETS = 8, PRESET_SLOTS = 8;

	private static final String[] VALUE_DESCR = {"Position", "Grip force", "Clamp", "Grip count"};
	private static final String[] VALUE_UNIT = {"mm", "N", "", ""};
	private static final String[] PARAM_DESCR = {"No part limit", "Release limit", "Force factor",
			"Grip speed", "Grip acceleration", "Release speed", "Release acceleration"};
	private static final String[] PARAM_UNIT = {"mm", "mm", "%", "mm/s", "mm/s\u00b2", "mm/s", "mm/s\u00b2"};

	/** A failed command: error code as in the script's err_to_str, plus a message. */
	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A parameter range as the toolbar reads it: {"min","max","step","default"}. */
	static final class Range {
		final double min, max, step, def;

		Range(double min, double max, double step, double def) {
			this.min = min;
			this.max = max;
			this.step = step;
			this.def = def;
		}

		double check(String what, double v) throws Fail {
			if (Double.isNaN(v) || v < min || v > max) {
				throw new Fail(2, "Value out of range: " + what + " " + v + " not in [" + min + ", " + max + "]");
			}
			return v;
		}

		JsonObject json() {
			JsonObject o = new JsonObject();
			o.addProperty("min", min);
			o.addProperty("max", max);
			o.addProperty("step", step);
			o.addProperty("default", def);
			return o;
		}
	}

	final String vendor = "Simulated";
	final String model, sn, tag;
	final int vid, pid;
	final boolean flex;
	final Range gripPos, releasePos, force, speed, acc;
	private final Range[] presetRanges;

	/** Width of the simulated part between the jaws in mm; 0 = no part. */
	double partWidth;

	private boolean homed, enabled = true, clamp;
	/** S_ENABLED (no grip result yet), S_RELEASED, S_NO_PART or S_HOLDING. */
	private int motion = S_ENABLED;
	private double position, gripForce;
	private int gripCount, ledPreset = -1;
	private final String[] presetTags = new String[PRESETS];
	private final double[][] presetValues = new double[PRESETS][PRESET_SLOTS];

	/**
	 * @param stroke   jaw stroke in mm
	 * @param maxForce maximum grip force in N
	 * @param maxSpeed maximum jaw speed in mm/s
	 * @param flex     whether flexgrip/flexrelease are supported
	 */
	SimGripper(String model, String sn, String tag, int vid, int pid, double stroke, double maxForce,
			double maxSpeed, boolean flex, double partWidth) {
		this.model = model;
		this.sn = sn;
		this.tag = tag;
		this.vid = vid;
		this.pid = pid;
		this.flex = flex;
		this.partWidth = partWidth;
		gripPos = new Range(0, stroke, 0.1, stroke / 2);
		releasePos = new Range(0, stroke, 0.1, stroke);
		force = new Range(maxForce / 10, maxForce, 1, maxForce / 2);
		speed = new Range(1, maxSpeed, 1, maxSpeed / 2);
		acc = new Range(100, 5000, 10, 1000);
		// A gripper without flexgrip (IO-Link) uses only the first three parameters, as the
		// Setgripconfig node's IOL template does; the others stay unused.
		presetRanges = Arrays.copyOf(new Range[] {new Range(0, stroke, 0.1, 1), releasePos, new Range(10, 100, 1, 50),
				speed, acc, speed, acc}, flex ? 7 : 3);
		position = stroke / 2;
		for (int i = 0; i < PRESETS; i++) {
			presetTags[i] = "Preset " + i;
			double[] v = presetValues[i];
			v[0] = 1;
			v[1] = round(stroke * (i + 1) / PRESETS);
			v[2] = 30 + 10 * (i % 8);
			v[3] = speed.def;
			v[4] = acc.def;
			v[5] = speed.def;
			v[6] = acc.def;
		}
	}

	// ---- state --------------------------------------------------------------------------------

	int stateNumber() {
		if (!homed) {
			return S_NOT_INITIALIZED;
		}
		return enabled ? motion : S_IDLE;
	}

	String stateToken() {
		return STATE_TOKENS[stateNumber()];
	}

	int valueCount() {
		return VALUE_DESCR.length;
	}

	double value(int index) throws Fail {
		switch (index) {
			case 0: return round(position);
			case 1: return round(gripForce);
			case 2: return clamp ? 1 : 0;
			case 3: return gripCount;
			default: throw new Fail(11, "Index out of bounds: value " + index);
		}
	}

	/** Wear indicator in percent, computed from the number of grips. */
	double condition() {
		return Math.max(0, round(100 - gripCount * 0.05));
	}

	// ---- commands -----------------------------------------------------------------------------

	void home() {
		homed = true;
		enabled = true;
		position = releasePos.max;
		gripForce = 0;
		motion = S_ENABLED;
	}

	void enable() {
		enabled = true;
	}

	void disable() {
		enabled = false;
		gripForce = 0;
		motion = S_ENABLED;
	}

	void grip(int preset) throws Fail {
		double[] v = presetValues[checkPreset(preset)];
		requireHomed();
		closeTowards(gripPos.min, v[2] / 100.0 * force.max, v[0]);
	}

	void release(int preset) throws Fail {
		double[] v = presetValues[checkPreset(preset)];
		requireHomed();
		openTo(v[1]);
	}

	void flexGrip(double pos, double f, Double spd, Double a) throws Fail {
		requireFlex();
		gripPos.check("position", pos);
		force.check("force", f);
		checkMotion(spd, a);
		requireHomed();
		closeTowards(pos, f, pos);
	}

	void flexRelease(double pos, Double spd, Double a) throws Fail {
		requireFlex();
		releasePos.check("position", pos);
		checkMotion(spd, a);
		requireHomed();
		openTo(pos);
	}

	void led(int preset) throws Fail {
		ledPreset = checkPreset(preset);
	}

	void setClamp(boolean on) {
		clamp = on;
	}

	/** Only the clamp value can be written; the others are measured. */
	void setValue(int index, double v) throws Fail {
		value(index);
		if (index != 2) {
			throw new Fail(8, "Access denied: value " + index + " is read-only");
		}
		clamp = v != 0;
	}

	/**
	 * Jaws close from the current position towards target. A part lying between them stops them
	 * at its width: held if that is above the no-part limit, else no part.
	 */
	private void closeTowards(double target, double f, double noPartLimit) {
		enabled = true;
		gripCount++;
		if (partWidth > target && partWidth <= position) {
			position = partWidth;
			motion = partWidth > noPartLimit ? S_HOLDING : S_NO_PART;
		} else {
			position = target;
			motion = S_NO_PART;
		}
		gripForce = motion == S_HOLDING ? f : 0;
	}

	private void openTo(double target) {
		enabled = true;
		position = target;
		gripForce = 0;
		motion = S_RELEASED;
	}

	void requireHomed() throws Fail {
		if (!homed) {
			throw new Fail(4, "The device is not initialized (home it first)");
		}
	}

	private void requireFlex() throws Fail {
		if (!flex) {
			throw new Fail(20, "Unsupported feature: " + model + " has no flexgrip/flexrelease");
		}
	}

	private void checkMotion(Double spd, Double a) throws Fail {
		if (spd != null) {
			speed.check("speed", spd);
		}
		if (a != null) {
			acc.check("acceleration", a);
		}
	}

	int checkPreset(int preset) throws Fail {
		if (preset < 0 || preset >= PRESETS) {
			throw new Fail(11, "Index out of bounds: preset " + preset);
		}
		return preset;
	}

	// ---- presets ------------------------------------------------------------------------------

	/** Preset as the script's grip configuration text: ['tag',v0,...,v7]. */
	String gripcfgText(int preset) throws Fail {
		StringBuilder sb = new StringBuilder("['").append(presetTags[checkPreset(preset)]).append('\'');
		for (double v : presetValues[preset]) {
			sb.append(',').append(fmt(v));
		}
		return sb.append(']').toString();
	}

	/** Stores a preset sent as ['tag',v0,...,v7]; every used slot must lie in its schema range. */
	void setGripcfg(int preset, String text) throws Fail {
		checkPreset(preset);
		String t = text.trim();
		int close = t.indexOf("',");
		if (!t.startsWith("['") || !t.endsWith("]") || close < 0) {
			throw new Fail(22, "Syntax error: expected ['tag',v0,...,v" + (PRESET_SLOTS - 1) + "]");
		}
		String[] nums = t.substring(close + 2, t.length() - 1).split(",");
		if (nums.length != PRESET_SLOTS) {
			throw new Fail(10, "Invalid parameter: " + PRESET_SLOTS + " values expected, got " + nums.length);
		}
		double[] v = new double[PRESET_SLOTS];
		for (int i = 0; i < PRESET_SLOTS; i++) {
			v[i] = parse(nums[i]);
			if (i < presetRanges.length) {
				presetRanges[i].check(PARAM_DESCR[i], v[i]);
			}
		}
		presetTags[preset] = t.substring(2, close);
		presetValues[preset] = v;
	}

	// ---- JSON ---------------------------------------------------------------------------------

	/** The "device" block of a port item in /api/v2. */
	JsonObject deviceJson() throws Fail {
		JsonObject d = new JsonObject();
		d.addProperty("vendor", vendor);
		d.addProperty("model", model);
		d.addProperty("sn", sn);
		d.addProperty("tag", tag);
		d.addProperty("state", stateToken());
		d.addProperty("presets", PRESETS);
		JsonArray cmds = new JsonArray();
		for (String c : flex
				? new String[] {"enable", "disable", "home", "grip", "release", "flexgrip", "flexrelease", "visualize", "freedrive"}
				: new String[] {"enable", "disable", "home", "grip", "release", "visualize", "freedrive"}) {
			cmds.add(c);
		}
		d.add("commands", cmds);
		JsonArray items = new JsonArray();
		for (int i = 0; i < valueCount(); i++) {
			JsonObject it = new JsonObject();
			it.addProperty("descr", VALUE_DESCR[i]);
			it.addProperty("unit", VALUE_UNIT[i]);
			it.addProperty("value", value(i));
			items.add(it);
		}
		JsonObject values = new JsonObject();
		values.add("items", items);
		d.add("values", values);
		JsonObject grip = new JsonObject();
		grip.add("pos_mm", gripPos.json());
		grip.add("force_n", force.json());
		grip.add("speed_mms", speed.json());
		grip.add("acc_mms2", acc.json());
		JsonObject rel = new JsonObject();
		rel.add("pos_mm", releasePos.json());
		rel.add("speed_mms", speed.json());
		rel.add("acc_mms2", acc.json());
		JsonObject props = new JsonObject();
		props.add("grip", grip);
		props.add("release", rel);
		JsonObject profile = new JsonObject();
		profile.add("properties", props);
		d.add("profile", profile);
		d.addProperty("condition", condition());
		return d;
	}

	/** /api/v2/ports/{p}/presets/schema: one parameter per slot, the last slot unused. */
	JsonObject schemaJson() {
		JsonArray params = new JsonArray();
		for (int i = 0; i < PRESET_SLOTS; i++) {
			JsonObject p = new JsonObject();
			p.addProperty("id", i);
			if (i < presetRanges.length) {
				p.addProperty("descr", PARAM_DESCR[i]);
				p.addProperty("unit", PARAM_UNIT[i]);
				p.addProperty("type", "PT_NUMBER");
				p.add("properties", presetRanges[i].json());
			} else {
				p.addProperty("descr", "");
				p.addProperty("unit", "");
				p.addProperty("type", "PT_UNUSED");
				p.add("properties", new JsonObject());
			}
			params.add(p);
		}
		JsonObject o = new JsonObject();
		o.addProperty("total", PRESET_SLOTS);
		o.add("parameters", params);
		return o;
	}

	/** /api/v2/ports/{p}/presets/{i}: {"id","tag","values"}. */
	JsonObject presetJson(int preset) throws Fail {
		JsonObject o = new JsonObject();
		o.addProperty("id", checkPreset(preset));
		o.addProperty("tag", presetTags[preset]);
		JsonArray vals = new JsonArray();
		for (double v : presetValues[preset]) {
			vals.add(v);
		}
		o.add("values", vals);
		return o;
	}

	// ---- helpers ------------------------------------------------------------------------------

	static double round(double v) {
		return Math.round(v * 1000) / 1000.0;
	}

	/** Number as the text protocol writes it: plain decimal, or NaN / +INF / -INF. */
	static String fmt(double v) {
		if (Double.isNaN(v)) {
			return "NaN";
		}
		if (Double.isInfinite(v)) {
			return v > 0 ? "+INF" : "-INF";
		}
		String s = BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return s.indexOf('.') < 0 ? s + ".0" : s;
	}

	/** Parses a number sent by the script or the toolbar; a bad one fails with "Invalid parameter". */
	static double parse(String s) throws Fail {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			throw new Fail(10, "Invalid parameter: '" + s + "'");
		}
	}
}
