/*
 * Builds the report-settings panel of staff-data checkboxes plus a chooser of up to five personal
 * side parameters, and saves or restores their state per profile through ParamsHolder. One lazily
 * created instance is shared, so every report that shows it sees the same widgets and selections.
 * Checkboxes are stored as 1 or 0 and read back as selected only when the stored value equals 1.
 * The side parameter ids are stored as one comma-separated string. setMode, setPosCheckBoxEnabled
 * and setRepeatEmpNameOptionAvailable adjust enablement and selection to fit the chosen report
 * representation.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesChooser;

import java.awt.Dimension;
import java.util.LinkedHashSet;
import java.util.Scanner;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Список галочек в параметрах отчета.
 */
public class StaffDataSettingsPanel extends SettingsPanel {
	/**
	 * Passed to the chooser's setLimit to cap how many side parameters can be picked.
	 */
	public final static int MAX_NUMBER_OF_SIDEPARAMS = 5;

	private static StaffDataSettingsPanel instance = null;
	
	private final JCheckBox dep;
	private final JCheckBox pos;
	private final JCheckBox num;
	private final JCheckBox shortFIOCheck;
	private final SideParamTypesChooser sideParamsChooser;
	private final JCheckBox repeatEmpName;
	
	public static StaffDataSettingsPanel get() {
		// Created on the first call; later calls return the same panel with whatever state it
		// holds.
		if(instance == null) instance = new StaffDataSettingsPanel();
		return instance;
	}
	
	private StaffDataSettingsPanel() {
		// Starts at -25 so that the first y += 25 puts the first row at 0; each later row sits 25
		// pixels lower.
		int y = -25;
		
		// With a null layout, every child is placed only by its setBounds call, and the preferred
		// size must be set by hand at the end.
		setLayout(null);
		
		dep = new JCheckBox(Common.getStr("report.universalWorkTime.ShowDep"));
		dep.setBounds(0, y += 25, 305, 20);
		pos = new JCheckBox(Common.getStr("report.universalWorkTime.ShowPos"));
		pos.setBounds(0, y += 25, 305, 20);
		num = new JCheckBox(Common.getStr("report.universalWorkTime.ShowNum"));
		num.setBounds(0, y += 25, 305, 20);
		shortFIOCheck = new JCheckBox(Common.getStr("ReportsTab.ShortFIO"));
		shortFIOCheck.setBounds(0, y += 25, 305, 20);
		
		add(dep);
		add(pos);
		add(num);
		add(shortFIOCheck);
		
		JLabel xSideParamsLabel = new JLabel(Common.getStr("report.universalWorkTime.SideParams"));
		xSideParamsLabel.setBounds(5, y += 25, 185, 20);
		add(xSideParamsLabel);
		sideParamsChooser = new SideParamTypesChooser(SideParamType.TableId.PERSONAL);
		// Shares the label's row because y is not advanced here.
		sideParamsChooser.setBounds(190, y, 770, 20);
		add(sideParamsChooser);
		sideParamsChooser.setLimit(MAX_NUMBER_OF_SIDEPARAMS);
		
		repeatEmpName = new JCheckBox(Common.getStr("report.universalWorkTime.ShowRepeatedName"));
		repeatEmpName.setBounds(0, y += 25, 305, 20);
		add(repeatEmpName);
		
		// The height is the last row's y plus 25, so every row fits.
		setPreferredSize(new Dimension(10, y+25));
	}

