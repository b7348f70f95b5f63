package com.torrelin.griplink.impl.program.templ;

import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;
import com.torrelin.griplink.impl.program.api.PortDirectory;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.api.PresetOption;

import java.util.List;

/**
 * Extended command contribution with multi-port support.
 *
 * Extends base command pattern to add structured port selection:
 * - Loads port information on panel open (async)
 * - Falls back to simple port indices when no device info is available
 * - Integrates with DataModel persistence
 */
public abstract class GriplinkProgramNodeCmdExtendedContribution extends GriplinkProgramNodeContribution {

    /**
     * Narrower view type than the base holds, giving access to cobAssignedPort and
     * cobAssignedPreset.
     */
    private final GriplinkProgramNodeCmdExtendedView view;

    public GriplinkProgramNodeCmdExtendedContribution(ProgramAPIProvider apiProvider,
                                                      GriplinkProgramNodeCmdExtendedView view,
                                                      DataModel model) {
        super(apiProvider, view, model);
        this.view = view;
    }

    @Override
    public void openView() {
        super.openView();
        
        // Without the combobox there is nothing to fill or restore, so loading is skipped
        // entirely.
        if (view == null || view.cobAssignedPort == null) {
            // Safety check: view not properly initialized
            return;
        }

        try {
            // Get daemon address from installation node
            GriplinkInstallationNodeContribution installNode = getInstallation();
            if (installNode == null) {
                // Log lifecycle error: installation node not available
                GriplinkLog.warn("[NODE][LIFECYCLE] " + getPrefix() + ": Installation node not available");
                return;
            }

            String daemonAddress = installNode.getDaemonAddress();
            boolean multiPortMode = installNode.getMultiPortMode();
            // Upper bound for stored port IDs: 32 in multi-port mode, otherwise 4.
            // restorePortSelection resets stored IDs at or above it.
            int portCount = multiPortMode ? 32 : 4;

            // Log: openView hook start
            GriplinkLog.debug("[" + getPrefix() + "] openView: Address=" + daemonAddress + ", multiPort=" + multiPortMode + ", ports=" + portCount);

            // Initialize with simple ports immediately
            List<PortOption> simplePorts = PortDirectory.getSimplePorts(multiPortMode);
            // The simple list is shown first so the combobox is usable and the selection
            // restorable before the device answers. It stays in place if the load fails.
            view.updatePortComboBox(simplePorts);
            
            // Immediately restore port selection from DataModel (visual sync)
            restorePortSelection(getPrefix(), portCount);

            // Only attempt async load if we have an address
            if (daemonAddress != null && !daemonAddress.isEmpty()) {
                // Capture view reference for inner class
                final GriplinkProgramNodeCmdExtendedView capturedView = view;
                final GriplinkProgramNodeCmdExtendedContribution capturedContribution = this;

                // portCount is captured by the callback; it keeps the mode read at open time, even
                // if the installation setting changes before the reply.
                PortDirectory.loadPortsFromDevice(daemonAddress, multiPortMode, new PortDirectory.PortLoadCallback() {
                    @Override
                    public void onPortsLoaded(List ports) {
                        // Log: callback invocation
                        GriplinkLog.debug("[" + capturedContribution.getPrefix() + "] Port load callback: " + (ports != null ? ports.size() : 0) + " ports");

                        // A failed or empty query keeps the simple list and its already restored
                        // selection.
                        if (capturedView == null || ports == null || ports.isEmpty()) {
                            // Keep simple ports if device query failed or view is null
                            return;
                        }

                        // Update combobox with detailed port info
                        capturedView.updatePortComboBox(ports);
                        
                        // Restore port selection from DataModel
                        capturedContribution.restorePortSelection(capturedContribution.getPrefix(), portCount);
                        
                         // Ensure preset loading is triggered after port loading completes
                         int currentPortId = capturedContribution.getAssignedPort(capturedContribution.getPrefix());
                         // -1 means no port, so no presets are loaded.
                         if (currentPortId >= 0) {
                             GriplinkLog.debug("[NODE][PRESET] " + capturedContribution.getPrefix() + ": Triggering preset load for port " + currentPortId);
                             
                             // Diagnostic logging: verify view and method before call
                             GriplinkLog.debug("[NODE][PRESET] " + capturedContribution.getPrefix() + ": Calling loadPresetsForSelectedPort on captured view:");
                             GriplinkLog.debug("[NODE][PRESET] " + capturedContribution.getPrefix() + ":   CapturedView: " + (capturedView != null ? capturedView.getClass().getSimpleName() + " @" + System.identityHashCode(capturedView) : "null"));
                             
                             capturedView.loadPresetsForSelectedPort(currentPortId);
                         }
                        
                        // Log: UI refresh completion
                        GriplinkLog.debug("[NODE][LIFECYCLE] " + capturedContribution.getPrefix() + ": UI updated with device info");
                    }
                });
            } else {
                // Log: no address available
                GriplinkLog.debug("[NODE][PORT] " + getPrefix() + ": No IP address, using simple ports only");
            }

        } catch (Exception e) {
            // Log lifecycle error with exception details
            GriplinkLog.error("[NODE][LIFECYCLE] " + getPrefix() + ": ERROR in openView: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Restores port selection from DataModel.
     * Extracted for reuse in both immediate restore and post-async restore.
     */
    protected void restorePortSelection(String prefix, int portCount) {
        // Rules: -1 clears the display; a matching portId is selected; an ID at or above portCount
        // is reset in the DataModel to -1; any other miss, including negatives other than -1,
        // clears only the display and keeps the stored value.
        if (view.cobAssignedPort == null || view.cobAssignedPort.getItemCount() == 0) {
            return;
        }

        // Restore saved port selection from DataModel
        int savedPortId = getAssignedPort(prefix);
        GriplinkLog.debug("[NODE][PORT] " + getPrefix() + ": Restoring port selection: savedPortId=" + savedPortId);
        
        // If no port is selected (-1), clear the selection
        if (savedPortId == -1) {
            GriplinkLog.debug("[NODE][PORT] " + getPrefix() + ": No port selected (savedPortId=-1), clearing combobox");
            view.cobAssignedPort.setSelectedIndex(-1);
            return;
        }
        
        // Otherwise, try to find and restore the selection
        for (int i = 0; i < view.cobAssignedPort.getItemCount(); i++) {
            Object item = view.cobAssignedPort.getItemAt(i);
            // Items that are not PortOption are skipped.
            if (item instanceof com.torrelin.griplink.impl.program.api.PortOption) {
                com.torrelin.griplink.impl.program.api.PortOption port =
                    (com.torrelin.griplink.impl.program.api.PortOption) item;
                if (port.getPortId() == savedPortId) {
                    view.cobAssignedPort.setSelectedIndex(i);
                    GriplinkLog.debug("[NODE][PORT] " + getPrefix() + ": Restored port selection to index " + i + " (Port " + savedPortId + ")");
                    return;
                }
            }
        }
        
        // Port not found in current list - might be outside selected range
        if (savedPortId >= portCount) {
            // Port is outside current mode range - reset to -1
            GriplinkLog.warn("[NODE][PORT] " + getPrefix() + ": Port " + savedPortId +
                " is not available (max: " + (portCount - 1) + "). Resetting to -1");
            // A persistent, undoable change made during restore. For example, with multi-port mode
            // off (portCount 4), a saved port 10 is reset to -1.
            setAssignedPort(prefix, -1);
            view.cobAssignedPort.setSelectedIndex(-1);  // Explicitly clear visual selection
            return;
        }
        
        // Port is within range but not found - clear selection
        GriplinkLog.warn("[NODE][PORT] " + getPrefix() + ": Port " + savedPortId + " not found in combobox. Clearing selection.");
        // The stored value is kept, so the selection can come back once the port appears in a
        // later list.
        view.cobAssignedPort.setSelectedIndex(-1);
    }

    @Override
    public void closeView() {
        super.closeView();
    }

    // === DataModel Access Methods ===

    /**
     * Gets the assigned port ID from the DataModel with parameterized prefix.
     * @param prefix Command name prefix
     * @return The assigned port ID or -1 if no port assigned
     */
    public int getAssignedPort(String prefix) {
        final String key = String.format("%sAssignedPort", prefix);
        // -1 when the key was never set.
        return Integer.valueOf(dataModel.get(key, -1));
    }

    /**
     * Sets the assigned port ID in the DataModel with parameterized prefix.
     * @param prefix Command name prefix
     * @param port The port ID to assign or -1 for no port
     */
    public void setAssignedPort(String prefix, final int port) {
        final String key = String.format("%sAssignedPort", prefix);
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, port);
            }
        });
    }

    /**
     * Gets the assigned preset index from the DataModel.
     * @param prefix Command name prefix
     * @return Preset index, or -1 if no preset selected
     */
    public int getAssignedPreset(String prefix) {
        final String key = String.format("%sAssignedPreset", prefix);
        return Integer.valueOf(dataModel.get(key, -1));
    }

    /**
     * Sets the assigned preset index in the DataModel.
     * @param prefix Command name prefix
     * @param preset Preset index, or -1 for no preset
     */
    public void setAssignedPreset(String prefix, final int preset) {
        final String key = String.format("%sAssignedPreset", prefix);
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, preset);
            }
        });
    }

    /**
     * Gets the WSTR Enabled state from the DataModel.
     * @param prefix Command name prefix
     * @return true if WSTR is enabled, false otherwise
     */
    public boolean getWstrEnabled(String prefix) {
        final String key = String.format("%sWstrEnabled", prefix);
        // Defaults to true when the key was never set.
        return Boolean.valueOf(dataModel.get(key, true)); // Default: true
    }

    /**
     * Sets the WSTR Enabled state in the DataModel.
     * @param prefix Command name prefix
     * @param enabled true to enable WSTR, false to disable
     */
    public void setWstrEnabled(String prefix, final boolean enabled) {
        final String key = String.format("%sWstrEnabled", prefix);
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, enabled);
            }
        });
    }

    /**
     * Gets the DO Block Enabled state from the DataModel.
     * @param prefix Command name prefix
     * @return true if DO blocking is enabled, false otherwise
     */
    public boolean getDoBlockEnabled(String prefix) {
        final String key = String.format("%sDoBlockEnabled", prefix);
        // Defaults to true when the key was never set.
        return Boolean.valueOf(dataModel.get(key, true)); // Default: true
    }

    /**
     * Sets the DO Block Enabled state in the DataModel.
     * @param prefix Command name prefix
     * @param enabled true to enable DO blocking, false to disable
     */
    public void setDoBlockEnabled(String prefix, final boolean enabled) {
        final String key = String.format("%sDoBlockEnabled", prefix);
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, enabled);
            }
        });
    }

    /**
     * Gets the return variable name from the DataModel.
     * @param prefix Command name prefix
     * @return Variable name to store result, or empty string if none
     */
    public String getReturnVariableName(String prefix) {
        final String key = String.format("%sVariableName", prefix);
        // An empty string means no return variable.
        return dataModel.get(key, "");
    }

    /**
     * Sets the return variable name in the DataModel.
     * @param prefix Command name prefix
     * @param variableName Variable name to store result
     */
    public void setReturnVariableName(String prefix, final String variableName) {
        final String key = String.format("%sVariableName", prefix);
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, variableName);
            }
        });
    }

    /**
     * Gets the number of available ports based on multi-port mode setting.
     * @return 4 for single-port mode, 32 for multi-port mode
     */
    protected int getPortCount() {
        // Falls back to 32, the larger range, when the installation node is null or the lookup
        // throws.
        try {
            GriplinkInstallationNodeContribution installContrib =
                programAPI.getInstallationNode(GriplinkInstallationNodeContribution.class);
            if (installContrib == null) {
                return 32; // Default to multi-port if installation unavailable
            }
            boolean multiPortMode = installContrib.getMultiPortMode();
            return multiPortMode ? 32 : 4;
        } catch (Exception e) {
            GriplinkLog.logException(e, "Failed to get multi-port mode setting");
            // Fallback: default to multi-port if we can't get the setting
            return 32;
        }
    }

    /**
     * Restores preset selection in the combobox based on DataModel value.
     *
     * @param prefix Command name prefix
     */
    protected void restorePresetSelection(String prefix) {
        // A stored index with no match, including -1, selects the first item. This changes only
        // the display; the stored value is untouched. With an empty combobox, nothing is selected.
        int savedPresetIndex = getAssignedPreset(prefix);

        // Find the PresetOption that matches the stored index
        for (int i = 0; i < view.cobAssignedPreset.getItemCount(); i++) {
            PresetOption option = view.cobAssignedPreset.getItemAt(i);
            if (option != null && option.getPresetIndex() == savedPresetIndex) {
                view.cobAssignedPreset.setSelectedIndex(i);
                return;
            }
        }

        // Fallback to first item if no match
        if (view.cobAssignedPreset.getItemCount() > 0) {
            view.cobAssignedPreset.setSelectedIndex(0);
        }
    }

    /**
     * Hook to trigger preset loading for a port.
     * Default implementation does nothing - subclasses can override.
     *
     * @param portId Port ID
     */
    protected void triggerPresetLoad(int portId) {
        // Default: no-op
    }

    /**
     * The prefix is part of every DataModel key above, so it must stay constant for a node type or
     * saved settings will not be found.
     */
    protected abstract String getPrefix();
}
