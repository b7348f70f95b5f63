package com.torrelin.griplink.impl.common.address;

import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;

/**
 * Singleton address provider for Griplink communication.
 * Builds endpoint URLs based on current installation IP configuration.
 *
 * Usage:
 *   GriplinkAddressProvider addr = GriplinkAddressProvider.getInstance();
 *   addr.setInstallation(nodeContribution);
 *   String httpAddr = addr.getHttpAddress();      // "192.168.1.40" or "127.0.0.1:10002"
 *   String tcpAddr = addr.getTcpIpAddress();      // "192.168.1.40" or "127.0.0.1"
 *   int tcpPort = addr.getTcpPort();              // 10001
 */
public class GriplinkAddressProvider {

	private static final GriplinkAddressProvider INSTANCE = new GriplinkAddressProvider();
	/**
	 * Stays null until setInstallation. Until then the getters use Tool I/O mode and the default
	 * IP.
	 */
	private GriplinkInstallationNodeContribution installation;

	private GriplinkAddressProvider() {
		// Singleton - prevent external instantiation
	}

	public static GriplinkAddressProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Set the installation node contribution.
	 */
	public void setInstallation(GriplinkInstallationNodeContribution installation) {
		// Passing null returns the provider to the Tool I/O defaults.
		this.installation = installation;
	}

	/**
	 * Check if using Tool I/O mode.
	 */
	public boolean isToolIOMode() {
		// A missing installation counts as Tool I/O mode.
		return installation == null || installation.isToolIOMode();
	}

	/**
	 * Get the current HTTP address.
	 * - Tool I/O mode: "127.0.0.1:10002" (port included)
	 * - Ethernet mode: configured IP only (HTTP port comes from getHttpPort())
	 */
	public String getHttpAddress() {
		if (isToolIOMode()) {
			// The host already contains the port here, so appending getHttpPort() in this mode
			// would give the port twice.
			return "127.0.0.1:10002";  // Include port for Tool I/O
		} else {
			return getConfiguredIp();  // Just IP, port is separate
		}
	}

	/**
	 * Get the current TCP/IP address.
	 * - Tool I/O mode: "127.0.0.1"
	 * - Ethernet mode: configured IP
	 */
	public String getTcpIpAddress() {
		return isToolIOMode() ? "127.0.0.1" : getConfiguredIp();
	}

	/**
	 * Get the HTTP port.
	 * - Tool I/O mode: 10002
	 * - Ethernet mode: 80 (HTTP default)
	 */
	public int getHttpPort() {
		return isToolIOMode() ? 10002 : 80;
	}

	/**
	 * Get the TCP port.
	 * Always 10001.
	 */
	public int getTcpPort() {
		return 10001;
	}

	/**
	 * Get the configured IP address (from installation or default).
	 */
	public String getConfiguredIp() {
		// The default is used only when no installation is set. Otherwise the installation's value
		// is returned as given.
		return installation != null ? installation.getGriplinkIP() : "192.168.1.40";
	}

	/**
	 * Build a full HTTP URL for the given endpoint.
	 * Example: buildUrl("/path") -> "http://192.168.1.40/path"
	 */
	public String buildUrl(String endpoint) {
		return "http://" + getHttpAddress() + endpoint;
	}

	/**
	 * Check if the provider has been initialized with an installation.
	 */
	public boolean isInitialized() {
		return installation != null;
	}

	@Override
	public String toString() {
		return String.format("[%s http=%s tcp=%s:%d]",
				isToolIOMode() ? "Tool I/O" : "Ethernet",
				getHttpAddress(),
				getTcpIpAddress(),
				getTcpPort());
	}
}