	@Override
	public void storeSettingsToDb(int iProfileId) {
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.showdep", dep.isSelected() ? 1 : 0);
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.showpos", pos.isSelected() ? 1 : 0);
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.shownum", num.isSelected() ? 1 : 0);
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.showshortfio", shortFIOCheck.isSelected() ? 1 : 0);
		//Получаем LinkedHashSet параметров дополнительной таблицы, сериализуем его и заносим в БД. 1,2,3
		LinkedHashSet<Integer> xParamsIdxSet = sideParamsChooser.getSideParamsIdx();
		// The set's toString, e.g. "[1, 2, 3]", loses its brackets and spaces to become "1,2,3";
		// an empty set becomes an empty string. Insertion order is kept.
		String sParamsIdx = xParamsIdxSet.toString().substring(1, xParamsIdxSet.toString().length() - 1).replace(" ", "");
		ParamsHolder.get().setProfileParamB(iProfileId, "workuniversal.showsideparams", sParamsIdx);
		
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.showrepeatedname", repeatEmpName.isSelected() ? 1 : 0);
	}

	@Override
	public void loadParamsFromDb(int iProfileId) {
		// Any stored value other than 1 leaves the box unchecked.
		dep.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.showdep") == 1);
		pos.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.showpos") == 1);
		num.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.shownum") == 1);
		shortFIOCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.showshortfio") == 1);
		LinkedHashSet<Integer> xParamsIdxSet = new LinkedHashSet<>();
		//Десериализуем из БД строку с выбранными параметрами в LinkedHashSet параметров выбранных на форме
		String sParamsIdx = ParamsHolder.get().getProfileParamB(iProfileId, "workuniversal.showsideparams");
		if (sParamsIdx != null) {
			try {
				// Splits on commas; an empty string yields no tokens and so an empty set.
				Scanner xScanner = new Scanner(sParamsIdx);
				xScanner.useDelimiter(",");
				while (xScanner.hasNext()) {
					xParamsIdxSet.add(Integer.valueOf(xScanner.next()));
				}
			} catch (NumberFormatException xNFE) {
				Common.logException(xNFE);
			}
		}
		sideParamsChooser.setParamsIdxSet(xParamsIdxSet);
		
		repeatEmpName.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.showrepeatedname") == 1);
	}
	
	public void setMode(ParamsHolder.RepresentType representType) {
		// Department and number are enabled only for these four representations; any other type
		// disables them but keeps their checked state unless a preset below changes it.
		if(representType == ParamsHolder.RepresentType.TOTAL_ONLY
				|| representType == ParamsHolder.RepresentType.BY_EMP
				|| representType == ParamsHolder.RepresentType.BY_DAY
				|| representType == ParamsHolder.RepresentType.BY_DEPEMP) {
			dep.setEnabled(true);
			num.setEnabled(true);
		}
		else {
			dep.setEnabled(false);
			num.setEnabled(false);
		}
		// Timesheet Excel types preset the boxes even when they are disabled, since setSelected
		// works on disabled boxes; other types leave selections unchanged.
		if(representType == ParamsHolder.RepresentType.TABEL_EXCEL_FULL
				|| representType == ParamsHolder.RepresentType.TABEL_EXCEL_OKUD
				|| representType == ParamsHolder.RepresentType.TABEL_EXCEL_TINY
				|| representType == ParamsHolder.RepresentType.TABEL_EXCEL_1C) {
		  
		  dep.setSelected(false);
			num.setSelected(true);
		}
		else if(representType == ParamsHolder.RepresentType.TABEL_EXCEL_EXTRA_TINY) {
			dep.setSelected(true);
			num.setSelected(true);
		}
	}
	
	public void setPosCheckBoxEnabled(boolean enabled) {
		pos.setEnabled(enabled);
		// Disabling also unchecks the box, so the next storeSettingsToDb saves 0 for it.
		if(!enabled) pos.setSelected(false);
	}
	
	/**
	 * Управляет доступностью опции «повторный показ имени сотрудника».
	 * @param isOptionAvailable true – опция доступна, false – опция недоступна и снимается.
	 */
	public void setRepeatEmpNameOptionAvailable(boolean isOptionAvailable) {
		repeatEmpName.setEnabled(isOptionAvailable);
		if (!isOptionAvailable) repeatEmpName.setSelected(false);
	}
}
