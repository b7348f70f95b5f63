package com.torrelin.griplink.impl.toolbar.state;

/**
 * Centralized configuration constants for UI behavior and HTTP polling.
 */
public final class UiConfig {
    // Private constructor to prevent instantiation
    private UiConfig() {
    }

    // UI and connectivity
    /** HTTP GET polling interval (ms). */
    public static final int POLL_PERIOD_MS = 100;
    /** Preset selection debounce delay (ms). */
    public static final int PRESET_DEBOUNCE_MS = 150;
    /** Rendering coalesce delay (ms). */
    public static final int RENDER_COALESCE_MS = 0;

    // HTTP Timeouts
    /** HTTP connection timeout (ms). */
    public static final int HTTP_CONNECT_TIMEOUT_MS = 2000;
    /** HTTP read timeout (ms). */
    public static final int HTTP_READ_TIMEOUT_MS = 10000;
    /** Data freshness threshold (ms). */
    public static final int DATA_FRESHNESS_THRESHOLD_MS = 3000;

    // Debug Flags
    /** Enable UI diagnostic messages. */
    public static final boolean DEBUG_UI = Boolean.getBoolean("griplink.debug.ui");
    /** Enable command queue logs. */
    public static final boolean DEBUG_COMMANDS = Boolean.getBoolean("griplink.debug.commands");
    /** Enable API communication logs. */
    public static final boolean DEBUG_API = Boolean.getBoolean("griplink.debug.api");
    /**
     * Like the flags above, this is true only when the system property equals "true" (case
     * ignored). It is read once when the class initialises, so the property must be set before
     * UiConfig is first used.
     */
    public static final boolean DEBUG_PRESENTER = Boolean.getBoolean("griplink.debug.presenter");
}
