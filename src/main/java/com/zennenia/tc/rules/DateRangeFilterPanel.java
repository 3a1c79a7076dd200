/*
 * Swing panel pairing a horizontal, date-only DateRangePanel with a refresh ToolButton, placed at
 * absolute positions derived from the inner panel's width. A button click notifies each registered
 * ActionListener, after which callers read the dates back and may validate them with checkFilter.
 * The constructor starts with today to one month later.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.DateRangePanel;
import com.zennenia.tc.ui.ToolButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DateRangeFilterPanel extends JPanel
{
	DateRangePanel filterPanel;
	ToolButton applyButton;
	Vector<ActionListener> listeners = new Vector<ActionListener>();
	
	public DateRangeFilterPanel(String title)
	{
		filterPanel = new DateRangePanel();
		filterPanel.setShowStyle(DateRangePanel.DateRangeStyle.HORIZONTAL);
		filterPanel.setVisibleTimeFields(false);
		filterPanel.setHorizontalGap(20);
		filterPanel.setLocation(10, 15);
		
		// The null layout needs an explicit size: inner panel width plus margins and the 40-pixel
		// button, 50 pixels tall.
		setSize(filterPanel.getWidth() + 10 + 40 + 10 + 2, 50);
		setLayout(null);

		JLabel titleLabel = new JLabel(title);
		add(titleLabel);
		titleLabel.setBounds(0, 0, filterPanel.getWidth(), 20);
		
		add(filterPanel);
		
		applyButton = new ToolButton("refresh");
		applyButton.setBounds(filterPanel.getWidth() + 10 + 5 + 10, 5, 40, 40);
		applyButton.setToolTipText(Common.getStr("RulesTab.DateRangeFilter.Apply"));
		applyButton.setFocusPainted(false);
		applyButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					onApplyFilterClick();
				}
			}
		);
		add(applyButton);
		
		// инициализация по умолчанию
		setDefaultFilter();
	}
	
	/**
	 * Listeners receive a null event, so they must read the dates from this panel instead.
	 */
	protected void fireFilerAction()
	{
		for(ActionListener l : listeners)
			l.actionPerformed(null);
	}
	
	public void setFilterRange(Date startDate, Date endDate)
	{
		setStartDate(startDate);
		setEndDate(endDate);
	}
	
	public void setStartDate(Date startDate)
	{
		filterPanel.setStartDate(startDate);
	}
	
	public void setEndDate(Date endDate)
	{	
		filterPanel.setEndDate(endDate);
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
		fireFilerAction();
	}

	public void addActionListener(ActionListener l)
	{
		listeners.add(l);
	}
	
	public void removeActionListener(ActionListener l)
	{
		listeners.remove(l);
	}
	
	public void setDefaultFilter()
	{
		// Calendar.add on MONTH clamps to the shorter month, e.g. 31 January gives the last day of
		// February.
		Date xNow  = Common.truncDate(new Date());
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xNow);
		xCal.add(Calendar.MONTH, 1);
		Date xAMonth = xCal.getTime();
		
		setFilterRange(xNow, xAMonth);
	}
	
	/**
	 * The end is moved forward one day before comparing, so equal start and end dates pass.
	 */
	public boolean checkFilter()
	{
		Date startDate = Common.truncDate(getStartDate());
		Date endDate   = Common.truncDate(Common.addDaysToDate(getEndDate(), 1));
		return endDate.after(startDate);
	}
}
