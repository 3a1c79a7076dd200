/*
 * Builds a per-employee, per-day timesheet and writes it either into a spreadsheet template chosen
 * by Form or into an Onec document. generateReport loads the personnel and opens the destination.
 * dumpReport then writes the header through repBegin and, for each employee sorted by department
 * name, calls repEmpBegin, dumpEmpPresence and repEmpEnd. dumpEmpPresence walks every day of the
 * month, takes each day's value from the DayParser, and writes hours, a mark, half-month totals
 * and month totals through the repSet methods. The onec handle and the empRowInProgress flag are
 * shared by these calls: Onec writes happen only after openOnec succeeded and only while an
 * employee row is open.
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
import com.zennenia.tc.personal.PersonalDataItem;
import com.zennenia.tc.reports.fw.EmployeeData;
import com.zennenia.tc.reports.fw.HoursType;
import com.zennenia.tc.reports.fw.Reporter;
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
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.rules.RuleCache;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Reporter subclass whose output depends on m_eDest, m_eForm and the class of m_xDayParser, so
 * these should be set before generateReport runs.
 */
public class T13ReporterNew extends Reporter {
	
	/**
	 * Each value selects a different template name in generateReport; EXTRA_TINY also suppresses
	 * the row number, position, day marks, day totals and half-month totals, and writes the
	 * department instead.
	 */
	public enum Form {
		FULL,
		OKUD, 
		BG76, 
		TINY,
		EXTRA_TINY
	};
    
    /**
     * Set only by generateReport for the DEST_1C destination and cleared after onec.endReport;
     * every DEST_1C branch below dereferences it, so those branches rely on openOnec having
     * succeeded first.
     */
    private Onec onec = null;

    /**
     * Read once when the class loads, so a configuration change takes effect only after a restart;
     * it formats hour values with two fraction digits when the flag is set, otherwise with one.
     */
    private static final String FORMAT = 
    		Configuration.get().getValueBoolean("T13Reporter.Xls.TwoFracDigits")  //$NON-NLS-1$
    		? "%.2f" //$NON-NLS-1$
    		:"%.1f"; //$NON-NLS-1$

    /**
     * Interactive variant: no external stream is kept, so progress and errors go to the visible
     * log text field and openReport shows the result at the end.
     */
    public T13ReporterNew(DayParser xDayParser)
    {
        super(true, true);

        m_xDayParser = xDayParser;
        
        setTextFieldVisible(true);
    }
    
    /**
     * Silent variant: with an external stream set, every addLogLine call and the final openReport
     * are skipped, and the window is hidden.
     */
    public T13ReporterNew(DayParser xDayParser, OutputStream xOutputStreamExternal)
    {
        super(true, true);

        m_xDayParser = xDayParser;
        m_xOutputStreamExternal = xOutputStreamExternal;
        
        setVisible(false);
    }
    
    
    /**
     * Steps run in a fixed order: load personnel, open the destination, write all rows, close the
     * spreadsheet report, then close the Onec document. Only ReportingException is caught here,
     * and it is printed and rethrown to the caller.
     */
    protected void generateReport() throws ReportingException
    {
        try {
            // Runs first so that the employee data walked later by dumpReport is loaded before any
            // output is started.
            doForAllPersonal("ID,PARENT_ID,TYPE,NAME,TABID,POS", createDefaultPersonalAction(true, true)); //$NON-NLS-1$
            	
            if (m_eDest == Destination.DEST_1C) {
            	if (m_xOutputStreamExternal == null) {
            		addLogLine(Common.getStr("T13Report.starting1C")); //$NON-NLS-1$
            	}
            	// A non-positive server id, or a failed connection, ends the run silently: no
            	// spreadsheet is started and dumpReport is never reached.
            	if (m_i1CServerID <= 0) {
                	return;
                }
                // Подключаемся к 1С:
                onec = openOnec(m_i1CServerID);
                if (onec == null) {
                	return;
                }
            } else {
            	if (m_xOutputStreamExternal == null) {
            		addLogLine(Common.getStr("T13Report.savingXls")); //$NON-NLS-1$
                }
            	// The template name follows m_eForm; if m_eForm matches none of the five values,
            	// beginReport is not called at all.
            	if (Form.FULL.equals(m_eForm)) {
            		beginReport(m_eDest, "t13"); //$NON-NLS-1$
            	} else if (Form.OKUD.equals(m_eForm)) {	
            		beginReport(m_eDest, "t0504421"); //$NON-NLS-1$
                } else if (Form.BG76.equals(m_eForm)) {	
            		beginReport(m_eDest, "t_bg76"); //$NON-NLS-1$
                } else if (Form.TINY.equals(m_eForm)) {	
            		beginReport(m_eDest, "t13tiny"); //$NON-NLS-1$
            	} else if (Form.EXTRA_TINY.equals(m_eForm)) {	
            		beginReport(m_eDest, "t13extratiny"); //$NON-NLS-1$
                } 
            }
            
            // Формируем содержимое По сотруднику и сохраняем в представлении:
            dumpReport();

            // Called for both destinations, before the Onec document is closed.
            endReport();
            
            if (onec != null) {
            	if (m_xOutputStreamExternal == null) {
            		addLogLine(Common.getStr("T13Report.closing1C")); //$NON-NLS-1$
            	}
            	onec.endReport();
                onec = null;
            }
            
        	if (m_xOutputStreamExternal == null) {
        		openReport();
     		}
        	
        	if (m_xOutputStreamExternal == null) {
        		addLogLine(Common.getStr("T13Report.done")); //$NON-NLS-1$
        	}
        }
        
        catch (ReportingException xE)
        {
        	// Rethrown unchanged, so the Onec document opened above is not ended on this path.
        	xE.printStackTrace();
            throw xE;
        }
    }
    
