package com.torrelin.griplink.impl.toolbar.service;

import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Resolves raw preset parameter values to display format based on parameter type.
 *
 * <p>Handles three parameter types:
 * <ul>
 *   <li>PT_NUMBER: Numeric values with units and range validation</li>
 *   <li>PT_LIST: Index-based lookup into items array</li>
 *   <li>PT_UNUSED: Empty representation</li>
 * </ul>
 *
 * <p>Gracefully handles invalid values by returning placeholder strings and logging warnings.
 */
public class PresetValueResolver {

    private static final String INVALID_MARKER = "[INVALID]";
    /**
     * Up to six fraction digits with trailing zeros dropped: 3.0 becomes "3" and 0.1234567 becomes
     * "0.123457".
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.######");

    /**
     * Resolves raw value to display string based on parameter definition.
     *
     * @param parameter  The parameter schema containing type and properties
     * @param rawValue   The raw numeric value from API
     * @param slotIndex  For error logging
     * @return Formatted display string
     */
    public static String resolve(PresetSchemaV2.Parameter parameter, double rawValue, int slotIndex) {
        if (parameter == null) {
            logWarning(slotIndex, null, "Null parameter schema");
            // Without a schema the number is shown bare, with no unit.
            return formatNumber(rawValue, "");
        }

        PresetSchemaV2.ParameterType type = parameter.getType();

        switch (type) {
            case PT_LIST:
                return resolveListValue(parameter, rawValue, slotIndex);

            case PT_NUMBER:
                return resolveNumericValue(parameter, rawValue, slotIndex);

            case PT_UNUSED:
                // The empty string goes into the value column with an empty unit.
                return "";

            default:
                logWarning(slotIndex, parameter, "Unknown parameter type: " + type);
                return INVALID_MARKER;
        }
    }

    /**
     * Resolves list-type value using index lookup.
     *
     * <p>The index is checked against properties.itemcount first; since the items array
     * may be shorter than itemcount, indices beyond the items array are reported as invalid.
     */
    private static String resolveListValue(PresetSchemaV2.Parameter parameter, double rawValue, int slotIndex) {
        PresetSchemaV2.Properties props = parameter.getProperties();
        List<String> items = props.getItems();
        int itemcount = props.getItemCount();
        // The raw value is rounded to the nearest index: 2.6 gives 3, 2.4 gives 2, and -0.5 gives
        // 0.
        int index = (int) Math.round(rawValue);

        // Validate against itemcount
        if (!props.isValidListIndex(index)) {
            logWarning(slotIndex, parameter,
                    String.format("List index %d out of range [0, %d) for value %.1f",
                            index, itemcount, rawValue));
            return INVALID_MARKER;
        }

        // Safety check: if index valid by itemcount but items array too small
        if (index >= items.size()) {
            logWarning(slotIndex, parameter,
                    String.format("List index %d valid by itemcount but items.size()=%d (API schema mismatch)",
                            index, items.size()));
            return INVALID_MARKER;
        }

        return items.get(index);
    }

    /**
     * Resolves numeric value with range validation.
     */
    private static String resolveNumericValue(PresetSchemaV2.Parameter parameter, double rawValue, int slotIndex) {
        PresetSchemaV2.Properties props = parameter.getProperties();

        double min = props.getMin();
        double max = props.getMax();

        // Warn if out of range but still display
        if (rawValue < min || rawValue > max) {
            logWarning(slotIndex, parameter,
                    String.format("Value %.2f out of range [%.2f, %.2f]", rawValue, min, max));
        }

        return formatNumber(rawValue, parameter.getUnit());
    }

    /**
     * Formats numeric value with unit string.
     * Removes trailing zeros, appends unit with space.
     */
    private static String formatNumber(double value, String unit) {
        String formatted = NUMBER_FORMAT.format(value);
        // The single space before the unit is the separator PresetHandler relies on when it splits
        // the value from the unit.
        if (unit != null && !unit.isEmpty()) {
            return formatted + " " + unit;
        }
        return formatted;
    }

    /**
     * Gets default value for a parameter from schema.
     */
    public static double getDefaultValue(PresetSchemaV2.Parameter parameter) {
        // A null parameter yields 0.0.
        if (parameter == null) return 0.0;
        return parameter.getProperties().getDefaultValue();
    }

    /**
     * Logs warning with slot context via GriplinkLog.debug.
     */
    private static void logWarning(int slotIndex, PresetSchemaV2.Parameter parameter, String message) {
        String paramInfo = parameter != null ?
                String.format("id=%d, descr='%s'", parameter.getId(), parameter.getDescr()) : "null";
        // Warnings are logged at debug level, not as errors.
        GriplinkLog.debug(String.format("[PresetValueResolver] WARNING at slot %d (%s): %s", slotIndex, paramInfo, message));
    }
}
