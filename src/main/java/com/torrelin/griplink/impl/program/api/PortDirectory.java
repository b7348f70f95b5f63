package com.torrelin.griplink.impl.program.api;

import com.torrelin.griplink.impl.common.GriplinkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * PortDirectory - Generate port option lists for UI combo boxes
 *
 *  controlled port registration mode:
 * <ul>
 *   <li>Multi-port mode (multiPortMode=true): 32 ports (0-31)</li>
 *   <li>Controlled mode (multiPortMode=false): 4 ports (0-3)</li>
 * </ul>
 */
public class PortDirectory {

    /**
     * Single-threaded executor for port loading HTTP calls.
     * LinkedBlockingQueue(1) + DiscardOldestPolicy: new request cancels any queued old one.
     */
    private static final ExecutorService LOADER_EXECUTOR = new ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(1),
        new ThreadFactory() {
            // Daemon threads keep a pending or hung device request from holding the JVM open.
            @Override
            public Thread newThread(final Runnable r) {
                Thread t = new Thread(r, "PortDirectory-Loader");
                t.setDaemon(true);
                return t;
            }
        },
        new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    /**
     * Generate simple port list (0-N) with basic labels
     *  instant, no HTTP calls
     *
     * @param multiPortMode true for 32 ports (0-31), false for 4 ports (0-3)
     * @return List of port options with basic labels
     */
    public static List<PortOption> getSimplePorts(boolean multiPortMode) {
        // The count depends only on the mode, never on what the device reports.
        int portCount = multiPortMode ? 32 : 4;
        List<PortOption> ports = new ArrayList<>();

        for (int i = 0; i < portCount; i++) {
            ports.add(new PortOption(i));
        }

        GriplinkLog.debug("[PORT-API] Generated " + portCount + " simple ports (multiPortMode=" + multiPortMode + ")");
        return ports;
    }

    /**
     * Fetch port information from device and return port options
     *
     * Runs on background thread, calls callback on EDT.
     *
     * @param ipAddress Device IP address
     * @param multiPortMode true for 32 ports (0-31), false for 4 ports (0-3)
     * @param callback Callback invoked on Swing EDT with results
     * @throws IllegalArgumentException if callback is null
     */
    public static void loadPortsFromDevice(String ipAddress, boolean multiPortMode,
                                           final PortLoadCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        // ipAddress may be null or empty here. The loader rejects it so the fallback path handles
        // it.
        GriplinkLog.debug("[PORT-API] Starting port load: IP=" + ipAddress + ", multiPortMode=" + multiPortMode + ")");

        final String finalIpAddress = ipAddress;
        final boolean finalMultiPortMode = multiPortMode;

        // Only a queued request is replaced. A request already running still finishes and calls
        // back, so a caller can get an older result first. A discarded request never reaches its
        // callback.
        LOADER_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<PortOption> ports = null;
                Exception error = null;

                try {
                    ports = fetchPortsFromDevice(finalIpAddress, finalMultiPortMode);
                } catch (Exception e) {
                    error = e;
                    GriplinkLog.error("[PortDirectory] HTTP request failed for " + finalIpAddress + ": " + e.getMessage());
                }

                // If HTTP failed or returned empty, use fallback (simple ports)
                if (error != null || ports == null || ports.isEmpty()) {
                    GriplinkLog.warn("[PORT-API] Using fallback port names (" + (error != null ? "HTTP error" : "empty result") + ")");
                    ports = getSimplePorts(finalMultiPortMode);
                }

                // Invoke callback on EDT (Swing thread)
                final List<PortOption> finalPorts = ports;
                // The callback runs on the EDT, so it may touch Swing components directly.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        GriplinkLog.debug("[PORT-API] Callback invoked on EDT with " + finalPorts.size() + " ports");
                        callback.onPortsLoaded(finalPorts);
                    }
                });
            }
        });
    }

    /**
     * Fetch port information from device (synchronous, blocking - internal use)
     *
     * @param ipAddress Device IP address
     * @param multiPortMode true for 32 ports, false for 4 ports
     * @return List of port options
     * @throws Exception if HTTP request fails
     */
    private static List<PortOption> fetchPortsFromDevice(String ipAddress, boolean multiPortMode) throws Exception {
        if (ipAddress == null || ipAddress.isEmpty()) {
            GriplinkLog.debug("[PORT-API] Empty IP address, returning simple ports");
            // An exception rather than an empty list sends this case through the same fallback as
            // an HTTP error.
            throw new Exception("Empty IP address");  // Trigger fallback in caller
        }

        HttpV2Client client = new HttpV2Client(ipAddress);
        com.torrelin.griplink.impl.api.v2.dto.RootV2 deviceInfo = client.fetchDeviceInfo();

        // Missing ports or items is treated as a failure so the caller falls back to simple ports.
        if (deviceInfo == null || deviceInfo.ports == null || deviceInfo.ports.items == null) {
            throw new Exception("Empty device info");
        }

        int apiPortCount = deviceInfo.ports.items.size();
        GriplinkLog.debug("[PortDirectory] Fetched " + apiPortCount + " ports from " + ipAddress);

        // Generate one entry per controlled port, looking up device info by port ID.
        List<PortOption> ports = new ArrayList<>();
        // API items with IDs outside 0..portCount-1 are ignored. Controlled ports the API does not
        // list keep the plain "Port N" label.
        int portCount = multiPortMode ? 32 : 4;
        for (int i = 0; i < portCount; i++) {
            ports.add(createPortOption(i, deviceInfo));
        }

        GriplinkLog.debug("[PortDirectory] Loaded " + ports.size() + " ports (" + apiPortCount + " reported by API)");
        return ports;
    }

    /**
     * Label of a port. A label needs a model. A tag wins over a serial number, e.g. "Port 2: K72-3 -
     * GRIP1", or "Port 2: K72-3 - SN123" when there is no tag; "Port 2" without a model.
     */
    public static String portLabel(int portId, String model, String tag, String sn) {
        if (model != null && !model.isEmpty()) {
            if (tag != null && !tag.isEmpty()) {
                return String.format("Port %d: %s - %s", portId, model, tag);
            } else if (sn != null && !sn.isEmpty()) {
                return String.format("Port %d: %s - SN%s", portId, model, sn);
            }
            return String.format("Port %d: %s", portId, model);
        }
        return String.format("Port %d", portId);
    }

    /**
     * Create a PortOption for the given port ID, enriched with device info if present.
     */
    private static PortOption createPortOption(int portId,
                                               com.torrelin.griplink.impl.api.v2.dto.RootV2 deviceInfo) {
        String displayName = String.format("Port %d", portId);
        String model = null;
        String tag = null;
        String state = null;

        if (deviceInfo.ports != null && deviceInfo.ports.items != null) {
            for (com.torrelin.griplink.impl.api.v2.dto.PortItemV2 portItem : deviceInfo.ports.items) {
                // Use the first item for this port that carries device info
                if (portItem.id != portId || portItem.device == null) continue;

                // Model, tag and state are kept even when the model is empty and the label stays
                // plain.
                model = portItem.device.model;
                tag = portItem.device.tag;
                state = portItem.device.state;
                String sn = portItem.device.sn;

                displayName = portLabel(portId, model, tag, sn);
                break;
            }
        }

        return new PortOption(portId, displayName, model, tag, state);
    }

    /**
     * Callback interface for asynchronous port loading
     */
    public interface PortLoadCallback {
        /**
         * Called when port information is loaded (or fallback to simple ports)
         *
         * @param ports List of port options
         */
        void onPortsLoaded(List<PortOption> ports);
    }
}
