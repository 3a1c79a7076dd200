package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;

import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Панель с заголовком и небольшой (почти в одну линию) панелью выбора даты и времени<br>(на одном уровне, рядом друг с другом)<br>
 */
public class SingleDatePanel extends JPanel{
	private JLabel titleLabel;
	private SpnxDatePicker date;
	private SpnxTimePicker time;
	
	/**
	 * Uses absolute layout, so every child needs explicit bounds. The panel's 450x45 size fits the
	 * title row (height 20) plus the picker row, which starts at y=20 and is 25 high.
	 */
	public SingleDatePanel(String sTitle) {
		setLayout(null);
		titleLabel = new JLabel(sTitle);
		add(titleLabel);
		titleLabel.setBounds(0, 0, 452, 20);
		date = new SpnxDatePicker(true, false);
		add(date);
		date.setBounds(25, 20, 130, 25);
		time = new SpnxTimePicker(true, false);
		time.setBounds(160, 20, 75, 25);
		// The time defaults to midnight, so by default the date means the start of that day.
		time.setSelectedTime(0, 0);
		add(time);
		setSize(450, 45);
	}
	public Date getDate()
	{
		return Common.createDate(date.getSelectedDate(),
		time.getSelectedTimeAsString(), false);
	}
}
