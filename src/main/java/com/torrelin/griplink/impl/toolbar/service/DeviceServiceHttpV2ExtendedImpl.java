/*
 * Talks to a daemon over plain HTTP, turning each device operation into a GET against a URL built
 * from the installation's daemon address. The constructor fixes baseURL once and fails fast when
 * the installation or its address is missing or blank, so every later call can assume a usable
 * base. All four public operations go through doGet. doGet returns the response body or throws
 * with the status and body. getRoot, getPresetSchema and getPresetValues decode that body with the
 * shared Gson instance, while sendCommand hands back the raw text.
 */
package com.torrelin.griplink.impl.toolbar.service;

import com.google.gson.Gson;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;
import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;
import com.torrelin.griplink.impl.toolbar.model.PresetValuesV2;
import com.torrelin.griplink.impl.toolbar.model.RootV2;
import com.torrelin.griplink.impl.toolbar.state.UiConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** HTTP implementation of {@link DeviceServiceV2Extended} for extended v2 functions. */
public class DeviceServiceHttpV2ExtendedImpl implements DeviceServiceV2Extended {

  /** Debug flag for API/connectivity related messages (centralized in UiConfig). */
  private static final boolean DEBUG_API = UiConfig.DEBUG_API;
  /**
   * Separate from DEBUG_API, so only sendCommand's URL and response text can be traced without
   * also logging every schema and preset read.
   */
  private static final boolean DEBUG_COMMANDS = UiConfig.DEBUG_COMMANDS;

  private static void dbgApi(final String msg) {
    if (DEBUG_API) System.out.println(msg);
  }

  private static void dbgCmd(final String msg) {
    if (DEBUG_COMMANDS) System.out.println(msg);
  }

  private final String baseURL;
  private final Gson gson = new Gson();

  public DeviceServiceHttpV2ExtendedImpl(GriplinkInstallationNodeContribution install) {
    if (install == null) {
      throw new IllegalStateException("Installation cannot be null");
    }

    final String address = install.getDaemonAddress();
    if (address == null || address.trim().isEmpty()) {
      throw new IllegalStateException("Daemon address is empty in Installation");
    }

    this.baseURL = "http://" + address.trim();
    dbgApi("[DeviceService] Initialized with address: " + address);
  }

  @Override
  public RootV2 getRoot() throws Exception {
    final String url = baseURL + "/api/v2";
    dbgApi("[HTTP] GET " + url);

    try {
      final String response = doGet(url);
      dbgApi("[HTTP] Response length: " + response.length());
      // A 2xx reply with an empty body comes back from doGet as an empty string, which Gson maps
      // to null rather than an exception.
      return gson.fromJson(response, RootV2.class);
    } catch (final Exception ex) {
      throw ex;
    }
  }

  @Override
  public Object sendCommand(final int deviceId, final String action, final LinkedHashMap params)
      throws Exception {
    final StringBuilder urlBuilder = new StringBuilder();
    // For deviceId 2 and action "grip" this yields baseURL + "/api/v2/ports/2/cmd?action=grip".
    urlBuilder
        .append(baseURL)
        .append("/api/v2/ports/")
        .append(deviceId)
        .append("/cmd?action=")
        .append(encode(action));

    // Add any additional parameters
    if (params != null && !params.isEmpty()) {
      // The LinkedHashMap keeps insertion order, so {force=40, mode=fast} appends
      // "&force=40&mode=fast". String.valueOf turns a null key or value into the text "null".
      for (final Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
        final Map.Entry entry = (Map.Entry) it.next();
        final String paramName = String.valueOf(entry.getKey());
        final String paramValue = String.valueOf(entry.getValue());
        urlBuilder.append("&").append(encode(paramName)).append("=").append(encode(paramValue));
      }
    }

    final String url = urlBuilder.toString();
    dbgCmd("[HTTP] sendCommand: " + url);

    try {
      final String response = doGet(url);
      dbgCmd("[HTTP] Command response: " + response);
      // The body is returned unparsed; callers receive a String typed as Object.
      return response;
    } catch (final Exception ex) {
      throw ex;
    }
  }

  @Override
  public PresetSchemaV2 getPresetSchema(final int portIdx) throws Exception {
    // The port index is written as a plain decimal, e.g. port 1 gives
    // "/api/v2/ports/1/presets/schema".
    final String url = baseURL + "/api/v2/ports/" + portIdx + "/presets/schema";
    dbgApi("[HTTP] GET (schema) " + url);

    try {
      final String response = doGet(url);
      dbgApi("[HTTP] Schema response length: " + response.length());
      return gson.fromJson(response, PresetSchemaV2.class);
    } catch (final Exception ex) {
      throw ex;
    }
  }

  @Override
  public PresetValuesV2 getPresetValues(final int portIdx, final int presetIdx) throws Exception {
    // Port 1, preset 3 gives "/api/v2/ports/1/presets/3".
    final String url = baseURL + "/api/v2/ports/" + portIdx + "/presets/" + presetIdx;
    dbgApi("[HTTP] GET (preset) " + url);

    try {
      final String response = doGet(url);
      dbgApi("[HTTP] Preset values response length: " + response.length());
      return gson.fromJson(response, PresetValuesV2.class);
    } catch (final Exception ex) {
      throw ex;
    }
  }

  /**
   * Core HTTP GET helper that performs the request and returns response body as string. Handles
   * timeouts (2s connect, 10s read) and error responses.
   */
  private String doGet(final String url) throws Exception {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(UiConfig.HTTP_CONNECT_TIMEOUT_MS);
      conn.setReadTimeout(UiConfig.HTTP_READ_TIMEOUT_MS);
      conn.setRequestProperty("Content-Type", "application/json");

      // This sends the request and blocks until a status arrives. The connect and read timeouts
      // surface here as exceptions that propagate to the caller.
      final int status = conn.getResponseCode();
      dbgApi("[HTTP] Status: " + status);

      // Read response body (success or error stream)
      final InputStream inStream =
          (status >= 200 && status < 300) ? conn.getInputStream() : conn.getErrorStream();
      if (inStream == null) {
        throw new Exception("HTTP " + status + " (no response body)");
      }

      final BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
      final StringBuilder response = new StringBuilder();
      String line;
      // readLine drops line terminators, so a multi-line body is joined into one line. That still
      // parses as JSON.
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // The status is checked only after reading, so a failure message carries the body, e.g.
      // "HTTP 404 - {...}".
      if (status < 200 || status >= 300) {
        // Error case - include response body in exception
        final String body = response.toString();
        throw new Exception("HTTP " + status + " - " + body);
      }

      return response.toString();
    } finally {
      // Runs on success and on every thrown exception, releasing the connection either way.
      if (conn != null) conn.disconnect();
    }
  }

  /** URL encoding helper */
  private String encode(final String s) throws Exception {
    // Form-style encoding turns a space into "+" and "&" into "%26", so a value cannot split the
    // query. UTF-8 is a charset every Java runtime must support.
    return URLEncoder.encode(s, "UTF-8");
  }
}
