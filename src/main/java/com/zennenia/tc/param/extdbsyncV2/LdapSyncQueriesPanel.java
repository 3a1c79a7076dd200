/*
 * Places a table of LDAP queries beside an LdapSingleQueryPanel, and both are driven by one
 * LdapQueryTableModel. Selecting a row marks that query as selected in the model and copies its
 * base DN and filter into the editor. If a selection is made that getAt rejects, the editor is
 * disabled and cleared. The model is built first, because the editor takes its single-query model
 * from it.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class LdapSyncQueriesPanel extends JPanel {
	private final LdapSingleQueryPanel ldapSingleQueryPanel;
	private final LdapQueryTableModel ldapQueryTableModel;
	private JTable queriesTable;


	LdapSyncQueriesPanel(LdapQueryTableModel model) {
		super(new GridBagLayout());
		ldapQueryTableModel = model;
		JPanel queriesTablePanel = initQueriesTablePanel(ldapQueryTableModel);
		ldapSingleQueryPanel = new LdapSingleQueryPanel(ldapQueryTableModel.getSingleQueryModel());

		queriesTablePanel.setBorder(new TitledBorder(Common.getStr("DBSyncParamEditTab.LDAP.Queries")));

		// One constraints object is reused for both cells. Both keep BOTH fill and REMAINDER
		// height, and weights of 40 and 60 split extra width, e.g. 40 and 60 of 100 spare pixels.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridwidth = 1;
		gbc.weightx = 40;
		gbc.weighty = 100;
		add(queriesTablePanel, gbc);

		gbc.weightx = 60;
		gbc.insets = new Insets(5,5,0,5);
		add(ldapSingleQueryPanel,gbc);
	}

	public LdapSingleQueryPanel getSingleQueryPanel() {
		return ldapSingleQueryPanel;
	}


	//=================
	// inner methods
	//=================
	protected JPanel initQueriesTablePanel(LdapQueryTableModel queryTableModel) {
		queriesTable = new JTable(queryTableModel);
		JPanel queriesPanel = new JPanel(new BorderLayout(5, 5));

		//queries buttons panel
		final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JButton buttonAdd = new JButton("+");
		buttonAdd.addActionListener(actionEvent -> queryTableModel.addQuery(new LdapSyncQuery(-1)));
		final JButton buttonRemove = new JButton("-");
		buttonRemove.addActionListener(actionEvent -> queryTableModel.removeQueryByIndex(queriesTable.getSelectedRow()));
		buttonsPanel.add(buttonAdd);
		buttonsPanel.add(buttonRemove);
		queriesPanel.add(buttonsPanel, BorderLayout.NORTH);


		// Uses the table's preferred size at creation time, which depends on the rows in the model
		// at that moment.
		queriesTable.setPreferredScrollableViewportSize(queriesTable.getPreferredSize());
		queriesTable.setTableHeader(null);
		queriesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Acts only on the final event of a selection gesture, so each change loads the editor
		// once.
		queriesTable.getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting()) {
				return;
			}
			onQuerySelected(queriesTable.getSelectedRow());
		});

		final JScrollPane queriesScrollPane = new JScrollPane(queriesTable);
		queriesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		queriesScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		queriesPanel.add(queriesScrollPane, BorderLayout.CENTER);

		return queriesPanel;
	}

	/**
	 * An IndexOutOfBoundsException from getAt, e.g. with no selected row, disables the editor and
	 * clears its model and fields.
	 */
	protected void onQuerySelected(int index) {
		try {
			LdapSyncQuery selected = ldapQueryTableModel.getAt(index);
			ldapSingleQueryPanel.setEnabled(true);
			// Runs before the texts are set, because setting them fires the editor's listeners,
			// which call updateQueryText and updateFilter on the single-query model.
			ldapQueryTableModel.setSelected(selected);
			ldapSingleQueryPanel.setQueryText(selected.getQueryText());
			ldapSingleQueryPanel.setFilterText(selected.getFilter());
		} catch (IndexOutOfBoundsException ex) {
			ldapSingleQueryPanel.setEnabled(false);
			ldapSingleQueryPanel.clear();
		}
	}

	public LdapQueryTableModel getModel() {
		return ldapQueryTableModel;
	}

	public JTable getQueriesTable() {
		return queriesTable;
	}
}
