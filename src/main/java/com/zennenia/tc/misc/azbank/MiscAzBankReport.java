/*
 * Builds a spreadsheet of the periods during which an access point was unlocked, and flags periods
 * that were too long or whose unlock or lock has no matching post-identification log entry. Raw
 * events come from two logs. Management-state changes arrive through a DbLogParser adapter, and
 * user-log entries arrive through onUserLog. Both are collected into rawFacts, which is then
 * sorted by time and grouped per ap in apToRawFacts. Each UNLOCK is paired with the following LOCK
 * into a Fact, then time-windowed searches attach "after id" entries and employee ID entries, and
 * violations are marked. The steps share the fact lists and the parameter panel, so they must run
 * as loadRawFacts, fillApToRawFacts, constructFacts, fillViolations, and then output.
 */
package com.zennenia.tc.misc.azbank;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.userlogdb.UserDbLogParser;
import com.zennenia.tc.userlogdb.UserLogEventDispatcher;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Registers itself as the UserLogEventDispatcher, so each user-log entry parsed in loadRawFacts is
 * delivered to onUserLog.
 */
public class MiscAzBankReport extends Report implements UserLogEventDispatcher {


	/**
	 * Log texts that onUserLog compares by exact equality to classify a user-log entry as an
	 * employee identification or as an unlock or lock logged after identification.
	 */
	static final String userLogEmp1Auth = Common.getStr("Misc.AzBank.UserLog.Emp1Auth");
	static final String userLogEmp2Auth = Common.getStr("Misc.AzBank.UserLog.Emp2Auth");
	static final String userLogEmp3Auth = Common.getStr("Misc.AzBank.UserLog.Emp3Auth");
	static final String userLogUnlocked = Common.getStr("Misc.AzBank.UserLog.Unlocked");
	static final String userLogLocked = Common.getStr("Misc.AzBank.UserLog.Locked");

	/**
	 * Texts of device-mode requests sent from the PC; onUserLog classifies both the normal and the
	 * locked request as LOCK_FROM_PC.
	 */
	static final String userLogNormalReq = Common.getStr("UserLog.hwtab.setDevMode", Common.getStr("MngState.Normal"));
	static final String userLogLockedReq = Common.getStr("UserLog.hwtab.setDevMode", Common.getStr("MngState.Locked"));
	static final String userLogUnlockedReq = Common.getStr("UserLog.hwtab.setDevMode", Common.getStr("MngState.Unlocked"));

	/**
	 * Labels written into the COMMENT column, one per violation flag set on a Fact.
	 */
	static final String durationViolation = Common.getStr("Misc.AzBank.ReportTemplate.Violations.Duration");
	static final String manualUnlockViolation = Common.getStr("Misc.AzBank.ReportTemplate.Violations.ManualUnlock");
	static final String manualLockViolation = Common.getStr("Misc.AzBank.ReportTemplate.Violations.ManualLock");

	/**
	 * Written into COMMENT on the first row of a fact that has no violation.
	 */
	static final String noString = Common.getStr("common.noInBrackets");

	/**
	 * Holds the panel for the current run; generateReport reads the date range, the filters and
	 * the violations-only flag from it.
	 */
	private MiscAzBankReportParamPanel m_xReportParamPanel = null;

	/**
	 * One timestamped event from either log; ordering uses time alone, so searchFacts can
	 * binary-search with a probe that carries only a time.
	 */
	static private class RawFact implements Comparable<RawFact> {
		/**
		 * UNLOCK and LOCK come from management-state changes, ID1 to ID3 and the AFTER_ID types
		 * come from user-log texts, and the FROM_PC types come from mode requests; the FROM_PC
		 * types only ever act as stop types in searches.
		 */
		enum Type {
			UNLOCK,
			LOCK,

			ID1,
			ID2,
			ID3,

			UNLOCK_AFTER_ID,
			LOCK_AFTER_ID,

