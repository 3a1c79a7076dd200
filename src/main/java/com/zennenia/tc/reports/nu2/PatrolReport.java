/*
 * Builds a spreadsheet of patrol gaps for each employee and day. The method execute checks the
 * period from the parameter panel and starts the background run. generateReport creates one row
 * per visible employee for the start day, then copies that block once for each further day, so
 * data is laid out in day-major blocks of blockSize rows. Parsed pass events are attached to rows
 * by day offset and employee id. dumpResult then derives fouls from the patrol rules in the
 * database, sorts the rows and writes them to the "patrol" template. The reportParamPanel field
 * must stay set while these steps run, because most of them read it.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.patrol.PatrolItem;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.reports.fw.PersonalAction;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PatrolReport extends Report {
	private PatrolReportParamPanel reportParamPanel = null;
	private Date startDate;
	private Date endDate;
	
	/**
	 * Filled by processEmp with department names, so that an employee record can resolve its
	 * parent's name. It is cleared once the rows are built.
	 */
	private Map<Integer, String> depIdToNameMap = new HashMap<Integer, String>();
	/**
	 * Row k of day block d describes the same employee as row k of block 0, dated d days after
	 * startDate; addLog relies on this layout.
	 */
	private List<EmpDayRow> data = new ArrayList<EmpDayRow>();
	/**
	 * Number of employees per day block; zero makes addLog ignore every event.
	 */
	private int blockSize = 0;
	
	public PatrolReport() {
		
	}
	
	
	@Override
	public ReportParamPanel createReportParamPanel() {
		return new PatrolReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		// Later steps call methods that only PatrolReportParamPanel has, so any other panel type
		// is rejected.
		if (!(xReportParamPanel instanceof PatrolReportParamPanel)) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
		reportParamPanel = (PatrolReportParamPanel)xReportParamPanel;
		
		startDate = reportParamPanel.getDatetime1();
		endDate = reportParamPanel.getDatetime2();
		
		// Equal dates are accepted and give a single day block.
		if (startDate == null || endDate == null || endDate.before(startDate)) {
			Common.error(MainWindow.get(), Common.getStr("PatrolReport.badDateRange"));
			return;
		}
		
		setProgressValue(0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		
		// The panel reference and the spreadsheet resources are released once start returns.
		reportParamPanel = null;
		xlsFree();
	}

	@Override
	protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException {
		// A null set means no department restriction. Otherwise processEmp keeps only the listed
		// departments, and only employees whose parent is in the list.
		final Set<Integer> xFilterSet;
		if (ActiveUser.getUser().isDepRestriction())
			xFilterSet = ActiveUser.getUser().getAccessableDepSet();
		else
			xFilterSet = null;
		
		try {
			// Every personnel record goes through processEmp. A department name resolves only if
			// its record came before its employees; otherwise the employee gets "???".
			Reporter.doForAllPersonal("*", new PersonalAction() {
				@Override
				public void onPersonalItem(ResultSet resultSet) throws ReportingException {
					processEmp(resultSet, xFilterSet);
				}
			});
		} catch (ReportingException e) {
			// On a database failure only an error box is shown and no spreadsheet is written.
			Common.logException(e);

			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}
		
		depIdToNameMap.clear();
		
		
		// Now calculate columns
		// Calculate days and create/fill
		
		
		blockSize = data.size();
		// The snapshot is needed because the loop below appends to data; iterating data itself
		// while adding would throw ConcurrentModificationException.
		List<EmpDayRow> blockData = new ArrayList<EmpDayRow>(data);
		
		
		int daysCount = (int) Common.getDaysCount(startDate, endDate);
		
		// DATE RANGE MODE
		if (daysCount > 0) {
			Date nextDay = null;
			
			// Each i appends a copy of block 0 dated startDate plus i days. For example, 3
			// employees and daysCount 2 give 9 rows: rows 0–2, 3–5 and 6–8.
			for (int i = 1; i <= daysCount; i++) {
				nextDay = Common.addDaysToDate(startDate, i);
				
				for (EmpDayRow r : blockData) {
					// A copy carries only the id, day, department and name; logs and fouls start
					// empty.
					EmpDayRow nr = new EmpDayRow(r.getEmp(), nextDay);
					
					nr.setDep(r.getDep());
					nr.setName(r.getName());

					// add all employee to the data area
					data.add(nr);
				}
			}
		}
		
		Set<Integer> empFilterSet = null;
		
		if (reportParamPanel.getEmpFilter().isActive()) {
			// The panel's set is copied so that removeAllParents does not change the panel's own
			// set.
			empFilterSet = new HashSet<Integer>(reportParamPanel.getEmpFilter().getIdSetIfActive());
			EmpSetTools.removeAllParents(empFilterSet);
		}
		
		ApMask apMask = null;
		if (reportParamPanel.getApFilter().isActive()) {
			apMask = new ApMask(reportParamPanel.getApFilter().getIdSetIfActive());
		}
		
		// Detected and denied passes are both handled the same way, as a visit to the device; only
		// the date, device and employee are kept.
		LogEventAdapter logAdapter = new LogEventAdapter() {
			@Override
			public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason,
					int alkoValue, int iEmp, byte[] bKey) {
				onPass(xDate, iDev, iEmp);
			}
			
			@Override
			public void on2PassDeny2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason,
					int alkoValue, int iEmp, byte[] bKey) {
				onPass(xDate, iDev, iEmp);
			}
		};
		
		
		// Events flow from the parser into logFilter and then into logAdapter.
		LogFilter logFilter = new LogFilter();
		
		logFilter.setLogEventDispatcher(logAdapter);
		
		logFilter.setEmpIdSet(empFilterSet);
		
		// Date range, then saved filter settings
		logFilter.setDateBegin(startDate);
		logFilter.setDateEnd(endDate);
		logFilter.loadFilter("PATROL_REPORT");
		
		// The parser reports its progress on this dialog over the range 0 to 100.
		final DbLogParser dbLogParser = new DbLogParser();
		dbLogParser.setDateRange(startDate, endDate);
		dbLogParser.setProgressDialog(this, 0, 100);
		dbLogParser.setFetchEmpIdSet(empFilterSet);
		dbLogParser.setFetchEmpId0(false);
		dbLogParser.setFetchApIdSet(apMask);
		dbLogParser.setFetchApId0(false);
		dbLogParser.setEventDispatcher2(logFilter);
		
		try {
			dbLogParser.parse();
		} catch (Exception e) {
			// On a parse failure the error text is logged to the dialog and the window stays open;
			// no spreadsheet is written.
			Common.logException(e);
			
			setTextFieldVisible(true);
			addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), e.toString()));
			setCloseAfterCompletion(false);
			return;
		}
		
		
		dumpResult();
	}

	/**
	 * Records with TYPE "DEP" only register department names. Records with TYPE "EMP" that pass
	 * the panel's employee filter and the department restriction become a row for startDate. Under
	 * a restriction, an employee with parent 0 is kept only if 0 is in the set. Any exception is
	 * rethrown as a ReportingException carrying its text, which ends the personnel pass in
	 * generateReport.
	 */
	private void processEmp(ResultSet xItem, Set<Integer> xFilterSet) throws ReportingException {
		try {
			int id = xItem.getInt("ID");
			String name = Common.bytesToStr(xItem.getBytes("NAME"));
			String type = xItem.getString("TYPE");
			boolean isEmp = "EMP".equals(type);
			boolean isDep = "DEP".equals(type);
			
			if (isDep) {
				if (xFilterSet != null)
					if (!xFilterSet.contains(id))
						return;
				
				depIdToNameMap.put(id, name);
			}
			
			if (isEmp) {
				
				if (!reportParamPanel.getEmpFilter().isFiltered(id))
					return;
				
				int parentId = xItem.getInt("PARENT_ID");
				
				if (xFilterSet != null)
					if (!xFilterSet.contains(parentId))
						return;
				
				EmpDayRow x = new EmpDayRow(id, startDate);
				
				x.setName(name);
				
				if (parentId == 0)
					x.setDep("");
				else {
					String depName = depIdToNameMap.get(parentId);
					
					if (depName == null)
						depName = "???"; 
					
					x.setDep(depName);
				}
				
				data.add(x);
			}
		} catch (Exception e) {
			throw new ReportingException(e.toString());
		}
	}
	
	
	/**
	 * Events without an employee (id 0) cannot match any row and are dropped.
	 */
	private void onPass(Date date, int iDev, int iEmp) {
		if (iEmp == 0)
			return;
		
		// Process passage
		addLog(date, iDev, iEmp);
	}
	
	/**
	 * data.size() / blockSize is the number of day blocks. For example, with blockSize 3 and 9
	 * rows, an event two days after startDate gives dayNumber 2, and rows 6–8 are scanned. Events
	 * outside the period, or for employees without a row, are dropped.
	 */
	private void addLog(Date date, int iDev, int iEmp) {
		// No employee rows at all
		if (blockSize == 0)
			return;
		
		// Detect day number (or detect there is no place)
		int dayNumber = (int) Common.getDaysCount(startDate, date);
		if (dayNumber < 0 || dayNumber >= data.size() / blockSize)
			return;
		
		int beginOffset = dayNumber * blockSize;
		
		// Find row with such empId
		for (int i = beginOffset; i < beginOffset + blockSize; i++) {
			if (data.get(i).getEmp() == iEmp) {
				data.get(i).addLog(iDev, date);
				break;
			}
		}
	}

	
	
	
	
	
	
	/**
	 * One pooled connection serves all rows and is released in finally. On an SQLException the
	 * remaining rows get no fouls, but dumpResult still writes what was found.
	 */
	private void calcFouls() {
		// 1. Загрузим данные о патрулях, т.к. данные изменчивы
		
		SqlConnection db = null;
		
		try {
			db = SqlPool.alloc();
		
			for (EmpDayRow row: data)
				calFoulsForEmpDayRow(db, row);
		} catch (SQLException e) {
			e.printStackTrace();
			
			Common.logException(e);
			return;
		} finally {
			SqlPool.release(db);
			db = null;
		}
	}

	/**
	 * Loads the patrol rules bound to the employee whose date range covers the row's day, skipping
	 * rules with NRULES 0. It then loads each rule's devices, limited by the access point filter
	 * when that filter is active. Fouls are computed per rule, and the row's log list is emptied
	 * afterwards.
	 */
	private void calFoulsForEmpDayRow(SqlConnection db, EmpDayRow row) throws SQLException {
		List<Log> logs = row.getLogs();
		
		int iEmp = row.getEmp();
		Date day = row.getDay();
		String sDate = Common.formatDate(day);
		
		ResultSet result = db.query(String.format("SELECT * FROM PATROL"
				+ " WHERE NRULES!=0 "
				+ "AND ID IN (SELECT RULE_ID FROM PATROL_EMPBINDINGS WHERE EMP_ID=%d)"
				+ " AND (STARTDATE <= '%s' AND '%s' <= ENDDATE)", iEmp, sDate, sDate));
		
		List<PatrolItem> patrols = new ArrayList<PatrolItem>();
		
		String ruleIdInStr = "";
		
		while (result.next()) {
			PatrolItem item = new PatrolItem(result);
			
			patrols.add(item);
			
			// Builds the id list for the IN clause; for example, rules 4 and 7 give "4,7".
			if (ruleIdInStr.length() > 0)
				ruleIdInStr += ",";
			ruleIdInStr += item.getId();
		}
		
		result.close();
		
		Map<Integer, HashSet<Integer>> ruleIdToDevsMap = new HashMap<Integer, HashSet<Integer>>();
		
		// With no matching rules the device query is skipped, so an empty IN list is never sent.
		if (ruleIdInStr.length() > 0) {
			result = db.query("SELECT * FROM PATROL_DEVBINDINGS WHERE RULE_ID IN (" + ruleIdInStr + ")");
			
			while (result.next()) {
				int devId = result.getInt("DEV_ID");
				int ruleId = result.getInt("RULE_ID");
				
				if (reportParamPanel.getApFilter().isActive()) {
					if (!reportParamPanel.getApFilter().isFiltered(devId)) {
						continue;
					}
				}
				
				HashSet<Integer> devs = ruleIdToDevsMap.get(ruleId);
				
				if (devs == null) {
					devs = new HashSet<Integer>();
					ruleIdToDevsMap.put(ruleId, devs);
				}
				
				devs.add(devId);
			}
			
			result.close();
		}
		
		for (PatrolItem item: patrols) {
			// A rule with no remaining devices gets null from the map, and
			// calcFoulsForDayTimeRange then returns no fouls.
			calFoulsForPatrolItem(item, logs, ruleIdToDevsMap.get(item.getId()), day, row);
		}
		
		// This list is the row's own list, so clearing it empties the row's logs as well.
		if (logs != null) {
			logs.clear();
			logs = null;
		}
	}
	
	/**
	 * No day rule for the date means no fouls from this patrol on that day. Otherwise the fouls of
	 * each entry range are appended to the row.
	 */
	private void calFoulsForPatrolItem(PatrolItem item, List<Log> srcLogs, Set<Integer> devs, Date day, EmpDayRow dest) {
		int maxInterval = item.getMaxInterval();
		
		DayRule rule = item.getDayRuleForDate(day);
		
		if (rule == null)
			return;
		
		// только интервалы входа
		
		Vector<DayTimeRange> intervals = rule.getIn();
		
		for (DayTimeRange range: intervals) {
			dest.addFouls(calcFoulsForDayTimeRange(srcLogs, devs, range, maxInterval));
		}
	}

	/**
	 * Range bounds are multiplied by 60 to get seconds, and maxInterval is compared against
	 * differences in seconds. Events on a bound count as inside. Gaps are measured between
	 * neighbours in the order the events were attached. Example: a range of 28800–32400,
	 * maxInterval 900 and events at 29000 and 31000. The leading gap is 200, so no foul. The gap
	 * of 2000 gives [29000, 31000]. The trailing gap of 1400 gives [31000, 32400].
	 */
	private List<Foul> calcFoulsForDayTimeRange(List<Log> srcLogs, Set<Integer> devs, DayTimeRange timeRange, int maxInterval) {
		if (devs == null)
			return null;
		
		List<Foul> res = new ArrayList<Foul>();
		
		// Время начала и конца интервала, в секундах дня
		int startTime = timeRange.get1().get() * 60;
		int endTime = timeRange.get2().get() * 60;
		
		// Device order comes from a HashSet, so the order of fouls across devices is not fixed.
		for (Integer iDev: devs) {
			if (srcLogs == null) {
				res.add(new Foul(iDev, startTime, endTime));
				continue;
			}
			
			List<Integer> devLogTimeList = new ArrayList<Integer>();
			
			// Отфильтровать логи
			for (Log log: srcLogs) {
				int logDevId = log.getDev();
				int logTime = getSecondsInDay(log.getDate());
				
				if (iDev == logDevId && logTime >= startTime && logTime <= endTime) {
					devLogTimeList.add(logTime);
				}
			}
			
			// Если попадания не было, то интервал входит целиком
			if (devLogTimeList.size() == 0) {
				res.add(new Foul(iDev, startTime, endTime));
				continue;
			}
			
			// Попадания были - сравнить разницу до первого и после последнего попадания
			// если разница слишком большая - добавить
			int curTime = devLogTimeList.get(0);
			
			// сколько до первого события?
			if (curTime - startTime > maxInterval) {
				// интервал [startTime; curTime0]
				res.add(new Foul(iDev, startTime, curTime));
			}
			
			// уточнить интервалы между событиями
			for (int i = 1; i < devLogTimeList.size(); i++) {
				curTime = devLogTimeList.get(i);
				int prevTime = devLogTimeList.get(i - 1);
				
				if (curTime - prevTime > maxInterval) {
					// интервал [i-1; i]
					res.add(new Foul(iDev, prevTime, curTime));
				}
			}
			
			// сколько прошло между последним событием и концом интервала
			curTime = devLogTimeList.get(devLogTimeList.size() - 1);
			if (endTime - curTime > maxInterval) {
				// интервал [curTime; endTime]
				res.add(new Foul(iDev, curTime, endTime));
			}
		}
		
		return res;
	}
	
	
			
	/**
	 * When sorting by object, rows order by department, then name, then day. Otherwise they order
	 * by day, then department, then name.
	 */
	private void sortData() {
		// 3. Сортировка
		
		Comparator<EmpDayRow> comparator = new Comparator<PatrolReport.EmpDayRow>() {

			@Override
            public int compare(EmpDayRow x1, EmpDayRow x2) {
				if (reportParamPanel.isSortByObject()) {
					int compareByDep = x1.getDep().compareTo(x2.getDep());
					int compareByName = x1.getName().compareTo(x2.getName());
					if (compareByName == 0)
						compareByName = x1.getDay().compareTo(x2.getDay());
					
					if (compareByDep == 0)
						return compareByName;
					
					return compareByDep;
				}
				
				// Sort by date
				{
					int compareByDate = x1.getDay().compareTo(x2.getDay());
					
					int compareByDep = x1.getDep().compareTo(x2.getDep());
					int compareByDepAndName;
					
					if (compareByDep == 0)
						compareByDepAndName = x1.getName().compareTo(x2.getName());
					else
						compareByDepAndName = compareByDep;
					
					if (compareByDate == 0)
						return compareByDepAndName;
					else
						return compareByDate;
				}
            }	
		};

		Collections.sort(data, comparator);

	}

	
	private void dumpResult() throws XlReportWriter.EndRequest, ReportingException, IOException {
		// Cancellation is checked between stages and before each row is written.
		if (toBeTerminated())
			return;
		
		calcFouls();
		
		if (toBeTerminated())
			return;
		
		sortData();
		
		if (toBeTerminated())
			return;
		
		
		boolean showDetails = reportParamPanel.isShowDetails();
		boolean isSortByObject = reportParamPanel.isSortByObject();
		
		xlsBegin("patrol");
		
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().setValue("DATEBEG", Common.dateToStrNoTime(startDate));
		xlsWriter().setValue("DATEEND", Common.dateToStrNoTime(endDate));
		xlsWriter().endRow();
		
		// Example: details on with sort by object selects "HEAD11"; details off with sort by date
		// selects "HEAD22". Row sections use the same suffix.
		xlsWriter().beginRow(
				showDetails ? 
				(isSortByObject ? "HEAD11" : "HEAD12") :
				(isSortByObject ? "HEAD21" : "HEAD22"));
		xlsWriter().endRow();
		
		
		double iProcessed = 0;
		double progressMax = 100;
		double progressMin = 0;
		
		for (EmpDayRow x: data) {
			if (toBeTerminated()) {
				xlsEnd(false);
				return;
			}
			
			// Progress runs from 0 to 100 as the share of rows handled, counting rows that are
			// skipped.
			double d = iProcessed / (double)(data.size());
			
			setProgressValue(progressMin + (progressMax-progressMin)*d);
				
			iProcessed++;
			
			List<Foul> fouls = x.getFouls();
			if (fouls == null)
				continue;

			if (fouls.size() == 0)
				continue;
			
			if (showDetails) {
				
				// Detail mode writes one line per foul, with the department, name and date filled
				// only on the first line of each row.
				for (int i = 0; i < fouls.size(); i++) {
					boolean firstRow = i == 0;
					
					xlsWriter().beginRow(isSortByObject ? "ROW11" : "ROW12");
					
					xlsWriter().setValue("DEP", firstRow ? x.getDep() : "");
					xlsWriter().setValue("NAME", firstRow ? x.getName() : "");
					xlsWriter().setValue("DATE", firstRow ? Common.dateToStrNoTime(x.getDay()) : "");
					
					Foul f = fouls.get(i);
					
					xlsWriter().setValue("TIME1", formatSeconds(f.getTime1()));
					xlsWriter().setValue("TIME2", formatEndTimeOfInterval(f.getTime2()));
					xlsWriter().setValue("AP", Integer.toString(f.getDev()));
					
					xlsWriter().endRow();
				}
			} else {
				// Summary mode writes one line per row. It spans the start of the first foul to
				// the end of the last foul in list order and lists the devices of all its fouls
				// together.
				xlsWriter().beginRow(isSortByObject ? "ROW21" : "ROW22");
				
				xlsWriter().setValue("DEP", x.getDep());
				xlsWriter().setValue("NAME", x.getName());
				xlsWriter().setValue("DATE", Common.dateToStrNoTime(x.getDay()));
				
				xlsWriter().setValue("TIME1", formatSeconds(fouls.get(0).getTime1()));
				xlsWriter().setValue("TIME2", formatEndTimeOfInterval(fouls.get(fouls.size() - 1).getTime2()));
				
				Set<Integer> devs = new HashSet<Integer>();
				for (Foul f: fouls)
					devs.add(f.getDev());

				ApMask mask = new ApMask(devs);
				
				xlsWriter().setValue("AP", Common.getApList(mask));
				
				xlsWriter().endRow();
			}
		}
		
		setProgressValue(progressMax);
		
		xlsEnd(true);
	}

	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Returns the seconds elapsed since the instant Common.truncDate returns for the same date. If
	 * that instant is 00:00, then 08:15:30 gives 29730.
	 */
	private int getSecondsInDay(Date date) {
		long curTime = date.getTime() / 1000;;
		long beginDayTime = Common.truncDate(date).getTime() / 1000;
		
		return (int) (curTime - beginDayTime);
	}
	
	/**
	 * Hours are not wrapped: 29730 gives "08:15:30", and 90000 gives "25:00:00".
	 */
	private String formatSeconds(int seconds) {
		int h = seconds / 3600;
		int customSeconds = seconds - h * 60 * 60; 
		int m = customSeconds / 60;
		int s = customSeconds%60;
		
		return String.format("%02d:%02d:%02d", h, m, s);
	}
	
	/**
	 * Adds a minute before formatting, so 32400 prints as "09:01:00". The value 86340 becomes 0
	 * and prints as "00:00:00".
	 */
	private String formatEndTimeOfInterval(int seconds) {
		if (seconds == 86400 - 60)
			seconds = 0;
		else
			seconds += 60;
		
		return formatSeconds(seconds);
	}
	
	/**
	 * One uncovered span at a device, given as a start and an end in seconds of the day.
	 */
	private class Foul {
		// iDev - id якординатора
		private int iDev;
		
		private int time1InSec;
		private int time2InSec;
		
		public Foul(int iDev, int time1InSec, int time2InSec) {
			this.iDev = iDev;
			this.time1InSec = time1InSec;
			this.time2InSec = time2InSec;
		}

		public int getDev() {
	        return iDev;
        }

		public int getTime1() {
	        return time1InSec;
        }

		public int getTime2() { 
	        return time2InSec;
        }
	}
	
	/**
	 * One pass event: the device and its timestamp.
	 */
	private class Log {
		// iDev - id якординатора
		private int iDev;
		private Date date;
		
		public Log(int iDev, Date date) {
			this.iDev = iDev;
			this.date = date;
		}

		public int getDev() {
	        return iDev;
        }

		public Date getDate() {
	        return date;
        }
	}
	
	
	/**
	 * One employee on one day. Logs are collected during parsing and fouls are filled in by
	 * calcFouls; both lists stay null until their first add.
	 */
	private class EmpDayRow {
		private int iEmp;
		private String name;
		private String dep;
		private Date day;
		
		private List<Foul> fouls;
		private List<Log> logs;
		
		public EmpDayRow(int iEmp, Date day) {
			this.iEmp = iEmp;
			this.day = day;
			
			fouls = null;
			logs = null;
		}
		
		public List<Foul> getFouls() {
	        return fouls;
        }

		public void addFoul(int iDev, int time1InSec, int time2InSec) {
			if (fouls == null)
				fouls = new ArrayList<Foul>();
			
			fouls.add(new Foul(iDev, time1InSec, time2InSec));
		}

	    public List<Log> getLogs() {
	        return logs;
        }

		public void addLog(int iDev, Date time) {
			if (logs == null)
				logs = new ArrayList<Log>();
			
			logs.add(new Log(iDev, time));
		}

		
		public int getEmp() {
			return iEmp;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	
		public String getDep() {
			return dep;
		}
		public void setDep(String dep) {
			this.dep = dep;
		}
	
		public Date getDay() {
			return day;
		}

		private void addFouls(List<Foul> fouls) {
			if (fouls == null)
				return;
			
			if (this.fouls == null)
				this.fouls = new ArrayList<PatrolReport.Foul>();
			
			this.fouls.addAll(fouls);
        }
	}
}
