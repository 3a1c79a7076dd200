/*
 * Provides the Swing tab for editing pay menus and their items: a list of menus on the left, the
 * selected menu's items in a table on the right, and two parameter panels underneath. Selecting a
 * menu loads a PayMenu, copies its fields into the left panel through menuDbToPanel and hands
 * menu.getItems() to the item table. Selecting a row copies that item into the right panel through
 * itemDbToPanel. Control listeners set menuModified or itemModified. Apply writes the panel back
 * through menuPanelToDb or itemPanelToDb and reloads, and Discard re-reads the loaded object.
 * Selection changes, refresh, add and copy first call askToSaveModifications, and copy and paste
 * go through the system clipboard, with a paste inserting new database rows.
 */
package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.pay.AccTypeSelectDialog;
import com.zennenia.tc.pay.AccTypeSelector;
import com.zennenia.tc.pay.ColorChooserLine;
import com.zennenia.tc.pay.PayMenu;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.pay.PayMenuTitle;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MaskFormatter;

public class PayMenuTab extends MainWindowTab {
	public static String ICON_NAME = "icon-tab-paymenu-%EN_RU%.png";
	/**
	 * Both strings are looked up through Common.getStr once, when the class is initialised, not
	 * each time the tab is shown.
	 */
	public static String ICON_TEXT = Common.getStr("PayMenuTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("PayMenuTab.Title");

	/**
	 * Action commands passed to registerKeyboardAction. The shared listeners built in the
	 * constructor and in initCenterRightPanel compare the event's command against them to choose
	 * between copy and paste.
	 */
	protected static final String MENU_COMMAND_COPY = "Menu copy";
	protected static final String MENU_COMMAND_PASTE = "Menu paste";
	protected static final String MENU_ITEM_COMMAND_COPY = "Menu item copy";
	protected static final String MENU_ITEM_COMMAND_PASTE = "Menu item paste";

	JPanel topPanel;
	ToolButton addButton;
	ToolButton delButton;
	ToolButton refreshButton;
	JPanel centerPanel;
	JPanel centerLeftPanel;
	MenuListModel menuListModel;
	JList<PayMenuTitle> menuList;
	JPanel centerRightPanel;
	JPanel itemTopPanel;
	ToolButton itemAddButton;
	ToolButton itemDelButton;
	ToolButton itemXlsButton;
	JPanel itemListPanel;
	ItemTableColumnModel itemTableColumnModel;
	ItemTableDataModel itemTableDataModel;
	JTable itemTable;
	JPanel bottomPanel;
	JPanel bottomLeftPanel;
	JLabel menuNameLabel;
	RestrictedField menuNameField;
	JLabel menuStartDateLabel;
	SpnxDatePicker menuStartDateField;
	JLabel menuEndDateLabel;
	SpnxDatePicker menuEndDateField;
	JLabel menuUsersLabel;
	JButton menuUsersButton;
	ColorChooserLine menuColorChooserLine;
	JButton menuParamApplyButton;
	JButton menuParamDiscardButton;
	JPanel bottomRightPanel;
	JTabbedPane itemParamTabbedPane;
	JPanel itemParamCommonTab;
	JLabel itemNameLabel;
	RestrictedField itemNameField;
	JLabel itemShortNameLabel;
	RestrictedField itemShortNameField;
	JLabel itemNumberLabel;
	RestrictedField itemNumberField;
	JLabel itemUnitNameLabel;
	RestrictedField itemUnitNameField;
	JLabel itemCostLabel;
	JRadioButton itemCostByNumberButton;
	/**
	 * Shadows the radio button's state so its action listener can ignore a click on the option
	 * that is already chosen. itemDbToPanel sets these flags itself, because setSelected fires no
	 * action event.
	 */
	boolean itemCostByNumberSelected;
	RestrictedField itemCostByNumberField;
	DoubleValueTextFieldValidator itemCostByNumberValidator;
	JRadioButton itemCostByParamButton;
	boolean itemCostByParamSelected;
	FilterableComboBox itemCostByParamCombo;
	JLabel itemAccTypeLabel;
	JTextField itemAccTypeField;
	JButton itemAccTypeSelButton;
	ColorChooserLine menuItemColorChooserLine;
	JPanel itemParamAdvTab;
	JCheckBox itemIncAccCheck;
	JLabel itemIncAccTypeLabel;
	AccTypeSelector itemIncAccTypeSelector;
	JLabel itemIncValueLabel;
	RestrictedField itemIncValueField;
	DoubleValueTextFieldValidator itemIncValueValidator;
	JPanel itemParamLimTab;
	JLabel restrictTimeRangeLabel;
	RangeEditor restrictTimeRangeEditor;
	JLabel restrictNumberLabel;
	JRadioButton restrictNumberUnlimitedRadio;
	/**
	 * Shadow flags for the three purchase-limit radios, kept in step the same way as the cost
	 * flags. The listeners compare against them so that only a real switch marks the item
	 * modified.
	 */
	boolean restrictNumberUnlimitedSelected;
	JRadioButton restrictNumberLimitedRadio;
	boolean restrictNumberLimitedSelected;
	JTextField restrictNumberLimitedField;
	DoubleValueTextFieldValidator restrictNumberValidator;
	JRadioButton restrictNumberByParamRadio;
	boolean restrictNumberByParamSelected;
	FilterableComboBox restrictNumberByParamCombo;
	/**
	 * Set by onMenuItemParamChanged and consumed by updateControlsState, which then calls
	 * updateRestrictParams once so the field or combo matching the chosen limit radio becomes
	 * usable.
	 */
	boolean restrictParamsChanged = false;
	JCheckBox restrictDay1;
	JCheckBox restrictDay2;
	JCheckBox restrictDay3;
	JCheckBox restrictDay4;
	JCheckBox restrictDay5;
	JCheckBox restrictDay6;
	JCheckBox restrictDay7;
	JTextField allowedDatesField;
	JButton allowedDatesButton;
	/**
	 * Working list of allowed dates for the shown item. itemDbToPanel sets it and the dates dialog
	 * replaces it. fillAllowedDates iterates it, so it has to be non-null whenever that method
	 * runs.
	 */
	Vector<Date> allowedItemDates = null;
	JButton itemParamApplyButton;
	JButton itemParamDiscardButton;

	/**
	 * Menu currently loaded from the database. It is null when nothing is selected or loading
	 * failed, and it is reloaded after each item add, delete, apply or paste.
	 */
	private PayMenu menu;
	private boolean menuModified;
	/**
	 * Working copy of the menu's user ids, made in menuDbToPanel. The users chooser edits it and
	 * menuPanelToDb passes it to the menu.
	 */
	private HashSet<Integer> menuUsers;
	/**
	 * Item shown in the right panel, taken from menu.getItems(). Every reload of menu makes it
	 * stale, so the reload paths reset it.
	 */
	private PayMenuItem item;
	private boolean itemModified;
	/**
	 * Working copy of the item's account type ids. itemDbToPanel creates it, the selection dialog
	 * edits it and itemPanelToDb stores it.
	 */
	private HashSet<Integer> itemAccTypes;
	/**
	 * True while updateSideParamsComboBoxes rebuilds the combos. The combo action events raised by
	 * the rebuild then do not mark the item as modified.
	 */
	private boolean sideParamsChanging = false;

	/**
	 * Builds three bands: a 50-pixel toolbar at the north, the menu list and item panel side by
	 * side in the centre, and the two 325-pixel parameter panels at the south.
	 */
	public PayMenuTab() {
		super();
		setLayout(new BorderLayout());
		topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(1000, 50));
		topPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
		add(topPanel, BorderLayout.NORTH);
		centerPanel = new JPanel();
		add(centerPanel, BorderLayout.CENTER);
		bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(1000, 325));
		add(bottomPanel, BorderLayout.SOUTH);