			UNLOCK_FROM_PC,
			LOCK_FROM_PC,
		};

		public Date time;
		public Type type;
		public int ap;
		/**
		 * Stays 0 for facts built by onMngStateLog, and dumpFactRow skips 0 when listing
		 * employees.
		 */
		public int emp;

		public int compareTo(RawFact o) {
			return time.compareTo(o.time);
		}

    	public String toString() {
    		StringBuilder sb = new StringBuilder();
    		sb.append("RawFact[");
    		sb.append("time=").append(time);
    		sb.append(",type=").append(type);
    		sb.append(",ap=").append(ap);
    		sb.append(",emp=").append(emp);
    		sb.append("]");

    		return sb.toString();
    	}
	}

	/**
	 * One unlocked period on a single ap, from an UNLOCK (begin) to the next LOCK (end), plus the
	 * matched log entries and the violation flags derived from them.
	 */
	static private class Fact {
		public RawFact begin;
		public RawFact end;
		public RawFact beginUnlockAfterId;
		public RawFact endLockAfterId;
		/**
		 * Slots 0, 1 and 2 hold the ID1, ID2 and ID3 entries; constructFacts fills each slot only
		 * once, with the latest match.
		 */
		public RawFact[] beginIds = new RawFact[3];
		public RawFact[] endIds = new RawFact[3];
		public boolean durationViolation = false;
		public boolean manualUnlockViolation = false;
		public boolean manualLockViolation = false;

    	/**
    	 * Writes the fact in a readable multi-line form for the debug log.
    	 */
    	public void print(PrintStream stream, String linePrefix) {
    		stream.println(linePrefix + "Fact:");
    		stream.println(linePrefix + "    begin:                 " + begin);
    		stream.println(linePrefix + "    end:                   " + end);
    		stream.println(linePrefix + "    beginUnlockAfterId:    " + beginUnlockAfterId);
    		stream.println(linePrefix + "    endLockAfterId:        " + endLockAfterId);
    		stream.print  (linePrefix + "    beginIds:              ");
    		for (RawFact f: beginIds)
    			stream.print(f + " ");
    		stream.println("");
    		stream.print  (linePrefix + "    endIds:                ");
    		for (RawFact f: endIds)
    			stream.print(f + " ");
    		stream.println("");
    		stream.println(linePrefix + "    durationViolation:     " + durationViolation);
    		stream.println(linePrefix + "    manualUnlockViolation: " + manualUnlockViolation);
    		stream.println(linePrefix + "    manualLockViolation:   " + manualLockViolation);
    	}
	}

	/**
	 * Sorted by time once loading finishes; each per-ap list in apToRawFacts keeps that order
	 * because it is filled by iterating the sorted list.
	 */
	private ArrayList<RawFact> rawFacts = new ArrayList<RawFact>();
	private HashMap<Integer, ArrayList<RawFact>> apToRawFacts = new HashMap<Integer, ArrayList<RawFact>>();
	private ArrayList<Fact> facts = new ArrayList<Fact>();
	private DeviceOverviewData m_xDeviceOverviewData = new DeviceOverviewData();