    /**
     * Returns null either when the factory throws or when it returns null. In interactive mode
     * both cases log a message, keep the window open and set progress to 100 so the user sees the
     * error.
     */
    private Onec openOnec(int iServerId) {
    	Onec r = null;
    	
    	try {
    		r = OnecFactory.createInstance(iServerId);
        } catch (Exception e) {
        	if (m_xOutputStreamExternal == null) {
        		addLogLine(Common.getStr("T13Report.errorStartingOnec") + " " + e);
    			setTextFieldVisible(true);
                setCloseAfterCompletion(false);
                setProgressValue(100.0);
    		}
        	return null;
        }
        
        // A null from the factory is not an exception, so it is handled here with a separate
        // message.
        if (r == null && m_xOutputStreamExternal == null) {
        	addLogLine(Common.getStr("T13Report.failedToFindOnec"));
			setTextFieldVisible(true);
	        setCloseAfterCompletion(false);
	        setProgressValue(100.0);
		}
        
        return r;
    }

    
    /**
     * Rows are numbered from 1 in department-name order; repBegin must run before any employee so
     * the header row, or the Onec document, exists first.
     */
    protected void dumpReport() throws ReportingException {
    	sortEmpListByDepName();// Сортируем список сотрудников по имени подразделения:

        repBegin();
        
        // A fresh RuleCache per run, so day rules cached by an earlier run are not reused.
        m_xRuleCache = new RuleCache();

        Iterator<EmployeeData> xEmpIter =
            m_xEmpSortedData.iterator();
        
        int iCount = 1;
        while (xEmpIter.hasNext())
        {
            EmployeeData xData = xEmpIter.next();
            
            // The false returned for an employee Onec cannot find is not checked here; instead,
            // the later Onec writes for that employee are skipped because empRowInProgress stays
            // false.
            repEmpBegin(xData, iCount);
            
            dumpEmpPresence(xData.m_iId);
            
            repEmpEnd();
            
            ++iCount;
        }
    }
    
    
    /**
     * The day counter passed to the DayParser starts at 0 on m_xDateBeg, which is the day before
     * the reported period. That day, and every day of the month outside iFirstDay..iLastDay, gets
     * empty cells, while the days in range get hours, a mark and totals.
     */
    protected void dumpEmpPresence(int iEmp) throws ReportingException
    {
    	int     iFirstDay = 0;    // день с которого загружаются данные
    	int     iLastDay = 0;            // последний день данных
        int     iCurDay = 1;         // номер текущего дня месяца
        int     iCurDayCounter = 0;         // счетчик номера дня в наборе выбранных
        int     iMonth = 0;
        long    lCurDay = 0; // лонг текущего дня

        Calendar xCal = Common.createCalendar();
        xCal.setTime(m_xDateEnd);
        
        // Only the day-of-month of m_xDateEnd is kept, and it is treated as a day of iMonth.
        iLastDay = xCal.get(GregorianCalendar.DAY_OF_MONTH);
        
        xCal.setTime(m_xDateBeg);
        
        Date xDateAfterFirst = Common.addDaysToDate(m_xDateBeg, 1);
        Calendar xCalAfterFirst = Common.createCalendar();
        
        xCalAfterFirst.setTime(xDateAfterFirst);
        
        // m_xDateBeg is not the last day of its month. Example: m_xDateBeg is 9 March, so
        // iFirstDay is 9 and the walk starts on 1 March; days 1 to 8 get X, day 9 (counter 0) gets
        // empty cells, and real data starts on day 10.
        if (xCalAfterFirst.get(GregorianCalendar.MONTH) == xCal.get(GregorianCalendar.MONTH))
        {
            // период начинается не с первого числа месяца
            iFirstDay = xCal.get(GregorianCalendar.DAY_OF_MONTH);
            iMonth = xCal.get(GregorianCalendar.MONTH);
            xCal.set(GregorianCalendar.DAY_OF_MONTH, 1); // на 1-е число того же месяца, что и iFirstDay
            lCurDay = xCal.getTime().getTime();
        }
        else
        {
        	// m_xDateBeg is the last day of the previous month, for example 28 February. The first
        	// pass runs on that day with counter 0; the X it writes into day 1 is then overwritten
        	// when the loop reaches 1 March with counter 1.
        	iFirstDay = 0;
        	iMonth = xCalAfterFirst.get(GregorianCalendar.MONTH);
        	lCurDay = xCal.getTime().getTime();
        }
        
        long lHalf1Total = 0;
        long lHalf2Total = 0;
        long lTotal = 0;
        
        int iHalf1Total = 0;
        int iHalf2Total = 0;
        int iTotal = 0;
        
        // Pass counts are reported as whole numbers; every other parser yields minutes, which are
        // converted to milliseconds and then to hours.
        boolean isTimeValue = !(m_xDayParser instanceof PassCountDayParser);
        
        // цикл по дням:
        while (xCal.get(GregorianCalendar.MONTH) == iMonth || iFirstDay == 0)
        {
        	 

            // Counter 0 always lands on m_xDateBeg, because the counter advances only inside this
            // range.
            if (iCurDay >= iFirstDay && iCurDay <= iLastDay) {
                int iWorkTimeM = m_xDayParser.getIntegerData(iEmp, iCurDayCounter);
                if (iCurDayCounter > 0) {

                    // Example: 480 minutes becomes 28,800,000 ms, which timeToHours turns into 8.0
                    // hours; a pass count is kept as it is.
                    long    lWrkTime = isTimeValue ? iWorkTimeM * 60 * 1000 : iWorkTimeM; // переводим минуты в миллисекунды

                    repSetHours(iCurDay, isTimeValue ? timeToHours(lWrkTime) : lWrkTime, isTimeValue);
                    
                    // Days 1 to 15 go to the first half of the month and days 16 onward to the
                    // second half; the day counters include only days with a nonzero value.
                    if (iCurDay < 16) {
                    	lHalf1Total += lWrkTime;
                    	if (lWrkTime != 0) {
	                    	++iHalf1Total;
	                    }
                    } else {
                    	lHalf2Total += lWrkTime;
                    	if (lWrkTime != 0) {
	                    	++iHalf2Total;
	                    }
                    }
                    
                    lTotal += lWrkTime;
                    if (lWrkTime != 0) {
                    	++iTotal;
                    }
                    
                    // Ставим отметку:
                    HoursType eMark = null;
                    // Default mark: N for a zero value, YA otherwise. Rule-based parsers may
                    // replace it below, and OD items take precedence in repSetMark.
                    if (lWrkTime == 0) {
                        eMark = HoursType.N;
                    } else {
                    	eMark = HoursType.YA;
                    }

                    // Если расчитывали ВР "по правилам", проверяем правило:
                    if (m_xDayParser instanceof RulesOfficialWorkTimeDayParser ||
                    	m_xDayParser instanceof ActualWorkTimeWithoutDinnerDayParser ||
                    	m_xDayParser instanceof RulesWorkTimeDayParser ||
                    	m_xDayParser instanceof AbsenceTimeDayParser ||
                    	m_xDayParser instanceof OvertimeDayParser ||
                    	m_xDayParser instanceof UndertimeDayParser) {
                        // Узнаем - помечен ли текущий день как "закрытый":
                        DayRule xDayRule = null;
                        ArrayList<LongRange> xWorktimeRanges = null;
                        
                        // For rule-based parsers, a day whose rule yields no work ranges at all,
                        // for example because breaks cover the whole span, is marked V regardless
                        // of the value.
                        xDayRule = findApplDayRule(iEmp, xCal.getTime());
                        if (xDayRule != null)
                        {
                            xWorktimeRanges = dayRuleToWorkTimeRanges(xDayRule, lCurDay, (m_xDayParser instanceof ActualWorkTimeWithoutDinnerDayParser));
                            if (xWorktimeRanges == null || xWorktimeRanges.size() < 1)
                            {
                                // В день есть правило, однако ни одного запрошенного времени в правиле не указано, поэтому фактически день не является ни рабочим, или не рабочим:
                            	eMark = HoursType.V;
                            }  
                        }
                    } else if (m_xDayParser instanceof PassCountDayParser) {
                    	// Pass counts get no hours-type mark, so repSetMark writes only OD codes
                    	// for them, and OD is never queried for this parser.
                    	eMark = null;
                    }

                    // Проверяем в системе ОД:
                    HashSet<Integer> xSet = new HashSet<Integer>();
                    xSet.add(iEmp);
                    Vector<ODItem> odItems = null;
                    // At this point lCurDay equals xCal's time, so the query spans from the start
                    // of the current day to one millisecond before the same time on the next day.
                    if (!(m_xDayParser instanceof PassCountDayParser) && ParamsHolder.get().isODUsed()) {
                    	
                    	odItems = ODItemsManager.get().getOdItemsByEmpsId(xSet,
                                                                          xCal.getTime(),
                                                                          Common.addDaysToDate(new Date(lCurDay-1), 1)
                                                                          );
                    	
                    	// Репортим предпочтительный ОД, если их несколько:
                        filterOdByPriority(odItems);
                    }
                    // A null odItems (OD unused, or pass counts) makes repSetMark fall back to
                    // eMark.
                    repSetMark(iCurDay, eMark, odItems);
                } else {
                
                    // День начала выборки (m_xDateBeg) в период не входит:
                    repSetHoursEmpty(iCurDay);
                    repSetMarkEmpty(iCurDay);
                }
                
                ++iCurDayCounter;
            } else { // if (iCurDay >= iFirstDay && iCurDay <= iLastDay)
            	repSetHoursEmpty(iCurDay);
                repSetMarkEmpty(iCurDay);
            }
            
            // Переходим на следующий день:
            lCurDay = Common.addDaysToDate(xCal.getTime(), 1).getTime();
            
            // Leaves the previous month's last day: from here on, iCurDay and xCal follow the
            // dates of iMonth.
            if (iFirstDay == 0) { // переходим с последнего дня предыдущего месяца на 1-е число
                iFirstDay = 1;
                iCurDay = 1;
                xCal.setTime(Common.addDaysToDate(xCal.getTime(), 1));
            } else {
                // Once iCurDay passes the month's length, setting it moves xCal into the next
                // month and the loop condition ends the walk.
                ++iCurDay;
                xCal.set(GregorianCalendar.DAY_OF_MONTH, iCurDay);
            }
        }
        
        // Half-month cells exist only in the spreadsheet forms other than EXTRA_TINY; Onec
        // receives only the month totals below.
        if (m_eDest == Destination.DEST_XL && m_eForm != Form.EXTRA_TINY) {
        	m_xXlsWriter.setValue("DHALF1", Integer.toString(iHalf1Total));
        	m_xXlsWriter.setValue("DHALF2", Integer.toString(iHalf2Total));
        	m_xXlsWriter.setValue("HHALF1", isTimeValue ? timeToHoursStr(lHalf1Total) : String.valueOf(lHalf1Total));
        	m_xXlsWriter.setValue("HHALF2", isTimeValue ? timeToHoursStr(lHalf2Total) : String.valueOf(lHalf2Total));
        }
        
        // Sent to both destinations; Onec ignores them if no employee row is open.
        repSetDaysTotal(iTotal);
        repSetHoursTotal(isTimeValue ? timeToHours(lTotal) : lTotal, isTimeValue);
    }
    
