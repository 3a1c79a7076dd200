/*
 * Builds a spreadsheet report that lists, for each employee and day, the times and devices of
 * their passes as OUT/IN pairs. generateReport writes the header and then runs log parsing, and
 * the parser's callbacks fill the shared data table. onDayBegin clears the table, onPassDetected
 * stores each accepted pass as a minute-of-day event under the employee id, and onDayEnd writes
 * the rows for every listed employee. Before writing, an event that repeats the previous direction
 * within the configured suppression interval is dropped. A row holds five columns, each with an
 * OUT slot A and an IN slot B, and extra events go on CONT rows.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.LogEventDispatcher.Direction2;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter.EndRequest;
import com.zennenia.tc.rules.DayTime;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class MiscAutoparkDaySummReporter extends Reporter {
    static final int COLUMNS_COUNT = 5;

    /**
     * When true, an employee with no remaining events for the day gets no NOINFO row.
     */
    boolean excludeCompletePresence;
    Date dayDate;
    /**
     * Per-day events keyed by employee id; it is cleared on each onDayBegin, so it only ever holds
     * the current day.
     */
    Hashtable<Integer,ParseTimeData> data = new Hashtable<Integer, ParseTimeData>();
    /**
     * Suppression interval in minutes; a value of zero or less turns the filtering off.
     */
    int Misc_AutoparkDaySummReport_SuppInt = 0;

    protected class ParseTimeData {
        public Vector<PassEvent> passEvents = new Vector<PassEvent>();
    }

    protected class PassEvent {
        int dev;
        int dayTime;
        Direction2 direction;
    }

    public MiscAutoparkDaySummReporter(boolean bExcludeCompletePresence) {
        super(false, true);
        this.excludeCompletePresence = bExcludeCompletePresence;
        // The interval is read from configuration once, when the reporter is built.
        Misc_AutoparkDaySummReport_SuppInt = Configuration.get().getValueInt("Misc_AutoparkDaySummReport_SuppInt");
    }

    //--- Reporter abstract implementation ---
    protected void generateReport() throws ReportingException,EndRequest {
        // prepare list of persons
        dbLogParser.setFetchEmpId0(false);
        dbLogParser.setFetchEmpIdSet(personalSelection);

        // Every employee in this list gets rows on each reported day, whether or not they passed;
        // the list is then reordered by sortEmpListByDepName.
        empSortedData = RepositoryProvider.getInstance()
                .getRepository(PersonalRepo.class)
                .getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");
        sortEmpListByDepName();

        beginReport(Reporter.Destination.DEST_XL, "misc_autopark_day_summary");
        dumpReportHead();
        // The finished report is opened only when the parse returns true; otherwise it is just
        // ended.
        if (parseLogsForDateRange()) {
            endReport();
            openReport();
        } else
            endReport();
    }

    private void dumpReportHead() throws ReportingException, EndRequest {
        xlWriter.beginRow("HEAD");
        xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
        xlWriter.setValue("DATEBEG",Common.dateToStr(dateBeg));
        xlWriter.setValue("DATEEND",Common.dateToStr(dateEnd));
        // Each of the five columns gets the same pair of captions: A for the first slot and B for
        // the second.
        for(int i=0; i<COLUMNS_COUNT; i++) {
            xlWriter.setValue("CAP" + i + ".A", Common.getStr("ReportTemplate.misc_AutoParkDaySumm.events.cap.1"));
            xlWriter.setValue("CAP" + i + ".B", Common.getStr("ReportTemplate.misc_AutoParkDaySumm.events.cap.2"));
        }
        xlWriter.endRow();
    }


	//---= Event handlers implementation =---
	public void onDayBegin(Date xDate) {
		dayDate = Common.truncDate(xDate);
        data.clear();
	}
	public void onDayEnd(Date xDate) throws ReportingException,EndRequest {
		// Days before the start date are skipped, as is any day whose end time is later than one
		// second before dateEnd.
		if ((Common.truncDate(xDate).getTime() < Common.truncDate(dateBeg).getTime())
             ||(xDate.getTime() > dateEnd.getTime()- 1000)
           )
			return;

        for(PersonalDataItem xEmp: empSortedData) {
            writeReportItemForEmp(dayDate,xEmp);
        }
	}

	public void onPassDetected(Date xDate, int iDev, byte[] bKey, int iEmp, int iRule, Direction2 eDir) throws ReportingException {
	    long lDate = xDate.getTime();
        if (!checkEventTimestamp(lDate, xDate, iEmp, eDir)) return;

		// skip passes without a known person
		if (iEmp == 0)
			return; // not our man
        if (personalSelection!=null && !personalSelection.contains(iEmp))
            return;
			// put into list emp for table calculation, calculating minutes elapsed from day beginning
			// till this pass
			if (lDate >= dateBeg.getTime() && lDate <= dateEnd.getTime()) {
				// Minutes since midnight, rounded to the nearest minute by adding half a minute
				// first; for example, 08:15:40 gives (29740000+30000)/60000 = 496. A result
				// outside 0..1439, such as 23:59:30 rounding up to 1440, is dropped.
				long lDayTime = (xDate.getTime() - dayDate.getTime() + 30000 ) / 60000;
	            if(lDayTime < 0 || lDayTime >= (24*60) )
	            	return;
	            int iDayTime = (int)lDayTime;
	            PassEvent xEvent = new PassEvent();
	            xEvent.dev = iDev;
	            xEvent.dayTime = iDayTime;
	            xEvent.direction = eDir;
	            // The employee's container is created the first time they pass on a given day.
	            ParseTimeData xParseTimeData = data.get(iEmp);
	            if(xParseTimeData == null) {
	            	xParseTimeData = new ParseTimeData();
	            	data.put(iEmp, xParseTimeData);
	            }
	            xParseTimeData.passEvents.add(xEvent);
			}

	}

	/**
	 * Gives "name (number)", with either part left out when it is empty, and "???" for a null
	 * employee.
	 */
	private String formatName(PersonalDataItem xEmployeeData) {
		if(xEmployeeData == null)
			return "???";
		StringBuffer sb = new StringBuffer();
		if(xEmployeeData.name != null && xEmployeeData.name.length() > 0)
			sb.append(xEmployeeData.name);
		
		if(xEmployeeData.number != null && xEmployeeData.number.length() > 0) {
			if(sb.length() > 0)
				sb.append(" ");
			sb.append("(").append(xEmployeeData.number).append(")");
			 
		}
		return sb.toString();
	}

    private ParseTimeData patchParseTimeData( ParseTimeData xEmpRecord ){

        // drops events that repeat the direction of the previous event within
        // the configured suppression interval (in minutes)

        if ( xEmpRecord == null )
           return xEmpRecord;

        // The check compares each event with the event just before it, even when that event was
        // itself dropped. With an interval of 5, the OUT events at 480, 483 and 487 keep only 480.
        // The record is changed in place.
        if ( Misc_AutoparkDaySummReport_SuppInt <= 0 )
          return xEmpRecord;

        Vector<PassEvent> passEvents = xEmpRecord.passEvents;

        if ( passEvents == null || passEvents.size() == 0 )
          return xEmpRecord;

        Vector<PassEvent> passEventsNew = new Vector<PassEvent>();

        PassEvent last = null;
        for ( PassEvent e : passEvents ){
          if ( last == null || last.direction != e.direction || e.dayTime - last.dayTime >= Misc_AutoparkDaySummReport_SuppInt ){
            passEventsNew.add( (e) );
          }
          last = e;
        }
        xEmpRecord.passEvents = passEventsNew;
        return xEmpRecord;
    }

	// writes the report rows of one employee for the given day
	protected void writeReportItemForEmp(Date xDate, PersonalDataItem xEmployeeData) throws ReportingException, EndRequest
	{
		int iEmpId = xEmployeeData.id;
		ParseTimeData xEmpRecord = patchParseTimeData(data.get(iEmpId));
		String sDate = Common.formatDate(xDate);
		if(xEmployeeData == null)
			return;
        // An empty list counts as no data, so the employee gets a NOINFO row.
        if ( xEmpRecord != null && xEmpRecord.passEvents.size() == 0 )
        	xEmpRecord = null;
		if(xEmpRecord == null) {
			if(excludeCompletePresence)
				return;
			xlWriter.beginRow("NOINFO");
			xlWriter.setValue("DATE", sDate);
			xlWriter.setValue("NAME", formatName(xEmployeeData));
			xlWriter.endRow();
			return;
		}
		// generate row
        xlWriter.beginRow("ROW");
		xlWriter.setValue("DATE", sDate);
		xlWriter.setValue("NAME", formatName(xEmployeeData));
		
		boolean rowInProgress = true;
		int column = 0;
		
		// dir is the slot the next event is expected to fill: OUT means the A slot of the column
		// and IN means its B slot.
		Direction2 dir = Direction2.OUT;
		for (PassEvent xEvent : xEmpRecord.passEvents) {
			if (!rowInProgress) {
				xlWriter.beginRow("CONT");
				rowInProgress = true;
				column = 0;
                dir =  Direction2.OUT;
			}
            // An OUT event arriving after an OUT that is already in the last column would move to
            // column 5, which is past the template, so the event starts a new CONT row instead.
            if ( column == COLUMNS_COUNT - 1 && dir == Direction2.IN && xEvent.direction == Direction2.OUT ) {
                xlWriter.endRow();
                xlWriter.beginRow("CONT");
                column = 0;
                dir =  Direction2.OUT;
            }
            // When the event's direction differs from the expected one, the slot it would have
            // filled stays empty. An IN at the start of a column goes straight into B, and a
            // second OUT moves on to the next column's A.
            if ( dir != xEvent.direction ){
                if ( dir == Direction2.IN ){
                    column++;
                }
                dir = xEvent.direction;
            }
            // The cell text is the time from DayTime, followed by the device number in
            // parentheses.
            String value = ( new DayTime( xEvent.dayTime )).getStr() + " ("+ Integer.toString(xEvent.dev) + ")" ;
            xlWriter.setValue("D" + column + "." + (dir == Direction2.OUT ? "A" : "B"), value) ;
			if ( dir == Direction2.IN ){
                column ++;
                dir = Direction2.OUT;
            } else {
                dir = Direction2.IN;
            }
			// After five columns the row is closed, and the next event, if there is one, opens a
			// CONT row and resets the column and direction.
			if (column == COLUMNS_COUNT) {
				xlWriter.endRow();
				rowInProgress = false;
				column = -1;
				dir = null;
			}
		}
		if (rowInProgress)
			xlWriter.endRow();
	}
}
