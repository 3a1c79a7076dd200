/*
 * Builds the editor for one LDAP query. It has base DN and filter fields, a one-column table of
 * attribute params with add and remove buttons, an attribute-name field, a sync-direction combo
 * and a card area with one detail panel per direction. Document listeners copy each text edit into
 * the shared LdapSingleQueryModel. Selecting a table row loads that param into the name field, the
 * combo and the visible card, and changing the combo switches the card and rewrites the selected
 * param's direction. The constructor must build the table, name and direction panels before the
 * cards and the query row, and it ends by disabling the whole panel.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class LdapSingleQueryPanel extends JPanel {
	private static final String LABEL_QUERY_TEXT = Common.getStr("DBSyncParamEditTab.LDAP.BaseDN");
	private static final String LABEL_QUERY_FILTER = Common.getStr("DBSyncParamEditTab.LDAP.Filter");
	private static final String LABEL_PARAMETER_NAME = Common.getStr("DBSyncParamEditTab.LDAP.AttributeName");
	private static final String LABEL_SYNC_DIRECTION = Common.getStr("DBSyncParamEditTab.LDAP.SyncDirection");

	private static final String HELP_TEXT_BASE_DN = Common.getStr("DBSyncParamEditTab.LDAP.Help.BaseDN");
	private static final String HELP_TEXT_FILTER = Common.getStr("DBSyncParamEditTab.LDAP.Help.Filter");

	/**
	 * Base DN field, bound to the model's query document; its listener pushes every edit into the
	 * model.
	 */
	private final JTextField queryTextArea;
	private final JTextField queryFilterArea;
	private final HelpButton helpQuery;
	private final HelpButton helpFilter;

	private final LdapSingleQueryModel ldapSingleQueryModel;

	//panel for each sync direction
	private final Map<LdapSyncParam.LdapSyncDirection, LdapAttributeSyncDirectionPanel> syncDirectionPanelMap = new HashMap<>() ;

	//compound panels
	private final JPanel queryDetailsPanel;
	private final JPanel tablePanel;
	private final JPanel attributeNamePanel;
	private final JPanel syncDirectionPanel;
	/**
	 * Each card is named by its direction's enum name, so show(cardsPanel, direction.name())
	 * selects the matching panel.
	 */
	private final JPanel cardsPanel = new JPanel(new java.awt.CardLayout());
	//componenets
	private JTable paramsTable;
	private JComboBox<LdapSyncParam.LdapSyncDirection> syncDirectionCB;
	private JTextField attributeNameTF;
	/**
	 * Card that is showing; the table selection listener pushes the selected param into it, so it
	 * must be set in the constructor before any selection can happen.
	 */
	private LdapAttributeSyncDirectionPanel currentSyncDirectionPanel;


	/**
	 * Construction order matters: initTablePanel assigns paramsTable and initSyncDirectionPanel
	 * assigns syncDirectionCB, and the listeners read both fields. fillCards fills the map that is
	 * read at the end, and initSingleQueryFields needs both text fields and both help buttons.
	 */
	public LdapSingleQueryPanel (LdapSingleQueryModel ldapSingleQueryModel) {
		super(new GridBagLayout());
		this.ldapSingleQueryModel = ldapSingleQueryModel;

		queryTextArea = initQueryTextArea();
		queryFilterArea = initQueryFilterArea();

		tablePanel = initTablePanel();
		attributeNamePanel = initAttributeNamePanel();
		syncDirectionPanel = initSyncDirectionPanel();

		helpQuery = new HelpButton(HELP_TEXT_BASE_DN);
		helpFilter = new HelpButton(HELP_TEXT_FILTER);

		fillCards(ldapSingleQueryModel);
		// Runs after the help buttons exist, because it adds them to the query row.
		queryDetailsPanel = initSingleQueryFields();

		java.awt.GridBagConstraints gridBagConstraints;
		//top panel: query text, query filter, help button
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(queryDetailsPanel, gridBagConstraints);

		//table panel for attributes
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		// With weightx 4 here and 6 in the right column, the table gets 40% of any extra width,
		// e.g. 40 of 100 spare pixels.
		gridBagConstraints.weightx = 4;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 4, 5);
		add(tablePanel, gridBagConstraints);

		//panel for attribute name
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.weightx = 6;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(20, 5, 5, 5);
		add(attributeNamePanel, gridBagConstraints);

		//panel for sync direction
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		// RELATIVE makes this row next-to-last; the cards row below takes the remainder.
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
		gridBagConstraints.weightx = 6;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
		add(syncDirectionPanel, gridBagConstraints);

		//panel for cards
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.weightx = 6;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
		add(cardsPanel, gridBagConstraints);

		//add default values to fields
		syncDirectionCB.setSelectedItem(LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA);
		// Card and current panel are set directly rather than left to the combo's item listener,
		// which fires no SELECTED event if GET_PERSONAL_DATA was already the selected item.
		java.awt.CardLayout cl = (java.awt.CardLayout) (cardsPanel.getLayout());
		currentSyncDirectionPanel = syncDirectionPanelMap.get(LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA);
		cl.show(cardsPanel, LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA.name());//show card panel for GET_PERSONAL_DATA

		// Starts fully disabled; LdapSyncQueriesPanel.onQuerySelected enables it once a query row
		// is chosen.
		LdapPanelUtil.setEnabledToAllComponents(this, false);
	}

	//===================
	//init components
	//===================
	//initializes Text Area for base DN
	private JTextField initQueryTextArea() {
		// Shares the model's query document, so the text lives in the model's document. setText
		// fires a remove and then an insert, so onChanges may first pass "" and then the new text.
		final JTextField queryTF = new TextFieldWithContextMenu(ldapSingleQueryModel.getQueryDocument(), null, 0);
		queryTF.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		queryTF.setPreferredSize(new Dimension(150, 20));
		queryTF.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				onChanges();
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				onChanges();
			}

			@Override
			public void changedUpdate(DocumentEvent documentEvent) {}

			// Sends the whole field text on every keystroke, not the changed fragment.
			private void onChanges() {
				ldapSingleQueryModel.updateQueryText(queryTF.getText());
			}
		});
		return queryTF;
	}

	//initializes Text Area for filter
	private JTextField initQueryFilterArea() {
		// Same wiring as the base DN field, using the filter document and updateFilter.
		final JTextField filterTF = new TextFieldWithContextMenu(ldapSingleQueryModel.getFilterDocument(), null, 0);
		filterTF.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		filterTF.setPreferredSize(new Dimension(150, 20));
		filterTF.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onChanges();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onChanges();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}

			private void onChanges() {
				ldapSingleQueryModel.updateFilter(filterTF.getText());
			}
		});
		return filterTF;
	}

	//initialize panel for table
	private JPanel initTablePanel() {
		final JPanel tablePanel = new JPanel(new BorderLayout(5, 5));
		// Assigned here, not in the constructor, because the name-field and combo listeners read
		// it later.
		paramsTable = new JTable(ldapSingleQueryModel.getTableModel());
		paramsTable.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		tablePanel.setBorder(new TitledBorder(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Title")));

		paramsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The scroll pane shows the column header and lets long lists scroll.
		tablePanel.add(new JScrollPane(paramsTable), BorderLayout.CENTER);

		//add panel with "add" and "delete" buttons
		final JPanel paramsButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JButton buttonAdd = new JButton("+");
		// Appends an empty param; the table model fires a full data change.
		buttonAdd.addActionListener(actionEvent -> ldapSingleQueryModel.getTableModel().addParam(new LdapSyncParam()));
		final JButton buttonRemove = new JButton("-");
		buttonRemove.addActionListener(actionEvent -> {
			// getSelectedRow returns -1 when no row is selected; the guard skips removal then.
			int selectedIndex = paramsTable.getSelectedRow();
			if (selectedIndex >= 0) {
				ldapSingleQueryModel.getTableModel().removeParam(selectedIndex);
			}
		});
		paramsButtonPanel.add(buttonAdd);
		paramsButtonPanel.add(buttonRemove);
		tablePanel.add(paramsButtonPanel, BorderLayout.NORTH);

		paramsTable.getSelectionModel().addListSelectionListener(e -> {
			// Waits for the final event of a selection gesture so the right side is loaded once.
			if (e.getValueIsAdjusting()) {
				return;
			}
			String text;
			LdapSyncParam.LdapSyncDirection syncDirection = null;
			LdapSyncParam param = null;
			// With no row selected, getAt(-1) throws and the catch branch blanks and disables the
			// right side. If getAt succeeds, the panels are already enabled, and a failure
			// re-disables them.
			try {
				int selectedIndex = paramsTable.getSelectedRow();
				LdapPanelUtil.setEnabledToAllComponents(attributeNamePanel, true);
				LdapPanelUtil.setEnabledToAllComponents(syncDirectionPanel, true);
				LdapPanelUtil.setEnabledToAllComponents(cardsPanel, true);
				param = ldapSingleQueryModel.getTableModel().getAt(selectedIndex);
				text = param.getAttributeName();
				syncDirection = param.getSyncDirection();

			} catch (Exception ex) {
				text = "";
				LdapPanelUtil.setEnabledToAllComponents(attributeNamePanel, false);
				LdapPanelUtil.setEnabledToAllComponents(syncDirectionPanel, false);
				LdapPanelUtil.setEnabledToAllComponents(cardsPanel, false);
			}
			// setText fires the name field's listener, which writes the text straight back into
			// the selected param through updateSelectedParam. With no selection that update finds
			// no row and does nothing.
			attributeNameTF.setText(text);
			// Must run before setData: if the direction differs, the combo listener switches the
			// card and updates currentSyncDirectionPanel synchronously. A null direction only
			// deselects, and the listener ignores that.
			syncDirectionCB.setSelectedItem(syncDirection);
			// param is null when nothing is selected.
			currentSyncDirectionPanel.setData(param);
		});


		return tablePanel;
	}

	private JPanel initAttributeNamePanel() {
		JPanel paramDetailsPanel = new JPanel(new BorderLayout(5, 5));
		JPanel paramNamePanel = new JPanel(new GridLayout(2, 1, 4, 4));
		paramNamePanel.add(new JLabel(LABEL_PARAMETER_NAME));

		// Shares the model's attribute-name document with the table selection listener, which
		// rewrites it on each row change.
		attributeNameTF = new TextFieldWithContextMenu(ldapSingleQueryModel.getAttributeNameDocument(), null, 0);
		paramNamePanel.add(attributeNameTF);

		attributeNameTF.setPreferredSize(new Dimension(200, 20));
		attributeNameTF.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

		attributeNameTF.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				onChanges();
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				onChanges();
			}

			@Override
			public void changedUpdate(DocumentEvent documentEvent) {
			}

			private void onChanges() {
				// -1 with no selection; updateSelectedParam then returns without touching any
				// param or calling the callback.
				int selectedIndex = paramsTable.getSelectedRow();
				String attributeName = "";
				try {
					// Reads from the model's document, which is the same document this field
					// displays.
					attributeName = ldapSingleQueryModel.getAttributeNameDocument().getText(0, ldapSingleQueryModel.getAttributeNameDocument().getLength());
				} catch (BadLocationException e) {
				}
				// Stores the name on the selected param and triggers the model's callback.
				ldapSingleQueryModel.getTableModel().updateSelectedParam(selectedIndex, attributeName);
			}
		});

		paramDetailsPanel.add(paramNamePanel, BorderLayout.NORTH);

		return paramDetailsPanel;
	}

	private JPanel initSyncDirectionPanel() {
		JPanel resultPanel = new JPanel(new BorderLayout(5, 5));
		JPanel syncDirectionPanel = new JPanel(new GridLayout(2, 1, 4, 4));

		syncDirectionPanel.add(new JLabel(LABEL_SYNC_DIRECTION));
		// Items and selection come from the model's combo model, not a local list.
		syncDirectionCB = new JComboBox<LdapSyncParam.LdapSyncDirection>(ldapSingleQueryModel.getSyncDirectionDBModel());
		syncDirectionCB.addItemListener(itemEvent -> {
			// A selection change sends DESELECTED for the old item and SELECTED for the new one;
			// only SELECTED acts.
			if (itemEvent.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			java.awt.CardLayout cl = (java.awt.CardLayout) (cardsPanel.getLayout());
			LdapSyncParam.LdapSyncDirection syncDirection = (LdapSyncParam.LdapSyncDirection) itemEvent.getItem();

			// The current panel is updated before setData below, so the data reaches the card now
			// showing.
			currentSyncDirectionPanel = syncDirectionPanelMap.get(syncDirection);
			cl.show(cardsPanel, syncDirection.name());
			final int selectedRow = paramsTable.getSelectedRow();
			// With no selected row only the visible card changes; no param is modified.
			if (selectedRow >= 0) {
				LdapSyncParam syncParam = ldapSingleQueryModel.getTableModel().getAt(paramsTable.getSelectedRow());
				// Changes the stored param object directly; neither a table event nor the callback
				// is fired here.
				syncParam.setSyncDirection(syncDirection);
				currentSyncDirectionPanel.setData(syncParam);
			}
		});
		syncDirectionPanel.add(syncDirectionCB);
		resultPanel.add(syncDirectionPanel);
		return resultPanel;
	}

	//panel with data for one query
	private JPanel initSingleQueryFields() {
		final JPanel result = new JPanel(new BorderLayout(5, 5));

		JPanel labelsPanel = new JPanel(new GridLayout(2,1,4,4));
		labelsPanel.add(new JLabel(LABEL_QUERY_TEXT));
		labelsPanel.add(new JLabel(LABEL_QUERY_FILTER));
		result.add(labelsPanel,BorderLayout.WEST);

		JPanel queryTextPanel= new JPanel(new BorderLayout(3,3));
		queryTextPanel.add(queryTextArea,BorderLayout.CENTER);
		helpQuery.setPreferredSize(helpQuery.getSize());
		queryTextPanel.add(helpQuery,BorderLayout.EAST);

		JPanel queryFilterPanel = new JPanel(new BorderLayout(3,3));
		queryFilterPanel.add(queryFilterArea,BorderLayout.CENTER);
		helpFilter.setPreferredSize(helpFilter.getSize());
		queryFilterPanel.add(helpFilter,BorderLayout.EAST);

		JPanel queryDataPanel = new JPanel(new GridLayout(2,1,4,4));
		queryDataPanel.add(queryTextPanel);
		queryDataPanel.add(queryFilterPanel);

		result.add(queryDataPanel, BorderLayout.CENTER);
		return result;
	}

	/**
	 * Both direction models get the query model's callback, so edits in either card report through
	 * the same callback.
	 */
	private void fillCards(LdapSingleQueryModel model) {
		ActionCallback callback = model.getCallback();
		LdapGetDataDirectionModel getDataModel = new LdapGetDataDirectionModel(callback);
		LdapSetDataDirectionModel setDataModel = new LdapSetDataDirectionModel(callback);

		addSyncDirectionPanel(new LdapGetDataDirectionPanel(getDataModel));
		addSyncDirectionPanel(new LdapSetDataDirectionPanel(setDataModel));

		// add cards with panels
		syncDirectionPanelMap.forEach((direction,panel) -> cardsPanel.add(panel, direction.name()));
	}

	@Override
	public void setEnabled(boolean b) {
		// component - tablePanel, If component is to be enabled, all of its children will be enabled recursively.
		LdapPanelUtil.setEnabledToAllComponents(queryDetailsPanel, b);
		LdapPanelUtil.setEnabledToAllComponents(tablePanel, b);
		tablePanel.setEnabled(b);
		super.setEnabled(b);
	}

	/**
	 * Blanking the fields fires their document listeners, so updateQueryText and updateFilter
	 * receive "" after the model is cleared.
	 */
	protected void clear() {
		ldapSingleQueryModel.clear();
		setQueryText("");
		setFilterText("");
	}

	public void setQueryText(String queryText) {
		queryTextArea.setText(queryText);
	}

	public void setFilterText(String filter) {
		queryFilterArea.setText(filter);
	}

	/**
	 * Acts only when the GET_PERSONAL_DATA card is a LdapGetDataDirectionPanel; otherwise the call
	 * is ignored.
	 */
	public void setDepDelimiter(String delimiter) {
		LdapGetDataDirectionPanel panel = getPanelByType(LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA, LdapGetDataDirectionPanel.class);
		if (panel == null) {
			return;
		}
		panel.setDepDelimiter(delimiter);
	}

	public String getDepDelimiter() {
		LdapGetDataDirectionPanel panel = getPanelByType(LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA, LdapGetDataDirectionPanel.class);
		if (panel == null) {
			// "," is the value used when no such panel exists.
			return ",";
		}
		return panel.getDepDelimiter();
	}

	//=========================
	// utility methods
	//=========================
	private void addSyncDirectionPanel(LdapAttributeSyncDirectionPanel panel) {
		// The key comes from the panel itself; a second panel with the same direction replaces the
		// map entry.
		LdapSyncParam.LdapSyncDirection type = panel.getSyncDirection();
		syncDirectionPanelMap.put(type, panel);
		cardsPanel.add(panel, type.name());
	}

	/**
	 * Returns null for a null argument, a direction with no panel (isInstance(null) is false) or a
	 * panel of another class.
	 */
	private <T> T getPanelByType(LdapSyncParam.LdapSyncDirection queryType, Class<T> cls) {
		if (queryType == null || cls == null) {
			return null;
		}
		LdapAttributeSyncDirectionPanel panel = syncDirectionPanelMap.get(queryType);
		if (!cls.isInstance(panel)) {
			return null;
		}
		return cls.cast(panel);
	}
}
