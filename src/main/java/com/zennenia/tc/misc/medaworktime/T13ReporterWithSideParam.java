/*
 * Produces a monthly timesheet for each employee, either as rows of an XL template or as a
 * document in an Onec backend. generateReport parses the presence logs for the date range, opens
 * the chosen destination, calls dumpReport, and then closes the XL writer followed by the Onec
 * document. dumpReport walks the employees sorted by department. For each one, dumpEmpPresence
 * reads a side parameter that picks a TimeCountMode, walks that employee's presence intervals day
 * by day across the month of dateBeg, and sends hours, marks and totals through the rep* methods.
 * Those methods switch on dest, and the shared flag empRowInProgress keeps Onec calls inside an
 * employee that has been begun.
 */
package com.zennenia.tc.misc.medaworktime;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.AbnormalSituation;
import com.zennenia.tc.reports.fw.DoubleMark;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;
import com.zennenia.tc.reports.fw.EmpPresenceTime;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.onec.EmpNotFoundReportingException;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.onec.OnecFactory;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;

public class T13ReporterWithSideParam extends Reporter {  
	/**
	 * How a day's worked time is counted; dumpEmpPresence picks it for each employee from side
	 * parameter 0.
	 */
	public enum TimeCountMode {
		BY_FACT,
		BY_FACT_EXCEPT_BREAK,
		BY_SCHEDULE,
		BY_COMMING
	}
	
    public T13ReporterWithSideParam() {
        super(true,true);
        setTextFieldVisible(true);
    }

    @Override
    protected void generateReport() throws ReportingException,XlReportWriter.EndRequest {
        // Restricts log parsing to the selected personnel; this has to happen before
        // parseLogsForDateRange below reads the logs.
        dbLogParser.setFetchEmpId0(false);
        dbLogParser.setFetchEmpIdSet(personalSelection);

        // Only available employees of type EMP are reported, ordered by name here; dumpReport
        // later reorders them by department name.
        empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");        
        if (parseLogsForDateRange()) {

            if (dest==Destination.DEST_1C) {
                addLogLine(Common.getStr("T13Report.starting1C"));

                // If no server is chosen in the session, or the Onec connection fails, the method
                // returns without dumping or ending the report. A non-numeric ID makes parseInt
                // throw NumberFormatException.
                String selectedServerStr = Session.getParam("ReportsTab.1CserverID");
                if (selectedServerStr == null) return;
                int selectedServer = Integer.parseInt(selectedServerStr);
                onec=openOnec(selectedServer);
                if (onec==null) return;
            } else {
                addLogLine(Common.getStr("T13Report.savingXls"));
                // Each Form value selects its own template name, and all four values are covered,
                // so beginReport always runs on this branch.
                if (form==Form.FULL)
                    beginReport(dest,"t13");
                else if (form==Form.TINY)
                    beginReport(dest,"t13tiny");
                else if (form==Form.EXTRA_TINY)
                    beginReport(dest,"t13extratiny");
                else if (form==Form.OKUD)
                    beginReport(dest, "t0504421");
            }

            dumpReport();

            endReport();
            // onec is non-null only for the Onec destination; its document is ended after the XL
            // writer and the field is then cleared.
            if (onec!=null) {
                addLogLine(Common.getStr("T13Report.closing1C"));
                onec.endReport();
                onec=null;
            }
            openReport();
            addLogLine(Common.getStr("T13Report.done"));
        } else {
            // When log parsing fails, the report is still ended, but nothing is dumped or opened.
            endReport();
        }
    }

    /**
     * Creates an Onec instance from the factory's default choice. On an exception or a null result
     * it logs the reason, keeps the window open with the log visible and sets progress to 100; in
     * both cases the caller gets null.
     */
    private Onec openOnec() {
        Onec r=null;
        try {
            r = OnecFactory.createInstance();
        } catch (Exception e) {
             addLogLine(Common.getStr("T13Report.errorStartingOnec")+" "+e);
             setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
             return null;
        }
        
        if (r==null) {
           addLogLine(Common.getStr("T13Report.failedToFindOnec"));
           setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
        }
        return r;
    }
    
