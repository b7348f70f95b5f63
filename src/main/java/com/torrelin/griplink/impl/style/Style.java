package com.torrelin.griplink.impl.style;

/**
 * Screen-dependent sizes of the GUI. The services pick the implementation by the host's major
 * software version: V3Style for the smaller CB3 screen, V5Style for version 5 and later.
 */
public interface Style {

	/**
	 * Font size of a section header.
	 *
	 * @param level header level, 1 being the top level
	 * @return font size in points
	 */
	public int getHeaderFontSize(int level);

	/**
	 * Style version. LayoutFunctions and GriplinkImages compare it with "V3" to choose the
	 * smaller sizes and images.
	 *
	 * @return "V3" or "V5"
	 */
	public String version();

}
