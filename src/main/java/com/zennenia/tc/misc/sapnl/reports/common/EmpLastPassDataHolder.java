/*
 * Log event listener that keeps the latest pass for each employee, starting from null for every id
 * in the given staff set. Only IN and OUT passes are stored. A pass replaces the stored one only
 * if it is the first pass or reverses the direction, so in a run of same-direction passes the
 * earliest one is kept.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmpLastPassDataHolder extends LogEventAdapter {

	private Map<Integer, EmpPassData> data = new HashMap<>();

	/**
	 * Ids are pre-filled with null so staff() lists every employee, including those without
	 * passes.
	 */
	public EmpLastPassDataHolder(Set<Integer> staff) {
		for (Integer emp : staff) {
			data.put(emp, null);
		}
	}

	public Set<Integer> staff() {
		return data.keySet();
	}

	public EmpPassData get(int emp) {
		return data.get(emp);
	}

	@Override
	public void on2PassDetected2(Date xDate, long frameTs, int iDev,
			LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp,
			byte[] bKey) {

		Tools.trace("xDate=[" + Common.formatDatetime(xDate) + "]. " +
					"eDirection=" + eDirection.name() + ". " +
					"iEmp=" + iEmp);

		if (eDirection != LogEventDispatcher.Direction2.IN && eDirection != LogEventDispatcher.Direction2.OUT) {
			Tools.trace("wrong direction");
			return;
		}

		Calendar c = new GregorianCalendar();
		c.setTime(xDate);

		EmpPassData pass;
		pass = new EmpPassData(c, eDirection);

		// An id outside the initial staff set also reads null here, so it gets added and staff()
		// grows.
		EmpPassData last = data.get(iEmp);

		if (last == null) {
			Tools.trace("no last pass data yet. last pass data created");
			data.put(iEmp, pass);
		}
		else if (last.getDirection() == LogEventDispatcher.Direction2.IN &&
				pass.getDirection() == LogEventDispatcher.Direction2.OUT) {
			Tools.trace("last pass direction is IN. last pass data updated");
			data.put(iEmp, pass);
		}
		else if (last.getDirection() == LogEventDispatcher.Direction2.OUT &&
				pass.getDirection() == LogEventDispatcher.Direction2.IN) {
			Tools.trace("last pass direction is OUT. last pass data updated");
			data.put(iEmp, pass);
		}
		else
			Tools.trace("repeated pass ignored");
	}
}