    /**
     * Same as openOnec() but asks the factory for the server with the given ID, which
     * generateReport reads from the session.
     */
    private Onec openOnec(int id) {
        Onec r=null;
        try {
            r = OnecFactory.createInstance(id);
        } catch (Exception e) {
             addLogLine(Common.getStr("T13Report.errorStartingOnec")+" "+e);
             setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
             return null;
        }

        if (r==null) {
           addLogLine(Common.getStr("T13Report.failedToFindOnec"));
           setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
        }
        return r;
    }    

    //----- REPORT DUMP -------//

    protected void dumpReport() throws ReportingException,XlReportWriter.EndRequest {
        // Sorting by department keeps each department's employees together, so the title row below
        // is written once per department instead of again each time the name changes back.
        sortEmpListByDepName();

        repBegin();

        Iterator<PersonalDataItem> xEmpIter=empSortedData.iterator();
        // Row number written into the N column; it grows for every employee, including those the
        // Onec backend could not find.
        int iCount=1;
        PersonalDataItem xData;
        // Reset so that the first employee always gets a department title row.
        lastWrittenDepName = null;
        while (xEmpIter.hasNext() && !toBeTerminated()) {
        	
            xData=xEmpIter.next();
            if (showDepTitles) {
            	String curDep;
            	{
            		curDep=personalRepo.get(xData.parentId).name;
            		// A missing department name is written as an empty title and compared as "".
            		if (curDep==null) curDep="";
            	}
            	if ((lastWrittenDepName==null)||(!lastWrittenDepName.equals(curDep))) {
	            	xlWriter.beginRow("DEPTITLE");
	            	xlWriter.setValue("DEP",curDep);
	            	xlWriter.endRow();
	            	lastWrittenDepName=curDep;
            	}
            }
            
            // repEmpBegin must come before the per-day values, since Onec values are sent only
            // while empRowInProgress is set.
            repEmpBegin(xData,iCount);

            dumpEmpPresence(xData.id);

            repEmpEnd();
            iCount++;
        }

        repEnd();
    }

