package com.torrelin.griplink.impl.installation;

import com.torrelin.griplink.impl.common.ProxyConfig;

/**
 * Outcome of the GRIPLINK proxy check (checkGriplinkProxyConfig) together with the configuration
 * that was read, or null if the proxy could not be reached.
 */
public class ConnectionCheckResult {

	public enum Status {
		/** Proxy reached and its role is valid. */
		SUCCESS,
		/** No configuration could be read, or its role is out of range. */
		UNREACHABLE,
		/** Proxy reached, but its role cannot be used. */
		INVALID_ROLE
	}

	private final Status status;
	private final ProxyConfig proxyConfig;

	public ConnectionCheckResult(Status status, ProxyConfig proxyConfig) {
		this.status = status;
		this.proxyConfig = proxyConfig;
	}

	public Status getStatus() {
		return status;
	}

}
