/*
 * Builds a spreadsheet report that, for each status option configured under
 * Personal_SideParam0Combo, counts available employees with that status. It also counts how many
 * of them have a location event in the inner-territory zone at or after the start time stored in
 * the global SIDEPARAM0, and lists their names. generateReport drives the run: for each status it
 * calls statusProcessing to fill the count fields and statusListsProcessing to fill the two name
 * vectors, writes rows from them, then resets the per-status counts. The all-status counters
 * accumulate across the loop and feed the closing total row.
 */
package com.zennenia.tc.misc.vvmanager;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.Vector;

public class VVReport extends Report
{
	/**
	 * Names of every employee with the current status; cleared and refilled by
	 * statusListsProcessing for each status, so it only ever holds the latest one.
	 */
	Vector<String> namesStatusAll = new Vector<String>();
	/**
	 * The subset of names whose location matched the inner zone since the start time; refilled
	 * together with namesStatusAll.
	 */
	Vector<String> namesStatusEntered = new Vector<String>();

	/**
	 * Per-status counts are set by statusProcessing and zeroed after each status row; the
	 * all-status pair only grows during a run and is reset at the start of generateReport.
	 */
	private int currentStatusTotal;
	private int allStatusesTotal;
	private int currentStatusEntered;
	private int allStatusesEntered;
	
	@Override
	public ReportParamPanel createReportParamPanel()
	{
		return new ReportParamPanel();
	}


	@Override
	public void execute(ReportParamPanel xReportParamPanel)
	{
		// Progress, cancel, log and auto-close settings are applied before start() is called.
		setProgressValue(0);
		setCancelable(true,null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);		
		start();
		
		xlsFree();
	}
	
	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException
	{
		// Counters are zeroed here because the totals are accumulated with += and the same
		// instance may be run again.
		currentStatusEntered=0;
		allStatusesEntered=0;
		currentStatusTotal=0;
		allStatusesTotal=0;

		String sideParam0=Globals.get().getString("SIDEPARAM0");
		boolean sideParam0set=(sideParam0!=null && !sideParam0.isEmpty());

	    xlsBegin("misc_vvreport");		
		
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		
		if (sideParam0set)
		{				
			xlsWriter().setValue("START", Common.dateToStr(Common.parseDateTime(Globals.get().getString("SIDEPARAM0"))));
		}
		
		xlsWriter().endRow();

		// Without a start time no entry filter can be built, so the workbook is closed after the
		// header row and no queries are run.
		if (!sideParam0set)
		{
			xlsEnd(true);
			return;
		}
		
		// Combo entries are numbered from 1 in the configuration, hence the i+1 keys; the loop
		// bound is read from Configuration again on each pass.
		for (int i=0; i<Configuration.get().getValueInt("Personal_SideParam0Combo.Count"); i++)
		{
			statusProcessing(i);
			
			xlsWriter().beginRow("ROWSTATUS");
			xlsWriter().setValue("STATUS", Configuration.get().getValue("Personal_SideParam0Combo."+String.valueOf(i+1)));
			xlsWriter().setValue("STATUSTOTAL", Integer.toString(currentStatusTotal));
			xlsWriter().setValue("STATUSINTERRITORY", Integer.toString(currentStatusEntered));
			// Share is entered/total as a percentage with one decimal, e.g. 3 of 8 gives 37.5; a
			// zero total writes 0.0 instead of dividing by zero.
			if (currentStatusTotal!=0)
				xlsWriter().setValue("SHAREINTERRITORY", String.format("%.1f", (double)currentStatusEntered/currentStatusTotal*100));
			else
				xlsWriter().setValue("SHAREINTERRITORY", String.format("%.1f", (double)0));
			xlsWriter().endRow();
			// Reset before the next status because statusProcessing can return early without
			// assigning, which would otherwise carry this status's counts into the next row.
			currentStatusTotal=0;
			currentStatusEntered=0;
			
			statusListsProcessing(i);

			if (namesStatusEntered.size()>0)
			{
				xlsWriter().beginRow("ROWINTERRITORYLIST");
				xlsWriter().endRow();
				for (int j=0; j<namesStatusEntered.size(); j++)
				{
					xlsWriter().beginRow("ROWINTERRITORYNAME");
					xlsWriter().setValue("FIO", namesStatusEntered.get(j));
					xlsWriter().endRow();				
				}
			}
			
			if (namesStatusAll.size()>0)
			{
				xlsWriter().beginRow("ROWOUTTERRITORYLIST");
				xlsWriter().endRow();
				for (int j=0; j<namesStatusAll.size(); j++)
				{
					// The outside list is the difference of the two vectors, compared by name
					// string, so a name already listed as entered is not repeated here.
					if (!namesStatusEntered.contains(namesStatusAll.get(j)))
					{					
						xlsWriter().beginRow("ROWOUTTERRITORYNAME");
						xlsWriter().setValue("FIO", namesStatusAll.get(j));
						xlsWriter().endRow();
					}
				}
			}
		}	

		xlsWriter().beginRow("ROWTOTAL");
		xlsWriter().setValue("TOTAL", Integer.toString(allStatusesTotal));
		xlsWriter().setValue("INTERRITORY", Integer.toString(allStatusesEntered));
		if (allStatusesTotal!=0)
			xlsWriter().setValue("SHAREINTERRITORY", String.format("%.1f", (double)allStatusesEntered/allStatusesTotal*100));
		else
			xlsWriter().setValue("SHAREINTERRITORY", String.format("%.1f", (double)0));
		xlsWriter().endRow();
		
		xlsEnd(true);
	}
	
