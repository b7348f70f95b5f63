/*
 * A program node that closes the gripper connection when the robot program runs. It has no
 * settings of its own, so isDefined always reports true. generateScript writes a single GL_BYE
 * call for the socket the base class looks up under the "bye" key. Its title comes from the
 * localized resources held by the base class.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeContribution;

import java.util.Locale;

public class GriplinkProgramNodeByeContribution extends GriplinkProgramNodeContribution implements ProgramNodeContribution {
		
    @SuppressWarnings("unused")
	private final GriplinkProgramNodeByeView view;
    
    
    /**
     * The key passed to getSocketName to choose which socket this node disconnects.
     */
    private static final String DATA_MODEL_IDENTIFIER = "bye";
    
    
    public GriplinkProgramNodeByeContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeByeView view, DataModel model) {
    	super(apiProvider, view, model);
    	this.view = view;
    }
    
    
    /**
     * Title shown in program tree
     */
    @Override
    public String getTitle() {
    	return localResources.getString("NODE.BYE.TITLE");
    }
    
    
    /**
     * This contribution is always defined
     */
    @Override
    public boolean isDefined() {
    	return true;
    }

    
    /**
     * Generate URScript
     */
    @Override
    public void generateScript(ScriptWriter writer) {
    	script_disconnect_griplink(writer);
    }
    
    
    private void script_disconnect_griplink(ScriptWriter writer) {
    	String socketName = getSocketName(DATA_MODEL_IDENTIFIER);

		// Locale.US keeps the formatting independent of the robot's language setting. A socket
		// name s becomes the script line GL_BYE("s").
		writer.appendLine(String.format(Locale.US, 
				"GL_BYE(\"%s\")", socketName));
    }
    
}
