/*
 * Registers the Value/Wait program node: its id, fixed title, display order, and that it takes no
 * child nodes. Each view is styled by the robot software's major version. Each node gets a new
 * contribution bound to its own DataModel and the view.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.torrelin.griplink.impl.style.Style;
import com.torrelin.griplink.impl.style.V3Style;
import com.torrelin.griplink.impl.style.V5Style;

import java.util.Locale;

public class GriplinkProgramNodeWaitValueService implements SwingProgramNodeService<GriplinkProgramNodeWaitValueContribution, GriplinkProgramNodeWaitValueView> {
	 
  public String getId() {
    return "GriplinkProgramNodeWaitValue";
  }
 
  /**
   * Children are not allowed, and display order 16.0 sets where the node appears in the program
   * tree.
   */
  public void configureContribution(ContributionConfiguration configuration) {
    // Configure parent-child relationships
    configuration.setChildrenAllowed(false);
    // Position in program tree
    configuration.setDisplayOrderId(16.0);
  }
 
  public String getTitle(Locale locale) {
    // The locale is ignored; the same title is returned for every language.
    return "GRIPLINK Value/Wait";
  }
 
  @Override
  public GriplinkProgramNodeWaitValueView createView(ViewAPIProvider apiProvider) {
  	
  	SystemAPI systemAPI = apiProvider.getSystemAPI();
  	
    Style style = null;
  	
  	// Major version 5 or higher gets V5Style; any lower version gets V3Style.
  	if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) {
  		style = new V5Style();
  	} else {
  		style = new V3Style();
  	}  	
  	
    return new GriplinkProgramNodeWaitValueView(style);
  }
 
  @Override
  public GriplinkProgramNodeWaitValueContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeWaitValueView view,
  	DataModel model, CreationContext context) {
  	// The contribution wires itself to the view in its constructor.
  	return new GriplinkProgramNodeWaitValueContribution(apiProvider, view, model);
  }
 
}
