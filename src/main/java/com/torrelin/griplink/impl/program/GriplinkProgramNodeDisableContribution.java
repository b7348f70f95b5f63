package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdMultiContribution;

import java.util.Locale;

/**
 * GriplinkProgramNodeDisableContribution:
 * Implements the behaviour of the DISABLE command node
 * 
 */
public class GriplinkProgramNodeDisableContribution
	extends GriplinkProgramNodeCmdMultiContribution 
	implements ProgramNodeContribution {

	private final GriplinkProgramNodeDisableView view;
	
	/** Data model identifier (each node needs a unique identifier)*/
	private static final String DATA_MODEL_IDENTIFIER = "disable";
	

	/**
	 * Constructor.
	 * 
	 * @param apiProvider - API handler
	 * @param view - view handler
	 * @param model - data model reference
	 */
	public GriplinkProgramNodeDisableContribution(ProgramAPIProvider apiProvider,
			GriplinkProgramNodeDisableView view, DataModel model) {
		super(apiProvider, view, model);
		this.view = view;
	}

	@Override
	public void openView() {
		// Restore state view checkbox for each port
		for (int i = 0; i < view.alChbPorts.size(); i++){
			// Checkbox index i is used directly as the port number.
			view.alChbPorts.get(i).setSelected(
					getPortSelected(DATA_MODEL_IDENTIFIER, i));
		}
		// Restore wait-for-state view checkbox
		view.chbMWaitforState.setSelected(
				getWstrEnabled(DATA_MODEL_IDENTIFIER));

		super.openView();
	}

	@Override
	public void closeView() {
		super.closeView();
	}

	@Override
	public String getTitle() {
		return localResources.getString("NODE.DISABLE.TITLE");
	}

	@Override
	public boolean isDefined() {
		boolean noPortSelected = true;

		// Scans ports 0 to 31. The node is defined as soon as any port is selected; with none
		// selected it stays undefined.
		for (int port = 0; port < 32; port++) {
			if ( getPortSelected(DATA_MODEL_IDENTIFIER, port) ){
				noPortSelected = false;
				break;
			}
		}

		return !noPortSelected;
	}

	@Override
	public void generateScript(ScriptWriter writer) {
		String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
		
		// Written as True/False, the boolean literals URScript expects.
		String wstrString = getWstrEnabled(DATA_MODEL_IDENTIFIER) ? "True" : "False";
		// Generate script code for each selected device.
		for (int port = 0; port < 32; port++) {
			if (getPortSelected(DATA_MODEL_IDENTIFIER, port) ){
				// One GL_DISABLE line per selected port, in ascending order. Ports 0 and 3 give
				// two lines. Locale.US keeps %d in ASCII digits.
				writer.appendLine(String.format(Locale.US,"GL_DISABLE(%d,%s,\"%s\")"
						,port
						,wstrString
						,socketName 
						));
			}
		}
		
	}

}
