package com.torrelin.griplink.impl.toolbar.state;

/**
 * Effective device state as used for UI gating.
 */
public enum EffectiveState {
    /**
     * StateHandler.reduce matches these names via valueOf; renaming a constant changes which
     * tokens parse.
     */
    DS_INVALID,
    DS_NOT_CONNECTED,
    DS_FAULT,
    DS_NOT_INITIALIZED,
    DS_DISABLED,
    DS_ENABLED,
    DS_RELEASED,
    DS_NO_PART,
    DS_HOLDING,
    DS_OPERATING
}
