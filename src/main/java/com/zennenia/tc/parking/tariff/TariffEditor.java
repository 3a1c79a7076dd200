/*
 * Shows one tariff for editing: a name field, a table of its parts, an editor for the selected
 * part, and Save/Cancel buttons. `edit` loads the tariff's parts and their day intervals from the
 * database into `data`, the same list the table shows, and opens the panel. Edits from the name
 * field, the add/remove buttons and the nested `TariffPartEditor` all enable Save/Cancel and fire
 * `onDataChanged` to registered listeners. Save runs every check first, then rewrites the stored
 * parts. Cancel only notifies listeners, who are expected to call `edit` again or hide the panel.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.Daytime;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.DaytimeList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TariffEditor extends JPanel implements TariffPartEditor.TariffPartEditorListener {

	// INTERFACES
	
	public interface TariffEditorListener {
		/**
		 * Fired on every edit, whether from the name field, the part list or the part editor;
		 * `onChangesSaved` follows a successful write and `onChangesDiscarded` follows Cancel.
		 */
		public void onDataChanged();
		public void onChangesSaved();
		public void onChangesDiscarded();
	}
	
	// PRIVATE VARIABLES
	
	private TariffOverviewData tariff;
	/**
	 * Shared with `table`, which is built over this same list, so any add, remove or clear here
	 * shows only after `table.update()` is called.
	 */
	private ArrayList<TariffPart> data = new ArrayList<TariffPart>();
	
	private JPanel content;
	private JLabel nameLabel;
	private JTextField nameField;
	private JButton addButton;
	private JButton removeButton;
	private TariffPartTable table;
	private JScrollPane pane;
	private TariffPartEditor editor;
	private JButton saveButton;
	private JButton cancelButton;
	
	/**
	 * Set by `edit` while it fills the name field programmatically, so the document listener does
	 * not treat loading as a user change.
	 */
	private boolean suppress;
	
	private ArrayList<TariffEditorListener> listeners = new ArrayList<TariffEditorListener>();
	
	// CONSTRUCTOR
	
	public TariffEditor() {
		setLayout(new BorderLayout());
		
		content = new JPanel();
		content.setLayout(new GridBagLayout());
		content.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		nameLabel = new JLabel(Common.getStr("Parking.TariffEditor.NameLabel"));
		content.add(nameLabel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		
		nameField = new JTextField();
		nameField.getDocument().addDocumentListener(new DocumentListener() 
		{
			@Override
			public void removeUpdate(DocumentEvent e) {
				// Without this check, every `edit` call would enable Save/Cancel and report a
				// change just from `setText`.
				if(suppress) return;
				saveButton.setEnabled(true);
				cancelButton.setEnabled(true);
				notifyDataChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				if(suppress) return;
				saveButton.setEnabled(true);
				cancelButton.setEnabled(true);
				notifyDataChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
		content.add(nameField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		addButton = new JButton(Common.createImageIcon("icon-common-add-doc.gif"));
		addButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				onAddButtonClicked();
			}
		});
		addButton.setToolTipText(Common.getStr("Parking.TariffEditor.AddButtonTooltip"));
		addButton.setFocusPainted(false);
		addButton.setMinimumSize(new Dimension(40, 40));
		addButton.setPreferredSize(new Dimension(40, 40));
		addButton.setMaximumSize(new Dimension(40, 40));
		content.add(addButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		
		removeButton = new JButton(Common.createImageIcon("icon-common-del-doc.gif"));
		removeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				onRemoveButtonClicked();
			}
		});
		removeButton.setToolTipText(Common.getStr("Parking.TariffEditor.RemoveButtonTooltip"));
		removeButton.setFocusPainted(false);
		removeButton.setMinimumSize(new Dimension(40, 40));
		removeButton.setPreferredSize(new Dimension(40, 40));
		removeButton.setMaximumSize(new Dimension(40, 40));
		content.add(removeButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		
		table = new TariffPartTable(data);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() 
		{
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag selection are skipped, so the part editor is
				// reloaded only once the selection settles.
				if(e.getValueIsAdjusting()) return;
				
				int selected = table.getSelectedRow();
				// With no selected row, such as after a remove or a reload, the part editor is
				// cleared by passing null.
				if(selected < 0)
				{
					editor.edit(null);
					return;
				}
				editor.edit(data.get(selected));
			}
		});
		pane = new JScrollPane(table);
		content.add(pane, new GridBagConstraints(0, 2, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		
		editor = new TariffPartEditor();
		// This panel receives the part editor's data and name changes through `onDataChanged` and
		// `onNameChanged` below.
		editor.addEditorListener(this);
		content.add(editor, new GridBagConstraints(0, 3, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		saveButton = new JButton(Common.getStr("Parking.TariffEditor.SaveButton"));
		saveButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				onSaveButtonClicked();
			}
		});
		saveButton.setFocusPainted(false);
		saveButton.setMinimumSize(new Dimension(140, 30));
		saveButton.setPreferredSize(new Dimension(140, 30));
		saveButton.setMaximumSize(new Dimension(140, 30));
		
		cancelButton = new JButton(Common.getStr("Parking.TariffEditor.CancelButton"));
		cancelButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelButtonClicked();
			}
		});
		cancelButton.setFocusPainted(false);
		cancelButton.setMinimumSize(new Dimension(140, 30));
		cancelButton.setPreferredSize(new Dimension(140, 30));
		cancelButton.setMaximumSize(new Dimension(140, 30));
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		panel.add(saveButton);
		panel.add(Box.createRigidArea(new Dimension(5, 30)));
		panel.add(cancelButton);
		content.add(panel, new GridBagConstraints(0, 4, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(30, 5, 5, 5), 0, 0));
		
		// The content stays hidden until `edit` receives a non-null tariff.
		add(content, BorderLayout.CENTER);
		// Make sure component is initially hidden
		content.setVisible(false);
	}
	// PUBLIC METHODS
	
	public void addEditorListener(TariffEditorListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeEditorListener(TariffEditorListener listener)
	{
		listeners.remove(listener);
	}
	public void notifyDataChanged()
	{
		for(TariffEditorListener l : listeners)
			l.onDataChanged();
	}
	
	public void notifyChangesSaved()
	{
		for(TariffEditorListener l : listeners)
			l.onChangesSaved();
	}
	
	public void notifyChangesDiscarded()
	{
		for(TariffEditorListener l : listeners)
			l.onChangesDiscarded();
	}
	
	// PRIVATE METHODS
	
	private void onAddButtonClicked()
	{
		// Picks the next free number for a default part name by collecting the numbers already
		// used after the prefix plus a space, then filling the first gap above the smallest one.
		String newTariffPartName = Common.getStr("Parking.NewTariffPart");
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(TariffPart d : data)
		{
			String name = d.getName();
			// Names such as "<prefix>X" with no separator give an empty or non-numeric tail; the
			// catch below skips them.
			if(!name.startsWith(newTariffPartName)) continue;
			
			try
			{
				if(newTariffPartName.length() == name.length()) continue;
				
				// The +1 skips the space that is put between the prefix and the number when the
				// name is created.
				int id = Integer.parseInt(name.substring(newTariffPartName.length()+1));
				ids.add(id);
			}
			catch(NumberFormatException ex)
			{
				continue;
			}
		}
		Collections.sort(ids);
		
		// Example: used numbers [1, 3] give 2 because the gap after 1 is larger than one; [2, 3]
		// give 4, since the loop only looks above each used number; no used numbers leave 1.
		int id = 1;
		for(int i = 0; i < ids.size(); i++)
		{
			if(i == (ids.size() - 1) || (ids.get(i+1) - ids.get(i)) > 1)
			{
				id = ids.get(i) + 1;
				break;
			}
		}
		
		// Requires `edit` to have set a non-null tariff; the button can only be reached once
		// `edit` has made the content visible.
		data.add(new TariffPart(tariff.getId(), newTariffPartName + " " + id));
		table.update();
		// Selecting the new last row fires the selection listener, which opens the new part in the
		// part editor.
		table.setRowSelectionInterval(data.size()-1, data.size()-1);
		saveButton.setEnabled(true);
		cancelButton.setEnabled(true);
		notifyDataChanged();
	}
	
	private void onRemoveButtonClicked()
	{
		int selected = table.getSelectedRow();
		// Nothing happens with no selection; otherwise the part is dropped only from memory until
		// Save rewrites the stored parts.
		if(selected < 0) return;
		
		data.remove(selected);
		table.update();
		table.clearSelection();
		
		saveButton.setEnabled(true);
		cancelButton.setEnabled(true);
		notifyDataChanged();
	}
	
	private void onSaveButtonClicked()
	{
		// The connection is taken before any check so that the single finally block can release it
		// on every early return.
		SqlConnection connection = SqlPool.alloc();
		try
		{
			// Some checks are done: tariff must have name and at least one part
			if(nameField.getText().trim().isEmpty())
			{
				Common.info(MainWindow.get(), Common.getStr("Parking.Tariff.Save.Error.Name") + "\n" +
							Common.getStr("Parking.Tariff.Save.Error"));
				return;
			}
			if(data.isEmpty())
			{
				Common.info(MainWindow.get(), Common.getStr("Parking.Tariff.Save.Error.NoParts") + "\n" +
						Common.getStr("Parking.Tariff.Save.Error"));
				return;
			}
			
			// Check whether there is another tariff(s) with same name
			ResultSet r = connection.query("SELECT ID FROM PARKING_TARIFFS WHERE NAME=?",
					new Object[]{Common.strToBytes(nameField.getText().trim())});
			// Only the first matching row is checked; a match with this tariff's own id is
			// allowed, so saving without renaming passes.
			if(r.next())
			{
				int id = r.getInt("ID");
				if(id != tariff.getId())
				{
					Common.info(MainWindow.get(), Common.getStr("Parking.Tariff.Save.Error.NameExists") + "\n" +
							Common.getStr("Parking.Tariff.Save.Error"));
					return;
				}
			}
			
			// Check parts
			for(TariffPart part : data)
			{
				// All per-part checks run before any write, so a failed check leaves the database
				// untouched.
				if(part.getName().isEmpty())
				{
					Common.info(MainWindow.get(), 
							Common.getStr("Parking.Tariff.Save.Error.PartName") + "\n" +
							Common.getStr("Parking.Tariff.Save.Error"));
					return;
				}
				TariffPartDaytimeHolder holder = part.getDayTimeIntervalHolder();
				// Days are numbered 1 to 7; `getDaytimelList` returns null outside that range.
				for(int day = 1; day <= 7; day++)
				{
					DaytimeList list = holder.getDaytimelList(day);
					for(Daytime dt : list)
						if(!dt.isCorrect())
						{
							Common.info(MainWindow.get(), 
									Common.getStr("Parking.Tariff.Save.Error.IncorrectInterval", 
									part.getName(), TariffPartDaytimeHolder.intToDay(day), 
									dt.getBeginString(), dt.getEndString()) + "\n" +
									Common.getStr("Parking.Tariff.Save.Error"));
							return;
						}
				}
			}
			
			// Merge same day time intervals in each part/day
			for(TariffPart part : data)
			{
				// Merging changes each part's lists in place, so they stay merged even if a later
				// check stops the save.
				TariffPartDaytimeHolder holder = part.getDayTimeIntervalHolder();
				for(int day = 1; day <= 7; day++)
					holder.getDaytimelList(day).merge();
			}
			
			// Check whether there is day time interval(s) that intersect
			// Check only across different parts (time intervals in same parts can't intersect
			// because they were merged in previous stage)
			for(int day = 1; day <= 7; day++)
			{
				// Each unordered pair of parts is compared once per day; the break guards the last
				// index, where the inner loop would be empty anyway.
				for(int i = 0; i < data.size(); i++)
				{
					if(i == data.size()-1) break;
					TariffPart part1 = data.get(i);
					for(int j = i + 1; j < data.size(); j++)
					{
						TariffPart part2 = data.get(j);
						DaytimeList list1 = part1.getDayTimeIntervalHolder().getDaytimelList(day);
						DaytimeList list2 = part2.getDayTimeIntervalHolder().getDaytimelList(day);
						
						for(Daytime dt1 : list1)
							for(Daytime dt2 : list2)
							{
								// `intersects` also counts intervals that only share an endpoint;
								// the next two lines let such a pair through, e.g. 0-720 in one
								// part and 720-1439 in another.
								if(!dt1.intersects(dt2)) continue;
								if(dt1.getBegin() == dt2.getEnd()) continue; // Intervals only touch
								if(dt1.getEnd() == dt2.getBegin()) continue; // Intervals only touch
								
								Common.info(MainWindow.get(), 
										Common.getStr("Parking.Tariff.Save.Error.Intersection", 
										TariffPartDaytimeHolder.intToDay(day), part1.getName(), 
										part2.getName(), dt1.getBeginString(), dt1.getEndString(),
										dt2.getBeginString(), dt2.getEndString()) + "\n" +
										Common.getStr("Parking.Tariff.Save.Error"));
								return;
							}
					}
				}
			}
			
			// Check all day intervals
			// Merge them into one and check whether they cover the full day
			// Each day must be covered completely by a single interval from 0:00 to 23:59
			for(int day = 1; day <= 7; day++)
			{
				// All parts' intervals for the day are pooled and merged, so touching intervals
				// join: 0-720 and 720-1439 merge into the single 0-1439 this check requires.
				DaytimeList list = new DaytimeList();
				for(TariffPart part : data)
					list.addAll(part.getDayTimeIntervalHolder().getDaytimelList(day));
				list.merge();
				
				// An empty day fails on size alone, so `get(0)` is only reached when exactly one
				// interval remains.
				if((list.size() != 1) || (list.get(0).getBegin() != 0) || (list.get(0).getEnd() != 1439))
				{
					Common.info(MainWindow.get(), 
							Common.getStr("Parking.Tariff.Save.Error.IncorrectDay",
							TariffPartDaytimeHolder.intToDay(day)) + "\n" +
							Common.getStr("Parking.Tariff.Save.Error"));
					return;
				}
			}
			
			// All is good, save everything
			// Rename tariff if its name changed
			if(!tariff.getName().equals(nameField.getText().trim()))
			{
				// The in-memory overview object is renamed as well, so later saves compare against
				// the stored name.
				tariff.setName(nameField.getText().trim());
				connection.update("UPDATE PARKING_TARIFFS SET NAME=? WHERE ID=" + tariff.getId(), 
						new Object[] {Common.strToBytes(tariff.getName())});
			}
			
			// Delete all stored parts of this tariff together with their daytimes
			connection.update("DELETE PARKING_TARIFF_PARTS, PARKING_TARIFF_PART_DAYTIMES FROM PARKING_TARIFF_PARTS " +
					"LEFT JOIN PARKING_TARIFF_PART_DAYTIMES ON PARKING_TARIFF_PART_DAYTIMES.TARIFF_PART_ID = PARKING_TARIFF_PARTS.ID " +
					"WHERE PARKING_TARIFF_PARTS.TARIFF_ID = " + tariff.getId());
			
			// Save data
			for(TariffPart part : data)
				part.save(connection);
			
			// Reached only after the stored parts of this tariff were bulk-deleted and every part
			// in `data` was saved again.
			notifyChangesSaved();
			saveButton.setEnabled(false);
			cancelButton.setEnabled(false);
			// The selected part is reopened in the part editor after the save so that it shows the
			// part as it was just saved.
			int selected = table.getSelectedRow();
			if (selected < 0) return;
			editor.edit(data.get(selected));
		}
		catch(SQLException ex)
		{
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			// Runs on success, on every validation return and after an SQL error.
			SqlPool.release(connection);
			connection = null;
		}
	}
	
	private void onCancelButtonClicked()
	{
		// No data is reloaded here; listeners decide whether to call `edit` again.
		notifyChangesDiscarded();
	}
	
	// PUBLIC METHODS

	public void edit(TariffOverviewData tariff)
	{
		this.tariff = tariff;
		// A null tariff hides the content but leaves `data` and the table as they were.
		if(this.tariff == null)
		{
			content.setVisible(false);
			return;
		}
		
		data.clear();
		
		// Cleared again in the finally block, which also runs on the early return when the tariff
		// has no parts.
		suppress = true;
		nameField.setText(this.tariff.getName());
		
		SqlConnection connection = SqlPool.alloc();
		try
		{
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ResultSet result;
			String query;
			
			// Parts come back ordered by name, and the table shows them in this order.
			query = "SELECT * FROM PARKING_TARIFF_PARTS WHERE TARIFF_ID = " + this.tariff.getId() +  " ORDER BY NAME";
			result = connection.query(query);
			while(result.next())
			{
				TariffPart part = new TariffPart(result);
				data.add(part);
				ids.add(part.getId());
			}
			
			// With no parts there is nothing to put in the IN list below, so the daytime query is
			// skipped.
			if(ids.isEmpty()) return;
			
			// The list's `toString` gives e.g. "[3, 5]"; cutting the brackets off leaves "3, 5"
			// for the IN clause.
			String list = ids.toString();
			list = list.substring(1, list.length() - 1);
			query = "SELECT * FROM PARKING_TARIFF_PART_DAYTIMES WHERE TARIFF_PART_ID IN (" + list + ")";
			result =   connection.query(query);
			while(result.next())
			{
				int id = result.getInt("TARIFF_PART_ID");
				int day = result.getInt("DAY_NUMBER");
				int begin = result.getInt("BEGIN_TIME");
				int end = result.getInt("END_TIME");
				
				for(TariffPart part : data)
				{
					// Each row is matched to its part by id with a linear scan over the loaded
					// parts.
					if(id != part.getId()) continue;
					
					DaytimeList l = part.getDayTimeIntervalHolder().getDaytimelList(day);
					// A stored day number outside 1 to 7 gets a null list and the row is ignored.
					if(l != null)
						l.add(new Daytime(begin / 60, end / 60));
				}
			}
		}
		catch(SQLException ex)
		{
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			SqlPool.release(connection);
			connection = null;
			
			// The reset runs even after a database error, so the panel opens with whatever was
			// loaded before the failure.
			table.update();
			table.clearSelection();
			content.setVisible(true);
			saveButton.setEnabled(false);
			cancelButton.setEnabled(false);
			suppress = false;
		}
	}
	
	// OVERRIDDEN METHODS
	
	public Dimension getPreferredSize()
	{
		// Takes two thirds of the parent's width and its full height, e.g. a 900×600 parent gives
		// 600×600; with no parent the size is zero.
		Container parent = getParent();
		if(parent == null) return new Dimension(0, 0); 
		return new Dimension(2 * parent.getWidth() / 3, parent.getHeight());
	}
	
	public Dimension getMinimumSize()
	{
		// Makes the layout unable to shrink the panel below the two-thirds share.
		return getPreferredSize();
	}
	
	// INTERFACE IMPLEMENTATION
	
	@Override
	public void onDataChanged() {
		// Relays a change made in the part editor to this panel's own listeners.
		notifyDataChanged();
		saveButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}
	
	@Override
	public void onNameChanged() {
		// A renamed part changes only its own row, so only the selected row is redrawn.
		table.updateSelectedRow();
		notifyDataChanged();
		saveButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}
}
