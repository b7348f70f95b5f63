/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the host's control of the plug-in's daemon process, which here runs the
 * stand-in daemon (standin.device.GriplinkDevice in its daemon role).
 */
package standin.host;

import com.ur.urcap.api.contribution.DaemonContribution;

import standin.device.GriplinkDevice;

import java.io.IOException;

/**
 * Starts and stops the daemon: HTTP on 127.0.0.1:10002, TCP on 127.0.0.1:10001. The state is
 * RUNNING while it runs, STOPPED before the start and after the stop, ERROR if it could not start
 * (for example a port is taken).
 */
final class HostDaemon implements DaemonContribution {

	private GriplinkDevice device;
	private State state = State.STOPPED;

	@Override
	public synchronized void start() {
		if (device != null) {
			return;
		}
		try {
			device = GriplinkDevice.start("127.0.0.1", 10002, 10001, true);
			state = State.RUNNING;
		} catch (IOException exc) {
			state = State.ERROR;
			System.err.println("[host] The daemon could not start: " + exc);
		}
	}

	@Override
	public synchronized void stop() {
		if (device != null) {
			device.stop();
			device = null;
		}
		state = State.STOPPED;
	}

	@Override
	public synchronized State getState() {
		return state;
	}
}
