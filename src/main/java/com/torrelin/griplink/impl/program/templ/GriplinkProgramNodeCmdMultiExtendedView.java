/*
 * Abstract multi-port view that adds a preset-selection combobox to subPanels and then hands over
 * to buildCmdMultiUI for the rest of the layout. The combobox lists eight localized preset labels
 * numbered 0 to 7, so item position i is preset i. Its action events go to cobListener, a
 * GriplinkComboBoxListener constructed with this view.
 */
package com.torrelin.griplink.impl.program.templ;

import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.listener.GriplinkComboBoxAction;
import com.torrelin.griplink.impl.listener.GriplinkComboBoxListener;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public abstract class GriplinkProgramNodeCmdMultiExtendedView extends GriplinkProgramNodeCmdMultiView implements GriplinkComboBoxAction {

    /**
     * Assigned Preset Combobox
     */
    public JComboBox<String> cobAssignedPreset;

    /**
     * declare array lists
     */
    protected ArrayList<String> alPresets = new ArrayList<>();

    /**
     * listener
     */
    protected GriplinkComboBoxListener cobListener;


    /**
     * GriplinkProgramNodeCmdMultiExtendedView
     * @param style
     */
    public GriplinkProgramNodeCmdMultiExtendedView(Style style) {
        super(style);
    }


    /**
     * buildCmdMultiExtendedUI
     *
     * @param panelMainFrame
     * @param title
     * @param hasWstrCheckbox
     */
    protected void buildCmdMultiExtendedUI(JPanel panelMainFrame, String title, boolean hasWstrCheckbox) {

        // register Listeners
        cobListener = new GriplinkComboBoxListener(this);

        // buildPanelUI specific panels
        initPresetSelectionPanel();
        // The preset panel is already in subPanels when buildCmdMultiUI runs, so it is added ahead
        // of anything that call adds.
        buildCmdMultiUI(panelMainFrame, title, hasWstrCheckbox);
    }

    /**
     * initPresetSelectionPanel
     */
    protected void initPresetSelectionPanel() {

        // One-column grid: row 0 holds the header with 10 pixels of bottom spacing, and row 1
        // holds the combobox with none. Weightx 1 with horizontal fill stretches both rows to the
        // panel width.
        GridBagConstraints c = new GridBagConstraints();

        // -- pnlPresetSelection
        JPanel pnlPresetSelection = new JPanel();
        pnlPresetSelection.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        pnlPresetSelection.add(new WRLabelHeader(localResources.getString("NODE.CMD_EXTENDED.LABELS.GRIP_PRESET_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);

        // add cobAssignedPreset combobox
        c.insets = new Insets(0, 0, 0, 0);

        // Initialize ArrayList with 8 preset options
        for (int preset = 0; preset < 8; preset++) {
            // Each label is the localized preset word followed by the loop number, 0 through 7, so
            // the combobox index and the preset number agree.
            alPresets.add(String.format("%s %d", localResources.getString("EXPRESSIONS.PRESET"), preset));
        }
        cobAssignedPreset = new JComboBox(alPresets.toArray(new String[alPresets.size()]));
        cobAssignedPreset.setName(String.format("cobAssignedPreset#%d", 0));
        // cobListener must already exist here, which is why buildCmdMultiExtendedUI creates it
        // before calling this method.
        cobAssignedPreset.addActionListener(cobListener);
        c.gridy++;
        pnlPresetSelection.add(cobAssignedPreset, c);

        subPanels.add(pnlPresetSelection);
    }

}
