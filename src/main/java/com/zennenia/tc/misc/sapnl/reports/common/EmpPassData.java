/*
 * Pairs a pass time with its direction. The Calendar passed in is stored as is, so a caller that
 * changes it afterwards changes this pass too.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Calendar;

public class EmpPassData {

	private Calendar time;
	private LogEventDispatcher.Direction2 direction;

	public EmpPassData(Calendar time, LogEventDispatcher.Direction2 direction) {
		this.time = time;
		this.direction = direction;
	}

	public Calendar getTime() {
		return time;
	}

	public LogEventDispatcher.Direction2 getDirection() {
		return direction;
	}

	@Override
	public String toString() {
		return "time=[" + Common.formatDatetime(time.getTime()) + "]. " +
			   "direction=" + direction.name();
	}
}
