/*
 * Builds the editor for one query: the query text and filter fields on top, and below them a
 * parameter table with add and remove buttons beside a details area for the selected parameter's
 * name, type and departments delimiter. The text fields share documents with SingleQueryModel, and
 * their document listeners push every insert or removal back through the model's update methods.
 * Selecting a table row loads that parameter's name and type into the detail editors, whose own
 * listeners then write edits back to the selected row through the table model. Everything starts
 * disabled; setEnabled turns it back on, keeping the details area off while no row is selected.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*
 * SingleQueryPanel provides basic interface for managing (removing, adding) single parameters and editing each parameter
 * Model consists of Query String, Query Filter and collection of SyncParam objects (Query's parameters)
 */

public class SingleQueryPanel extends JPanel {
	//Label texts
	private static final String LabelParameterName=Common.getStr("DBSyncParamEditTab.LDAP.AttributeName");
	private static final String LabelParameterType=Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Type");
	/**
	 * The query-text field takes its label from the BaseDN resource key and is paired with the
	 * BaseDN help text below.
	 */
	private static final String LabelQueryText=Common.getStr("DBSyncParamEditTab.LDAP.BaseDN");
	private static final String LabelQueryFilter=Common.getStr("DBSyncParamEditTab.LDAP.Filter");
	//Help Button texts
	private static final String HelpTextBaseDN=Common.getStr("DBSyncParamEditTab.LDAP.Help.BaseDN");
	private static final String HelpTextFilter=Common.getStr("DBSyncParamEditTab.LDAP.Help.Filter");
	private static final String HelpParameterName=Common.getStr("DBSyncParamEditTab.LDAP.Help.AttributeName");
	//Departments delimiter specific text
	private static final String LabelDeptsDelimiter=Common.getStr("DBSyncParamEditTab.SqlQuery.Params.DepartmentsDelimiter");
	
	/*
	 * Model of SingleQueryPanel
	 */
	private SingleQueryModel m_Model;
	/*
	 * Text Field of SQL Query
	 */
	private JTextField queryTextArea;
	/*
	 * Text Field of SQL Filter
	 */
	private JTextField queryFilterArea;
	/*
	 * Help button for query text
	 */
	private HelpButton m_HelpQuery;
	/*
	 * Help button for query filter
	 */
	private HelpButton m_HelpFilter;
	 /*
	  * panel consist of Query parameters
	  */
	private JPanel ParamsPanel;
	/*
	 * table of Query parameters
	 */
	private JTable ParamsTable;
	/*
	 * panel consist of Query Filter and Query Text
	 */
	private JPanel QueryDetailsPanel;
	/*
	 * panel with the selected parameter's name, type and delimiter
	 */
	private JPanel ParamDetailsPanel;
	/*
	 * panel with the departments delimiter field, shown for parameters of type DEPARTMENT
	 */
	private JPanel attributeMiscPanel;
	/*
	 * Text Field for departments delimiter 
	 */
	protected JTextField deptsDelimiterField;
	
	/**
	 * Order matters: the two query fields and help buttons are built before initPanel, because
	 * initSingleQueryFields places these existing components rather than creating its own.
	 */
	public SingleQueryPanel(SingleQueryModel model) {
		super(new BorderLayout(15, 30));

		m_Model = model;
		queryTextArea = initQueryTextArea();
		queryFilterArea = initQueryFilterArea();
		m_HelpQuery = new HelpButton(HelpTextBaseDN);
		m_HelpFilter = new HelpButton(HelpTextFilter);
		initPanel();
		// Every descendant starts disabled; SyncQueriesPanel calls setEnabled(true) once a query
		// row is selected.
		setEnabledToAllComponents(this, false);
	}