	/**
	 * Runs two COUNT queries for one status. The first counts everyone with the status; the second
	 * adds the zone and time filters to count those who entered. Each result goes into the current
	 * field and is added to the running total. Index 0 acts as the default status: it also matches
	 * employees with no side-parameter row or a null or empty value. Any exception is printed and
	 * swallowed, and the pooled connection is released in finally.
	 */
	private void statusProcessing(int statusIndex)
	{
		String statusName = Configuration.get().getValue("Personal_SideParam0Combo."+(statusIndex+1));
		SqlConnection xSqlConnection=null;

		//расчет количества добившихся/всех
		try {
			xSqlConnection = SqlPool.alloc();
			String sQuery = 
					"SELECT COUNT(*) AS R FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND ";
			if(statusIndex==0)
				{ sQuery += " ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID) = 0 " + 
														  "OR (SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND (VALUE IS NULL OR VALUE='' OR VALUE=?)) = 1)"; }				
			else
				{ sQuery += " ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND VALUE=?) = 1)"; }			

			ResultSet xSqlRes = xSqlConnection.query(sQuery, statusName);
			if (xSqlRes==null)
				return;
		    
			if (xSqlRes.next())
			{
				currentStatusTotal=xSqlRes.getInt("R");
				allStatusesTotal+=currentStatusTotal;
			}
		    xSqlRes.close();   

		    // The start time is split into fields to build a literal 'yyyy-MM-dd HH:mm:ss' string
		    // for comparison with LOCATIONACT; Calendar months are zero-based, hence the +1.
		    Date xDate=Common.parseDateTime(Globals.get().getString("SIDEPARAM0"));
			Calendar xCal=Common.createCalendar();
			xCal.setTime(xDate);
	
		    int y, mo, d, h, mi, s;
		    y=xCal.get(Calendar.YEAR);
		    mo=xCal.get(Calendar.MONTH)+1;
		    d=xCal.get(Calendar.DAY_OF_MONTH);
		    h=xCal.get(Calendar.HOUR_OF_DAY);
		    mi=xCal.get(Calendar.MINUTE);
		    s=xCal.get(Calendar.SECOND);		   

		    int zoneId;
		    Optional<Zone> zone = ZonesProvider.getInstance().findByNameEquals(Common.getStr("VVManager.InnerTerritory"));
	    	if (zone.isPresent())
	    	{
	    		zoneId = zone.get().id;
	    	}
	    	else
	    	{
	    		// If no zone has the configured inner-territory name, the entered count stays 0
	    		// while the total has already been added.
	    		return;
	    	}
		    
		    //подсчет добившихся
 			StringBuffer sb = new StringBuffer();
 			sb.append("SELECT COUNT(*) AS R FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND");
 			if(statusIndex==0)
 				sb.append(" ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID) = 0 " + 
 						  "OR (SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND (VALUE IS NULL OR VALUE='' OR VALUE=?)) = 1)");
 			else
	 			sb.append(" ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND VALUE=?) = 1)");
 			
 			sb.append(" AND LOCATIONZONE="+zoneId+" AND LOCATIONACT IS NOT NULL");
 			sb.append(String.format(" AND LOCATIONACT>='%04d-%02d-%02d %02d:%02d:%02d'", y, mo, d, h, mi, s));
			
 			xSqlRes = xSqlConnection.query(sb.toString(), statusName);
			if (xSqlRes==null)
				return;
		    
			if (xSqlRes.next())
			{
				currentStatusEntered=xSqlRes.getInt("R");
				allStatusesEntered+=currentStatusEntered;
			}
		    xSqlRes.close();   
			
	    }
		catch(Exception xE)
	    {
	      System.out.println(xE.getMessage());
	      return;
	    }       
	    finally
	    {
	      SqlPool.release(xSqlConnection); xSqlConnection=null;
	    } 
	}
	
