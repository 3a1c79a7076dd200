/*
 * Shows badge cards from an IgsRegistry table model in a JTable, with a filter panel above the
 * table and a card editor to the right. Selecting exactly one row opens that card in the editor,
 * and the Add button opens the editor on a blank card. The delete and import buttons change the
 * database directly. After every change, an async update message goes to the server. Then either
 * the one edited row is replaced in place, or the registry is reloaded with the order and ranges
 * it last used. A red label under the table appears whenever the registry reports that not all
 * rows were loaded, and it is rechecked on every model change.
 */
package com.zennenia.tc.misc.igs;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class IgsRegistryTab extends MainWindowTab implements IgsCardEditor.Listener {

	//implementation of main window tab interface
	public static String ICON_NAME = "icon-badge.png";
	public static String ICON_TEXT = Common.getStr("MiscIgs.Tab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("MiscIgs.Tab.IconTooltip");
	public JPanel getTabPanel() {return this;}
	public void onFocusGet() {}
	public void onFocusLost() {}
	public boolean isTabDataModified() {return false;}
	public void discardChanges() {}
	
	//badge register
	IgsRegistry registry = new IgsRegistry();
	
	//controls
	private JPanel topPanel;
	private ToolButton addButton;
	private ToolButton delButton;
	private ToolButton importButton;
	private JPanel leftPanel;
	private IgsRegistryFilterPanel filterPanel;
	private JTable table;
	private JScrollPane tableScroll;
	private JLabel notAllLoadedLabel;
	private JPanel rightPanel;
	private IgsCardEditor cardEditor;
	
	//constructor
	public IgsRegistryTab() {
		setLayout(new BorderLayout());

		//toolbar
		topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(1000,45));
		topPanel.setLayout(null);
		add(topPanel,BorderLayout.NORTH);
		// Running left edge for the null-layout toolbar, where each button is 40 px wide with a 5
		// px gap, so add sits at 10, del at 55 and import at 100.
		int x = 10;
		
		addButton = new ToolButton("add-item");
		topPanel.add(addButton);
		addButton.setBounds(x,5,40,40);
		addButton.setToolTipText(Common.getStr("MiscIgs.IgsRegistryTab.Add"));
		addButton.setFocusPainted(false);
		x += 45;
		
		delButton = new ToolButton("del-item");
		topPanel.add(delButton);
		delButton.setBounds(x,5,40,40);
		delButton.setToolTipText(Common.getStr("MiscIgs.IgsRegistryTab.Del"));
		delButton.setFocusPainted(false);
		// Stays disabled until onTableSelectionChanged sees at least one selected row.
		delButton.setEnabled(false);
		x += 45;
		
		importButton = new ToolButton("xls");
		topPanel.add(importButton);
		importButton.setBounds(x,5,40,40);
		importButton.setToolTipText(Common.getStr("MiscIgs.IgsRegistryTab.Import"));
		importButton.setFocusPainted(false);
		x += 45;
		
		//left panel
		leftPanel = new JPanel();
		leftPanel.setPreferredSize(new Dimension(500,1000));
		leftPanel.setLayout(new BorderLayout());
		add(leftPanel,BorderLayout.WEST);

		//filter panel
		filterPanel = new IgsRegistryFilterPanel();
		leftPanel.add(filterPanel,BorderLayout.NORTH);
		
		//scrollable table
		table = new JTable(registry,new IgsRegistryColumnModel());
		tableScroll = new JScrollPane(table);
		leftPanel.add(tableScroll,BorderLayout.CENTER);
		
		//not all loaded label
		notAllLoadedLabel = new JLabel(String.format(Common.getStr("MiscIgs.Tab.NotAllLoadedNote"),IgsRegistry.MAX_COUNT));
		notAllLoadedLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		leftPanel.add(notAllLoadedLabel,BorderLayout.SOUTH);
		
		//right panel
		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		add(rightPanel,BorderLayout.CENTER);
		
		//card editor
		cardEditor = new IgsCardEditor();
		cardEditor.setVisible(false);
		rightPanel.add(cardEditor,BorderLayout.CENTER);
		
		
		//HANDLERS ---------------------------------------------------------------------------------------------------------
		
		//filter panel		
		filterPanel.setRegistry(registry);
		
		//table model
		registry.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				updateNotAllLoadedLabelState();
			}			
		});
		// Initial call so the label matches the registry before any model event has fired.
		updateNotAllLoadedLabelState();

		//table selection changed
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				onTableSelectionChanged();
			}			
		});
		
		//card editor changed
		cardEditor.addListener(this);
		
		//add button
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAddClick();
			}			
		});
		
		//del button
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDelClick();
			}			
		});
		
		//import button
		importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onImportClick();
			}			
		});

	}	
	
	
	//update state of not all loaded label
	private void updateNotAllLoadedLabelState() {
		notAllLoadedLabel.setVisible(registry.isNotAllLoaded());
	}
	
	//get current selection
	private ArrayList<IgsCard> getSelection() {
		ArrayList<IgsCard> result = new ArrayList<>();
		// Walks every index from min to max and keeps only the selected ones, so a non-contiguous
		// selection of rows 1 and 3 yields two cards in table order. With no selection both bounds
		// are negative and the list is empty. View indexes go straight to registry.getCard.
		int min = table.getSelectionModel().getMinSelectionIndex();
		int max = table.getSelectionModel().getMaxSelectionIndex();
		if (min < 0 || max<0) return result;
		for (int i=min;i<=max;i++)
			if (table.getSelectionModel().isSelectedIndex(i)) {
				result.add(registry.getCard(i));	
			}
		return result;
	}
	
	//on table selection changed
	private void onTableSelectionChanged() {
		ArrayList<IgsCard> selection = getSelection();
		// The editor is shown only for a single selected row, and zero or several rows hide it.
		if (selection.size() == 1) {
			cardEditor.setCard(selection.get(0));
			cardEditor.setVisible(true);
		} else {
			cardEditor.setVisible(false);
		}
		delButton.setEnabled(selection.size() > 0);
	}

	//card saved (CardEditor.Listener)
	public void onCardChanged(IgsCard oldValue,IgsCard newValue) {
		//predict is single selected row will only updated?
		//just if loaded table have same order as currently edited card.
		boolean rowUpdate = false;
		int rowIndex = -1;
		// The fast path applies only to an existing card (id>0) whose value in the field the
		// registry is ordered by did not change, so the row cannot move. For example, if the
		// registry is loaded by MF_UID and only msData was edited, the row is updated in place,
		// but if mfUid changed the whole table is reloaded. New cards from onAddClick have id -1
		// and always reload.
		if (oldValue.id>0) {
			if ( (registry.getLoadedOrder() == IgsRegistry.CardField.MF_UID) &&
					(oldValue.mfUid == newValue.mfUid)) {
				rowUpdate = true;
			} else if ( (registry.getLoadedOrder() == IgsRegistry.CardField.MF_DATA) &&
					(oldValue.mfData == newValue.mfData)) {
				rowUpdate = true;
			} else if ( (registry.getLoadedOrder() == IgsRegistry.CardField.MS_DATA) &&
					(oldValue.msData == newValue.msData)) {
				rowUpdate = true;
			}
		}
		if (rowUpdate) {
			ArrayList<IgsCard> selection = getSelection();
			// The edited card must also still be the only selected row, because its selection
			// index is the row that gets replaced.
			if (selection.size() == 1 && selection.get(0).id == oldValue.id) {
				//row is selected, so we can update just this row fast
				rowIndex = table.getSelectionModel().getMinSelectionIndex(); 
			} else {
				//selection is unpredicted, update full table
				rowUpdate = false;
			}
		}		
		// The server is notified before either table refresh, in both paths.
		notifyServer();
		// A reload reuses the previous order and both ranges, so the user's current view is kept.
		if (rowUpdate) {
			//just update row
			registry.updateCard(rowIndex,newValue);
		} else {
			//refresh full table
			registry.loadWithWaitDialog(MainWindow.get(),registry.getLoadedOrder(),registry.getLoadedRange1(),registry.getLoadedRange2());
		}
	}
	
	//notify server about badge register changes 
	public void notifyServer() {
		try {
			// The message carries only the async header, and any failure while building or sending
			// it is reported through Common.fatalError.
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISC_IGSREGUPDATED);
			Server.get().sendAsync(xMessage);		
		} catch (Exception xE) {
			Common.fatalError(this,xE.toString());
			return;
		}		
	}

	//on Add button click
	private void onAddClick() {
		IgsCard card = new IgsCard();
		// An id of -1 marks an unsaved card, which makes onCardChanged take the full-reload path.
		card.id = -1;
		card.mfUid = 0;
		card.mfData = 0;
		card.msData = 0;
		cardEditor.setCard(card);
		cardEditor.setVisible(true);
	}

	//on Del button click
	private void onDelClick() {
		// Cancelling the confirmation leaves both the database and the table untouched.
		if (!Common.askConfirm(this,Common.getStr("MiscIgs.IgsRegistryTab.Del.Confirm"))) return;
		ArrayList<IgsCard> selection = getSelection();
		// Each selected card deletes its own database row, then the server is notified once and
		// the table is reloaded.
		for (IgsCard c:selection) c.deleteDbRow();
		notifyServer();
		registry.loadWithWaitDialog(MainWindow.get(),registry.getLoadedOrder(),registry.getLoadedRange1(),registry.getLoadedRange2());
	}

	//on Import button click
	private void onImportClick() {
		// The server is notified and the table reloaded only when the import reports success.
		if (!IgsImport.execute(MainWindow.get())) return;
		//update table
		notifyServer();
		registry.loadWithWaitDialog(MainWindow.get(),registry.getLoadedOrder(),registry.getLoadedRange1(),registry.getLoadedRange2());		
	}

}