    protected void dumpEmpPresence(int iEmp) throws ReportingException { 
    	java.sql.ResultSet xSqlRes=null;
    	SqlConnection xSqlConnection=null;
    	try {
	    	xSqlConnection=SqlPool.alloc();
	    	// Side parameter 0 of an employee holds the name of the counting mode as bytes.
	    	String query="SELECT VALUE AS SIDEPARAM0 FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=? AND PARAM_IDX=0";
	    	xSqlRes=xSqlConnection.query(query,iEmp);
	    		    	
	    	if (xSqlRes.next()) {
	    		String sMode=Common.bytesToStr(xSqlRes.getBytes("SIDEPARAM0"));
	    		// A null value, BY_FACT, FIRST_TO_LAST and any unknown name all count by fact, and
	    		// BY_EXCEPT_BREAK maps to BY_FACT_EXCEPT_BREAK. On an SQLException nothing is
	    		// assigned, so timeCountMode keeps the value left by the previous employee, or
	    		// null for the first.
	    		if (sMode==null) 
	    			timeCountMode=TimeCountMode.BY_FACT;
	    		else if (sMode.equals(EnumForMedaWorkTime.Mode.BY_FACT.toString())) 
	    			timeCountMode=TimeCountMode.BY_FACT;
	    		else if (sMode.equals(EnumForMedaWorkTime.Mode.BY_EXCEPT_BREAK.toString())) 
	    			timeCountMode=TimeCountMode.BY_FACT_EXCEPT_BREAK;
	    		else if (sMode.equals(EnumForMedaWorkTime.Mode.FIRST_TO_LAST.toString())) 
	    			timeCountMode=TimeCountMode.BY_FACT;
	    		else if (sMode.equals(EnumForMedaWorkTime.Mode.BY_SCHEDULE.toString())) 
	    			timeCountMode=TimeCountMode.BY_SCHEDULE;
	    		else if (sMode.equals(EnumForMedaWorkTime.Mode.BY_COMMING.toString())) 
	    			timeCountMode=TimeCountMode.BY_COMMING;
	    		else
	    			timeCountMode=TimeCountMode.BY_FACT;
	    	} else {
	    		// По-умолчанию
	    		((EmpPresenceManager3) presenceManager).setMode(EmpPresenceManager3.Mode.PERIM);
	    		// The presence manager is switched to PERIM mode only when the employee has no row
	    		// at all. The cast means any manager other than an EmpPresenceManager3 throws
	    		// ClassCastException here.
	    		timeCountMode=TimeCountMode.BY_FACT;
	    	} 
    	} catch(SQLException xE) {
    		xE.printStackTrace();
    	} finally {
    		SqlPool.release(xSqlConnection);
    	}
    	    	    	    	 
        EmpPresenceRecord xRecord=presenceManager.getRecord(iEmp);
        EmpPresenceTime xInterval=null;
        Iterator<EmpPresenceTime> xTimeIter=null;
        // Without a record, no interval is read and every day in range gets zero hours.
        if (xRecord!=null)
        	xTimeIter=xRecord.intervals.iterator();
          
        int iFirstDay=0,iLastDay=0,iCurDay=1,iMonth=0;
        long lCurDay=0;
        GregorianCalendar xCal=Common.createCalendar();
        // dateEnd is exclusive, so the day before it gives the last reported day number. Example:
        // dateBeg Mar 10 and dateEnd Mar 21 give iFirstDay 10 and iLastDay 20, so days 1–9 and
        // 21–31 get X.
        xCal.setTime(Common.addDaysToDate(dateEnd,-1));
        iLastDay=xCal.get(Calendar.DAY_OF_MONTH);
        xCal.setTime(dateBeg);
        iFirstDay=xCal.get(Calendar.DAY_OF_MONTH);
        iMonth=xCal.get(Calendar.MONTH);
        // The walk starts at day 1 of dateBeg's month, keeping dateBeg's time of day in lCurDay,
        // so every day of the month gets a cell.
        xCal.set(Calendar.DAY_OF_MONTH,1);
        lCurDay=xCal.getTime().getTime();

        long lHalf1Total=0,lHalf2Total=0,lTotal=0;
        int iHalf1Total=0,iHalf2Total=0,iTotal=0;
        
        // Days are compared with iFirstDay and iLastDay only by their number, and only the month
        // of dateBeg is walked.
        while(xCal.get(Calendar.MONTH)==iMonth) {
       		Date xDay=xCal.getTime();
        	DayRule xDayRule=null;
        	LongRange xRange1=null,xRange2=null;
        	long lWrkTime=0;
        	int iSitCount=0;

        	// Both schedule-based modes turn that date's day rule into up to two ranges, and
        	// worked time is then clipped to them. A day without a rule falls back to the full
        	// interval length.
        	if (timeCountMode==TimeCountMode.BY_FACT_EXCEPT_BREAK) {
        		xDayRule=findApplDayRule(iEmp, xDay);
        		if (xDayRule!=null) {
        			TwoLongRanges xLongRanges=dayRuleToAllDayExceptBreakRanges(xDayRule, lCurDay);
        			xRange1=xLongRanges.r1;
        			xRange2=xLongRanges.r2;
        		}
        	} else if( timeCountMode==TimeCountMode.BY_SCHEDULE) {
            	xDayRule=findApplDayRule(iEmp, xDay);
            	if (xDayRule!=null) {
            		TwoLongRanges xLongRanges=dayRuleToLongRanges(xDayRule,lCurDay);
            		xRange1=xLongRanges.r1;
            		xRange2=xLongRanges.r2;
            	}
            }
            
            if ((iCurDay>=iFirstDay)&&(iCurDay<=iLastDay)) {
            	                
                // xInterval carries over between days: an interval that starts on a later day is
                // kept for that day, one that ended by this day's start is dropped, and an
                // overlapping one is consumed here. An interval that crosses midnight is therefore
                // counted only on the first day it overlaps; by fact, its whole length goes to
                // that day.
                while (xRecord != null) {
                	if (xInterval==null) {
                		if (xTimeIter.hasNext()) 
                			xInterval=xTimeIter.next();
                		else
                			break;
                	}
                    if (xInterval.beg>=Common.addDaysToDate(new Date(lCurDay),1).getTime()) break; // Интервал относится к следуюшему дню
                    if (xInterval.end<=lCurDay) {
                    	xInterval=null;
                    	continue; // Интервал относится к предыдущему дню
                    }
                    // Each interval adds its abnormal situations to the day's count. That is one
                    // if double marks fall on both sides of the interval; otherwise it is one per
                    // lost mark plus, for each double mark, its number of dates minus one.
                    // Example: a begin double mark with 3 dates and a lost end mark give 3.
                    if ((includeTechDetails)&&(dest!=Destination.DEST_1C)) {
                    	if (checkIfDoubleMarksSurround(xInterval)) 
                    		iSitCount++;
                    	else {
		                    if (xInterval.sitBeg!=null)
		                    	switch(xInterval.sitBeg.getType()) {
		                    	case LOST_MARK:iSitCount++;break;
		                    	case DOUBLE_MARK:iSitCount+=((DoubleMark)xInterval.sitBeg).getDates().size()-1;break;
		                    	} 	
		                    if (xInterval.sitEnd!=null)
		                    	switch(xInterval.sitEnd.getType()) {
		                    	case LOST_MARK:iSitCount++;break;
		                    	case DOUBLE_MARK: iSitCount+=((DoubleMark)xInterval.sitEnd).getDates().size()-1;break;
		                    	}
                    	}
                    }
                    
                    // Counting by coming ignores interval lengths: the first interval present on a
                    // day sets the day's time to side parameter 1, read as minutes, and ends that
                    // day's loop. Example: 480 minutes give 480·60·1000 = 28,800,000 ms, shown as
                    // 8.0 hours. Later intervals of the same day are skipped on the next day
                    // unless they reach into it.
                    if (timeCountMode==TimeCountMode.BY_COMMING) {
                    	xSqlConnection=SqlPool.alloc();
                    	try {
                		   	String query="SELECT VALUE AS SIDEPARAM1 FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID= ? AND PARAM_IDX=1";
                		   	xSqlRes=xSqlConnection.query(query,iEmp);
                		    	
                		   	if (xSqlRes.next()) {
                		   		String sWrkTime=Common.bytesToStr(xSqlRes.getBytes("SIDEPARAM1"));
                		    	if (sWrkTime != null) {	
                		    		lWrkTime = Common.strToTime(sWrkTime, false);
                		    		lWrkTime = lWrkTime * 1000 * 60; // переводим минуты в мсек.
                		    		System.out.println("<<<lWrkTime: " + lWrkTime);
                		    	} else {
                		    		// По-умолчанию
                		    		lWrkTime = 0;
                		    	}
                		   	} else {
                		   		lWrkTime = 0;
                		   	} 
	                	} catch (SQLException xE) {
	                		xE.printStackTrace();
	                	} finally {
	                		SqlPool.release(xSqlConnection);
	                	}                  	
                    	xInterval=null;
        				break;
                    } else if (timeCountMode==TimeCountMode.BY_FACT||xDayRule==null) {
                    	// The schedule modes also land here when the day has no rule.
                    	lWrkTime+=xInterval.end-xInterval.beg;
                    } else {
                    	// Only the parts of the interval inside the scheduled ranges count.
                    	if (xRange1!=null)
                    		lWrkTime+=intervalXlongRange(xInterval,xRange1);
                    	if (xRange2!=null)
                    		lWrkTime+=intervalXlongRange(xInterval,xRange2);
                    }
                    xInterval=null;
                }
                
                repSetHours(iCurDay,timeToHours(lWrkTime));
                
                // Days 1–15 form the first half of the month and day 16 onward the second. A day
                // counts toward its half and toward the total only when its time is non-zero.
                if (iCurDay<16) {
                	lHalf1Total+=lWrkTime;
                	if (lWrkTime!=0) iHalf1Total++;
                } else {
                	lHalf2Total+=lWrkTime;
                	if (lWrkTime!=0) iHalf2Total++;
                }
                lTotal+=lWrkTime;
                if (lWrkTime!=0) iTotal++;
                
              	String sMark=null;
                // By fact and by coming, the mark depends only on whether time is non-zero.
                // Otherwise, a missing rule gives "?", a rule without a first range gives the v
                // mark, and zero or non-zero time then gives n or ya.
                if (timeCountMode==TimeCountMode.BY_FACT||timeCountMode==TimeCountMode.BY_COMMING) {
                	if (lWrkTime==0) 
                		sMark=Common.getStr("report.t13.n");
                	else 
                		sMark=Common.getStr("report.t13.ya");
               	} else if (xDayRule==null)
               		sMark="?"; // Плана смены нет
               	else if (xRange1==null)
               		sMark=Common.getStr("report.t13.v");
               	else if (lWrkTime==0)
               		sMark=Common.getStr("report.t13.n");
               	else
               		sMark=Common.getStr("report.t13.ya");
            	
                if ((includeTechDetails)&&(dest!=Destination.DEST_1C)) {
                	// At most three "!" are appended, one per abnormal situation, and only for
                	// non-Onec output with technical details turned on.
                	if (iSitCount>3) iSitCount=3;
                	for(int i=0;i<iSitCount;i++) sMark+="!";
               	}
                repSetMark(iCurDay,sMark);
            } else {
            	// Days outside the reported range get X in both the hour cell and the mark cell.
            	repSetHoursEmpty(iCurDay);
                repSetMarkEmpty(iCurDay);
            }
            
            iCurDay++;
            lCurDay=Common.addDaysToDate(new Date(lCurDay),1).getTime();
            xCal.set(Calendar.DAY_OF_MONTH,iCurDay);
        }
        
        // After the month ends, cells up to day 31 are filled with X, so shorter months leave no
        // blank columns. Example: a February with 28 days fills days 29–31.
        for (;iCurDay<32;iCurDay++) {
           	repSetHoursEmpty(iCurDay);
            repSetMarkEmpty(iCurDay);        	
        }

        // Half-month totals exist only in the XL templates other than EXTRA_TINY.
        if ((dest==Destination.DEST_XL)&&(form!=Form.EXTRA_TINY)) {
        	xlWriter.setValue("DHALF1",Integer.toString(iHalf1Total));
        	xlWriter.setValue("DHALF2",Integer.toString(iHalf2Total));
            xlWriter.setValue("HHALF1",timeToHoursStr(lHalf1Total));
            xlWriter.setValue("HHALF2",timeToHoursStr(lHalf2Total));
        }
        
        repSetDaysTotal(iTotal);
        repSetHoursTotal(timeToHours(lTotal));
    }
    
