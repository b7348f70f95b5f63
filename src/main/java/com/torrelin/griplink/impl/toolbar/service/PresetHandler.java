package com.torrelin.griplink.impl.toolbar.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;
import com.torrelin.griplink.impl.toolbar.model.PresetValuesV2;

import java.util.ArrayList;
import java.util.List;

/**
 * Centralized handler for preset-related API operations and table construction. Provides utility
 * methods for schema/values parsing, table data extraction, and combo item creation.
 */
public final class PresetHandler {

  /**
   * serializeNulls only changes output when writing JSON; parsing here is unaffected by it.
   */
  private static final Gson gson =
      new GsonBuilder().serializeNulls().create();

  private PresetHandler() {
    // Prevent instantiation
  }

  /**
   * Parses PresetSchema JSON string to object.
   *
   * @param schemaJson Raw JSON string from API
   * @return PresetSchema object
   * @throws Exception if JSON parsing fails
   */
  public static PresetSchemaV2 parseSchema(String schemaJson) throws Exception {
    // Null or blank input returns null rather than throwing, so callers must check for null.
    if (schemaJson == null || schemaJson.trim().isEmpty()) {
      return null;
    }

    try {
      return gson.fromJson(schemaJson, PresetSchemaV2.class);
    } catch (Exception e) {
      GriplinkLog.error("[PRESET-API] Error parsing schema: " + e.getMessage());
      // The parse failure is logged and then rethrown unchanged.
      throw e;
    }
  }

  /**
   * Parses PresetValues JSON string to object.
   *
   * @param valuesJson Raw JSON string from API
   * @return PresetValues object
   * @throws Exception if JSON parsing fails
   */
  public static PresetValuesV2 parseValues(String valuesJson) throws Exception {
    if (valuesJson == null || valuesJson.trim().isEmpty()) {
      return null;
    }

    try {
      return gson.fromJson(valuesJson, PresetValuesV2.class);
    } catch (Exception e) {
      GriplinkLog.error("[PRESET-API] Error parsing values: " + e.getMessage());
      throw e;
    }
  }

  /**
   * Extracts table data from schema and values objects. Returns filtered data containing only
   * visible parameters with proper value resolution.
   *
   * @param schema PresetSchema containing parameter definitions
   * @param values PresetValues containing current parameter values
   * @return 2D array for DefaultTableModel with columns [Parameter, Value, Unit]
   */
  public static Object[][] extractTableData(PresetSchemaV2 schema, PresetValuesV2 values) {
    if (schema == null || values == null) {
      // Both the empty cases keep three columns so the result still fits the table model.
      return new Object[0][3];
    }

    List<PresetSchemaV2.Parameter> parameters = schema.getParameters();
    double[] valueArray = values.getValues();

    if (parameters == null || parameters.isEmpty() || valueArray == null) {
      return new Object[0][3];
    }

    // Count visible parameters first to size the array properly
    int visibleCount = 0;
    // The first pass sizes the array exactly. A row needs a non-null, visible parameter that also
    // has a value slot; five visible parameters with three values give three rows.
    for (int i = 0; i < parameters.size(); i++) {
      PresetSchemaV2.Parameter param = parameters.get(i);
      if (param != null && param.isVisible() && i < valueArray.length) {
        visibleCount++;
      }
    }

    Object[][] data = new Object[visibleCount][3];
    int rowIndex = 0;

    // Build table data from visible parameters only
    for (int i = 0; i < parameters.size() && rowIndex < visibleCount; i++) {
      PresetSchemaV2.Parameter param = parameters.get(i);
      if (param == null || !param.isVisible()) continue;

      if (i >= valueArray.length) {
        GriplinkLog.debug("[PRESET-API] No value at slot " + i);
        continue;
      }

      final double rawValue = valueArray[i];

      // Parameter name
      String name = param.getDescr();
      if (name == null || name.trim().isEmpty()) {
        // The fallback name uses the schema slot i, not the table row.
        name = "Param " + i;
      }
      data[rowIndex][0] = name;

      // Value and unit resolution
      String displayValue = PresetValueResolver.resolve(param, rawValue, i);
      final String unit = param.getUnit();

      // Split display value and unit
      if (unit != null && !unit.trim().isEmpty() && displayValue.endsWith(" " + unit)) {
        final String valueWithoutUnit =
            displayValue.substring(0, displayValue.length() - unit.length() - 1);
        data[rowIndex][1] = valueWithoutUnit;
        data[rowIndex][2] = unit;
      } else {
        // Non-standard format or special values ([INVALID], empty for unused)
        data[rowIndex][1] = displayValue;
        // A unit that is not a suffix of the text leaves the whole string in the value column.
        data[rowIndex][2] = "";
      }

      rowIndex++;
    }

    return data;
  }

  /**
   * Creates preset combo box items from PresetValues list.
   *
   * @param presetValues List of PresetValues objects
   * @return List of formatted combo box entries
   */
  public static List<String> createPresetComboItems(
      List<PresetValuesV2> presetValues) {
    final List<String> items = new ArrayList<>();
    if (presetValues != null) {
      for (final PresetValuesV2 pv : presetValues) {
        // A null tag is printed as "null", so id 3 gives "Preset 3: null".
        items.add("Preset " + pv.getId() + ": " + pv.getTag());
      }
    }
    return items;
  }
}