	/*
	 * panel initialization
	 */
	private void initPanel() {
			
		QueryDetailsPanel = initSingleQueryFields(m_Model);
		add(QueryDetailsPanel, BorderLayout.NORTH);
		
		ParamsPanel = new JPanel(new BorderLayout(5, 5));
		ParamsTable = new JTable(m_Model.getParamTableModel());
		ParamsTable.setBorder(new LineBorder(Color.GRAY));
		// Single selection means getSelectedRow names the one row that the detail editors read and
		// write.
		ParamsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ParamsPanel.add(new JScrollPane(ParamsTable),BorderLayout.CENTER);
		
		JPanel ParamsButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton buttonAdd = new JButton("+");
		buttonAdd.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Each click adds one fresh SyncParam through the table model.
				m_Model.getParamTableModel().addParam(new SyncParam());
			}
		});
		JButton buttonRemove = new JButton("-");
		buttonRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int selectedIndex=ParamsTable.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected, so removal is skipped in
				// that case.
				if(selectedIndex>=0) {
					m_Model.getParamTableModel().removeParam(selectedIndex);
				}
				
			}
		});
		ParamsButtonPanel.add(buttonAdd);
		ParamsButtonPanel.add(buttonRemove);
		ParamsPanel.add(ParamsButtonPanel, BorderLayout.NORTH);
		
		ParamDetailsPanel = new JPanel(new BorderLayout(15,15));
		JPanel paramNamePanel = new JPanel(new GridLayout(2, 1, 4, 4));
		paramNamePanel.add(new JLabel(LabelParameterName));
		// The name field shares the table model's name document, so the setText call in the
		// selection listener both fills the field and fires the document listener below.
		final JTextField paramNameArea = new JTextField(m_Model.getParamTableModel().getParamNameModel(), null, 0);
		paramNamePanel.add(paramNameArea);
		paramNameArea.setPreferredSize(new Dimension(200, 20));
		paramNameArea.setBorder( new LineBorder(Color.LIGHT_GRAY));
		// Any insert or removal in the name document asks the table model to copy the edit into
		// the selected row; with no row selected the index passed is -1.
		paramNameArea.getDocument().addDocumentListener(new DocumentListener () {

			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				int selectedIndex = ParamsTable.getSelectedRow();
				m_Model.getParamTableModel().updateSelectedParam(selectedIndex);
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				int selectedIndex = ParamsTable.getSelectedRow();
				m_Model.getParamTableModel().updateSelectedParam(selectedIndex);
			}

			// Attribute changes leave the plain text unchanged, so there is nothing to copy.
			@Override
			public void changedUpdate(DocumentEvent documentEvent) {
			}
		});
		ParamDetailsPanel.add(paramNamePanel,BorderLayout.NORTH);
		
		JPanel paramTypePanel = new JPanel(new GridLayout(2, 1, 4, 4));
		paramTypePanel.add(new JLabel(LabelParameterType));
		// The combo box is built on the table model's type model, so the listener below hears both
		// user picks and the programmatic setSelectedItem made when a row is selected.
		final JComboBox<ColumnParamType> paramTypeArea = new JComboBox<ColumnParamType>(m_Model.getParamTableModel().getParamTypeModel());
		paramTypePanel.add(paramTypeArea);
		paramTypeArea.getModel().addListDataListener(new ListDataListener (){

			@Override 
			public void intervalAdded(ListDataEvent listDataEvent) {
				int selectedIndex = ParamsTable.getSelectedRow();
				m_Model.getParamTableModel().updateSelectedParamType(selectedIndex);
			}

			@Override
			public void intervalRemoved(ListDataEvent listDataEvent) {
				int selectedIndex = ParamsTable.getSelectedRow();
				m_Model.getParamTableModel().updateSelectedParamType(selectedIndex);
			}

			@Override
			public void contentsChanged(ListDataEvent listDataEvent) {
				// Besides copying the type into the selected row, this shows the delimiter panel
				// only when the chosen type is DEPARTMENT and hides it when the selection is null.
				int selectedIndex = ParamsTable.getSelectedRow();
				m_Model.getParamTableModel().updateSelectedParamType(selectedIndex);
				Object type=paramTypeArea.getSelectedItem();
				
				if(type!=null)
					attributeMiscPanel.setVisible((type.equals(ColumnParamType.DEPARTMENT)));
				else attributeMiscPanel.setVisible(false);
			}
		}) ;
		ParamDetailsPanel.add(paramTypePanel, BorderLayout.CENTER);
		
		// The type listener above reads this field, so no type-model event may fire before this
		// assignment.
		attributeMiscPanel = new JPanel(new BorderLayout(15,15));
		deptsDelimiterField = new JTextField();
		attributeMiscPanel.add(new JLabel(LabelDeptsDelimiter), BorderLayout.WEST);
		attributeMiscPanel.add(deptsDelimiterField, BorderLayout.CENTER);
		// Stays hidden until the type listener sees DEPARTMENT selected.
		attributeMiscPanel.setVisible(false);
		ParamDetailsPanel.add(attributeMiscPanel,BorderLayout.SOUTH);
		
		ParamsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events while the selection is still adjusting are ignored; only the
				// settled selection is loaded.
				if (e.getValueIsAdjusting()) return;
				    String text;
				    ColumnParamType type=null;
				// Any exception while reading the row sends control to the catch, which blanks the
				// name, leaves the type null and disables the detail editors.
				try{int selectedIndex=ParamsTable.getSelectedRow();
					// Enabled before the row is read so the editors are live once filled; on
					// failure the catch turns them off again.
					setEnabledToAllComponents(ParamDetailsPanel, true);
					text = m_Model.getParamTableModel().getAt(selectedIndex).getName();
					type = m_Model.getParamTableModel().getAt(selectedIndex).getType();
				}catch (Exception ex) {
					text="";
					setEnabledToAllComponents(ParamDetailsPanel, false);
				}
				// Setting the text fires the name document listener, which calls
				// updateSelectedParam for the same row; setting the type fires the type model
				// listener, which also refreshes the delimiter panel's visibility.
				paramNameArea.setText(text);
				paramTypeArea.setSelectedItem(type);
		    }
		});
		
		// Parameter list and details share one row: weights 40 and 60 split extra width about
		// 40/60, the list fills in both directions and the details stretch only horizontally.
		JPanel ParamsPanel2=new JPanel(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.fill=GridBagConstraints.BOTH;
		gbc.gridheight=GridBagConstraints.REMAINDER;
		gbc.insets=new Insets(3,3,3,3);
		gbc.gridwidth=1;
		gbc.weighty=100;
		gbc.weightx=40;
		gbc.gridy=0;
		gbc.gridx=0;
		ParamsPanel2.add(ParamsPanel, gbc);
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.weightx=60;
		gbc.gridx=1;
		ParamsPanel2.add(ParamDetailsPanel, gbc);	
		
		add(ParamsPanel2, BorderLayout.CENTER);
	}

	/*
	 * creates 2 fields, for entering Query Text and Query Filter
	 */
	private JPanel initSingleQueryFields(SingleQueryModel model) {
		JPanel result = new JPanel(new BorderLayout(5, 5));
		JPanel labelsPanel = new JPanel(new GridLayout(2, 1, 4, 4));
		labelsPanel.add(new JLabel(LabelQueryText));
		labelsPanel.add(new JLabel(LabelQueryFilter));
		result.add(labelsPanel,BorderLayout.WEST);
		JPanel textFieldsPanel = new JPanel(new GridLayout(2, 1, 4, 4));
		
		JPanel queryTextPanel=new JPanel(new BorderLayout(3,3));
		queryTextPanel.add(queryTextArea, BorderLayout.CENTER);
		// Pins the button's current size as its preferred size, which then sets the width of the
		// EAST slot.
		m_HelpQuery.setPreferredSize(m_HelpQuery.getSize());
		queryTextPanel.add(m_HelpQuery, BorderLayout.EAST);
		
		JPanel queryFilterPanel=new JPanel(new BorderLayout(3,3));
		queryFilterPanel.add(queryFilterArea,BorderLayout.CENTER);
		m_HelpFilter.setPreferredSize(m_HelpFilter.getSize());
		queryFilterPanel.add(m_HelpFilter, BorderLayout.EAST);
		
		textFieldsPanel.add(queryTextPanel);
		textFieldsPanel.add(queryFilterPanel);
		
		result.add(textFieldsPanel, BorderLayout.CENTER);
		return result;
	}

	/*
	 * Initialize Filter text field
	 */
	private JTextField initQueryFilterArea() {
		// Bound to the model's filter document; every insert or removal sends the whole current
		// text to updateFilter, which stores it in the held query and fires the callback.
		JTextField result = new JTextField(m_Model.getFilter(), null, 0);
		result.setBorder( new LineBorder(Color.LIGHT_GRAY));
		result.setPreferredSize(new Dimension(150, 20));
		result.getDocument().addDocumentListener(new DocumentListener () {

			@Override
			public void insertUpdate(DocumentEvent e) {
				m_Model.updateFilter(result.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				m_Model.updateFilter(result.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		return result;
	}

	/*
	 * Initialize Query Text text field
	 */
	private JTextField initQueryTextArea() {
		// Bound to the model's query-text document; every insert or removal sends the whole
		// current text to updateQueryText, which stores it in the held query and fires the
		// callback.
		JTextField result = new JTextField(m_Model.getQueryText(), null, 0);
		result.setBorder( new LineBorder(Color.LIGHT_GRAY));
		result.setPreferredSize(new Dimension(150, 20));
		result.getDocument().addDocumentListener(new DocumentListener () {

			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				m_Model.updateQueryText(result.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				m_Model.updateQueryText(result.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent documentEvent) {
			}
		});
		
		return result;
	}
	
	/*
	 * Sets new Query Text
	 */
	public void setQueryText (String queryText) {
		// Replacing the text fires a removal and then an insertion on the shared document, so
		// changing "a" to "b" first stores "" and then "b" in the model's current query.
		queryTextArea.setText(queryText);
	}	
	
	/*
	 * Sets new Query Filter
	 */
	public void setFilterText (String filterText) {
		// Goes through the same removal-then-insertion path, so the filter reaches the model's
		// current query through its listener.
		queryFilterArea.setText(filterText);
	}

	/**
	 * Applies the state to every descendant, because JPanel.setEnabled alone does not reach child
	 * components. For example, setEnabled(true) while getSelectedRow() is -1 turns on the query
	 * fields and parameter list but leaves the name and type editors off.
	 */
	@Override
	public void setEnabled(boolean b) {
		setEnabledToAllComponents(ParamsPanel, b);
		setEnabledToAllComponents(QueryDetailsPanel, b);
		setEnabledToAllComponents(ParamDetailsPanel, b && ParamsTable.getSelectedRow() >= 0);
		super.setEnabled(b);
	}
	
	/**
	 * Collects descendants depth-first, each parent before its children; every Swing component is
	 * a Container, so this also reaches internals such as scroll pane viewports and combo box
	 * parts.
	 */
	private ArrayList<Component> getAllComponents(Container c) {
	    Component[] comps = c.getComponents();
	    ArrayList<Component> compList = new ArrayList<Component>();
	    for (Component comp : comps) {
	        compList.add(comp);
	        if (comp instanceof Container)
	            compList.addAll(getAllComponents((Container) comp));
	    }
	    return compList;
	}
	
	/**
	 * Toggles each descendant but not the container itself.
	 */
	private void setEnabledToAllComponents(Container container, boolean b) {
		ArrayList<Component> panels = getAllComponents(container);
		for (Component c:panels) {
			c.setEnabled(b);
		}
	}
	
}
