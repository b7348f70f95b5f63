/*
 * Builds the presets panel: a single-selection JList of PresetLine rows, drawn by
 * PresetListRenderer, inside a scroll pane. A header row with a "Preset:" label and a combo box is
 * set as the scroll pane's column header, so it stays above the list while rows scroll. The list
 * model and the combo both start empty. build returns the panel, combo and list so the caller can
 * fill and wire them. If uiFont is null, the panel, list, label and combo keep their default
 * fonts.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Builds the Presets sub-panel (preset combo + preset list).
 */
public class PresetsPanelBuilder {

	public static class PresetsPanelComponents {
		public final JPanel panel;
		public final JComboBox presetCombo;
		public final JList presetList;

		public PresetsPanelComponents(JPanel panel, JComboBox presetCombo, JList presetList) {
			this.panel = panel;
			this.presetCombo = presetCombo;
			this.presetList = presetList;
		}
	}

	public static PresetsPanelComponents build(Font uiFont) {
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		if (uiFont != null) {
			panel.setFont(uiFont);
		}
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.TAB_SEPARATOR_COLOR),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// List of presets with 2-column layout with minimal padding
		DefaultListModel<PresetLine> listModel = new DefaultListModel<>();
		JList<PresetLine> list = new JList<>(listModel);
		if (uiFont != null) {
			list.setFont(uiFont);
		}
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(8);
		list.setCellRenderer(new PresetListRenderer());
		list.setBackground(Color.WHITE);
		list.setOpaque(true);
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.getViewport().setOpaque(true);
		scrollPane.getViewport().setBackground(Color.WHITE);
		panel.add(scrollPane, BorderLayout.CENTER);

		// Compute scrollpane border insets
		Insets spInsets = new Insets(0, 0, 0, 0);
		try {
			Border b = scrollPane.getBorder();
			if (b != null) {
				spInsets = b.getBorderInsets(scrollPane);
			}
		} catch (Throwable ignored) {
		}

		// Build a header row for preset selection to display above the list
		JPanel comboRow = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 6);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		JLabel presetsLabel = new JLabel("Preset:");
		if (uiFont != null) {
			// The label is bold and one point above the given font, for example 13pt for a 12pt
			// font.
			float base = uiFont.getSize2D();
			presetsLabel.setFont(uiFont.deriveFont(Font.BOLD, base + 1));
		}
		comboRow.add(presetsLabel, c);

		JComboBox presetCombo = new JComboBox<>();
		if (uiFont != null) {
			presetCombo.setFont(uiFont.deriveFont(14f));
		}

		// The combo's preferred width is computed from this prototype text instead of its items,
		// so the width does not change as presets load. The try block keeps that width and sets
		// the height to 36px.
		presetCombo.setPrototypeDisplayValue("Preset 000 - Very long Name");
		try {
			Dimension pcSize = presetCombo.getPreferredSize();
			if (pcSize != null) {
				presetCombo.setPreferredSize(new Dimension(pcSize.width, 36));
			}
		} catch (Throwable ignored) {
		}

		// Before each popup opens, gets accessible child 0 of the combo's UI. If that child is a
		// JPopupMenu, the first JList among its direct children gets a fixed row height of 40px.
		// Any other child or any exception leaves the popup at its default row height.
		presetCombo.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				try {
					Object comp = presetCombo.getUI().getAccessibleChild(presetCombo, 0);
					if (comp instanceof JPopupMenu) {
						JPopupMenu popup = (JPopupMenu) comp;
						for (Component c : popup.getComponents()) {
							if (c instanceof JList) {
								((JList) c).setFixedCellHeight(40);
								break;
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		comboRow.add(presetCombo, c);

		// place the row in the scrollpane's column header so it stays above the list
		int topPad = 6;
		int bottomPad = 12; // larger bottom gap
		JPanel header = new JPanel(new BorderLayout());
		// add a bottom padding equal to bottomPad pixels
		header.setBorder(BorderFactory.createEmptyBorder(topPad, spInsets.left, bottomPad, spInsets.right));
		header.setOpaque(true);
		header.setBackground(Color.WHITE);
		header.add(comboRow, BorderLayout.CENTER);
		scrollPane.setColumnHeaderView(header);

		// The list is returned as a raw JList; its model is the DefaultListModel<PresetLine>
		// created above.
		return new PresetsPanelComponents(panel, presetCombo, list);
	}
}
