/*
 * Tariff management tab: a name list with add and remove buttons on the left and a TariffEditor on
 * the right. Selecting a row hands that tariff to the editor, and the editor's callbacks drive the
 * modified flag. Every selection-changing action checks that flag and, when it is set, asks the
 * user to confirm before dropping unsaved edits. The list is reloaded from the database in
 * onFocusGet, and onFocusLost stores the selected tariff id in the session so the next load can
 * reselect it. Removing a tariff deletes it with its parts and daytimes and clears references to
 * it in access rules.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TariffTabPanel extends javax.swing.JPanel implements TariffEditor.TariffEditorListener
{

	private ToolButton addButton;
	private ToolButton removeButton;
	private TariffTable table;
	private JScrollPane pane;
	private TariffEditor editor;
	
	/**
	 * Set by the editor's change callback and cleared when changes are saved, discarded, or the
	 * user confirms leaving them.
	 */
	private boolean modified;
	/**
	 * Shared by reference with the table, so adding or removing here and then calling
	 * table.update() is how rows change.
	 */
	private ArrayList<TariffOverviewData> data = new ArrayList<>();
	
	public TariffTabPanel()
	{
		setLayout(new GridBagLayout());
		
		addButton = new ToolButton("add-item");
		addButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddButtonClick();
			}
		});
		addButton.setToolTipText(Common.getStr("Parking.TariffTabPanel.AddButtonTooltip"));
		addButton.setFocusPainted(false);
		addButton.setMinimumSize(new Dimension(40, 40));
		addButton.setPreferredSize(new Dimension(40, 40));
		addButton.setMaximumSize(new Dimension(40, 40));
		add(addButton, new GridBagConstraints(
			0, 0,
			1, 1,
			0.0, 0.0,
			GridBagConstraints.WEST,
			GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0),
			0, 0
		));
		
		removeButton = new ToolButton("del-item");
		removeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onRemoveButtonClick();
			}
		});
		removeButton.setToolTipText(Common.getStr("Parking.TariffTabPanel.RemoveButtonTooltip"));
		removeButton.setFocusPainted(false);
		removeButton.setMinimumSize(new Dimension(40, 40));
		removeButton.setPreferredSize(new Dimension(40, 40));
		removeButton.setMaximumSize(new Dimension(40, 40));
		add(removeButton, new GridBagConstraints(
			1, 0,
			1, 1,
			0.0, 0.0,
			GridBagConstraints.WEST,
			GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0),
			0, 0
		));
		
		table = new TariffTable();
		table.setData(data);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Ignores intermediate events while a selection is still changing; only the final
				// one reaches the editor.
				if ( e.getValueIsAdjusting() ) {
					return;
				}
				int selected = table.getSelectedRow();
				// No selection, as after clearSelection in remove or load, clears the editor.
				if ( selected < 0 ) {
					editor.edit(null);
					return;
				}
				editor.edit(data.get(selected));
			}
		});
		
		// replace the default table navigation so unsaved changes can be confirmed first
		for ( MouseListener l : table.getMouseListeners() ) {
			table.removeMouseListener(l);
		}
		for ( KeyListener l : table.getKeyListeners() ) {
			table.removeKeyListener(l);
		}
		
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Takes focus so the arrow-key actions below, bound with WHEN_FOCUSED, work after
				// a click.
				table.requestFocusInWindow();
				int i = table.rowAtPoint(e.getPoint());
				if ( i < 0 ) {
					return;
				}
				// Reselecting the current row would not lose edits, so it skips the prompt.
				if ( i == table.getSelectedRow() ) {
					return;
				}
				if ( modified ) {
					if ( !Common.askConfirm(MainWindow.get(), Common.getStr("Parking.TariffTabPanel.Confirmation")) ) {
						return;
					}
					modified = false;
				}				
				// Setting the selection fires the selection listener above, which passes the new
				// row to the editor.
				table.setRowSelectionInterval(i, i);
			}
		});
		
		// Registered at WHEN_FOCUSED so these actions take precedence over the table's own
		// arrow-key bindings, which would move the selection without the confirmation step.
		table.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				final int selected = table.getSelectedRow();
				if ( selected < 0 ) {
					return;
				}
				// Already on the last row: there is nothing to move to, and no prompt is shown.
				if ( selected == table.getRowCount() - 1 ) {
					return;
				}
				if ( modified ) {
					if ( !Common.askConfirm(MainWindow.get(), Common.getStr("Parking.TariffTabPanel.Confirmation")) ) {
						return;
					}
					modified = false;
				}
				table.setRowSelectionInterval(selected + 1, selected + 1);
				// Scrolling is deferred until the current key event and the selection handling it
				// triggered have finished.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.scrollRectToVisible(table.getCellRect(selected + 1, 0, true));			
					}
				});
			}
		},
			KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false),
			JComponent.WHEN_FOCUSED
		);
		
		table.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				final int selected = table.getSelectedRow();
				if ( selected < 0 ) {
					return;
				}
				// Mirrors the Down action: it stops at row 0 and otherwise moves one row up after
				// the same confirmation.
				if ( selected == 0 ) {
					return;
				}
				if ( modified ) {
					if ( !Common.askConfirm(MainWindow.get(), Common.getStr("Parking.TariffTabPanel.Confirmation")) ) {
						return;
					}
					modified = false;
				}
				table.setRowSelectionInterval(selected - 1, selected - 1);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.scrollRectToVisible(table.getCellRect(selected - 1, 0, true));			
					}
				});
			}
		},
			KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false),
			JComponent.WHEN_FOCUSED
		);

		pane = new JScrollPane(table) {
			@Override
			public Dimension getPreferredSize()
			{
				Container parent = getParent();
				if ( parent == null ) {
					return new Dimension(0, 0);
				}
				// Asks for a third of the parent's width, so the list starts narrower than the
				// editor; before the pane has a parent it asks for 0 by 0.
				return new Dimension(parent.getWidth() / 3, super.getPreferredSize().height);
			}
			
			@Override
			public Dimension getMinimumSize()
			{
				Container parent = getParent();
				if ( parent == null ) {
					return new Dimension(0, 0);
				}
				return new Dimension(parent.getWidth() / 3, super.getMinimumSize().height);
			}
		};
		
		
		add(pane, new GridBagConstraints(
			0, 1,
			3, 1,
			1.0, 1.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(5, 5, 0, 0),
			0, 0
		));
		
		editor = new TariffEditor();
		editor.addEditorListener(this);
		add(editor, new GridBagConstraints(
			3, 1,
			1, 1,
			1.0, 1.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(5, 5, 5, 5),
			0, 0
		));
		
	}
	
	
	private void onAddButtonClick()
	{
		if ( modified ) {
			if ( !Common.askConfirm(MainWindow.get(), Common.getStr("Parking.TariffTabPanel.Confirmation")) ) {
				return;
			}
			modified = false;
		}
		
		String newTariffName = Common.getStr("Parking.NewTariff");
		
		ArrayList<Integer> ids = new ArrayList<>();
		
		for ( TariffOverviewData d : data ) {
			String name = d.getName();
			if ( !name.startsWith(newTariffName) ) {
				continue;
			}
			try {
				// A name equal to the base has no number and is skipped; otherwise the text after
				// the base and one separator character must parse as an integer, so the base plus
				// " 7" yields 7 and the base plus " x" is skipped.
				if ( newTariffName.length() == name.length() ) {
					continue;
				}
				ids.add(Integer.parseInt(name.substring(newTariffName.length() + 1)));
			} catch ( NumberFormatException ex ) {
				continue;
			}
		}
		
		Collections.sort(ids);
		
		// take the first free number after an existing one
		int id = 1;
		
		// Example: for existing numbers [1, 2, 4], at i = 1 the gap 4 - 2 exceeds 1, so id = 3;
		// with [1, 2] the last element gives 3; with no matches id stays 1.
		for ( int i = 0; i < ids.size(); ++i ) {
			if ( i == ids.size() - 1 || ids.get(i+1) - ids.get(i) > 1 ) {
				id = ids.get(i) + 1;
				break;
			}
		}
			
		TariffOverviewData d = TariffOverviewData.create(newTariffName + " " + id);
		if ( d == null ) {
			return;
		}
		data.add(d);
		table.update();
		// Selecting the appended last row opens the new tariff in the editor through the selection
		// listener.
		table.setRowSelectionInterval(data.size() - 1, data.size() - 1);
		SwingUtilities.invokeLater(new Runnable() {	
			@Override
			public void run() {
				pane.getVerticalScrollBar().setValue(pane.getVerticalScrollBar().getMaximum());
			}
		});

	}
	
	private void onRemoveButtonClick()
	{
		if ( modified ) {
			if ( !Common.askConfirm(MainWindow.get(), Common.getStr("Parking.TariffTabPanel.Confirmation")) ) {
				return;
			}
			modified = false;
		}
		
		int selected = table.getSelectedRow();
		if ( selected < 0 ) {
			return;
		}
		TariffOverviewData d = data.get(selected);
		SqlConnection connection = SqlPool.alloc();
		try {
			// One multi-table DELETE removes the tariff row together with its parts and their
			// daytime rows; the left joins let it match tariffs that have no parts or daytimes.
			connection.update("DELETE PARKING_TARIFFS, PARKING_TARIFF_PARTS, PARKING_TARIFF_PART_DAYTIMES FROM "
				+ "(PARKING_TARIFFS LEFT JOIN PARKING_TARIFF_PARTS ON  PARKING_TARIFF_PARTS.TARIFF_ID = PARKING_TARIFFS.ID) "
				+ "LEFT JOIN PARKING_TARIFF_PART_DAYTIMES ON PARKING_TARIFF_PART_DAYTIMES.TARIFF_PART_ID = PARKING_TARIFF_PARTS.ID "
				+ "WHERE PARKING_TARIFFS.ID = " + d.getId());
			// update accessrules
			connection.update("UPDATE ACCESSRULES SET PARKING_TARIFF_ID=0 WHERE PARKING_TARIFF_ID=" + d.getId());
		} catch ( SQLException ex ) {
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			// On a database error the tariff stays in the list and the selection is kept.
			return;
		} finally {
			// Runs on every path, including the early return above, so the pooled connection is
			// always given back.
			SqlPool.release(connection);
			connection = null;
		}
		data.remove(d);
		table.update();
		table.clearSelection();
	}
	
	private void load()
	{
		data.clear();
		
		SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet result = connection.query("SELECT * FROM PARKING_TARIFFS ORDER BY NAME");
			while ( result.next() ) {
				data.add(new TariffOverviewData(result));
			}
		} catch ( SQLException ex ) {
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			// Runs even after the error return, so the table is refreshed to whatever rows were
			// read and the selection is cleared.
			SqlPool.release(connection);
			connection = null;
			table.update();
			table.clearSelection();
		}
		
		// This is the id saved by save(); a negative value means no tariff was selected, and an id
		// no longer present leaves nothing selected.
		int id = Session.getParamI("Parking.Tariffs.SelectedTariffId");
		if ( id < 0 ) {
			return;
		}
		for ( int i = 0; i < data.size(); ++i ) {
			if ( data.get(i).getId() == id ) {
				table.setRowSelectionInterval(i, i);
				break;
			}
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int selected = table.getSelectedRow();
				if ( selected < 0 ) {
					return;
				}
				table.scrollRectToVisible(table.getCellRect(selected, 0, true));			
			}
		});
		
	}
	
	private void save()
	{
		int selected = table.getSelectedRow();
		// Stores -1 when nothing is selected, which load treats as no selection.
		Session.setParam("Parking.Tariffs.SelectedTariffId", selected < 0 ? -1 : data.get(selected).getId());
	}
	
	public void onFocusGet()
	{
		load();
	}
	
	public void onFocusLost()
	{
		save();
	}

	public boolean isModified()
	{
		return modified;
	}
	
	@Override
	public void onDataChanged() {
		modified = true;
	}

	@Override
	public void onChangesSaved()
	{
		modified = false;
		// Redraws only the selected row so a name changed in the editor shows in the list.
		table.updateSelectedRow();
	}

	@Override
	public void onChangesDiscarded() {
		// Rereading from the database replaces the list with stored values and reselects the
		// tariff id last saved in the session.
		load();
		modified = false;
	}
	
}