    /**
     * Converts milliseconds to hours; for example, 5,400,000 ms gives 1.5.
     */
    protected final double timeToHours(long lTime) 
    	{return (double)lTime/3600000;}
    /**
     * Formats with one decimal place in the default locale, so the separator may be a comma.
     */
    protected final String timeToHoursStr(long lTime) 
    	{return String.format("%.1f",timeToHours(lTime));}

    /**
     * The per-day callback is left empty; the daily work is done in dumpEmpPresence.
     */
    @Override
    public void onDayEnd(Date xDate) throws ReportingException {
    }
    
    /**
     * True when the dates of either the begin or the end double mark surround the interval; a true
     * begin check skips the end check by short-circuit.
     */
    protected boolean checkIfDoubleMarksSurround(EmpPresenceTime xInterval) {
    	boolean bResult=false;
    	if ((xInterval.sitBeg!=null)&&(xInterval.sitBeg.getType()==AbnormalSituation.Type.DOUBLE_MARK)) 
    		bResult=bResult||checkIfDatesSurround(xInterval,((DoubleMark)xInterval.sitBeg).getDates());
    	if ((xInterval.sitEnd!=null)&&(xInterval.sitEnd.getType()==AbnormalSituation.Type.DOUBLE_MARK)) 
    		bResult=bResult||checkIfDatesSurround(xInterval,((DoubleMark)xInterval.sitEnd).getDates());
    	return bResult;
    }
  
