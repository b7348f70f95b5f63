package com.torrelin.griplink.impl.toolbar.commands;

import com.torrelin.griplink.impl.toolbar.model.ParameterRangeV2;
import com.torrelin.griplink.impl.toolbar.model.ProfileLimitsAdapter;
import com.torrelin.griplink.impl.toolbar.model.ProfilePropertiesV2;
import com.torrelin.griplink.impl.toolbar.state.CapabilityCache;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

/**
 * Builds the parameters of the toolbar's grip/release commands. Sending is left to the presenter.
 * Parameter order follows the GL_FLEXGRIP/GL_FLEXRELEASE script functions.
 */
public final class CommandExecutor {

	/** Index of the PGRIP (parameters) tab; IGRIP (presets) is tab 0. */
	private static final int TAB_PARAMETERS = 1;

	/**
	 * Maps a slider position to a value of the given range.
	 */
	public interface SliderScaleFunction {
		double scale(JSlider slider, double min, double max, double step);
	}

	private CommandExecutor() {
	}

	/**
	 * True: grip/release with a preset (IGRIP tab). False: flexgrip/flexrelease from the PGRIP
	 * sliders. Outside these two tabs the mode the device offers is used, presets first.
	 */
	public static boolean shouldUsePresetMode(JTabbedPane tabs, CapabilityCache caps) {
		int idx = (tabs != null) ? tabs.getSelectedIndex() : 0;
		if (idx == 0) return true;
		if (idx == TAB_PARAMETERS) return false;
		return caps == null || caps.canGrip || !caps.canFlexGrip;
	}

	public static Map<String, Object> buildPresetParams(Integer presetIdx) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("preset", presetIdx != null ? presetIdx : Integer.valueOf(0));
		return params;
	}

	/**
	 * position, force, speed, acceleration. With AUTO the speed slider stands at its minimum, so
	 * the speed sent is the range minimum.
	 */
	public static Map<String, Object> buildFlexGripParams(ProfileLimitsAdapter limits, JSlider position, JSlider force,
			JSlider speed, JCheckBox auto, SliderScaleFunction f) {
		ProfileLimitsAdapter l = (limits != null) ? limits : new ProfileLimitsAdapter((ProfilePropertiesV2) null);
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("position", scale(f, position, l.getGripPosition()));
		params.put("force", scale(f, force, l.getGripForce()));
		params.put("speed", speedValue(f, speed, auto, l.getGripSpeed()));
		params.put("acceleration", l.getGripAcceleration().getDefault());
		return params;
	}

	/**
	 * position, speed, acceleration; speed as in buildFlexGripParams.
	 */
	public static Map<String, Object> buildFlexReleaseParams(ProfileLimitsAdapter limits, JSlider position,
			JSlider speed, JCheckBox auto, SliderScaleFunction f) {
		ProfileLimitsAdapter l = (limits != null) ? limits : new ProfileLimitsAdapter((ProfilePropertiesV2) null);
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("position", scale(f, position, l.getReleasePosition()));
		params.put("speed", speedValue(f, speed, auto, l.getReleaseSpeed()));
		params.put("acceleration", l.getReleaseAcceleration().getDefault());
		return params;
	}

	private static double scale(SliderScaleFunction f, JSlider slider, ParameterRangeV2 r) {
		return f.scale(slider, r.getMin(), r.getMax(), r.getStep());
	}

	private static double speedValue(SliderScaleFunction f, JSlider slider, JCheckBox auto, ParameterRangeV2 r) {
		// A profile applied after AUTO was checked moves the disabled slider to the default, so
		// the minimum is taken from the range rather than from the slider.
		if (auto != null && auto.isSelected()) return r.getMin();
		return scale(f, slider, r);
	}
}
