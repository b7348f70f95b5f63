package com.torrelin.griplink.impl.toolbar.state;

import java.util.Locale;

public final class StateHandler
{
    /**
     * Reduce effective state:
     * - HTTP != 200          => DS_INVALID
     * - null or blank string => DS_INVALID
     * - unknown token        => DS_INVALID
     * - Else the matching enum value
     *
     * Accepts either "ENABLED" or "DS_ENABLED" (case-insensitive) and
     * normalizes to enum name "DS_ENABLED".
     */
    public EffectiveState reduce(int lastHttpCodeApiV2, String dsString)
    {
        // Any status other than 200 wins over the state string.
        if (lastHttpCodeApiV2 != 200) return EffectiveState.DS_INVALID;

        if (dsString == null) return EffectiveState.DS_INVALID;

        String norm = dsString.trim();
        if (norm.isEmpty()) return EffectiveState.DS_INVALID;

        // Upper + normalize to DS_* form
        norm = norm.toUpperCase(Locale.ROOT);
        // The prefix is added only when missing, so "enabled", "ds_enabled" and " DS_ENABLED " all
        // reach DS_ENABLED.
        if (!norm.startsWith("DS_")) {
            norm = "DS_" + norm; // e.g. "ENABLED" -> "DS_ENABLED"
        }
        // Collapse a doubled prefix on the fault token
        if ("DS_DS_FAULT".equals(norm)) {
            norm = "DS_FAULT";
        }

        // Explicitly accept the fault state before enum mapping
        if ("DS_FAULT".equals(norm)) {
            return EffectiveState.DS_FAULT;
        }

        // Try normal canonical mapping
        try {
            // valueOf needs an exact name; inner spaces or hyphens, e.g. "not connected", give
            // DS_INVALID.
            return EffectiveState.valueOf(norm);
        }
        catch (IllegalArgumentException ignore) {
            // Unknown/unsupported token: INVALID
            return EffectiveState.DS_INVALID;
        }
    }
}
