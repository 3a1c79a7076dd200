/*
 * Modal chooser for picking one item from one pay menu. Selecting a title in the left list loads
 * that menu from the database and fills the right table with its items. Selecting a row there
 * stores the item and enables OK. OK or a double-click closes the dialog and records whether an
 * item was stored; execute returns that flag and getMenuItem returns the item. The selection
 * listeners update the shared fields menu, item and okResult, and these are read when the dialog
 * closes.
 */
package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.pay.PayMenu;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.pay.PayMenuTitle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to choose an item of a pay menu.
 */
public class PayMenuItemChooser extends TCDialog
{
	/**
	 * Constructor with superclass set up
     * @param xOwner
     * @param sTitle
     */
    public PayMenuItemChooser(JFrame xOwner, String sTitle)
    {
        super(xOwner, sTitle);
        initFrame();
        // Set after initFrame, which has already built the controls and preselected the first
        // menu.
        okResult = false;
    }
    
    /**
     * Init gui
     */
    protected void initFrame()
    {
    	// Refresh menu titles from the database
    	Database.getPayMenuTitleHolder().updateFromDb();
    	
        int xWidth = 770;
        int xHeight = 625;

        setSize(xWidth, xHeight);
        // The starting size is also the minimum, so the dialog can grow but never shrink below it.
        setMinimumSize(new Dimension(xWidth, xHeight));
        setResizable(true);
        center();
        setLayout(new BorderLayout());
        
        item = null;
        
        JPanel xCentralPanel = new JPanel();
        xCentralPanel.setPreferredSize(new Dimension(1,1));
        // Two equal columns: menu titles on the left, items of the selected menu on the right.
        xCentralPanel.setLayout(new GridLayout(1, 2, 0, 0));
        add(xCentralPanel, BorderLayout.CENTER);

        JPanel xPanel1 = new JPanel();
        xPanel1.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("PayMenuTab.PayMenuItemChooser.MenuList")));
        xPanel1.setLayout(new BorderLayout());
        xCentralPanel.add(xPanel1);
        JPanel xPanel2 = new JPanel();
        xPanel2.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("PayMenuTab.MenuItems.Title")));
        xPanel2.setLayout(new BorderLayout());
        xCentralPanel.add(xPanel2);

        menuListModel = new MenuListModel();
        menuList = new JList<>(menuListModel);
        menuList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        xPanel1.add(new JScrollPane(menuList), BorderLayout.CENTER);
        menuList.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Acts only on the final event of a selection gesture, so each change loads its
				// menu once rather than on every intermediate event.
				if (!e.getValueIsAdjusting())
				{
					onMenuSelectionChange();
				}
			}});

        itemTableColumnModel = new ItemTableColumnModel();
        // The item table starts empty until a menu is selected.
        itemTableDataModel = new ItemTableDataModel(null);
        itemTable = new JTable(itemTableDataModel, itemTableColumnModel);
        itemTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        xPanel2.add(new JScrollPane(itemTable), BorderLayout.CENTER);
        itemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
				{
					onItemSelectionChange();
				}
			}});
        itemTable.addMouseListener(new MouseAdapter()
        {
        	@Override
        	public void mousePressed(MouseEvent me)
        	{
            	JTable table =(JTable) me.getSource();
            	Point p = me.getPoint();
            	table.rowAtPoint(p);
            	// Only a left-button double-click counts. It takes the same path as OK, so if no
            	// item is stored the dialog closes with a false result.
            	if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
            	{
            		onOkClicked();
            	}
        	}
        });

        JPanel xPanel3 = new JPanel();
        xPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        xPanel3.setPreferredSize(new Dimension(260, 40));
        add(xPanel3, BorderLayout.SOUTH);
        
        okButton   = new JButton(Common.getStr("personal.Chooser.Ok"));
        okButton.setPreferredSize(new Dimension(120, 30));
        xPanel3.add(okButton);
        okButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkClicked();
			}});
        // Stays disabled until onItemSelectionChange sees a selected row.
        okButton.setEnabled(false);

        cancelButton = new JButton(Common.getStr("personal.Chooser.Cancel"));
        cancelButton.setPreferredSize(new Dimension(120, 30));
        xPanel3.add(cancelButton);
        cancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				// Cancel clears the result but not item, so getMenuItem can still return a
				// previously selected item.
				okResult = false;
				dispose();
			}});
        
        if (Database.getPayMenuTitleHolder().getCount() > 0)
        {
            // Programmatic selection fires the list listener, so the first menu's items are loaded
            // before the dialog is shown.
            menuList.setSelectedIndex(0);
        }
    }
    
    /**
     * Show dialog in modal mode
     * @return true if "ok" clicked.
     */
	public boolean execute()
    {
        // Relies on the dialog being modal: setVisible returns only after OK, cancel or a
        // double-click has disposed it.
        setVisible(true);
        return isOkResult();
    }
    
    /**
     * @return true if "ok" clicked.
     */
    private  boolean isOkResult()
    {
        return okResult;
    }
    
    /**
	 * On change menu list selection - update items list
	 */
	private void onMenuSelectionChange()
	{
		// Disabled first because any earlier choice belongs to the previous menu; only a new row
		// selection enables it again.
		okButton.setEnabled(false);
       	PayMenuTitle selectedMenuTitle = (PayMenuTitle) menuList.getSelectedValue();
       	menu = null;
		if (selectedMenuTitle != null)
		{
	       	try
	       	{
		       	// The menu is reloaded from the database on every selection change. A failure is
		       	// logged, reported to the user and treated as no menu.
		       	menu = PayMenu.load(selectedMenuTitle.getId());
	       	}
	       	catch(Exception e)
	       	{
	    		Common.logException(e);
	    		Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
	    		menu = null;
	    	}
		}
       	// A null list empties the table.
       	itemTableDataModel.setData((menu == null) ? null : menu.getItems());
       	itemTableDataModel.fireGlobalUpdate();
       	// Cleared after the refresh, so no item from the previous menu survives whatever selection
       	// events the refresh produced.
       	item = null;
	}

	/**
	 * On change item list selection, update buttons
	 */
	private void onItemSelectionChange()
	{
		// With no loaded menu there is nothing to index, so the stored item is left as it was.
		if (menu == null)
		{
			return;
		}
		int row = itemTable.getSelectedRow();
		// Relies on table rows matching the order of menu.getItems(), the same list given to the
		// data model; no row sorter is installed here.
		PayMenuItem item = (row >= 0) ? menu.getItems().get(row) : null;
		this.item = item;
		// Deselecting does not disable OK. The item becomes null instead, so a later OK closes
		// with a false result.
		if (row >= 0)
		{
			okButton.setEnabled(true);
		}
	}
	
	/**
	 * "Ok" pressed - terminate
	 */
	private void onOkClicked()
	{
		// OK with no stored item closes the dialog just like cancel, and execute then returns
		// false.
		if (item != null)
		{
			okResult = true;
			dispose();
		}
		else
		{
			okResult = false;
			dispose();
		}
	}
	
    /**
     * Currently selected menu item
     * @return selected PayMenuItem instance, or null if none is selected.
     */
	public PayMenuItem getMenuItem()
	{
		// May still be set after a cancel, so callers should check the result of execute first.
		return item;
	}
    
    /**
     * true if user pressed "ok"
     */
    private boolean           		okResult;
    /**
     * List of names of menu entries
     */
    private JList                   menuList;
    /**
     * Table of items of the selected menu
     */
    private JTable                  itemTable;
    /**
     * Data of menu list
     */
    private MenuListModel			menuListModel;
    /**
     * Column info for a table
     */
    private ItemTableColumnModel	itemTableColumnModel;
    /**
     * Data model of items in a menu
     */
    private ItemTableDataModel		itemTableDataModel;
    /**
     * Currently selected menu, null if none is selected or it failed to load.
     */
    private PayMenu					menu;
	/**
	 * Currently selected menu item.
	 */
	private PayMenuItem				item;
	/**
	 * "Ok" button
	 */
	private JButton					okButton;
	/**
	 * "Cancel" button
	 */
	private JButton					cancelButton;
}
