package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.SpnxDatePicker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog window used to edit an array of allowed dates.
 */
public class AllowedDatesItemDialog extends TCDialog
{

	/**
	 * Execute method on this class simplifies using this class.
	 * Create AllowedDatesItemDialog dialog and display it. If the user applies changes,
	 * the resulting array of allowed dates is copied to xDatesOut vector
	 * and method returns true.
	 * @param owner
	 * @param dates array of allowed dates to edit
	 * @param xDatesOut array of dates to fill
	 * @return true if changes were applied
	 */
	public static boolean	execute(
		JFrame					owner,
		Vector<Date>			dates,
		Vector<Date>			xDatesOut)
	{
		// setVisible blocks until the dialog is disposed, so result and dates are final when read
		// below; this relies on TCDialog being modal.
		AllowedDatesItemDialog xDialog = new AllowedDatesItemDialog(owner, dates);
		xDialog.setVisible(true);
		if (xDialog.result)
		{
			// Dates are appended, not replaced, so a caller that passes a non-empty vector ends up
			// with its old entries plus the edited list.
			xDatesOut.addAll(xDialog.dates);
		}
		return xDialog.result;
	}
	
	/**
	 * Constructor
	 * @param owner
	 * @param dates array of allowed dates to edit
	 */
	private AllowedDatesItemDialog(JFrame owner, Vector<Date> dates)
	{
		super(owner, Common.getStr("PayMenuTab.ItemParams.Limitations.AllowedDatesItemDialog.Title"));
		
		setLayout(new BorderLayout());
		setSize(520, 400);
		center();
		
		// The caller's vector is copied, so Discard leaves it untouched; only execute copies the
		// edited dates back out, and only on Apply.
		this.dates = new Vector<Date>();
		this.dates.addAll(dates);
		// The table shows dates in list order, and removeDates maps selected row numbers straight
		// to list indices, so the list must stay sorted to match the rows.
		Collections.sort(this.dates);
		allowedDatesItemTableColumnModel = new AllowedDatesItemTableColumnModel();
		allowedDatesItemTableDataModel = new AllowedDatesItemTableDataModel();
		// The model holds this same vector, so in-place changes such as addDate show up after
		// fireGlobalUpdate; replacing the vector needs a new setDates call.
		allowedDatesItemTableDataModel.setDates(this.dates);
		allowedDatesItemTable = new JTable(allowedDatesItemTableDataModel, allowedDatesItemTableColumnModel);
		allowedDatesItemTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		add(new JScrollPane(allowedDatesItemTable), BorderLayout.CENTER);
		allowedDatesItemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Only the final event of a drag or shift-selection is handled, so button state is
				// recomputed once per selection change.
				if (!e.getValueIsAdjusting())
				{
					setButtonsState();
				}
			}});
		
		JPanel xDatesMngPanel = new JPanel(null);
		xDatesMngPanel.setPreferredSize(new Dimension(10, 40));
		add(xDatesMngPanel, BorderLayout.NORTH);

		dateChooser = new SpnxDatePicker(true, false);
		dateChooser.setBounds(10, 10, 170, 20);
		xDatesMngPanel.add(dateChooser);
		// Re-checks whether the picked day is already in the list every time the picker value
		// changes.
		dateChooser.addPropertyChangeListener("value", evt -> setButtonsState());
		
		addButton = new JButton(Common.getStr("PayMenuTab.ItemParams.Limitations.AllowedDatesItemDialog.AddDate"));
		addButton.setBounds(190, 5, 100, 30);
		xDatesMngPanel.add(addButton);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { addDate(); }});
		
		delButton = new JButton(Common.getStr("PayMenuTab.ItemParams.Limitations.AllowedDatesItemDialog.DeleteSelectedDates"));
		delButton.setBounds(300, 5, 200, 30);
		xDatesMngPanel.add(delButton);
		delButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { removeDates(); }});

		JPanel xButtonsPanel = new JPanel(null);
		xButtonsPanel.setPreferredSize(new Dimension(10, 40));
		add(xButtonsPanel, BorderLayout.SOUTH);
		
		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.setBounds(290, 5, 100, 30);
		xButtonsPanel.add(applyButton);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				result = true;
				dispose();
			}});
		// Apply stays disabled until a date is added or removed, so applying without edits is not
		// offered.
		applyButton.setEnabled(false);

		JButton xCancelButton = new JButton(Common.getStr("Common.discard"));
		xCancelButton.setBounds(400, 5, 100, 30);
		xButtonsPanel.add(xCancelButton);
		xCancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				result = false;
				dispose();
			}});
		
		// Sets the initial state of Add and Delete from the picker's first value and the empty
		// selection.
		setButtonsState();
	}
	
	/**
	 * The only reaction to pressing "Add date" button.
	 */
	private void addDate()
	{
		// Duplicates are kept out only because setButtonsState disables Add for a day already
		// listed; this method does not check.
		dates.add(dateChooser.getSelectedDate());
		// Keeps list order equal to row order after the append; see the constructor.
		Collections.sort(dates);
		allowedDatesItemTableDataModel.fireGlobalUpdate();
		setButtonsState();
		applyButton.setEnabled(true);
	}
	
	/**
	 * The only reaction to pressing "Remove dates" button.
	 */
	private void removeDates()
	{

		// Nothing is selected, so the list and the Apply state stay as they are.
		if (allowedDatesItemTable.getSelectedRows().length == 0)
		{
			return;
		}
		
		Vector<Date> xNewDatesArray = new Vector<>();
		Vector<Integer> xSelectedRows = new Vector<>();
		for (int xSelectedIndex : allowedDatesItemTable.getSelectedRows())
		{
			xSelectedRows.add(xSelectedIndex);
		}
		// Keeps every date whose index is not selected. Example: rows {1,3} of five dates leave
		// indices 0, 2 and 4.
		for (int i = 0; i < dates.size(); ++i)
		{
			if (!xSelectedRows.contains(i))
			{
				xNewDatesArray.add(dates.get(i));
			}
		}
		// This is a new vector, so the model must be pointed at it again before the refresh, or
		// the table keeps showing the old list.
		dates = xNewDatesArray;
		allowedDatesItemTableDataModel.setDates(dates);
		allowedDatesItemTableDataModel.fireGlobalUpdate();
		setButtonsState();
		applyButton.setEnabled(true);
	}
	
	/**
	 * Get resultant array of allowed dates. If dialog was discarded,
	 * the array may differ from the initial value.
	 * @return edited array of allowed dates
	 */
	public Vector<Date> getDates()
	{
		return dates;
	}
	
	/**
	 * Update state of controls depending on the date in the date chooser
	 * and the selection in AllowedDatesItemTable
	 */
	private void setButtonsState()
	{
		// Days are compared by calendar year, month and day in Common's calendar, so time of day
		// does not matter. Two dates on the same day but at different times count as a duplicate.
		Date xSelectedDate = dateChooser.getSelectedDate();
		Calendar xSelectedCal = Common.createCalendar();
		xSelectedCal.setTime(xSelectedDate);
		Calendar xCal = Common.createCalendar();
		addButton.setEnabled(true);
		for(Date xDate : dates)
		{
			xCal.setTime(xDate);
			if ((xCal.get(Calendar.YEAR) == xSelectedCal.get(Calendar.YEAR) &&
				 xCal.get(Calendar.MONTH) == xSelectedCal.get(Calendar.MONTH) &&
				 xCal.get(Calendar.DAY_OF_MONTH) == xSelectedCal.get(Calendar.DAY_OF_MONTH)))
			{
				addButton.setEnabled(false);
				break;
			}
		}
		
		// Delete is enabled only while at least one row is selected.
		if (allowedDatesItemTable.getSelectedRowCount() > 0)
		{
			delButton.setEnabled(true);
		}
		else
		{
			delButton.setEnabled(false);
		}
	}
	
	private AllowedDatesItemTableColumnModel	allowedDatesItemTableColumnModel;
	private AllowedDatesItemTableDataModel		allowedDatesItemTableDataModel;
	private JTable								allowedDatesItemTable;
	private Vector<Date>						dates;
	private SpnxDatePicker						dateChooser;
	
	private boolean								result = false;
	
	private JButton								addButton;
	private JButton								delButton;
	private JButton								applyButton;
}
