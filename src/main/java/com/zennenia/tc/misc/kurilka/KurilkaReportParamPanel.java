/*
 * Swing parameter panel with absolute positioning that holds a month combo, a year field and an
 * employee filter, from which KurilkaReport reads the chosen period and employees.
 */
package com.zennenia.tc.misc.kurilka;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTextField;

public class KurilkaReportParamPanel extends ReportParamPanel {

	private IdFilterParamPanel empFilterPanel; // Фильтр по персоналу
	private FilterableComboBox monthCombo;
	private JTextField yearField;

	/**
	 * Declaration order fixes each month's combo index from 0 to 11, matching Calendar's
	 * zero-based MONTH numbering that getMonth() feeds into.
	 */
	private enum Months {
		Январь, Февраль, Март, Апрель, Май, Июнь, Июль, 
		Август, Сентябрь, Октябрь, Ноябрь, Декабрь
	};

	public int getYear() {
		// Throws NumberFormatException when the field does not hold a plain integer.
		return(Integer.valueOf(yearField.getText()));
	}
	
	public int getMonth() {
		return(monthCombo.getSelectedIndex());
	}

	public KurilkaReportParamPanel() {

		setLayout(null);
		int y=0;
		
		// Зона периода
		monthCombo = new FilterableComboBox();
		Months[] months = Months.values(); 
		// The bound 12 equals the number of Months constants.
		for(int i=0; i<12; i++) {
			monthCombo.addItem(months[i]);
		}
		add(monthCombo);
		monthCombo.setBounds(0, y, 100, 20);
		yearField = new TextFieldWithContextMenu();
		yearField.setText(String.valueOf(Common.createCalendar().get(Calendar.YEAR)));
		add(yearField);
		yearField.setBounds(100, y, 40, 20);
		// Both controls are 20 pixels tall, so the filter panel starts at y 20, and the panel
		// height becomes the filter's bottom plus 15 pixels.
		y += monthCombo.getHeight();

		// Фильтр по сотрудникам
		empFilter = new IdFilter();
		// The filter starts with an empty ID set, and edits from the filter panel are passed to
		// editEmpIdSet.
		empFilter.setIdSet(new HashSet<>());
		IdFilterParamPanelSetEditor xEmpSetEditor = new IdFilterParamPanelSetEditor() {
			@Override
			public void onEditIdSet(Set<Integer> set) {
				editEmpIdSet(set);
			}};
		empFilterPanel = new IdFilterParamPanel(Common.getStr("Misc.Kurilkasuspect.EmpFilter"),
				Common.getStr("ReportParamPanel.OwnerIdFilter.Off"), Common.getStr("ReportParamPanel.OwnerIdFilter.On"),
				null,
				xEmpSetEditor);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		y += empFilterPanel.getHeight() + 5;
		
		// Устанавливаем панели нужный размер
		setSize(450, y + 10);

	}
}