	/**
	 * Non-null only when the configuration value is above zero and the file was opened; every
	 * debug write is guarded by a null check.
	 */
	private static PrintStream debugLog = null;
	static {
		if (Configuration.get().getValueInt("MiscAzBankReport.debug") > 0) {
			try {
				debugLog = new PrintStream("MiscAzBankReport_debug.txt");
				debugLog.println("==== " + new Date());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new MiscAzBankReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		if (!(xReportParamPanel instanceof MiscAzBankReportParamPanel)) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
		m_xReportParamPanel = (MiscAzBankReportParamPanel)xReportParamPanel;

		setProgressValue(0.0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		// The panel reference and spreadsheet resources are released once start() returns.
		m_xReportParamPanel = null;
		xlsFree();
	}

	/**
	 * Returns false when either parser returns false, and generateReport then produces nothing;
	 * parser exceptions are rethrown unchecked.
	 */
	private boolean loadRawFacts() {
		rawFacts.clear();

		//
		// Parse log_db for mng state info
		//

		Date parseBegin = Common.addDaysToDate(m_xReportParamPanel.getDatetime1(), -1);
		// The range is widened by a day on each side. For a request of the 10th 08:00 to the 11th
		// 18:00, parsing covers the 9th 08:00 to the 12th 18:00. An unlock before the start can
		// then still pair with a lock inside the range, and ID entries up to an hour earlier can
		// still be found.
		Date parseEnd = Common.addDaysToDate(m_xReportParamPanel.getDatetime2(), 1);

		DbLogParser xDbLogParser = new DbLogParser();
		xDbLogParser.setDateRange(parseBegin, parseEnd);
		xDbLogParser.setProgressDialog(this, 0.0, 50.0);
		xDbLogParser.setFetchEmpIdSet(new HashSet<Integer>());
		xDbLogParser.setFetchEmpId0(true);
		ApMask apMask = null;
		if (m_xReportParamPanel.getApFilter().isActive())
			apMask = new ApMask(m_xReportParamPanel.getApFilter().getIdSetIfActive());
		// The ap filter is applied here at parse time and again per fact in generateReport.
		xDbLogParser.setFetchApIdSet(apMask);
		xDbLogParser.setFetchApId0(false);
		// Only the new state and the device are kept from each management-state change; the
		// reason, the employee and the old state are dropped.
		xDbLogParser.setEventDispatcher2(new LogEventAdapter() {
			@Override
			public void on2MngStateChanged(Date xDate, long frameTs, int iDev, int iEmp, int iOldState, int iNewState, LogEventDispatcher.MngStateChangeReason eReason) {
				onMngStateLog(xDate, iDev, iNewState);
			}
		});

		try {
			// On failure or cancel, returns early without sorting, leaving rawFacts partly filled.
			// The report is then not generated.
			if (!xDbLogParser.parse()) {
				return false;
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}


		//
		// Parse userlog_db
		//

		UserDbLogParser logParser = new UserDbLogParser();
		logParser.setDateRange(parseBegin, parseEnd);
		logParser.setApFilter(m_xReportParamPanel.getApFilter());
		logParser.setEventDispatcher(this);
		logParser.setProgressDialog(this, 50.0, 100.0);

		try {
			if (!logParser.parse()) {
				return false;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Both the pairing in constructFacts and the binary search in searchFacts rely on this
		// order. Collections.sort is stable, so for equal times the management-state events added
		// first stay before the user-log events.
		Collections.sort(rawFacts);
		return true;
	}

	private void onMngStateLog(Date time, int ap, int mngStateCode) {
		// states 0 and 1 count as locked, state 2 as unlocked
		if (mngStateCode == 0 || mngStateCode == 1) {
			RawFact x = new RawFact();
			x.time = time;
			x.type = RawFact.Type.LOCK;
			x.ap = ap;
			rawFacts.add(x);
		} else if (mngStateCode == 2) {
			RawFact x = new RawFact();
			x.time = time;
			x.type = RawFact.Type.UNLOCK;
			x.ap = ap;
			rawFacts.add(x);
		}
	}

	@Override
	public void onUserLog(Date logDatetime, int apId, int empId, int userId, String clientIp, String source, String action, String text, String createdBy, String data) {
		// Entries whose text matches none of the known strings leave type null and are dropped.
		RawFact.Type type = null;
		if (userLogEmp1Auth.equals(text)) {
			type = RawFact.Type.ID1;
		} else if (userLogEmp2Auth.equals(text)) {
			type = RawFact.Type.ID2;
		} else if (userLogEmp3Auth.equals(text)) {
			type = RawFact.Type.ID3;
		} else if (userLogUnlocked.equals(text)) {
			type = RawFact.Type.UNLOCK_AFTER_ID;
		} else if (userLogLocked.equals(text)) {
			type = RawFact.Type.LOCK_AFTER_ID;
		} else if (userLogNormalReq.equals(text) || userLogLockedReq.equals(text)) {
			type = RawFact.Type.LOCK_FROM_PC;
		} else if (userLogUnlockedReq.equals(text)) {
			type = RawFact.Type.UNLOCK_FROM_PC;
		}

		if (type != null) {
			RawFact x = new RawFact();
			x.time = logDatetime;
			x.type = type;
			x.ap = apId;
			x.emp = empId;
			rawFacts.add(x);
		}
	}

	/**
	 * Groups the sorted rawFacts by ap; must run after loadRawFacts and before any searchFacts
	 * call.
	 */
	private void fillApToRawFacts() {
		apToRawFacts.clear();

		for (RawFact f: rawFacts) {
			ArrayList<RawFact> l = apToRawFacts.get(f.ap);
			if (l == null) {
				l = new ArrayList<RawFact>();
				apToRawFacts.put(f.ap, l);
			}
			l.add(f);
		}
	}

	/**
	 * Collects the facts of the given types on one ap whose time lies within preSeconds before to
	 * postSeconds after the given time. The scan goes outward from the binary-search position and
	 * stops in each direction at a stop type or at the first fact outside the window. Differences
	 * are whole seconds truncated toward zero. With pre 20 and post 2, a fact 15 s earlier is
	 * kept, while one 25 s earlier or 3 s later ends that direction's scan.
	 */
	private Vector<RawFact> searchFacts(int ap, Date time, long preSeconds, long postSeconds, HashSet<RawFact.Type> searchForTypes, HashSet<RawFact.Type> stopTypes) {
		Vector<RawFact> r = new Vector<RawFact>();

		ArrayList<RawFact> rawApFacts = apToRawFacts.get(ap);
		if (rawApFacts == null) {
			return r;
		}

		RawFact timeFact = new RawFact();
		timeFact.time = time;
		int searchResult = Collections.binarySearch(rawApFacts, timeFact);
		if (searchResult < 0) {
			// A negative result encodes the insertion point, so this turns it into the index of
			// the first element after the probe time.
			searchResult = -(searchResult + 1); // see javadoc of Collections.binarySearch
		}

		for (int i = searchResult; i < rawApFacts.size(); ++i) {
			RawFact.Type type = rawApFacts.get(i).type;
			if (stopTypes.contains(type)) {
				break;
			}
			Date factTime = rawApFacts.get(i).time;
			long timeDiff = (factTime.getTime() - time.getTime()) / 1000;
			if (timeDiff < 0 || timeDiff > postSeconds) {
				if (timeDiff > 0 || -timeDiff > preSeconds) {
					break;
				}
			}
			if (searchForTypes.contains(type)) {
				// Inserting at the front puts later forward matches first. The backward scan then
				// appends ever earlier matches, so the result is ordered latest first.
				r.insertElementAt(rawApFacts.get(i), 0);
			}
		}

		for (int i = searchResult - 1; i >= 0; --i) {
			RawFact.Type type = rawApFacts.get(i).type;
			if (stopTypes.contains(type)) {
				break;
			}
			Date factTime = rawApFacts.get(i).time;
			long timeDiff = (factTime.getTime() - time.getTime()) / 1000;
			if (timeDiff < 0 || timeDiff > postSeconds) {
				if (timeDiff > 0 || -timeDiff > preSeconds) {
					break;
				}
			}
			if (searchForTypes.contains(type)) {
				r.add(rawApFacts.get(i));
			}
		}

		return r;
	}

	private void constructFacts() {
		// A later UNLOCK on the same ap replaces a pending one, a LOCK with nothing pending is
		// ignored, and an UNLOCK never followed by a LOCK yields no Fact.
		HashMap<Integer, RawFact> apToBegin = new HashMap<Integer, RawFact>();
		for (RawFact f: rawFacts) {
			if (f.type == RawFact.Type.UNLOCK) {
				apToBegin.put(f.ap, f);
			} else if (f.type == RawFact.Type.LOCK) {
				RawFact begin = apToBegin.get(f.ap);
				if (begin != null) {
					Fact newFact = new Fact();
					newFact.begin = begin;
					newFact.end = f;
					facts.add(newFact);
					// Clears the pending begin, so a second LOCK in a row does not create another
					// Fact.
					apToBegin.put(f.ap, null);
				}
			}
		}

		HashSet<RawFact.Type> xUNLOCK_AFTER_ID = new HashSet<RawFact.Type>();
		xUNLOCK_AFTER_ID.add(RawFact.Type.UNLOCK_AFTER_ID);
		HashSet<RawFact.Type> xLOCK_AFTER_ID = new HashSet<RawFact.Type>();
		xLOCK_AFTER_ID.add(RawFact.Type.LOCK_AFTER_ID);
		HashSet<RawFact.Type> xAllLocks = new HashSet<RawFact.Type>();
		xAllLocks.add(RawFact.Type.LOCK);
		xAllLocks.add(RawFact.Type.LOCK_AFTER_ID);
		xAllLocks.add(RawFact.Type.LOCK_FROM_PC);
		HashSet<RawFact.Type> xAllUnlocks = new HashSet<RawFact.Type>();
		xAllUnlocks.add(RawFact.Type.UNLOCK);
		xAllUnlocks.add(RawFact.Type.UNLOCK_AFTER_ID);
		xAllUnlocks.add(RawFact.Type.UNLOCK_FROM_PC);

		for (Fact f: facts) {
			int ap = f.begin.ap;
			// Takes the latest UNLOCK_AFTER_ID from 20 s before to 2 s after the unlock. Any kind
			// of lock in between ends the search.
			Vector<RawFact> foundFacts = searchFacts(ap, f.begin.time, 20, 2, xUNLOCK_AFTER_ID, xAllLocks);
			if (foundFacts.size() > 0) {
				f.beginUnlockAfterId = foundFacts.get(0);
			}

			// The same window around the lock, with any kind of unlock ending the search.
			foundFacts = searchFacts(ap, f.end.time, 20, 2, xLOCK_AFTER_ID, xAllUnlocks);
			if (foundFacts.size() > 0) {
				f.endLockAfterId = foundFacts.get(0);
			}
		}

		HashSet<RawFact.Type> xIDs = new HashSet<RawFact.Type>();
		xIDs.add(RawFact.Type.ID1);
		xIDs.add(RawFact.Type.ID2);
		xIDs.add(RawFact.Type.ID3);
		for (Fact f: facts) {
			int ap = f.begin.ap;
			if (f.beginUnlockAfterId != null) {
				// ID entries are searched up to an hour before the unlock entry and never after
				// it, stopping at an earlier LOCK_AFTER_ID. Matches arrive latest first, so each
				// slot gets the latest entry of its type.
				Vector<RawFact> foundFacts = searchFacts(ap, f.beginUnlockAfterId.time, 60*60, 0, xIDs, xLOCK_AFTER_ID);
				for (RawFact foundFact: foundFacts) {
					int empIdx = -1;
					if (foundFact.type == RawFact.Type.ID1) {
						empIdx = 0;
					}
					if (foundFact.type == RawFact.Type.ID2) {
						empIdx = 1;
					}
					if (foundFact.type == RawFact.Type.ID3) {
						empIdx = 2;
					}
					if (empIdx >= 0) {
						if (f.beginIds[empIdx] == null)
							f.beginIds[empIdx] = foundFact;
					}
				}
			}

			if (f.endLockAfterId != null) {
				// The same search before the lock entry, stopping at an earlier UNLOCK_AFTER_ID.
				Vector<RawFact> foundFacts = searchFacts(ap, f.endLockAfterId.time, 60*60, 0, xIDs, xUNLOCK_AFTER_ID);
				for (RawFact foundFact: foundFacts) {
					int empIdx = -1;
					if (foundFact.type == RawFact.Type.ID1) {
						empIdx = 0;
					}
					if (foundFact.type == RawFact.Type.ID2) {
						empIdx = 1;
					}
					if (foundFact.type == RawFact.Type.ID3) {
						empIdx = 2;
					}
					if (empIdx >= 0) {
						if (f.endIds[empIdx] == null)
							f.endIds[empIdx] = foundFact;
					}
				}
			}
		}
	}

	private void fillViolations() {
		// The global is in seconds and is converted to milliseconds; for example, 600 gives
		// 600000. Only a duration strictly greater than this counts.
		long maxDurationMs = Globals.get().getInt("MISC_AZBANK_MAXUNLOCKTIME") * 1000;

		for (Fact f: facts) {
			long durationMs = f.end.time.getTime() - f.begin.time.getTime();
			if (durationMs > maxDurationMs) {
				f.durationViolation = true;
			}

			// An unlock or lock with no matching "after id" entry is treated as manual.
			if (f.beginUnlockAfterId == null) {
				f.manualUnlockViolation = true;
			}
			if (f.endLockAfterId == null) {
				f.manualLockViolation = true;
			}
		}
	}

	/**
	 * Writes one fact as a block of rows. The first row carries the number, the ap, the times and
	 * the duration, and the following rows continue listing employees and comments side by side.
	 */
	private void dumpFactRow(int n, Fact f) throws Exception {
		//
		// Employees
		//

		ArrayList<Integer> emps = new ArrayList<Integer>();
		// Employees are gathered begin IDs first, then end IDs, skipping id 0 and duplicates, so a
		// person who both opened and closed appears once.
		for (int i = 0; i < f.beginIds.length; ++i) {
			if (f.beginIds[i] != null) {
				if (f.beginIds[i].emp != 0) {
					int emp = f.beginIds[i].emp;
					boolean inList = false;
					for (int x: emps) {
						inList |= x == emp;
					}
					if (!inList) emps.add(emp);
				}
			}
		}
		for (int i = 0; i < f.endIds.length; ++i) {
			if (f.endIds[i] != null) {
				if (f.endIds[i].emp != 0) {
					int emp = f.endIds[i].emp;
					boolean inList = false;
					for (int x: emps) {
						inList |= x == emp;
					}
					if (!inList) emps.add(emp);
				}
			}
		}

		//
		// Duration
		//

		long durationMs = f.end.time.getTime() - f.begin.time.getTime();
		long durationMins = durationMs/60000;
		// Seconds are truncated. For example, 95 min 40 s gives 95 minutes, shown as "01:35";
		// hours are not capped at 24.
		String durationStr = String.format("%02d:%02d", durationMins/60, durationMins%60);

		//
		// Comments
		//

		ArrayList<String> comments = new ArrayList<String>();
		if (f.durationViolation) {
			comments.add(durationViolation);
		}
		if (f.manualUnlockViolation) {
			comments.add(manualUnlockViolation);
		}
		if (f.manualLockViolation) {
			comments.add(manualLockViolation);
		}

		//
		// Output
		//

		int rowsCount = Math.max(emps.size(), comments.size());
		for (int rowIdx = 0; rowIdx < rowsCount; ++rowIdx) {
			xlsWriter().beginRow("ROW");

			if (rowIdx == 0) {
				xlsWriter().setValue("N", Integer.toString(n));
				xlsWriter().setValue("AP", m_xDeviceOverviewData.getApName(f.begin.ap));
				xlsWriter().setValue("BEGIN", Common.formatDateRus(f.begin.time) + " " + Common.formatTimeShort(f.begin.time));
				xlsWriter().setValue("END", Common.formatDateRus(f.end.time) + " " + Common.formatTimeShort(f.end.time));
				xlsWriter().setValue("DURATION", durationStr);
				if (comments.size() == 0)
					xlsWriter().setValue("COMMENT", noString);
			}

			if (rowIdx < emps.size()) {
				int empId = emps.get(rowIdx);
				String empTabId = "";
				String empName = "";
				PersonalDataItem empItem = Database.getPersonalDataHolder().getById(empId);
				// An id with no personal record is shown as "??? (id=N)" with an empty TAB column.
				if (empItem == null) {
					empName = String.format("??? (id=%d)", empId);
				} else {
					empTabId = empItem.number;
					empName = empItem.getName();
				}
				xlsWriter().setValue("TAB", empTabId);
				xlsWriter().setValue("NAME", empName);
			}

			if (rowIdx < comments.size()) {
				xlsWriter().setValue("COMMENT", comments.get(rowIdx));
			}

			xlsWriter().endRow();
		}
	}

	@Override
	protected void generateReport() throws Exception {
		//
		// Initialize data
		//

		Database.getPersonalDataHolder().updateFromDb();

		//
		// Fetch facts
		//

		if (!loadRawFacts()) {
			return;
		}

		if (debugLog != null) {
			debugLog.println("rawFacts:");
			for (RawFact x: rawFacts) {
				debugLog.println("    " + x);
			}
		}

		fillApToRawFacts();
		constructFacts();
		fillViolations();

		if (debugLog != null) {
			debugLog.println("facts:");
			for (Fact f: facts) {
				f.print(debugLog, "    ");
			}
		}

		//
		// Output
		//

		xlsBegin("misc_azbank");

		xlsWriter().beginRow("HEAD");
		xlsWriter().endRow();


		int n = 1;

		for (Fact f: facts) {
			// Facts found through the widened parse range are kept only if they overlap the
			// requested interval; a period from 07:30 to 08:15 is kept for a start at 08:00.
			if (m_xReportParamPanel.getDatetime1().after(f.end.time)
				|| m_xReportParamPanel.getDatetime2().before(f.begin.time)) {
				continue;
			}

			if (m_xReportParamPanel.isShowOnlyViolations()) {
				if (!f.durationViolation && !f.manualUnlockViolation && !f.manualLockViolation) {
					continue;
				}
			}

			if (m_xReportParamPanel.getApFilter().isActive()) {
				if (!m_xReportParamPanel.getApFilter().getIdSetIfActive().contains(f.begin.ap)) {
					continue;
				}
			}

			// A fact passes the employee filter if the emp of any matched ID entry, at begin or at
			// end, is in the selected set.
			if (m_xReportParamPanel.getEmpFilter().isActive()) {
				boolean filtered = false;
				if (!filtered && f.beginIds[0] != null) 
					filtered |= m_xReportParamPanel.getEmpFilter().getIdSetIfActive().contains(f.beginIds[0].emp);
				if (!filtered && f.beginIds[1] != null) 
					filtered |= m_xReportParamPanel.getEmpFilter().getIdSetIfActive().contains(f.beginIds[1].emp);
				if (!filtered && f.beginIds[2] != null) 
					filtered |= m_xReportParamPanel.getEmpFilter().getIdSetIfActive().contains(f.beginIds[2].emp);
				if (!filtered && f.endIds[0] != null) 
					filtered |= m_xReportParamPanel.getEmpFilter().getIdSetIfActive().contains(f.endIds[0].emp);
				if (!filtered && f.endIds[1] != null) 
					filtered |= m_xReportParamPanel.getEmpFilter().getIdSetIfActive().contains(f.endIds[1].emp);
				if (!filtered && f.endIds[2] != null) 
					filtered |= m_xReportParamPanel.getEmpFilter().getIdSetIfActive().contains(f.endIds[2].emp);
				if (!filtered)
					continue;
			}

			// n counts only the facts actually written, so the numbering has no gaps.
			dumpFactRow(n++, f);
		}

		xlsEnd(true);
	}

}
