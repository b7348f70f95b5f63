/*
 * Backs the Connect program node: while its view is open, a daemon timer refreshes the device-info
 * label twice a second, and at generation time it emits one script call that connects to the
 * address set in the installation. openView fills the address label and starts the timer, and
 * closeView cancels it, so the two calls must come in pairs. Both the label and the script read
 * the address from the installation when they run, not from this node's data model.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeContribution;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingWorker;

public class GriplinkProgramNodeConnectContribution extends GriplinkProgramNodeContribution implements ProgramNodeContribution {

    private final GriplinkProgramNodeConnectView view;
    private static final String DATA_MODEL_IDENTIFIER = "connect";
    /**
     * Created anew on every openView; it is the only handle closeView has for stopping the refresh
     * loop.
     */
    private Timer uiTimer;
    private boolean pauseUiTimer = false;  // Set to 'true' to temporarily suspend the UI timer task


    public GriplinkProgramNodeConnectContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeConnectView view, DataModel model) {
        super(apiProvider, view, model);
        this.view = view;
    }


    // ---------------------------------------------------------------------------------------------------------------
    // ProgramNodeContribution interface
    // ---------------------------------------------------------------------------------------------------------------


    @Override
    public void openView() {
        // Update view
        //----------------------------------------------------------------------

        // Set GRIPLINK Proxy IP
        view.wrlGriplinkIp.setText(getInstallation().getTcpIpAddress());

        // Start GRIPLINK Proxy device info background timer loop
        uiTimer = new Timer(true);
        // Timer(true) runs on a daemon thread, so it does not keep the program alive; the first
        // tick fires at once and then one fires every 500 ms.
        uiTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Each tick hands the query to a new SwingWorker so the timer thread returns at
                // once; if one query is slow, workers from later ticks can run at the same time.
                SwingWorker worker = new SwingWorker<Void, Void>() {

                    @Override
                    public Void doInBackground() {
                        if (!pauseUiTimer) {
                            // A false result means no proxy data was read, so the info label shows
                            // the not-connected text instead of keeping old values.
                            if(!getInstallation().updateGriplinkProxyConfig(view))
                                view.resetGriplinkInfo();
                        }
                        return null;
                    }
                };
                worker.execute();
            }
        }, 0, 500);  // Trigger UI background task every 500 milliseconds, starting immediately

        super.openView();
    }


    @Override
    public void closeView() {

        // Stops future ticks only; a worker that has already started can still finish and write to
        // the label.
        uiTimer.cancel();

        super.closeView();
    }


    @Override
    public String getTitle() {
        return localResources.getString("NODE.CONNECT.TITLE");
    }


    @Override
    public boolean isDefined() {
        return true;  // This node is always defined
    }


    public void generateScript(ScriptWriter writer) {
        // The script depends only on the installation address and the socket name, which is why
        // isDefined can return true unconditionally.
        script_connect_griplink(writer);
    }


    // ---------------------------------------------------------------------------------------------------------------
    // Generate script
    // ---------------------------------------------------------------------------------------------------------------

    private void script_connect_griplink(ScriptWriter writer) {

        String griplinkIp = getInstallation().getTcpIpAddress();
        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);

        // Locale.US keeps formatting independent of the robot's language; with address A and
        // socket S the line is GL_CONNECT("A","S").
        writer.appendLine(String.format(Locale.US, "GL_CONNECT(\"%s\",\"%s\")", griplinkIp, socketName));
    }

}
