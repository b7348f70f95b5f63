package com.torrelin.griplink.impl.toolbar.state;

/**
 * Snapshot of state consumed by the UI.
 */
public final class UISnapshot
{
    /**
     * All fields start null; nothing here ties them to the same device or moment.
     */
    public EffectiveState state;        // effective device state
    public CapabilityCache caps;        // command-set capabilities
    public DeviceIdentity id;           // SN/VID/PID of current device
    public BottomLineModel bottom;      // last-known values + stateLabel
}