    /**
     * Converts milliseconds to hours by dividing by 3,600,000; for example 27,000,000 ms gives
     * 7.5.
     */
    protected final double timeToHours(long lTime) {
    	return lTime / 3.6E06;
    }
    
    /**
     * Used only for the half-month cells; the pattern depends on the configuration flag read into
     * FORMAT.
     */
    protected final String timeToHoursStr(long lTime) {
    	return String.format(FORMAT, timeToHours(lTime));
    }
    
    /**
     * For the spreadsheet this writes the single HEAD row; for DEST_1C it creates the Onec
     * document, and a failure is logged and rethrown so the run stops before any employee is
     * processed.
     */
    protected void repBegin() throws ReportingException
    {
        switch (m_eDest)
        {
            case DEST_XL:
            	// Видимость колонок заголовков для доп. параметров:
            	for (int iSideParamIndex = 1; iSideParamIndex <= 5; ++iSideParamIndex) {
            		// Visibility follows the count of configured side-parameter indices. Example:
            		// with two configured, SIDE1 and SIDE2 are shown and SIDE3 to SIDE5 are
            		// hidden; more than five are never shown.
            		m_xXlsWriter.setColumnState("SIDE" + iSideParamIndex, iSideParamIndex <= ParamsHolder.get().getSideParamsIdx().size()); //$NON-NLS-1$
            	}
	
        		m_xXlsWriter.beginRow("HEAD"); //$NON-NLS-1$
                m_xXlsWriter.setValue("CREATIONDATE", Common.dateToStrNoTime(new Date())); //$NON-NLS-1$
                // The period shown starts one day after m_xDateBeg, matching the day that
                // dumpEmpPresence reports first.
                m_xXlsWriter.setValue("FROMDATE", Common.dateToStrNoTime(Common.addDaysToDate(m_xDateBeg, 1))); //$NON-NLS-1$
                m_xXlsWriter.setValue("TILLDATE", Common.dateToStrNoTime(m_xDateEnd)); //$NON-NLS-1$
                
                boolean isTimeValue = !(m_xDayParser instanceof PassCountDayParser);
            	m_xXlsWriter.setValue("VALUENAME", isTimeValue ? 
            			Common.getStr("ReportTemplate.t13.hours") : 
            				Common.getStr("ReportTemplate.t13.passes")); //$NON-NLS-1$
            	
            	// LLLL is the stand-alone month name in the report locale, so the cell reads as a
            	// day followed by the month name.
            	SimpleDateFormat dateFormat = new SimpleDateFormat("d LLLL", Common.getLocale());
            	String s = dateFormat.format(m_xDateEnd);
            	m_xXlsWriter.setValue("OKUD_TILLDAY", s);
            	
            	dateFormat = new SimpleDateFormat("yy", Common.getLocale());
            	s = dateFormat.format(m_xDateEnd);
            	m_xXlsWriter.setValue("OKUD_TILLYY", s);
            	
            	// Колонки доп. параметров:
            	SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            	int iSideParamIdxIndex = 1;
            	// Indices that resolve to no side parameter are skipped without using a column, so
            	// the names fill SIDE1, SIDE2 and onward with no gaps; fillSideParams numbers the
            	// columns the same way.
            	for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
            		SideParamType xSP = xMng.getSideParam(iSideParamIdx);
            		if (xSP == null) {
                    	continue;
                    }
            		
            		m_xXlsWriter.setValue("SIDE" + iSideParamIdxIndex, xSP.getName());
            		++iSideParamIdxIndex;
            	}
                
                m_xXlsWriter.endRow();
                break;
                
            case DEST_1C:
                // Создаем документ:
                try {
                    onec.beginReport(Common.addDaysToDate(m_xDateBeg, 1), m_xDateEnd);
                } catch (ReportingException e) {
                	if (m_xOutputStreamExternal == null) {
                		addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
                        setTextFieldVisible(true);
                        setCloseAfterCompletion(false);
                        setProgressValue(100.0);
                	}
                	throw e;
                }
                
                break;
        }
    }
    

    /**
     * True from a successful repEmpBegin until repEmpEnd; every DEST_1C write checks it, so an
     * employee Onec could not find gets no hours, marks or totals.
     */
    protected boolean empRowInProgress = false;

    /**
     * Returns false only when Onec cannot find the employee; the row is then not opened, and the
     * run continues with the next employee.
     */
    protected boolean repEmpBegin(EmployeeData xData, int iCount) throws ReportingException
    {
        switch (m_eDest)
        {
            case DEST_XL:
        		m_xXlsWriter.beginRow("ROW"); //$NON-NLS-1$
        		// N and POS are skipped only in EXTRA_TINY, and only that form writes DEP.
        		if (m_eForm != Form.EXTRA_TINY) {
	    	        m_xXlsWriter.setValue("N", Integer.toString(iCount)); //$NON-NLS-1$
	    	        m_xXlsWriter.setValue("POS", xData.m_sPos); //$NON-NLS-1$
        		}
        		if (m_eForm == Form.EXTRA_TINY) {
	    	        m_xXlsWriter.setValue("DEP", xData.m_sDep); //$NON-NLS-1$
        		}
    	        m_xXlsWriter.setValue("FIO", m_bShortFIO ? Common.shortFIO(xData.m_sName) : xData.m_sName); //$NON-NLS-1$
    	        m_xXlsWriter.setValue("TNUM", xData.m_sNumber); //$NON-NLS-1$
    	        // Side parameters are read from the database for each employee row.
    	        fillSideParams(xData.m_iId);
                empRowInProgress = true;
        		break;
        		
            case DEST_1C:
            	// Устанавливаем значения "шапки":
                try {
                    onec.beginEmp(xData.m_sNumber, xData.m_sName);
                } catch (EmpNotFoundReportingException e) {
                	if (m_xOutputStreamExternal == null) {
	            		addLogLine(Common.getStr("T13Report.FailedToFindEmp") + " " + xData.m_sName + "(" + xData.m_sNumber + ")"); //$NON-NLS-1$
	                    setTextFieldVisible(true);
	                    setCloseAfterCompletion(false);
	                    setProgressValue(100.0);
                	}
                	// In silent mode the missing employee is skipped without any message.
                	return false;
                } catch (ReportingException e) {
                	if (m_xOutputStreamExternal == null) {
	            		addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
	                    setTextFieldVisible(true);
	                    setCloseAfterCompletion(false);
	                    setProgressValue(100.0);
                	}
                    throw e;
                }
                empRowInProgress = true;
                break;
        }
        
        return true;
    }
    
    /**
     * Writes one SIDE cell per resolvable configured side parameter, through a single pooled
     * connection that is released in finally on every path. Any exception other than a bad number
     * stops the remaining columns for this employee and shows an error dialog.
     */
    private void fillSideParams(int iEmpID) {
    	int iSideParamNumber = 1;
    	
    	SqlConnection xSqlConnection = null;
        try {
        	SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            xSqlConnection = SqlPool.alloc();
	    	for (int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
	    		
	    		SideParamType xSP = xMng.getSideParam(iSideParamIdx);
	        	if (xSP == null) {
	            	continue;
	            }
	        	
	        	// A boolean value stored as "0" is shown as the localized no; any other stored
	        	// value is shown as yes.
	        	if (xSP.getType() == SideParamType.Type.BOOL) {
	        		m_xXlsWriter.setValue("SIDE" + iSideParamNumber, SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, iEmpID, iSideParamIdx).equals("0") ? Common.getStr("common.no") : Common.getStr("common.yes")); //$NON-NLS-1$
	        	}
	        	else if (xSP.getType() == SideParamType.Type.REF_TO_DEP) {
	        		try {
	        			// The stored value is parsed as a personnel id, and the name is written
	        			// only if that item exists and is not an employee; otherwise the cell is
	        			// left unset.
	        			PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(Integer.valueOf(SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, iEmpID, iSideParamIdx)));
	        			
	        			if (xPDI != null && !xPDI.isEmp()) {
	        				m_xXlsWriter.setValue("SIDE" + iSideParamNumber, xPDI.getName());
	        			}
	        		} catch (NumberFormatException xNFE) {
	        			// A non-numeric value is logged and its column left unset, but the column
	        			// counter still advances so later parameters stay aligned with the header.
	        			Common.logException(xNFE);
	        		}
	        	}
	        	else {
	        		m_xXlsWriter.setValue("SIDE" + iSideParamNumber, SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, iEmpID, iSideParamIdx)); //$NON-NLS-1$
	        	}
	    		
	    		// Advances only for resolved parameters, matching the numbering of the header
	    		// names in repBegin.
	    		++iSideParamNumber;
	    	}
    	} catch (Exception x) {
    		Common.logException(x);
    		x.printStackTrace();
    		// Earlier side-parameter cells already written for this row are kept.
    		Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
    		return;
        } finally {
        	SqlPool.release(xSqlConnection);
        	xSqlConnection = null;
        }
    }
    
    /**
     * The spreadsheet row is always closed, while the Onec employee is closed only if repEmpBegin
     * opened it.
     */
    protected void repEmpEnd() throws ReportingException
    {
        switch (m_eDest)
        {
            case DEST_XL:
                m_xXlsWriter.endRow();
                empRowInProgress = false;
                break;
                
            case DEST_1C:
            	if (empRowInProgress) {
            		try {
	                    onec.endEmp();
	                } catch (ReportingException e) {
	                	if (m_xOutputStreamExternal == null) {
		            		addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
		                    setTextFieldVisible(true);
		                    setCloseAfterCompletion(false);
		                    setProgressValue(100.0);
	                	}
	                    throw e;
	                }
	                empRowInProgress = false;
                }
        }
    }
 
    /**
     * When the global MISC_T13ROUND30M is positive, time values are rounded to the nearest half
     * hour; pass counts are never rounded and are written without a fraction.
     */
    protected void repSetHours(int iDayOfMonth, double dValue, boolean isTimeValue) throws ReportingException {
    	 // Округляем до ближайшей 0.5:
        if (Globals.get().getInt("MISC_T13ROUND30M") > 0 && isTimeValue) { //$NON-NLS-1$
        	// Adds a quarter and truncates to whole halves. Example: 7.8 becomes 8.05 / 0.5 =
        	// 16.1, then 16 * 0.5 = 8.0; 7.7 becomes 15.9, then 15 * 0.5 = 7.5.
        	dValue = (((int)((dValue + 0.25)/0.5))*0.5);
        }
    
        switch (m_eDest)
        {
            case DEST_XL:
                m_xXlsWriter.setValue("B" + iDayOfMonth, isTimeValue ? String.format(FORMAT, dValue) : String.valueOf((long)dValue)); //$NON-NLS-1$
                break;
                
            case DEST_1C:
            	if (empRowInProgress) {
            		// Optional second rounding, to one decimal, only for Onec. Example: 7.46
            		// becomes (7.51 / 0.1) = 75.1, then 75 * 0.1 = 7.5.
            		if(Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")) { //$NON-NLS-1$
            	        	dValue = (((int)((dValue + 0.05)/0.1))*0.1);
            	    	}
            		try {
	                    onec.setHours(iDayOfMonth, dValue);
	                } catch (ReportingException e) {
	                	if (m_xOutputStreamExternal == null) {
		            		addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
		                    setTextFieldVisible(true);
		                    setCloseAfterCompletion(false);
		                    setProgressValue(100.0);
	                	}
	                	throw e;
	                }
            	}
                break;
        }
    }

    /**
     * OD items win over eHoursType: when any are given, the mark is the distinct codes of their
     * known types, in list order, and eHoursType is ignored.
     */
    protected void repSetMark(int iDayOfMonth, HoursType eHoursType, Vector<ODItem> odItems) throws ReportingException {
    	Vector<String> codes = new Vector<String>();
    	// OD items whose type id is unknown add no code, so a list holding only such items gives
    	// an empty mark.
    	if (odItems != null && odItems.size() > 0) {
    		for (ODItem item : odItems) {
    			ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
    			if (type != null) {
    				String code = type.getCode();
    				if (!codes.contains(code)) {
						codes.add(code);
					}
    			}
			}
    	} else if (eHoursType != null) {
    		// Without OD items the code comes from a localized string whose key depends on the
    		// destination and the HoursType name; a null eHoursType leaves the list empty.
    		if (m_eDest == Destination.DEST_XL) {
        		codes.add(Common.getStr("report.t13.HoursType.Xls." + eHoursType.name())); //$NON-NLS-1$
        	}
        	if (m_eDest == Destination.DEST_1C) {
        		codes.add(Common.getStr("report.t13.HoursType.Onec." + eHoursType.name())); //$NON-NLS-1$
        	}
    	}
    	
    	// Codes are concatenated without a separator into the day's A cell, which EXTRA_TINY does
    	// not have.
    	if (m_eDest == Destination.DEST_XL && m_eForm != Form.EXTRA_TINY) {
    		StringBuilder sb = new StringBuilder();
    		for (String c : codes) {
    			sb.append(c);
    		}
    		m_xXlsWriter.setValue("A" + iDayOfMonth, sb.toString()); //$NON-NLS-1$
    	}
    	
    	// Onec receives the list itself, even when it is empty.
    	if (m_eDest == Destination.DEST_1C && empRowInProgress) {
    		try {
	            onec.setHoursType(iDayOfMonth, codes);
	        } catch (ReportingException e) {
	        	if (m_xOutputStreamExternal == null) {
	        		addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
	                setTextFieldVisible(true);
	                setCloseAfterCompletion(false);
	                setProgressValue(100.0);
		    	}
	        	throw e;
	        }
    	}
    }

    /**
     * Only the spreadsheet shows X for days outside the period; Onec gets nothing for them.
     */
    protected void repSetHoursEmpty(int iDayOfMonth) throws ReportingException
    {
        switch (m_eDest)
        {
            case DEST_XL:
                m_xXlsWriter.setValue("B" + iDayOfMonth, "X"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
        }
    }

    /**
     * EXTRA_TINY has no mark cells, so nothing is written for it.
     */
    protected void repSetMarkEmpty(int iDayOfMonth) throws ReportingException
    {
        switch (m_eDest)
        {
            case DEST_XL:
            	if (m_eForm != Form.EXTRA_TINY) {
            		m_xXlsWriter.setValue("A" + iDayOfMonth, "X"); //$NON-NLS-1$ //$NON-NLS-2$
            	}
                break;
        }
    }

    /**
     * The value is the number of days with a nonzero value, not the number of days in the period.
     */
    protected void repSetDaysTotal(int iValue) throws ReportingException
    {
        switch (m_eDest)
        {
            case DEST_XL:
                if (m_eForm != Form.EXTRA_TINY) {
                	m_xXlsWriter.setValue("DTOTAL", Integer.toString(iValue)); //$NON-NLS-1$
        		}
                break;
                
            case DEST_1C:
            	if (empRowInProgress) {
            		try {
	                    onec.setTotalDays(iValue);
	                } catch (ReportingException e) {
	                	if (m_xOutputStreamExternal == null) {
		            		addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
		                    setTextFieldVisible(true);
		                    setCloseAfterCompletion(false);
		                    setProgressValue(100.0);
	                	}
	                    throw e;
	                }
	            }
        }
    }

    /**
     * The hours total is not rounded to half hours as daily values are; for Onec it gets only the
     * optional one-decimal rounding.
     */
    protected void repSetHoursTotal(double dValue, boolean isTimeValue) throws ReportingException
    {
        switch (m_eDest)
        {
            case DEST_XL:
                m_xXlsWriter.setValue("HTOTAL", isTimeValue ? String.format(FORMAT, dValue) : String.valueOf((long)dValue)); //$NON-NLS-1$ //$NON-NLS-2$
                break;
                
            case DEST_1C:
            	if (empRowInProgress) {
            		if(Configuration.get().getValueBoolean("T13Reporter.Onec.OneFracDigit")) { //$NON-NLS-1$
            	        	dValue = (((int)((dValue + 0.05)/0.1))*0.1);
            	    	}
            		try {
	                    onec.setTotalHours(dValue);
	                } catch (ReportingException e) {
	                	if (m_xOutputStreamExternal == null) {
		            		addLogLine(Common.getStr("T13Report.errorCreatingDoc") + " " + e);
		                    setTextFieldVisible(true);
		                    setCloseAfterCompletion(false);
		                    setProgressValue(100.0);
	                	}
	                    throw e;
	                }
            	}
        }
    }
    
	/**
	 * Takes effect only if set before generateReport, which picks the template from it.
	 */
	public void setForm(Form eForm) {
		this.m_eForm = eForm;
	}

	/**
	 * The parser's class decides, in dumpEmpPresence, whether values are times or counts and
	 * whether day rules and OD are consulted.
	 */
	public void setDayParser(DayParser xDayParser) {
		m_xDayParser = xDayParser;
	}
    
	/**
     * Оставляет в списке только ОД с наивысшим (наименьшим по значению) приоритетом.
     */
    private static void filterOdByPriority(Vector<ODItem> items) {
    	// Предпочтительный:
    	int topPriority = -1;
    	// First pass: finds the smallest priority among items of known type; -1 means no known
    	// type was seen.
    	for (int i = items.size()-1; i >= 0; --i) {
			ODItem item = items.get(i);
			ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
			if (type != null) {
				int priority = type.getPriority();
				if (topPriority == -1 || topPriority > priority) {
					topPriority = priority;
				}
			}
		}
    	
    	// Second pass, run backwards so removals do not shift unvisited indices; items with an
    	// unknown type and every item tied at the top priority are kept.
    	for (int i = items.size()-1; i >= 0; --i) {
			ODItem item = items.get(i);
			ODType type = ODTypesManager.get().getODTypeById(item.getTypeId());
			if (type != null) {
				int priority = type.getPriority();
				if (priority > topPriority) {
					items.removeElementAt(i);
				}
			}
		}
    }

    /**
     * Returns the work ranges of the day after breaks are cut out. dumpEmpPresence uses it only to
     * test for emptiness, so the exact bounds matter only if another caller relies on them.
     */
    protected ArrayList<LongRange> dayRuleToWorkTimeRanges(DayRule xDayRule, long lCurDay, boolean allDayWorktime) {
        ArrayList<LongRange> result = new ArrayList<LongRange>();
        
        // Used for the worktime-without-dinner parser: the whole day, minute 0 through minute
        // 1439, counts as work time before breaks are removed.
        if (allDayWorktime) {
        	LongRange lr = new LongRange();
            lr.l1 = dayTimeToLong(0, lCurDay, false);
            lr.l2 = dayTimeToLong(1439, lCurDay, true);
            result.add(lr);
        } else {
	        // Границы рабочих периодов, по возрастанию:
	        for (DayTimeRange range : xDayRule.getWorkArray())
	        {
	            LongRange lr = new LongRange();
	            lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
	            lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);
	            result.add(lr);
	        }
        }
  
        // Перерывы:
        ArrayList<LongRange> breaks = new ArrayList<LongRange>();
        // Breaks are converted with the same day offset, so they can be compared directly with the
        // work ranges.
        for (DayTimeRange range : xDayRule.getBreakArray())
        {
        	LongRange lr = new LongRange();
            lr.l1 = dayTimeToLong(range.get1().get(), lCurDay, false);
            lr.l2 = dayTimeToLong(range.get2().get(), lCurDay, true);
            
            breaks.add(lr);
        }
        
        // Each break is applied to the result of the previous ones, and the list is walked
        // backwards so that removing index i or inserting at i + 1 leaves the lower indices still
        // to be visited unchanged.
        for (LongRange exclude : breaks) {
        	jexclude:
        	for (int i = result.size() - 1; i >= 0; i--) {
        		LongRange source = result.get(i);
				// Half-open overlap test: a break that only touches a range's end does not change
				// it.
				if (exclude.l2 > source.l1 && exclude.l1 < source.l2) {
					// The break covers the whole range, so the range is dropped.
					if (exclude.l1 <= source.l1 && exclude.l2 >= source.l2) {
						result.remove(i);
						continue jexclude;
					} else if (exclude.l1 <= source.l1 && exclude.l2 < source.l2){
						// The break covers the start of the range, so the range now starts where
						// the break ends.
						source.l1 = exclude.l2;
					} else if (exclude.l1 > source.l1 && exclude.l2 >= source.l2){
						// The break covers the end of the range, so the range now ends where the
						// break starts.
						source.l2 = exclude.l1;
					} else if (exclude.l1 > source.l1 && exclude.l2 < source.l2){
				    	// The break lies strictly inside the range and splits it. Example: work
				    	// 540–1080 with break 780–840 gives 540–780 here and 840–1080 inserted
				    	// right after it.
				    	LongRange lr = new LongRange();
				        lr.l1 = exclude.l2;
				        lr.l2 = source.l2;
				        source.l2 = exclude.l1;
				        result.add(i + 1, lr);
					} else {
						String s = "ERROR: source.l1=" + source.l1 + ", source.l2=" + source.l2 + "exclude.l1=" + exclude.l1 + ", exclude.l2=" + exclude.l2;
						com.zennenia.tc.Common.log(s);
						com.zennenia.tc.Common.fatalErrorNoOwner(s);
					}
				}
			}
		}
        
        
        return result;
    }
	
	
	/**
	 * Defaults to the full template when setForm is never called.
	 */
	protected T13ReporterNew.Form m_eForm = T13ReporterNew.Form.FULL;
}
