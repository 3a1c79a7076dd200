/*
 * Wraps the zone table in a scroll pane and forwards line ids, the employee id and activity
 * listeners to it, so callers never touch the table directly.
 */
package com.zennenia.tc.misc.touchalm;

import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

class TouchAlmZonePanel extends JPanel {

	private JScrollPane scrollPane;
	private TouchAlmZoneTable table;
	
	
	public TouchAlmZonePanel() {
		setLayout(new BorderLayout());
		table = new TouchAlmZoneTable();
		scrollPane = new JScrollPane(table);
		add(scrollPane,BorderLayout.CENTER);
	}

	
	public void setLines(ArrayList<Integer> linesArr) {
		table.setData(linesArr);
	}

	
	public void setEmp(int empId) {
		table.setEmp(empId);
	}
	
	/**
	 * Listeners are notified after the table performs an action on a clicked line.
	 */
	public void addActivityListener(Notifier.Callback l) {
		table.addNotifierListener(l);
	}
	
}
