/*
 * Abstract base view for command nodes that hands its style to the parent panel view and ignores
 * action results unless a subclass overrides the hook.
 */
package com.torrelin.griplink.impl.program.templ;

import com.torrelin.griplink.impl.common.ActionResult;
import com.torrelin.griplink.impl.style.Style;

public abstract class GriplinkProgramNodeCmdActionView extends GriplinkProgramNodePanelView {

    public GriplinkProgramNodeCmdActionView(Style style) {
       super(style);
    }

    /**
     * Subclasses override this to react to a command's result.
     */
    public void processActionResult(ActionResult actionResult) {
      // Default: no-op
   }

}
