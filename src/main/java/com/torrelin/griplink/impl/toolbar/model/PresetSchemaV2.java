/*
 * Holds a preset parameter schema as Gson maps it from JSON: a list of parameters, each with an
 * id, description, unit, type and a properties block. The numeric range fields and the list fields
 * share that one properties class. Getters swap missing JSON fields for fallbacks (empty string,
 * empty list, PT_UNUSED, fixed numbers), so callers can read a partly filled schema without null
 * checks. Parameters are looked up by their position in the list.
 */
package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Preset schema V2: a list of parameter definitions and their total count.
 */
public class PresetSchemaV2 {

    /**
     * Kept as parsed; may be null when the JSON has no "parameters" key, which getParameters
     * covers.
     */
    @SerializedName("parameters")
    private List<Parameter> parameters;

    /**
     * Read as sent and never checked against the list size, so it can differ from
     * getParameters().size().
     */
    @SerializedName("total")
    private int total;

    public List<Parameter> getParameters() {
        // Returns the stored list itself, so changes made through it change this schema; when the
        // field is null it returns the shared immutable empty list instead.
        return parameters != null ? parameters : Collections.emptyList();
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Get parameter at specific slot index, or null if out of range
     */
    public Parameter getParameterAtSlot(int slotIndex) {
        // The slot is a list position, not a parameter id: with three parameters, slot 2 gives the
        // third one and slots 3 or -1 give null.
        List<Parameter> params = getParameters();
        if (slotIndex >= 0 && slotIndex < params.size()) {
            return params.get(slotIndex);
        }
        return null;
    }

    /**
     * Represents a single preset parameter from the schema
     */
    public static class Parameter {
        @SerializedName("id")
        private int id;

        @SerializedName("descr")
        private String descr;

        @SerializedName("unit")
        private String unit;

        /**
         * A missing "type" key leaves this null, and getType then reports it as PT_UNUSED.
         */
        @SerializedName("type")
        private ParameterType type;

        @SerializedName("properties")
        private Properties properties;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getDescr() {
            return descr != null ? descr : "";
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }

        public String getUnit() {
            return unit != null ? unit : "";
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public ParameterType getType() {
            return type != null ? type : ParameterType.PT_UNUSED;
        }

        public void setType(ParameterType type) {
            this.type = type;
        }

        public Properties getProperties() {
            // When no properties were parsed, each call builds a new Properties that is not
            // stored, so setters called on it are lost; its getters then give the numeric
            // fallbacks.
            return properties != null ? properties : new Properties();
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        /**
         * Check if this parameter is visible (not PT_UNUSED)
         */
        public boolean isVisible() {
            // Goes through getType, so a parameter with no type counts as hidden.
            return getType() != ParameterType.PT_UNUSED;
        }

        @Override
        public String toString() {
            // Prints the raw fields, so a missing description or type shows as null here even
            // though the getters give fallbacks.
            return String.format("Parameter[id=%d, descr='%s', type=%s]", id, descr, type);
        }
    }

    /**
     * Representation of parameter types
     */
    public enum ParameterType {
        @SerializedName("PT_NUMBER")
        PT_NUMBER,

        @SerializedName("PT_LIST")
        PT_LIST,

        @SerializedName("PT_UNUSED")
        PT_UNUSED
    }

    /**
     * Parameter properties: numeric range fields and list fields
     */
    public static class Properties {
        // Numeric properties
        @SerializedName("min")
        private Double min;

        /**
         * Boxed so that an absent key stays null and the getter can tell it apart from a real 0.
         */
        @SerializedName("max")
        private Double max;

        @SerializedName("step")
        private Double step;

        /**
         * Maps the JSON key "default", which is a Java keyword and cannot be a field name.
         */
        @SerializedName("default")
        private Double defaultValue;

        // List properties
        @SerializedName("items")
        private List<String> items;

        @SerializedName("itemcount")
        private Integer itemcount;

        // Number getters
        public double getMin() {
            return min != null ? min : 0.0;
        }

        public void setMin(Double min) {
            this.min = min;
        }

        public double getMax() {
            // Falls back to 100.0 when absent, so an empty Properties describes the range 0 to 100
            // in steps of 1 with default 0.
            return max != null ? max : 100.0;
        }

        public void setMax(Double max) {
            this.max = max;
        }

        public double getStep() {
            return step != null ? step : 1.0;
        }

        public void setStep(Double step) {
            this.step = step;
        }

        public double getDefaultValue() {
            return defaultValue != null ? defaultValue : 0.0;
        }

        public void setDefaultValue(Double defaultValue) {
            this.defaultValue = defaultValue;
        }

        // List getters
        public List<String> getItems() {
            return items != null ? items : Collections.emptyList();
        }

        public void setItems(List<String> items) {
            this.items = items;
        }

        public int getItemCount() {
            return itemcount != null ? itemcount : 0;
        }

        public void setItemCount(Integer itemcount) {
            this.itemcount = itemcount;
        }

        /**
         * Check if a list value index is valid
         */
        public boolean isValidListIndex(int index) {
            // Checks against the declared itemcount, not items.size(): with itemcount 3, indices 0
            // to 2 pass whatever the items list holds, and with no itemcount every index fails.
            int count = getItemCount();
            return index >= 0 && index < count;
        }
    }
}
