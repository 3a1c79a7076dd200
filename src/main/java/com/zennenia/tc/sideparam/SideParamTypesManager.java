/*
 * Holds the working copy of one table's side parameter types: the rows in display order plus the
 * rows removed since the last load. Edits change only these lists. saveToSql numbers the rows by
 * position and hands both lists to SideParamTypesHolder, while reload discards both lists and
 * rereads the database.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.sideparam.SideParamType.TableId;

import java.util.ArrayList;
import java.util.List;

public class SideParamTypesManager {
	private final TableId tableId;
	private ArrayList<SideParamType> sideParams = new ArrayList<>();
	private ArrayList<SideParamType> delSideParamTypes = new ArrayList<>();
	
	public SideParamTypesManager(TableId id) {
		tableId = id;
		reload();
	}
	
	public void reload() {
		sideParams.clear();
		delSideParamTypes.clear();
		
		SideParamTypesHolder.get().updateFromDb();
		List<SideParamType> types = SideParamTypesHolder.get().getParamsInOrder(tableId);
		// With no rows for this table, the list stays empty.
		if (types == null) return;
		sideParams.addAll(types);
	}
	
	public void saveToSql() {
		// orderIdx is rewritten from list position, so moves take effect here; rows X, Y become 0
		// and 1.
		int i = 0;
		for (SideParamType param : sideParams) {
			param.setOrderIdx(i);
			i++;
		}
		SideParamTypesHolder.get().storeToDb(sideParams, delSideParamTypes);
		reloadActiveTab();
	}
	
	private void reloadActiveTab() {
		MainWindowTab activeTab = MainWindow.get().getSelectedTab();
		// After storing, the main window's current tab is selected again by its class name.
		if (activeTab != null) MainWindow.get().selectTab(activeTab.getClass().getCanonicalName()); 
	}
	
	public ArrayList<SideParamType> getSideParams() {
		// Returns the live list, not a copy, so the editor's model reads it and the manager's
		// edits change it directly.
		return sideParams;
	}
	
	public int getSideParamCount() {
		if (sideParams != null) return sideParams.size();
		return -1;
	}
	
	public boolean canAddParams() {
		// Caps the table at 108 rows, and addParam returns null at the cap.
		return sideParams.size() < 108;
	}
	
	public SideParamType addParam(String name) {
		if (!canAddParams()) return null;
		SideParamType newParam = new SideParamType(tableId, name);
		sideParams.add(newParam);
		return newParam;
	}
	
	public void delParam(SideParamType param) {
		sideParams.remove(param);
		delSideParamTypes.add(param);
	}
	
	public int getIdByParam(SideParamType param) {
		int i = -1;
		for (SideParamType sp : sideParams) {
			i++;
			if (sp.equals(param)) return i;
		}
		return i;
	}
	
	/**
	 * Matches on paramIdx, not on list position, and returns null when no row matches.
	 */
	public SideParamType getSideParam(int paramIdx) {
		for (SideParamType sp : sideParams)
			if (sp.getParamIdx() == paramIdx) return sp;
		return null;
	}
	
	public void interchangeParam(int idx1, int idx2) {
		SideParamType movedType = sideParams.get(idx1);
		sideParams.remove(idx1);
		sideParams.add(idx2, movedType);
	}
}
