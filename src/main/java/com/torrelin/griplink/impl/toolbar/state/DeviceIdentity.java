package com.torrelin.griplink.impl.toolbar.state;

/**
 * Device identity (SN/VID/PID); a change indicates a different device.
 */
public final class DeviceIdentity
{
    public final String sn;
    public final int vid;
    public final int pid;

    public DeviceIdentity(String sn, int vid, int pid)
    {
        this.sn = sn;
        this.vid = vid;
        this.pid = pid;
    }

    /** True if this identity differs from previous (or previous is null). */
    public boolean isChanged(DeviceIdentity prev)
    {
        if (prev == null) return true;
        // VID and PID are compared before the serial; any difference counts as a new device.
        if (this.vid != prev.vid) return true;
        if (this.pid != prev.pid) return true;
        // A null serial is treated as empty, so null and "" count as the same serial.
        String a = (sn == null) ? "" : sn;
        String b = (prev.sn == null) ? "" : prev.sn;
        return !a.equals(b);
    }

    @Override
    public String toString()
    {
        return String.format("DeviceIdentity(sn='%s', vid=%d, pid=%d)",
                (sn == null ? "null" : sn), vid, pid);
    }
}
