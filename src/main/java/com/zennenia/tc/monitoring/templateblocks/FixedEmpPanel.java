/*
 * Shows one record's department, number, name and position labels, a read-only scrolling
 * description and a photo, all in a titled panel. Each child is placed by fixed pixel bounds
 * inside a 370 by 215 area. setEmp hides the panel and then lets EmpPanelHelpers.showObjectInfo
 * fill the fields. The panel is shown again only when that call returns true.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedArea;

import java.awt.Color;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

	public class FixedEmpPanel extends JPanel {
		private JLabel m_xEmpDepField;
		private JLabel m_xEmpNameField;
		private JLabel m_xEmpNumberField;
		private JLabel m_xEmpPositionField;
		private JScrollPane m_xEmpDescScroll;
		private JTextArea m_xEmpDescArea;
		private PhotoPanel m_xEmpPhotoField;

		public FixedEmpPanel() {
			super();

			setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Monitoring.FixedEmpPanel.Title")));
			// With no layout manager, the setBounds values below are the final positions, and
			// resizing the panel does not move them.
			setLayout(null);
			setSize(370, 215);

			m_xEmpDepField = new JLabel();
			m_xEmpDepField.setBorder(new LineBorder(Color.BLACK));
			m_xEmpDepField.setBounds(10, 25, 350, 20);
			add(m_xEmpDepField);

			m_xEmpNumberField = new JLabel();
			m_xEmpNumberField.setBorder(new LineBorder(Color.BLACK));
			m_xEmpNumberField.setBounds(10, 50, 95, 20);
			add(m_xEmpNumberField);
			
			m_xEmpNameField = new JLabel();
			m_xEmpNameField.setBorder(new LineBorder(Color.BLACK));
			m_xEmpNameField.setBounds(110, 50, 250, 20);
			add(m_xEmpNameField);
			
			m_xEmpPositionField = new JLabel();
			m_xEmpPositionField.setBorder(new LineBorder(Color.BLACK));
			m_xEmpPositionField.setBounds(10, 75, 215, 20);
			add(m_xEmpPositionField);
			
			m_xEmpDescArea = new RestrictedArea(0, 0, 0x7F);
			// The description takes the labels' font and the panel's background, so it reads as
			// display text rather than an input box.
			m_xEmpDescArea.setFont(m_xEmpNumberField.getFont());
			m_xEmpDescArea.setEditable(false);
			m_xEmpDescArea.setBackground(getBackground());

			m_xEmpDescScroll = new JScrollPane(m_xEmpDescArea);
			m_xEmpDescScroll.setBorder(new LineBorder(Color.BLACK));
			m_xEmpDescScroll.setBounds(10, 100, 215, 105);
			add(m_xEmpDescScroll);
			
			m_xEmpPhotoField = new PhotoPanel();
			m_xEmpPhotoField.setBounds(230, 75, 130, 130);
			m_xEmpPhotoField.setBorder(new LineBorder(Color.BLACK));
			add(m_xEmpPhotoField);
		}

		public void setEmp(int iEmp, Date xLogTime) {
			// Hiding first means a non-positive id, or a false result from the helper, leaves the
			// panel hidden.
			setVisible(false);

			if(iEmp <= 0) return;
			
			// Passes null for the helper's six leading slots and hands over only this panel's
			// widgets to be filled.
			final boolean b = EmpPanelHelpers.showObjectInfo(iEmp, xLogTime, null, null, null, null, null, null, m_xEmpDepField, m_xEmpNameField, m_xEmpNumberField, m_xEmpPositionField, m_xEmpDescArea, m_xEmpPhotoField);
			setVisible(b);
		}
	}
