/*
 * Filter panel holding only a date range (without time fields) and an Apply button, placed by
 * absolute coordinates. Apply notifies this panel's listeners, who read the dates back. The
 * default range runs from today to one month later, and checkFilter tests whether the range is
 * valid.
 */
package com.zennenia.tc.rules.filter;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.DateRangePanel;
import com.zennenia.tc.ui.ToolButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;

public class DateRangeFilterPanel extends FilterPanel
{
	DateRangePanel filterPanel = new DateRangePanel();
	ToolButton applyButton;

	public DateRangeFilterPanel(String pTitle)
	{
		filterPanel.setShowStyle(DateRangePanel.DateRangeStyle.HORIZONTAL);
		filterPanel.setVisibleTimeFields(false);
		filterPanel.setHorizontalGap(20);
		// The date panel's size is not set here; its current width drives the sizes and positions
		// computed below.
		filterPanel.setLocation(10,15);

		// Width is the date panel plus 62 pixels (10 + 40 + 10 + 2), enough for the 40-pixel
		// button and its gaps; height is fixed at 50.
		setSize(filterPanel.getWidth() + 10+40+10+2,50);
		setLayout(null);


		final JLabel titleLabel = new JLabel(pTitle);
		add(titleLabel);
		titleLabel.setBounds(0, 0, filterPanel.getWidth(), 20);

		add(filterPanel);


		applyButton = new ToolButton("refresh" );

		// The button starts 25 pixels to the right of the date panel's width.
		applyButton.setBounds(filterPanel.getWidth()+10+5+10, 12, 40, 40);
		applyButton.setToolTipText(Common.getStr("RulesTab.DateRangeFilter.Apply"));
		applyButton.setFocusPainted(false);
		applyButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onApplyFilterClick();
			}
		});
		add(applyButton);

		setDefaultFilter();
	}

	public void setFilterRange( Date pStartDate, Date pEndDate )
	{
		setStartDate( pStartDate );
		setEndDate( pEndDate );
	}

	public void setStartDate( Date pStartDate )
	{
		filterPanel.setStartDate(pStartDate);
	}
	public void setEndDate( Date pEndDate )
	{
		filterPanel.setEndDate(pEndDate);
	}

	public Date getStartDate()
	{
		return filterPanel.getStartDate();
	}

	public Date getEndDate()
	{
		return filterPanel.getEndDate();
	}

	protected void onApplyFilterClick()
	{
		notifyNotifierListeners();
	}

	public void setDefaultFilter()
	{
		final Date xNow = Common.truncDate( new Date() );

		Calendar xCal = Common.createCalendar();

		xCal.setTime(xNow);
		// Adding a month clamps to the last day of a shorter month, for example 31 January to 28
		// or 29 February.
		xCal.add(Calendar.MONTH, 1);

		final Date xAMonth = xCal.getTime(); 

		setFilterRange(xNow, xAMonth);
	}

	public boolean checkFilter()
	{
		final Date startDate = Common.truncDate( getStartDate() );
		final Date endDate = Common.truncDate( Common.addDaysToDate(getEndDate(),1 ) );

		// With end 10 Mar and start 10 Mar, end plus one day is 11 Mar, which is after the start,
		// so true; an end before the start returns false.
		return endDate.after( startDate );
	}
}
