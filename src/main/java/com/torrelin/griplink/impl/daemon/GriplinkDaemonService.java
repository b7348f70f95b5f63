package com.torrelin.griplink.impl.daemon;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.torrelin.griplink.impl.common.GriplinkLog;

/**
 * Background daemon process (Tool-I/O interface, HTTP on port 10002 and TCP on port 10001).
 * The installation node expects it to run at all times, so the service starts it as soon as the
 * host hands over control of the process.
 */
public class GriplinkDaemonService implements DaemonService {

	/** Time after start() during which a not yet running process counts as starting. */
	private static final long START_GRACE_MS = 5000;

	private volatile DaemonContribution daemonContribution;
	private volatile long startRequestedAt = -1;

	public GriplinkDaemonService() {
	}

	/**
	 * Called by the host with the control of the daemon process; starts the process.
	 */
	@Override
	public void init(DaemonContribution daemon) {
		this.daemonContribution = daemon;
		// Set before start(), so a status poll during start() already sees STARTING.
		this.startRequestedAt = System.currentTimeMillis();
		try {
			daemon.start();
			GriplinkLog.info("[DAEMON] Start requested");
		} catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to start the daemon process");
		}
	}

	/**
	 * Process state as read by the installation node: "RUNNING", "STARTING" within the grace time
	 * after start while the process is not running yet, otherwise the process state name
	 * ("STOPPED", "ERROR"); "UNINITIALIZED" before the host called init.
	 */
	public String getStateString() {
		DaemonContribution daemon = daemonContribution;
		if (daemon == null) {
			return "UNINITIALIZED";
		}

		DaemonContribution.State state = daemon.getState();
		if (state == DaemonContribution.State.RUNNING) {
			return "RUNNING";
		}
		if (System.currentTimeMillis() - startRequestedAt < START_GRACE_MS) {
			return "STARTING";
		}
		return (state == null) ? "ERROR" : state.name();
	}

}
