package com.torrelin.griplink.impl.program.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrelin.griplink.impl.common.GriplinkLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * PresetDirectory - Dynamic preset queries from Weiss device API
 *
 * Queries device per-port to get count and tags of configured presets.
 * API calls happen on an executor thread; the caller's callback runs
 * on the Swing EDT.
 */
public class PresetDirectory {

    /**
     * Each load makes one count request plus one request per preset, each bounded by these
     * timeouts. Worst case is roughly (1 + count) times 2 s.
     */
    private static final int CONNECT_TIMEOUT_MS = 500;
    private static final int READ_TIMEOUT_MS = 1500;

    private static final Gson gson = new Gson();

    /**
     * Thread pool for preset API calls.
     * 1 core thread + 1 extra burst thread idle out after 60 s.
     * Queue capacity 4; when full, DiscardOldestPolicy drops the oldest
     * queued request in favour of the new one.
     */
    private static final ExecutorService PRESET_EXECUTOR = new ThreadPoolExecutor(
            1, 2,                                          // core, max threads
            60L, TimeUnit.SECONDS,                         // thread idle timeout
            new LinkedBlockingQueue<Runnable>(4),
            new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    Thread t = new Thread(r, "GRIPLINK-PresetLoader");
                    t.setDaemon(true);
                    return t;
                }
            },
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    /**
     * Callback interface for preset load results.
     * onPresetsLoaded is always invoked on the Swing EDT.
     */
    public interface PresetLoadCallback {
        void onPresetsLoaded(List<PresetOption> presets);
    }

    /**
     * Load presets for a specific port.
     *
     * GET /api/v2/ports/{portId} checks:
     *   "device" -> "presets" count - how many grip presets are configured
     *   "device" -> "commands"      - presence of "grip" means presets apply
     * If no "grip" command the port is program-driven; return empty immediately.
     *
     * For each preset index GET /api/v2/ports/{portId}/presets/{idx}
     * -> "tag"  - preset tag (custom string set on the device)
     *
     * All HTTP calls are dispatched on PRESET_EXECUTOR.
     * Callback is invoked on the Swing EDT.
     *
     * @param ipAddress Device IP address
     * @param portId    Port ID (0-31)
     * @param callback  Receives the preset list (empty on error or no presets)
     */
    public static void loadPresetsFromDevice(final String ipAddress,
                                             final int portId,
                                             final PresetLoadCallback callback) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            GriplinkLog.debug("[PRESET-API] No IP address");
            // Even this early exit goes through invokeLater, so callers never get the callback
            // synchronously.
            invokeCallbackOnEDT(callback, new ArrayList<PresetOption>());
            return;
        }

        PRESET_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    int presetCount = queryPresetCount(ipAddress, portId);
                    // A negative count is treated like zero.
                    if (presetCount <= 0) {
                        GriplinkLog.debug("[PRESET-API] Port " + portId + ": device reports " + presetCount + " presets");
                        invokeCallbackOnEDT(callback, new ArrayList<PresetOption>());
                        return;
                    }

                    List<PresetOption> presets = new ArrayList<PresetOption>();
                    // Tags are fetched one at a time. A failed tag query yields an untagged preset
                    // instead of aborting the list.
                    for (int i = 0; i < presetCount; i++) {
                        String tag = queryPresetTag(ipAddress, portId, i);
                        presets.add(new PresetOption(i, tag));
                    }

                    GriplinkLog.debug(String.format("[PRESET-API] Loaded %d presets for port %d",
                            presets.size(), portId));
                    invokeCallbackOnEDT(callback, presets);

                } catch (Exception e) {
                    // Any failure still delivers an empty list, so the callback fires exactly once
                    // per executed task.
                    GriplinkLog.error("[PRESET-API] Failed: " + e.getMessage());
                    invokeCallbackOnEDT(callback, new ArrayList<PresetOption>());
                }
            }
        });
    }

    /**
     * Load presets with fallback to simple names on any error.
     *
     * @param ipAddress     Device IP address
     * @param portId        Port ID (0-31)
     * @param fallbackCount Preset count to use if API query fails
     * @param callback      Receives the preset list
     */
    public static void loadPresetsWithFallback(final String ipAddress,
                                               final int portId,
                                               final int fallbackCount,
                                               final PresetLoadCallback callback) {
        // The fallback also applies to ports with no "grip" command, so program-driven ports get
        // fallbackCount untagged presets.
        loadPresetsFromDevice(ipAddress, portId, new PresetLoadCallback() {
            @Override
            public void onPresetsLoaded(final List<PresetOption> presets) {
                // This runs on the EDT, because the inner callback is delivered there.
                if (presets == null || presets.isEmpty()) {
                    callback.onPresetsLoaded(getSimplePresets(fallbackCount));
                } else {
                    callback.onPresetsLoaded(presets);
                }
            }
        });
    }

    /**
     * Query device for the number of configured grip presets on a port.
     *
     * Also verifies the port supports gripping by checking device.commands
     * for "grip". Ports with no grip command are program-driven and have
     * no presets - returns 0.
     *
     * If the "commands" field is absent we fall through
     * and trust the "presets" count alone.
     *
     * @return Number of presets, or 0 if port has no grip capability / error
     */
    private static int queryPresetCount(final String ipAddress, final int portId) {
        HttpURLConnection conn = null;
        try {
            conn = openGet(String.format("http://%s/api/v2/ports/%d", ipAddress, portId));
            if (conn.getResponseCode() != 200) return 0;

            // An empty body parses to null, and the NPE on the next line is caught and returns 0.
            JsonObject root = gson.fromJson(readBody(conn), JsonObject.class);
            if (!root.has("device")) return 0;

            JsonObject device = root.getAsJsonObject("device");

            // If the commands list is present, verify "grip" is an entry.
            // A port without "grip" is program-driven (no presets).
            if (device.has("commands")) {
                boolean hasGrip = false;
                // A non-array "commands" value or a non-string entry throws, and is caught as a
                // count of 0.
                for (JsonElement cmd : device.getAsJsonArray("commands")) {
                    if ("grip".equals(cmd.getAsString())) { hasGrip = true; break; }
                }
                if (!hasGrip) {
                    GriplinkLog.debug("[PRESET-API] Port " + portId + ": no 'grip' command → no presets");
                    return 0;
                }
            }

            // A non-numeric "presets" value throws and is caught as 0.
            if (device.has("presets")) return device.get("presets").getAsInt();
            return 0;
        } catch (Exception e) {
            GriplinkLog.error("[PRESET-API] queryPresetCount failed (port " + portId + "): " + e.getMessage());
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Query the tag of a single preset from the device.
     *
     * GET /api/v2/ports/{portId}/presets/{idx} -> "tag"
     *
     * @return Tag string, or null if unavailable / empty
     */
    private static String queryPresetTag(final String ipAddress, final int portId, final int presetIdx) {
        HttpURLConnection conn = null;
        try {
            conn = openGet(String.format("http://%s/api/v2/ports/%d/presets/%d", ipAddress, portId, presetIdx));
            if (conn.getResponseCode() != 200) return null;

            JsonObject root = gson.fromJson(readBody(conn), JsonObject.class);
            if (root.has("tag")) {
                // A JSON null tag throws on getAsString and is caught, giving null.
                String tag = root.get("tag").getAsString();
                return (tag != null && !tag.isEmpty()) ? tag : null;
            }
            return null;
        } catch (Exception e) {
            GriplinkLog.debug("[PRESET-API] queryPresetTag failed (preset " + presetIdx + "): " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Open a GET connection with standard timeouts and return the live connection.
     * Caller is responsible for disconnecting.
     */
    private static HttpURLConnection openGet(final String urlStr) throws Exception {
        // Nothing connects until the caller asks for the response code or stream.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        return conn;
    }

    /** Read full response body as a string. */
    private static String readBody(final HttpURLConnection conn) throws Exception {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }

    /**
     * Get simple preset list (0 to count-1) with no tags.
     * Used as fallback when the device query yields no presets.
     *
     * @param count Number of presets
     * @return List of PresetOption with null tags
     */
    public static List<PresetOption> getSimplePresets(int count) {
        List<PresetOption> presets = new ArrayList<PresetOption>();
        // A count of zero or less gives an empty list.
        for (int i = 0; i < count; i++) {
            presets.add(new PresetOption(i));
        }
        return presets;
    }

    /**
     * Invoke callback on Swing EDT.
     */
    private static void invokeCallbackOnEDT(final PresetLoadCallback callback,
                                            final List<PresetOption> presets) {
        // A null callback discards the result without error.
        if (callback != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    callback.onPresetsLoaded(presets);
                }
            });
        }
    }
}
