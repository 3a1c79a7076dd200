/*
 * Report parameters laid out by absolute position: the shared period panel, with a department
 * chooser below it that starts at -1, the value execute rejects as no department.
 */
package com.zennenia.tc.misc.presencereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.sideparam.DepChooser;

import javax.swing.JLabel;

public class MiscPresenceReportParamPanel extends ReportParamPanel {
	final DepChooser depChooser;

	public MiscPresenceReportParamPanel() {
		setLayout(null);

		int y = 0;

		createPeriodPanel(y, false);

		// The chooser row is placed 10 px below the period panel, whatever height that panel has.
		y += periodPanel.getHeight() + 10;

		JLabel label = new JLabel(Common.getStr("Misc.PresenceReport.Dep"));
		label.setBounds(10, y, 80, 20);
		add(label);
		depChooser = new DepChooser();
		depChooser.setEditable(true);
		depChooser.setBounds(100, y, 330, 20);
		depChooser.setDep(-1);
		add(depChooser);

		y += depChooser.getHeight() + 10;

		setSize(450, y);
	}

	public Integer getDepartment() {
		return depChooser.getDep();
	}
}