    /**
     * A date at or before beg counts as before, a date at or after end counts as after, and dates
     * strictly inside are ignored. Example: beg 100 and end 200 with dates 90 and 210 give true;
     * with dates 90 and 95 they give false.
     */
    protected boolean checkIfDatesSurround(EmpPresenceTime xInterval,LinkedList<Long> xDates) {
    	boolean bBefore=false,bAfter=false;
    	Iterator<Long> xIter=xDates.iterator();
    	while(xIter.hasNext()) {
    		long lDate=xIter.next();
    		if (xInterval.beg>=lDate)
    			bBefore=true;
    		else if (xInterval.end<=lDate)
    			bAfter=true;
    	}
    	return (bAfter&&bBefore);
    }
    
    /**
     * Returns the length of the overlap between the interval and [l1, l2], or zero when they do
     * not meet. Example: interval 8:00–17:00 with range 9:00–13:00 gives 4 hours; interval
     * 12:00–14:00 with the same range gives 1 hour.
     */
    protected long intervalXlongRange(EmpPresenceTime xInterval,LongRange xLongRange) {
    	if (xInterval.end<=xLongRange.l1) return 0;
    	if (xInterval.beg>=xLongRange.l2) return 0;
    	if (xInterval.beg<xLongRange.l1)
    		if (xInterval.end>xLongRange.l2)
    			return xLongRange.l2-xLongRange.l1;
    		else
    			return xInterval.end-xLongRange.l1;
    	else 
    		if (xInterval.end>xLongRange.l2)
    			return xLongRange.l2-xInterval.beg;
    		else
    			return xInterval.end-xInterval.beg;
    }
    
