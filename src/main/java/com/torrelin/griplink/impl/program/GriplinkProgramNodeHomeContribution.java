/*
 * Program node contribution that emits a home command for the port stored under the "home" key.
 * The port and socket-name lookups come from the extended-command base class, and the constructor
 * links the view back to this contribution.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;

public class GriplinkProgramNodeHomeContribution extends  GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {

    private final GriplinkProgramNodeHomeView view;

    private static final String DATA_MODEL_IDENTIFIER = "home";

    public GriplinkProgramNodeHomeContribution(ProgramAPIProvider apiProvider,
        GriplinkProgramNodeHomeView view, DataModel model) {
        super(apiProvider, view, model);
        this.view = view;
        // Registers this contribution with the view so the view can reach it.
        this.view.setContribution(this);
    }

    @Override
    public void openView(){
      super.openView();
    }

    @Override
    public void closeView(){
      super.closeView();
    }

    public String getTitle(){
  	   return localResources.getString("NODE.HOME.TITLE");
    }

    public boolean isDefined(){
        // The node counts as defined once a port of 0 or above is assigned; -1 or lower leaves it
        // undefined.
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        return (assignedPort>-1);
    }

    public void generateScript(ScriptWriter writer) {
        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
        int port =  getAssignedPort(DATA_MODEL_IDENTIFIER);

        // No script line is written without an assigned port, which matches isDefined.
        if(port>-1) {
            // Locale.US keeps %d in ASCII digits; for example, port 2 with socket name "s1" yields
            // GL_HOME(2,"s1").
            writer.appendLine(String.format(Locale.US,"GL_HOME(%d,\"%s\")", port, socketName));
        }
    }

    @Override
    protected String getPrefix(){
      // Same key as the data model reads above.
      return DATA_MODEL_IDENTIFIER;
    }
}
