package com.zennenia.tc.param.extdbsyncV2;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*
 * SyncQueriesPanel consists of left-side JTable component which has a list of Queries and SingleQueryPanel on the right part containing details of the Query chosen from the list
 */

public class SyncQueriesPanel extends JPanel {
	/*
	 * Left-side queries choice table
	 */
	protected JPanel QueriesTablePanel; 
	
	/*
	 * display of the details of single query
	 */
	protected SingleQueryPanel SingleQueryDetailsPanel; 

	/*
	 * Model of the queries table, providing the SingleQueryModel
	 */
	protected QueryTableModel m_Model;
	
	SyncQueriesPanel(final QueryTableModel model) {
		super(new GridBagLayout());	
		m_Model = model;
		QueriesTablePanel = initQueriesTablePanel(m_Model); //Left side choice table
		SingleQueryDetailsPanel = new SingleQueryPanel(m_Model.getSingleQueryModel());
		
		//Add the left side choice table and  the right side containing Single Query Details
		QueriesTablePanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		// REMAINDER puts both panels in one row with width shared 40 to 60.
		gbc.gridheight=GridBagConstraints.REMAINDER; //end row
		gbc.gridwidth = 1;
		gbc.weightx = 40;
		gbc.weighty = 100;
		add(QueriesTablePanel, gbc);
		gbc.weightx = 60;
		gbc.insets = new Insets(5, 5, 0, 5);
		add(SingleQueryDetailsPanel, gbc);
	}

	protected JPanel initQueriesTablePanel (QueryTableModel model) {
		final JTable QueriesTable = new JTable(model);
		JPanel QueriesPanel = new JPanel(new BorderLayout(5, 5));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		//Add button
		JButton buttonAdd = new JButton("+");
		buttonAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// New queries get id -1, the same unsaved marker the models use.
				model.addQuery(new SyncQuery(-1));
			}
		});
		
		//Remove button
		JButton buttonRemove = new JButton("-");
		buttonRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// With no selection this passes -1 to the model.
				model.removeQueryByIndex(QueriesTable.getSelectedRow());
			}
		});

		buttonsPanel.add(buttonAdd);
		buttonsPanel.add(buttonRemove);
		QueriesPanel.add(buttonsPanel,BorderLayout.NORTH);
		
		
		// Sets the viewport to the table's current size; rows added later scroll instead of
		// growing it.
		QueriesTable.setPreferredScrollableViewportSize(QueriesTable.getPreferredSize());
		// With no header, the table acts as a plain list of queries.
		QueriesTable.setTableHeader(null);
		QueriesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		QueriesTable.getSelectionModel().addListSelectionListener(
		        new ListSelectionListener() {
		            public void valueChanged(ListSelectionEvent e) {
		                if (e.getValueIsAdjusting()) return;
	                    OnQuerySelected(QueriesTable.getSelectedRow());
		            }
		        });
		
		JScrollPane QueriesScrollPane = new JScrollPane(QueriesTable);
		QueriesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		QueriesScrollPane.setHorizontalScrollBarPolicy(
											ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		QueriesPanel.add(QueriesScrollPane,BorderLayout.CENTER);
		return QueriesPanel;
	}

	/*
	 * reaction for choice of queries from left side table
	 */
	protected void OnQuerySelected(int index) {
		try {
			SyncQuery selected = m_Model.getAt(index);
			SingleQueryDetailsPanel.setEnabled(true);
			// The model must switch to the new query before the fields are set. The field
			// listeners write into whatever query is selected at that time.
			m_Model.setSelected (selected);
			SingleQueryDetailsPanel.setQueryText(selected.getQueryText());
			SingleQueryDetailsPanel.setFilterText(selected.getFilter());
		} catch (IndexOutOfBoundsException ex) {
			SyncQuery selected = new SyncQuery(-1);
			m_Model.setSelected(selected);
			SingleQueryDetailsPanel.setEnabled(false);
		}
	}
	
	public QueryTableModel getModel () {
		return m_Model;
	}
}
