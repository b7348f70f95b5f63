package com.torrelin.griplink.impl.toolbar.presenter;

import com.torrelin.griplink.impl.toolbar.model.DeviceV2;
import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;
import com.torrelin.griplink.impl.toolbar.model.PresetValuesV2;

/**
 * Presenter delivers data → View renders UI.
 */
public interface ToolbarPresenterCallback {

    /**
     * Called when initial device list is loaded
     */
    void onDevicesUpdated(Object[] devices);

    /**
     * Called when a device is auto-selected
     */
    void forceSelectFirstDevice(Object[] devices);

    /**
     * Called when poll cycle completes (device refresh)
     */
    void onPollCompleted(Object[] updatedDevices);

    /**
     * Called with per-device telemetry update
     */
    void onDeviceTelemetry(int deviceId, String status, double force, 
                          double speed, double position, double condition, DeviceV2 device);

    /**
     * Called when preset schema is loaded
     */
    void onPresetSchemaLoaded(int deviceId, PresetSchemaV2 schema);

    /**
     * Called when preset values are loaded for a slot
     */
    void onPresetValuesLoaded(int deviceId, PresetValuesV2 values);

    /**
     * Called on error
     */
    void onError(String message);
}
