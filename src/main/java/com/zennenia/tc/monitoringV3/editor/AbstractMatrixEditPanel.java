/*
 * Abstract Swing editor for a monitoring item shown as a matrix of tabs, laid out in three stacked
 * bands: matrix settings (font size and horizontal cell count) at the top, a one-column table of
 * tabs with add, remove, move up and move down buttons in the middle, and a tab properties panel
 * built by the subclass below. The constructor builds all of it, then setMonItem binds a MonItem.
 * Spinner changes write straight back to that item, and the subclass's setMonItemImpl supplies the
 * tabs and deletedTabs lists that the table and buttons edit. Subclasses supply the titles, tab
 * creation and the row selection handler.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.monitoringV3.sqlobjects.AbstractMatrixTab;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.ui.ToolButton;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Class for panel with matrix settings
 */

public abstract class AbstractMatrixEditPanel<T extends AbstractMatrixTab> extends JPanel
{
	/**
	 * Width the bands are sized from: each band is panelWidth - 5 wide and the tab scroll pane is
	 * panelWidth - 25.
	 */
	protected int panelWidth;

	/**
	 * Null until setMonItem runs; both spinner change listeners write into it, so setMonItem must
	 * come before any spinner edit.
	 */
	protected MonItem currentMonItem;

	protected JPanel matrixPropPanel;

	protected JLabel fontSizeLabel;
	protected JSpinner fontSizeSpinner;

	protected JLabel hrzCellNumberLabel;
	protected JSpinner hrzCellNumberSpinner;

	protected JPanel tabTablePanel;
	protected JTable tabTable;
	protected AbstractTableModel tabTableModel;
	/**
	 * Both lists are assigned by the subclass in setMonItemImpl, and the tab buttons need them
	 * non-null, so setMonItem must be called before any tab edit.
	 */
	protected List<T> tabs;
	protected List<T> deletedTabs;

	protected JPanel tabPropertiesPanel;
	protected JButton selectElementPropButton;
	/**
	 * Kept in a field so a subclass can detach and reattach it around its own table refreshes.
	 */
	protected ListSelectionListener tableListSelectionListener;


