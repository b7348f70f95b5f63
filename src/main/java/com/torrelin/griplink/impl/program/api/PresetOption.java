package com.torrelin.griplink.impl.program.api;

/**
 * PresetOption - Immutable data class for preset information
 *
 * Represents a gripping preset with index and optional tag from device API.
 */
public final class PresetOption {

    private final int presetIndex;    // 0-based preset index
    private final String displayName; // UI-friendly display name
    private final String tag;         // Optional tag from API (null if unavailable)

    /**
     * Create a preset option with tag
     *
     * @param index Preset index (0-based)
     * @param tag Optional tag from device API (null if unavailable)
     */
    public PresetOption(int index, String tag) {
        this.presetIndex = index;
        // An empty tag is stored as null, so "" and null both give a label like "Preset 3".
        this.tag = (tag != null && !tag.isEmpty()) ? tag : null;

        // Build display name
        StringBuilder sb = new StringBuilder();
        sb.append("Preset ").append(index);
        // Example: index 0 with tag "korp3" gives "Preset 0: korp3".
        if (this.tag != null) {
            sb.append(": ").append(this.tag);
        }
        this.displayName = sb.toString();
    }

    /**
     * Create a preset option without tag (fallback)
     *
     * @param index Preset index (0-based)
     */
    public PresetOption(int index) {
        this(index, null);
    }

    /**
     * Get preset index
     *
     * @return Preset index (0-based)
     */
    public int getPresetIndex() {
        return presetIndex;
    }

    /**
     * Get tag from device API
     *
     * @return Tag from device (null if unavailable)
     */
    public String getTag() {
        return tag;
    }

    /**
     * Get display name for UI
     *
     * @return UI-friendly display name (e.g., "Preset 0: korp3" or "Preset 0")
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Identity is the index alone; the tag and label are not compared.
        if (obj == null || getClass() != obj.getClass()) return false;
        PresetOption other = (PresetOption) obj;
        return presetIndex == other.presetIndex;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the index.
        return Integer.hashCode(presetIndex);
    }
}
