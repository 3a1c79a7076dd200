/*
 * Builds a per-employee timesheet over a period and writes it either to an XLS template writer or
 * to a 1C connection. generateReport loads the available PERSONAL rows into a list and opens the
 * destination. dumpReport then sorts the list by department and name and calls repEmpBegin,
 * dumpEmpPresence and repEmpEnd for each employee. dumpEmpPresence asks the DayParser for one
 * integer per day, writes the day values, marks, half-month totals and overall totals, and looks
 * up schedule rules and deviation items where the parser type calls for them. The period,
 * selection, form and destination must be set before generateReport; m_xDateBeg is treated as the
 * day before the first reported day.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reports.fw.EmployeeData;
import com.zennenia.tc.reports.fw.HoursType;
import com.zennenia.tc.reports.fw.PersonalAction;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.onec.EmpNotFoundReportingException;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.onec.OnecFactory;
import com.zennenia.tc.reports.workuniversal.AbsenceTimeDayParser;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeWithoutDinnerDayParser;
import com.zennenia.tc.reports.workuniversal.DayParser;
import com.zennenia.tc.reports.workuniversal.OvertimeDayParser;
import com.zennenia.tc.reports.workuniversal.ParamsHolder;
import com.zennenia.tc.reports.workuniversal.PassCountDayParser;
import com.zennenia.tc.reports.workuniversal.RulesOfficialWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.RulesWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.UndertimeDayParser;
import com.zennenia.tc.reports.xl.XlsReportWriter;
import com.zennenia.tc.reports.xl.XlsReportWriterFactory;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.rules.RuleCache;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleIdCache;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class T13Reporter2 {
	/**
	 * Each value picks the XLS template that generateReport passes to beginReport: FULL "t13",
	 * OKUD "t0504421", BG76 "t_bg76", TINY "t13tiny", EXTRA_TINY "t13extratiny". EXTRA_TINY also
	 * drops the row number, position, marks, day total and half-month totals, and adds the
	 * department.
	 */
	public enum Form {
		FULL,
		OKUD,
		BG76,
		TINY,
		EXTRA_TINY
	}

	/**
	 * Milliseconds in one hour; timeToHours divides by it.
	 */
	public static final long HOUR = 3600000L;

	/**
	 * Time interval in epoch milliseconds, built by dayRuleToWorkTimeRanges. l2 is produced with
	 * the extra minute from dayTimeToLong, so it is the first minute after the range's last
	 * minute.
	 */
	public class LongRange {
		public long l1;			
		public long l2;
		public String toString() {
			return new String("LongRange[l1=" + Common.formatDatetime(new Date(l1)) 
					+ ",l2=" + Common.formatDatetime(new Date(l2)) + "]");
		}
	}
	
	
	////////////////////////////////////////////////////////////////
	
	public enum Destination {
		/**
		 * DEST_XL writes through m_xXlsWriter and DEST_1C through the Onec object; every rep*
		 * method switches on this value.
		 */
		DEST_XL, 
		DEST_1C
	}
	
	// общие
	
	protected DayParser m_xDayParser = null;

	/**
	 * When set, beginReport writes the workbook to this stream and endReport leaves it open for
	 * the caller to close.
	 */
	protected OutputStream m_xOutputStreamExternal = null;	// Внешний OutputStream

	protected Destination m_eDest;
	
	/**
	 * Created by beginReport and set back to null by endReport, so it is only usable between those
	 * two calls.
	 */
	protected XlsReportWriter m_xXlsWriter = null;
	
	/**
	 * For DEST_1C, generateReport returns without any output when this is zero or negative.
	 */
	protected int m_i1CServerID;

	/**
	 * A null selection means all employees. It also limits which employees initRuleIdCache
	 * pre-caches rules for.
	 */
	protected HashSet<Integer> m_xPersonalSelection = null;
	
	/**
	 * m_xDateBeg is the day before the first reported day: headers show it plus one day, and its
	 * own day column is written as empty.
	 */
	protected Date m_xDateBeg = null;
	protected Date m_xDateEnd = null;
	
	/**
	 * Applied when the row is written in repEmpBegin. DefaultPersonalAction also shortens names at
	 * load time unless it is told to keep full names.
	 */
	protected boolean m_bShortFIO = false;
	protected boolean m_bIncludeTechDetails = false;
	
	/**
	 * Filled only by a DefaultPersonalAction built with bSorted false; the sorted mode fills
	 * m_xEmpSortedData instead.
	 */
	protected HashMap<Integer, EmployeeData> m_xEmpData; // ключ = ID сотрудника
	// список сотрудников, заполняется в generateReport(), сортируется в dumpReport():
	protected LinkedList<EmployeeData> m_xEmpSortedData;
	
	/**
	 * Temporary XLS file, used only when no external stream is given; it is marked for deletion
	 * when the JVM exits.
	 */
	protected File m_xFile = null;
	protected OutputStream m_xOutputStream = null;
	
	/**
	 * Built lazily by initRuleIdCache on the first findApplDayRule call. After that it keeps the
	 * selection and period that were current at that moment.
	 */
	private RuleIdCache ruleIdCache = null;
	
	/**
	 * Recreated by dumpReport before any employee is processed; findApplDayRule reads it, so rule
	 * lookups depend on dumpReport having started.
	 */
	protected RuleCache m_xRuleCache;
	
	
	/**
	 * Must be called before generateReport; later changes do not reach a rule id cache that has
	 * already been built.
	 */
	public void setPersonalSelection(HashSet<Integer> xPersonalSelection) {
		m_xPersonalSelection = xPersonalSelection;
	}

	
	public void setPeriod(Date xDateBeg, Date xDateEnd) {
		m_xDateBeg = xDateBeg;
		m_xDateEnd = xDateEnd;		
	}
	
	
	public void setShortFIO(boolean bValue){
		m_bShortFIO = bValue;
	}

	
	public void setIncludeTechDetails(boolean bValue){
		m_bIncludeTechDetails = bValue;
	}
	
	
	// класс для создания объекта с методом обработки записей одной из таблиц метаданных
	protected class DefaultPersonalAction implements PersonalAction {
		/**
		 * Maps department ID to name for the PARENT_ID lookup. It only holds departments read so
		 * far, so an employee read before its department row gets an empty department; the query's
		 * ORDER BY TYPE decides which rows come first.
		 */
		HashMap<Integer, String> m_xDepToName = new HashMap<Integer,String>();
		protected boolean m_bSorted;
		protected boolean m_bForceFullFio;
		
		public DefaultPersonalAction(boolean bSorted) {
			this(bSorted, false);
		}
		
		/**
		 * Each construction replaces the target collection in the enclosing reporter, so employees
		 * from any earlier load are discarded.
		 */
		public DefaultPersonalAction(boolean bSorted, boolean bForceFullFio) {
			m_bSorted = bSorted;
			m_bForceFullFio = bForceFullFio;
			
			if (m_bSorted) {
				m_xEmpSortedData = new LinkedList<EmployeeData>();
			} else {
				m_xEmpData = new HashMap<Integer, EmployeeData>(); // key = EMP.ID
			}
		}
		
		
		/**
		 * Rows whose TYPE is not "EMP" only record a department name. EMP rows become EmployeeData
		 * records when the selection allows them.
		 */
		public void onPersonalItem(ResultSet xItem) throws ReportingException {
			try {
				int iEmp = xItem.getInt("ID");
				if(!"EMP".equals(xItem.getString("TYPE"))) {
					m_xDepToName.put(iEmp, Common.bytesToStr(xItem.getBytes("NAME")));	// имя отдела для поиска по "PARENT_ID"
				} else {
					if (m_xPersonalSelection == null || m_xPersonalSelection.contains(iEmp)) {
						EmployeeData xRecord = new EmployeeData();
						
						int iDepId = xItem.getInt("PARENT_ID");					

						String sFIO = Common.bytesToStr(xItem.getBytes("NAME"));
						// generateReport passes bForceFullFio true, so full names are stored and
						// shortening happens later in repEmpBegin.
						if (m_bShortFIO && !m_bForceFullFio) {
							sFIO = Common.shortFIO(sFIO);
						}
						String sNumber = Common.bytesToStr(xItem.getBytes("TABID"));
						String sPos = Common.bytesToStr(xItem.getBytes("POS"));
						String sDep = m_xDepToName.get(iDepId);
						if (sDep == null) {
							sDep = "";
						}
						xRecord.m_iId = iEmp;
						xRecord.m_sName = sFIO;
						xRecord.m_sNumber = sNumber;
						xRecord.m_sPos = sPos;
						xRecord.m_sDep = sDep;
						
						if (m_bSorted) {
							m_xEmpSortedData.add(xRecord);
						} else {
							m_xEmpData.put(iEmp, xRecord);
						}
					}
				}
			}
			catch(SQLException xE) {
				// The SQL failure is rethrown as a ReportingException; doForAllPersonal then logs
				// it and stops reading rows.
				throw new ReportingException("Error accessing DB: " + xE.getMessage());
			}
		}		
	}	
	
	
	// создает объект с реализованным методом обработки записей одной из таблиц метаданных (здесь: PERSONAL)
	protected PersonalAction createDefaultPersonalAction(boolean bSorted, boolean bForceFullFio){
		// Overridable factory, so subclasses can supply their own row handling for generateReport.
		return new DefaultPersonalAction(bSorted, bForceFullFio);
	}

	// перебирает доступные записи PERSONAL и для каждой вызывает xAction.onPersonalItem()
	// fields - список полей для SELECT-запроса
	public static void doForAllPersonal(String fields, PersonalAction xAction) {
		// Failures are logged and not rethrown, so the caller goes on with whatever rows were
		// handled before the error.
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			
			// Only rows with STATUS 'AVAILABLE' are read, ordered by TYPE and then NAME; fields is
			// inserted into the SELECT list as given.
			ResultSet xSqlRes = xSqlConnection.query("SELECT " + fields + " FROM PERSONAL WHERE STATUS='AVAILABLE' ORDER BY TYPE, NAME");
				
			if (xSqlRes!=null) {	//	result set is OK
				while (xSqlRes.next()) {
					xAction.onPersonalItem(xSqlRes); // обработка текущей записи
				}
			}
			else {
				// xSqlRes == null
				throw new ReportingException("Error accessing DB: SQL query returns NULL");
			}//else
		}//try
		catch(SQLException xE) {
			Common.logException(new ReportingException("Error accessing DB: " + xE.getMessage()));
		}//catch
		catch(ReportingException | XlsReportWriter.EndRequest xRE) {
			Common.logException(xRE);
		}
        finally{
            // The pooled connection is released on every path, including after a logged failure.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
	}//doForAllPersonal

	
	/**
	 * Orders by department name and then employee name using String.compareTo, which is
	 * case-sensitive; employees without a department ("") sort first.
	 */
	protected void sortEmpListByDepName() {
		if (m_xEmpSortedData == null) {
			return;
		}
		Comparator<EmployeeData> xComparator = new Comparator<EmployeeData>() {			
			public int compare(EmployeeData o1, EmployeeData o2) {
				int r = o1.m_sDep.compareTo(o2.m_sDep);
				if (r != 0) return r;
				return o1.m_sName.compareTo(o2.m_sName);
			}			
		};
		Collections.sort(m_xEmpSortedData, xComparator);
	}

	
	/**
	 * Only DEST_XL does any work here; for DEST_1C the Onec connection is opened in generateReport
	 * instead.
	 */
	protected void beginReport(Destination eDest, String sName) throws ReportingException {
		m_eDest = eDest;
		switch (eDest) {
			case DEST_XL:
				if (m_xOutputStreamExternal == null) {
					try {
						m_xFile = File.createTempFile("tc-tmp", ".xls");
					}
					catch (IOException xEx) {
						throw new ReportingException("Failed to create file (IOException): " + xEx.getMessage());
					}
					m_xFile.deleteOnExit();
					try {
						m_xOutputStream = new FileOutputStream(m_xFile);
					}
					catch (FileNotFoundException xEx) {
						throw new ReportingException("Failed to open stream (FileNotFoundException): " + xEx.getMessage());
					}
					m_xXlsWriter = XlsReportWriterFactory.createInstance(sName, m_xOutputStream);
				} else {
					m_xXlsWriter = XlsReportWriterFactory.createInstance(sName, m_xOutputStreamExternal);					
				}
				break;
			case DEST_1C:
				break;
		}
	}
	
	
	/**
	 * Finishes the workbook and closes only the stream this class opened itself; an external
	 * stream is left open.
	 */
	protected void endReport() throws ReportingException {
		switch (m_eDest) {
			case DEST_XL:
				m_xXlsWriter.end();
				m_xXlsWriter = null;
				if (m_xOutputStreamExternal == null) {
					try {
						m_xOutputStream.close();
						m_xOutputStream = null;
					}
					catch (IOException xEx) {
						throw new ReportingException("Failed to close stream (IOException): " + xEx.getMessage());
					}
				}
				break;
			case DEST_1C:
				break;
		}
	}
	
	/**
	 * Returns null when the rule id cache has no rule for the employee and date (negative id), or
	 * when the rule id is not in m_xRuleCache. Otherwise it returns the rule's day rule for xDate.
	 */
	public DayRule findApplDayRule(int iEmpId, Date xDate) {
		initRuleIdCache();
		int ruleId = ruleIdCache.getRuleId(iEmpId, xDate);
		if (ruleId < 0) {
			return null;
		} else {
			RuleDataItem rule = m_xRuleCache.get(ruleId);
			if (rule == null) {
				return null;
			} else {
				return rule.getDayRuleForDate(xDate);
			}
		}
	}

	/**
	 * The cache spans from one day before m_xDateBeg to m_xDateEnd and is filled once; later calls
	 * reuse it.
	 */
	private void initRuleIdCache() {
		if (ruleIdCache == null) {
			ruleIdCache = new RuleIdCache();
			// Prepare cache
			Calendar calBeg = Common.createCalendar(); 
			calBeg.setTime(m_xDateBeg);
			calBeg.add(Calendar.DATE, -1);
			ruleIdCache.preCacheRules(m_xPersonalSelection, calBeg.getTime(), m_xDateEnd);
		}
	}
	
	/**
	 * iDayTime is minutes since midnight: 510 gives 08:30 on lDay's date. With bAddMinute, 1439
	 * gives 23:59 plus one minute, which is 00:00 of the next day. Seconds and milliseconds are
	 * taken from lDay unchanged.
	 */
	protected final long dayTimeToLong(int iDayTime, long lDay, boolean bAddMinute) {
		Calendar cal = Common.createCalendar();
		cal.setTime(new Date(lDay));
		cal.set(Calendar.HOUR_OF_DAY, iDayTime/60);			
		cal.set(Calendar.MINUTE, iDayTime%60);			
		if (bAddMinute) {
			cal.add(Calendar.MINUTE, 1);
		}
		return cal.getTime().getTime();
	}
	
	
	public final void setDestination(Destination eDest) {
		m_eDest = eDest;
	}


	/**
	 * Without an external stream, XLS output goes to a temporary file.
	 */
	public T13Reporter2(DayParser xDayParser) {
		m_xDayParser = xDayParser;
	}

	
	public T13Reporter2(DayParser xDayParser, OutputStream xOutputStreamExternal) {
		m_xDayParser = xDayParser;
		m_xOutputStreamExternal = xOutputStreamExternal;
	}

	/**
	 * Load employees, open the destination for the chosen form, write all rows, then close.
	 * Reporting errors are logged, not thrown to the caller.
	 */
	public void generateReport() {
		try {
		// Sorted mode fills m_xEmpSortedData, which dumpReport needs; full names are kept here
		// because repEmpBegin shortens them.
		doForAllPersonal("ID,PARENT_ID,TYPE,NAME,TABID,POS", T13Reporter2.this.createDefaultPersonalAction(true, true));	// чтение DB, формирование m_xEmpSortedData тут же
		// Проверка наличия доступа к серверу 1С
		if (m_eDest == Destination.DEST_1C) {
			// A missing server ID or a failed Onec creation ends the run silently, with nothing
			// logged.
			if (m_i1CServerID <= 0) {
				return;
			}
			onec = openOnec(m_i1CServerID);
			if (onec == null) {
				return;
			}
		} else {	
			// FULL
			if (Form.FULL.equals(m_eForm)) {
				beginReport(m_eDest, "t13");
			}
			// OKUD
			else if (Form.OKUD.equals(m_eForm)) {
				beginReport(m_eDest, "t0504421");
			}
			// BG76
			else if (Form.BG76.equals(m_eForm)) {
				beginReport(m_eDest, "t_bg76");
			}
			// TINY
			else if (Form.TINY.equals(m_eForm)) {
				beginReport(m_eDest, "t13tiny");
			}
			// EXTRA TINY
			else if (Form.EXTRA_TINY.equals(m_eForm)) {
				beginReport(m_eDest, "t13extratiny");
			}
		}
		dumpReport();
		endReport();

		// The Onec report is closed here after endReport; for DEST_1C, endReport itself does
		// nothing.
		if (onec != null) {
			onec.endReport();
			onec = null;
		}
		} catch(ReportingException | XlsReportWriter.EndRequest xE) {
			Common.logException(xE);			
		}
	}

	private Onec onec = null;

	/**
	 * Any exception from the factory is swallowed and turned into null, which generateReport
	 * treats as "no 1C output".
	 */
	private Onec openOnec(int id) {
		Onec r = null; 
		try {
			r = OnecFactory.createInstance(id);
  		} catch (Exception e) {
  			return null;
  		}		
  		return r;
	}

	/**
	 * Requires m_xEmpSortedData to be filled, as generateReport does. Row numbers passed to
	 * repEmpBegin start at 1.
	 */
	protected void dumpReport() throws ReportingException, XlsReportWriter.EndRequest {
		// сортируем (m_xEmpSortedData) по отделам и имени
		sortEmpListByDepName();
		repBegin();

		// Cache
		m_xRuleCache = new RuleCache(); 

		Iterator<EmployeeData> xEmpIter = m_xEmpSortedData.iterator(); //СОРТИРОВАННЫЙ список
		int iCount = 1;
		while (xEmpIter.hasNext()) {
			EmployeeData xData = xEmpIter.next();
			// строка сотрудника
			repEmpBegin(xData, iCount);
			dumpEmpPresence(xData.m_iId);
			repEmpEnd();
			iCount++;
		}
	}


	/**
	 * Walks each day of one calendar month. Days outside the period get "X" cells, and day values
	 * come from the parser indexed by days since m_xDateBeg. Example: m_xDateBeg 9 March,
	 * m_xDateEnd 20 March gives days 1–8 as X, day 9 (counter 0) as X, days 10–20 as counters
	 * 1–11, and days 21–31 as X. Only the day of month is taken from m_xDateEnd, so the period is
	 * assumed to lie within one month.
	 */
	protected void dumpEmpPresence(int iEmp) throws ReportingException {
		int iFirstDay = 0;	// 0 - 1е число месяца попадает в период
		int iLastDay = 0;	// последний день периода
		int iCurDay = 1;
		int iCurDayCounter = 0;	// номер текущего дня с начала периода
		int iMonth = 0;
		long lCurDay = 0;

		// последний день периода из m_xDateEnd
		Calendar xCal = Common.createCalendar();
		xCal.setTime(m_xDateEnd);
		iLastDay = xCal.get(Calendar.DAY_OF_MONTH);

		xCal.setTime(m_xDateBeg);
		Date xDateAfterFirst = Common.addDaysToDate(m_xDateBeg, 1);
		Calendar xCalAfterFirst = Common.createCalendar();
		xCalAfterFirst.setTime(xDateAfterFirst);
		// смотрим, попадает или нет 1е число в период (берём следующий за m_xDateBeg день)
		if (xCalAfterFirst.get(Calendar.MONTH) == xCal.get(Calendar.MONTH)) {
			// 1й день месяца НЕ попадает в период
			iFirstDay = xCal.get(Calendar.DAY_OF_MONTH);
			iMonth = xCal.get(Calendar.MONTH);
			// получаем "лонговое" значение 1го числа
			xCal.set(Calendar.DAY_OF_MONTH, 1);
			lCurDay = xCal.getTime().getTime();
		} else {
			// 1й день месяца ПОПАДАЕТ в период
			iFirstDay = 0;
			iMonth = xCalAfterFirst.get(Calendar.MONTH);
			lCurDay = xCal.getTime().getTime();
		}
		// итоги
		long lHalf1Total = 0;
		long lHalf2Total = 0;
		long lTotal = 0;
		int iHalf1Total = 0;
		int iHalf2Total = 0;		
		int iTotal = 0;
		// PassCountDayParser returns counts rather than minutes, so its values are neither
		// converted to time nor formatted as hours.
		boolean isTimeValue = (!(m_xDayParser instanceof PassCountDayParser));
		// The loop ends once setting a day past the month's end moves xCal into another month, for
		// example day 32 of March giving 1 April. iFirstDay == 0 keeps the first pass running
		// while xCal is still in the previous month.
		while (xCal.get(Calendar.MONTH) == iMonth || iFirstDay == 0) {
			// день входит в период
			if (iCurDay>= iFirstDay && iCurDay<=iLastDay) {
				int iWorkTimeM = m_xDayParser.getIntegerData(iEmp, iCurDayCounter); 
				if (iCurDayCounter > 0) {
					// Minutes become milliseconds: 450 minutes give 27,000,000 ms, which is 7.5
					// hours. The product is computed as an int before the cast.
					long lWrkTime = isTimeValue ? (long) (iWorkTimeM * 60 * 1000) : iWorkTimeM;
					repSetHours(iCurDay, isTimeValue ? timeToHours(lWrkTime) : lWrkTime, isTimeValue);
					
					// Days 1–15 form the first half-month and days 16 onward the second. The day
					// counts only include days with a non-zero value.
					if (iCurDay<16) {
						lHalf1Total += lWrkTime;
						if (iWorkTimeM!=0) iHalf1Total++;
					}
					else {
						lHalf2Total += lWrkTime;						
						if (iWorkTimeM!=0) iHalf2Total++;						
					}
					
					lTotal += lWrkTime;
					if (iWorkTimeM!=0) iTotal++;
					
					HoursType eMark = null;
					// формируем флаг факта 
					if (lWrkTime == 0) {
						eMark = HoursType.N;
					} else {
						eMark = HoursType.YA;
					}
					// с учетом нормы (графика)
					if (m_xDayParser instanceof RulesOfficialWorkTimeDayParser
							|| m_xDayParser instanceof ActualWorkTimeWithoutDinnerDayParser
							|| m_xDayParser instanceof RulesWorkTimeDayParser
							|| m_xDayParser instanceof AbsenceTimeDayParser
							|| m_xDayParser instanceof OvertimeDayParser
							|| m_xDayParser instanceof UndertimeDayParser) {
						DayRule xDayRule = null;
						ArrayList<LongRange> xWorktimeRanges = null;
						xDayRule = findApplDayRule(iEmp, xCal.getTime());
						if (xDayRule != null) {
							// For ActualWorkTimeWithoutDinnerDayParser the ranges start as the
							// whole day, so V only results when breaks cover all of it.
							xWorktimeRanges = dayRuleToWorkTimeRanges(xDayRule, lCurDay, m_xDayParser instanceof ActualWorkTimeWithoutDinnerDayParser);
							if (xWorktimeRanges==null || xWorktimeRanges.size() <1) {	// если список рабочего времени в графике пустой, значит день - ВЫХ
								eMark = HoursType.V;								
							}
						}
					} else if (m_xDayParser instanceof PassCountDayParser) {
						eMark = null;	// для проходов отметка не ставится
					}
					
					HashSet<Integer> xSet = new HashSet<Integer>();
					xSet.add(iEmp);
					
					Vector<ODItem> odItems = null;

					// Deviation items are fetched only for time parsers and only when deviations
					// are enabled. The range runs from the current day to one millisecond before
					// the next day, and only the top-priority items are kept.
					if(m_xDayParser instanceof PassCountDayParser || !ParamsHolder.get().isODUsed()) {
						
					} else {
						
						odItems = ODItemsManager.get().getOdItemsByEmpsId(xSet, xCal.getTime(), Common.addDaysToDate(new Date(lCurDay-1),1));
						filterOdByPriority(odItems);
						
					}

					
					// repSetMark prefers deviation codes over eMark when any items were found.
					repSetMark(iCurDay, eMark, odItems);
				}
				else {
					// день m_xDateBeg в период не входит
					repSetHoursEmpty(iCurDay);
					repSetMarkEmpty(iCurDay);
				}
				// The counter advances only for days inside the period, so parser index 1 is
				// always the day after m_xDateBeg.
				iCurDayCounter++;
			}//if
			else {
				repSetHoursEmpty(iCurDay);
				repSetMarkEmpty(iCurDay);
				}
			// lCurDay follows xCal and becomes the timestamp of the next day, which both branches
			// below move xCal to.
			lCurDay = Common.addDaysToDate(xCal.getTime(), 1).getTime();
			// m_xDateBeg - последний день предыдущего месяца: переходим на 1е число
			if (iFirstDay == 0) {
				iFirstDay = 1;
				iCurDay = 1;
				xCal.setTime(Common.addDaysToDate(xCal.getTime(), 1));
			}
			else {
				iCurDay++;
				xCal.set(Calendar.DAY_OF_MONTH, iCurDay);
			}
		}//while(m_xCalendar)
		
		// Half-month totals exist only in the XLS templates other than EXTRA_TINY; 1C gets only
		// the overall totals.
		if (m_eDest == Destination.DEST_XL && m_eForm != Form.EXTRA_TINY)
		{
			m_xXlsWriter.setValue("DHALF1", Integer.toString(iHalf1Total));
			m_xXlsWriter.setValue("DHALF2", Integer.toString(iHalf2Total));
			m_xXlsWriter.setValue("HHALF1", isTimeValue ? timeToHoursStr(lHalf1Total) : String.valueOf(lHalf1Total));
			m_xXlsWriter.setValue("HHALF2", isTimeValue ? timeToHoursStr(lHalf2Total) : String.valueOf(lHalf2Total));
		}
		
		repSetDaysTotal(iTotal);
		// Built from the unrounded daily sums, so the half-hour rounding in repSetHours does not
		// apply to this total.
		repSetHoursTotal(isTimeValue ? timeToHours(lTotal) : lTotal, isTimeValue);
	}

	
	/**
	 * Example: 27,000,000 ms gives 7.5.
	 */
	protected final double timeToHours(long lTime) {
		return ((double)lTime)/HOUR;
	}

	
	protected final String timeToHoursStr(long lTime) {
		return String.format(FORMAT, timeToHours(lTime));
	}
	
	
	/**
	 * Read once when the class loads; changing the configuration later does not change the number
	 * of decimals.
	 */
	private static final String FORMAT = Configuration.get().getValueBoolean("T13Reporter.Xls.TwoFracDigits") ? "%.2f" : "%.1f"; 
		
	
	/**
	 * For XLS, the header row shows as many SIDE1..SIDE5 columns as there are configured side
	 * parameters and fills the dates. FROMDATE is m_xDateBeg plus one day. OKUD_TILLDAY uses the
	 * locale's standalone month name, and OKUD_TILLYY is the two-digit year.
	 */
	protected void repBegin() throws ReportingException, XlsReportWriter.EndRequest {
		switch (m_eDest) {
			case DEST_XL:
				for (int iSideParamIndex = 1; iSideParamIndex <= 5; iSideParamIndex++) {
					m_xXlsWriter.setColumnState("SIDE" + iSideParamIndex, iSideParamIndex <= ParamsHolder.get().getSideParamsIdx().size());
				}
				m_xXlsWriter.beginRow("HEAD");
				m_xXlsWriter.setValue("CREATIONDATE", Common.dateToStrNoTime(new Date()));
				m_xXlsWriter.setValue("FROMDATE", Common.dateToStrNoTime(Common.addDaysToDate(m_xDateBeg, 1)));
				m_xXlsWriter.setValue("TILLDATE", Common.dateToStrNoTime(m_xDateEnd));
				boolean isTimeValue = (!(m_xDayParser instanceof PassCountDayParser));
				m_xXlsWriter.setValue("VALUENAME", isTimeValue ? Common.getStr("ReportTemplate.t13.hours") : Common.getStr("ReportTemplate.t13.passes"));
				SimpleDateFormat dateFormat = new SimpleDateFormat("d LLLL",Common.getLocale());
				String s = dateFormat.format(m_xDateEnd);
				m_xXlsWriter.setValue("OKUD_TILLDAY", s);
				dateFormat = new SimpleDateFormat("yy",Common.getLocale());
				s = dateFormat.format(m_xDateEnd);
				m_xXlsWriter.setValue("OKUD_TILLYY", s);
				SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
				// Header names are numbered only for side parameters whose type is found, the same
				// way fillSideParams numbers the row cells.
				int iSideParamIdxIndex = 1;
				for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
					SideParamType xSP = xMng.getSideParam(iSideParamIdx);					
					if (xSP!=null) {						
						m_xXlsWriter.setValue("SIDE" + iSideParamIdxIndex, xSP.getName());
						iSideParamIdxIndex++;
					}
				}
				
				m_xXlsWriter.endRow();
				break;
			case DEST_1C:
				try {
					// 1C receives the same shifted start date as the XLS header.
					onec.beginReport(Common.addDaysToDate(m_xDateBeg, 1), m_xDateEnd);
				} catch (ReportingException e) {
					throw e;
				}
				break;
		}
	}
	

	/**
	 * Returns false only when 1C reports the employee's table number as not found;
	 * empRowInProgress then stays false for that employee.
	 */
	protected boolean repEmpBegin(EmployeeData xData, int iCount) throws ReportingException, XlsReportWriter.EndRequest {
		switch (m_eDest) {
			case DEST_XL:
				m_xXlsWriter.beginRow("ROW");
				// кроме EXTRA_TINY
				if (m_eForm != Form.EXTRA_TINY)
				{
					m_xXlsWriter.setValue("N", Integer.toString(iCount));
					m_xXlsWriter.setValue("POS", xData.m_sPos);
				}
				// Если EXTRA_TINY 
				if (m_eForm == Form.EXTRA_TINY)
				{
					m_xXlsWriter.setValue("DEP", xData.m_sDep);					
				}
				// Names are loaded in full by generateReport and shortened here when the option is
				// set.
				m_xXlsWriter.setValue("FIO", m_bShortFIO ? Common.shortFIO(xData.m_sName) : xData.m_sName);
				m_xXlsWriter.setValue("TNUM", xData.m_sNumber);
				fillSideParams(xData.m_iId);
				empRowInProgress = true;
				break;
			case DEST_1C:
				try {
					onec.beginEmp(xData.m_sNumber, xData.m_sName);
				} catch (EmpNotFoundReportingException e) {
					return false;
				} catch (ReportingException e) {
					throw e;
				}
				empRowInProgress = true;
				break;
		}
		return true;
	}
	/**
	 * Writes one SIDEn cell per configured side parameter for this employee. BOOL values print
	 * "no" for "0" and "yes" for anything else. REF_TO_DEP values are parsed as a record ID, and
	 * the name is written only if that record is not an employee. Any failure other than a bad
	 * number logs, shows a DB error and stops filling the rest of the row's side cells.
	 */
	private void fillSideParams(int iEmpID)
	{
		int iSideParamNumber = 1;
		SqlConnection xSqlConnection = null;
		try {
			SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
	        xSqlConnection = SqlPool.alloc();
			for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
				SideParamType xSP = xMng.getSideParam(iSideParamIdx);					
				if (xSP==null) continue;
				if (xSP.getType() == SideParamType.Type.BOOL)
				{
					m_xXlsWriter.setValue("SIDE"+iSideParamNumber, 
							SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,iEmpID,iSideParamIdx).equals("0") 
							? Common.getStr("common.no") 
							: Common.getStr("common.yes"));
				}
				else
					if (xSP.getType() == SideParamType.Type.REF_TO_DEP)
					{
						try
						{
							PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(Integer.valueOf(SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,iEmpID,iSideParamIdx)));
							if (xPDI !=null && !xPDI.isEmp())
							{
								m_xXlsWriter.setValue("SIDE"+iSideParamNumber, xPDI.getName());
							}
						}
						catch(NumberFormatException xNFE)
						{
							// A value that is not a number leaves this cell unset, but the column
							// number still advances so later parameters stay in their columns.
							Common.logException(xNFE);
						}
					}
					else
					{
						m_xXlsWriter.setValue("SIDE"+iSideParamNumber,SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,iEmpID,iSideParamIdx));				
					}
				iSideParamNumber++;
			}
		}
        catch (Exception x) {
        	Common.logException(x);
        	x.printStackTrace();
        	Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        	return;
        }finally{
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }		 
	}
	
	/**
	 * For DEST_1C, endEmp is sent only for employees whose beginEmp succeeded.
	 */
	protected void repEmpEnd() throws ReportingException {
		switch (m_eDest) {
			case DEST_XL:
				m_xXlsWriter.endRow();
				empRowInProgress = false;
				break;
			case DEST_1C:
				if (empRowInProgress) {
					try {
						onec.endEmp();
					} catch (ReportingException e) {
						throw e;
					}
					empRowInProgress = false;
				}
				break;
		}
	}
	

	/**
	 * With MISC_T13ROUND30M set, time values are rounded to the nearest half hour, halves going
	 * up. For 7.7: (7.7+0.25)/0.5 = 15.9, truncated to 15, giving 7.5. For 7.8: 16.1 truncates to
	 * 16, giving 8.0.
	 */
	protected void repSetHours(int iDayOfMonth, double dValue, boolean isTimeValue) throws ReportingException {
		// round to 30 min
		if (Globals.get().getInt("MISC_T13ROUND30M") > 0 && isTimeValue) {
			dValue = (int)((dValue + 0.25)/0.5)*0.5;
		}
		
		switch (m_eDest) {
			case DEST_XL:
				m_xXlsWriter.setValue("B" + iDayOfMonth, isTimeValue ? String.format(FORMAT, dValue) : String.valueOf((long)dValue));
				break;
			case DEST_1C:
				if (empRowInProgress) {
					// One-decimal rounding for 1C: 7.46 becomes (7.51/0.1) = 75.1, truncated to
					// 75, giving 7.5. The result is a double and may not be exactly 7.5.
					if (Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")) {
						// to fixed precision 1 point digit
						dValue = (int)((dValue + 0.05)/0.1)*0.1;
					}
					try {
						onec.setHours(iDayOfMonth, dValue);
					} catch (ReportingException e) {
						throw e;
					}
				}
				break;
		}
	}
	

	/**
	 * Deviation codes are de-duplicated in the order found, and items with an unknown type are
	 * skipped. With no items, the localized code for eHoursType is used, and a null type gives no
	 * code at all. XLS joins the codes with no separator.
	 */
	protected void repSetMark(int iDayOfMonth, HoursType eHoursType, Vector<ODItem> odItems) throws ReportingException {
		Vector<String> codes = new Vector<String>();
		
		if(odItems != null && odItems.size() > 0) {
			for(ODItem item : odItems) {
				ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
				if(type != null) {
					String code = type.getCode();
					if(!codes.contains(code)) {
						codes.add(code);
					}
				}
			}
		} else if(eHoursType != null){
			if (m_eDest == Destination.DEST_XL)
			{
				codes.add(Common.getStr("report.t13.HoursType.Xls." + eHoursType.name()));	
			}
			if (m_eDest == Destination.DEST_1C)
			{
				codes.add(Common.getStr("report.t13.HoursType.Onec." + eHoursType.name()));	
			}
		}
		
		// кроме EXTRA_TINY
		if (m_eDest == Destination.DEST_XL && m_eForm != Form.EXTRA_TINY) {
			StringBuilder sb = new StringBuilder();
			for(String c: codes) sb.append(c);
			m_xXlsWriter.setValue("A" + iDayOfMonth, sb.toString());
		}
		if (m_eDest == Destination.DEST_1C && empRowInProgress ) {
			try {
				onec.setHoursType(iDayOfMonth, codes);
			} catch (ReportingException e) {
				throw e;
			}
		}
	}
	

	/**
	 * Only XLS marks days as empty; 1C receives nothing for such days. The hours cell is written
	 * for every form, including EXTRA_TINY.
	 */
	protected void repSetHoursEmpty(int iDayOfMonth) throws ReportingException {
		switch (m_eDest) {
			case DEST_XL:
				m_xXlsWriter.setValue("B" + iDayOfMonth, "X");					
				break;
		}
	}


	protected void repSetMarkEmpty(int iDayOfMonth) throws ReportingException {
		switch (m_eDest) {
			case DEST_XL:
				// кроме EXTRA_TINY
				if (m_eForm != Form.EXTRA_TINY)
				{
					m_xXlsWriter.setValue("A" + iDayOfMonth, "X");	// Пустые дни помечаются "X"
				}
				break;
		}
	}


	/**
	 * Set by repEmpBegin and cleared by repEmpEnd. The 1C writes check it so that nothing is sent
	 * for an employee 1C did not accept.
	 */
	protected boolean empRowInProgress = false;

	
	protected void repSetDaysTotal(int iValue) throws ReportingException {
		switch (m_eDest) {
			case DEST_XL:
				// кроме EXTRA_TINY
				if (m_eForm != Form.EXTRA_TINY)
				{
					m_xXlsWriter.setValue("DTOTAL", Integer.toString(iValue));									
				}
				break;
			case DEST_1C:
				if (empRowInProgress) {
					try {
						onec.setTotalDays(iValue);
					} catch (ReportingException e) {
						throw e;
					}
				}
				break;
		}
	}
	

	/**
	 * The 1C total gets the same optional one-decimal rounding as the daily values, but not the
	 * half-hour rounding.
	 */
	protected void repSetHoursTotal(double dValue, boolean isTimeValue) throws ReportingException {
		switch (m_eDest) {
			case DEST_XL:
				m_xXlsWriter.setValue("HTOTAL", isTimeValue ? String.format(FORMAT, dValue) : String.valueOf((long)dValue));
				break;
			case DEST_1C:
				if (empRowInProgress) {
					if (Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")) {
						// to fixed precision 1 point digit
						dValue = (int)((dValue + 0.05)/0.1)*0.1;
					}
					try {
						onec.setTotalHours(dValue);
					} catch (ReportingException e) {
						throw e;
					}
				}
				break;
		}
	}
	
	
	
	protected T13Reporter2.Form m_eForm = Form.FULL;

	public void setForm(Form eForm) {
		m_eForm = eForm;
	}

	public void setDayParser(DayParser xDayParser) {
		m_xDayParser = xDayParser;
	}
	
	// оставляет только отклонения с наивысшим приоритетом (наименьшим значением)
    private static void filterOdByPriority(Vector<ODItem> odItems) {
    	// Keeps only items whose type has the lowest priority number; items with an unknown type
    	// are never removed. Example: priorities 2, 1, 1, 3 keep the two items with priority 1.
    	// Both loops run backwards, so removeElementAt does not shift indices that are still to be
    	// visited.
    	int topPriority = -1;
    	
    	for(int i = odItems.size()-1; i >= 0; i--) {
    		ODItem item = odItems.get(i);
			ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
			if(type == null) {
				
			} else {
				int priority = type.getPriority();
				if(topPriority == -1 || topPriority > priority) {
					topPriority = priority;
				}
			}
    	}
    	
    	for(int i = odItems.size()-1; i >= 0; i--) {
    		ODItem item = odItems.get(i);
			ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
			if(type == null) {
				
			} else {
				int priority = type.getPriority();
				if(priority > topPriority) {
					odItems.removeElementAt(i);
				}
			}
    	}
    }
	
	
	// рабочие интервалы дня по графику за вычетом перерывов
	protected ArrayList<LongRange> dayRuleToWorkTimeRanges(DayRule xDayRule, long lCurDay, boolean allDayWorktime) {
		// Returns the working intervals of the day as timestamps on lCurDay. They come from the
		// rule's work array, or are the whole day when allDayWorktime is set, and then have each
		// break cut out. Example: work 09:00–18:00 with a break 13:00–14:00 gives 09:00–13:00 and
		// 14:00–18:00. An empty result is what dumpEmpPresence treats as a day off.
		ArrayList<LongRange> result = new ArrayList<LongRange>();
		if (allDayWorktime) {
			LongRange lr = new LongRange();

			// 00:00-23:59
			lr.l1 = dayTimeToLong(0, lCurDay, false);
			// 1439 minutes plus the added minute gives midnight of the next day, so the range
			// covers the full day.
			lr.l2 = dayTimeToLong(24 * 60 - 1, lCurDay, true);	

			result.add(lr);
		} else {
			for (DayTimeRange range : xDayRule.getWorkArray()) {
				LongRange lr = new LongRange();
	
				lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
				lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);	
				
				result.add(lr);
			}
		}

		ArrayList<LongRange> breaks = new ArrayList<LongRange>();
		for (DayTimeRange range : xDayRule.getBreakArray()) {
			LongRange lr = new LongRange();

			lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
			lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);	
			
			breaks.add(lr);
		}
		
		// Process breaks
		for (LongRange exclude : breaks) {
			// The list is walked backwards, so removing index i or inserting at i + 1 leaves the
			// lower indices still to be visited unchanged.
			for (int i = result.size() - 1; i >= 0 ; --i) {
				LongRange source = result.get(i);

				// Overlap cases follow. Touching ends do not count as overlap; any combination not
				// handled is logged and raised as a fatal error.
				if (exclude.l2 <= source.l1 || exclude.l1 >= source.l2) {
					// Nothing is removed
				} else if (exclude.l1 <= source.l1 && exclude.l2 >= source.l2) {
					// Source range is excluded completely
					result.remove(i);
				} else if (exclude.l1 <= source.l1 && exclude.l2 < source.l2) {
					// Cut ahead of source
					source.l1 = exclude.l2;
				} else if (exclude.l1 > source.l1 && exclude.l2 >= source.l2) {
					// Cut behind source
					source.l2 = exclude.l1;
				} else if (exclude.l1 > source.l1 && exclude.l2 < source.l2) {
					// Cut from the middle of source
					LongRange lr = new LongRange();
					lr.l1 = exclude.l2;
					lr.l2 = source.l2;
					source.l2 = exclude.l1;
					result.add(i + 1, lr);
				} else {
					String s = "ERROR: source.l1=" + source.l1 + ", source.l2=" + source.l2 + "exclude.l1=" + exclude.l1 + ", exclude.l2=" + exclude.l2;
					Common.log(s);
					Common.fatalErrorNoOwner(s);
				}
			}
		}
		
		return result;
	}
	

}