    protected void repBegin() throws ReportingException,XlReportWriter.EndRequest {
    	// Destinations other than these two write no header.
    	switch(dest) {
    		case DEST_XL:
	    		xlWriter.beginRow("HEAD");
	    		xlWriter.setValue("CREATIONDATE",Common.dateToStrNoTime(new Date()));
	    		xlWriter.setValue("FROMDATE",Common.dateToStrNoTime(dateBeg));
	    		// TILLDATE shows the last included day, which is one day before the exclusive end.
	    		xlWriter.setValue("TILLDATE",Common.dateToStrNoTime(Common.addDaysToDate(new Date(lDateEnd),-1)));
	            xlWriter.endRow();
	            break;
    		case DEST_1C:
    	        try {
    				// Stepping back one minute and clearing the time gives the start of the last
    				// included day when dateEnd falls on a midnight.
    				Calendar cal=Common.createCalendar();
    				cal.setTime(dateEnd);
    				cal.add(Calendar.MINUTE, -1);
    				cal.set(Calendar.HOUR_OF_DAY, 0);
    				cal.set(Calendar.MINUTE, 0);
    				cal.set(Calendar.SECOND, 0);
    				// Example: a dateEnd of Apr 1 00:00 becomes Mar 31 23:59 and then Mar 31
    				// 00:00.
    				onec.beginReport(dateBeg,cal.getTime());
    			} catch (ReportingException e) {
    				addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
    		        setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
    		        throw e;
    			}
    	}
    }
    
    protected void repEnd() throws ReportingException {
    	switch(dest) {
    	}    	
    }
    
    /**
     * Set by repEmpBegin and cleared by repEmpEnd. The Onec branches send hours, totals and the
     * end of an employee only while it is set, so an employee the backend could not find is
     * skipped.
     */
    protected boolean empRowInProgress=false;
        
    protected boolean repEmpBegin(PersonalDataItem xData,int iCount) throws ReportingException,XlReportWriter.EndRequest {
    	switch(dest) {
    	case DEST_XL:
    		xlWriter.beginRow("ROW");
    		// EXTRA_TINY rows leave out N and TNUM and carry the department name instead.
    		if (form!=Form.EXTRA_TINY) {
	    		xlWriter.setValue("N",Integer.toString(iCount));
	    		xlWriter.setValue("TNUM",xData.number);
    		}
    		// Имя отдела
    		if (form==Form.EXTRA_TINY) {
    			xlWriter.setValue("DEP", personalRepo.get(xData.parentId).name);
    		}
    		if (shortFIO) 
    			xlWriter.setValue("FIO",Common.shortFIO(xData.name));
    		else
    			xlWriter.setValue("FIO",xData.name);
    		empRowInProgress=true;
    		break;
    	case DEST_1C:
            try {
            	onec.beginEmp(xData.number,xData.name);
			} catch (EmpNotFoundReportingException e) {
				addLogLine(Common.getStr("T13Report.FailedToFindEmp")+" "+xData.name+"("+xData.number+")");
		        setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
				return false;
			} catch (ReportingException e) {
				addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
		        setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
		        throw e;
			}
			empRowInProgress=true;
			break; 
    	}
    	return true;
    }
    
