package com.torrelin.griplink.impl.program.api;

import com.google.gson.Gson;
import com.torrelin.griplink.impl.api.v2.dto.RootV2;
import com.torrelin.griplink.impl.common.GriplinkLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client for Weiss Griplink API v2
 *
 * Fetches device information from /api/v2 endpoint with aggressive timeouts.
 * Returns complete RootV2 object with all device data including ports.
 */
public class HttpV2Client {

    /**
     * The read timeout applies to each blocking read, not to the whole response, so a slow body
     * can take longer than 1500 ms in total.
     */
    private static final int CONNECT_TIMEOUT_MS = 500;
    private static final int READ_TIMEOUT_MS = 1500;
    private static final Gson GSON = new Gson();

    private final String baseUrl;

    /**
     * Create HTTP client for specific device IP
     *
     * @param address Device IP address (e.g., "10.211.55.2")
     * @throws IllegalArgumentException if address is null or empty
     */
    public HttpV2Client(String address) {
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("Address cannot be null or empty");
        }
        this.baseUrl = String.format("http://%s/api/v2", address);
    }

    /**
     * Check if device is reachable
     *
     * @return true if /api/v2 endpoint responds
     */
    public boolean isReachable() {
        try {
            // fetchDeviceInfo throws rather than returning null, so true means a full fetch and
            // parse succeeded. Any failure, parse errors included, reports false.
            return fetchDeviceInfo() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetch complete device information from /api/v2 endpoint
     *
     * @return Complete RootV2 object with device info, ports, and all v2 data
     * @throws Exception if device unreachable, timeout, or parse error
     */
    public RootV2 fetchDeviceInfo() throws Exception {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(baseUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            // Timeouts must be set before getResponseCode, which is what opens the connection.
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");

            int responseCode = connection.getResponseCode();
            // Only exactly 200 is accepted. Other 2xx codes and redirects are treated as failures.
            if (responseCode != 200) {
                String errorMsg = String.format("HTTP %d from %s", responseCode, baseUrl);
                GriplinkLog.warn("[HTTP-CLIENT] " + errorMsg);
                throw new Exception(errorMsg);
            }

            // Read response
            StringBuilder response = new StringBuilder();
            java.io.BufferedReader reader = null;
            try {
                reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(connection.getInputStream(), "UTF-8"));

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks. Joining the lines is harmless for JSON, because
                    // newlines inside strings must already be escaped.
                    response.append(line);
                }
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (Exception ignored) {}
                }
            }

            // Parse JSON
            String json = response.toString();
            RootV2 root = GSON.fromJson(json, RootV2.class);

            // Gson returns null for an empty body, so an empty 200 response ends up here.
            if (root == null) {
                String errorMsg = "Failed to parse JSON response from " + baseUrl;
                GriplinkLog.warn("[HTTP-CLIENT] " + errorMsg);
                throw new Exception(errorMsg);
            }

            return root;

        } catch (Exception e) {
            // Failures already logged above are logged a second time here, then rethrown
            // unchanged.
            GriplinkLog.warn(String.format("[HTTP-CLIENT] Failed to fetch from %s: %s", baseUrl, e.getMessage()));
            throw e;
        } finally {
            if (connection != null) {
                // Runs on every path, including the non-200 and parse-failure throws.
                connection.disconnect();
            }
        }
    }
}
