/*
 * Derives on/off flags for the toolbar buttons, section headings, bottom-line fields and
 * per-section actions from an effective state and a capability cache. A single factory call builds
 * a fresh policy object. In that object the state picks the gating pattern, and the capabilities
 * decide which of the allowed items actually light up. The heading flags presetsOn and
 * parametersOn follow canGrip and canFlexGrip in every state. enableOn can only be true in
 * DS_DISABLED.
 */
package com.torrelin.griplink.impl.toolbar.state;

/**
 * Action and UI gating by effective state.
 */
public final class UIPolicy
{
    // Buttons
    public boolean enableOn;
    public boolean disableOn;
    public boolean homeOn;

    // Headings
    public boolean presetsOn;     // "Presets with control share"
    public boolean parametersOn;  // "Parameters and Command Codes"
    public boolean valuesOn;      // "Values and Conditions with Limits"

    // Bottom line visibility
    public boolean showValue;
    public boolean showCond;

    // Action enablement per section
    public boolean allowActionsOnPresets;
    public boolean allowActionsOnParameters;
    public boolean allowActionsOnValues;      // always false (read-only)

    /**
     * The private constructor means instances only come from the factory, so every field has been
     * set by one switch branch.
     */
    private UIPolicy() {}

    /** Build policy from EffectiveState + CapabilityCache. */
    public static UIPolicy from(EffectiveState state, CapabilityCache caps)
    {
        // A new object is built on each call, so two policies from separate calls never share
        // fields.
        UIPolicy p = new UIPolicy();

        // Defensive defaults
        EffectiveState s = (state != null) ? state : EffectiveState.DS_INVALID;
        // A null cache makes every capability false. Every capability-gated flag then comes out
        // false, whatever the state.
        boolean canGrip     = (caps != null) && caps.canGrip;
        boolean canFlexGrip = (caps != null) && caps.canFlexGrip;
        boolean canEnable   = (caps != null) && caps.canEnable;
        boolean canDisable  = (caps != null) && caps.canDisable;
        boolean canHome     = (caps != null) && caps.canHome;

        // The state s is never null here, and all ten enum constants have their own case. Each
        // branch explicitly assigns all eleven fields, so a new field must be added to every
        // branch.
        switch (s)
        {
            // Gives exactly the same policy as DS_NOT_CONNECTED: no buttons, no values, only the
            // capability-gated headings.
            case DS_INVALID:
                // Action buttons off; only headings gated by caps; no values/conditions
                p.enableOn = false; p.disableOn = false; p.homeOn = false;
                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = false;

                p.showValue = false;
                p.showCond = false;

                p.allowActionsOnPresets = false;
                p.allowActionsOnParameters = false;
                p.allowActionsOnValues = false;
                break;

            case DS_NOT_CONNECTED:
                // Everything off except headings gated by caps
                p.enableOn = false; p.disableOn = false; p.homeOn = false;
                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = false;

                p.showValue = false;
                p.showCond = false;

                p.allowActionsOnPresets = false;
                p.allowActionsOnParameters = false;
                p.allowActionsOnValues = false;

                break;

            // Values and conditions are visible, but every section action stays locked. Home is
            // the only button, and only if canHome is set.
            case DS_NOT_INITIALIZED:
                // Values shown; only homing available, no section actions
                p.enableOn = false; p.disableOn = false; p.homeOn = canHome;
                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = true;

                p.showValue = true;
                p.showCond = true;

                p.allowActionsOnPresets = false;
                p.allowActionsOnParameters = false;
                p.allowActionsOnValues = false;
                break;

            case DS_DISABLED:
                // Enable and home available; section actions gated by caps
                p.enableOn = canEnable;
                p.disableOn = false;
                p.homeOn = canHome;

                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = true;

                p.showValue = true;
                p.showCond = true;

                // Section actions are allowed only in the operational states: DS_DISABLED,
                // DS_ENABLED, DS_RELEASED, DS_NO_PART, DS_HOLDING and DS_OPERATING.
                p.allowActionsOnPresets = canGrip;
                p.allowActionsOnParameters = canFlexGrip;
                p.allowActionsOnValues = false;
                break;

            case DS_ENABLED:
                // Disable and home available; section actions gated by caps
                p.enableOn = false;
                p.disableOn = canDisable;
                p.homeOn = canHome;

                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = true;

                p.showValue = true;
                p.showCond = true;

                p.allowActionsOnPresets = canGrip;
                p.allowActionsOnParameters = canFlexGrip;
                p.allowActionsOnValues = false;
                break;

            // This case has no statements and no break, so execution falls through into the
            // DS_NO_PART branch.
            case DS_RELEASED:
                // DS_NO_PART is handled like DS_RELEASED
            case DS_NO_PART:

                // Same gating as DS_ENABLED
                p.enableOn = false;
                p.disableOn = canDisable;
                p.homeOn = canHome;

                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = true;

                p.showValue = true;
                p.showCond = true;

                p.allowActionsOnPresets = canGrip;
                p.allowActionsOnParameters = canFlexGrip;
                p.allowActionsOnValues = false;
                break;

            // This branch duplicates the DS_ENABLED assignments line for line, so any change to
            // the enabled gating must be repeated here.
            case DS_HOLDING:
                // Same gating as DS_ENABLED
                p.enableOn = false;
                p.disableOn = canDisable;
                p.homeOn = canHome;

                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = true;

                p.showValue = true;
                p.showCond = true;

                p.allowActionsOnPresets = canGrip;
                p.allowActionsOnParameters = canFlexGrip;
                p.allowActionsOnValues = false;
                break;

            // This branch is also a copy of DS_ENABLED and must be kept in step with it and with
            // the DS_HOLDING and DS_RELEASED/DS_NO_PART branches.
            case DS_OPERATING:
                // Same gating as DS_ENABLED
                p.enableOn = false;
                p.disableOn = canDisable;
                p.homeOn = canHome;

                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = true;

                p.showValue = true;
                p.showCond = true;

                p.allowActionsOnPresets = canGrip;
                p.allowActionsOnParameters = canFlexGrip;
                p.allowActionsOnValues = false;
                break;

            // Home is forced off even when canHome is set, while disable still follows canDisable.
            // Values stay visible, so the fault can be read.
            case DS_FAULT:
                // Fault: only disable available; values shown, no section actions
                p.enableOn = false; p.disableOn = canDisable; p.homeOn = false;
                p.presetsOn = canGrip;
                p.parametersOn = canFlexGrip;
                p.valuesOn = true;

                p.showValue = true; p.showCond = true;

                p.allowActionsOnPresets = false;
                p.allowActionsOnParameters = false;
                p.allowActionsOnValues = false;
                break;

            // This branch is reached only if a constant is added to EffectiveState without a case
            // of its own. It then falls back to the DS_INVALID pattern.
            default:
                // Unknown: conservative minimal
                p.enableOn = false; p.disableOn = false; p.homeOn = false;
                p.presetsOn = canGrip; p.parametersOn = canFlexGrip; p.valuesOn = false;
                p.showValue = false; p.showCond = false;
                p.allowActionsOnPresets = false; p.allowActionsOnParameters = false; p.allowActionsOnValues = false;
        }

        // The returned flags reflect only the inputs of this call. A later state change needs a
        // new call to this method.
        return p;
    }
}
