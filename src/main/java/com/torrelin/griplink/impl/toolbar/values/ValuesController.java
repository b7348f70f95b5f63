package com.torrelin.griplink.impl.toolbar.values;

import com.torrelin.griplink.impl.toolbar.model.DeviceV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

/**
 * Controller for managing the ValueItem table.
 *
 * <p>Responsibilities:</p>
 * <ul>
 * <li>Format and update table with ValueItem data</li>
 * <li>Detect changes to avoid unnecessary EDT work</li>
 * <li>Display consistent placeholders when no data available</li>
 * </ul>
 *
 * <p>This controller does NOT:</p>
 * <ul>
 * <li>Fetch data from daemon</li>
 * <li>Handle connection state</li>
 * <li>Start or stop timers</li>
 * <li>Modify geometry beyond content</li>
 * </ul>
 *
 * <p>All methods must be called on the EDT (they mutate Swing components).</p>
 */
public class ValuesController {

    private final DefaultTableModel tableModel;
    /**
     * A shallow copy of the last shown list. Items are shared with the caller, so an item changed
     * in place later compares equal to itself and triggers no refresh.
     */
    private List<DeviceV2.ValueItemV2> lastValues;

    /**
     * Create a new ValuesController.
     *
     * @param tableModel the table model to update
     */
    public ValuesController(DefaultTableModel tableModel) {
        this.tableModel = tableModel;
        this.lastValues = null;
    }

    /**
     * Update the table with new ValueItem data.
     *
     * <p>Only updates if values actually changed.</p>
     *
     * <p>Always shows exactly 8 rows:</p>
     * <ul>
     * <li>Rows 0 through items.size()-1: Current values</li>
     * <li>Rows items.size() through 7: Placeholders "n: -"</li>
     * </ul>
     *
     * @param items list of value items from device (may be null or empty)
     */
    public void updateValues(List<DeviceV2.ValueItemV2> items) {
        // Identical data skips the table rebuild and the row events it would fire.
        if (valuesUnchanged(items)) {
            return;
        }

        // The list is copied so the caller's later adds or removes don't alter what the next call
        // compares against.
        lastValues = copyList(items);
        refreshTable(items);
    }

    /**
     * Clear the table and show placeholders for all rows.
     *
     * @param message placeholder message (not shown; each row displays "n: -")
     */
    public void showPlaceholder(String message) {
        // lastValues is reset, so the next updateValues call redraws the values even when they
        // equal the ones shown before the placeholders.
        tableModel.setRowCount(0);
        lastValues = null;
        for (int i = 0; i < 8; i++) {
            // The message argument never appears in the rows; each row shows only its index and
            // "-".
            tableModel.addRow(new Object[]{i + ": -", ""});
        }
    }

    /**
     * Clear the table and show placeholders with default text.
     */
    public void showPlaceholder() {
        showPlaceholder("No data");
    }

    /**
     * Clear the table.
     *
     * <p>Removes all rows and resets change tracking.</p>
     */
    public void clear() {
        // Resetting lastValues forces the next update to redraw. updateValues(null) right after
        // this fills the table with placeholder rows.
        tableModel.setRowCount(0);
        lastValues = null;
    }

    /**
     * Check if values have changed since last update.
     *
     * <p>Compares by reference first, then field by field.</p>
     *
     * @param n new value list
     * @return true if values are the same (no update needed)
     */
    private boolean valuesUnchanged(List<DeviceV2.ValueItemV2> n) {
        // A null update always counts as changed, so it draws the eight placeholder rows even on a
        // fresh or cleared table.
        if (lastValues == n && n != null) {
            return true;
        }
        if (lastValues == null || n == null) {
            return false;
        }
        if (lastValues.size() != n.size()) {
            return false;
        }

        // Deep comparison - check if any field differs
        for (int i = 0; i < lastValues.size(); i++) {
            DeviceV2.ValueItemV2 old = lastValues.get(i);
            DeviceV2.ValueItemV2 cur = n.get(i);

            // Only descr, value and unit are compared, with equals. An Integer 1 and a Double 1.0
            // differ and cause a redraw.
            if (!eq(old.descr, cur.descr)) return false;
            if (!eq(old.value, cur.value)) return false;
            if (!eq(old.unit, cur.unit)) return false;
        }
        return true;
    }

    /**
     * Refresh the table with current values.
     *
     * <p>Always creates exactly 8 rows:</p>
     * <ul>
     * <li>Rows 0 through v.size()-1: Current values from list</li>
     * <li>Rows v.size() through 7: Placeholders "n: -"</li>
     * </ul>
     *
     * @param v list of value items
     */
    private void refreshTable(List<DeviceV2.ValueItemV2> v) {
        // Items past index 7 are never shown, though they still take part in the change check.
        tableModel.setRowCount(0);

        // Always create exactly 8 rows
        for (int i = 0; i < 8; i++) {
            String idxStr;

            if (v != null && i < v.size()) {
                // Row has current data
                DeviceV2.ValueItemV2 value = v.get(i);

                // Format: "0: Temperature: 25.5 °C"
                String desc = (value.descr != null) ? value.descr : "Value";
                String valStr = formatValue(value.value, value.unit);
                // Example: index 2, descr "Force", value 12.5, unit "N" gives "2: Force: 12.5 N".
                idxStr = i + ": " + desc + ": " + valStr;

            } else {
                // Row is placeholder (list is smaller than 8)
                idxStr = i + ": -";
            }
            // The second column is always an empty string.
            tableModel.addRow(new Object[]{idxStr, ""});
        }
    }

    /**
     * Format a numeric value and unit for display.
     *
     * <p>Examples:</p>
     * <ul>
     * <li>formatValue(25.6789, "°C") → "25.679 °C"</li>
     * <li>formatValue(100.0, "mm") → "100 mm"</li>
     * <li>formatValue(3.14159, null) → "3.142"</li>
     * <li>formatValue(null, "V") → "-"</li>
     * </ul>
     *
     * @param val the numeric value (may be null)
     * @param unit the unit string (may be null or empty)
     * @return formatted string "value unit" or "-" if no value
     */
    private String formatValue(Number val, String unit) {
        if (val == null) {
            return "-";
        }

        // Format number to 3 decimal places, trim trailing zeros
        double numVal = val.doubleValue();
        // Locale.US guarantees a '.' separator, which the trimming regex depends on. "100.000"
        // becomes "100" and "25.500" becomes "25.5". Small negatives such as -0.0001 format as
        // "-0.000" and end as "-0".
        String valStr = String.format(Locale.US, "%.3f", numVal)
                .replaceAll("\\.?0+$", "");

        // Append unit if present
        if (unit == null || unit.trim().isEmpty()) {
            // A blank unit is dropped. A non-blank unit is appended untrimmed.
            return valStr;
        }

        return valStr + " " + unit;
    }

    /**
     * Create a defensive copy of the values list.
     *
     * @param src source list
     * @return copy of the list
     */
    private List<DeviceV2.ValueItemV2> copyList(List<DeviceV2.ValueItemV2> src) {
        // Null stays null; a null update is never seen as unchanged.
        if (src == null) {
            return null;
        }
        return new ArrayList<DeviceV2.ValueItemV2>(src);
    }

    /**
     * Null-safe equality check.
     *
     * @param a first object
     * @param b second object
     * @return true if both are null or equal
     */
    private static boolean eq(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

}
