/*
 * Computes each employee's time inside the controlled perimeter over a date range and reports it
 * per employee and per top-level department through an AttEventDispatcher. parse borrows a pooled
 * connection, and parseImpl then builds the set of perimeter access points, the ordered map of top
 * departments to employees and an empty event list per employee. A DbLogParser fills those lists
 * with pass events, and each employee's events are paired IN to OUT within a calendar day. The
 * per-employee fields are reset before each employee, and totalTerritoryTime is reset after each
 * department. The setters must be called before parse; setDateRange is required because parseImpl
 * reads date1.
 */
package com.zennenia.tc.misc.attendancereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.server.ApMask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class AttParser {
	
	Date date1 = null;
    Date date2 = null;
    AttEventDispatcher eventDispatcher = null;
    
    ProgressDialog progressDialog = null;
    double progressMin = 0;
    double progressMax = 0;
    
    IdFilter ownerFilter = null;
    ApMask apMask;
    boolean isShowDetails = false;
    
    /**
     * Per-employee working state for the pairing loop: accumulated milliseconds, the open entry
     * timestamp (-1 when no entry is open), collected deviation text, the day being processed and
     * whether any event has been seen yet that day.
     */
    private long territoryTime = 0;
    private long entryToTerritoryTime = -1;
    private long totalTerritoryTime = 0;
    private String deviations = "";
    private Calendar cal = null;
    private boolean isDayBegin = true;
    
    /**
     * One pass event. Log does not override equals or hashCode, so each LinkedHashSet keeps every
     * event, in insertion order.
     */
    private class Log {
        public int empId;
        public Date date;
        public LogEventDispatcher.Direction2 dir;
        
        
        public Log(int emp, Date date,LogEventDispatcher.Direction2 dir) {
            this.empId = emp;
            this.date = date;
            this.dir = dir;
        }
    }
    
    private LinkedHashMap<Integer, LinkedHashSet<Log>> empsLogsMap = new LinkedHashMap<Integer, LinkedHashSet<Log>>();
    private LinkedHashMap<Integer, LinkedHashSet<Integer>> depsEmpsMap = new LinkedHashMap<Integer, LinkedHashSet<Integer>>();     
    
    
    
    /**
     * The dates are cloned so later changes to the caller's Date objects cannot shift the range.
     */
    public void setDateRange(Date xDate1, Date xDate2) {
        date1 = (Date)xDate1.clone();
        date2 = (Date)xDate2.clone();
    }
    
    public IdFilter getOwnerFilter()
    {
        return ownerFilter;
    }
    
    public void setOwnerFilter(IdFilter value)
    {
        ownerFilter = value;
    }
    
    public void setProgressDialog(ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax) {
        progressDialog = xProgressDialog;
        progressMin = dProgressMin;
        progressMax = dProgressMax;
    }
    
    public void setEventDispatcher(AttEventDispatcher xDispatcher) {
        eventDispatcher = xDispatcher;
    }
    
    public void setIsShowDetails(boolean isShowDetails) {
        this.isShowDetails = isShowDetails;
    }
    
	
    /**
     * Loads the personal data, builds the filters, collects events and then walks departments and
     * employees in map order, firing one employee row per employee and one total row per
     * department.
     */
    private void parseImpl(SqlConnection xSqlConnection) throws DbLogParser.DbLogParserException, ReportingException, SQLException, XlReportWriter.EndRequest
    {
    	Database.getPersonalDataHolder().updateFromDb();
    	
        apMask = new ApMask();
        
        // Only devices flagged as controlling the perimeter are placed in apMask, so passes
        // through other devices are never counted.
        String sQuery = "SELECT ID FROM DEVICES WHERE CONTROLSPERIMETER=1";
        ResultSet xSqlRes = xSqlConnection.query(sQuery);
        // A null result ends parsing silently, and no rows are reported.
        if(xSqlRes == null)
            return;
        while (xSqlRes.next()) {
            apMask.set(xSqlRes.getInt("ID"));
		}

        StringBuilder sb = new StringBuilder();

    	sb.append("SELECT ID FROM PERSONAL WHERE TYPE='DEP' " +
    			"AND STATUS='AVAILABLE'");
    	
    	// A filter that can be optimized goes into the SQL as an ID list; otherwise each returned
    	// row is tested with isFiltered in the loop below.
    	if(ownerFilter != null && ownerFilter.isActive() && ownerFilter.canBeOptimized()) {
            sb.append(" AND ID IN (");
            sb.append(ownerFilter.getWhereList());
            sb.append(")");
        }
    	    	
    	sb.append(" AND PARENT_ID=0 ORDER BY NAME");
    	
    	xSqlRes = xSqlConnection.query(sb.toString());
        
        if(xSqlRes == null)
            return;
        
        // Key 0 is inserted first and collects employees with no top department, so their rows
        // come before all department groups.
        depsEmpsMap.put(0, new LinkedHashSet<Integer>());
        
        while(xSqlRes.next()) {
               if(ownerFilter != null && ownerFilter.isActive() && !ownerFilter.canBeOptimized()) {
                   if(ownerFilter.isFiltered(xSqlRes.getInt("ID")))
                       depsEmpsMap.put(xSqlRes.getInt("ID"), new LinkedHashSet<Integer>());
                   continue;
               }
                
               depsEmpsMap.put(xSqlRes.getInt("ID"), new LinkedHashSet<Integer>());
           }
    	
    	
    	sb = new StringBuilder();
    	sb.append("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
        if(ownerFilter != null && ownerFilter.isActive() && ownerFilter.canBeOptimized()) {
            sb.append(" AND ID IN (");
            sb.append(ownerFilter.getWhereList());
            sb.append(")");
        }
        sb.append(" ORDER BY NAME");
        xSqlRes = xSqlConnection.query(sb.toString());
        if(xSqlRes == null)
            return;
        int iEmpsTotal = 0;
        while(xSqlRes.next()) {
        	int id = xSqlRes.getInt("ID");
            boolean addIt = false;
            if(ownerFilter != null && ownerFilter.isActive() && !ownerFilter.canBeOptimized()) {
                if(ownerFilter.isFiltered(id))
                    addIt = true;
            } else
                addIt = true;

            if(addIt) {
				// If the employee's top department is not in the map (for example, it was excluded
				// by the filter), a new group is appended at the end of the map.
				int depId = getTopDepIdByEmpId(id);
                LinkedHashSet<Integer> depInfo = depsEmpsMap.get(depId);
                if (depInfo == null) {
                    depInfo = new LinkedHashSet<Integer>();
                    depsEmpsMap.put(depId, depInfo);
                }
                depInfo.add(id);
                
                iEmpsTotal++;
                if (empsLogsMap.get(id) == null) {
                	empsLogsMap.put(id, new LinkedHashSet<Log>());
                }
            }
        }
        
        // The keys are copied into a new set so the parser fetches only events of the employees
        // selected above.
        Set<Integer> empSet = new HashSet<Integer>();
        for (int iEmpId : empsLogsMap.keySet()) {
        	empSet.add(iEmpId);
        }
    	DbLogParser xDbLogParser = new DbLogParser();
    	xDbLogParser.setDateRange(date1, date2);
    	xDbLogParser.setFetchEmpIdSet(empSet);
    	xDbLogParser.setFetchEmpId0(false);
    	xDbLogParser.setFetchApIdSet(apMask);
    	xDbLogParser.setFetchApId0(false);
    	xDbLogParser.setEventDispatcher2(new LogEventAdapter() 
    	{
            @Override
            public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey)
            {
                // The lookup relies on the parser reporting only the employees in empSet, because
                // each of them has a list.
                empsLogsMap.get(iEmp).add(new Log(iEmp, xDate, eDirection));
            }
    	});
    	
    	xDbLogParser.parse();
        
        int processed = 0;
        for (Integer depId : depsEmpsMap.keySet()) {
            
            for (Integer empId : depsEmpsMap.get(depId)) {
                
                processed++;
                // Progress runs linearly from progressMin to progressMax; for example, the 10th of
                // 50 employees with a range of 0 to 100 gives 20.
                if(progressDialog != null) {
                    double ratio = processed;
                    ratio /= iEmpsTotal;
                    progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * ratio);
                }
                
                // The state is reset for each employee, and the day starts at date1, so the first
                // event on another day is handled as a day change.
                cal = Common.createCalendar();
            	cal.setTime(date1);
            	
            	territoryTime = 0;
            	deviations = "";
            	entryToTerritoryTime = -1;
            	isDayBegin = true;
            	
                for (Log log : empsLogsMap.get(empId))
                {
                	Date xDate = log.date;
                    LogEventDispatcher.Direction2 eDirection = log.dir;
                    
                    Calendar xCalCur = Common.createCalendar();
                    xCalCur.setTime(xDate);
                    // On a change of calendar day, an entry still open is recorded as
                    // entry-without-exit and dropped, so a stay across midnight adds no time.
                    if (cal.get(Calendar.YEAR) != xCalCur.get(Calendar.YEAR) ||
                    	cal.get(Calendar.MONTH) != xCalCur.get(Calendar.MONTH) ||
                    	cal.get(Calendar.DAY_OF_MONTH) != xCalCur.get(Calendar.DAY_OF_MONTH))
                    {
                    	if (entryToTerritoryTime != -1) {
                    		if (isShowDetails) {
	                    		if (!deviations.isEmpty()) {
	                    			deviations += " ";
	                    		}
	                    		deviations += Common.getStr("Misc.Report.AttendanceTime.Deviations.EntryWithoutExit",
	                    				Common.dateToStrNoTime(new Date(entryToTerritoryTime)));
                    		} else {
                    			if (deviations.isEmpty()) {
                    				deviations = Common.getStr("Misc.Report.AttendanceTime.Deviations.Any");
                    			}
                    		}
                    	}
                    	
                    	cal = xCalCur;
                    	entryToTerritoryTime = -1;
                    	isDayBegin = true;
                    }
                    
                    // A second IN while an entry is open is a repeated-entry deviation; the
                    // earlier entry time is kept.
                    if (eDirection == LogEventDispatcher.Direction2.IN) {
                    	isDayBegin = false;
                    	if (entryToTerritoryTime == -1) {
                    		entryToTerritoryTime = xDate.getTime();
                    	} else {
                    		if (isShowDetails) {
	                    		if (!deviations.isEmpty()) {
	                    			deviations += " ";
	                    		}
	                    		deviations += Common.getStr("Misc.Report.AttendanceTime.Deviations.RepeatedEntry",
	                    				Common.dateToStrNoTime(xDate));
                    		} else {
                    			if (deviations.isEmpty()) {
                    				deviations = Common.getStr("Misc.Report.AttendanceTime.Deviations.Any");
                    			}
                    		}
                    	}
                    } else if (eDirection == LogEventDispatcher.Direction2.OUT) {
                    	// An OUT as the day's first event has no matching entry; it is recorded
                    	// and skipped without touching the open entry.
                    	if (isDayBegin) {
                    		if (isShowDetails) {
                    			if (!deviations.isEmpty()) {
	                    			deviations += " ";
	                    		}
	                    		deviations += Common.getStr("Misc.Report.AttendanceTime.Deviations.ExitWithoutEntry",
	                    				Common.dateToStrNoTime(xDate));
                    		} else {
                    			if (deviations.isEmpty()) {
                    				deviations = Common.getStr("Misc.Report.AttendanceTime.Deviations.Any");
                    			}
                    		}
                    		isDayBegin = false;
                    		continue;
                    	}
                    	// An OUT with no open entry is a repeated exit; otherwise the interval is
                    	// added. Example: IN 09:00, OUT 12:00, IN 13:00, OUT 18:00 gives 3 h + 5 h
                    	// = 28,800,000 ms.
                    	if (entryToTerritoryTime == -1) {
                    		if (isShowDetails) {
	                    		if (!deviations.isEmpty()) {
	                    			deviations += " ";
	                    		}
	                    		deviations += Common.getStr("Misc.Report.AttendanceTime.Deviations.RepeatedExit",
	                    				Common.dateToStrNoTime(xDate));
                    		} else {
                    			if (deviations.isEmpty()) {
                    				deviations = Common.getStr("Misc.Report.AttendanceTime.Deviations.Any");
                    			}
                    		}
                    	} else {
                    		territoryTime += xDate.getTime() - entryToTerritoryTime;
                    		entryToTerritoryTime = -1;
                    	}
                    }
                }
                // The department total accumulates each employee's time until onLogRowTotal and
                // the reset below.
                totalTerritoryTime += territoryTime;
            	// An entry still open after the employee's last event is recorded as
            	// entry-without-exit and adds no time.
            	if (entryToTerritoryTime != -1) {
            		if (isShowDetails) {
	            		if (!deviations.isEmpty()) {
	            			deviations += " ";
	            		}
	            		deviations += Common.getStr("Misc.Report.AttendanceTime.Deviations.EntryWithoutExit",
	            				Common.dateToStrNoTime(new Date(entryToTerritoryTime)));
            		} else {
            			if (deviations.isEmpty()) {
            				deviations = Common.getStr("Misc.Report.AttendanceTime.Deviations.Any");
            			}
            		}
            	}
            	
                if(eventDispatcher != null)
                    eventDispatcher.onLogRowEmp(Database.getPersonalDataHolder().getById(empId).name, territoryTime, deviations);
            }
            
            if(eventDispatcher != null)
            	eventDispatcher.onLogRowTotal(
                        Database.getPersonalDataHolder().getById(depId).name,
                        totalTerritoryTime);
            // The total is cleared after each department row so departments do not add into each
            // other.
            totalTerritoryTime = 0;
        }
        		
	}
	
	
	/**
	 * Wraps parseImpl in a pooled connection, which is released in finally even when parsing
	 * throws.
	 */
	public void parse() throws SQLException, ReportingException, DbLogParser.DbLogParserException, XlReportWriter.EndRequest {
		
        SqlConnection xConnection = null;
        try {
            xConnection = SqlPool.alloc();
            parseImpl(xConnection);  
        } finally {
            SqlPool.release(xConnection);
        }
	}
	
	/**
	 * Walks up the parent chain to the ancestor whose parentId is 0 and returns its id. For
	 * example, employee 7 under 3, under 1, with 1 having parent 0, returns 1. An employee with
	 * parentId 0, a missing record, or a chain longer than 100 steps returns 0.
	 */
	private int getTopDepIdByEmpId(int iEmpId)
	{
		PersonalDataItem item = null;
		item = Database.getPersonalDataHolder().getById(iEmpId);
		
		if(item != null && item.parentId == 0)
			return 0;
		for (int i = 0; i < 100; i++) {
			if (item == null) {
				return 0;
			} else { 
				if (item.parentId == 0) {
					return item.id;
				}
				item = Database.getPersonalDataHolder().getById(item.parentId);
			}
		}
		
		return 0;
	}
}
