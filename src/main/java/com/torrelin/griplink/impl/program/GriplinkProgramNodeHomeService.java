/*
 * Service that registers the home program node. It supplies the node's id, title and
 * configuration, and it builds the view with a UI style chosen from the robot software's major
 * version. It then creates the contribution bound to that view and data model.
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

public class GriplinkProgramNodeHomeService
    implements
      SwingProgramNodeService<GriplinkProgramNodeHomeContribution, GriplinkProgramNodeHomeView> {

    public String getId() {
  	   return "GriplinkProgramNodeHome";
    }

    public void configureContribution(ContributionConfiguration configuration) {
        // Home nodes accept no child nodes, and display order 3.0 sets the node's position in the
        // program node list.
        configuration.setChildrenAllowed(false);
        configuration.setDisplayOrderId(3.0);
    }

    public String getTitle(Locale locale) {
	// The title is fixed English text; the locale argument is not used.
	return "GRIPLINK Home";
    }

    @Override
    public GriplinkProgramNodeHomeView createView(ViewAPIProvider apiProvider) {
      SystemAPI systemAPI = apiProvider.getSystemAPI();

      // Pick the UI style matching the major software version
      Style style;
      // Major version 5 or above gets V5Style and anything lower gets V3Style; for example, 5
      // selects V5Style and 3 selects V3Style.
      if(systemAPI.getSoftwareVersion().getMajorVersion()>=5)
        style = new V5Style();
      else
        style = new V3Style();

      return new GriplinkProgramNodeHomeView(style);
    }

    @Override
    public GriplinkProgramNodeHomeContribution createNode(ProgramAPIProvider apiProvider,
            GriplinkProgramNodeHomeView view, DataModel model, CreationContext context) {
        // The contribution receives the view built by createView and registers itself with that
        // view in its constructor.
        return new GriplinkProgramNodeHomeContribution(apiProvider, view, model);
    }

}
