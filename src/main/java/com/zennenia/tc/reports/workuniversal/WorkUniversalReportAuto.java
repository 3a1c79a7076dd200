/*
 * Builds a work-time spreadsheet report for a set of employees and a date period, driven by report
 * parameters stored under a profile. generateReportAuto loads the profile, reads and orders the
 * employee ids from the PERSONAL table, and picks a spreadsheet template for the chosen layout (or
 * a T13 timesheet reporter outside free mode). It then reloads the logs for the period widened by
 * one day on each side and, in free mode, hands this object as event dispatcher to
 * WorkUniversalParser, whose dispatcher methods are the produce methods below. Those methods walk
 * employees and sorted day indexes and write title, department, day and total rows through the
 * shared xlWriter. The fields currentEmp, isShowEmpName, isShowDate and depId carry state from
 * them into onLogRow and the total writers, and postGenerateReportAuto clears the caches and
 * resets every parser at the end of a run.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.misc.workuniversal1.WorkDayTimeActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkHolidaysNumberActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkNightTimeActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkOvertimeActualPeriodParser;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.nu.T13ReporterCommon;
import com.zennenia.tc.reports.nu.T13ReporterQuiet;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;
import com.zennenia.tc.tools.PeriodEditor;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class WorkUniversalReportAuto implements WorkUniversalEventDispatcher {	
	/**
	 * Set true by the produce methods before an employee's days; the first row onLogRow writes for
	 * that employee carries the heading block and clears it, and totalDataFillByEmp writes its own
	 * heading only while it is still true, which means no day row was written for that employee.
	 */
	private boolean isShowEmpName;
	/**
	 * BY_DAY counterpart of isShowEmpName: set true for each day so that only the first employee
	 * row of that day uses the ROW-DATE template with the date.
	 */
	private boolean isShowDate;
	private Vector<Integer> empSet;
	private double progressMin = 0;
	private double progressMax = 100;	
	/**
	 * Department of the last ROW-DEP heading written; compared with currentEmp.parentId so
	 * consecutive employees of one department share a single heading. The -1 set by
	 * preGenerateReportAuto makes the first department always get a heading.
	 */
	private int depId;
	/**
	 * Employee whose rows are being written; set by the produce methods and read by onLogRow,
	 * totalDataFillByEmp and fillSideParams, so it must be assigned before any of them runs.
	 */
	private PersonalDataItem currentEmp;
	/**
	 * Accumulator that the recursive reorderEmpsByDepsNestImpl appends to; reorderEmpsByDepsNest
	 * replaces it at the start of each ordering.
	 */
	private Vector<Integer> reorderedEmpsNest = new Vector<Integer>();	
		
	/**
	 * Created by xlsBeginAuto and set back to null by xlsEndAuto; every row write goes through
	 * xlsWriter(), so it is null outside that window.
	 */
	private XlReportWriter xlWriter = null;	
		
	/**
	 * Runs before any early return of generateReportAuto, so the department heading state and the
	 * cache mode are reset even when no report is built.
	 */
	private void preGenerateReportAuto() {		
		depId = -1;	
		WorkUniversalODCache.get().setMode(WorkUniversalODCache.Mode.UNIVERSAL);
	}	
	
	/**
	 * Returns without writing anything when profileId is 0, when fromDate is after toDate, when
	 * outside free mode Common.checkDatesInMonth rejects the period, or when no day or period
	 * parser is selected. Database failures while reading employees or reloading logs are logged
	 * and rethrown.
	 */
	public void generateReportAuto(Set<Integer> empIds, int profileId, ByteArrayOutputStream  xBAOS, 
		PeriodEditor.PeriodDates xReportPeriodDates) throws Exception {		
		
		preGenerateReportAuto();
		SqlConnection xSqlConnection = null;
		
		// Profile 0 is treated as no profile, so nothing is loaded or written.
		if(profileId == 0) return;

		if(xReportPeriodDates.fromDate.after(xReportPeriodDates.toDate)) return;

		// Everything below reads the ParamsHolder singleton, so the profile has to be loaded
		// before any parameter check.
		ParamsHolder.get().loadParamsFromDb(profileId);    
		
		if(!ParamsHolder.get().isFreeMode())    	
			if(!Common.checkDatesInMonth(xReportPeriodDates.fromDate, xReportPeriodDates.toDate)) return;

		// At least one selected parser is required; period parsers are only scanned when no day
		// parser is selected.
		boolean isAnyParserChoosed = false;
		
		for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) 
			if(xDP.isSelected()) { isAnyParserChoosed = true; 
								   break; } 
		if(!isAnyParserChoosed) {
			for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers())
				if(xPP.isSelected()) { isAnyParserChoosed = true;
									   break; }
		}

		if(!isAnyParserChoosed) return;

		// A failure here is logged and passed on to the caller, so no report is built from a
		// missing or partial employee set. The produce methods check for null.
		try {

			ResultSet xSqlRes = null;
			HashSet<Integer> xDepHashSet = new HashSet<Integer>();

			xSqlConnection = SqlPool.alloc();

			StringBuilder sb;

            sb = new StringBuilder();

		    // Only available rows of type EMP are taken.
		    sb.append("STATUS='AVAILABLE' AND TYPE='EMP'");

			// When the filter can be optimized the ids go into an SQL IN list; otherwise every
			// available employee is fetched and the loop below keeps only the ids the filter
			// accepts.
			IdFilter xIdFilter = new IdFilter();
			xIdFilter.setActive(true);
			xIdFilter.setIdSet(empIds);
			if(xIdFilter.canBeOptimized()) sb.append(" AND ID IN (").append(xIdFilter.getWhereList()).append(")");

			// Descending name order is used for nested department order because
			// reorderEmpsByDepsNest reverses its list at the end, which turns each department's
			// employees back into ascending order.
			sb.append(" ORDER BY NAME");

			if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP &&
			 	ParamsHolder.get().getDepOrder() == ParamsHolder.DepOrder.NEST) sb.append(" DESC");	

			xSqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE " + sb.toString());
			// A fresh vector each run, so employees from a previous call never remain.
			empSet = new Vector<Integer>();			    
			
			// For the alphabetic department order the department of each kept employee is
			// collected, so the department query below can be narrowed to those departments.
			while(xSqlRes.next()) {
				if(!xIdFilter.canBeOptimized()) {
					if(xIdFilter.isFiltered(xSqlRes.getInt("ID"))) {
		    			empSet.add(xSqlRes.getInt("ID"));
		    			if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP &&
					 	   ParamsHolder.get().getDepOrder() == ParamsHolder.DepOrder.ABC) {
					    	xDepHashSet.add(Database.getPersonalDataHolder().getById(xSqlRes.getInt("ID")).getDepId());
					   }
		   			} 
				}
	    		else {
	    			empSet.add(xSqlRes.getInt("ID")); 
	    			if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP &&
				 	   ParamsHolder.get().getDepOrder() == ParamsHolder.DepOrder.ABC) {
				    	xDepHashSet.add(Database.getPersonalDataHolder().getById(xSqlRes.getInt("ID")).getDepId());
				   }
	    		}
			}						

			if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP) {
				if(ParamsHolder.get().getDepOrder() == ParamsHolder.DepOrder.ABC) {
					// Department ids narrow the department query in the same way as the employee
					// ids above, with in-loop filtering when they cannot be put into an IN list.
					IdFilter xDepIdFilter = new IdFilter();
					xDepIdFilter.setIdSet(xDepHashSet);
					sb = new StringBuilder();
					// Departments come back sorted by name, which becomes the order of the
					// employee groups in reorderEmpsByDeps.
					sb.append("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP'");
					if(xDepIdFilter.canBeOptimized()) sb.append(" AND ID IN (").append(xDepIdFilter.getWhereList()).append(")");
					sb.append(" ORDER BY NAME");

					xSqlRes = xSqlConnection.query(sb.toString());     
					Vector<Integer> xDepSet = new Vector<Integer>();
					
					while(xSqlRes.next()) {
						if(!xDepIdFilter.canBeOptimized()) {
		    				if(xDepIdFilter.isFiltered(xSqlRes.getInt("ID")))
		    					xDepSet.add(xSqlRes.getInt("ID"));
		    			} else {
		    				xDepSet.add(xSqlRes.getInt("ID"));
		    			}
					}					

					// Replaces the name-ordered list with root employees first and then employees
					// grouped by department.
					empSet = reorderEmpsByDeps(xDepSet);
				}
				
				// All available departments are read, not only those of the chosen employees,
				// because the tree walk must pass through parent departments to reach nested ones.
				if(ParamsHolder.get().getDepOrder() == ParamsHolder.DepOrder.NEST) {
					String sQuery = "SELECT ID FROM PERSONAL " +
					"WHERE STATUS='AVAILABLE' AND TYPE='DEP' ORDER BY NAME DESC";					

					// Descending names here pair with the reversal in reorderEmpsByDepsNest, so
					// sibling departments end up in ascending order.
					xSqlRes = xSqlConnection.query(sQuery);     
					Vector<PersonalDataItem> xDepItemsSet = new Vector<PersonalDataItem>();

					while(xSqlRes.next()) {
						xDepItemsSet.add(Database.getPersonalDataHolder().getById(xSqlRes.getInt("ID")));
					}

					empSet = reorderEmpsByDepsNest(xDepItemsSet);
				}
			}
		} catch(Exception xE) { 
			// The exception is rethrown after logging, so the caller gets the failure and the
			// report stops before any output is written.
			Common.logException(xE); 
			xE.printStackTrace();
			throw xE;
		} finally {
	    	// Released in finally so the pooled connection returns whether the queries succeed or
	    	// fail.
	    	SqlPool.release(xSqlConnection);
	    	xSqlConnection = null;
		}

		// The factory gets the same ordered list that the produce methods iterate.
		WorkUniversalFactory.get().setEmpsSet(empSet);

		DayParser  xDayParser = null;
		T13ReporterQuiet  xT13ReporterQuiet = null;  

		// Employee layouts use the template with totals only when period data is needed; otherwise
		// the template without the total block is chosen.
		if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_EMP || 
		   ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP) {
				
			if(WorkUniversalFactory.get().isPeriodDataNeeded()) xlsBeginAuto("work_time_universal_emp", xBAOS);
			else xlsBeginAuto("work_time_universal_emp_withouttotal", xBAOS);
		}
		else if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DAY)
			xlsBeginAuto("work_time_universal_day", xBAOS);

		else if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.TOTAL_ONLY)
			xlsBeginAuto("work_time_universal_total_only", xBAOS);

		else if(!ParamsHolder.get().isFreeMode()) {
			// Any other layout outside free mode is a T13 timesheet, which needs a day parser
			// enabled for the timesheet with at least one selected value; without one, generation
			// stops here.
			xDayParser = getSelectedDayParserForTabel();
			if(xDayParser == null) return;
			xT13ReporterQuiet = new T13ReporterQuiet(xDayParser, xBAOS);			
			HashSet<Integer> xEmpsHashSet = new HashSet<Integer>();
		    // The reporter takes the employees as a set, so their order is lost at this point.
		    for(int iEmpID : empSet) xEmpsHashSet.add(iEmpID);
          	xT13ReporterQuiet.setPersonalSelection(xEmpsHashSet);
			// For TABEL_EXCEL_1C this method returns right after the selection is set, so
			// generateReport is never called and nothing is written to xBAOS here.
			if(ParamsHolder.RepresentType.TABEL_EXCEL_1C.equals(ParamsHolder.get().getRepresentType())) {
				return;
			}				
				
			// The form follows the represent type; a tabel type not listed here keeps whatever
			// form the reporter had.
			xT13ReporterQuiet.setDestination(Reporter.Destination.DEST_XL);
			if(ParamsHolder.RepresentType.TABEL_EXCEL_FULL.equals(ParamsHolder.get().getRepresentType()))
				xT13ReporterQuiet.setForm(T13ReporterCommon.Form.FULL);
			else if(ParamsHolder.RepresentType.TABEL_EXCEL_OKUD.equals(ParamsHolder.get().getRepresentType()))
				xT13ReporterQuiet.setForm(T13ReporterCommon.Form.OKUD);
			else if(ParamsHolder.RepresentType.TABEL_EXCEL_TINY.equals(ParamsHolder.get().getRepresentType()))
				xT13ReporterQuiet.setForm(T13ReporterCommon.Form.TINY);
			else if(ParamsHolder.RepresentType.TABEL_EXCEL_EXTRA_TINY.equals(ParamsHolder.get().getRepresentType()))
				xT13ReporterQuiet.setForm(T13ReporterCommon.Form.EXTRA_TINY);			
		}
		
		// Column visibility has to be set before the HEAD row and the data rows are written.
		if(ParamsHolder.get().isFreeMode()) {
			
			xlsWriter().setColumnState("DEP", ParamsHolder.get().isDepDataShow());
			xlsWriter().setColumnState("POS", ParamsHolder.get().isPosDataShow());
			xlsWriter().setColumnState("NUM", ParamsHolder.get().isNumDataShow());
		
			if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_EMP ||
			   ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DAY ||
			   ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP) {
			   	for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
			   		// Each value column of each day parser is shown only when that value is
			   		// selected.
			   		for(int i = 0; i < xDP.getValuesNumber(); i++) {
		   				xlsWriter().setColumnState(xDP.getColumnNameByNumber(i), xDP.isSelectedByNumber(i));
		   			}
			   	}
			}
			else if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.TOTAL_ONLY) {
				for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
					for(int i = 0; i < xPP.getValuesNumber(); i++) {			
						xlsWriter().setColumnState(xPP.getColumnNameByNumber(i), xPP.isSelectedByNumber(i));
					}
				}

				// With this configuration flag off, the four actual-period columns are hidden even
				// when selected, because these calls run after the loop above and override its
				// state.
				if(!Configuration.get().getValueBoolean("WorkUniversalReport.Misc1")) {
					xlsWriter().setColumnState(new WorkDayTimeActualPeriodParser().getColumnNameByNumber(0), false);
					xlsWriter().setColumnState(new WorkHolidaysNumberActualPeriodParser().getColumnNameByNumber(0), false);
					xlsWriter().setColumnState(new WorkNightTimeActualPeriodParser().getColumnNameByNumber(0), false);
					xlsWriter().setColumnState(new WorkOvertimeActualPeriodParser().getColumnNameByNumber(0), false);
				}
			}

			// SIDE1 to SIDE5 are shown only up to the number of configured side parameters; with
			// two configured, SIDE1 and SIDE2 are shown and SIDE3 to SIDE5 hidden.
			for(int iSideParamIndex = 1; iSideParamIndex <= 5; iSideParamIndex++) // MAX_SIDEPARAMS
				xlsWriter().setColumnState("SIDE"+iSideParamIndex, iSideParamIndex <= ParamsHolder.get().getSideParamsIdx().size());

			xlsWriter().beginRow("HEAD");
			xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
			xlsWriter().setValue("DATEBEG", Common.dateToStrNoTime(xReportPeriodDates.fromDate));
			xlsWriter().setValue("DATEEND", Common.dateToStrNoTime(xReportPeriodDates.toDate));
			
			// The column counter advances only for side parameters that resolve to a type, so
			// unknown ids leave no gap in the header names.
			int iSideParamIdxIndex = 1;
			SideParamTypesManager xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
			for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
				SideParamType  xSP = xMng.getSideParam(iSideParamIdx);
				if(xSP != null) {
					xlsWriter().setValue("SIDE"+iSideParamIdxIndex, xSP.getName());
					iSideParamIdxIndex++;
				}
			}

			xlsWriter().endRow();
		}

		// The range is widened by one day on each side: for a period from the 1st to the 31st of a
		// month, date0 is the last day of the previous month and dateNp1 is the 1st of the next
		// month, with its seconds set to 59 and its other time fields kept from toDate.
		Date date0 = Common.addDaysToDate(xReportPeriodDates.fromDate, -1);
		Date dateNp1 = Common.addDaysToDate(xReportPeriodDates.toDate, 1);

		Calendar xCal2 = Common.createCalendar();
		xCal2.setTime(dateNp1); xCal2.set(Calendar.SECOND, 59); dateNp1 = xCal2.getTime(); 

		// The widened range is stored before the logs are reloaded below.
		ParamsHolder.get().setReportDates(date0, dateNp1); 

        SqlConnection xConnection = null;

        try {
        	xConnection = SqlPool.alloc();
        	// The logs are reloaded on a separate pooled connection, released in finally even if
        	// the reload throws.
        	WorkUniversalFactory.get().reLoadLogsFromDb(xConnection, true);
        } catch (Exception xE)
        {
            Common.logException(xE);  
            throw xE;
        } finally {
            SqlPool.release(xConnection);
            xConnection = null;
        }

		// The personal data holder is refreshed before any row is written, since every name,
		// department and position below is read from it by id.
		Database.getPersonalDataHolder().updateFromDb();

		if(ParamsHolder.get().isFreeMode()) {
			// In free mode the parser drives the produce callbacks, and xlsEndAuto finishes the
			// writer only after all rows are written.
			WorkUniversalParser logParser = new WorkUniversalParser(ParamsHolder.get().getRepresentType());
			logParser.setEventDispatcher(this);
			logParser.parse();
			xlsEndAuto();			
		}
		else if(!ParamsHolder.get().isFreeMode() && xT13ReporterQuiet != null) {
            // The timesheet period starts at date0, one day before the requested start, and ends
            // at the requested end date.
            xT13ReporterQuiet.setPeriod(date0, xReportPeriodDates.toDate);			
			xT13ReporterQuiet.setShortFIO(ParamsHolder.get().isShortFIO());
			xT13ReporterQuiet.setIncludeTechDetails(false);
			xT13ReporterQuiet.generateReport();	
		}	
		
		// Cleanup runs only on paths that reach this point; the early returns above skip it.
		postGenerateReportAuto();
	}
    
    /**
     * Clears both caches and resets every parser so values gathered in one run do not carry into
     * the next call on these shared singletons.
     */
    private void postGenerateReportAuto() {
    	WorkUniversalRuleIdCache.get().clear();
        WorkUniversalODCache.get().clear();
		for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) xDP.reset();
        for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) xPP.reset();
    }

    /**
     * Returns the first day parser, in factory order, that is enabled for the timesheet and has at
     * least one selected value, or null when none qualifies.
     */
    private DayParser getSelectedDayParserForTabel() {
    	for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
    	   if(xDP.isEnableForTabel()) {
    	   		for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
    	   			if(xDP.isSelectedByNumber(iValue)) return xDP;
    	   		}
    	   }
    	}

    	return null;
    }

   	/**
   	 * Walks parentId links from the employee up to the root, collecting each parent's name, then
   	 * joins them root-first with "/": an employee in Shop under Plant under the root gives
   	 * "Plant/Shop", and an employee at the root gives "". Each parent id must resolve in the
   	 * personal data holder.
   	 */
   	private String prepareDepPath(int iEmpId) {
		Vector<String> xDepsPath = new Vector<String>();
		String sFullDep = "";
		PersonalDataItem xEmp = Database.getPersonalDataHolder().getById(iEmpId);

		while(xEmp.parentId != 0) {
			xDepsPath.add(Database.getPersonalDataHolder().getById(xEmp.parentId).name);
			xEmp = Database.getPersonalDataHolder().getById(xEmp.parentId);
		}

		for(int i = xDepsPath.size()-1; i >= 0; i--) {
			sFullDep += xDepsPath.get(i);
			if(i != 0) sFullDep += "/";
		}

		return sFullDep;
	}    

    /**
     * Writes one day row for currentEmp. In the employee layouts the first row of an employee also
     * writes the department and employee headings; in BY_DAY only the first employee of the day
     * gets the date row.
     */
    private void onLogRow(int iEmpId, int iDay) throws ReportingException, XlReportWriter.EndRequest {
	    if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_EMP ||
	       ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP) {

            // Later rows of the same employee are plain ROW rows, with the name repeated only when
            // isRepeatEmpName is set.
            if(!isShowEmpName) {
                	
                xlsWriter().beginRow("ROW");

                if(ParamsHolder.get().isRepeatEmpName())
                	xlsWriter().setValue("FIO", 
                		ParamsHolder.get().isShortFIO()?Common.shortFIO(currentEmp.name):currentEmp.name);
            }
            else {
            	// A department heading is written only when the employee's parent differs from the
            	// last heading and is not the root; it shows the department's own name for the
            	// alphabetic order and the full path otherwise.
            	if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP &&
            	   depId != currentEmp.parentId && currentEmp.parentId != 0) {
            		depId = currentEmp.parentId;
            		xlsWriter().beginRow("ROW-DEP");
            		xlsWriter().setValue("DEP", ParamsHolder.get().getDepOrder()==ParamsHolder.DepOrder.ABC?
            			Database.getPersonalDataHolder().getById(currentEmp.parentId).name:prepareDepPath(currentEmp.id));
            		xlsWriter().endRow();
            	}

	            // With totals, ROW-TITLE holds the employee details plus the titles of the
	            // selected day columns, and a ROW is then opened for this first day.
	            if(WorkUniversalFactory.get().isPeriodDataNeeded()) {
                	xlsWriter().beginRow("ROW-TITLE");

                	if(currentEmp.name != null) {
                		xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO()?
	                		Common.shortFIO(currentEmp.name):currentEmp.name);
	                	if(ParamsHolder.get().isDepDataShow()) xlsWriter().setValue("DEP",
		                		currentEmp.parentId!=0?Database.getPersonalDataHolder().getById(currentEmp.parentId).name:"");
		                if(ParamsHolder.get().isPosDataShow()) xlsWriter().setValue("POS", currentEmp.position);
		                if(ParamsHolder.get().isNumDataShow()) xlsWriter().setValue("NUM", currentEmp.number);
		                fillSideParams();
		            }

		            for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
			   			for(int i = 0; i < xDP.getValuesNumber(); i++) {
		   					if(xDP.isSelectedByNumber(i))
		   						xlsWriter().setValue(xDP.getColumnNameByNumber(i), xDP.getTitleByNumber(i));
		   				}
		   			}

    				xlsWriter().endRow();
	            
	            	xlsWriter().beginRow("ROW");

	                if(ParamsHolder.get().isRepeatEmpName())
	                	xlsWriter().setValue("FIO", 
	                		ParamsHolder.get().isShortFIO()?Common.shortFIO(currentEmp.name):currentEmp.name);
	            }

	            // Without totals, ROW-FIO is opened but not ended here, so the date and day values
	            // set below land in the same row as the employee details and are closed by the
	            // endRow that follows.
	            if(!WorkUniversalFactory.get().isPeriodDataNeeded()) {
                	xlsWriter().beginRow("ROW-FIO");
	                
	                if(currentEmp.name != null) {
		                xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO()?
			                Common.shortFIO(currentEmp.name):currentEmp.name);
		                if(ParamsHolder.get().isDepDataShow()) xlsWriter().setValue("DEP",
		                		currentEmp.parentId!=0?Database.getPersonalDataHolder().getById(currentEmp.parentId).name:"");
		                if(ParamsHolder.get().isPosDataShow()) xlsWriter().setValue("POS", currentEmp.position);
		                if(ParamsHolder.get().isNumDataShow()) xlsWriter().setValue("NUM", currentEmp.number);
		                fillSideParams();
	            	}
	            }

	            isShowEmpName = false;
            }

            Date xDate = WorkUniversalFactory.get().getDayDate(iDay);
            // The date optionally carries the day of week in parentheses.
            if(!ParamsHolder.get().isDaysOfWeekUsed()) xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate));
            else xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate)+" ("+Common.findDow(xDate, 0)+")");

   			for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
   				for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
   					if(xDP.isSelectedByNumber(iValue)) {
   						String sValue = xDP.getDataByNumber(iEmpId, iDay, iValue);
   						// A value is written only when it is non-empty and its parser value has a
   						// field name, so blank cells stay unset.
   						if(!sValue.equals("") && !xDP.getFieldNameByNumber(iValue).equals(""))
   							xlsWriter().setValue(xDP.getFieldNameByNumber(iValue), sValue);
   					}
   				}
   			}
            xlsWriter().endRow();
	    }
	    else if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DAY) {
		    // Only the first employee of the day opens ROW-DATE with the date; the others get
		    // plain ROW rows.
		    if(!isShowDate) {
		        xlsWriter().beginRow("ROW");
		    }
		    else {
		        xlsWriter().beginRow("ROW-DATE");
		        Date xDate = WorkUniversalFactory.get().getDayDate(iDay);

		        if(!ParamsHolder.get().isDaysOfWeekUsed()) xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate));
		        else xlsWriter().setValue("DATE", Common.dateToStrNoTime(xDate)+
		            " ("+Common.findDow(xDate, 0)+")");

		        isShowDate = false;
		    }

		    // In BY_DAY every row repeats the employee's name and the enabled detail fields.
		    xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? 
		    	Common.shortFIO(currentEmp.name) : currentEmp.name);
		    if(ParamsHolder.get().isDepDataShow()) xlsWriter().setValue("DEP", 
		    	currentEmp.getDepId()!=0?Database.getPersonalDataHolder().getById(
		    	currentEmp.getDepId()).name:"");
		    if(ParamsHolder.get().isPosDataShow()) xlsWriter().setValue("POS", currentEmp.position);
		    if(ParamsHolder.get().isNumDataShow()) xlsWriter().setValue("NUM", currentEmp.number);
		    fillSideParams();

   			for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
   				for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
   					if(xDP.isSelectedByNumber(iValue)) {
   						String sValue = xDP.getDataByNumber(iEmpId, iDay, iValue);
   						if(!sValue.equals("") && !xDP.getFieldNameByNumber(iValue).equals(""))
   							xlsWriter().setValue(xDP.getFieldNameByNumber(iValue), sValue);
   					}
   				}
   			}

		    xlsWriter().endRow();
	    }
    }

	/**
	 * Decides whether a day row is hidden. With isWithoutDeviation true, any selected value of any
	 * parser with data makes the row non-empty; with it false, only deviation parsers are checked,
	 * by their panel selection, so data from other parsers alone still leaves the row empty.
	 */
	private boolean isRowEmpty(int iEmpId, int iDay, boolean isWithoutDeviation) {	
			    		
   		for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
   			if(isWithoutDeviation) {
   				for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
   					if(xDP.isSelectedByNumber(iValue))
   						if(xDP.hasDataByNumber(iEmpId, iDay, iValue))
   							return false;
   				}
   			} else {
   				if(xDP.isDeviation()) {
   					for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
   						if(xDP.isSelectedByNumberOnPanel(iValue))
   							if(xDP.hasDataByNumber(iEmpId, iDay, iValue))
   								return false;
   					}
   				}
   			}
   		}

   		return true;
    }

    /**
     * Requests day 0 data for every value that may be shown: selected values of normal parsers,
     * and panel-selected or selected values of deviation parsers. The returned strings are
     * dropped, so the calls matter only for what the parsers do when asked for day 0.
     */
    private void touchRowForZeroDay(int iEmpId) {
	   		    		
   		for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
   			for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
   				if( (!xDP.isDeviation() && xDP.isSelectedByNumber(iValue)) ||
				   (xDP.isDeviation() && (xDP.isSelectedByNumberOnPanel(iValue) || 
				   						  xDP.isSelectedByNumber(iValue)))
				  ) {
				    xDP.getDataByNumber(iEmpId, 0, iValue);
		   		}
   			}
   		}
   }

    /**
     * True unless some selected period parser has data for one of its selected values; the break
     * leaves only the inner loop, but the result is already false by then.
     */
    private boolean isTotalsEmpty(int iEmpId) {
    	boolean isTotalsEmpty = true;
  		for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
		    if(xPP.isSelected()) {	    		    		
   				for(int i = 0; i < xPP.getValuesNumber(); i++) {
   					if(xPP.isSelectedByNumber(i))
   						if(xPP.hasDataByNumber(iEmpId, i)) 
   							{ isTotalsEmpty = false; break; }
   				}
   			}
    	}

    	return isTotalsEmpty;
    }
    
    /**
     * Writes one column title row at the top only when there are no totals, because with totals
     * onLogRow writes titles for each employee. Employees are re-sorted by name here, so any
     * department order built into empSet is not used.
     */
    @Override
    public void produceReportByEmp() throws ReportingException, XlReportWriter.EndRequest {    	
		if(empSet == null) {
			Common.log("Set of employees is null.");
			return;
		}		
		
		if(!WorkUniversalFactory.get().isPeriodDataNeeded()) {
	   		xlsWriter().beginRow("ROW-TITLE");
			SideParamTypesManager   xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
			int iSideParamIdxIndex = 1;
			for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
				SideParamType  xSP = xMng.getSideParam(iSideParamIdx);
				if(xSP != null) {
					xlsWriter().setValue("SIDE"+iSideParamIdxIndex, xSP.getName());
					iSideParamIdxIndex++;
				}
			}
			for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
		   		for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
		   			if(xDP.isSelectedByNumber(iValue))
						xlsWriter().setValue(xDP.getColumnNameByNumber(iValue), xDP.getTitleByNumber(iValue));
		   		}
	    	}
			xlsWriter().endRow();
		}

        List<PersonalDataItem> personalDataItems = new ArrayList<>();
        
        for(int iEmpId : empSet) {
        	personalDataItems.add(Database.getPersonalDataHolder().getById(iEmpId));
        }
        
        personalDataItems.sort(Comparator.comparing(o -> o.name));        
        
        for(PersonalDataItem item : personalDataItems) {
        	currentEmp = item;
        	isShowEmpName = true;

        	// Day indexes are sorted ascending so rows come out in date order and day 1 is reached
        	// in order.
        	Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		    WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		    Arrays.sort(xDaysIndexSet);

		    for(int iDay : xDaysIndexSet) {
		    	// The day 0 data is requested just before day index 1 is handled.
		    	if(iDay == 1) touchRowForZeroDay(item.id);
		        // Rows are written for every day when empty rows are used; otherwise only days
		        // that isRowEmpty reports as non-empty.
		        if(ParamsHolder.get().isEmptyRowsUsed())
		            onLogRow(item.id, iDay);
				else if(!isRowEmpty(item.id, iDay, ParamsHolder.get().isWithoutDeviationRows()))
		            onLogRow(item.id, iDay);
		    }     

	        // Totals follow the employee's day rows; isShowEmpName tells totalDataFillByEmp
	        // whether a heading was already written.
	        if(WorkUniversalFactory.get().isPeriodDataNeeded()) {
	        	totalDataFillByEmp(item.id); 
			}
        }
    }
    
    /**
     * Same flow as produceReportByEmp but in empSet order, so the department grouping built by the
     * reorder methods is kept and each run of employees from one department gets a single ROW-DEP
     * heading.
     */
    @Override
    public void produceReportByDep() throws ReportingException, XlReportWriter.EndRequest {
		if(empSet == null) {
			Common.log("Set of employees is null.");
			return;
		}		
		
		if(!WorkUniversalFactory.get().isPeriodDataNeeded()) {
	   		xlsWriter().beginRow("ROW-TITLE");
			SideParamTypesManager   xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
			int iSideParamIdxIndex = 1;
			for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
				SideParamType  xSP = xMng.getSideParam(iSideParamIdx);
				if(xSP != null) {
					xlsWriter().setValue("SIDE"+iSideParamIdxIndex, xSP.getName());
					iSideParamIdxIndex++;
				}
			}
			for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
		   		for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
		   			if(xDP.isSelectedByNumber(iValue))
						xlsWriter().setValue(xDP.getColumnNameByNumber(iValue), xDP.getTitleByNumber(iValue));
		   		}
	    	}
			xlsWriter().endRow();
		}
					
		for(int iEmpId : empSet) {
			currentEmp = Database.getPersonalDataHolder().getById(iEmpId);
			isShowEmpName = true;

			Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		    WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		    Arrays.sort(xDaysIndexSet);

		    for(int iDay : xDaysIndexSet) {
		    	if(iDay == 1) touchRowForZeroDay(iEmpId);
		        if(ParamsHolder.get().isEmptyRowsUsed())
		            onLogRow(iEmpId, iDay);
				else if(!isRowEmpty(iEmpId, iDay, ParamsHolder.get().isWithoutDeviationRows()))
		            onLogRow(iEmpId, iDay);
		    }     

	        if(WorkUniversalFactory.get().isPeriodDataNeeded()) {
	        	totalDataFillByEmp(iEmpId); 		        
			}
		}
    }    

    /**
     * Writes the title row once, then for each day in ascending order one row per employee, and
     * the per-employee totals after all days.
     */
    @Override
    public void produceReportByDay() throws ReportingException, XlReportWriter.EndRequest {
		if(empSet == null) {
			Common.log("Set of employees is null.");
			return;
		}		

   		xlsWriter().beginRow("ROW-TITLE");
		
		SideParamTypesManager   xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
		int iSideParamIdxIndex = 1;		
		for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
			SideParamType  xSP = xMng.getSideParam(iSideParamIdx);
			if(xSP != null) {
				xlsWriter().setValue("SIDE"+iSideParamIdxIndex, xSP.getName());
				iSideParamIdxIndex++;
			}
		}

		for(DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
	   		for(int iValue = 0; iValue < xDP.getValuesNumber(); iValue++) {
	   			if(xDP.isSelectedByNumber(iValue))
					xlsWriter().setValue(xDP.getColumnNameByNumber(iValue), xDP.getTitleByNumber(iValue));
	   		}
    	}
		
		xlsWriter().endRow();

		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);

		for(int iDay : xDaysIndexSet) {
			isShowDate = true;
			for(int iEmpId : empSet) {
		    	// The day 0 data is requested for every employee before their day 1 row, as in the
		    	// employee layouts.
		    	if(iDay == 1) touchRowForZeroDay(iEmpId);
			    if(ParamsHolder.get().isEmptyRowsUsed()) {
		        	currentEmp = Database.getPersonalDataHolder().getById(iEmpId);
			        onLogRow(iEmpId, iDay);
			    }
				else if(!isRowEmpty(iEmpId, iDay, ParamsHolder.get().isWithoutDeviationRows())) {
	            	currentEmp = Database.getPersonalDataHolder().getById(iEmpId);
	            	onLogRow(iEmpId, iDay);
	        	}            
			}
	    }   				

        if(WorkUniversalFactory.get().isPeriodDataNeeded()) {
        	totalDataFillByDay();
		}   
    }    

    /**
     * Writes one row per employee with the selected period totals; employees with no totals are
     * skipped unless empty rows are used.
     */
    @Override
    public void produceReportByTotalOnly() throws ReportingException, XlReportWriter.EndRequest {
		if(empSet == null) {
			Common.log("Set of employees is null.");
			return;
		}		
		
		xlsWriter().beginRow("ROW-TITLE");
				
		SideParamTypesManager   xMng = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
		int iSideParamIdxIndex = 1;
		for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) {
			SideParamType  xSP = xMng.getSideParam(iSideParamIdx);
			if(xSP != null) {
				xlsWriter().setValue("SIDE"+iSideParamIdxIndex, xSP.getName());
				iSideParamIdxIndex++;
			}
		}

		// The header uses each value's name rather than its title, matching the labels written in
		// the total blocks.
		for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
	   		for(int i = 0; i < xPP.getValuesNumber(); i++) {
	   			if(xPP.isSelectedByNumber(i))
					xlsWriter().setValue(xPP.getColumnNameByNumber(i), xPP.getNameByNumber(i));
	   		}
    	}
		xlsWriter().endRow();

		for(int iEmpId : empSet) {			
			if(!ParamsHolder.get().isEmptyRowsUsed()) {
				if(isTotalsEmpty(iEmpId)) continue;
			}

			currentEmp = Database.getPersonalDataHolder().getById(iEmpId);
        	xlsWriter().beginRow("ROW");

            xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? 
            	Common.shortFIO(currentEmp.name) : currentEmp.name);
            if(ParamsHolder.get().isDepDataShow()) xlsWriter().setValue("DEP", 
            	currentEmp.getDepId()!=0?Database.getPersonalDataHolder().getById(
            	currentEmp.getDepId()).name:"");
            if(ParamsHolder.get().isPosDataShow()) xlsWriter().setValue("POS", currentEmp.position);
            if(ParamsHolder.get().isNumDataShow()) xlsWriter().setValue("NUM", currentEmp.number);

            fillSideParams();

   			for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
   				if(xPP.isSelected()) {
   					for(int i = 0; i < xPP.getValuesNumber(); i++) {
   						if(xPP.isSelectedByNumber(i)) {
   							xlsWriter().setValue(xPP.getColumnNameByNumber(i), xPP.getDataByNumber(iEmpId, i));
   						}
   					}
   				}
   			}

		    xlsWriter().endRow();
		}
    }

    /**
     * Writes an employee's totals block: nothing when no period parser exists, or when the totals
     * are empty and empty rows are off. If no day row was written for the employee, the department
     * and employee headings are written here instead, followed by a title row and one
     * ROW-TOTAL-DATA row per selected value.
     */
    private void totalDataFillByEmp(int iEmpId) throws ReportingException, XlReportWriter.EndRequest {
		if(WorkUniversalFactory.get().getPeriodParsers().size() > 0) {
			if(!ParamsHolder.get().isEmptyRowsUsed()) {
				if(isTotalsEmpty(iEmpId)) return;
			}

	   		if(isShowEmpName) {
	   			if(ParamsHolder.get().getRepresentType() == ParamsHolder.RepresentType.BY_DEPEMP &&
	   				depId != currentEmp.parentId && currentEmp.parentId != 0) {
            		
            		depId = currentEmp.parentId;
            		xlsWriter().beginRow("ROW-DEP");
            		xlsWriter().setValue("DEP", ParamsHolder.get().getDepOrder()==ParamsHolder.DepOrder.ABC?
            			Database.getPersonalDataHolder().getById(currentEmp.parentId).name:prepareDepPath(currentEmp.id));
            		xlsWriter().endRow();
	   			}
	   			
	   			xlsWriter().beginRow("ROW-TITLE-EMP-ONLY");

	   			if(currentEmp.name != null) {
		   			xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? 
		    			Common.shortFIO(currentEmp.name) : currentEmp.name);
		    		if(ParamsHolder.get().isDepDataShow()) xlsWriter().setValue("DEP", 
		    			currentEmp.parentId!=0?Database.getPersonalDataHolder().getById(
		    			currentEmp.parentId).name:"");
		    		if(ParamsHolder.get().isPosDataShow()) xlsWriter().setValue("POS", currentEmp.position);
		    		if(ParamsHolder.get().isNumDataShow()) xlsWriter().setValue("NUM", currentEmp.number);
		    		fillSideParams();
		    	}
		    	
	    		xlsWriter().endRow();
	        }		    				        
    		
    		xlsWriter().beginRow("ROW-TOTAL-TITLE");
    		xlsWriter().endRow();

	   		for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
	   			if(xPP.isSelected()) {
	   				for(int i = 0; i < xPP.getValuesNumber(); i++) {
	   					if(xPP.isSelectedByNumber(i)) {
	   						xlsWriter().beginRow("ROW-TOTAL-DATA");
	   						xlsWriter().setValue("TOTALDATANAME", xPP.getNameByNumber(i));
		        			xlsWriter().setValue("TOTALDATAVALUE", xPP.getDataByNumber(iEmpId, i));
		        			xlsWriter().endRow();
	   					}
	   				}
	   			}
	   		}
   		} else Common.log("No one period parser exists.");
    }

    /**
     * Writes, after all days, one name row per employee followed by one ROW-TOTAL-DATA row per
     * selected period value, skipping employees without totals unless empty rows are used.
     */
    private void totalDataFillByDay() throws ReportingException, XlReportWriter.EndRequest {
   		if(WorkUniversalFactory.get().getPeriodParsers().size() > 0 && empSet != null) {
   			xlsWriter().beginRow("ROW-TOTAL-TITLE");
    		xlsWriter().endRow();

	   		for(int iEmpId : empSet) {
	   			if(!ParamsHolder.get().isEmptyRowsUsed()) {
					if(isTotalsEmpty(iEmpId)) continue;
				}

	   			xlsWriter().beginRow("ROW-TOTAL-NAME");
		       	xlsWriter().setValue("FIO", ParamsHolder.get().isShortFIO() ? 
		       		Common.shortFIO(Database.getPersonalDataHolder().getById(iEmpId).name) : 
		       		Database.getPersonalDataHolder().getById(iEmpId).name);
		       	xlsWriter().endRow();

		        for(PeriodParser xPP : WorkUniversalFactory.get().getPeriodParsers()) {
		        	if(xPP.isSelected()) {
		        		for(int i = 0; i < xPP.getValuesNumber(); i++) {
		        			if(xPP.isSelectedByNumber(i)) {
				        		xlsWriter().beginRow("ROW-TOTAL-DATA");

				        		xlsWriter().setValue("TOTALDATANAME", xPP.getNameByNumber(i));
				        		xlsWriter().setValue("TOTALDATAVALUE", xPP.getDataByNumber(iEmpId, i));

				        		xlsWriter().endRow();
				        	}
				        }
		        	}
		    	}
		    }
		} else Common.log("No one period parser exists or set of employees is null.");
    }

    /**
     * Puts employees directly under the root first, then the employees of each department in
     * xDepSet order, each group keeping empSet's name order. An employee whose parent is neither 0
     * nor in xDepSet does not appear in the result.
     */
    private Vector<Integer> reorderEmpsByDeps(Vector<Integer> xDepSet) {		
		Vector<Integer>   xReorderedEmps = new Vector<Integer>();

		for(int iEmpId : empSet) {
			if(Database.getPersonalDataHolder().getById(iEmpId).parentId == 0) xReorderedEmps.add(iEmpId);
		}

		for(int iDepId : xDepSet) {	    		
			for(int iEmpId : empSet) {
				if(Database.getPersonalDataHolder().getById(iEmpId).parentId == iDepId) 
					xReorderedEmps.add(iEmpId);
			}
		}

		return xReorderedEmps;
	}	

	/**
	 * Depth-first: all child departments are handled, in the descending name order of
	 * xDepItemsSet, before this department's own employees are appended.
	 */
	private void reorderEmpsByDepsNestImpl(int iDepartmentId, Vector<PersonalDataItem> xDepItemsSet) {
		for(PersonalDataItem xDepItem: xDepItemsSet) {
			if(xDepItem.parentId == iDepartmentId)
			   	reorderEmpsByDepsNestImpl(xDepItem.id, xDepItemsSet);
		}	
			
		for(int iEmpId : empSet) {
            if(Database.getPersonalDataHolder().getById(iEmpId).parentId == iDepartmentId)
            	reorderedEmpsNest.add(iEmpId);
        }
	}

	/**
	 * For root employees Al and Xu, department A with Bob and Yan, and department B with Adam and
	 * Zed, descending input yields Zed, Adam, Yan, Bob, Xu, Al; reversing gives Al, Xu, Bob, Yan,
	 * Adam, Zed, so root employees come first, parents precede their children, and names are
	 * ascending.
	 */
	private Vector<Integer> reorderEmpsByDepsNest(Vector<PersonalDataItem> xDepItemsSet) {		
		reorderedEmpsNest = new Vector<Integer>();
		reorderEmpsByDepsNestImpl(0, xDepItemsSet); 
		Collections.reverse(reorderedEmpsNest);
		return reorderedEmpsNest;
	}
	
	/**
	 * Writes currentEmp's side parameter values, humanized, into SIDE1, SIDE2 and onward in
	 * configuration order. A failure is logged and swallowed, so the row keeps the values set so
	 * far. A pooled connection is taken and released for each call, that is, once per row.
	 */
	private void fillSideParams() throws ReportingException {

		int iSideParamNumber = 1;
		SqlConnection  xSqlConnection = null;

		try {

			xSqlConnection = SqlPool.alloc();

			for(int iSideParamIdx : ParamsHolder.get().getSideParamsIdx()) 
			{
				String sRaw = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, currentEmp.id, iSideParamIdx);
				String sStr = SideParamTypesHolder.get().humanizeSideparamValue(SideParamType.TableId.PERSONAL, iSideParamIdx, sRaw);
				xlsWriter().setValue("SIDE"+iSideParamNumber, sStr);
				iSideParamNumber++;
			}			

		} catch(Exception x) {
			Common.logException(x);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}	

	/**
	 * The writer is created from the named template and writes into the caller's byte stream.
	 */
	protected void xlsBeginAuto(String sReportName, ByteArrayOutputStream  xBAOS) throws ReportingException {
		xlWriter = XlReportWriterFactory.createInstance(sReportName, new XlOutputStream(xBAOS));
	}

	protected XlReportWriter xlsWriter() {
		return xlWriter;
	}

	/**
	 * Ends the writer and drops it, so xlsWriter() returns null until the next xlsBeginAuto.
	 */
	protected void xlsEndAuto() throws ReportingException {
		xlWriter.end();
		xlWriter = null;
	}
}
