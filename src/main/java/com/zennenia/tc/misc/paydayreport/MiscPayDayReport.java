/*
 * Builds a spreadsheet report of per-employee, per-day write-off amounts and their costs for a
 * period inside one calendar month. execute validates the chosen period and employee filter, then
 * starts the job that runs generateReport. generateReport first loads the selected employees into
 * empDataMap, then runs a PayDbLogParser, which calls back onPayBegin, onPayLog and onPayEnd for
 * each pay event to fill the day buckets. Finally it writes one row per employee and a total row.
 * The callbacks share the date, accountsId and accountIdToDiffMap fields, which hold the state of
 * the current pay event only.
 */
package com.zennenia.tc.misc.paydayreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.paylogdb.PayDbLogParser;
import com.zennenia.tc.paylogdb.PayLogEventDispatcher;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

public class MiscPayDayReport extends Report implements PayLogEventDispatcher  {
	
	private MiscPayDayReportParamPanel reportParamPanel = null;

	private Date date;
	/**
	 * Accounts touched by the current pay event, in first-seen order, with no duplicates.
	 */
	private Vector<Integer> accountsId=new Vector<Integer>();
	/**
	 * Summed newValue minus oldValue per account for the current pay event.
	 */
	private HashMap<Integer,Double> accountIdToDiffMap=new HashMap<Integer,Double>();
	/**
	 * Employee id to (day of month to summed change); insertion order follows the query's ORDER BY
	 * NAME, so rows come out sorted by name.
	 */
	private LinkedHashMap<Integer,HashMap<Integer,Double>> empDataMap=new LinkedHashMap<Integer,HashMap<Integer,Double>>();
	private HashMap<Integer,String> empDescMap=new HashMap<Integer, String>();

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new MiscPayDayReportParamPanel();
	}
	
	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		if (xReportParamPanel instanceof MiscPayDayReportParamPanel){
			reportParamPanel = ((MiscPayDayReportParamPanel)xReportParamPanel);
		} else {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
		
		// Both ends of the period must be set before they are compared or split into calendars.
		if (reportParamPanel.getDatetime1() == null || reportParamPanel.getDatetime2() == null) {
			Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
			return;
		}
		
		if (reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
			Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
			return;
		}
		
        Calendar xC1 = Common.createCalendar();
        xC1.setTime(reportParamPanel.getDatetime1());
        Calendar xC2 = Common.createCalendar();
        xC2.setTime(reportParamPanel.getDatetime2());
        // Day columns are keyed only by day of month, so a period spanning two months would merge
        // days from different months.
        if (xC1.get(Calendar.YEAR) != xC2.get(Calendar.YEAR) || xC1.get(Calendar.MONTH) != xC2.get(Calendar.MONTH)) {
    		Common.info(MainWindow.get(), Common.getStr("MiscPayDayReport.DatesShouldBeInOneMonth"));
    		return;
        }
		
		// An active filter with nothing selected would match no employee, so it is rejected before
		// the job starts.
		if (reportParamPanel.getEmpFilter().isActive() && reportParamPanel.getEmpFilter().getIdSet().isEmpty()){
			Common.info(MainWindow.get(), Common.getStr("MiscPayDayReport.SelectObjects"));
			return;
        }
		
		
		// Prepares the progress dialog: cancelable, with a visible log, and closing on completion
		// unless onPayLog later switches that off.
		setProgressValue(0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		reportParamPanel = null;
		xlsFree();
	}

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException, PayDbLogParser.PayDayDbLogParserException {
		// Fresh maps per run, so a repeated run does not reuse the previous run's employees or
		// amounts.
		empDataMap=new LinkedHashMap<Integer,HashMap<Integer,Double>>();
		empDescMap = new HashMap<Integer, String>();
		
		
		xlsBegin("misc_paydaylog");
		
		Calendar xCal = Common.createCalendar();
		xCal.setTime(reportParamPanel.getDatetime1());
		int iFromDay = xCal.get(Calendar.DAY_OF_MONTH);
		xCal.setTime(reportParamPanel.getDatetime2());
		int iToDay = xCal.get(Calendar.DAY_OF_MONTH);

		// hide the day columns outside the selected period
		for (int i=1;i<iFromDay;i++){
			xlsWriter().setColumnState(String.valueOf(i),false);
		}
		// Hides the columns after the end day, up to 31. For a period from the 5th to the 20th,
		// columns 1–4 and 21–31 are hidden.
		for (int i=31;i>iToDay;i--){
			xlsWriter().setColumnState(String.valueOf(i),false);
		}
		
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().setValue("DATEBEG", Common.dateToStr(reportParamPanel.getDatetime1()));
		xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));
		// Drops the first three characters of the date-only string of the period start.
		xlsWriter().setValue("DDYYYY", Common.dateToStrNoTime(reportParamPanel.getDatetime1()).substring(3));
		xlsWriter().endRow();
		
		SqlConnection xSqlConnection = null;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ID,DESCRIPTION FROM PERSONAL");
		sb.append(" WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
		// When the filter can be optimized, its id list goes straight into the SQL IN clause.
		// Otherwise the filter is applied row by row below.
		if (reportParamPanel.getEmpFilter().isActive() && reportParamPanel.getEmpFilter().canBeOptimized()){
			sb.append(" AND ID IN (");
			sb.append(reportParamPanel.getEmpFilter().getWhereList());
			sb.append(")");
		}
		sb.append(" ORDER BY NAME");
		String sQuery = sb.toString();
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			
			while (xSqlRes.next()) { 
				// Skips a row only when the filter is active, could not be pushed into SQL, and
				// does not accept this id.
				if ((reportParamPanel.getEmpFilter().isActive()) && ((!reportParamPanel.getEmpFilter().isActive() || !reportParamPanel.getEmpFilter().canBeOptimized()) && !(reportParamPanel.getEmpFilter().isFiltered(xSqlRes.getInt("ID"))))){
					continue;
				}
				HashMap<Integer,Double> xData = empDataMap.get(xSqlRes.getInt("ID"));
				if (xData == null){
					xData = new HashMap<Integer,Double>();
					empDataMap.put(xSqlRes.getInt("ID"), xData);
					empDescMap.put(xSqlRes.getInt("ID"), xSqlRes.getString("DESCRIPTION"));
				}
			}
		} catch (Exception xE){
			Common.logException(xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		PayDbLogParser logParser = new PayDbLogParser();
		logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
		logParser.setOwnerFilter(reportParamPanel.getEmpFilter());
		// Only write-off events are reported. Each one triggers onPayBegin, then onPayLog per
		// change, then onPayEnd on this object.
		logParser.setIsWriteOffOnly(true);
		logParser.setEventDispatcher(this);
		logParser.setProgressDialog(this,0.,100.);
		// A failed or stopped parse ends the report without writing rows or closing the workbook.
		if (!logParser.parse()) {
			return;
		}
		
        // Prints at most two decimals and no trailing zeros: 3.456 becomes "3.46", and 2.0 becomes
        // "2".
        DecimalFormat xDC = new DecimalFormat("##.##");
        
    	double dVisitsTotal=0.;
    	double dCostsTotal=0.;
		
		for (int iEmpID: empDataMap.keySet()){
			
	    	PersonalDataItem emp = Database.getPersonalDataHolder().getById(iEmpID);
	    	// An id missing from the holder is skipped and gets no row.
	    	if (emp == null){
	    		continue;
	    	}
	    	xlsWriter().beginRow("ROW");
	    	
	    	xlsWriter().setValue("EMP",(emp == null) ? Common.getStr("common.noInBrackets") : emp.name);
	    	xlsWriter().setValue("NUMBER",(emp == null) ? Common.getStr("common.noInBrackets") : emp.number);
        	// Fills the department chain upwards: DEP3 is the employee's department, DEP1 its
        	// parent, and DEP2 the grandparent. A zero parent id or a missing item stops the walk.
        	if ( emp.getDepId() != 0){
        		PersonalDataItem xItem = Database.getPersonalDataHolder().getById(emp.getDepId());
        		if (xItem != null){
        			xlsWriter().setValue("DEP3",xItem.name);
        			if (xItem.parentId != 0){
        				xItem = Database.getPersonalDataHolder().getById(xItem.parentId);
        				if (xItem != null){
        					xlsWriter().setValue("DEP1",xItem.name);
        					if (xItem.parentId != 0){
        						xItem = Database.getPersonalDataHolder().getById(xItem.parentId);
        						if (xItem != null){
        							xlsWriter().setValue("DEP2",xItem.name);
        						}
        					}
        				}
        			}
        		}
        	}
	    	xlsWriter().setValue("DESC",empDescMap.get(iEmpID));
	    	// Reads the first key; an employee with no keys gets an empty card.
	    	xlsWriter().setValue("CARD",emp.keys.isEmpty() ? "" : CodeKeyDispFormat.W26.keyToString(emp.keys.get(0).key));
	    	
	    	Double dVisitsCounter=0.;
        	// Amounts are shown as absolute values, and a zero sum prints as blank. Day 3 holding
        	// −2 shows "2" in D03 and adds 2 to the visits counter.
        	for (int iDay=iFromDay; iDay<=iToDay; iDay++){
        		
        		if ( empDataMap.get(iEmpID).get(iDay) != null) {
        			double dTemp=empDataMap.get(iEmpID).get(iDay);
        			dTemp=Math.abs(dTemp);
        			xlsWriter().setValue(String.format("D%02d",iDay), (dTemp==0.)?"":xDC.format(dTemp));
        			dVisitsCounter+=dTemp;
        		} else {
        			xlsWriter().setValue(String.format("D%02d",iDay),"");
        		}
        	}
        	
        	xlsWriter().setValue("TOTALVISITS", xDC.format(dVisitsCounter));
        	
        	dVisitsTotal += dVisitsCounter;
        	
        	Double dCost = null;
        	try{
        		dCost = 0.;
        		// The employee's DESCRIPTION text is used as a price per unit. "150" with 4 visits
        		// gives TOTALCOSTS 600. With no description the cost stays 0.
        		if (empDescMap.get(iEmpID) != null){
        			dCost = Double.parseDouble(empDescMap.get(iEmpID));
        		}
        		xlsWriter().setValue("TOTALCOSTS", xDC.format(dVisitsCounter.doubleValue()*dCost.doubleValue()));
        		dCostsTotal+=dVisitsCounter*dCost;
        	}catch (NumberFormatException xNFE){
        		Common.logException(xNFE);
        		xlsWriter().setValue("TOTALCOSTS", "0");
        	}
        	xlsWriter().endRow();
		}
		xlsWriter().beginRow("TOTAL");
        xlsWriter().setValue("TOTALVISITS", xDC.format(dVisitsTotal));
        xlsWriter().setValue("TOTALCOSTS", xDC.format(dCostsTotal));
        xlsWriter().endRow();
		
		xlsEnd(true);
	}

	@Override
	public void onPayBegin(Date logDate) {
		// Resets the per-event accumulators so that amounts from one pay event never leak into the
		// next.
		date = logDate;
    	accountsId.clear();
    	accountIdToDiffMap.clear();
	}

	@Override
	public void onPayLog(int id, Date xDate, Date xOpDate, int iUserId,int accountId,
			int apId, int depId, double oldValue, double newValue) {
		try {
			if (!accountsId.contains(accountId)) {
				accountsId.add(accountId);
			}
			double diff = (accountIdToDiffMap.get(accountId)==null?0:accountIdToDiffMap.get(accountId));
			// Successive changes on one account are summed. 10→8 and then 8→7 give a diff of −3.
			accountIdToDiffMap.put(accountId, diff+(newValue-oldValue));
		} catch (Exception xE){
			Common.logException(xE);
			setTextFieldVisible(true);
			addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"),xE.toString()));
			setCloseAfterCompletion(false);
		}
	}

	@Override
	public void onPayEnd() throws SQLException {
		// Each account's summed diff is credited to the owner's bucket for the day of month of
		// this pay event's date.
		for (int accountId : accountsId) {
			Calendar xCal = Common.createCalendar();
			xCal.setTime(date);
			
			
			// Stays −1 when PAYACCS has no row for the account, and −1 is never a key in
			// empDataMap.
			int iEmpID=-1;
			SqlConnection xSqlConnection = null;
	    	ResultSet xSqlResForOwner;
	    	String sQuery = "SELECT OBJID FROM PAYACCS WHERE ID="+accountId;
	    	try {
	    		xSqlConnection = SqlPool.alloc();
	    		xSqlResForOwner = xSqlConnection.query(sQuery);
		    	if (xSqlResForOwner.next()) { 
		    		iEmpID=xSqlResForOwner.getInt("OBJID");
		    	}
	 		  } catch (Exception xE){
	 			  Common.logException(xE);
	 			  System.out.println("Error downloading log data from db: "+xE.toString());
	 			  // A query failure abandons the remaining accounts of this pay event.
	 			  return;
	 		  } finally {
	 			  SqlPool.release(xSqlConnection);
	 			  xSqlConnection = null;
	 		  }
	    	xSqlResForOwner.close();
	    	
	    	
			
			Double diff = accountIdToDiffMap.get(accountId);
           	HashMap<Integer, Double> xData = empDataMap.get(iEmpID);
           	// Accounts whose owner was not loaded in generateReport, for example one filtered out
           	// or not of type EMP, are ignored.
           	if (xData != null){
           		Double dDiffWas = (xData.get(xCal.get(Calendar.DAY_OF_MONTH))==null?0:xData.get(xCal.get(Calendar.DAY_OF_MONTH)));
           		xData.put(xCal.get(Calendar.DAY_OF_MONTH),dDiffWas+diff);
           	}
		}
	}
}
