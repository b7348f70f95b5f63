/*
 * Converts a raw collection of command tokens into five fixed boolean capability flags, one per
 * supported command. The flags are set once by the factory and never change.
 */
package com.torrelin.griplink.impl.toolbar.state;

import java.util.Collection;

/**
 * Immutable command-set capability flags.
 */
public final class CapabilityCache
{
    public final boolean canGrip;
    public final boolean canFlexGrip;
    public final boolean canEnable;
    public final boolean canDisable;
    public final boolean canHome;

    private CapabilityCache(boolean canGrip, boolean canFlexGrip, boolean canEnable, boolean canDisable, boolean canHome)
    {
        this.canGrip = canGrip;
        this.canFlexGrip = canFlexGrip;
        this.canEnable = canEnable;
        this.canDisable = canDisable;
        this.canHome = canHome;
    }

    /** Build cache from a command set (lowercase tokens); null yields no capabilities. */
    public static CapabilityCache from(Collection cmds)
    {
        // A null collection gives the same result as an empty one: every flag is false.
        if (cmds == null) {
            return new CapabilityCache(false,false,false,false,false);
        }
        // Each token is an exact, case-sensitive match in lowercase. A set holding "Grip" leaves
        // canGrip false.
        boolean grip  = cmds.contains("grip");
        boolean flex  = cmds.contains("flexgrip");
        boolean en    = cmds.contains("enable");
        boolean dis   = cmds.contains("disable");
        boolean home  = cmds.contains("home");
        return new CapabilityCache(grip,flex,en,dis,home);
    }
}