		// With a null layout, the toolbar buttons are positioned only by their absolute setBounds
		// coordinates.
		topPanel.setLayout(null);
		addButton = new ToolButton("add-item");
		topPanel.add(addButton);
		addButton.setBounds(10, 5, 40, 40);
		addButton.setToolTipText(Common.getStr("PayMenuTab.addItem"));
		addButton.setFocusPainted(false);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onAddClick();
			}
		});
		delButton = new ToolButton("del-item");
		topPanel.add(delButton);
		delButton.setBounds(60, 5, 40, 40);
		delButton.setToolTipText(Common.getStr("PayMenuTab.delItem"));
		delButton.setFocusPainted(false);
		delButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onDelClick();
			}
		});
		refreshButton = new ToolButton("refresh");
		topPanel.add(refreshButton);
		refreshButton.setBounds(160, 5, 40, 40);
		refreshButton.setToolTipText(Common.getStr("Common.Refresh"));
		refreshButton.setFocusPainted(false);
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onRefreshClick();
			}
		});

		centerPanel.setLayout(new GridLayout(1, 2, 10, 10));
		centerLeftPanel = new JPanel();
		centerPanel.add(centerLeftPanel);
		centerRightPanel = new JPanel();
		centerPanel.add(centerRightPanel);

		bottomPanel.setLayout(new GridLayout(1, 2, 10, 10));
		bottomLeftPanel = new JPanel();
		bottomPanel.add(bottomLeftPanel);
		bottomRightPanel = new JPanel();
		bottomPanel.add(bottomRightPanel);

		menuListModel = new MenuListModel();
		menuList = new JList<PayMenuTitle>(menuListModel);
		menuList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// updateControlsState enables this popup's entries by position: index 0 is copy and index
		// 1 is paste, so the order in MenuListPopupOptions must not change.
		menuList.setComponentPopupMenu(new MenuListPopupOptions());

		// Ctrl+C and Ctrl+V are bound with WHEN_FOCUSED, so they act on menus only while the list
		// itself has keyboard focus.
		KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false);
		KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, false);
		ActionListener l = e -> {
			if (e.getActionCommand().compareTo(MENU_COMMAND_COPY) == 0) {
				onMenuCopyClick();
			} else if (e.getActionCommand().compareTo(MENU_COMMAND_PASTE) == 0) {
				onMenuInsertClick();
			}
		};
		menuList.registerKeyboardAction(l, MENU_COMMAND_COPY, copyKeyStroke, JComponent.WHEN_FOCUSED);
		menuList.registerKeyboardAction(l, MENU_COMMAND_PASTE, pasteKeyStroke, JComponent.WHEN_FOCUSED);

		centerLeftPanel.setLayout(new BorderLayout());
		centerLeftPanel.add(new JScrollPane(menuList), BorderLayout.CENTER);
		// Ignoring events while getValueIsAdjusting is true means a menu is loaded and the save
		// prompt shown once per settled selection, not for each intermediate step.
		menuList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					onMenuSelectionChange();
			}
		});

		// Fills the right and bottom panels. initBottomRightPanel also seeds the purchase-limit
		// combo from the side parameters known at this point.
		initCenterRightPanel();
		initBottomLeftPanel();
		initBottomRightPanel();

		// Each change in the side-parameter holder rebuilds both side-parameter combos, so new or
		// removed parameters show up without reopening the tab.
		SideParamTypesHolder.get().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateSideParamsComboBoxes();
			}
		});
	}

	/**
	 * Builds the item side: a toolbar with add, delete and spreadsheet-export buttons above the
	 * item table. The table gets the same single selection, popup and Ctrl+C/Ctrl+V wiring as the
	 * menu list, but with the item commands.
	 */
	private void initCenterRightPanel() {
		centerRightPanel.setLayout(new BorderLayout());
		centerRightPanel.setBorder(new TitledBorder(Common.getStr("PayMenuTab.MenuItems.Title")));
		itemTopPanel = new JPanel();
		itemTopPanel.setPreferredSize(new Dimension(1000, 50));
		centerRightPanel.add(itemTopPanel, BorderLayout.NORTH);
		itemListPanel = new JPanel();
		centerRightPanel.add(itemListPanel, BorderLayout.CENTER);

		itemTopPanel.setLayout(null);
		itemAddButton = new ToolButton("add-item");
		itemTopPanel.add(itemAddButton);
		itemAddButton.setBounds(10, 5, 40, 40);
		itemAddButton.setToolTipText(Common.getStr("PayMenuTab.MenuItems.addItem"));
		itemAddButton.setFocusPainted(false);
		itemAddButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuItemAddClick();
			}
		});
		itemDelButton = new ToolButton("del-item");
		itemTopPanel.add(itemDelButton);
		itemDelButton.setBounds(60, 5, 40, 40);
		itemDelButton.setToolTipText(Common.getStr("PayMenuTab.MenuItems.delItem"));
		itemDelButton.setFocusPainted(false);
		itemDelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuItemDelClick();
			}
		});
		itemXlsButton = new ToolButton("xls");
		itemTopPanel.add(itemXlsButton);
		itemXlsButton.setBounds(160, 5, 40, 40);
		itemXlsButton.setToolTipText(Common.getStr("PayMenuTab.MenuItems.xlsItem"));
		itemXlsButton.setFocusPainted(false);
		itemXlsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuItemToXlsClick();
			}
		});

		itemTableColumnModel = new ItemTableColumnModel();
		// Starts without data. onMenuSelectionChange later supplies the loaded menu's item list,
		// or null when no menu is loaded.
		itemTableDataModel = new ItemTableDataModel(null);
		itemTable = new JTable(itemTableDataModel, itemTableColumnModel);
		itemTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Like the menu list popup, entry 0 is copy and entry 1 is paste, and updateControlsState
		// enables them by those indexes.
		itemTable.setComponentPopupMenu(new MenuItemsListPopupOptions());

		KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false);
		KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, false);
		ActionListener l = e -> {
			if (e.getActionCommand().compareTo(MENU_ITEM_COMMAND_COPY) == 0) {
				onMenuItemCopyClick();
			} else if (e.getActionCommand().compareTo(MENU_ITEM_COMMAND_PASTE) == 0) {
				onMenuItemInsertClick();
			}
		};
		itemTable.registerKeyboardAction(l, MENU_ITEM_COMMAND_COPY, copyKeyStroke, JComponent.WHEN_FOCUSED);
		itemTable.registerKeyboardAction(l, MENU_ITEM_COMMAND_PASTE, pasteKeyStroke, JComponent.WHEN_FOCUSED);

		itemListPanel.setLayout(new BorderLayout());
		itemListPanel.add(new JScrollPane(itemTable), BorderLayout.CENTER);
		// The row index reported here is used directly as an index into menu.getItems() by
		// onItemSelectionChange.
		itemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					onItemSelectionChange();
			}
		});
	}

	/**
	 * Lays out the menu fields (name, start and end dates, users button, colour) in 25-pixel rows.
	 * Each field reports edits to onMenuParamChanged, which enables Apply and Discard.
	 */
	private void initBottomLeftPanel() {
		bottomLeftPanel.setLayout(null);
		bottomLeftPanel.setBorder(new TitledBorder(Common.getStr("PayMenuTab.MenuParams.Title")));

		int y = 20;

		// Insertions and removals both count as edits. changedUpdate only reports attribute
		// changes, which these plain fields do not produce. Programmatic setText also fires these,
		// which is why callers clear menuModified after menuDbToPanel.
		DocumentListener xFieldDocumentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				onMenuParamChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				onMenuParamChanged();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		};

		menuNameLabel = new JLabel(Common.getStr("PayMenuTab.MenuParams.Name"));
		bottomLeftPanel.add(menuNameLabel);
		menuNameLabel.setBounds(10, y, 200, 20);

		menuNameField = new RestrictedField(100);
		bottomLeftPanel.add(menuNameField);
		menuNameField.setBounds(210, y, 235, 20);
		menuNameField.getDocument().addDocumentListener(xFieldDocumentListener);

		y += 25;
		menuStartDateLabel = new JLabel(Common.getStr("PayMenuTab.MenuParams.StartDate"));
		bottomLeftPanel.add(menuStartDateLabel);
		menuStartDateLabel.setBounds(10, y, 200, 20);

		menuStartDateField = new SpnxDatePicker(true, false);
		bottomLeftPanel.add(menuStartDateField);
		menuStartDateField.setBounds(210, y, 235, 20);
		// Watches the picker's "value" property, so any change of the chosen date marks the menu
		// modified.
		menuStartDateField.addPropertyChangeListener("value", evt -> onMenuParamChanged());

		y += 25;
		menuEndDateLabel = new JLabel(Common.getStr("PayMenuTab.MenuParams.EndDate"));
		bottomLeftPanel.add(menuEndDateLabel);
		menuEndDateLabel.setBounds(10, y, 200, 20);

		menuEndDateField = new SpnxDatePicker(true, false);
		bottomLeftPanel.add(menuEndDateField);
		menuEndDateField.setBounds(210, y, 235, 20);
		menuEndDateField.addPropertyChangeListener("value", evt -> onMenuParamChanged());

		y += 25;
		menuUsersLabel = new JLabel(Common.getStr("PayMenuTab.MenuParams.Users"));
		bottomLeftPanel.add(menuUsersLabel);
		menuUsersLabel.setBounds(10, y, 200, 20);

		menuUsersButton = new JButton(Common.getStr("Common.select"));
		bottomLeftPanel.add(menuUsersButton);
		menuUsersButton.setBounds(210, y, 235, 20);
		menuUsersButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuUsersSelectClick();
			}
		});

		y += 25;
		menuColorChooserLine = new ColorChooserLine(MainWindow.get());
		// The colour line reports a changed colour through its notifier, which marks the menu
		// modified just like a text edit.
		menuColorChooserLine.addNotifierListener(this::onMenuParamChanged);
		menuColorChooserLine.setLocation(10, y);
		bottomLeftPanel.add(menuColorChooserLine);
		menuColorChooserLine.setSizes(200, 205);

		y += 140;

		menuParamApplyButton = new JButton(Common.getStr("Common.apply"));
		bottomLeftPanel.add(menuParamApplyButton);
		// Apply and Discard sit at a fixed y of 284 instead of following y, which lines them up
		// with the item panel's buttons at the same height.
		menuParamApplyButton.setBounds(40, 284, 180, 30);
		menuParamApplyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuParamApplyClick();
			}
		});
		menuParamDiscardButton = new JButton(Common.getStr("Common.discard"));
		bottomLeftPanel.add(menuParamDiscardButton);
		menuParamDiscardButton.setBounds(240, 284, 180, 30);
		menuParamDiscardButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuParamDiscardClick();
			}
		});
	}

	/**
	 * Builds the item editor as three tabs: common fields (names, number, unit, cost, account
	 * types, colour), an advanced tab for the account increment, and a limitations tab for time
	 * range, purchase count, weekdays and allowed dates. Every control routes its edits to
	 * onMenuItemParamChanged.
	 */
	private void initBottomRightPanel() {
		bottomRightPanel.setLayout(null);
		bottomRightPanel.setBorder(new TitledBorder(Common.getStr("PayMenuTab.ItemParams.Title")));
		DocumentListener xFieldDocumentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				onMenuItemParamChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				onMenuItemParamChanged();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		};
		// Used for combos and check boxes, which report changes as action events instead of
		// document events.
		ActionListener xFieldActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onMenuItemParamChanged();
			}
		};
		itemParamTabbedPane = new JTabbedPane(JTabbedPane.TOP);
		itemParamCommonTab = new JPanel();
		// The fixed preferred size is the area the surrounding scroll pane scrolls over, because
		// the tab places its children absolutely.
		itemParamCommonTab.setPreferredSize(new Dimension(410, 280));
		JScrollPane xItemCommonTabScroll = new JScrollPane(itemParamCommonTab);
		// A 16-pixel step makes the mouse wheel and arrow buttons scroll at a usable speed.
		xItemCommonTabScroll.getVerticalScrollBar().setUnitIncrement(16);
		xItemCommonTabScroll.getHorizontalScrollBar().setUnitIncrement(16);
		itemParamAdvTab = new JPanel();
		itemParamTabbedPane.add(Common.getStr("PayMenuTab.ItemParams.Common"), xItemCommonTabScroll);
		itemParamTabbedPane.add(Common.getStr("PayMenuTab.ItemParams.Adv"), itemParamAdvTab);
		itemParamLimTab = new JPanel();
		itemParamLimTab.setLayout(null);
		itemParamLimTab.setPreferredSize(new Dimension(410, 280));
		JPanel xItemLimPanel = new JPanel(new BorderLayout());
		itemParamTabbedPane.add(Common.getStr("PayMenuTab.ItemParams.Limitations"), xItemLimPanel);
		JScrollPane xLimSP = new JScrollPane(itemParamLimTab);
		xItemLimPanel.add(xLimSP);
		xLimSP.getVerticalScrollBar().setUnitIncrement(16);
		xLimSP.getHorizontalScrollBar().setUnitIncrement(16);
		bottomRightPanel.add(itemParamTabbedPane);

		itemParamCommonTab.setLayout(null);

		int y = 5;

		itemNameLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.Name"));
		itemParamCommonTab.add(itemNameLabel);
		itemNameLabel.setBounds(10, y, 185, 20);
		itemNameField = new RestrictedField(100);
		itemParamCommonTab.add(itemNameField);
		itemNameField.setBounds(195, y, 225, 20);
		itemNameField.getDocument().addDocumentListener(xFieldDocumentListener);

		y += 25;
		itemShortNameLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.ShortName"));
		itemParamCommonTab.add(itemShortNameLabel);
		itemShortNameLabel.setBounds(10, y, 185, 20);
		itemShortNameField = new RestrictedField(100);
		itemParamCommonTab.add(itemShortNameField);
		itemShortNameField.setBounds(195, y, 225, 20);
		itemShortNameField.getDocument().addDocumentListener(xFieldDocumentListener);

		y += 25;
		itemNumberLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.Number"));
		itemParamCommonTab.add(itemNumberLabel);
		itemNumberLabel.setBounds(10, y, 185, 20);
		itemNumberField = new RestrictedField(100);
		itemParamCommonTab.add(itemNumberField);
		itemNumberField.setBounds(195, y, 225, 20);
		itemNumberField.getDocument().addDocumentListener(xFieldDocumentListener);

		y += 25;
		itemUnitNameLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.UnitName"));
		itemParamCommonTab.add(itemUnitNameLabel);
		itemUnitNameLabel.setBounds(10, y, 185, 20);
		itemUnitNameField = new RestrictedField(100);
		itemParamCommonTab.add(itemUnitNameField);
		itemUnitNameField.setBounds(195, y, 225, 20);
		itemUnitNameField.getDocument().addDocumentListener(xFieldDocumentListener);

		y += 25;
		itemCostLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.Cost"));
		itemParamCommonTab.add(itemCostLabel);
		itemCostLabel.setBounds(10, y, 185, 20);
		y += 25;
		itemCostByNumberButton = new JRadioButton(Common.getStr("PayMenuTab.ItemParams.Cost.ByNumber"));
		itemParamCommonTab.add(itemCostByNumberButton);
		itemCostByNumberButton.setBounds(10, y, 185, 20);
		// The early return ignores a click on the option that is already chosen, so the click
		// neither marks the item modified nor moves focus. On a real switch, the flags flip before
		// updateCostParams enables the number field.
		itemCostByNumberButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (itemCostByNumberSelected)
					return;
				itemCostByNumberSelected = true;
				itemCostByParamSelected = false;
				onMenuItemParamChanged();
				updateCostParams();
			}
		});
		itemCostByNumberField = new RestrictedField(100);
		itemParamCommonTab.add(itemCostByNumberField);
		itemCostByNumberField.setBounds(195, y, 225, 20);
		itemCostByNumberField.getDocument().addDocumentListener(xFieldDocumentListener);

		// Accepts only non-negative numbers. itemPanelToDb stores "0.0" whenever this validator
		// rejects the text.
		itemCostByNumberValidator = new DoubleValueTextFieldValidator();
		itemCostByNumberValidator.setCanBeNegative(false);
		itemCostByNumberValidator.bindTo(itemCostByNumberField);

		y += 25;
		itemCostByParamButton = new JRadioButton(Common.getStr("PayMenuTab.ItemParams.Cost.ByParam"));
		itemParamCommonTab.add(itemCostByParamButton);
		itemCostByParamButton.setBounds(10, y, 185, 20);
		itemCostByParamButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (itemCostByParamSelected)
					return;
				itemCostByParamSelected = true;
				itemCostByNumberSelected = false;
				onMenuItemParamChanged();
				updateCostParams();
			}
		});

		// The group makes the fixed-cost and parameter-cost choices mutually exclusive. The shadow
		// flags above are kept in step by hand.
		ButtonGroup xCostTypeGroup = new ButtonGroup();
		xCostTypeGroup.add(itemCostByNumberButton);
		xCostTypeGroup.add(itemCostByParamButton);

		itemCostByParamCombo = new FilterableComboBox();
		itemParamCommonTab.add(itemCostByParamCombo);
		itemCostByParamCombo.setBounds(195, y, 225, 20);
		// Picking another parameter counts as an item edit, unless sideParamsChanging is set
		// during a rebuild.
		itemCostByParamCombo.addActionListener(xFieldActionListener);

		y += 25;
		itemAccTypeLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.AccTypes"));
		itemParamCommonTab.add(itemAccTypeLabel);
		itemAccTypeLabel.setBounds(10, y, 185, 20);
		itemAccTypeField = new JTextField();
		// Read-only display. Its text is rebuilt from itemAccTypes by updateItemAccTypeField after
		// loading or after the selection dialog.
		itemAccTypeField.setEditable(false);
		itemParamCommonTab.add(itemAccTypeField);
		itemAccTypeField.setBounds(195, y, 190, 20);

		itemAccTypeSelButton = new JButton("...");
		itemParamCommonTab.add(itemAccTypeSelButton);
		itemAccTypeSelButton.setBounds(385, y, 35, 20);
		itemAccTypeSelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuItemAccTypeSelClick();
			}
		});

		y += 25;
		menuItemColorChooserLine = new ColorChooserLine(MainWindow.get());
		menuItemColorChooserLine.addNotifierListener(() -> onMenuItemParamChanged());
		menuItemColorChooserLine.setLocation(10, y);
		itemParamCommonTab.add(menuItemColorChooserLine);
		menuItemColorChooserLine.setSizes(185, 195);

		y += 25;

		itemParamAdvTab.setLayout(null);
		// y restarts at the top because the advanced tab is a separate panel with its own
		// coordinates.
		y = 5;
		itemIncAccCheck = new JCheckBox(Common.getStr("PayMenuTab.ItemParams.IncAcc"));
		itemParamAdvTab.add(itemIncAccCheck);
		itemIncAccCheck.setBounds(10, y, 410, 20);
		itemIncAccCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onIncAccCheckModified();
			}
		});

		y += 25;
		itemIncAccTypeLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.IncAcc.AccType"));
		itemParamAdvTab.add(itemIncAccTypeLabel);
		itemIncAccTypeLabel.setBounds(30, y, 155, 20);
		itemIncAccTypeSelector = new AccTypeSelector();
		itemParamAdvTab.add(itemIncAccTypeSelector);
		itemIncAccTypeSelector.setBounds(185, y, 235, 20);
		itemIncAccTypeSelector.addActionListener(xFieldActionListener);

		y += 25;
		itemIncValueLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.IncAcc.IncValue"));
		itemParamAdvTab.add(itemIncValueLabel);
		itemIncValueLabel.setBounds(30, y, 155, 20);
		itemIncValueField = new RestrictedField(100);
		itemParamAdvTab.add(itemIncValueField);
		itemIncValueField.setBounds(185, y, 235, 20);
		itemIncValueField.getDocument().addDocumentListener(xFieldDocumentListener);
		// Like the cost validator, this one rejects negative values. onMenuItemParamApplyClick
		// refuses to save when the check box is on and this validator fails.
		itemIncValueValidator = new DoubleValueTextFieldValidator();
		itemIncValueValidator.setCanBeNegative(false);
		itemIncValueValidator.bindTo(itemIncValueField);

		y += 25;

		// Both buttons are created here but added to bottomRightPanel further down, below the
		// tabbed pane and outside the tabs.
		itemParamApplyButton = new JButton(Common.getStr("Common.apply"));
		itemParamDiscardButton = new JButton(Common.getStr("Common.discard"));

		y = 5;
		restrictTimeRangeLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.Limitations.TimeRangeLimit"));
		itemParamLimTab.add(restrictTimeRangeLabel);
		restrictTimeRangeLabel.setBounds(10, y, 400, 20);
		y += 25;
		// The default range covers minutes 0 to 24*60-1 = 1439, that is the whole day from 00:00
		// to 23:59.
		DayTimeRange xTimeRange = new DayTimeRange();
		xTimeRange.set1(0);
		xTimeRange.set2(24 * 60 - 1);
		restrictTimeRangeEditor = new RangeEditor(xTimeRange);
		itemParamLimTab.add(restrictTimeRangeEditor);
		restrictTimeRangeEditor.setLocation(30, y);
		y += 25;
		restrictNumberLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.Limitations.PurchaseNumber"));
		itemParamLimTab.add(restrictNumberLabel);
		restrictNumberLabel.setBounds(10, y, 400, 20);
		y += 25;

		restrictNumberUnlimitedRadio = new JRadioButton(
				Common.getStr("PayMenuTab.ItemParams.Limitations.PurchaseNumber.Unlimited"));
		restrictNumberLimitedRadio = new JRadioButton(
				Common.getStr("PayMenuTab.ItemParams.Limitations.PurchaseNumber.Limited"));
		restrictNumberByParamRadio = new JRadioButton(
				Common.getStr("PayMenuTab.ItemParams.Limitations.PurchaseNumber.ByParam"));
		itemParamLimTab.add(restrictNumberUnlimitedRadio);
		itemParamLimTab.add(restrictNumberLimitedRadio);
		itemParamLimTab.add(restrictNumberByParamRadio);

		restrictNumberLimitedField = new TextFieldWithContextMenu();
		restrictNumberByParamCombo = new FilterableComboBox();
		itemParamLimTab.add(restrictNumberLimitedField);
		itemParamLimTab.add(restrictNumberByParamCombo);

		// The editor starts in the unlimited state with both dependent controls disabled.
		// itemDbToPanel overrides this for each loaded item.
		restrictNumberUnlimitedRadio.setSelected(true);
		restrictNumberLimitedField.setEditable(false);
		restrictNumberByParamCombo.setEnabled(false);

		// Unlike the cost radios, these listeners do not toggle the dependent controls themselves.
		// They raise restrictParamsChanged through onMenuItemParamChanged, and updateControlsState
		// then calls updateRestrictParams.
		restrictNumberUnlimitedRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (restrictNumberUnlimitedSelected)
					return;
				restrictNumberUnlimitedSelected = true;
				restrictNumberLimitedSelected = false;
				restrictNumberByParamSelected = false;
				onMenuItemParamChanged();
			}
		});
		restrictNumberLimitedRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (restrictNumberLimitedSelected)
					return;
				restrictNumberUnlimitedSelected = false;
				restrictNumberLimitedSelected = true;
				restrictNumberByParamSelected = false;
				onMenuItemParamChanged();
			}
		});
		restrictNumberByParamRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (restrictNumberByParamSelected)
					return;
				restrictNumberUnlimitedSelected = false;
				restrictNumberLimitedSelected = false;
				restrictNumberByParamSelected = true;
				onMenuItemParamChanged();
			}
		});
		restrictNumberLimitedField.getDocument().addDocumentListener(xFieldDocumentListener);
		restrictNumberByParamCombo.addActionListener(xFieldActionListener);

		ButtonGroup xPurchaseNumberGroup = new ButtonGroup();
		xPurchaseNumberGroup.add(restrictNumberUnlimitedRadio);
		xPurchaseNumberGroup.add(restrictNumberLimitedRadio);
		xPurchaseNumberGroup.add(restrictNumberByParamRadio);

		restrictNumberUnlimitedRadio.setBounds(30, y, 180, 20);
		y += 25;
		restrictNumberLimitedRadio.setBounds(30, y, 180, 20);
		restrictNumberLimitedField.setBounds(210, y, 50, 20);
		y += 25;
		restrictNumberByParamRadio.setBounds(30, y, 180, 20);
		restrictNumberByParamCombo.setBounds(210, y, 200, 20);
		// Zero is explicitly allowed, so a fixed purchase limit of 0 passes validation, while
		// negative numbers are rejected.
		restrictNumberValidator = new DoubleValueTextFieldValidator();
		restrictNumberValidator.setCanBeNegative(false);
		restrictNumberValidator.setCanBeZero(true);
		restrictNumberValidator.bindTo(restrictNumberLimitedField);

		// Only STRING-typed side parameters of the PERSONAL table are offered. With none
		// available, the by-parameter radio and its combo stay disabled.
		for (SideParamType sideParam : SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL)) {
			if (sideParam.getType() == SideParamType.Type.STRING) {
				restrictNumberByParamCombo.addItem(sideParam);
			}
		}
		if (restrictNumberByParamCombo.getItemCount() == 0) {
			restrictNumberByParamRadio.setEnabled(false);
			restrictNumberByParamCombo.setEnabled(false);
		}

		y += 25;
		JLabel xDaysLimitationLabel = new JLabel(Common.getStr("PayMenuTab.ItemParams.Limitations.DaysOfWeek"));
		xDaysLimitationLabel.setBounds(10, y, 400, 20);
		itemParamLimTab.add(xDaysLimitationLabel);
		y += 25;
		// The labels Common.dow.0 to Common.dow.6 stand 30 pixels apart. The check boxes below use
		// the same x positions, so restrictDay1 sits under dow.0 and restrictDay7 under dow.6.
		JLabel xDayLim1 = new JLabel(Common.getStr("Common.dow.0"));
		xDayLim1.setBounds(10, y, 20, 20);
		itemParamLimTab.add(xDayLim1);
		JLabel xDayLim2 = new JLabel(Common.getStr("Common.dow.1"));
		xDayLim2.setBounds(40, y, 20, 20);
		itemParamLimTab.add(xDayLim2);
		JLabel xDayLim3 = new JLabel(Common.getStr("Common.dow.2"));
		xDayLim3.setBounds(70, y, 20, 20);
		itemParamLimTab.add(xDayLim3);
		JLabel xDayLim4 = new JLabel(Common.getStr("Common.dow.3"));
		xDayLim4.setBounds(100, y, 20, 20);
		itemParamLimTab.add(xDayLim4);
		JLabel xDayLim5 = new JLabel(Common.getStr("Common.dow.4"));
		xDayLim5.setBounds(130, y, 20, 20);
		itemParamLimTab.add(xDayLim5);
		JLabel xDayLim6 = new JLabel(Common.getStr("Common.dow.5"));
		xDayLim6.setBounds(160, y, 20, 20);
		itemParamLimTab.add(xDayLim6);
		JLabel xDayLim7 = new JLabel(Common.getStr("Common.dow.6"));
		xDayLim7.setBounds(190, y, 20, 20);
		itemParamLimTab.add(xDayLim7);

		y += 25;
		// Each weekday box reports through the shared action listener. itemPanelToDb copies their
		// states into the item's day flags in the same order.
		restrictDay1 = new JCheckBox();
		restrictDay1.setBounds(10, y, 20, 20);
		itemParamLimTab.add(restrictDay1);
		restrictDay1.addActionListener(xFieldActionListener);
		restrictDay2 = new JCheckBox();
		restrictDay2.setBounds(40, y, 20, 20);
		itemParamLimTab.add(restrictDay2);
		restrictDay2.addActionListener(xFieldActionListener);
		restrictDay3 = new JCheckBox();
		restrictDay3.setBounds(70, y, 20, 20);
		itemParamLimTab.add(restrictDay3);
		restrictDay3.addActionListener(xFieldActionListener);
		restrictDay4 = new JCheckBox();
		restrictDay4.setBounds(100, y, 20, 20);
		itemParamLimTab.add(restrictDay4);
		restrictDay4.addActionListener(xFieldActionListener);
		restrictDay5 = new JCheckBox();
		restrictDay5.setBounds(130, y, 20, 20);
		itemParamLimTab.add(restrictDay5);
		restrictDay5.addActionListener(xFieldActionListener);
		restrictDay6 = new JCheckBox();
		restrictDay6.setBounds(160, y, 20, 20);
		itemParamLimTab.add(restrictDay6);
		restrictDay6.addActionListener(xFieldActionListener);
		restrictDay7 = new JCheckBox();
		restrictDay7.setBounds(190, y, 20, 20);
		itemParamLimTab.add(restrictDay7);
		restrictDay7.addActionListener(xFieldActionListener);

		y += 25;
		allowedDatesField = new TextFieldWithContextMenu();
		allowedDatesField.setBounds(10, y, 200, 20);
		itemParamLimTab.add(allowedDatesField);
		allowedDatesField.setEditable(false);
		allowedDatesButton = new JButton(Common.getStr("PayMenuTab.ItemParams.Limitations.AllowedDates"));
		allowedDatesButton.setBounds(210, y, 200, 20);
		itemParamLimTab.add(allowedDatesButton);
		// The dialog fills a fresh vector and returns true on confirm. Only then is the working
		// list replaced and the item marked modified, so cancelling leaves both untouched.
		allowedDatesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Vector<Date> dates = new Vector<>();
				if (AllowedDatesItemDialog.execute(MainWindow.get(), allowedItemDates, dates)) {
					allowedItemDates = dates;
					fillAllowedDates();
					onMenuItemParamChanged();
				}
			}
		});

		y += 25;

		// The tabbed pane gets absolute bounds of 435 by 256 pixels, leaving room below for the
		// Apply and Discard buttons at y 284.
		itemParamTabbedPane.setBounds(10, 20, 435, 256);

		bottomRightPanel.add(itemParamApplyButton);
		itemParamApplyButton.setBounds(40, 284, 180, 30);
		itemParamApplyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuItemParamApplyClick();
			}
		});

		bottomRightPanel.add(itemParamDiscardButton);
		itemParamDiscardButton.setBounds(240, 284, 180, 30);
		itemParamDiscardButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onMenuItemParamDiscardClick();
			}
		});
	}

	/**
	 * Enables and focuses the control that belongs to the chosen cost radio and disables the other
	 * one. With neither radio selected, nothing changes.
	 */
	private void updateCostParams() {
		if (itemCostByNumberButton.isSelected()) {
			itemCostByNumberField.setEditable(true);
			itemCostByNumberField.requestFocus();
			itemCostByParamCombo.setEnabled(false);
		} else if (itemCostByParamButton.isSelected()) {
			itemCostByNumberField.setEditable(false);
			itemCostByParamCombo.requestFocus();
			itemCostByParamCombo.setEnabled(true);
		}
	}

	/**
	 * Same idea for the three purchase-limit radios. The unlimited case disables both dependent
	 * controls and requests no focus.
	 */
	private void updateRestrictParams() {
		if (restrictNumberUnlimitedRadio.isSelected()) {
			restrictNumberLimitedField.setEditable(false);
			restrictNumberByParamCombo.setEnabled(false);
		} else if (restrictNumberLimitedRadio.isSelected()) {
			restrictNumberLimitedField.setEditable(true);
			restrictNumberLimitedField.requestFocus();
			restrictNumberByParamCombo.setEnabled(false);
		} else if (restrictNumberByParamRadio.isSelected()) {
			restrictNumberByParamCombo.setEnabled(true);
			restrictNumberByParamCombo.requestFocus();
			restrictNumberLimitedField.setEditable(false);
		}
	}

	/**
	 * Edits a DayTimeRange in place through two masked HH:MM fields. field1 uses the range's
	 * getStr/setStr form for the start and field2 the getStrRight/setStrRight form for the end.
	 * Valid typing writes straight into data and marks the tab's item modified.
	 */
	protected class RangeEditor extends JPanel {
		protected DayTimeRange data;
		protected FlexibleTextField field1;
		protected FlexibleTextField field2;
		protected DayTimeFieldValidator timeValidator1, timeValidator2;
		/**
		 * True while dataToPanel writes the fields. The document listener then does not treat
		 * loading as an edit by the user.
		 */
		protected boolean suppressOnChange = false;

		public DayTimeRange getDayTimeRange() {
			return data;
		}

		/**
		 * Replaces the range being edited, but redraws the fields only when at least one end is
		 * non-zero. A range with both ends at zero is stored without updating the displayed text.
		 */
		public void setDayTimeRange(DayTimeRange xData) {
			data = xData;
			boolean b = xData != null && (xData.get1().get() != 0 || xData.get2().get() != 0);
			if (b)
				dataToPanel();
		}

		protected void dataToPanel() {
			if (data == null)
				return;
			suppressOnChange = true;
			field1.setText(data.get1().getStr());
			field2.setText(data.get2().getStrRight());
			suppressOnChange = false;
		}

		/**
		 * Parses valid field text back into the range. An end whose text fails validation is set
		 * to 24*60-1 = 1439 instead, so an unparsable field reads as 23:59.
		 */
		protected void panelToData() {
			if (data == null)
				return;
			String s1 = field1.getText();
			String s2 = field2.getText();
			if (timeValidator1.validate(s1))
				data.get1().setStr(s1);
			else
				data.get1().set(24 * 60 - 1);
			if (timeValidator1.validate(s2))
				data.get2().setStrRight(s2);
			else
				data.get2().set(24 * 60 - 1);
		}

		/**
		 * The panel is 135 by 20 pixels with absolute layout: start field at x 0, a dash at x 45
		 * and the end field at x 55.
		 */
		public RangeEditor(DayTimeRange xData) {
			data = xData;
			setSize(135, 20);
			setLayout(null);
			MaskFormatter xValueFormatter1 = null, xValueFormatter2 = null;
			try {
				// "##:##" accepts two digits, a colon and two digits. Setting '0' as the
				// placeholder makes unfilled positions show as zeros instead of spaces.
				xValueFormatter1 = new MaskFormatter("##:##");
				xValueFormatter2 = new MaskFormatter("##:##");
				xValueFormatter1.setPlaceholderCharacter('0');
				xValueFormatter2.setPlaceholderCharacter('0');
			} catch (Exception xE) {
				// MaskFormatter throws ParseException for a malformed mask. The mask is constant,
				// and a failure is reported as fatal.
				Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
			}

			// Only insertions are acted on. The handler waits until both fields hold valid times
			// and differ from the stored range, so partial or unchanged text does not mark the
			// item modified.
			class TextFieldListener implements DocumentListener {
				public void insertUpdate(DocumentEvent e) {
					if (!timeValidator1.validate(field1.getText()) || !timeValidator1.validate(field2.getText()))
						return;
					if (!data.get1().getStr().equals(field1.getText())
							|| !data.get2().getStrRight().equals(field2.getText())) {
						if (!suppressOnChange) {
							panelToData();
							// Sets the outer tab's itemModified directly rather than going through
							// onMenuItemParamChanged, so restrictParamsChanged is not raised by
							// time edits.
							itemModified = true;
							updateControlsState();
						}
					}
				}

				public void removeUpdate(DocumentEvent e) {
				}

				public void changedUpdate(DocumentEvent e) {
				}
			}
			TextFieldListener textFieldListener = new TextFieldListener();

			field1 = new FlexibleTextField(xValueFormatter1);
			field1.setBounds(0, 0, 43, 17);
			field1.setCycleSelectionMode(true);
			field1.setGainedFocusSelectionMode(true);
			timeValidator1 = new DayTimeFieldValidator();
			timeValidator1.bindTo(field1);
			field1.getDocument().addDocumentListener(textFieldListener);
			add(field1);

			JLabel xSeparatorLabel = new JLabel("-");
			xSeparatorLabel.setBounds(45, 0, 10, 17);
			add(xSeparatorLabel);

			field2 = new FlexibleTextField(xValueFormatter2);
			field2.setBounds(55, 0, 43, 17);
			field2.setCycleSelectionMode(true);
			field2.setGainedFocusSelectionMode(true);
			timeValidator2 = new DayTimeFieldValidator();
			timeValidator2.bindTo(field2);
			field2.getDocument().addDocumentListener(textFieldListener);
			add(field2);

			// Shows the initial range, which at construction time is the whole-day default.
			dataToPanel();
		}

		/**
		 * Both fields must validate and the start must not exceed the end. get1 < get2 + 1 is the
		 * integer form of get1 <= get2, so 10:00-10:00 passes and 10:01-10:00 fails.
		 */
		public boolean isTimeRangeCorrect() {
			return timeValidator1.validate() && timeValidator2.validate()
					&& data.get1().get() < data.get2().get() + 1;
		}
	}

	@Override
	public JPanel getTabPanel() {
		return this;
	}

	/**
	 * Reloads account types and menu titles each time the tab is shown. It then clears both
	 * modified flags without asking, since leaving the tab already went through the save prompt.
	 */
	@Override
	public void onFocusGet() {
		Database.getAccTypesDataHolder().updateFromDb();
		Database.getPayMenuTitleHolder().updateFromDb();
		menuListModel.fireGlobalUpdate();
		menuModified = false;
		itemModified = false;
		updateControlsState();
		updateSideParamsComboBoxes();
	}

	/**
	 * Reuses the selection handler: it offers to save pending edits and reloads the selected menu,
	 * so no unsaved panel state remains when the tab is left.
	 */
	@Override
	public void onFocusLost() {
		onMenuSelectionChange();
	}

	/**
	 * Rebuilds both side-parameter combos from the STRING-typed personal parameters and tries to
	 * restore each previous selection afterwards. sideParamsChanging stays true throughout, so the
	 * rebuild is not counted as an item edit.
	 */
	private void updateSideParamsComboBoxes() {
		sideParamsChanging = true;
		SideParamType sSelectedItemCost = (SideParamType) itemCostByParamCombo.getSelectedItem();
		SideParamType sSelectedRestrictNumber = (SideParamType) restrictNumberByParamCombo.getSelectedItem();
		itemCostByParamCombo.removeAllItems();
		restrictNumberByParamCombo.removeAllItems();

		for (SideParamType sideParam : SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL)) {
			if (sideParam.getType() == SideParamType.Type.STRING) {
				itemCostByParamCombo.addItem(sideParam);
				restrictNumberByParamCombo.addItem(sideParam);
			}
		}
		// Each radio and its combo are enabled only when at least one qualifying parameter exists.
		// Unlike the constructor, this also covers the cost-by-parameter radio.
		itemCostByParamButton.setEnabled(itemCostByParamCombo.getItemCount() != 0);
		itemCostByParamCombo.setEnabled(itemCostByParamCombo.getItemCount() != 0);
		restrictNumberByParamRadio.setEnabled(restrictNumberByParamCombo.getItemCount() != 0);
		restrictNumberByParamCombo.setEnabled(restrictNumberByParamCombo.getItemCount() != 0);

		if (sSelectedItemCost != null)
			itemCostByParamCombo.setSelectedItem(sSelectedItemCost);
		if (sSelectedRestrictNumber != null)
			restrictNumberByParamCombo.setSelectedItem(sSelectedRestrictNumber);
		sideParamsChanging = false;
	}

	/**
	 * Reports no pending changes to the caller. Unsaved edits are handled inside the tab by
	 * askToSaveModifications.
	 */
	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}

	/**
	 * Shows one confirmation covering the menu and/or item, as chosen by the two flags. On yes it
	 * writes each modified part. Example: checkMenu=false, checkItem=true with only menuModified
	 * set finds nothing in scope, shows no prompt and leaves menuModified true.
	 */
	private void askToSaveModifications(boolean checkMenu, boolean checkItem) {
		boolean anythingModified = (checkMenu && menu != null && menuModified)
				|| (checkItem && item != null && itemModified);
		if (!anythingModified)
			return;
		boolean b = Common.askConfirm(MainWindow.get(), Common.getStr("Common.askToSaveModifications.Text"),
				Common.getStr("Common.askToSaveModifications.Title"));
		if (b) {
			if (checkMenu && menu != null && menuModified) {
				menuPanelToDb();
			}
			if (checkItem && item != null && itemModified) {
				itemPanelToDb();
			}
		}
		// The checked flags are cleared whether the user agreed or not. A declined prompt
		// therefore drops the edits on the next reload.
		if (checkMenu)
			menuModified = false;
		if (checkItem)
			itemModified = false;
	}

	private void askToSaveModifications() {
		askToSaveModifications(true, true);
	}

	/**
	 * Derives every enable and visibility state from the two selections and the modified flags. A
	 * menu selection shows the item list and menu panel, and an item row additionally shows the
	 * item panel.
	 */
	private void updateControlsState() {
		boolean isMenuSelected = menuList.getSelectedValue() != null;
		boolean isItemSelected = (itemTable.getSelectedRow() != -1);
		delButton.setEnabled(isMenuSelected);
		centerRightPanel.setVisible(isMenuSelected);
		itemDelButton.setEnabled(isMenuSelected && isItemSelected);
		bottomLeftPanel.setVisible(isMenuSelected);
		menuParamApplyButton.setEnabled(menuModified);
		menuParamDiscardButton.setEnabled(menuModified);
		bottomRightPanel.setVisible(isMenuSelected && isItemSelected);
		itemParamApplyButton.setEnabled(itemModified);
		itemParamDiscardButton.setEnabled(itemModified);
		// restrictParamsChanged is consumed only while the item panel is visible, so
		// updateRestrictParams never requests focus for hidden controls.
		if (isMenuSelected && isItemSelected && restrictParamsChanged) {
			restrictParamsChanged = false;
			updateRestrictParams();
		}

		// The paste entries query the system clipboard on every call, so they reflect whatever was
		// copied most recently, even by another window of the application.
		menuList.getComponentPopupMenu().getComponent(0).setEnabled(menu != null);
		menuList.getComponentPopupMenu().getComponent(1).setEnabled(canInsertMenu());
		itemTable.getComponentPopupMenu().getComponent(0).setEnabled(item != null);
		itemTable.getComponentPopupMenu().getComponent(1).setEnabled(canInsertMenuItem());
	}

	/**
	 * Inserts a new menu named from resources and valid from now until the same moment ten years
	 * later, e.g. a start in one year gives an end ten years after it. Every user id from a fresh
	 * UsersList is attached. It then reloads the titles and selects the new entry. Returns false
	 * if offline, if the insert fails or if the new id is missing from the list.
	 */
	private boolean onAddClick() {
		// The save prompt runs before the connection check, so pending edits are dealt with even
		// when no menu can be added.
		askToSaveModifications();
		if (Server.get().showErrorIfNotConnected())
			return false;
		// This local shadows the menu field. The field is set only later, when
		// onMenuSelectionChange loads the selected entry.
		PayMenu menu = new PayMenu();
		menu.setName(Common.getStr("PayMenuTab.NewMenuName"));
		Calendar cal = Common.createCalendar();
		cal.setTime(new Date());
		menu.setStartDate(cal.getTime());
		cal.add(Calendar.YEAR, 10);
		menu.setEndDate(cal.getTime());
		UsersList usersList = new UsersList();
		usersList.updateFromDb();
		menu.setUsers(usersList.getIdSet());
		try {
			menu.insertNew();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return false;
		}
		// The id is read after insertNew and is used to find the new entry's position once the
		// title list is refreshed.
		int id = menu.getId();
		UserLog.log(Common.getStr("UserLog.menu.add"));
		Database.getPayMenuTitleHolder().updateFromDb();
		menuListModel.fireGlobalUpdate();
		int idx = menuListModel.getElementPosById(id);
		if (idx == -1) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return false;
		}
		// Selecting the index fires the list listener. The explicit call below also covers the
		// case where that index was already selected and no event fires.
		menuList.setSelectedIndex(idx);
		onMenuSelectionChange();
		return true;
	}

	/**
	 * Deletes the selected menu after confirmation. The connection is checked again after the
	 * dialog because the dialog can stay open for any length of time.
	 */
	private void onDelClick() {
		PayMenuTitle selectedMenuTitle = menuList.getSelectedValue();
		if (selectedMenuTitle == null)
			return;
		if (Server.get().showErrorIfNotConnected())
			return;
		boolean b = Common.askConfirm(MainWindow.get(), Common.getStr("PayMenuTab.confirmDelete.Text"));
		if (!b)
			return;
		if (Server.get().showErrorIfNotConnected())
			return;
		try {
			selectedMenuTitle.delete();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}
		UserLog.log(Common.getStr("UserLog.menu.del", selectedMenuTitle.getName()));
		// All working state is cleared without a save prompt, since the menu it belonged to no
		// longer exists.
		menu = null;
		menuModified = false;
		menuUsers = null;
		item = null;
		itemModified = false;
		itemAccTypes = null;
		Database.getPayMenuTitleHolder().updateFromDb();
		menuListModel.fireGlobalUpdate();
		onMenuSelectionChange();
	}

	/**
	 * Offers to save, reloads account types and titles, and clears the selection. Both working
	 * objects and flags are reset, so the tab shows only the list afterwards.
	 */
	private void onRefreshClick() {
		askToSaveModifications();
		Database.getAccTypesDataHolder().updateFromDb();
		Database.getPayMenuTitleHolder().updateFromDb();
		menuListModel.fireGlobalUpdate();
		menuList.clearSelection();
		menu = null;
		menuModified = false;
		item = null;
		itemModified = false;
		updateControlsState();
	}

	/**
	 * Offers to save and then loads the newly selected menu. On a load failure, menu stays null,
	 * menuDbToPanel leaves the fields as they were, and updateControlsState hides the panels.
	 */
	private void onMenuSelectionChange() {
		askToSaveModifications();
		PayMenuTitle selectedMenuTitle = menuList.getSelectedValue();
		menu = null;
		if (selectedMenuTitle != null) {
			try {
				menu = PayMenu.load(selectedMenuTitle.getId());
			} catch (Exception e) {
				Common.logException(e);
				Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				menu = null;
			}
		}
		menuDbToPanel();
		// Must follow menuDbToPanel: that method's setText calls fire the document listeners,
		// which set menuModified, and this clears the flag again.
		menuModified = false;
		// A null list empties the table when no menu is loaded.
		itemTableDataModel.setData(menu == null ? null : menu.getItems());
		itemTableDataModel.fireGlobalUpdate();
		item = null;
		itemModified = false;
		itemAccTypes = null;
		updateControlsState();
	}

	private void onMenuParamChanged() {
		menuModified = true;
		updateControlsState();
	}

	/**
	 * Adds an item that takes the menu's id, its suggested account types and its colour. The menu
	 * is then reloaded so the table reflects the database, and the new row is found by id,
	 * selected and shown.
	 */
	private void onMenuItemAddClick() {
		if (menu == null)
			return;
		// Only item edits are checked here, because the menu stays selected.
		askToSaveModifications(false, true);
		if (Server.get().showErrorIfNotConnected())
			return;
		PayMenuItem item = new PayMenuItem();
		item.setName(Common.getStr("PayMenuTab.NewMenuItemName"));
		item.setMenuId(menu.getId());
		item.setAccTypes(menu.suggestNewItemAccTypes());
		item.setColor(menu.getColor());
		try {
			item.insertNew();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}
		int id = item.getId();
		UserLog.log(Common.getStr("UserLog.menuitem.add"));
		try {
			menu = PayMenu.load(menu.getId());
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			menu = null;
		}
		itemTableDataModel.setData(menu == null ? null : menu.getItems());
		itemTableDataModel.fireGlobalUpdate();
		int idx = itemTableDataModel.getElementPosById(id);
		if (idx == -1) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			// this.item is needed because a local named item shadows the field in this method.
			this.item = null;
			itemModified = false;
			itemAccTypes = null;
			updateControlsState();
			return;
		}
		// Selecting the row fires onItemSelectionChange. The lines below set the item and panel
		// explicitly from the reloaded list, by the same index.
		itemTable.getSelectionModel().setSelectionInterval(idx, idx);
		this.item = menu.getItems().get(idx);
		itemDbToPanel();
		itemModified = false;
		updateControlsState();
	}

	/**
	 * Deletes the shown item after confirmation, with the connection checked before and after the
	 * dialog, then reloads the menu and re-syncs the panel.
	 */
	private void onMenuItemDelClick() {
		if (menu == null || item == null)
			return;
		if (Server.get().showErrorIfNotConnected())
			return;
		boolean b = Common.askConfirm(MainWindow.get(), Common.getStr("PayMenuTab.confirmDeleteItem.Text"));
		if (!b)
			return;
		if (Server.get().showErrorIfNotConnected())
			return;
		try {
			item.delete();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}
		// The name is read from the in-memory object, which still holds it after the database row
		// is removed.
		UserLog.log(Common.getStr("UserLog.menuitem.del", item.getName()));
		itemModified = false;
		restrictParamsChanged = false;
		try {
			menu = PayMenu.load(menu.getId());
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			menu = null;
		}
		itemTableDataModel.setData(menu == null ? null : menu.getItems());
		itemTableDataModel.fireGlobalUpdate();
		// item and itemAccTypes are cleared before onItemSelectionChange, so its save prompt finds
		// nothing to ask about.
		item = null;
		itemAccTypes = null;
		onItemSelectionChange();
	}

	/**
	 * Passes the current menu to MenuReporter and starts it. An exception while setting the menu
	 * is only logged, and the reporter is started regardless.
	 */
	private void onMenuItemToXlsClick() {
		MenuReporter xReporter = new MenuReporter();
		try {
			xReporter.setPayMenuItem(menu);
		} catch (Exception ex) {
			Common.logException(ex);
			ex.printStackTrace();
		}
		xReporter.start();
	}

	/**
	 * Requires that the table rows follow the order of menu.getItems(), because the selected row
	 * index is used directly as the list index. Keyboard focus returns to the table afterwards.
	 */
	private void onItemSelectionChange() {
		if (menu == null)
			return;
		askToSaveModifications(false, true);
		int row = itemTable.getSelectedRow();
		PayMenuItem item = (row >= 0) ? menu.getItems().get(row) : null;
		this.item = item;
		itemDbToPanel();
		itemModified = false;
		updateControlsState();
		itemTable.requestFocus();
	}

	private void onMenuUsersSelectClick() {
		if (menu == null || menuUsers == null)
			return;
		UsersList usersList = new UsersList();
		usersList.updateFromDb();
		Vector<UsersList.Item> allUsers = usersList.getData();
		// With a department restriction, only users whose personal data parent the active user may
		// see are offered in the chooser.
		boolean isDepRestriction = ActiveUser.getUser().isDepRestriction();
		allUsers = allUsers.stream().filter(user -> {
			if (isDepRestriction) {
				PersonalDataItem userData = Database.getPersonalDataHolder().getById(user.id);
				return ActiveUser.getUser().canSeePersonalDataItem(userData.parentId);
			}
			return true;
		}).collect(Collectors.toCollection(Vector::new));
		Vector<UsersList.Item> selectedUsers = new Vector<UsersList.Item>();
		for (UsersList.Item user : allUsers) {
			if (menuUsers.contains(user.id))
				selectedUsers.add(user);
		}
		// The chooser receives the visible users and the currently assigned ones as its
		// preselection, and returns the chosen set.
		Set<UsersList.Item> selectedUsersSet = ObjectsChooser.execute(allUsers, selectedUsers);

		Set<Integer> selectedMenuUsers = new HashSet<>();
		for (UsersList.Item selectedUser : selectedUsersSet) {
			selectedMenuUsers.add(selectedUser.id);
		}

		// The working set is replaced and the menu marked modified only when the chosen ids differ
		// from the current ones.
		if (!menuUsers.equals(selectedMenuUsers)) {
			menuUsers.clear();
			menuUsers.addAll(selectedMenuUsers);
			menuModified = true;
			updateControlsState();
		}
	}

	/**
	 * Writes the panel into the menu, logs the change and reloads the titles. It then reselects
	 * the menu by id, and that selection event reloads it. If the id disappears, the working state
	 * is dropped.
	 */
	private void onMenuParamApplyClick() {
		if (menu == null)
			return;
		menuPanelToDb();
		menuModified = false;
		UserLog.log(Common.getStr("UserLog.menu.cha", menu.getName()));
		Database.getPayMenuTitleHolder().updateFromDb();
		menuListModel.fireGlobalUpdate();
		int idx = menuListModel.getElementPosById(menu.getId());
		if (idx == -1) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			menu = null;
			menuModified = false;
			item = null;
			itemModified = false;
		} else
			menuList.setSelectedIndex(idx);
		updateControlsState();
	}

	/**
	 * Re-reads the fields from the loaded menu object, not from the database, and clears the
	 * modified flag.
	 */
	private void onMenuParamDiscardClick() {
		if (menu == null)
			return;
		menuDbToPanel();
		menuModified = false;
		updateControlsState();
	}

	/**
	 * While side-parameter combos are being rebuilt, combo events are ignored. Otherwise the edit
	 * enables Apply and Discard and asks for the purchase-limit controls to be refreshed.
	 */
	private void onMenuItemParamChanged() {
		if (!sideParamsChanging) {
			itemModified = true;
			restrictParamsChanged = true;
			updateControlsState();
		}
	}

	/**
	 * Opens the account type dialog on the working set. On confirm, the display field is rebuilt
	 * from itemAccTypes and the item is marked modified.
	 */
	private void onMenuItemAccTypeSelClick() {
		if (item == null || itemAccTypes == null)
			return;
		AccTypeSelectDialog d = new AccTypeSelectDialog(MainWindow.get());
		d.setData(itemAccTypes);
		if (d.execute()) {
			updateItemAccTypeField();
			onMenuItemParamChanged();
		}
	}

	private void onIncAccCheckModified() {
		onMenuItemParamChanged();
		updateIncAccParamControlsState();
	}

	/**
	 * The account type selector and the increment value field are usable only while the increment
	 * check box is on.
	 */
	private void updateIncAccParamControlsState() {
		boolean on = itemIncAccCheck.isSelected();
		itemIncAccTypeSelector.setEnabled(on);
		itemIncValueField.setEditable(on);
	}

	/**
	 * Validates in a fixed order: increment type, increment value, time range, purchase limit. The
	 * first failure shows a message and keeps the edits. On success it saves, reloads the menu and
	 * re-syncs the panel with the still-selected row.
	 */
	private void onMenuItemParamApplyClick() {
		if (!itemModified)
			return;
		if (itemIncAccCheck.isSelected() && itemIncAccTypeSelector.getSelection() == null) {
			Common.info(MainWindow.get(), Common.getStr("PayMenuTab.ItemParams.IncAcc.AccType.NotSet"));
			return;
		}
		if (itemIncAccCheck.isSelected() && !itemIncValueValidator.validate()) {
			Common.info(MainWindow.get(), Common.getStr("PayMenuTab.ItemParams.IncAcc.IncValue.WrongValue"));
			return;
		}
		if (!restrictTimeRangeEditor.isTimeRangeCorrect()) {
			Common.info(MainWindow.get(), Common.getStr("PayMenuTab.ItemParams.Limitations.WrongTimeRange"));
			return;
		}
		if (restrictNumberLimitedRadio.isSelected() && !restrictNumberValidator.validate()) {
			Common.info(MainWindow.get(), Common.getStr("PayMenuTab.ItemParams.Limitations.WrongPurchaseNumber"));
			return;
		}
		itemPanelToDb();
		itemModified = false;
		UserLog.log(Common.getStr("UserLog.menuitem.cha", item.getName()));
		try {
			menu = PayMenu.load(menu.getId());
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			menu = null;
		}
		itemTableDataModel.setData(menu == null ? null : menu.getItems());
		itemTableDataModel.fireGlobalUpdate();
		// Clearing the working item first keeps the save prompt in onItemSelectionChange from
		// asking about changes that were just saved.
		item = null;
		itemModified = false;
		itemAccTypes = null;
		onItemSelectionChange();
	}

	private void onMenuItemParamDiscardClick() {
		if (menu == null || item == null || !itemModified)
			return;
		itemDbToPanel();
		itemModified = false;
		updateControlsState();
	}

	// Non-UI procedures
	private void menuPanelToDb() {
		// Returns without writing anything when no menu is loaded.
		if (menu == null) {
			return;
		}
		// An end date before the start date is rejected with an error and nothing is stored. Equal
		// dates pass, because before() is strict.
		if (menuEndDateField.getSelectedDate().before(menuStartDateField.getSelectedDate())) {
			Common.error(MainWindow.get(), Common.getStr("PayMenuTab.MenuParams.WrongDateRange"));
			return;
		}
		menu.setName(menuNameField.getText());
		menu.setStartDate(menuStartDateField.getSelectedDate());
		menu.setEndDate(menuEndDateField.getSelectedDate());
		menu.setUsers(menuUsers);
		menu.setColor(menuColorChooserLine.getColor());
		try {
			// commitUsers runs after the main commit, so the users are written only after the menu
			// row itself has been stored.
			menu.commit();
			menu.commitUsers();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
	}

	/**
	 * Copies the menu into the panel. menuUsers is a fresh copy, so the users chooser does not
	 * touch the menu's own set until Apply.
	 */
	private void menuDbToPanel() {
		if (menu == null) {
			return;
		}
		menuNameField.setText(menu.getName());
		menuStartDateField.setSelectedDate(menu.getStartDate());
		menuEndDateField.setSelectedDate(menu.getEndDate());
		menuUsers = new HashSet<Integer>(menu.getUsers());
		menuColorChooserLine.setColor(menu.getColor());
	}

	/**
	 * Copies the panel into the item and commits it. For fixed cost, invalid text is stored as
	 * "0.0". For cost by parameter, the parameter's index is stored as text, e.g. index 3 becomes
	 * "3". The purchase-limit parameter is built the same way.
	 */
	private void itemPanelToDb() {
		if (item == null) {
			return;
		}
		item.setName(itemNameField.getText());
		item.setShortName(itemShortNameField.getText());
		item.setNumber(itemNumberField.getText());
		item.setUnitName(itemUnitNameField.getText());
		PayMenuItem.CostType costType = PayMenuItem.CostType.FIXED;
		String sCostParam1 = "0.0";
		if (itemCostByNumberButton.isSelected()) {
			costType = PayMenuItem.CostType.FIXED;
			if (itemCostByNumberValidator.validate()) {
				sCostParam1 = itemCostByNumberField.getText();
			} else {
				sCostParam1 = "0.0";
			}
		} else if (itemCostByParamButton.isSelected()) {
			costType = PayMenuItem.CostType.SIDEPARAM;
			if (itemCostByParamCombo.getSelectedItem() != null) {
				sCostParam1 = String.valueOf(((SideParamType) itemCostByParamCombo.getSelectedItem()).getParamIdx());
			}
		}
		item.setCostType(costType);
		item.setCostParam1(sCostParam1);
		item.setAccTypes(itemAccTypes);
		item.setColor(menuItemColorChooserLine.getColor());
		// An increment is stored only with a chosen account type. If the value text does not parse
		// as a double, the item keeps its previous increment value.
		if (itemIncAccCheck.isSelected() && itemIncAccTypeSelector.getSelection() != null) {
			item.setIncAccTypeId(itemIncAccTypeSelector.getSelection().getId());
			try {
				item.setIncAccValue(Double.valueOf(itemIncValueField.getText().trim()));
			} catch (Exception e) {
			}
		} else {
			// A type id of -1 with a value of 0.0 means no increment. itemDbToPanel treats only
			// ids above zero as set.
			item.setIncAccTypeId(-1);
			item.setIncAccValue(0.0);
		}
		// An invalid time range leaves the item's stored restriction times unchanged.
		if (restrictTimeRangeEditor.isTimeRangeCorrect()) {
			item.setRestrictTime1(restrictTimeRangeEditor.getDayTimeRange().get1().get());
			item.setRestrictTime2(restrictTimeRangeEditor.getDayTimeRange().get2().get());
		}
		PayMenuItem.RestrictCountType restrictCountType = PayMenuItem.RestrictCountType.NONE;
		if (restrictNumberUnlimitedRadio.isSelected()) {
			restrictCountType = PayMenuItem.RestrictCountType.NONE;
		} else if (restrictNumberLimitedRadio.isSelected()) {
			restrictCountType = PayMenuItem.RestrictCountType.FIXED;
		} else if (restrictNumberByParamRadio.isSelected()) {
			restrictCountType = PayMenuItem.RestrictCountType.SIDEPARAM;
		}
		item.setRestrictCountType(restrictCountType);
		String sRestrictCountParam1 = "0.0";
		if (restrictNumberLimitedRadio.isSelected()) {
			if (restrictNumberValidator.validate()) {
				sRestrictCountParam1 = restrictNumberLimitedField.getText();
			} else {
				sRestrictCountParam1 = "0.0";
			}
		} else if (restrictNumberByParamRadio.isSelected() && restrictNumberByParamCombo.getSelectedItem() != null) {
			sRestrictCountParam1 = String
					.valueOf(((SideParamType) restrictNumberByParamCombo.getSelectedItem()).getParamIdx());
		}
		item.setRestrictCountParam1(sRestrictCountParam1);
		item.setDay1IsOn(restrictDay1.isSelected());
		item.setDay2IsOn(restrictDay2.isSelected());
		item.setDay3IsOn(restrictDay3.isSelected());
		item.setDay4IsOn(restrictDay4.isSelected());
		item.setDay5IsOn(restrictDay5.isSelected());
		item.setDay6IsOn(restrictDay6.isSelected());
		item.setDay7IsOn(restrictDay7.isSelected());
		// The allowed dates list is set as a whole from the working list, which may have been
		// replaced by the dates dialog.
		item.setAllowedDates(allowedItemDates);
		try {
			item.commit();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
	}

	private void updateItemAccTypeField() {
		itemAccTypeField.setText(Database.getAccTypesDataHolder().getAccTypeNamesList(itemAccTypes));
	}

	/**
	 * Fills every item control and sets the shadow flags directly, because setSelected fires no
	 * action event. The enable states of dependent controls are updated at the end, once the
	 * radios are in place.
	 */
	private void itemDbToPanel() {
		if (item == null) {
			return;
		}
		itemNameField.setText(item.getName());
		itemShortNameField.setText(item.getShortName());
		itemNumberField.setText(item.getNumber());
		itemUnitNameField.setText(item.getUnitName());
		if (item.getCostType() == PayMenuItem.CostType.FIXED) {
			itemCostByNumberButton.setSelected(true);
			itemCostByNumberSelected = true;
			itemCostByParamSelected = false;
			itemCostByNumberField.setText(item.getCostParam1());
		} else if (item.getCostType() == PayMenuItem.CostType.SIDEPARAM) {
			itemCostByParamButton.setSelected(true);
			itemCostByNumberSelected = false;
			itemCostByParamSelected = true;
			// If the stored text does not parse, -1 is passed to getParamByIdx and the failure is
			// logged.
			int index = -1;
			try {
				index = Integer.parseInt(item.getCostParam1());
			} catch (Exception e) {
				Common.logException(e);
			}
			SideParamType sideParamType = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL,
					index);
			itemCostByParamCombo.setSelectedItem(sideParamType);
		}
		// A fresh copy, so the account type dialog edits the panel's set and not the item's until
		// Apply.
		itemAccTypes = new HashSet<>(item.getAccTypes());
		updateItemAccTypeField();
		menuItemColorChooserLine.setColor(item.getColor());

		// The selector is refilled with all account types before selecting, so the item's
		// increment type can be found among its entries.
		itemIncAccTypeSelector.fillWithAll();
		if (item.getIncAccTypeId() > 0) {
			itemIncAccCheck.setSelected(true);
			itemIncAccTypeSelector
					.setSelectedItem(Database.getAccTypesDataHolder().getItemById(item.getIncAccTypeId()));
			itemIncValueField.setText(Double.toString(item.getIncAccValue()));
		} else {
			itemIncAccCheck.setSelected(false);
			itemIncAccTypeSelector.setSelectedItem(null);
			itemIncValueField.setText("0.0");
		}
		// A new range object is built from the stored times. setDayTimeRange redraws the fields
		// unless both ends are zero.
		restrictTimeRangeEditor.setDayTimeRange(new DayTimeRange(item.getRestrictTime1(), item.getRestrictTime2()));
		if (item.getRestrictCountType() == PayMenuItem.RestrictCountType.NONE) {
			restrictNumberUnlimitedRadio.setSelected(true);
			restrictNumberUnlimitedSelected = true;
			restrictNumberLimitedSelected = false;
			restrictNumberByParamSelected = false;
		} else if (item.getRestrictCountType() == PayMenuItem.RestrictCountType.FIXED) {
			restrictNumberLimitedRadio.setSelected(true);
			restrictNumberLimitedField.setText(item.getRestrictCountParam1());
			restrictNumberUnlimitedSelected = false;
			restrictNumberLimitedSelected = true;
			restrictNumberByParamSelected = false;
		} else if (item.getRestrictCountType() == PayMenuItem.RestrictCountType.SIDEPARAM) {
			restrictNumberByParamRadio.setSelected(true);
			int index = -1;
			try {
				index = Integer.parseInt(item.getRestrictCountParam1());
			} catch (Exception e) {
				Common.logException(e);
			}
			SideParamType sideParamType = SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL,
					index);
			restrictNumberByParamCombo.setSelectedItem(sideParamType);
			restrictNumberUnlimitedSelected = false;
			restrictNumberLimitedSelected = false;
			restrictNumberByParamSelected = true;
		}
		restrictDay1.setSelected(item.getDay1IsOn());
		restrictDay2.setSelected(item.getDay2IsOn());
		restrictDay3.setSelected(item.getDay3IsOn());
		restrictDay4.setSelected(item.getDay4IsOn());
		restrictDay5.setSelected(item.getDay5IsOn());
		restrictDay6.setSelected(item.getDay6IsOn());
		restrictDay7.setSelected(item.getDay7IsOn());
		allowedItemDates = item.getAllowedDates();
		fillAllowedDates();
		// Runs after every radio has been set, so each enable state matches the loaded item and
		// not the previously shown one.
		updateCostParams();
		updateRestrictParams();
		updateIncAccParamControlsState();
	}

	/**
	 * Joins the allowed dates as date-only strings separated by ", ", e.g. two dates give "d1,
	 * d2". An empty list shows the resource text for unrestricted dates instead.
	 */
	private void fillAllowedDates() {
		StringBuilder xSB = new StringBuilder();
		for (Date date : allowedItemDates) {
			// A separator is added only once something has been written, so the first date has no
			// leading comma.
			if (!"".equals(xSB.toString())) {
				xSB.append(", ");
			}
			xSB.append(Common.dateToStrNoTime(date));
		}
		String sAllowedDates = xSB.toString();
		if (!sAllowedDates.isEmpty()) {
			allowedDatesField.setText(sAllowedDates);
		} else {
			allowedDatesField.setText(Common.getStr("PayMenuTab.ItemParams.Limitations.DatesNotRestricted"));
		}
	}

	/**
	 * Popup for the menu list: entry 0 copies and entry 1 pastes. The accelerators label the
	 * shortcuts, and while the list has focus the keys reach the bindings registered in the
	 * constructor.
	 */
	protected class MenuListPopupOptions extends JPopupMenu {
		protected MenuListPopupOptions() {
			JMenuItem menuItem;

			menuItem = new JMenuItem(Common.getStr("Edit.Copy"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
			menuItem.addActionListener(xEvent -> onMenuCopyClick());
			add(menuItem);

			menuItem = new JMenuItem(Common.getStr("Edit.Paste"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
			menuItem.addActionListener(xEvent -> onMenuInsertClick());
			menuItem.setArmed(true);
			add(menuItem);
		}

	}

	/**
	 * Same layout for the item table: entry 0 copies the shown item and entry 1 pastes an item
	 * into the current menu.
	 */
	protected class MenuItemsListPopupOptions extends JPopupMenu {
		protected MenuItemsListPopupOptions() {
			JMenuItem menuItem;

			menuItem = new JMenuItem(Common.getStr("Edit.Copy"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
			menuItem.addActionListener(xEvent -> onMenuItemCopyClick());
			add(menuItem);

			menuItem = new JMenuItem(Common.getStr("Edit.Paste"));
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
			menuItem.addActionListener(xEvent -> onMenuItemInsertClick());
			menuItem.setArmed(true);
			add(menuItem);
		}

	}

	/**
	 * Offers to save first, so accepted edits are already in the item object when it is wrapped
	 * for the clipboard. The transferable is also registered as clipboard owner.
	 */
	private void onMenuItemCopyClick() {
		askToSaveModifications();
		updateControlsState();

		if (item == null) {
			return;
		}
		TransferablePayMenuItem xTransferable = new TransferablePayMenuItem(item);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(xTransferable, xTransferable);

		updateControlsState();
	}

	/**
	 * Adds the clipboard item to the current menu with a copy suffix on its name. Restriction
	 * times are captured before insertNew and written back with a second commit, so the copy keeps
	 * the source's values whatever insertNew stores.
	 */
	private void onMenuItemInsertClick() {
		if (!canInsertMenuItem()) {
			return;
		}
		try {
			PayMenuItem clipboardMenuItem = (PayMenuItem) Toolkit.getDefaultToolkit().getSystemClipboard()
					.getContents(this).getTransferData(TransferablePayMenuItem.FLAVOR_PAYMENUITEM);
			clipboardMenuItem.setMenuId(menu.getId());
			clipboardMenuItem.setName(clipboardMenuItem.getName() + Common.getStr("Common.itemCopy"));
			int rt1 = clipboardMenuItem.getRestrictTime1();
			int rt2 = clipboardMenuItem.getRestrictTime2();
			clipboardMenuItem.insertNew();
			clipboardMenuItem.setRestrictTime1(rt1);
			clipboardMenuItem.setRestrictTime2(rt2);
			clipboardMenuItem.commit();
			// Reloading the selected menu brings the new item into the table. This call also
			// offers to save pending edits.
			onMenuSelectionChange();
			int idx = itemTableDataModel.getElementPosById(clipboardMenuItem.getId());
			if (idx == -1) {
				Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			} else {
				// changeSelection fires the table's selection listener, which loads the pasted
				// item into the panel.
				itemTable.changeSelection(idx, 0, false, false);
			}
		} catch (IOException | SQLException | UnsupportedFlavorException e) {
			Common.logException(e);
		}
	}

	/**
	 * Same pattern as the item copy: save prompt first, then the loaded menu goes to the clipboard
	 * with the transferable as owner.
	 */
	private void onMenuCopyClick() {
		askToSaveModifications();
		updateControlsState();

		if (menu == null) {
			return;
		}
		TransferablePayMenu xTransferable = new TransferablePayMenu(menu);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(xTransferable, xTransferable);

		updateControlsState();
	}

	/**
	 * Inserts the clipboard menu as a new row with a copy suffix, reads its generated id, writes
	 * its users, then inserts each item under that id using the same restore-after-insert step for
	 * restriction times. The pooled connection is released in finally on every path.
	 */
	private void onMenuInsertClick() {
		if (!canInsertMenu()) {
			return;
		}
		SqlConnection connection = SqlPool.alloc();
		try {
			PayMenu clipboardMenu = (PayMenu) Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this)
					.getTransferData(TransferablePayMenu.FLAVOR_PAYMENU);
			clipboardMenu.setName(clipboardMenu.getName() + Common.getStr("Common.itemCopy"));
			// quotes in the name are doubled so the SQL literal stays intact
			String query = String.format(
					"INSERT INTO PAYMENUS (NAME,STARTDATE,ENDDATE,COLOR) VALUES ('%s','%s','%s',%d)",
					clipboardMenu.getName().replace("'", "''"), Common.formatDate(clipboardMenu.getStartDate()),
					Common.formatDate(clipboardMenu.getEndDate()), clipboardMenu.getColor().getRGB());
			connection.update(query);
			// The generated id is read on the same connection, straight after the insert.
			clipboardMenu.setId(connection.queryLastAutoId("PAYMENUS"));
			clipboardMenu.commitUsers();
			for (PayMenuItem pmi : clipboardMenu.getItems()) {
				pmi.setMenuId(clipboardMenu.getId());
				int rt1 = pmi.getRestrictTime1();
				int rt2 = pmi.getRestrictTime2();
				pmi.insertNew();
				pmi.setRestrictTime1(rt1);
				pmi.setRestrictTime2(rt2);
				pmi.commit();
			}
			// Refreshing clears the selection and reloads titles, so the new menu can be found by
			// id and selected.
			onRefreshClick();
			int idx = menuListModel.getElementPosById(clipboardMenu.getId());
			if (idx == -1) {
				Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			} else {
				menuList.setSelectedIndex(idx);
			}
		} catch (SQLException | UnsupportedFlavorException | IOException e) {
			Common.logException(e);
			return;
		} finally {
			SqlPool.release(connection);
		}
	}

	/**
	 * Called from updateControlsState on each update, so the paste entry is enabled only while the
	 * clipboard holds a pay menu flavor.
	 */
	protected boolean canInsertMenu() {
		return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this)
				.isDataFlavorSupported(TransferablePayMenu.FLAVOR_PAYMENU);
	}

	protected boolean canInsertMenuItem() {
		return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this)
				.isDataFlavorSupported(TransferablePayMenuItem.FLAVOR_PAYMENUITEM);
	}
}
