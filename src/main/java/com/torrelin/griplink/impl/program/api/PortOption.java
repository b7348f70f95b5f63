package com.torrelin.griplink.impl.program.api;

/**
 * PortOption - Immutable data class for port information
 *
 */
public final class PortOption {

    private final int portId;
    private final String displayName;     // "Port 0: K72-3 - GRIP1"
    private final String deviceModel;     // "K72-3"
    private final String deviceTag;       // "GRIP1"
    private final String deviceState;     // "READY", "DISABLED", etc.

    /**
     * Create a simple port option with default label
     *
     * @param portId Port ID (0-31)
     */
    public PortOption(int portId) {
        // The same label format PortDirectory uses as its fallback, e.g. "Port 5".
        this(portId, String.format("Port %d", portId), null, null, null);
    }

    /**
     * Create a port option with custom display name
     *
     * @param portId Port ID (0-31)
     * @param displayName UI-friendly display name
     */
    public PortOption(int portId, String displayName) {
        this(portId, displayName, null, null, null);
    }

    /**
     * Create a port option with full device information
     *
     * @param portId Port ID (0-31)
     * @param displayName UI-friendly display name
     * @param deviceModel Optional device model (e.g., "K72-3")
     * @param deviceTag Optional device tag (e.g., "GRIP1")
     * @param deviceState Optional device state (e.g., "READY", "OPEN", "CLOSED")
     */
    public PortOption(int portId, String displayName, String deviceModel, String deviceTag, String deviceState) {
        this.portId = portId;
        this.displayName = displayName;
        this.deviceModel = deviceModel;
        this.deviceTag = deviceTag;
        this.deviceState = deviceState;
    }

    /**
     * Get port ID
     *
     * @return Port ID (0-31)
     */
    public int getPortId() {
        return portId;
    }

    /**
     * Get display name for UI
     *
     * @return UI-friendly display name (e.g., "Port 0: K72-3 - GRIP1")
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get device model
     *
     * @return Device model (e.g., "K72-3") or null if unknown
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Get device tag
     *
     * @return Device tag (e.g., "GRIP1") or null if not set
     */
    public String getDeviceTag() {
        return deviceTag;
    }

    /**
     * Get device state
     *
     * @return Device state (e.g., "READY", "OPEN", "CLOSED") or null if unknown
     */
    public String getDeviceState() {
        return deviceState;
    }


    /**
     * Check if device information is available
     *
     * @return true if device model is not null/empty
     */
    public boolean hasDeviceInfo() {
        // Tag and state alone do not count as device info.
        return deviceModel != null && !deviceModel.isEmpty();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the port ID only, so a plain option and an enriched option for the same
        // port are equal. Combo selection survives reloads that change the label.
        if (this == o) return true;
        if (!(o instanceof PortOption)) return false;
        PortOption that = (PortOption) o;
        return portId == that.portId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also ignores everything but the port ID.
        return portId;
    }
}
