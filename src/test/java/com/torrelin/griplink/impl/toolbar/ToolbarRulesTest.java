/*
 * Checks the toolbar's rules that need no device or screen. StateHandler reduces a code and a
 * state text to an EffectiveState, and UIPolicy gates buttons and actions from a state and a
 * CapabilityCache. SliderQuantizationUtil steps slider values, and PresetValueResolver turns a raw
 * preset value into text by the parameter's type. Schemas and ranges are parsed from inline JSON
 * with Gson.
 */
package com.torrelin.griplink.impl.toolbar;

import static com.torrelin.griplink.impl.toolbar.state.EffectiveState.*;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.torrelin.griplink.impl.toolbar.model.ParameterRangeV2;
import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;
import com.torrelin.griplink.impl.toolbar.service.PresetValueResolver;
import com.torrelin.griplink.impl.toolbar.state.CapabilityCache;
import com.torrelin.griplink.impl.toolbar.state.EffectiveState;
import com.torrelin.griplink.impl.toolbar.state.StateHandler;
import com.torrelin.griplink.impl.toolbar.state.UIPolicy;
import com.torrelin.griplink.impl.toolbar.util.SliderQuantizationUtil;

import java.util.Arrays;

import javax.swing.JSlider;

import org.junit.Test;

/** The toolbar's pure rules: state reduction, gating, slider quantisation, preset value texts. */
public class ToolbarRulesTest {

	private static final Gson GSON = new Gson();

	@Test
	public void stateStringsReduceToStatesAndTransportErrorsToInvalid() {
		StateHandler h = new StateHandler();
		assertEquals(DS_ENABLED, h.reduce(200, "DS_ENABLED"));
		// The text is trimmed and read without regard to case, and the DS_ prefix may be left out,
		// as no_part giving DS_NO_PART shows.
		assertEquals(DS_NO_PART, h.reduce(200, " no_part "));
		assertEquals(DS_FAULT, h.reduce(200, "ds_fault"));
		// A first argument of 0 gives DS_INVALID whatever the text; blank and unknown texts do
		// too.
		assertEquals(DS_INVALID, h.reduce(0, "DS_HOLDING"));
		assertEquals(DS_INVALID, h.reduce(200, " "));
		assertEquals(DS_INVALID, h.reduce(200, "DS_PARKED"));
	}

	@Test
	public void buttonsAndActionsFollowStateAndCapabilities() {
		// All five capabilities are given, so only the state decides.
		CapabilityCache all = CapabilityCache.from(Arrays.asList("enable", "disable", "home", "grip", "flexgrip"));
		// enable disable home | preset actions, parameter actions | values shown
		assertEquals("ffT|ff|T", policy(DS_NOT_INITIALIZED, all));
		assertEquals("TfT|TT|T", policy(DS_DISABLED, all));
		for (EffectiveState s : new EffectiveState[] { DS_ENABLED, DS_RELEASED, DS_NO_PART, DS_HOLDING, DS_OPERATING }) {
			assertEquals(s.name(), "fTT|TT|T", policy(s, all));
		}
		assertEquals("fTf|ff|T", policy(DS_FAULT, all));
		// INVALID and NOT_CONNECTED turn everything off, values included.
		assertEquals("fff|ff|f", policy(DS_INVALID, all));
		assertEquals("fff|ff|f", policy(DS_NOT_CONNECTED, all));
		// With only grip, all three buttons are off even in ENABLED, preset actions stay on and
		// parameter actions are off.
		assertEquals("fff|Tf|T", policy(DS_ENABLED, CapabilityCache.from(Arrays.asList("grip"))));
	}

	@Test
	public void sliderPositionsMapToSteppedValuesAndBack() {
		// 7.3 snaps to the nearest 0.5, giving 7.5; 250 lies above the range and is clamped to
		// 100.
		assertEquals(7.5, SliderQuantizationUtil.quantizeToStep(7.3, 0, 100, 0.5), 0);
		assertEquals(0.3, SliderQuantizationUtil.quantizeToStep(0.31, 0, 1, 0.1), 0);
		assertEquals(100, SliderQuantizationUtil.quantizeToStep(250, 0, 100, 1), 0);
		// 37.3 snaps to 37.5, which with a step of 0.5 becomes slider position 3750.
		assertEquals(3750, SliderQuantizationUtil.sliderPosFromReal(0, 100, 0.5, 37.3));
		JSlider slider = new JSlider();
		SliderQuantizationUtil.configureSliderWithRange(slider,
				GSON.fromJson("{\"min\":14,\"max\":140,\"step\":1,\"default\":70}", ParameterRangeV2.class));
		// The slider is set up from the range, and its default of 70 reads back as the stepped
		// value 70.
		assertEquals(70, SliderQuantizationUtil.scaleSliderToSteppedRange(slider, 14, 140, 1), 0);
	}

	@Test
	public void presetValuesReadByParameterType() {
		assertEquals("2.5 mm", resolve("{\"type\":\"PT_NUMBER\",\"unit\":\"mm\",\"properties\":{\"min\":0,\"max\":10}}", 2.50));
		String list = "{\"type\":\"PT_LIST\",\"properties\":{\"items\":[\"soft\",\"hard\"],\"itemcount\":%d}}";
		assertEquals("hard", resolve(String.format(list, 2), 1));
		// Index 2 lies past the two items, and an itemcount of 3 does not make it valid.
		assertEquals("[INVALID]", resolve(String.format(list, 2), 2));
		assertEquals("[INVALID]", resolve(String.format(list, 3), 2));
		assertEquals("", resolve("{\"type\":\"PT_UNUSED\"}", 5));
	}

	private static String policy(EffectiveState s, CapabilityCache caps) {
		UIPolicy p = UIPolicy.from(s, caps);
		// Values count as shown only when valuesOn, showValue and showCond all hold.
		return tf(p.enableOn) + tf(p.disableOn) + tf(p.homeOn) + "|" + tf(p.allowActionsOnPresets)
				+ tf(p.allowActionsOnParameters) + "|" + tf(p.valuesOn && p.showValue && p.showCond);
	}

	private static String tf(boolean b) {
		return b ? "T" : "f";
	}

	private static String resolve(String parameterJson, double raw) {
		return PresetValueResolver.resolve(GSON.fromJson(parameterJson, PresetSchemaV2.Parameter.class), raw, 0);
	}
}
