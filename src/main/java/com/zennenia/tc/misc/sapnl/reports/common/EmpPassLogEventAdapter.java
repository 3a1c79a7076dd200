/*
 * Log event listener that sends each IN or OUT pass to the day presence holder when its day of
 * month equals the configured day, and forwards every IN or OUT pass to the last-pass holder. The
 * day and both holders must be set before events arrive, because they are used without null
 * checks.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EmpPassLogEventAdapter extends LogEventAdapter {

	/**
	 * Compared only with Calendar.DAY_OF_MONTH, so the month and year of a pass are not checked.
	 */
	private int day;
	private EmpLastPassDataHolder empLastPassDataHolder;
	private EmpDayPresenceDataHolder empDayPresenceDataHolder;

	public void setDay(int day) {
		this.day = day;
	}

	public void setEmpLastPassDataHolder(EmpLastPassDataHolder empLastPassDataHolder) {
		this.empLastPassDataHolder = empLastPassDataHolder;
	}

	public void setEmpDayPresenceDataHolder(EmpDayPresenceDataHolder empDayPresenceDataHolder) {
		this.empDayPresenceDataHolder = empDayPresenceDataHolder;
	}

	@Override
	public void on2PassDetected2(Date xDate, long frameTs, int iDev,
			LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp,
			byte[] bKey) {

		Tools.trace("iEmp=" + iEmp + ". " + "eDirection=" + eDirection.name() + ". " +
					"xDate=[" + Common.formatDatetime(xDate) + "]");

		// Other directions return here, before either holder sees them.
		if (eDirection != LogEventDispatcher.Direction2.IN && eDirection != LogEventDispatcher.Direction2.OUT) {
			Tools.trace("wrong direction");
			return;
		}

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(xDate);

		if (calendar.get(Calendar.DAY_OF_MONTH) == day) {

			Tools.trace("pass within day needed");

			EmpPassData pass = new EmpPassData(calendar, eDirection);

			empDayPresenceDataHolder.registerEmpPass(iEmp, pass);
		}
		else {
			Tools.trace("incorrect day. day needed = " + day);
		}

		// Forwarded after the day routing, and for passes of every day, so the last-pass holder
		// keeps following the stream.
		empLastPassDataHolder.on2PassDetected2(xDate, frameTs, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
	}
}
