/*
 * Holds a top-level response as Gson parses it: system info about the unit and a ports container
 * listing its devices. Plain getters give the raw info and container, which can be null.
 * getDevices and debugInfo handle a missing container or list by treating it as empty. debugInfo
 * and toString both build on getDevices.
 */
package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Root response object holding system info and the ports container
 */
public class RootV2 {

    @SerializedName("info")
    private InfoV2 info;

    @SerializedName("ports")
    private PortsContainerV2 ports;

    // ==================== GETTERS ====================

    public InfoV2 getInfo() {
        // May return null when the response had no "info" key.
        return info;
    }

    public void setInfo(InfoV2 info) {
        this.info = info;
    }

    public PortsContainerV2 getPorts() {
        return ports;
    }

    public void setPorts(PortsContainerV2 ports) {
        this.ports = ports;
    }

    // ==================== CONVENIENCE GETTERS ====================

    /**
     * Get list of devices from ports container
     */
    public List<DeviceV2> getDevices() {
        // Returns the container's own list, so changes to it change this root; the fallback is a
        // new list that is not stored, so items added to it are lost.
        if (ports != null && ports.items != null) {
            return ports.items;
        }
        return new ArrayList<>();
    }

    /**
     * Get debug information
     */
    public String debugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== RootV2 Debug Info ===\n");
        
        if (info != null) {
            // Appends the raw fields, so any of them missing from the JSON prints as null.
            sb.append("Device: ").append(info.device).append(" (SN: ").append(info.sn).append(")\n");
            sb.append("Firmware: ").append(info.swver).append("\n");
            sb.append("State: ").append(info.state).append("\n");
            sb.append("IP: ").append(info.ipaddr).append("\n");
        }
        
        List<DeviceV2> devices = getDevices();
        sb.append("Ports: ").append(devices.size()).append("\n");
        
        // The loop index is used as the port number, and null entries are skipped without
        // renumbering: items [A, null, B] give "Ports: 3" with lines for Port 0 and Port 2 only.
        for (int i = 0; i < devices.size(); i++) {
            DeviceV2 dev = devices.get(i);
            if (dev != null) {
                sb.append("  Port ").append(i).append(": ")
                  .append(dev.debugInfo()).append("\n");
            }
        }
        
        return sb.toString();
    }

    @Override
    public String toString() {
        // InfoV2 has no toString of its own, so info prints as Object's class-name-and-hash form,
        // or null.
        return "RootV2{" +
                "info=" + info +
                ", ports=" + getDevices().size() +
                '}';
    }

    // ==================== NESTED CLASSES ====================

    /**
     * System information
     */
    public static class InfoV2 {
        @SerializedName("vid")
        public Integer vid;

        @SerializedName("pid")
        public Integer pid;

        @SerializedName("vendor")
        public String vendor;

        @SerializedName("device")
        public String device;

        @SerializedName("sn")
        public String sn;

        /**
         * Parsed as reported and not checked against the length of the ports list.
         */
        @SerializedName("num_ports")
        public Integer numPorts;

        @SerializedName("swver")
        public String swver;

        @SerializedName("tag")
        public String tag;

        @SerializedName("state")
        public String state;

        @SerializedName("ipaddr")
        public String ipaddr;

        @SerializedName("client")
        public ClientInfoV2 client;
    }

    /**
     * Client connection information
     */
    public static class ClientInfoV2 {
        /**
         * Boxed, so it stays null when the key is absent.
         */
        @SerializedName("connected")
        public Integer connected;

        @SerializedName("ipaddr")
        public String ipaddr;
    }

    /**
     * Ports container with items and total count
     */
    public static class PortsContainerV2 {
        @SerializedName("items")
        public List<DeviceV2> items;

        /**
         * Separate from items.size(); nothing here compares the two.
         */
        @SerializedName("total")
        public Integer total;
    }
}
