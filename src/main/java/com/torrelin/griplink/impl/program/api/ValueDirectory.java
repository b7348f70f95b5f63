package com.torrelin.griplink.impl.program.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
 * API-based value directory for dynamic value loading.
 *
 * This class fetches available values from the daemon REST API,
 * enabling detection of actual value labels and units for each
 * available value index on a port.
 *
 * Async execution: Uses background executor to prevent UI blocking.
 */
public class ValueDirectory {

    /**
     * One worker thread with a one-slot queue: at most one load runs and one waits. A newer
     * request evicts the waiting one (DiscardOldestPolicy), and the evicted request's callback is
     * never invoked, so callers must not rely on every request answering.
     */
    private static final ExecutorService LOADER_EXECUTOR = new ThreadPoolExecutor(
        1, 1, 0L,
        TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(1),
        new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ValueDirectory-Loader");
                // Daemon thread, so a pending or hanging request never keeps the JVM alive.
                t.setDaemon(true);
                return t;
            }
        },
        new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    /**
     * Callback interface for async value loading.
     */
    public interface ValueLoadCallback {
        /**
         * Delivered on the Swing EDT. The list is never null but is empty on any failure or
         * missing JSON section.
         */
        void onValuesLoaded(List<ValueOption> options);
    }

    /**
     * Creates simple generic value indices for fallback use.
     *
     * @param maxIndexes Number of indices to create
     * @return List of generic value options
     */
    public static List<ValueOption> getSimpleValues(int maxIndexes) {
        List<ValueOption> values = new ArrayList<ValueOption>();

        for (int i = 0; i < maxIndexes; i++) {
            values.add(new ValueOption(i));
        }

        GriplinkLog.debug("[VALUE-API] Generated " + maxIndexes + " simple value indices");
        return values;
    }

    /**
     * Fetches values for a specific port from the daemon API (ASYNC).
     * Returns immediately, callback invoked on the Swing EDT when data is ready.
     *
     * @param ipAddress The daemon IP address
     * @param portId The port ID to look up
     * @param callback Callback to receive results when ready
     * @throws IllegalArgumentException if callback is null
     */
    public static void loadValuesFromDevice(String ipAddress, int portId, ValueLoadCallback callback) {
        // Rejected here on the caller's thread; otherwise the failure would only surface later, on
        // the EDT.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        GriplinkLog.debug("[VALUE-API] Starting value load: IP=" + ipAddress + ", portId=" + portId + ")");

        // Capture parameters for inner class
        final String finalIpAddress = ipAddress;
        final int finalPortId = portId;

        // Every path inside ends in exactly one invokeCallbackOnEDT call, including HTTP errors,
        // parse errors and exceptions, unless this task is evicted from the queue before it
        // starts.
        LOADER_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GriplinkLog.debug("[VALUE-API] Making HTTP call to " + finalIpAddress);

                    // The address is inserted as given, so it may carry a host:port. A null
                    // address becomes the host "null", fails to connect and reports an empty list.
                    String url = String.format("http://%s/api/v2", finalIpAddress);
                    HttpURLConnection connection = null;
                    BufferedReader reader = null;

                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("GET");
                        // Short limits keep the single worker from blocking queued requests: up to
                        // 500 ms to connect, and up to 1500 ms for each read, not for the whole
                        // response.
                        connection.setConnectTimeout(500);
                        connection.setReadTimeout(1500);
                        connection.setRequestProperty("Accept", "application/json");

                        int responseCode = connection.getResponseCode();
                        // Anything other than 200, including other 2xx codes, is treated as a
                        // failure.
                        if (responseCode != 200) {
                            GriplinkLog.error("[VALUE-API] HTTP error: " + responseCode);
                            invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                            return;
                        }

                        // Read response
                        StringBuilder response = new StringBuilder();
                        // readLine drops line breaks; the concatenated text still parses as the
                        // same JSON, since JSON strings cannot hold raw newlines.
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }

                        // Parse JSON response
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which the check below handles.
                        JsonObject root = gson.fromJson(response.toString(), JsonObject.class);

                        if (root == null || !root.has("ports")) {
                            GriplinkLog.debug("[VALUE-API] No ports in API response");
                            invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                            return;
                        }

                        // If "ports" or any nested node below is not of the expected JSON type,
                        // getAs... throws. The outer catch turns that into an empty list.
                        JsonObject portsObj = root.getAsJsonObject("ports");
                        if (!portsObj.has("items")) {
                            GriplinkLog.debug("[VALUE-API] No ports.items in API response");
                            invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                            return;
                        }

                        JsonArray items = portsObj.getAsJsonArray("items");

                        // Find port by ID
                        JsonObject targetPort = null;
                        for (JsonElement elem : items) {
                            JsonObject port = elem.getAsJsonObject();
                            // The first item with a matching id wins. A non-numeric id throws and
                            // ends the whole load with an empty list.
                            if (port.has("id") && port.get("id").getAsInt() == finalPortId) {
                                targetPort = port;
                                break;
                            }
                        }

                        if (targetPort == null) {
                            GriplinkLog.debug("[VALUE-API] Port " + finalPortId + " not found");
                            invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                            return;
                        }

                        // Extract device and values
                        if (!targetPort.has("device")) {
                            GriplinkLog.debug("[VALUE-API] Port " + finalPortId + " has no device");
                            invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                            return;
                        }

                        JsonObject device = targetPort.getAsJsonObject("device");
                        if (!device.has("values")) {
                            GriplinkLog.debug("[VALUE-API] Port " + finalPortId + " device has no values");
                            invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                            return;
                        }

                        JsonObject valuesObj = device.getAsJsonObject("values");
                        if (!valuesObj.has("items")) {
                            GriplinkLog.debug("[VALUE-API] Port " + finalPortId + " values has no items");
                            invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                            return;
                        }

                        JsonArray valueItems = valuesObj.getAsJsonArray("items");

                        // Convert value items to ValueOption objects
                        List<ValueOption> values = new ArrayList<ValueOption>();
                        GriplinkLog.debug("[VALUE-API] Port " + finalPortId + " has " + valueItems.size() + " value items");

                        // The value index is the item's position in the array, not a field of the
                        // item, so the API's item order defines the indices.
                        for (int i = 0; i < valueItems.size(); i++) {
                            JsonObject item = valueItems.get(i).getAsJsonObject();

                            // A missing descr or unit becomes "". With an empty descr, ValueOption
                            // shows only "Index n" and hasValueInfo() is false.
                            String descr = item.has("descr") ? item.get("descr").getAsString() : "";
                            String unit = item.has("unit") ? item.get("unit").getAsString() : "";
                            // A missing "value" and a JSON null both map to null.
                            Object value = (item.has("value") && !item.get("value").isJsonNull()) ? item.get("value").getAsNumber() : null;

                            ValueOption valueOption = new ValueOption(i, descr, unit, value);
                            values.add(valueOption);

                            // Debug log for each value
                            GriplinkLog.debug("[VALUE-API]   Created: " + valueOption.toString());
                        }

                        GriplinkLog.debug("[VALUE-API] Successfully loaded " + values.size() + " values");

                        // Invoke callback on EDT thread
                        invokeCallbackOnEDT(callback, values);

                    } finally {
                        // Close errors are swallowed so disconnect still runs.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                } catch (Exception e) {
                    // API call failed - invoke callback with empty list
                    GriplinkLog.error("[VALUE-API] Error loading values: " + e.getMessage());
                    e.printStackTrace();
                    // The exception path also answers, with an empty list, so the UI is never left
                    // waiting.
                    invokeCallbackOnEDT(callback, new ArrayList<ValueOption>());
                }
            }
        });
    }

    /**
     * Fetches values from device with fallback to simple mode (ASYNC).
     *
     * @param ipAddress The daemon IP address
     * @param portId The port ID
     * @param fallbackCount Number of fallback values if API returns nothing
     * @param callback Callback to receive results
     * @throws IllegalArgumentException if callback is null
     */
    public static void loadValuesWithFallback(String ipAddress, int portId, int fallbackCount, ValueLoadCallback callback) {
        // Checked up front; the wrapper below would otherwise hit the null only later, on the EDT.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        loadValuesFromDevice(ipAddress, portId, new ValueLoadCallback() {
            @Override
            public void onValuesLoaded(List<ValueOption> values) {
                // Runs on the EDT. Any empty result, whether from failure or from a device with no
                // values, triggers the fallback. With fallbackCount <= 0 the empty list is passed
                // through.
                if (values.isEmpty() && fallbackCount > 0) {
                    GriplinkLog.warn("[VALUE-API] API returned empty, using fallback of " + fallbackCount + " simple indices");
                    callback.onValuesLoaded(getSimpleValues(fallbackCount));
                } else {
                    callback.onValuesLoaded(values);
                }
            }
        });
    }

    /**
     * Helper method to invoke callback on Swing EDT.
     */
    private static void invokeCallbackOnEDT(final ValueLoadCallback callback, final List<ValueOption> values) {
        // Runs inline only when already on the EDT. Calls from the loader thread always go through
        // invokeLater, so callback exceptions are thrown on the EDT, not on the worker.
        if (SwingUtilities.isEventDispatchThread()) {
            callback.onValuesLoaded(values);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    callback.onValuesLoaded(values);
                }
            });
        }
    }
}
