package com.torrelin.griplink.impl.toolbar;

import com.ur.urcap.api.contribution.toolbar.ToolbarContext;
import com.ur.urcap.api.contribution.toolbar.swing.SwingToolbarContribution;
import com.ur.urcap.api.contribution.toolbar.swing.SwingToolbarService;

/**
 * Registers the GRIPLINK toolbar and creates its contribution for each toolbar context.
 */
public class GriplinkToolbarService implements SwingToolbarService {

	@Override
	public SwingToolbarContribution createToolbar(ToolbarContext context) {
		return new GriplinkToolbarContribution(context);
	}
}