	/**
	 * Single-column model whose cells hold the tab objects themselves, so the table's default
	 * renderer shows each tab through toString. A null tabs list reads as zero rows, so getValueAt
	 * is not reached before setMonItem.
	 */
	private class TabTableModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			if(tabs == null)
				return 0;
			return tabs.size();
		}

		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public Object getValueAt(int r, int c)
		{
			return tabs.get(r);
		}
	}

	//-----------------------------------------------------------------------------------------------

	public AbstractMatrixEditPanel(int panelWidth)
	{
		this.panelWidth = panelWidth;
		// With a null layout every child is placed by setBounds; the bands stack at y 0 (height
		// 80), y 80 (height 300) and, in the subclass, from y 380.
		setLayout(null);
		// This runs the abstract hooks from inside the superclass constructor, before subclass
		// field initializers run, so a subclass field assigned in initializeTabPropertiesPanel
		// must have no initializer of its own or it would be reset afterwards.
		initializeComponents();
	}

	//-----------------------------------------------------------------------------------------------

	private void initializeComponents()
	{
		initializeMatrixPropertiesPanel();
		initializeTabsPanel();
		initializeTabPropertiesPanel();
	}

	//-----------------------------------------------------------------------------------------------

	protected void initializeMatrixPropertiesPanel()
	{
		matrixPropPanel = new JPanel();
		matrixPropPanel.setBorder(new TitledBorder(new EtchedBorder(), getMatrixPropertiesTitle()));
		matrixPropPanel.setLayout(null);
		matrixPropPanel.setBounds(0, 0, panelWidth - 5, 80);
		add(matrixPropPanel);

		fontSizeLabel = new JLabel(getFontSizeLabel());
		fontSizeLabel.setBounds(10, 20, 100, 20);
		fontSizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		matrixPropPanel.add(fontSizeLabel);

		// Font size starts at 12 and ranges from 6 to 96 in steps of 1.
		SpinnerNumberModel snmFont = new SpinnerNumberModel(12, 6, 96, 1);
		fontSizeSpinner = new JSpinner(snmFont);
		fontSizeSpinner.setBounds(215, 20, 50, 20);
		fontSizeSpinner.addChangeListener((e) -> currentMonItem.setFontSize((Integer)fontSizeSpinner.getValue()));
		fontSizeSpinner.addMouseWheelListener(e ->
		{
			// Scroll type 0 is MouseWheelEvent.WHEEL_UNIT_SCROLL. A rotation of exactly -1 adds
			// one if the value is below the maximum; any other rotation subtracts one if it is
			// above the minimum. So 96 stays 96 on wheel up, 6 stays 6 on wheel down, and a
			// rotation of 2 still moves by only one.
			if( 0 == e.getScrollType() )
			{
				int value = Integer.parseInt(fontSizeSpinner.getValue().toString());
				if ( e.getWheelRotation() == -1 )
				{
					if ( (Integer) snmFont.getMaximum() > value )
					{
						fontSizeSpinner.setValue( value + 1);
					}
				}
				else
				{
					if ( (Integer) snmFont.getMinimum() < value )
					{
						fontSizeSpinner.setValue( value - 1);
					}
				}
			}
		});
		matrixPropPanel.add(fontSizeSpinner);

		hrzCellNumberLabel = new JLabel(getCellNumberLabel());
		hrzCellNumberLabel.setBounds(10, 50, 200, 20);
		hrzCellNumberLabel.setHorizontalAlignment(SwingConstants.LEFT);
		matrixPropPanel.add(hrzCellNumberLabel);

		// Horizontal cell count starts at 1 and ranges from 1 to 1000; the wheel handler below
		// follows the same rules as the font size one.
		SpinnerNumberModel snmCell = new SpinnerNumberModel(1, 1, 1000, 1);
		hrzCellNumberSpinner = new JSpinner(snmCell);
		hrzCellNumberSpinner.setBounds(215, 50, 50, 20);
		hrzCellNumberSpinner.addChangeListener((e) -> currentMonItem.setHorizontalCellNumber((Integer)hrzCellNumberSpinner.getValue()));
		hrzCellNumberSpinner.addMouseWheelListener(e ->
		{
			if(0 == e.getScrollType())
			{
				int value = Integer.parseInt(hrzCellNumberSpinner.getValue().toString());
				if (e.getWheelRotation() == -1)
				{
					if ((Integer) snmCell.getMaximum() > value)
					{
						hrzCellNumberSpinner.setValue( value + 1);
					}
				}
				else
				{
					if ((Integer) snmCell.getMinimum() < value)
					{
						hrzCellNumberSpinner.setValue( value - 1);
					}
				}
			}
		});
		matrixPropPanel.add(hrzCellNumberSpinner);
	}

	//-----------------------------------------------------------------------------------------------

	protected void initializeTabsPanel()
	{
		tabTablePanel = new JPanel();
		tabTablePanel.setBorder(new TitledBorder(new EtchedBorder(), getTabsTitle()));
		tabTablePanel.setLayout(null);
		tabTablePanel.setBounds(0, 80, panelWidth - 5, 300);
		add(tabTablePanel);

		ToolButton addTabButton = new ToolButton("add-item");
		addTabButton.setBounds(10, 20, 25, 25);
		addTabButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.AddTabTooltip"));
		addTabButton.setEnabled(true);

		addTabButton.addActionListener((e) -> onAddTab());
		tabTablePanel.add(addTabButton);

		ToolButton removeTabButton = new ToolButton("del-item");
		removeTabButton.setBounds(45, 20, 25, 25);
		removeTabButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.RemoveTabTooltip"));
		removeTabButton.setEnabled(true);
		removeTabButton.addActionListener((e) -> onRemoveTab());
		tabTablePanel.add(removeTabButton);

		ToolButton moveUpTabButton = new ToolButton("up");
		moveUpTabButton.setBounds(80, 20, 25, 25);
		moveUpTabButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.MoveUpToolTip"));
		moveUpTabButton.setEnabled(true);
		moveUpTabButton.addActionListener((e) -> onMoveUpTabClick());
		tabTablePanel.add(moveUpTabButton);

		ToolButton moveDownTabButton = new ToolButton("down");
		moveDownTabButton.setBounds(115, 20, 25, 25);
		moveDownTabButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ItemProperties.MoveDownToolTip"));
		moveDownTabButton.setEnabled(true);
		moveDownTabButton.addActionListener((e) -> onMoveDownTabClick());
		tabTablePanel.add(moveDownTabButton);

		tabTableModel = new TabTableModel();

		tabTable = new JTable(tabTableModel);
		tabTable.setTableHeader(null);
		tabTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabTable.repaint();

		// A subclass may return null, in which case row selection triggers nothing.
		tableListSelectionListener = createTableSelectionHandler();
		if ( tableListSelectionListener != null )
		{
			tabTable.getSelectionModel().addListSelectionListener(tableListSelectionListener);
		}

		JScrollPane scrollPane = new JScrollPane(tabTable);
		scrollPane.setBounds(10, 50, panelWidth - 25, 240);
		tabTablePanel.add(scrollPane);
	}

	//-----------------------------------------------------------------------------------------------

	protected void setMonItem(MonItem monItem)
	{
		// Assigned before the spinners are set, so the change listeners, which fire when setValue
		// changes the value, write into the new item rather than the previous one.
		currentMonItem = monItem;

		// A stored zero is treated as unset and shown as the default 12; likewise a cell count of
		// 0 is shown as 1.
		if(currentMonItem.getFontSize() == 0)
		{
			fontSizeSpinner.setValue(12);
		}
		else
		{
			fontSizeSpinner.setValue(currentMonItem.getFontSize());
		}
		if(currentMonItem.getHorizontalCellNumber() == 0)
		{
			hrzCellNumberSpinner.setValue(1);
		}
		else
		{
			hrzCellNumberSpinner.setValue(currentMonItem.getHorizontalCellNumber());
		}

		// The subclass fills tabs and deletedTabs here, and the table is refreshed only after
		// that.
		setMonItemImpl(currentMonItem);

		tabTableModel.fireTableDataChanged();
		// The data change leaves no row selected, so the tab properties stay hidden until a tab is
		// picked.
		tabPropertiesPanel.setVisible(false);
	}

	//-----------------------------------------------------------------------------------------------

	protected void onMoveUpTabClick()
	{
		int oldSelectedRow = tabTable.getSelectedRow();

		// Nothing selected (-1) or a tab already at the top leaves the order unchanged.
		if (oldSelectedRow < 0 || oldSelectedRow == 0)
		{
			return;
		}
		int newSelectedRow = oldSelectedRow - 1;

		// Swaps the selected tab with the one above: with rows A, B, C and row 2 selected, the
		// list becomes A, C, B and row 1 is reselected, so the same tab stays selected.
		T tab = tabs.get(oldSelectedRow);

		tabs.set(oldSelectedRow, tabs.get(newSelectedRow));
		tabs.set(newSelectedRow, tab);

		tabTableModel.fireTableDataChanged();

		// fireTableDataChanged clears the selection, so reselecting lets the selection handler
		// show the moved tab's properties again.
		tabTable.setRowSelectionInterval(newSelectedRow, newSelectedRow);
	}

	//-----------------------------------------------------------------------------------------------

	protected void onMoveDownTabClick()
	{
		int oldSelectedRow = tabTable.getSelectedRow();

		// The last row cannot move down; with one tab, row 0 is also the last row.
		if (oldSelectedRow < 0 || oldSelectedRow == tabs.size() - 1)
		{
			return;
		}
		int newSelectedRow = oldSelectedRow + 1;

		T tab = tabs.get(oldSelectedRow);

		tabs.set(oldSelectedRow, tabs.get(newSelectedRow));
		tabs.set(newSelectedRow, tab);

		tabTableModel.fireTableDataChanged();

		tabTable.setRowSelectionInterval(newSelectedRow, newSelectedRow);
	}

	//-----------------------------------------------------------------------------------------------

	private void onRemoveTab()
	{
		int selectedRow = tabTable.getSelectedRow();
		if(selectedRow < 0)
			return;

		// The removed tab is appended to deletedTabs instead of being discarded.
		T deletedTab = tabs.remove(selectedRow);
		deletedTabs.add(deletedTab);
		tabTableModel.fireTableDataChanged();

		if (tabs.isEmpty())
		{
			return;
		}
		// Keeps the selection at the same index so the following tab takes it; if the last row was
		// removed, the new last row is selected instead. With 3 tabs and row 2 removed, the size
		// becomes 2 and row 1 is selected. An emptied list leaves nothing selected.
		if (selectedRow < tabs.size())
		{
			tabTable.setRowSelectionInterval(selectedRow, selectedRow);
		}
		else
		{
			tabTable.setRowSelectionInterval(tabs.size() - 1, tabs.size() - 1);
		}
	}

	//-----------------------------------------------------------------------------------------------

	protected abstract void initializeTabPropertiesPanel();

	protected abstract String getMatrixPropertiesTitle();

	protected abstract String getFontSizeLabel();

	protected abstract String getCellNumberLabel();

	protected abstract String getTabsTitle();

	protected abstract void onAddTab();

	/**
	 * Must assign tabs and deletedTabs from the given item; it is called from setMonItem after the
	 * spinners are updated.
	 */
	protected abstract void setMonItemImpl(MonItem monItem);

	protected abstract ListSelectionListener createTableSelectionHandler();
}
