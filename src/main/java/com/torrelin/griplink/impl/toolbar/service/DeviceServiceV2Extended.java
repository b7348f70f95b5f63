package com.torrelin.griplink.impl.toolbar.service;

import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;
import com.torrelin.griplink.impl.toolbar.model.PresetValuesV2;
import com.torrelin.griplink.impl.toolbar.model.RootV2;

import java.util.LinkedHashMap;

/**
 * Extended v2 API service interface for advanced device operations.
 */
public interface DeviceServiceV2Extended {

  /**
   * Retrieves the root v2 device information.
   *
   * @return RootV2 object containing all device and port information
   * @throws Exception if network or parsing errors occur
   */
  RootV2 getRoot() throws Exception;

  /**
   * Sends a command to a specific device port.
   *
   * @param deviceId Device port ID
   * @param action Command action
   * @param params Command parameters (as LinkedHashMap for ordered iteration)
   * @return Response object (typically String for command confirmation)
   * @throws Exception if network or parsing errors occur
   */
  Object sendCommand(int deviceId, String action, LinkedHashMap params) throws Exception;

  /**
   * Retrieves the preset schema for a specific device port.
   *
   * @param portIdx Device port ID
   * @return PresetSchema object containing preset structure definition
   * @throws Exception if network or parsing errors occur
   */
  PresetSchemaV2 getPresetSchema(int portIdx) throws Exception;

  /**
   * Retrieves preset values for a specific preset and device port.
   *
   * @param portIdx Device port ID
   * @param presetIdx Preset index
   * @return PresetValues object containing current preset parameter values
   * @throws Exception if network or parsing errors occur
   */
  PresetValuesV2 getPresetValues(int portIdx, int presetIdx) throws Exception;
}