	/**
	 * Applies the same filters as statusProcessing but selects names. All holders of the status go
	 * into namesStatusAll, and those who entered the zone since the start time go into
	 * namesStatusEntered. Both vectors are cleared first, so an early return or exception leaves
	 * them empty or partly filled for this status only.
	 */
	private void statusListsProcessing(int statusIndex)
	{
		namesStatusAll.clear();
		namesStatusEntered.clear();
		
		String statusName = Configuration.get().getValue("Personal_SideParam0Combo."+(statusIndex+1));
		SqlConnection xSqlConnection=null;

		//расчет списков добившихся/не добившихся
		try {
			xSqlConnection = SqlPool.alloc();
			String sQuery = 
					"SELECT NAME FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND";
			if(statusIndex==0)
				{ sQuery += " ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID) = 0 " + 
														  "OR (SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND (VALUE IS NULL OR VALUE='' OR VALUE=?)) = 1)"; }				
			else
				{ sQuery += " ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND VALUE=?) = 1)"; }			

			ResultSet xSqlRes = xSqlConnection.query(sQuery, statusName);
			if (xSqlRes==null)
				return;
		    
		    while (xSqlRes.next())
		    	namesStatusAll.add(Common.bytesToStr(xSqlRes.getBytes("NAME")));
		    xSqlRes.close();
		    
		    Date xDate=Common.parseDateTime(Globals.get().getString("SIDEPARAM0"));
			Calendar xCal=Common.createCalendar();
			xCal.setTime(xDate);
	
		    int y, mo, d, h, mi, s;
		    y=xCal.get(Calendar.YEAR);
		    mo=xCal.get(Calendar.MONTH)+1;
		    d=xCal.get(Calendar.DAY_OF_MONTH);
		    h=xCal.get(Calendar.HOUR_OF_DAY);
		    mi=xCal.get(Calendar.MINUTE);
		    s=xCal.get(Calendar.SECOND);
 			   

 		    int zoneId;
 		    Optional<Zone> zone = ZonesProvider.getInstance().findByNameEquals(Common.getStr("VVManager.InnerTerritory"));
 	    	if (zone.isPresent())
 	    	{
 	    		zoneId = zone.get().id;
 	    	}
 	    	else
 	    	{
 	    		return;
 	    	}
 		    
 		    //список добившихся
 			StringBuffer sb = new StringBuffer();
 			sb.append("SELECT NAME FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND ");
 			if(statusIndex==0)
 				sb.append(" ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID) = 0 " + 
 						  "OR (SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND (VALUE IS NULL OR VALUE='' OR VALUE=?)) = 1)");
 			else
 	 			sb.append(" ((SELECT COUNT(*) FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND PARAM_IDX=0 AND OBJ_ID=ID AND VALUE=?) = 1)");
 			
 			sb.append(" AND LOCATIONZONE="+zoneId+" AND LOCATIONACT IS NOT NULL");
 		    sb.append(String.format(" AND LOCATIONACT>='%04d-%02d-%02d %02d:%02d:%02d'", y, mo, d, h, mi, s));
 			
 		    xSqlRes = xSqlConnection.query(sb.toString(), statusName);
 			if (xSqlRes==null)
 				return;
 		    
 			while (xSqlRes.next())
 		    	namesStatusEntered.add(Common.bytesToStr(xSqlRes.getBytes("NAME")));
 		    xSqlRes.close();   
			
	    }
		catch(Exception xE)
	    {
	      System.out.println(xE.getMessage());
	      return;
	    }       
	    finally
	    {
	      SqlPool.release(xSqlConnection); xSqlConnection=null;
	    } 
	}
}
