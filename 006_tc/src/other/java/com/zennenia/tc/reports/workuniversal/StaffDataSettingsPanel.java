/*
 * Settings panel with four check boxes for staff columns and a chooser limited to five side
 * parameters. A single shared instance is used. The constructor places the controls at fixed
 * positions. storeSettingsToDb writes the choices into a profile as 1/0 flags plus a
 * comma-separated list of side parameter indexes, and loadParamsFromDb reads them back in that
 * same format. The getters expose the current selection to report code.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.personalparam.SideParamsChooser;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.Scanner;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class StaffDataSettingsPanel extends SettingsPanel {
	
	public static final int MAX_NUMBER_OF_SIDEPARAMS = 5;

	private static StaffDataSettingsPanel m_xInstance = null;
	
	/**
	 * Creates the panel on the first call and returns that same instance on every later call, so
	 * all callers share one set of control states.
	 */
	public static StaffDataSettingsPanel get() {
		if (m_xInstance == null) {
			m_xInstance = new StaffDataSettingsPanel(); 
		}
		return m_xInstance;
	}
	
	private JCheckBox								m_xDep;	
	private JCheckBox								m_xPos;
	private JCheckBox 								m_xNum;
	private JCheckBox								m_xShortFIOCheck;
	private SideParamsChooser						m_xSideParamsChooser;
	
	private StaffDataSettingsPanel() {
		// Starting at -25 makes the first += 25 place the first check box at 0. The rows then sit
		// 25 pixels apart at 0, 25, 50 and 75, and the label and the chooser share the row at 100.
		int y = -25;
		setLayout(null);
		
		m_xDep = new JCheckBox(Common.getStr("report.universalWorkTime.ShowDep"));
		m_xDep.setBounds(0, y += 25, 305, 20);
		
		m_xPos = new JCheckBox(Common.getStr("report.universalWorkTime.ShowPos"));
		m_xPos.setBounds(0, y += 25, 305, 20);
		
		m_xNum = new JCheckBox(Common.getStr("report.universalWorkTime.ShowNum"));
		m_xNum.setBounds(0, y += 25, 305, 20);
		
		m_xShortFIOCheck = new JCheckBox(Common.getStr("ReportsTab.ShortFIO"));
		m_xShortFIOCheck.setBounds(0, y += 25, 305, 20);
		
		add(m_xDep);
		add(m_xPos);
		add(m_xNum);
		add(m_xShortFIOCheck);
		
		JLabel xSideParamsLabel = new JLabel(Common.getStr("report.universalWorkTime.SideParams"));
		xSideParamsLabel.setBounds(5, y += 25, 185, 20);
		add(xSideParamsLabel);
		
		m_xSideParamsChooser = new SideParamsChooser();
		m_xSideParamsChooser.setBounds(190, y, 500, 20);
		add(m_xSideParamsChooser);
		// When the selection limit is hit, the chooser calls onLimitReached, and the listener
		// below shows a message that names the limit.
		m_xSideParamsChooser.setLimit(MAX_NUMBER_OF_SIDEPARAMS);
		m_xSideParamsChooser.addListener(new SideParamsChooser.SideParamsChooserListener() {
			@Override
			public void onSelectionChanged() {
				
			}	
			
			@Override
			public void onLimitReached(int iLimit) {
				Common.info(StaffDataSettingsPanel.this, 
						Common.getStr("report.universalWorkTime.SideParams.LimitReached", MAX_NUMBER_OF_SIDEPARAMS));
			}		
		});
		
		// The preferred height is the bottom of the last row, which is 120 here.
		setPreferredSize(new Dimension(305, y + 20));
		
	}
	
	@Override
	public void storeSettingsToDb(int iProfileId) {
		WorkUniversalReportParamPanel.setProfileParamI(iProfileId, "workuniversal.showdep", 
				m_xDep.isSelected() ? 1 : 0);
		WorkUniversalReportParamPanel.setProfileParamI(iProfileId, "workuniversal.showpos",		
				m_xPos.isSelected() ? 1 : 0);
		WorkUniversalReportParamPanel.setProfileParamI(iProfileId, "workuniversal.shownum",		
				m_xNum.isSelected() ? 1 : 0);
		WorkUniversalReportParamPanel.setProfileParamI(iProfileId, "workuniversal.showshortfio", 
				m_xShortFIOCheck.isSelected() ? 1 : 0); 
		HashSet<Integer> xParamsIdxSet = m_xSideParamsChooser.getSideParamsIdx();
		// HashSet.toString gives, for example, "[1, 4]". Stripping the brackets and spaces stores
		// "1,4", and an empty set is stored as an empty string.
		String sParamsIdx = xParamsIdxSet.toString().substring(1, xParamsIdxSet.toString().length() - 1).replace(" ", "");
		WorkUniversalReportParamPanel.setProfileParamB(iProfileId, "workuniversal.showsideparams", sParamsIdx);
	}
	
	@Override
	public void loadParamsFromDb(int iProfileId) {
		// Only a stored value of exactly 1 selects a box; any other value leaves it clear.
		m_xDep.setSelected(WorkUniversalReportParamPanel.getProfileParamI(iProfileId, "workuniversal.showdep") == 1);
		m_xPos.setSelected(WorkUniversalReportParamPanel.getProfileParamI(iProfileId, "workuniversal.showpos") == 1);
		m_xNum.setSelected(WorkUniversalReportParamPanel.getProfileParamI(iProfileId, "workuniversal.shownum") == 1);
		m_xShortFIOCheck.setSelected(WorkUniversalReportParamPanel.getProfileParamI(iProfileId, "workuniversal.showshortfio") == 1);
		HashSet<Integer> xParamsIdxSet = new HashSet<Integer>();
		String sParamsIdx = WorkUniversalReportParamPanel.getProfileParamB(iProfileId, "workuniversal.showsideparams");
		if (sParamsIdx != null) {
			try {
				// Splits the stored list on commas, so "1,4" becomes {1, 4} and an empty string
				// yields an empty set.
				Scanner xScanner = new Scanner(sParamsIdx);
				xScanner.useDelimiter(","); 
				while (xScanner.hasNext()) {
					xParamsIdxSet.add(Integer.valueOf(xScanner.next()));
				}
			} catch (NumberFormatException xNFE) {
				Common.logException(xNFE);
			}
		}
		// A null stored value also reaches here, and an empty set is passed to the chooser.
		m_xSideParamsChooser.setParamsIdxSet(xParamsIdxSet);
	}
	
	public boolean isDepDataShow() {
		return m_xDep.isSelected();
	}
	
	public boolean isPosDataShow() {
		return m_xPos.isSelected();
	}
	
	public boolean isNumDataShow() {
		return m_xNum.isSelected();
	}
	
	public boolean isShortFIO() {
		return m_xShortFIOCheck.isSelected();
	}
	
	public HashSet<Integer> getSideParamsIdx() {
		return m_xSideParamsChooser.getSideParamsIdx();
	}
	
	public int getActualCountOfSelectedSideParams() {
		return m_xSideParamsChooser.getActualCountOfSelectedSideParams();
	}

}
