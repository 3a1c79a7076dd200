/*
 * Produces a spreadsheet that lists every pass event of the selected available employees, day by
 * day over the report range. generateReport loads the employees sorted by department and, if
 * requested, maps each employee's code keys to their descriptions. It then writes the header
 * before log parsing starts. During parsing, the base class drives the callbacks: onDayBegin
 * resets the per-day buffer data, onPassDetected fills it per employee, and onDayEnd writes each
 * employee's rows in sorted order. The report is opened only if parsing succeeds.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.stream.Collectors;

public class RawEventReporter extends Reporter
{	boolean excludeCompleteAbsence;
  boolean posColumn;
  boolean ruleColumn;
  protected boolean displayCodeKeyColumn = false;
  protected boolean displayCodeKeyDescColumn = false; 
  /**
   * Employee id mapped to (code key as text from Common.bytesToStr mapped to its description);
   * filled only when the description column is enabled.
   */
  HashMap<Integer, HashMap<String, String>> codekeyDesc = new HashMap<>();

	/**
	 * Both flags are read in generateReport to toggle columns and load descriptions, so they must
	 * be set before the report runs.
	 */
	public void setDisplayCodekeyColumn(boolean value) { displayCodeKeyColumn = value; }
  public void setDisplayCodekeyDescColumn(boolean value) { displayCodeKeyDescColumn = value; }
	/**
	 * Truncated date of the day being parsed, set in onDayBegin and used as the row date in
	 * onDayEnd.
	 */
	java.util.Date dayDate;
	/**
	 * Buffer of the current day's accepted events keyed by employee id; it is cleared at each day
	 * start.
	 */
	Hashtable<Integer, ParseTimeData> data=new Hashtable<Integer, ParseTimeData>();
	private DeviceOverviewData deviceOverviewData = null;

	protected class ParseTimeData
	{
		public Vector<PassEvent> passEvents = new Vector<PassEvent>();
	};

	/**
	 * dayTime holds the full millisecond timestamp taken from the event date.
	 */
	protected class PassEvent
	{
		int dev;
		long dayTime;
		LogEventDispatcher.Direction2 direction;
		int empId;
    byte codekey[];
    
    PassEvent() { 
      empId = 0; 
    }
	};

	public RawEventReporter(boolean bExcludeCompleteAbsence, boolean bPosColumn, boolean bRuleColumn)
	{
		super(false, true);
		excludeCompleteAbsence = bExcludeCompleteAbsence;
		posColumn = bPosColumn;
		ruleColumn = bRuleColumn;
	}

	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest
	{
		deviceOverviewData = new DeviceOverviewData();
		dbLogParser.setFetchEmpId0(false);
		dbLogParser.setFetchEmpIdSet(personalSelection);
		StringBuilder filter = new StringBuilder("STATUS='AVAILABLE' AND TYPE = 'EMP' AND ID IN ");
		// Example: a selection of 3 and 7 yields "ID IN (3,7)".
		filter.append(personalSelection.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")));
	  filter.append(" ORDER BY NAME");

		empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered(filter.toString());
		sortEmpListByDepName();
    
    if(displayCodeKeyDescColumn){
      SqlConnection connection = SqlPool.alloc();
      try {
        // Seeds one map per available employee with the main key; each row replaces any earlier
        // map for that id.
        ResultSet resultSet = connection.query("SELECT ID, CODEKEY,CODEKEY_DESC FROM PERSONAL WHERE STATUS='AVAILABLE'");
          
        while (resultSet.next()) { 
          HashMap<String, String> empKeys = new HashMap<>();
          empKeys.put(Common.bytesToStr(resultSet.getBytes("CODEKEY")), Common.bytesToStr(resultSet.getBytes("CODEKEY_DESC"))); 
          codekeyDesc.put(resultSet.getInt("ID"), empKeys);
        }
        // Adds each extra key to its employee's map; rows for ids that were not seeded are
        // skipped.
        resultSet = connection.query("SELECT EMP_ID, CODEKEY, CODEKEY_DESC FROM PERSONAL_KEYS WHERE EMP_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE')");
        while (resultSet.next()) {
          HashMap<String, String> empKeys = codekeyDesc.get(resultSet.getInt("EMP_ID"));
          if (empKeys != null) {
            empKeys.put(Common.bytesToStr(resultSet.getBytes("CODEKEY")), Common.bytesToStr(resultSet.getBytes("CODEKEY_DESC")));
          }
        }
      } catch (SQLException e)
      {
        throw new ReportingException("Error accessing DB: " + e.getMessage());
      } finally
      {
        // Returns the connection to the pool whether the queries succeed or fail.
        SqlPool.release(connection);
      }
    }
    
    beginReport(Reporter.Destination.DEST_XL, "allpasses");
		xlWriter.setColumnState("RULE", ruleColumn);
		xlWriter.setColumnState("POS", posColumn);
    xlWriter.setColumnState("CODEKEY", displayCodeKeyColumn);
    xlWriter.setColumnState("CODEKEYDESC", displayCodeKeyDescColumn);
		dumpReportHead();
		// Rows are written from the day callbacks while parsing runs.
		if(parseLogsForDateRange())
		{
			endReport();
			openReport();
		}
		else
			endReport();
	}

	private void dumpReportHead() throws ReportingException, XlReportWriter.EndRequest
	{
		xlWriter.beginRow("HEAD");
		xlWriter.setValue("CREATION", Common.dateToStr(new java.util.Date()));
		xlWriter.setValue("DATEBEG", Common.dateToStr(dateBeg));
		xlWriter.setValue("DATEEND", Common.dateToStr(dateEnd));
		xlWriter.endRow();
	}

	@Override
	public void onDayBegin(Date xDate)
	{
		dayDate = Common.truncDate(xDate);
		data.clear();
	}

	@Override
	public void onDayEnd(Date xDate) throws ReportingException, XlReportWriter.EndRequest
	{
		// Days whose truncated date precedes dateBeg's day, or that fall later than one second
		// before dateEnd, produce no rows, not even NOINFO.
		if ((Common.truncDate(xDate).getTime() < Common.truncDate(dateBeg).getTime()) || (xDate.getTime() > (dateEnd.getTime() - 1000)))
			return;
		for (PersonalDataItem xEmp : empSortedData)
		{
			if (toBeTerminated())
				return;
			writeReportItemForEmp(dayDate, xEmp);
		}
	}

	@Override
	public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoVal, int iEmp, byte bKey[]) throws Exception
	{
    // Events with direction N are not recorded, but every event is still passed on to
    // eventDispatcher.
    if (eDirection !=  LogEventDispatcher.Direction2.N)
  		onPassDetected(xDate, iDev, bKey, iEmp, 0, eDirection);
		if (eventDispatcher != null && !toBeTerminated())
			eventDispatcher.on2PassDetected2(xDate, frameTs, iDev, eDirection, eReason, alkoVal, iEmp, bKey);
	}
	@Override
	public void onPassDetected(Date xDate, int iDev, byte bKey[], int iEmp, int iRule, LogEventDispatcher.Direction2 eDir) throws ReportingException
	{
		// A user with access-point restriction sees only events from devices set in their mask.
		if (ActiveUser.getUser().isApRestriction())
		{
			if (!ActiveUser.getUser().getApMask().get(iDev))
				return;
		}
    
		long lDate = xDate.getTime();
		if (!checkEventTimestamp(lDate, xDate, iEmp, eDir))
			return;
		// Events not tied to an employee are dropped.
		if (iEmp == 0)
			return;
		if (personalSelection != null && !personalSelection.contains(iEmp))
			return;
		// The range check is inclusive at both ends.
		if (lDate < dateBeg.getTime() || lDate > dateEnd.getTime())
			return;

		PassEvent xEvent = new PassEvent();
		xEvent.dev = iDev;
		xEvent.dayTime = xDate.getTime();
		xEvent.direction = eDir;
		xEvent.empId = iEmp;
		xEvent.codekey = bKey;

		// Creates the employee's buffer on first use; events stay in arrival order.
		ParseTimeData xParseTimeData = data.get(iEmp);
		if (xParseTimeData == null)
		{
			xParseTimeData = new ParseTimeData();
			data.put(iEmp, xParseTimeData);
		}
		xParseTimeData.passEvents.add(xEvent);
	}

	/**
	 * An employee with no events gets one NOINFO row unless excluded. Otherwise the first event
	 * opens a ROW with the identity columns and rule, and later events use CONT rows with only the
	 * per-event columns. Three events give ROW, CONT, CONT.
	 */
	protected void writeReportItemForEmp(Date xDate, PersonalDataItem xEmployeeData) throws ReportingException, XlReportWriter.EndRequest
	{
		int iEmpId = xEmployeeData.id;
		ParseTimeData xEmpRecord = data.get(iEmpId);
		String sDate = Common.formatDate(xDate);

		if (xEmployeeData == null)
			return;
		// An existing but empty event list is treated the same as absence.
		if (xEmpRecord != null && xEmpRecord.passEvents.size() == 0)
			xEmpRecord = null;
		if (xEmpRecord == null)
		{
			if (!excludeCompleteAbsence)
			{
				xlWriter.beginRow("NOINFO");
				xlWriter.setValue("DATE", sDate);
				xlWriter.setValue("NAME", !shortFIO?xEmployeeData.name:Common.shortFIO(xEmployeeData.name));
				xlWriter.setValue("NUMBER", xEmployeeData.number);
				xlWriter.setValue("DEP", personalRepo.get(xEmployeeData.parentId).name);
				if (posColumn)
					xlWriter.setValue("POS", xEmployeeData.position);
				if (ruleColumn)
				{
					// Without an event, the rule lookup gets device -1; with events it uses the
					// first event's device.
					AccessRule xRule = findApplRule(iEmpId, xDate, -1);
					String sRule = (xRule == null) ? "" : xRule.getName();
					xlWriter.setValue("RULE", sRule);
				}

				xlWriter.endRow();
			}
		} else
		{
			boolean bNextRowIsFirst = true;
			for (int iEvent = 0; iEvent < xEmpRecord.passEvents.size(); iEvent++)
			{
				PassEvent xEvent = xEmpRecord.passEvents.get(iEvent);
				if (bNextRowIsFirst)
				{
					xlWriter.beginRow("ROW");
					xlWriter.setValue("DATE", sDate);
					xlWriter.setValue("NAME", !shortFIO?xEmployeeData.name:Common.shortFIO(xEmployeeData.name));
					xlWriter.setValue("NUMBER", xEmployeeData.number);
					xlWriter.setValue("DEP", personalRepo.get(xEmployeeData.parentId).name);
					if (posColumn)
						xlWriter.setValue("POS", xEmployeeData.position);
					if (ruleColumn)
					{
						AccessRule xRule = findApplRule(iEmpId, xDate, xEvent.dev);
						String sRule = (xRule == null) ? "" : xRule.getName();
						xlWriter.setValue("RULE", sRule);
					}
					bNextRowIsFirst = false;
				} else
					xlWriter.beginRow("CONT");

				xlWriter.setValue("TIME", Common.formatTimeShort(new Date(xEvent.dayTime)));
        
        if (displayCodeKeyColumn && xEvent.codekey != null) {
          xlWriter.setValue("CODEKEY", CodeKeyDispFormat.detect(xEvent.codekey).keyToString(xEvent.codekey));
        }
        
        // The lookup uses the same bytesToStr conversion that built the map. The cell stays unset
        // if the employee has no map and is blank if the key has no description.
        if (displayCodeKeyDescColumn) {
          if (xEvent.codekey != null) {
            HashMap<String, String> empKeys = codekeyDesc.get(xEvent.empId);
            if (empKeys != null) {
              String desc = empKeys.get(Common.bytesToStr(xEvent.codekey));
              xlWriter.setValue("CODEKEYDESC", desc != null ? desc : "");
            }
          } 
        }   
        
				// Directions other than OUT, IN and X leave DIR unset.
				switch(xEvent.direction)
				{
					case OUT:
						xlWriter.setValue("DIR", Common.getStr("report.rawevent.dir.out"));
						break;
					case IN:
						xlWriter.setValue("DIR", Common.getStr("report.rawevent.dir.in"));
						break;
					case X:
						xlWriter.setValue("DIR", Common.getStr("report.rawevent.dir.unknown"));
						break;
				}
				xlWriter.setValue("DEV", deviceOverviewData.getReportApName(xEvent.dev));
				xlWriter.endRow();
			}
		}
	}
}
