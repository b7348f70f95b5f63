package com.torrelin.griplink.impl.toolbar.util;

import com.torrelin.griplink.impl.toolbar.model.ParameterRangeV2;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JSlider;

/**
 * Utility for quantizing JSlider values to ParameterRange steps.
 *
 * <p>Converts between slider positions (0-10000) and real parameter values
 * (min/max/step) with proper clamping and decimal rounding.</p>
 *
 * <p>Example usage:</p>
 * <code>
 * SliderQuantizationUtil.configureSliderWithRange(slider, range);
 * double value = SliderQuantizationUtil.scaleSliderToSteppedRange(slider, 0.0, 100.0, 0.5);
 * </code>
 */
public final class SliderQuantizationUtil {

    /** Slider position minimum (always 0) */
    private static final int SLIDER_MIN = 0;

    /** Slider position maximum (always 10000 for high resolution) */
    private static final int SLIDER_MAX = 10000;

    /** Maximum decimal precision to prevent floating-point artifacts */
    private static final int MAX_DECIMAL_PRECISION = 6;

    /** Major tick spacing for visual feedback */
    private static final int MAJOR_TICK_SPACING = 1000;

    /** Minor tick spacing for visual feedback */
    private static final int MINOR_TICK_SPACING = 500;

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private SliderQuantizationUtil() {
        // Utility class - prevent instantiation
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Clamp a value to the specified range.
     *
     * @param value value to clamp
     * @param min minimum value
     * @param max maximum value
     * @return clamped value
     * @throws IllegalArgumentException if min > max
     */
    public static double clamp(double value, double min, double max) {
        // NaN bounds fail this comparison and pass through; the result is then NaN.
        if (min > max) {
            throw new IllegalArgumentException(
                    "min (" + min + ") cannot be greater than max (" + max + ")");
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Calculate number of decimal places from a step value.
     * Uses BigDecimal for accurate decimal precision handling.
     * Capped at MAX_DECIMAL_PRECISION to prevent floating-point artifacts.
     *
     * @param step increment value
     * @return number of decimal places (0-6)
     */
    public static int decimalsFromStep(double step) {
        // Zero and negative steps give 0 decimals. A NaN step passes this test and reaches the
        // catch below.
        if (step <= 0.0) {
            return 0;
        }

        try {
            // Use BigDecimal for accurate decimal representation
            BigDecimal bd = new BigDecimal(step).stripTrailingZeros();
            // new BigDecimal(double) uses the exact binary value. 0.5 gives scale 1, but 0.1 has a
            // long binary expansion and is capped at 6. 100 strips to 1E+2 with scale -2, which
            // becomes 0.
            int scale = bd.scale();

            // Cap at MAX_DECIMAL_PRECISION and ensure non-negative
            return Math.max(0, Math.min(MAX_DECIMAL_PRECISION, scale));

        } catch (NumberFormatException e) {
            // Fallback for invalid input
            return 0;
        }
    }

    /**
     * Round a value to the specified number of decimal places.
     * Uses BigDecimal.setScale() with HALF_UP rounding.
     *
     * @param value value to round
     * @param decimals number of decimal places
     * @return rounded value
     */
    public static double roundDecimals(double value, int decimals) {
        if (decimals <= 0) {
            // rint rounds half to even, so 2.5 gives 2.0, unlike the HALF_UP rounding used for
            // decimals above 0.
            return Math.rint(value);
        }

        try {
            // NaN and infinities make BigDecimal throw NumberFormatException; rint returns them
            // unchanged.
            return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
        } catch (NumberFormatException e) {
            // Fallback for extreme values
            return Math.rint(value);
        }
    }

    /**
     * Quantize a raw value to the nearest step within [min, max].
     *
     * <p>Algorithm:</p>
     * <ol>
     * <li>Calculate number of steps from min</li>
     * <li>Round to nearest step boundary</li>
     * <li>Add back to min</li>
     * <li>Round decimals to prevent floating-point drift</li>
     * <li>Clamp to [min, max]</li>
     * </ol>
     *
     * @param raw raw value to quantize
     * @param min minimum allowed value
     * @param max maximum allowed value
     * @param step step size (0 for no quantization)
     * @return quantized value
     * @throws IllegalArgumentException if min > max
     */
    public static double quantizeToStep(double raw, double min, double max, double step) {
        if (min > max) {
            throw new IllegalArgumentException(
                    "min (" + min + ") cannot be greater than max (" + max + ")");
        }

        // No stepping - just clamp
        if (step <= 0.0) {
            // A step of 0 or below means a continuous value that is only clamped.
            return clamp(raw, min, max);
        }

        // Calculate number of steps from min and round to nearest
        double k = Math.round((raw - min) / step);
        // Example: min 0, step 0.5, raw 7.3 gives k = round(14.6) = 15, so 7.5. raw is not clamped
        // first, so k can fall past max, and the final clamp returns max itself. That is off the
        // step grid when (max - min) isn't a multiple of step: min 0, max 1, step 0.3, raw 5 gives
        // 1.0.
        double quantized = min + k * step;

        // Round decimals based on the resolution of step and min, since the grid is min + k * step
        int decimals = Math.max(decimalsFromStep(step), decimalsFromStep(Math.abs(min)));
        // Removes float drift from k * step, e.g. 3 * 0.1 = 0.30000000000000004 becomes 0.3 at 6
        // decimals.
        quantized = roundDecimals(quantized, decimals);

        // Final clamp (rounding might push outside bounds)
        return clamp(quantized, min, max);
    }

    /**
     * Map a slider position to a quantized real parameter value.
     *
     * <p>Linear interpolation from slider range [0, 10000] to parameter range [min, max],
     * then quantized to the specified step.</p>
     *
     * @param slider JSlider to read position from (can be null, defaults to 0)
     * @param min minimum parameter value
     * @param max maximum parameter value
     * @param step step size for quantization (0 for continuous)
     * @return quantized parameter value
     */
    public static double scaleSliderToSteppedRange(JSlider slider, double min, double max, double step) {
        // Get slider position (defensive: use 0 if slider is null)
        int sliderPosition = (slider != null) ? slider.getValue() : SLIDER_MIN;

        // Normalize to [0, 1]
        double t = sliderPosition / (double) SLIDER_MAX;

        // Linear interpolation to parameter range
        double raw = min + (max - min) * t;

        // Quantize to step
        return quantizeToStep(raw, min, max, step);
    }

    /**
     * Convert a real parameter value to slider position.
     *
     * <p>Inverse of {@link #scaleSliderToSteppedRange}. Quantizes the value and
     * maps it back to slider space [0, 10000].</p>
     *
     * @param min minimum parameter value
     * @param max maximum parameter value
     * @param step step size for quantization
     * @param value parameter value to convert
     * @return slider position [0, 10000]
     */
    public static int sliderPosFromReal(double min, double max, double step, double value) {
        // Guard against division by zero
        if (max <= min) {
            // Equal or inverted bounds give position 0. This branch returns before quantizeToStep,
            // so min > max never throws here.
            return SLIDER_MIN;
        }

        // Quantize value first
        double quantized = quantizeToStep(value, min, max, step);

        // Normalize to [0, 1]
        double t = (quantized - min) / (max - min);

        // Map to slider range and round to nearest integer
        int position = (int) Math.round(t * SLIDER_MAX);

        // Clamp to valid slider range
        return Math.max(SLIDER_MIN, Math.min(SLIDER_MAX, position));
    }

    /**
     * Configure a JSlider with a ParameterRange.
     *
     * <p>Sets up:</p>
     * <ul>
     * <li>Minimum: 0</li>
     * <li>Maximum: 10000 (high resolution)</li>
     * <li>Initial value: position for range default</li>
     * <li>Major tick spacing: 1000 (10 major divisions)</li>
     * <li>Minor tick spacing: 500 (20 total divisions)</li>
     * <li>Snap to ticks: disabled (we handle quantization)</li>
     * <li>Paint ticks: enabled</li>
     * <li>Paint labels: disabled (labels are drawn by UI component)</li>
     * </ul>
     *
     * @param slider JSlider to configure (must not be null)
     * @param range ParameterRangeV2 defining the parameter space (must not be null)
     * @throws IllegalArgumentException if slider or range is null
     */
    public static void configureSliderWithRange(JSlider slider, ParameterRangeV2 range) {
        // Validate inputs
        if (slider == null) {
            // Both checks run before the slider is touched, so a failed call leaves it unchanged.
            throw new IllegalArgumentException("Slider cannot be null");
        }
        if (range == null) {
            throw new IllegalArgumentException("Parameter range cannot be null");
        }

        // The range isn't checked here. An inverted or empty range puts the slider at 0 without an
        // exception.
        double min = range.getMin();
        double max = range.getMax();
        double step = range.getStep();
        double defaultValue = range.getDefault();

        // Set standard slider range
        slider.setMinimum(SLIDER_MIN);
        // Min and max are set before setValue so the new position is not clamped to the slider's
        // previous bounds.
        slider.setMaximum(SLIDER_MAX);

        // Calculate initial position from default value
        int defaultPos = sliderPosFromReal(min, max, step, defaultValue);
        // Example: range 0..100, step 0.5, default 37.3 quantizes to 37.5, giving position 3750.
        slider.setValue(defaultPos);

        // Configure ticks for visual feedback
        slider.setMajorTickSpacing(MAJOR_TICK_SPACING);
        slider.setMinorTickSpacing(MINOR_TICK_SPACING);
        // Positions between the 500-tick marks must stay reachable; step alignment comes from
        // quantizeToStep when the value is read.
        slider.setSnapToTicks(false);  // We handle quantization ourselves
        slider.setPaintTicks(true);
        slider.setPaintLabels(false);  // Labels drawn by UI component
    }

    /**
     * @deprecated Use {@link #scaleSliderToSteppedRange(JSlider, double, double, double)} instead.
     * This method ignores step quantization.
     *
     * <p>Map a slider position to a parameter range by linear scaling only
     * (no quantization or step alignment).</p>
     *
     * @param slider JSlider to read position from
     * @param min minimum parameter value
     * @param max maximum parameter value
     * @return scaled parameter value (not quantized)
     */
    @Deprecated
    public static double scaleSliderToRange(JSlider slider, double min, double max) {
        // The result can lie between steps, e.g. position 3733 on 0..100 gives 37.33.
        int position = (slider != null) ? slider.getValue() : SLIDER_MIN;
        double t = position / (double) SLIDER_MAX;
        return min + (max - min) * t;
    }

}
