/*
 * Creates one EmpDayPresenceData per employee known to the last-pass holder, each seeded with that
 * employee's last pass at construction time. Passes for ids outside this map are dropped with a
 * trace.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import java.util.HashMap;
import java.util.Map;

public class EmpDayPresenceDataHolder {

	private Map<Integer, EmpDayPresenceData> data = new HashMap<>();

	/**
	 * Each entry copies the last pass as it is now, so build this holder before the day's passes
	 * reach the last-pass holder.
	 */
	public EmpDayPresenceDataHolder(EmpLastPassDataHolder empLastPassDataHolder) {

		for (Integer emp : empLastPassDataHolder.staff()) {

			EmpPassData empLastPass = empLastPassDataHolder.get(emp);

			Tools.trace("emp=" + emp + ". " + "emp last pass = [" +
				(empLastPass == null? "NULL" : empLastPass.toString()) + "]");

			data.put(emp, new EmpDayPresenceData(empLastPass));
		}
	}

	public void registerEmpPass(int emp, EmpPassData pass) {

		Tools.trace("emp=" + emp + ". pass=[" + pass.toString() + "]");

		EmpDayPresenceData d = data.get(emp);

		if (d == null)
			Tools.trace("no emp with this id");
		else
			d.registerPass(pass);
	}

	public EmpDayPresenceData get(int emp) {
		return data.get(emp);
	}
}
