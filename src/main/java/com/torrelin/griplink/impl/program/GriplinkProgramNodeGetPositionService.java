/*
 * Registers the get-position node with the URCap framework under a fixed id and a fixed English
 * title. The node allows no children and has display order 11.0. Its view style is chosen from the
 * robot software's major version, and every node created shares the view passed in.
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

public class GriplinkProgramNodeGetPositionService implements
  SwingProgramNodeService<GriplinkProgramNodeGetPositionContribution, GriplinkProgramNodeGetPositionView> {
  public GriplinkProgramNodeGetPositionService() {}
  
  public String getId() {
    return "GriplinkProgramNodeGetPosition";
  }
  
  public void configureContribution(ContributionConfiguration configuration) {
    configuration.setChildrenAllowed(false);
    configuration.setDisplayOrderId(11.0);
    
  }
  
  /**
   * The locale is ignored, so the title never changes with the language setting.
   */
  public String getTitle(Locale locale) {
    return "GRIPLINK Get Position";
  }
  
  @Override
  public GriplinkProgramNodeGetPositionView createView(ViewAPIProvider apiProvider) {
    SystemAPI systemAPI = apiProvider.getSystemAPI();
    // Major version 5 or higher gets V5Style; anything below, such as 3, gets V3Style.
    final Style style = (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) ? new V5Style() : new V3Style();
    return new GriplinkProgramNodeGetPositionView(style);
  }
  
  @Override
  public GriplinkProgramNodeGetPositionContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeGetPositionView view,
      DataModel model, CreationContext context) {
    // Each node gets a new contribution bound to its own data model, while the view argument is
    // the one passed in by the framework.
    return new GriplinkProgramNodeGetPositionContribution(apiProvider, view, model);
  }
}
