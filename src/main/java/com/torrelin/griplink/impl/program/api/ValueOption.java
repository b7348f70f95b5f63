package com.torrelin.griplink.impl.program.api;

/**
 * Represents a value index option for grip commands.
 *
 * Display Format:
 * - With metadata: "Index 1: Weight (kg)"
 * - Without metadata: "Index 1"
 */
public final class ValueOption {
    /**
     * Equality and hashing use only valueIndex, so a simple option and an API option with the same
     * index are equal.
     */
    private final int valueIndex;
    private final String displayName;
    private final String description;
    private final String unit;
    private final Object currentValue;

    /**
     * Creates a simple value option without metadata.
     *
     * @param valueIndex The 0-based value index
     */
    public ValueOption(int valueIndex) {
        // Display text is e.g. "Index 3". Description, unit and value stay null.
        this(valueIndex, String.format("Index %d", valueIndex), null, null, null);
    }

    /**
     * Creates a simple value option with custom display name.
     *
     * @param valueIndex The 0-based value index
     * @param displayName Custom display name
     */
    public ValueOption(int valueIndex, String displayName) {
        // The display name is used verbatim. Unit stays null here, unlike the metadata
        // constructor, so getUnit() can return null.
        this(valueIndex, displayName, null, null, null);
    }

    /**
     * Creates a value option with full metadata from API.
     *
     * @param valueIndex The 0-based value index
     * @param description Value description from API (e.g., "Force", "Weight")
     * @param unit Value unit from API (e.g., "N", "kg")
     * @param currentValue Current value snapshot from API
     */
    public ValueOption(int valueIndex, String description, String unit, Object currentValue) {
        this.valueIndex = valueIndex;
        this.description = description;
        // Only this constructor turns a null unit into "".
        this.unit = unit != null ? unit : "";
        this.currentValue = currentValue;

        // Build display name from metadata
        StringBuilder sb = new StringBuilder();
        sb.append("Index ").append(valueIndex);

        // The unit appears only together with a description. For index 2: ("Weight","kg") gives
        // "Index 2: Weight (kg)", ("Weight","") gives "Index 2: Weight", and ("","kg") gives
        // "Index 2".
        if (description != null && !description.isEmpty()) {
            sb.append(": ").append(description);
            // Only add unit if it's not empty (don't add parentheses for empty units)
            if (this.unit != null && !this.unit.isEmpty()) {
                sb.append(" (").append(this.unit).append(")");
            }
        }

        this.displayName = sb.toString();
    }

    /**
     * Private constructor used by the simple-option constructors.
     */
    private ValueOption(int valueIndex, String displayName, String description, String unit, Object currentValue) {
        this.valueIndex = valueIndex;
        this.displayName = displayName;
        this.description = description;
        this.unit = unit;
        this.currentValue = currentValue;
    }

    /**
     * Gets the value index (0-based).
     */
    public int getValueIndex() {
        return valueIndex;
    }

    /**
     * Gets the display name for UI presentation.
     * Example: "Index 1: Weight (kg)" or "Index 1"
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the value description from API metadata.
     * May be null or empty for simple value options.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the value unit from API metadata.
     * May be null or empty for simple value options.
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Gets the current value snapshot from API.
     * May be null for simple value options or if retrieval failed.
     */
    public Object getCurrentValue() {
        return currentValue;
    }

    /**
     * Checks if this value option has metadata from API.
     */
    public boolean hasValueInfo() {
        // False for both simple constructors and for API items with an empty descr.
        return description != null && !description.isEmpty();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ValueOption that = (ValueOption) obj;
        // Matches hashCode, which also uses only the index.
        return valueIndex == that.valueIndex;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(valueIndex);
    }

    /**
     * Returns detailed debug string for logging.
     */
    public String toDebugString() {
        return String.format("ValueOption[index=%d, display='%s', descr='%s', unit='%s', value=%s]",
                valueIndex, displayName, description, unit, currentValue);
    }
}
