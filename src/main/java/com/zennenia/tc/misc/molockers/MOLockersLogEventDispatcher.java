/*
 * Declares a callback for lock-cell events, each carrying an action, cell, device, person and
 * time, whose handler may throw ReportingException or XlReportWriter.EndRequest.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

public interface MOLockersLogEventDispatcher {
	/** Called by MOLockersDBLogParser */
	void onEventLog(Event ev) throws ReportingException, XlReportWriter.EndRequest; 	

	/** Типы событий для MOLockers */
	static public enum Action {
		FreeToOccupied,
		OccupiedToFree,
		OccupiedToBlocked,
		BlockedToFree,
		BlockedToOccupied,
		UnlockCell
	}
	
	/** Одно событие MOLockers */
	static public class Event {
		/**
		 * Package-private with no constructor, so only code in this package can set or read these
		 * fields.
		 */
		Action action;
		int cellID;
		int deviceID;
		int personalID;
		Date time;
	}
}