    protected void repEmpEnd() throws ReportingException {
    	switch(dest) {
    	case DEST_XL:
    		// The XL row is always closed, whatever repEmpBegin returned.
    		xlWriter.endRow();
    		empRowInProgress=false;
    		break;
    	case DEST_1C:
    		if (empRowInProgress) {
	            try {
					onec.endEmp();
				} catch (ReportingException e) {
					addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
			        setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
			        throw e;
				}
	            empRowInProgress=false;
    		}
			break;
    	}    	
    }
    
    protected void repSetHours(int iDayOfMonth,double dValue) throws ReportingException {
    	switch(dest) {
    	case DEST_XL:
    		// Hours go to columns B1–B31 with one decimal place.
    		xlWriter.setValue("B"+iDayOfMonth,String.format("%.1f",dValue));
    		break;
    	case DEST_1C:
    		if (empRowInProgress) {
		        try {
					onec.setHours(iDayOfMonth, dValue);
				} catch (ReportingException e) {
					addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
			        setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
			        throw e;
				}
    		}
    		break;    	
    	}
    }
    
    /**
     * Marks are written only to XL; the Onec backend receives hours and totals but no marks.
     */
    protected void repSetMark(int iDayOfMonth,String sValue) throws ReportingException {
    	switch(dest) {
    	case DEST_XL:
    		if (form!=Form.EXTRA_TINY) {
    		xlWriter.setValue("A"+iDayOfMonth,sValue);
    		}
    		break;
    	}
    }
    
    protected void repSetHoursEmpty(int iDayOfMonth) throws ReportingException {
    	switch(dest) {
    	case DEST_XL:
    		xlWriter.setValue("B"+iDayOfMonth,"X");
    		break;
    	}
    }
    
    protected void repSetMarkEmpty(int iDayOfMonth) throws ReportingException {
    	switch(dest) {
    	case DEST_XL:
    		if (form!=Form.EXTRA_TINY) {
    		xlWriter.setValue("A"+iDayOfMonth,"X");
    		}
    		break;
    	}
    }
    
    protected void repSetDaysTotal(int iValue) throws ReportingException {
    	switch(dest) {
    	case DEST_XL:
    		if (form!=Form.EXTRA_TINY) {
    		xlWriter.setValue("DTOTAL",Integer.toString(iValue));
    		}
    		break;
    	case DEST_1C:
    		if (empRowInProgress) {
	            try {
					onec.setTotalDays(iValue);
				} catch (ReportingException e) {
					addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
			        setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
			        throw e;
				}
    		}
    		break;  
    	}
    }
    
    protected void repSetHoursTotal(double dValue) throws ReportingException {
    	switch(dest) {
    	case DEST_XL:
    		if (form!=Form.EXTRA_TINY) {
    		xlWriter.setValue("HTOTAL",String.format("%.1f",dValue));
    		}
    		break;
    	case DEST_1C:
    		if (empRowInProgress) {
	            try {
					onec.setTotalHours(dValue);
				} catch (ReportingException e) {
					addLogLine(Common.getStr("T13Report.errorCreatingDoc")+" "+e);
			        setTextFieldVisible(true);setCloseAfterCompletion(false);setProgressValue(100);
			        throw e;
				}
    		}
    		break;    	
    	}
    }

    /**
     * The open Onec document; generateReport sets it for the Onec destination and clears it once
     * its report is ended.
     */
    private Onec onec=null;

    public enum Form {
    	FULL,
    	TINY,
    	EXTRA_TINY,
    	OKUD
    }
    
    public void setForm(Form eForm) 
    	{form=eForm;}
    
    public void setShowDepTitles(boolean bValue) {showDepTitles=bValue;}    
    
    /**
     * When set, dumpReport writes a DEPTITLE row before each new department.
     */
    protected boolean showDepTitles=false;
    /**
     * Department of the last title row written, compared against in dumpReport.
     */
    protected String lastWrittenDepName=null;
    
    /**
     * Mode of the employee being dumped; dumpEmpPresence reassigns it for each employee.
     */
    protected TimeCountMode timeCountMode;
    /**
     * Template used for XL output; FULL unless setForm changes it.
     */
    protected Form form=Form.FULL;
    
}
