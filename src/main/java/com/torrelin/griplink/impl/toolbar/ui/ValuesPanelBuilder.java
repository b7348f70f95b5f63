/*
 * Creates the VALUE tab as a panel holding a scrolled, read-only JTable. The panel, table and
 * model are returned together so the caller can add and update rows through the model.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Builds the VALUE tab: a read-only two-column table that ValuesController fills.
 */
public class ValuesPanelBuilder {

	public static class ValuesPanelComponents {
		public final JPanel panel;
		public final JTable valuesTable;
		public final DefaultTableModel tableModel;

		public ValuesPanelComponents(JPanel panel, JTable valuesTable, DefaultTableModel tableModel) {
			this.panel = panel;
			this.valuesTable = valuesTable;
			this.tableModel = tableModel;
		}
	}

	public static ValuesPanelComponents build(Font uiFont) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.TAB_SEPARATOR_COLOR),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// The model starts with no rows and two columns, the second unnamed.
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Value", "" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Every cell refuses editing, so a double click never opens an editor over the
				// displayed values.
				return false;
			}
		};
		JTable table = new JTable(model);
		if (uiFont != null) {
			table.setFont(uiFont.deriveFont(14f));
		}
		table.setRowHeight(28);
		// With the header removed, the scroll pane shows no column names above the rows.
		table.setTableHeader(null);
		table.setShowGrid(false);
		table.setFocusable(false);
		// Together with the focus setting, rows are never highlighted on click.
		table.setRowSelectionAllowed(false);
		table.setBackground(Color.WHITE);

		JScrollPane scrollPane = new JScrollPane(table);
		// The viewport is also white, so the space below the last row matches the table.
		scrollPane.getViewport().setBackground(Color.WHITE);
		panel.add(scrollPane, BorderLayout.CENTER);
		return new ValuesPanelComponents(panel, table, model);
	}
}
