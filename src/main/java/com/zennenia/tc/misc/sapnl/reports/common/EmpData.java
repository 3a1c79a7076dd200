/*
 * Holds an employee's name and tabid, as EmpDataHolder reads them from PERSONAL.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

public class EmpData {

	private String name, tabid;

	public EmpData(String name, String tabid) {
		this.name = name;
		this.tabid = tabid;
	}

	public String getName() {
		return name;
	}

	public String getTabid() {
		return tabid;
	}
}
