/*
 * Builds a spreadsheet of how long each selected employee spent in each selected zone on each day
 * of a chosen period. execute checks the period and calls start. generateReport then loads
 * employees and departments and lays out a day × zone × employee grid of rows. It feeds database
 * pass events through a LogFilter into the adapter and turns the collected passes into seconds per
 * row. Durations must be filled while the grid is still in that layout, because findRow and getIdx
 * index into it, so orderData only sorts afterwards and dumpResult writes grouped rows plus an
 * optional total block.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher.Direction2;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.PersonalAction;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter.EndRequest;
import com.zennenia.tc.server.ZoneDataHolder;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class ZonePresenceTimeReport extends Report
{
	/**
	 * Scale for setProgressValue; each loop maps its processed count onto this 0–100 range.
	 */
	public static final double progressMin = 0.0;
	public static final double progressMax = 100.0;
	
	/**
	 * Read by generateReport, orderData and dumpResult for the filters, the chosen order and the
	 * output options.
	 */
	private ZonePresenceTimeReportParamPanel reportParamPanel = null;	
	
	
	/**
	 * One pass kept for an employee: when it happened, the device it was read on, and the
	 * direction that getZone uses to tell which zone was entered.
	 */
	private class LogLine
	{
		public Date date = null;
		public int ap = -1;
		public Direction2 dir = null;
		public LogLine(Date date, int ap, Direction2 dir)
		{
			super();
			this.date = date;
			this.ap = ap;
			this.dir = dir;	
		}		
	}
	
	/**
	 * Passes per employee id. A key is created for every employee in empData before parsing, and
	 * the adapter drops events for ids without a key.
	 */
	private HashMap<Integer, Vector<LogLine>> logs = new HashMap<Integer, Vector<LogLine>>();	
	/**
	 * Department id to name, filled by onInitEmp from DEP items allowed by the user's department
	 * restriction.
	 */
	private HashMap<Integer, String> depToName = new HashMap<Integer, String>();
	
	/**
	 * One output cell: an employee in a zone on a day, with duration in seconds summed by
	 * updateDurationByPasses. createdDate is the employee's creation time and gates the
	 * extrapolation before the first pass and after the last one.
	 */
	private class ZonePresenceTimeRow
	{
		public int emp = -1;
		public String name = null;
		public String dep = null;
		public int zone = -1;
		public String sZone = null;
		public Date date = null;
		public long duration = 0;
		public Date createdDate = null;
	}
	
	/**
	 * One template row per employee, with no zone or date, copied into data for every day and
	 * zone; its size is the stride used by getIdx and findRow.
	 */
	private Vector<ZonePresenceTimeRow> empData = new Vector<ZonePresenceTimeRow>();
	
	
	/**
	 * Zones accepted by the zone filter, in holder order; their count is the zone stride of the
	 * grid.
	 */
	private Vector<Zone> zones = new Vector<Zone>();	
	/**
	 * Rows ordered by day, then zone, then employee, until orderData re-sorts them.
	 */
	private Vector<ZonePresenceTimeRow> data = new Vector<ZonePresenceTimeRow>();

	/**
	 * Device-to-zone information used by getZone; created in generateReport before parsing.
	 */
	private DeviceOverviewData deviceOverviewData = null;
	
	/**
	 * startDate is midnight of the first day and endDate is midnight after the last day, the
	 * day-aligned span used for the grid and the log query. The originals keep the exact requested
	 * times used to clip durations.
	 */
	private Date startDate = null;
	private Date endDate = null;
	private Date startDateOriginal = null;
	private Date endDateOriginal = null;

	/**
	 * Time the report was started; calcDurationWithinBoundaries never counts time after it.
	 */
	private Date creationDate = null;
	
	/**
	 * Collects passes per employee while DbLogParser.parse runs; events reach it through the
	 * LogFilter.
	 */
	LogEventAdapter logEventAdapter = new LogEventAdapter()
	{			
		@Override
		public void on2PassDetected2(Date xDate, long frameTs, int iDev, Direction2 eDirection, int eReason, int alkoValue,
			int iEmp, byte[] bKey)
		{
			// getZone only maps IN and OUT, so other directions are dropped, as are events with no
			// employee.
			if (eDirection == Direction2.N || eDirection == Direction2.X || iEmp == 0)
				return;

			// Only employees from empData have a vector; passes of anyone else are ignored.
			if (logs.get(iEmp) != null)
			{
				logs.get(iEmp).add(new LogLine(xDate, iDev, eDirection));
			}
		}
	};	
	
	@Override
	public ReportParamPanel createReportParamPanel()
	{
		return new ZonePresenceTimeReportParamPanel();
	}	
	
	@Override
	public void execute(ReportParamPanel xReportParamPanel)
	{
		// With a panel of any other type an error is shown and nothing runs.
		if (!(xReportParamPanel instanceof ZonePresenceTimeReportParamPanel))
		{
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
		
		// Taken before any work so durations are capped at the moment the report was requested.
		creationDate = new Date();
		
		reportParamPanel = (ZonePresenceTimeReportParamPanel) xReportParamPanel;

		startDateOriginal = reportParamPanel.getDatetime1();
		endDateOriginal = reportParamPanel.getDatetime2();
		
		// Midnight of the start day. Durations are later clipped back to startDateOriginal, so the
		// requested time of day still counts.
		startDate = Common.truncDate(startDateOriginal);
		
		// The end date is checked before it is shifted or rounded below.
		if ((startDate == null || reportParamPanel.getDatetime2() == null) || reportParamPanel.getDatetime2().before(startDate))
		{
			Common.info(MainWindow.get(), Common.getStr("ZonePresenceTimeReport.IncorrectDateRange"));
			return;
		}

		// Exclusive day-aligned end: a period ending at any time on its last day gives midnight
		// after that day, so the last day is a full grid day.
		endDate  = Common.truncDate(Common.addDaysToDate(endDateOriginal, 1));
		// Rounded after endDate is derived, so it only affects clipping.
		endDateOriginal = roundup59Minutes(endDateOriginal);

		setProgressValue(0.0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		
		reportParamPanel = null;
		xlsFree();
	}

	/**
	 * Moves a time whose minute is 59 forward by one minute, into the next hour, e.g. 17:59
	 * becomes 18:00 when the seconds are zero; other minutes are returned unchanged.
	 */
	private static Date roundup59Minutes(Date date)
	{
		Calendar calendar = Common.createCalendar();
		calendar.setTime(date);
		int minute = calendar.get(Calendar.MINUTE);
		if (minute==59)
		{
			calendar.add(Calendar.MINUTE, 1);
		}
		return calendar.getTime();
	}
	
	@Override
	protected void generateReport() throws EndRequest, ReportingException, IOException
	{
		// Reset because the total block in dumpResult switches default order on; the main listing
		// must use the order the user picked.
		reportParamPanel.setDefaultOrder(false);
		
		try
		{
			// Null when the user has no department restriction, which onInitEmp treats as all
			// departments allowed.
			final Set<Integer> xFilterSet = ActiveUser.getUser().isDepRestriction() ? ActiveUser.getUser().getAccessableDepSet() : null;			
			
			// Each personal item goes to onInitEmp; a ReportingException from it ends the report
			// with a database error message.
			Reporter.doForAllPersonal("ID,PARENT_ID,TYPE,NAME,CREATEDTIME", new PersonalAction()
			{			
				@Override
				public void onPersonalItem(ResultSet xItem) throws ReportingException
				{
					onInitEmp(xItem, xFilterSet);				
				}
			});
		}
		catch (ReportingException e)
		{
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}		
		
		ZoneDataHolder xZonesData = Database.getZoneDataHolder();
		xZonesData.updateFromDb();

		for (int i = 0; i < xZonesData.getCount(); i++)
		{
			Zone z = xZonesData.getItem(i);
			// Only zones the filter accepts get rows. updateDurationByPasses applies the same test
			// to zones taken from passes, so every zone it credits has a block in the grid.
			if (reportParamPanel.getZoneFilter().isFiltered(z.id, false))
				zones.add(z);
		}

		deviceOverviewData = new DeviceOverviewData();
		
		// Number of grid days; e.g. a period spanning three calendar days puts endDate three days
		// after startDate, giving days = 3.
		final int days = getDayNumber(endDate);
		
		// Builds the grid day by day, zone by zone, employee by employee, in the layout getIdx
		// relies on; with 3 days, 2 zones and 4 employees it holds 24 rows.
		for (int dayNumber = 0; dayNumber < days; dayNumber ++)
		{
			Date date = Common.addDaysToDate(startDate, dayNumber);
			for (int i = 0; i < zones.size(); i++)
			{
				Zone z = zones.get(i);
				for (ZonePresenceTimeRow row : empData)
				{					
					ZonePresenceTimeRow r = new ZonePresenceTimeRow();
					r.emp  = row.emp;
					r.name = row.name;
					r.dep = row.dep;
					r.createdDate = row.createdDate;
					r.zone = z.id;
					r.sZone = z.name;					
					r.date = date;
					data.add(r);
				}
			}	
		}

		// Keys must exist before parsing, since the adapter only appends to existing vectors.
		for (int i = 0; i < empData.size(); i++)
		{
			logs.put(empData.get(i).emp, new Vector<LogLine>());
		}
			
		Set<Integer> xSet = null;

		// With the employee filter active, the parser and filter get its ids after
		// removeAllParents; otherwise xSet stays null.
		if (reportParamPanel.getEmpFilter().isActive())
		{
			xSet = new HashSet<Integer>(reportParamPanel.getEmpFilter().getIdSetIfActive());
			EmpSetTools.removeAllParents(xSet);
		}
		
		// Events flow from the parser into this filter, configured by the
		// ZONE_PRESENCE_TIME_REPORT setting, and on to logEventAdapter.
		LogFilter xLogFilter = new LogFilter();
		xLogFilter.setLogEventDispatcher(logEventAdapter);
		xLogFilter.setEmpIdSet(xSet);
		xLogFilter.setDateBegin(startDate);
		xLogFilter.setDateEnd(endDate);
		xLogFilter.loadFilter("ZONE_PRESENCE_TIME_REPORT");

		DbLogParser xDbLogParser = new DbLogParser();
		xDbLogParser.setDateRange(startDate, endDate);
		xDbLogParser.setProgressDialog(this, 0.0, 100.0);
		xDbLogParser.setFetchEmpIdSet(xSet);
		// Events without an employee are not fetched, matching the adapter's own check.
		xDbLogParser.setFetchEmpId0(false);
		xDbLogParser.setEventDispatcher2(xLogFilter);
		
		try
		{
			xDbLogParser.parse();
		}
		catch (Exception xE)
		{
			// On failure the dialog stays open with the error line, and no workbook is written.
			Common.logException(xE);

			setTextFieldVisible(true);
			addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE.toString()));
			setCloseAfterCompletion(false);
			return;
		}				

		// Must run before orderData: findRow locates rows by their grid position, which sorting
		// changes.
		updateDurationByPasses();

		orderData();

		dumpResult();
	}
	
	/**
	 * Sorts data by the panel's chosen order; with no order flag set the grid order is kept.
	 * Collections.sort is stable, so rows that compare equal keep their grid order.
	 */
	private void orderData()
	{
		Comparator<ZonePresenceTimeRow> comparator = null;
		
	    // Zone order, also used for the total block: zone name, then department, then employee
	    // name with the id breaking ties between equal names, then date. Each employee's rows in a
	    // zone therefore list their days consecutively, which the totals loop depends on.
	    if (reportParamPanel.isDefaultOrder() || reportParamPanel.isOrderByZone())
	    {
	    	 comparator =  new Comparator<ZonePresenceTimeRow>() {
	    	        public int compare(ZonePresenceTimeRow x1, ZonePresenceTimeRow x2) {
	    	        	int orderByDate = x1.date.compareTo(x2.date);
	    	        	
	    	        	int orderByZone = x1.sZone.compareTo(x2.sZone);
		    	        int orderByDep = x1.dep.compareTo(x2.dep);
		    	        int orderByName = x1.name.compareTo(x2.name) == 0 ? (x1.emp == x2.emp ? 0 : x1.emp > x2.emp ? 1:-1) : x1.name.compareTo(x2.name);
		    	        int orderByEmp = orderByDep==0? orderByName:  orderByDep;
		    	        int orderZoneAndEmp = orderByZone==0? orderByEmp: orderByZone;
	    	            return orderZoneAndEmp==0 ? orderByDate : orderZoneAndEmp;
	    	        }
	    	    };	    	
	    }
	    else
	    	if (reportParamPanel.isOrderByDate())
		    {
		    	 // Date first, then zone name, department and employee.
		    	 comparator =  new Comparator<ZonePresenceTimeRow>() {
		    	        public int compare(ZonePresenceTimeRow x1, ZonePresenceTimeRow x2) {
		    	        	
		    	        	int orderByDate = x1.date.compareTo(x2.date);
		    	        	int orderByZone = x1.sZone.compareTo(x2.sZone);
			    	        int orderByDep = x1.dep.compareTo(x2.dep);
			    	        int orderByName = x1.name.compareTo(x2.name) == 0 ? (x1.emp == x2.emp ? 0 : x1.emp > x2.emp ? 1:-1) : x1.name.compareTo(x2.name);
			    	        int orderByEmp = orderByDep==0? orderByName:  orderByDep;
			    	        int orderZoneAndEmp = orderByZone==0? orderByEmp:  orderByZone;
		    	            return orderByDate==0 ? orderZoneAndEmp : orderByDate;
		    	        }
		    	    };		    	
		    }
	    	else
		    	if (reportParamPanel.isOrderByObj())
			    {
			    	 // Department and employee first, then zone name, then date.
			    	 comparator =  new Comparator<ZonePresenceTimeRow>() {
			    	        public int compare(ZonePresenceTimeRow x1, ZonePresenceTimeRow x2) {
			    	        	
			    	        	int orderByDate = x1.date.compareTo(x2.date);
			    	        	int orderByZone = x1.sZone.compareTo(x2.sZone);
				    	        int orderByDep = x1.dep.compareTo(x2.dep);
				    	        int orderByName = x1.name.compareTo(x2.name) == 0 ? (x1.emp == x2.emp ? 0 : x1.emp > x2.emp ? 1:-1) : x1.name.compareTo(x2.name);
				    	        int orderByZoneAndDate = orderByZone==0? orderByDate: orderByZone;
			    	            int orderByEmp = orderByDep==0? orderByName: orderByDep;	    	            
				    	        return  orderByEmp==0 ? orderByZoneAndDate: orderByEmp;
			    	        }
			    	    };		    	
			    }

	    if (comparator != null)
	    	Collections.sort(data, comparator);
	}
	
	private void dumpResult() throws ReportingException, EndRequest, IOException
	{
		// Every row below starts from a named template row, with values set by column key.
		xlsBegin("zonepresencetime");

		xlsWriter().beginRow("TITLE");		
		xlsWriter().endRow();
		
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(creationDate));
		xlsWriter().setValue("TIME1", Common.dateToStr(startDate));
		// endDate is exclusive, so one day is subtracted to show the last requested day.
		xlsWriter().setValue("TIME2", Common.dateToStr(Common.roundupDate(Common.addDaysToDate(endDate, -1))));
		xlsWriter().endRow();
		
		String sHead = "";
		String sRow = "";
		
		// Heading chosen to match the grouping used below; date order and no order both use HEAD3.
		if (reportParamPanel.isOrderByZone())
			sHead = "HEAD1";
		else
			if (reportParamPanel.isOrderByObj())
				sHead = "HEAD2";
			else
				sHead = "HEAD3";
		
		xlsWriter().beginRow(sHead);
		xlsWriter().endRow();
		
		Date lastDate =  null;
		String lastDep = "";
		
		int iProcessed = 0;
		int lastZone  = -1;
		int lastEmp = -1;		
		
		for (ZonePresenceTimeRow x: data)
		{
			if (toBeTerminated())
					return; 
			
			setProgressValue(progressMin + (progressMax - progressMin) * iProcessed/data.size());
			iProcessed++;

			// Compared with the previously written row, before the group checks below reset the
			// last values. The department is always shown in object order, the name in date order
			// and the zone in zone order.
			final boolean hideDuplicateDep = (lastDep.equals(x.dep) && !reportParamPanel.isOrderByObj());
			final boolean hideDuplicateEmp = (lastEmp == x.emp && !reportParamPanel.isOrderByDate());
			final boolean hideDuplicateZone = (lastZone == x.zone && !reportParamPanel.isOrderByZone());
			
		  // Zone order: a new zone writes a TEXT heading with its name and its first row uses
		  // ROW11; a department change inside a zone also uses ROW11, other rows ROW1.
		  if (reportParamPanel.isOrderByZone())
		    {
			  if  (lastZone != x.zone)
			  {
					xlsWriter().beginRow("TEXT");			
					xlsWriter().setValue("TEXT",  x.sZone);					
					xlsWriter().endRow();
					
					lastZone = x.zone;
					lastDep = "";
					lastEmp = -1;
					lastDate = null;
					
					sRow = "ROW11";
			  }
				else
					if (!lastDep.equals(x.dep))
					{
						lastEmp = -1;
						lastDate = null;
						sRow = "ROW11";
					}
					else 
						sRow = "ROW1";
		    }
			else
				if (reportParamPanel.isOrderByObj())
				{
					  // Object order: a new department gets a TEXT heading, the first row of each
					  // department or employee uses ROW22, and the rest use ROW2.
					  if  (!lastDep.equals(x.dep))
					  {
							xlsWriter().beginRow("TEXT");			
							xlsWriter().setValue("TEXT",  x.dep);
							xlsWriter().endRow();
							
							lastDep = x.dep;
							lastEmp = -1;
							lastDate = null;
							lastZone = -1;
							
							sRow = "ROW22";
					  }
						else
							if (lastEmp != x.emp)
							{
								lastDate = null;
								lastZone = -1;
								
								sRow = "ROW22";
							}
							else 
								sRow = "ROW2";					
				}
				else
				{
					// Other orders group by date: a new date gets a TEXT heading with the day, a
					// zone change within the date uses ROW33, and other rows use ROW3.
					if (lastDate != null && lastDate.equals(x.date))
					{
						if  (lastZone != x.zone)
						{
							lastEmp = -1;
							lastDep = "";							
							sRow = "ROW33";
					    }
						else 
							sRow = "ROW3";
					}						
					else
					{
						xlsWriter().beginRow("TEXT");			
						xlsWriter().setValue("TEXT",  Common.dateToStrNoTime(x.date));
						xlsWriter().endRow();
						
						lastDate = x.date;
						lastEmp = -1;
						lastDep = "";
						lastZone = -1;						
						
						sRow = "ROW33";						
					}
				}
		  
			// Skipped after the group handling, so headings still appear for groups whose rows are
			// all zero, and skipped rows do not update the last values.
			if (reportParamPanel.isHideEmptyRows() && x.duration == 0)
				continue;

			xlsWriter().beginRow(sRow);
			xlsWriter().setValue("DATE", Common.dateToStrNoTime(x.date));
			xlsWriter().setValue("DEP", 	hideDuplicateDep ? "" : x.dep );
			xlsWriter().setValue("NAME", (hideDuplicateEmp ? "" : x.name ));
			xlsWriter().setValue("ZONE", hideDuplicateZone ? "" : x.sZone );

			// Rounds seconds to the nearest minute: 3,690 s has remainder 30 and becomes 3,750 s,
			// giving h = 1, m = 2 and "01:02". Hours above 99 are printed without padding and are
			// not folded into days.
			long duration = x.duration;
			if ((int) duration%60 >= 30)
				duration += 60;
			
			final int h = (int)duration / 60 / 60;
			final int m = (int)(duration / 60) % 60;
			
			xlsWriter().setValue("DURATION", String.format(h <= 99 ? "%02d:%02d" : "%d:%02d", h, m ));
			
			xlsWriter().endRow();
			
			// Kept for the hide and grouping checks on the next row.
			lastDate = x.date;
			lastEmp = x.emp;
			lastDep = x.dep;
			lastZone = x.zone;
		}
		
		// The total block re-sorts data in zone order and writes one row per employee and zone,
		// holding the sum over all days.
		if (reportParamPanel.isTotalCheck())
		{
			xlsWriter().beginRow("AUTOEND");
			xlsWriter().endRow();
			
			xlsWriter().beginRow("EMPTY");
			xlsWriter().endRow();

			xlsWriter().beginRow("TOTAL");
			xlsWriter().endRow();

			xlsWriter().beginRow("EMPTY");
			xlsWriter().endRow();

			xlsWriter().beginRow("HEAD3");
			xlsWriter().endRow();
										
			// Default order makes orderData use the zone comparator; with it set, the hide checks
			// below drop their order conditions.
			reportParamPanel.setDefaultOrder(true);			
			orderData();
				
			long duration = 0;
			// skip counts the rows of the current group. Each employee has one row per day in each
			// zone and the zone sort keeps them together, so each run of days rows is one group.
			// With days = 3, the first two rows only add to duration and the third writes the sum.
			int skip = 1;
			int days = (int) Common.getDaysCount(startDate, endDate);
			lastZone = -1;
			lastEmp = -1;		
			lastDate =  null;
			lastDep = "";
			
			for (ZonePresenceTimeRow x: data)
			{
				if (toBeTerminated())
						return; 
				
				setProgressValue(progressMin + (progressMax - progressMin) * iProcessed/data.size());
				iProcessed++;				
				
				final boolean hideDuplicateDep = (lastDep.equals(x.dep) && (!reportParamPanel.isOrderByObj() || reportParamPanel.isDefaultOrder()));
				final boolean hideDuplicateZone = (lastZone == x.zone &&  (!reportParamPanel.isOrderByZone() || reportParamPanel.isDefaultOrder()));
				
				// Decided per row against the last written zone, so the group's last row picks
				// ROW33 or ROW3.
				if  (lastZone != x.zone)
				{				
					sRow = "ROW33";						
					lastDep = "";
				}
				else
					sRow = "ROW3";						
				
				duration += x.duration;
				
				if (skip < days)
				{
					skip++;
					continue;
				}
				
				skip = 1;

				if (reportParamPanel.isHideEmptyRows() && duration == 0)
					continue;

				xlsWriter().beginRow(sRow);
				// The date written is that of the group's last row, which after sorting is the
				// last day.
				xlsWriter().setValue("DATE", Common.dateToStrNoTime(x.date));
				xlsWriter().setValue("DEP", 	hideDuplicateDep ? "" : x.dep );
				xlsWriter().setValue("NAME", x.name);
				xlsWriter().setValue("ZONE", hideDuplicateZone ? "" : x.sZone );
				
				// Same nearest-minute rounding as the main listing, applied to the sum.
				if ((int) duration%60 >= 30)
					duration += 60;
				
				final int h = (int)duration / 60 / 60;
				final int m = (int)(duration / 60) % 60;
			
				xlsWriter().setValue("DURATION", String.format(h <= 99 ? "%02d:%02d" : "%d:%02d", h, m ));
				
				xlsWriter().endRow();
				
				// Reset so the next group starts from zero.
				duration = 0;
				lastDate = x.date;
				lastEmp = x.emp;
				lastDep = x.dep;
				lastZone = x.zone;				
			}
		}
		
		xlsEnd(true);
	}	
	
	/**
	 * For each employee, passes are walked in the order they were received, tracking the zone
	 * entered at the previous pass. The time until the next pass is added to that zone's rows,
	 * split at midnights. Time before the first pass and after the last pass is then credited to
	 * the zone the employee was in at those points. Employees without passes keep zero durations.
	 */
	protected void updateDurationByPasses()
	{
		Set<Integer> emps = new HashSet<Integer>();
		// Distinct ids, so an employee listed twice is processed once.
		for (ZonePresenceTimeRow r : empData)
			emps.add(r.emp);
		
		int iProcessed = 0;

		for (Integer emp : emps)
		{
			setProgressValue(progressMin + (progressMax - progressMin) * iProcessed/data.size());
			iProcessed++;

			// This local vector shadows the field of the same name.
			final Vector<LogLine> logs = this.logs.get(emp);

			Date xPassDate = null;
			// -1 means not in a reported zone: before the first pass, or after a pass on an
			// unknown device or into a zone the filter rejects. No time is credited while it
			// holds.
			int iCurrentZone = -1;
			
			for (LogLine log : logs)
			{
				if (iCurrentZone != -1)
				{							
						int passDay = getDayNumber(xPassDate);
						int day = getDayNumber(log.date);
						
						int days = day - passDay;

						// Same day: the whole interval goes to one row.
						if (days == 0)
						{
							ZonePresenceTimeRow r = findRow(emp, day, iCurrentZone);
							r.duration += calcDurationWithinBoundaries(xPassDate, log.date);
						}
						
						// Across midnight: the pass day gets the time up to its next midnight, the
						// current day the time from its midnight to the pass, and the days between
						// get whole days. E.g. entering at day 0 22:00 and leaving at day 2 03:00
						// credits 2 h, 24 h and 3 h to days 0, 1 and 2, each still clipped by
						// calcDurationWithinBoundaries.
						if (days >= 1)
						{
							ZonePresenceTimeRow r = findRow(emp, passDay, iCurrentZone);
							Date date = Common.addDaysToDate(Common.truncDate(xPassDate), 1);
							r.duration += calcDurationWithinBoundaries(xPassDate, date);
							
							r = findRow(emp, day, iCurrentZone);
							date = Common.truncDate(log.date);
							r.duration += calcDurationWithinBoundaries(date, log.date);
						
							if (days >= 2)
							{
								for (int d = passDay + 1; d < day; d++)
								{
									r = findRow(emp, d, iCurrentZone);
									// Day d counted from startDate; the local endDate below
									// shadows the field.
									date = Common.truncDate(Common.addDaysToDate(startDate,d));
									Date endDate = Common.addDaysToDate(date, 1);
									r.duration += calcDurationWithinBoundaries(date, endDate);									
								}
							}							
						}						
				}

				xPassDate = log.date;
				// bCurrent true gives the zone on the far side of the pass, the one the employee
				// is in afterwards.
				final int zone = getZone(log.ap, log.dir, true);
				iCurrentZone = reportParamPanel.getZoneFilter().isFiltered(zone, false) ? zone : -1;
			}

			// Extrapolation at both ends of the pass list.
			if (logs.size() >= 1)
			{
				LogLine log = logs.get(0);
				int day = getDayNumber(log.date);
				// bCurrent false gives the zone on the near side, where the employee was before
				// the first pass.
				final int zone = getZone(log.ap, log.dir, false);
				final int prevZone = reportParamPanel.getZoneFilter().isFiltered(zone, false) ? zone : -1;
				
				ZonePresenceTimeRow row = findRow(emp, day, prevZone);
				
				if  (prevZone != -1)
				{					
					if  (row != null)
					{			
						// Only for employees created before the period's first day. They are taken
						// to have been in that zone since the period began: from midnight to the
						// first pass on its day, plus whole days 0 to day − 1.
						if (row.createdDate != null && startDate.after(row.createdDate))
						{
							Date beginDate = Common.truncDate(log.date);
							row.duration +=  calcDurationWithinBoundaries(beginDate, log.date);
						
							for (int i = 0; i < day; i++)
							{
								row = findRow(emp, i, prevZone);
								
								beginDate = Common.truncDate(Common.addDaysToDate(startDate,i));
								Date endDate =  Common.addDaysToDate(beginDate, 1);							
								
								row.duration +=  calcDurationWithinBoundaries(beginDate, endDate);							
							}		
						}
					}					
				}				
				// After the last pass the employee is taken to stay in the zone entered, through
				// the end of the period. Unlike the head, only a non-null createdDate is required,
				// and time after creationDate is still not counted.
				log = logs.get(logs.size()-1);
				day = getDayNumber(log.date);
				
				final int zone2 = getZone(log.ap, log.dir, true);
				final int lastZone = reportParamPanel.getZoneFilter().isFiltered(zone2, false) ? zone2 : -1;
				
				row = findRow(emp, day, lastZone);
				
				if  (row != null && row.createdDate != null && lastZone != -1)
				{		
					Date endDate = Common.truncDate(Common.addDaysToDate(log.date, 1));
					row.duration +=  calcDurationWithinBoundaries(log.date, endDate);						
					// this.endDate is the field, because the local endDate shadows it; the loop
					// runs up to the last grid day.
					for (int i = day +1; i < Common.getDaysCount(startDate, this.endDate); i++)
					{
						row = findRow(emp, i, lastZone);
						Date beginDate = Common.truncDate(Common.addDaysToDate(startDate,i));
						endDate =  Common.addDaysToDate(beginDate, 1);	
						row.duration +=  calcDurationWithinBoundaries(beginDate, endDate);							
					}					
				}							
			}
		}
	}

	/**
	 * Returns the seconds of start to end that fall inside startDateOriginal to endDateOriginal
	 * and before creationDate, or 0 without overlap. E.g. a period of 08:00–18:00 and an interval
	 * of 06:00–10:00 give 08:00–10:00, 7,200 s, when creationDate is later.
	 */
	private long calcDurationWithinBoundaries(Date start, Date end)
	{
	    long duration = 0;
		if (startDateOriginal.compareTo(end) < 0 && endDateOriginal.compareTo(start) > 0)
	    {
	    	Date boundedStart = start;
	    	if (startDateOriginal.compareTo(start) > 0)
	    		boundedStart = startDateOriginal;

	    	Date boundedEnd = end;
	    	if (endDateOriginal.compareTo(end) < 0)
	    		boundedEnd = endDateOriginal;
	    	
	    	// A clipped interval starting at or after the report's creation lies wholly in the
	    	// future.
	    	if (boundedStart.compareTo(creationDate) >= 0)
				return 0;
			
			if (creationDate.compareTo(boundedEnd) < 0)
				boundedEnd = creationDate;

			duration =  (boundedEnd.getTime() - boundedStart.getTime())/1000;
	    }
		return duration;
	}
	
	/**
	 * Day index into the grid, 0 for the first day, counted from startDate with
	 * Common.getDaysCount.
	 */
	protected int getDayNumber(Date xDate)
	{
		return (int) Common.getDaysCount(startDate, xDate);
	}	
	
	/**
	 * Maps a pass to a zone id: an IN pass has zoneA on its current side and zoneB behind, and an
	 * OUT pass the reverse. Unknown devices and other directions give -1.
	 */
	protected int getZone(int iDev, Direction2 eDir, boolean bCurrent)
	{
		final DeviceOverviewData.InfoRecord x = deviceOverviewData.getDeviceInfo(iDev);
		if (x == null)
			return -1;

		if (eDir == Direction2.IN)
			return bCurrent ? x.zoneA : x.zoneB;
		else
			if (eDir == Direction2.OUT)
				return bCurrent ? x.zoneB : x.zoneA;
			else
				return -1;
	}	
		
	/**
	 * Called for every personal item. Departments allowed by xFilterSet are recorded by name.
	 * Employees accepted by the employee filter whose parent is allowed, or any parent when
	 * xFilterSet is null, get a template row in empData. Any exception is rethrown as
	 * ReportingException.
	 */
	private void onInitEmp(ResultSet xItem, Set<Integer> xFilterSet) throws ReportingException
	{
		try
		{
			final int id = xItem.getInt("ID");
			final String name = Common.bytesToStr(xItem.getBytes("NAME"));
			final String type = xItem.getString("TYPE");
			final boolean isEmp = "EMP".equals(type);
			final boolean isDep = "DEP".equals(type);
			final Date createdDate = xItem.getDate("CREATEDTIME");
			
			if (isDep)
			{
				if (xFilterSet != null && !xFilterSet.contains(id))
					return; 

				depToName.put(id, name);				
			}			
			
			if (!isEmp || !reportParamPanel.getEmpFilter().isFiltered(id))
				return;
			
			int parentId = xItem.getInt("PARENT_ID");
			
			// The restriction is checked on the employee's parent id, so an employee whose parent
			// is not in the accessible set is left out.
			if (xFilterSet == null || xFilterSet.contains(parentId))
			{
				ZonePresenceTimeRow x = new ZonePresenceTimeRow();
				x.emp  = id;
				x.name = name;
				x.createdDate = createdDate;
				
				// Parent 0 gives an empty department; a parent whose name was not recorded before
				// this item shows as "???".
				if (parentId == 0)
					x.dep = "";
				else
				{
					final String depName = depToName.get(parentId);
					x.dep = depName == null ? "???" : depName;
				}
				
				empData.add(x);
			}	
		}
		catch (Exception e)
		{
			throw new ReportingException(e.toString());
		}
	}

	/**
	 * Finds the row for an employee, day and zone: getIdx locates the zone block and its
	 * empData.size() rows are scanned. Returns null when the zone has no block or the employee is
	 * absent, and only holds while data is in grid order.
	 */
	private ZonePresenceTimeRow findRow(int iEmp, int dayNumber, int zoneId)
	{
		final int base = getIdx(dayNumber, zoneId);
		if (base == -1)
			return null;
		for (int i = base; i < base + empData.size(); i++)
		{
			if (data.get(i).emp == iEmp)
				return data.get(i);
		}
		return null;		
	}
	
	// data is laid out by day, then by zone, then by employee
	private int getIdx(int dayNumber, int zoneId)
	{
		// Start of the day's block: day × employees × zones. Zone blocks follow in steps of the
		// employee count; e.g. with 4 employees and 2 zones, day 1 starts at 8 and its zones at 8
		// and 12. Returns -1 if no block has zoneId, which includes zone -1.
		final int dateIdx = dayNumber*empData.size()*zones.size();	

		for (int i = dateIdx; i < dateIdx + empData.size()*zones.size(); i += empData.size())
		{
			if (data.get(i).zone == zoneId)
				return i;
		}
		return -1;		
	}
}
