/*
 * Base for program node contributions. It keeps the program API, data model, keyboard factory and
 * localised strings, and forwards address and mode queries to the shared GriplinkAddressProvider.
 * It also offers helpers that write URScript for polling and for reading daemon replies. Generated
 * scripts must call scriptReadDaemonResponseWithCheck before scriptEnsureRespAck, because the
 * latter tests the res_str variable the former assigns.
 */
package com.torrelin.griplink.impl.program.templ;

import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.torrelin.griplink.impl.common.UTF8Control;
import com.torrelin.griplink.impl.common.address.GriplinkAddressProvider;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;

import java.util.Locale;
import java.util.ResourceBundle;

public abstract class GriplinkProgramNodeContribution {

	private final GriplinkProgramNodeView view;
	protected final DataModel dataModel;
	protected final ProgramAPI programAPI;
	protected final KeyboardInputFactory keyboardFactory;
	protected ResourceBundle localResources;
	/**
	 * The pause between polls in generated scripts; it is also the divisor in getTimeoutCount.
	 */
	protected static final double POLL_SLEEP_TIME_SEC = 0.05; // sec

	public GriplinkProgramNodeContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeView view, DataModel model) {
		this.programAPI = apiProvider.getProgramAPI();
		this.view = view;
		this.dataModel = model;
		this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
		this.localResources = ResourceBundle.getBundle("GriplinkLocals", Locale.getDefault(), new UTF8Control());
	}

	public void openView() {
		// do nothing in base class
	}

	public void closeView() {
		// do nothing in base class
	}

	public GriplinkInstallationNodeContribution getInstallation() {
		return programAPI.getInstallationNode(GriplinkInstallationNodeContribution.class);
	}

	public String getDaemonAddress() {
		return GriplinkAddressProvider.getInstance().getHttpAddress();
	}

	public String getTcpIpAddress() {
		return GriplinkAddressProvider.getInstance().getTcpIpAddress();
	}

	public boolean isToolIOMode() {
		return GriplinkAddressProvider.getInstance().isToolIOMode();
	}

	public int getHttpPort() {
		return GriplinkAddressProvider.getInstance().getHttpPort();
	}

	// ======================================================
	// == Deprecated methods
	@SuppressWarnings("unused")
	@Deprecated
	public String getGriplinkIPAddress() {

		return GriplinkAddressProvider.getInstance().getConfiguredIp();
	}

	public String getSocketName(String prefix) {
		String key = String.format("%sSocketName", prefix);
		// The key is the prefix plus "SocketName", e.g. "grip" gives "gripSocketName". When the
		// model holds no value for that key, the default "sock_griplink" is returned.
		return dataModel.get(key, "sock_griplink");
	}

	// ======================================================
	// == Protected methods
	protected void scriptAddPollSleep(ScriptWriter writer) {
		writer.sleep(GriplinkProgramNodeContribution.POLL_SLEEP_TIME_SEC);
	}

	protected void scriptReadDaemonResponseWithCheck(ScriptWriter writer) {
		// Reads from socket "sock_daemon" with an empty prefix, a newline as suffix, escape
		// interpretation on and a 7 s timeout. The newline character is placed in the generated
		// script between the quotes.
		String cmdStr = "socket_read_string(\"sock_daemon\", \"\"," + "\"" + "\n" + "\"" + ",True,7)";
		writer.assign("res_str", cmdStr);

		writer.sleep(0.02);
		writer.appendLine("check_socket_read_res(res_str)");
	}

	protected void scriptEnsureRespAck(ScriptWriter writer, String msg) {
		// Compares against the res_str left by scriptReadDaemonResponseWithCheck. Any reply other
		// than "ACK" opens a blocking warning popup showing msg and the reply text.
		writer.ifCondition("res_str != \"ACK\"");
		writer.appendLine(String.format("popup(\"%s: \" + res_str, \"%s\", True, False, blocking=%s)", msg, "Notification", "True"));
		writer.end();
	}

	protected int getTimeoutCount(double timeoutSec) {
		// Returns the number of POLL_SLEEP_TIME_SEC sleeps that cover the timeout, truncated: 1.0
		// s gives 20, and 0.12 s gives 2.
		return (int) (timeoutSec / GriplinkProgramNodeContribution.POLL_SLEEP_TIME_SEC);
	}
}
