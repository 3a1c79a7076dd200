/*
 * Filter panel that combines a date range (without time fields) with an optional access point
 * restriction. The Apply button and each changed access point choice both notify this panel's
 * listeners; callers then read the dates, isAccessPointFilterEnabled and the chosen ids. The
 * checkbox enables the chooser, and unchecking it clears the chosen ids. The default range runs
 * from today to one month later, and checkFilter tests whether the range is valid.
 */
package com.zennenia.tc.rules.filter;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.DateRangePanel;
import com.zennenia.tc.ui.ToolButton;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class DateRangeAndAccessPointsFilterPanel extends FilterPanel
{
	private final DateRangePanel dateRangePanel;
	private final ToolButton applyButton;
	private final JCheckBox accessPointsCheckBox;
	private final AccessPointChooserPanel accessPointChooserPanel;

	public DateRangeAndAccessPointsFilterPanel(String title)
	{
		setBorder(BorderFactory.createTitledBorder(title));
		// Three columns, wrapping after three components: label, date panel, then the button,
		// which spans two rows; the second row holds the checkbox and the chooser.
		setLayout(new MigLayout("ins 0 5 5 5, fill, wrap 3", "[][fill][fill, grow]"));

		dateRangePanel = new DateRangePanel();
		dateRangePanel.setShowStyle(DateRangePanel.DateRangeStyle.HORIZONTAL);
		dateRangePanel.setVisibleTimeFields(false);
		dateRangePanel.setHorizontalGap(20);

		final JLabel titleLabel = new JLabel(Common.getStr("RulesTab.DateRangeAndAccessPointsFilter.Date"));
		add(titleLabel);
		add(dateRangePanel);

		applyButton = new ToolButton("refresh");

		applyButton.setToolTipText(Common.getStr("RulesTab.DateRangeFilter.Apply"));
		applyButton.setFocusPainted(false);
		applyButton.addActionListener(event -> onApplyFilterClick());
		// Fixed 40lp square spanning both rows, so it sits beside the date row and the access
		// point row.
		add(applyButton, "span 1 2, w 40lp!,h 40lp!");

		accessPointsCheckBox = new JCheckBox(Common.getStr("RulesTab.DateRangeAndAccessPointsFilter.AccessPoints"));
		accessPointsCheckBox.setFocusPainted(false);
		accessPointsCheckBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// The chooser field is assigned further down, but this listener runs only when the
				// checkbox state changes, which does not happen in the constructor.
				if (e.getStateChange() == ItemEvent.DESELECTED)
				{
					// clear() does not notify, so unchecking takes effect on listeners only at the
					// next Apply or chooser change.
					accessPointChooserPanel.clear();
					accessPointChooserPanel.setEnabled(false);
				}
				else
				{
					accessPointChooserPanel.setEnabled(true);
				}
			}
		});

		add(accessPointsCheckBox);

		accessPointChooserPanel = new AccessPointChooserPanel();
		accessPointChooserPanel.setEnabled(false);
		// Forwards the chooser's change notice to this panel's own listeners.
		accessPointChooserPanel.addNotifierListener(this::notifyNotifierListeners);

		add(accessPointChooserPanel);

		setDefaultFilter();
	}

	@Override
	public void setFilterRange(Date pStartDate, Date pEndDate)
	{
		setStartDate(pStartDate);
		setEndDate(pEndDate);
	}

	@Override
	public void setStartDate(Date pStartDate)
	{
		dateRangePanel.setStartDate(pStartDate);
	}

	@Override
	public void setEndDate(Date pEndDate)
	{
		dateRangePanel.setEndDate(pEndDate);
	}

	@Override
	public Date getStartDate()
	{
		return dateRangePanel.getStartDate();
	}

	@Override
	public Date getEndDate()
	{
		return dateRangePanel.getEndDate();
	}

	public Set<Integer> getChosenAccessPointsIds()
	{
		return accessPointChooserPanel.getChosenAccessPoints();
	}

	/**
	 * true whenever the box is checked, even if no access point has been chosen yet.
	 */
	public boolean isAccessPointFilterEnabled()
	{
		return accessPointsCheckBox.isSelected();
	}

	protected void onApplyFilterClick()
	{
		notifyNotifierListeners();
	}

	public void setDefaultFilter()
	{
		final Date xNow = Common.truncDate(new Date());

		Calendar xCal = Common.createCalendar();

		xCal.setTime(xNow);
		// Calendar.add clamps to the end of the month: from 31 January the end date becomes 28 or
		// 29 February.
		xCal.add(Calendar.MONTH, 1);

		final Date xAMonth = xCal.getTime();

		setFilterRange(xNow, xAMonth);
	}

	public boolean checkFilter()
	{
		final Date startDate = Common.truncDate(getStartDate());
		// One day is added to the end before comparing, so an end equal to the start still passes:
		// start 5 Mar with end 5 Mar gives 6 Mar after 5 Mar, true; an end of 4 Mar gives 5 Mar,
		// not after, false.
		final Date endDate = Common.truncDate(Common.addDaysToDate(getEndDate(), 1));

		return endDate.after(startDate);
	}

}
