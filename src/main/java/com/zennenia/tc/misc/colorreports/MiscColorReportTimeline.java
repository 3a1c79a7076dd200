/*
 * Builds a colored presence timeline spreadsheet from passes through perimeter access points,
 * splitting each day into 144 ten-minute slots per employee. setParams must be called before
 * execute, which checks the period and starts the report. generateReport creates one RowData per
 * selected employee and collects IN and OUT passes from DbLogParser into it. It then replays those
 * passes in time order to fill each slot's presence seconds and violation flag. The slots are
 * written either as one sheet per employee with a row per day, or as one sheet with a row per
 * employee, and the xlsx temp file is opened in a viewer.
 */
package com.zennenia.tc.misc.colorreports;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.FileViewerProcess;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Report parameters live in fields rather than a parameter panel; generateReport changes both the
 * date fields and rowsMap while it runs.
 */
public class MiscColorReportTimeline extends Report
{
	/**
	 * Ids of people to report on; the same set filters DbLogParser, and ids that don't resolve to
	 * an employee record get no row.
	 */
	HashSet<Integer> personalSelection = null;
	/**
	 * Period bounds; generateReport changes their time of day in place, so the Date objects handed
	 * to setParams are altered too.
	 */
	Date xDateBeg = null;
	Date xDateEnd = null;
	/**
	 * True gives one sheet per employee with a row per day; false gives one sheet with a row per
	 * employee spanning the whole period.
	 */
	boolean isPersonal = false;
	
	private class Pass implements Comparable<Pass>
	{
		public Date time;
		public LogEventDispatcher.Direction2 dir;
		public int ap;
		
		/**
		 * Orders passes by time; a null time on either side compares as equal.
		 */
		@Override
		public int compareTo(Pass o) {
			if(this.time == null || o == null || o.time == null)
				return 0;
			
			return this.time.compareTo(o.time);
		}
		
		@Override
		public String toString() {
			return "Pass[time=" + this.time + ",dir=" + this.dir + ",ap=" + this.ap + "]";
		}
	}
	
	/**
	 * State of one ten-minute slot: seconds of presence credited to it, and whether an unmatched
	 * or repeated pass touched it. The flag wins over presence when the slot is colored.
	 */
	private class Min10Data
	{
		public boolean isViolationDeteceted = false;
		public int presenceTimeSec = 0;
		
		public Min10Data() {
		}
	}
	
	/**
	 * Per-employee data: passes in time order and daysCount*144 slots, where slot k covers seconds
	 * 600k to 600k+599 after the period's first midnight.
	 */
	private class RowData implements Comparable<RowData>
	{
		public ArrayList<Min10Data> cells = new ArrayList<Min10Data>();
		public PersonalDataItem personalItem = null;
		ArrayList<Pass> passes = new ArrayList<Pass>();
		
		public RowData() {
		}
		
		@Override
		public String toString() {
			if(this.personalItem != null)
				return this.personalItem.name;
			
			return "???";
		}
		
		/**
		 * Sorts rows by name, ignoring case; both rows need personalItem set, which holds because
		 * generateReport only stores rows with a found item.
		 */
		@Override
		public int compareTo(RowData rd) {
			return this.personalItem.name.compareToIgnoreCase(rd.personalItem.name);
		}
	}
	
	/**
	 * Employee id to row; filled at the start of generateReport and read by the log listener to
	 * drop passes of employees without a row.
	 */
	HashMap<Integer, RowData> rowsMap = new HashMap<Integer, RowData>();
	
	/**
	 * No panel is offered; the report is configured through setParams instead.
	 */
	@Override
	public ReportParamPanel createReportParamPanel()
	{
		return null;
	}
	
	/**
	 * Must be called before execute; the dates are stored as references, not copies.
	 */
	public void setParams(HashSet<Integer> personal, Date dateBeg, Date dateEnd, boolean isPersonal)
	{
		this.personalSelection = personal;
		this.xDateBeg = dateBeg;
		this.xDateEnd = dateEnd;
		this.isPersonal = isPersonal;
	}
	
	@Override
    public void execute(ReportParamPanel xReportParamPanel)
    {
		// A missing or reversed period is rejected with a message before anything starts; equal
		// dates, a single day, are accepted.
		if(xDateBeg == null || xDateEnd == null || xDateBeg.after(xDateEnd)) {
			Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
			return;
		}
		
        this.setProgressValue(0.0);
        this.setCancelable(true, null);
        this.setTextFieldVisible(true);
        this.clearLog();
        this.setCloseAfterCompletion(true);
        this.start();
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void generateReport() throws Exception
	{
		// Create row for each employee
		for(int id: this.personalSelection)
		{
			// Only ids found in the personal data holder and marked as employees get a row; other
			// ids are skipped without notice.
			PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
			if(item != null && item.isEmp())
			{
				RowData row = new RowData();
				row.personalItem = item;
				this.rowsMap.put(id, row);
			}
		}
		
		// Fetch perimeter access points
		ApMask reportApMask = new ApMask();
		reportApMask.clear();
		{
			SqlConnection xSqlConnection = null;
			// A query failure is only logged, leaving the mask with whatever ids were read,
			// possibly none; the connection goes back to the pool in every case.
			try 
			{
				xSqlConnection = SqlPool.alloc();
				ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM DEVICES WHERE TYPE='DEVICE' AND CONTROLSPERIMETER=1");
				while(xSqlRes.next())
				{
					int id = xSqlRes.getInt("ID");
					reportApMask.set(id);
				}
			} 
			catch (Exception xE)
			{
				Common.logException(xE);
			} 
			finally
			{
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}
		}
		
		// Fetch passes
		Date xFrom = xDateBeg, xUntil = xDateEnd;
		xFrom.setHours(0);
		xFrom.setMinutes(0);
		xFrom.setSeconds(0);
		xUntil.setHours(23);
		xUntil.setMinutes(59);
		xUntil.setSeconds(59);
		DbLogParser xDbLogParser = new DbLogParser();
		xDbLogParser.setDateRange(xDateBeg, xDateEnd);
		// The parser is restricted to the selected employees and to the perimeter devices gathered
		// above.
		xDbLogParser.setFetchEmpIdSet(this.personalSelection);
		xDbLogParser.setFetchEmpId0(false);
		xDbLogParser.setFetchApIdSet(reportApMask);
		xDbLogParser.setFetchApId0(false);
		xDbLogParser.setEventDispatcher2(new LogEventAdapter()
		{
			@Override
			public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey)
			{
				// Only IN and OUT directions are kept, and only for employees that have a row; the
				// slot replay treats every kept pass as one or the other.
				if(eDirection == LogEventDispatcher.Direction2.IN || eDirection == LogEventDispatcher.Direction2.OUT)
				{
					RowData row = rowsMap.get(iEmp);
					if(row != null) {
						Pass p = new Pass();
						p.time = xDate;
						p.dir = eDirection;
						p.ap = iDev;
						row.passes.add(p);
					}
				}
			}
		});
		xDbLogParser.parse();
		
		// Sort passes for each employee, initialize row cell entries
		ArrayList<RowData> rows = new ArrayList<RowData>();
		for(RowData value: this.rowsMap.values())
		{
			// Passes arrive in parser order; the slot replay below needs them in time order.
			Collections.sort(value.passes);
			rows.add(value);
		}
		Collections.sort(rows);
		
		// xDateEnd goes back to midnight so both bounds are midnights, and daysCount is one more
		// than Common.getDaysCount returns for them. xDateBeg's midnight is the origin of every
		// slot index below.
		xDateEnd.setHours(00);
		xDateEnd.setMinutes(00);
		xDateEnd.setSeconds(00);
		xDateBeg.setHours(00);
		xDateBeg.setMinutes(00);
		xDateBeg.setSeconds(00);
		int daysCount = (int)Common.getDaysCount(xDateBeg, xDateEnd) + 1;
		
		// process passes for each employee
		for(RowData r: rows) 
		{
			// 144 slots per day, so a three-day period gives 432 slots per row.
			for(int i = 0; i < (daysCount*6*24); i++)  // fill with empty data for each 10 min slot in timeline
				r.cells.add(new Min10Data());
			
			// The replay tracks whether the last pass was IN or OUT, with its time in epoch
			// seconds. For a run of INs the first time is kept; for OUTs the latest.
			int currentDay = 0, currentCell = 0;
			boolean 
			inDetected = false,
			outDetected = false;
			int inTimeSec = 0, outTimeSec = 0;
			for(Pass p:r.passes)
			{
				// Offsets are whole seconds from the first midnight: a pass at 09:25:00 on the
				// first day is 33900 s, giving day 0 and slot 33900/600 = 56.
				int dayNumber = (int)((p.time.getTime()/1000 - xDateBeg.getTime()/1000) / (24*3600) );
				int cellNumber = (int)((p.time.getTime()/1000 - xDateBeg.getTime()/1000) / (10*60) );
				// On a new day, an entry still open from the earlier day flags its own slot and
				// the state resets, so no presence runs across midnight. Passes on day 0 never
				// trigger this, because currentDay starts at 0.
				if(dayNumber != currentDay)
				{
					if(inDetected == true) 
					{
						r.cells.get( (int)(inTimeSec - xDateBeg.getTime()/1000)/600).isViolationDeteceted = true;
					}
					
					inDetected = false;
					outDetected = false;
					inTimeSec = 0;
					outTimeSec = 0;
					
					currentDay = dayNumber;
				}
				
				if(p.dir == LogEventDispatcher.Direction2.IN)
				{
					// A second IN without an OUT between them flags every slot from the first IN's
					// slot through this one; inTimeSec stays at the first IN.
					if(inDetected) 
					{
						int firstCell = (int)(inTimeSec - xDateBeg.getTime()/1000)/600;
						for(int i = firstCell; i <= cellNumber; i++) 
						{
							r.cells.get(i).isViolationDeteceted = true;
						}
					}
					else
					{
						inTimeSec = (int)(p.time.getTime()/1000);
					}
					
					inDetected = true;
					outDetected = false;
				}
				else if(p.dir == LogEventDispatcher.Direction2.OUT)
				{
					// An IN followed by this OUT spreads the elapsed seconds over slots. The IN's
					// slot gets the rest of its ten minutes, full slots in between get 600 each,
					// and the OUT's slot gets what remains. IN 09:25:00 and OUT 09:47:00 give
					// slots 56, 57 and 58 with 300, 600 and 420 seconds, 1320 in all.
					// inTimeSec%600 is taken on epoch seconds, so it meets the slot boundary only
					// when the first midnight's epoch seconds are a multiple of 600.
					if(inDetected)
					{
						int remTime = (int)(p.time.getTime()/1000) - inTimeSec;
						int firstCell = (int)(inTimeSec - xDateBeg.getTime()/1000)/600;
						
						r.cells.get(firstCell).presenceTimeSec += (600 - inTimeSec%600);
						remTime -= (600 - inTimeSec%600);
						// Within one slot, remTime is negative after the subtraction, so the slot
						// nets out minus in: IN 09:21:00 and OUT 09:24:00 add 540 and then -360,
						// which is 180.
						if(firstCell == cellNumber) 
						{
							r.cells.get(cellNumber).presenceTimeSec += remTime;
						}
						else
						{
							for(int i = firstCell + 1; i < cellNumber; i++) 
							{
								r.cells.get(i).presenceTimeSec += 600;
								remTime -= 600;
							}
							
							r.cells.get(cellNumber).presenceTimeSec += remTime;
						}
					}
					else
					{
						// An OUT after an OUT flags from the previous OUT's slot through this one.
						// An OUT with no earlier pass that day flags only its own slot.
						if(outDetected) 
						{
							int firstCell = (int)(outTimeSec - xDateBeg.getTime()/1000)/600;
							for(int i = firstCell; i <= cellNumber; i++) 
							{
								r.cells.get(i).isViolationDeteceted = true;
							}
						}
						else
						{
							r.cells.get(cellNumber).isViolationDeteceted = true;
						}
					}
					
					// Every OUT, matched or not, becomes the reference point for a following
					// repeated OUT.
					outTimeSec = (int)(p.time.getTime()/1000);
					
					inDetected = false;
					outDetected = true;
				}
				
				currentCell = cellNumber;
			}
			
			// An IN still open after the last pass flags its slot, as at a day change.
			if(inDetected == true) 
			{
				r.cells.get( (int)(inTimeSec - xDateBeg.getTime()/1000)/600).isViolationDeteceted = true;
			}
		}
		
		// create report
		try
		{
			// Streaming workbook that keeps one row in memory, so each row is completed before the
			// next is created and earlier rows are never revisited.
			SXSSFWorkbook workbook = new SXSSFWorkbook(1);
			
			Font fontBold = workbook.createFont();
			fontBold.setBold(true);
			
			CellStyle csHeaderTitle = workbook.createCellStyle();
			csHeaderTitle.setFont(fontBold);
			csHeaderTitle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.LIGHT_YELLOW.getIndex());
			csHeaderTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			
			CellStyle csHeaderTime = workbook.createCellStyle();
			csHeaderTime.setFillForegroundColor(HSSFColor.HSSFColorPredefined.AQUA.getIndex());
			csHeaderTime.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			
			// The LB and RB variants add a medium left or right border and are used on the first
			// and last slot of each hour, boxing hours in groups of six columns.
			CellStyle csHeaderTimeLB = workbook.createCellStyle();
			csHeaderTimeLB.setFillForegroundColor(HSSFColor.HSSFColorPredefined.AQUA.getIndex());
			csHeaderTimeLB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csHeaderTimeLB.setBorderLeft(BorderStyle.MEDIUM);
			
			CellStyle csHeaderTimeRB = workbook.createCellStyle();
			csHeaderTimeRB.setFillForegroundColor(HSSFColor.HSSFColorPredefined.AQUA.getIndex());
			csHeaderTimeRB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csHeaderTimeRB.setBorderRight(BorderStyle.MEDIUM);
			
			// Each font's color equals its style's fill, so duration text written into a colored
			// slot takes the fill color. One font object is shared by a color's plain, LB and RB
			// variants.
			XSSFFont fontGreen = (XSSFFont)workbook.createFont();
			XSSFFont fontLightGreen = (XSSFFont)workbook.createFont();
			XSSFFont fontGrey = (XSSFFont)workbook.createFont();
			
			// Dark green is for slots with at least 600 presence seconds, light green for any
			// smaller positive amount.
			XSSFCellStyle csDarkGreen = (XSSFCellStyle)workbook.createCellStyle();
			csDarkGreen.setFillForegroundColor(new XSSFColor(new Color(131, 201, 54)));
			csDarkGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			fontGreen.setColor(new XSSFColor(new Color(131, 201, 54)));
			csDarkGreen.setFont(fontGreen);
			
			XSSFCellStyle csDarkGreenLB = (XSSFCellStyle)workbook.createCellStyle();
			csDarkGreenLB.setFillForegroundColor(new XSSFColor(new Color(131, 201, 54)));
			csDarkGreenLB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csDarkGreenLB.setBorderLeft(BorderStyle.MEDIUM);
			fontGreen.setColor(new XSSFColor(new Color(131, 201, 54)));
			csDarkGreenLB.setFont(fontGreen);
			
			XSSFCellStyle csDarkGreenRB = (XSSFCellStyle)workbook.createCellStyle();
			csDarkGreenRB.setFillForegroundColor(new XSSFColor(new Color(131, 201, 54)));
			csDarkGreenRB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csDarkGreenRB.setBorderRight(BorderStyle.MEDIUM);
			fontGreen.setColor(new XSSFColor(new Color(131, 201, 54)));
			csDarkGreenRB.setFont(fontGreen);
			
			XSSFCellStyle csLightGreen = (XSSFCellStyle)workbook.createCellStyle();
			csLightGreen.setFillForegroundColor(new XSSFColor(new Color(161, 242,  0)));
			csLightGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			fontLightGreen.setColor(new XSSFColor(new Color(161, 242,  0)));
			csLightGreen.setFont(fontLightGreen);
			
			XSSFCellStyle csLightGreenLB = (XSSFCellStyle)workbook.createCellStyle();
			csLightGreenLB.setFillForegroundColor(new XSSFColor(new Color(161, 242,  0)));
			csLightGreenLB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csLightGreenLB.setBorderLeft(BorderStyle.MEDIUM);
			fontLightGreen.setColor(new XSSFColor(new Color(161, 242,  0)));
			csLightGreenLB.setFont(fontLightGreen);
			
			XSSFCellStyle csLightGreenRB = (XSSFCellStyle)workbook.createCellStyle();
			csLightGreenRB.setFillForegroundColor(new XSSFColor(new Color(161, 242,  0)));
			csLightGreenRB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csLightGreenRB.setBorderRight(BorderStyle.MEDIUM);
			fontLightGreen.setColor(new XSSFColor(new Color(161, 242,  0)));
			csLightGreenRB.setFont(fontLightGreen);
			
			// Grey marks flagged slots and takes precedence over any presence in the slot.
			XSSFCellStyle csGrey = (XSSFCellStyle)workbook.createCellStyle();
			csGrey.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
			csGrey.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			fontGrey.setColor(new XSSFColor(new Color(102, 102, 102)));
			csGrey.setFont(fontGrey);
			
			XSSFCellStyle csGreyLB = (XSSFCellStyle)workbook.createCellStyle();
			csGreyLB.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
			csGreyLB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csGreyLB.setBorderLeft(BorderStyle.MEDIUM);
			fontGrey.setColor(new XSSFColor(new Color(102, 102, 102)));
			csGreyLB.setFont(fontGrey);
			
			XSSFCellStyle csGreyRB = (XSSFCellStyle)workbook.createCellStyle();
			csGreyRB.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
			csGreyRB.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			csGreyRB.setBorderRight(BorderStyle.MEDIUM);
			fontGrey.setColor(new XSSFColor(new Color(102, 102, 102)));
			csGreyRB.setFont(fontGrey);
			
			// Slots with no presence and no flag keep only the hour borders.
			CellStyle csWhiteLB = workbook.createCellStyle();
			csWhiteLB.setBorderLeft(BorderStyle.MEDIUM);
			
			CellStyle csWhiteRB = workbook.createCellStyle();
			csWhiteRB.setBorderRight(BorderStyle.MEDIUM);
			
			// Slot columns in the full-period layout. With three leading columns and the total
			// after them, the sheet needs cellsCount+4 columns, which fits the xlsx limit of 16384
			// only for periods up to 113 days.
			int cellsCount = daysCount*6*24;
			
			if(isPersonal)		// create separate sheet for each person
			{
				for(int i = 0; i < rows.size(); i++)
				{
					String nameStr = new String();
					// The sheet name is the first space-separated word plus initials of the second
					// and third: 'Aaa Bbb Ccc' gives 'Aaa B. C.', and further words are ignored.
					String names[] = rows.get(i).personalItem.name.split(" ");
					String AccNameLast = null;
					String AccNameFirst = null;
					String AccNamePatr = null;
					for (int n = 0; n < 3 && n+1 <= names.length; n++)
					{
						if (n == 0)
							AccNameLast = names[0];
						else
							if (n == 1)
								AccNameFirst = names[1];
							else
								if (n == 2)
									AccNamePatr = names[2];
					}
					nameStr = (AccNameLast!=null?AccNameLast:"") + (AccNameFirst!=null?" "+AccNameFirst.charAt(0)+".":"") + (AccNamePatr!=null?" "+AccNamePatr.charAt(0)+".":"");
					
					// getSheetIndex is -1 for an unused name, so clashes get ' (2)', ' (3)' and so
					// on appended to the base name.
					String baseNameStr = nameStr;
					int dupNo = 2;
					while(workbook.getSheetIndex(nameStr) >= 0)
						nameStr = baseNameStr + " (" + (dupNo++) + ")";
					Sheet sheet = workbook.createSheet(nameStr);  // creating a blank sheet
					
					Row row = sheet.createRow(0);
					Cell cell = row.createCell(0);
					// Title row: full name, position, and the name of the record that getDepId
					// finds in the same personal data holder.
					cell.setCellValue(rows.get(i).personalItem.name +", "+rows.get(i).personalItem.position+", "+ Database.getPersonalDataHolder().getById(rows.get(i).personalItem.getDepId()).name);
					
					row = sheet.createRow(1);
					cell = row.createCell(0);
					sheet.setColumnWidth(0, 6000);
					cell.setCellValue(Common.getStr("MiscColorReports.Date"));
					cell.setCellStyle(csHeaderTitle);
					
					// fill the first row with time values
					for(int c = 0; c < 144; c++)
					{
						cell = row.createCell(c+1);
						cell.setCellStyle(csHeaderTime);
						if(c%6 == 0)
						{
							String dateStr = ((c/6<10)?"0":"")+ c/6 + ":00";
							cell.setCellValue(dateStr);
							cell.setCellStyle(csHeaderTimeLB);
						}
						else {
							if(c%6 == 5) {
								cell.setCellStyle(csHeaderTimeRB);
							}
						}
					}
					
					for(int c = 0; c < 144; c++)
						sheet.setColumnWidth(c+1, 800);
					
					// Total time column
					cell = row.createCell((24*6)+1);
					sheet.setColumnWidth((24*6)+1, 6000);
					cell.setCellValue(Common.getStr("MiscColorReports.TotalTime"));
					cell.setCellStyle(csHeaderTitle);
					
					// fill each row with data
					for( int d = 0; d < daysCount; d++)
					{
						row = sheet.createRow(2 + d);
						DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
						// Day d's date is the first midnight plus d times 86400000 ms.
						Date date = new Date(xDateBeg.getTime() + 24*3600*1000l*d);
						
						cell = row.createCell(0);
						cell.setCellValue(df.format(date));
						
						int TotalSec = 0;
						// cells.size()/daysCount is 144, and column j on day d reads slot j +
						// 144*d.
						for(int j = 0; j < rows.get(i).cells.size()/daysCount; j++)
						{
							cell = row.createCell(1 + j);
							cell.setCellValue(" ");
							int index = j + (d*6*24);
							if(rows.get(i).cells.get(index).isViolationDeteceted == true)
							{
								cell.setCellStyle(csGrey);
								if(j%6 == 0) {
									cell.setCellStyle(csGreyLB);
								}
								else {
									if(j%6 == 5) {
										cell.setCellStyle(csGreyRB);
									}
								}
							}
							else {
								if(rows.get(i).cells.get(index).presenceTimeSec >= 600)
								{
									cell.setCellStyle(csDarkGreen);
									if(j%6 == 0) {
										cell.setCellStyle(csDarkGreenLB);
									}
									else {
										if(j%6 == 5) {
											cell.setCellStyle(csDarkGreenRB);
										}
									}
								}
								else {
									if(rows.get(i).cells.get(index).presenceTimeSec > 0)
									{
										cell.setCellStyle(csLightGreen);
										if(j%6 == 0) {
											cell.setCellStyle(csLightGreenLB);
										}
										else {
											if(j%6 == 5) {
												cell.setCellStyle(csLightGreenRB);
											}
										}
									}
									else {
										if(j%6 == 0) { 
											cell.setCellStyle(csWhiteLB);
										}
										else {
											if(j%6 == 5) {
												cell.setCellStyle(csWhiteRB);
											}
										}
									}
								}
							}
							
							// Each slot shows at most 00:10:00, while the day total adds the
							// uncapped seconds; a day with no presence leaves the total cell
							// empty.
							if(rows.get(i).cells.get(index).presenceTimeSec > 0)
							{
								int sec = rows.get(i).cells.get(index).presenceTimeSec;
								if(sec > 600) sec = 600;
								cell.setCellValue(minsToDurationFormat(sec));
							}
							TotalSec += rows.get(i).cells.get(index).presenceTimeSec;
						}
						if(TotalSec > 0) 
						{
							cell = row.createCell(1 + rows.get(i).cells.size()/daysCount);
							cell.setCellValue(minsToDurationFormat(TotalSec));
						}
					}
				}
			}
			else		// create one sheet for all employees
			{
				Sheet sheet = workbook.createSheet(Common.getStr("MiscColorReports.Title"));  // creating a blank sheet

				Row row = sheet.createRow(0);
				
				Cell cell = row.createCell(0);
				cell.setCellValue(Common.getStr("MiscColorReports.Emp"));
				cell.setCellStyle(csHeaderTitle);
				
				cell = row.createCell(1);
				cell.setCellValue(Common.getStr("MiscColorReports.Position"));
				cell.setCellStyle(csHeaderTitle);
				
				cell = row.createCell(2);
				cell.setCellValue(Common.getStr("MiscColorReports.Department"));
				cell.setCellStyle(csHeaderTitle);
						
				// fill the first row with time values
				
				DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH");
				// One label per hour of the period, on the first of its six columns at 3+6j and
				// formatted as date plus hour; j = 25 labels the second day's 01:00 hour.
				for(int j=0; j < cellsCount/6; j++)
				{
					Date date = new Date(xDateBeg.getTime() + 60*60*1000l*j);
					
					cell = row.createCell(3 + 6*j);
					cell.setCellValue(df.format(date)+":00");
					cell.setCellStyle(csHeaderTimeLB);
					for( int i=1; i < 6; i++)
					{
						cell = row.createCell(3 + 6*j+i);
						cell.setCellStyle(csHeaderTime);
						if(i == 5) {
							cell.setCellStyle(csHeaderTimeRB);
						}
					}
				}
				
				// Employee name column 
				sheet.setColumnWidth(0, 7200);
				// Position
				sheet.setColumnWidth(1, 7200);
				// Department
				sheet.setColumnWidth(2, 7200);
				
				for(int j=0; j < cellsCount; j++)
					sheet.setColumnWidth(3+j, 800);
				
				// Total time column
				cell = row.createCell(3 + cellsCount);
				sheet.setColumnWidth(3 + cellsCount, 6000);
				cell.setCellValue(Common.getStr("MiscColorReports.TotalTime"));
				cell.setCellStyle(csHeaderTitle);
				
				// fill each row with data
				for( int i = 0; i < rows.size(); i++)
				{
					// Employee i gets row 1+i in the sorted name order, with every slot of the
					// period from column 3 onward.
					row = sheet.createRow(1 + i);

					cell = row.createCell(0);
					cell.setCellValue(rows.get(i).personalItem.name);
					
					// Position
					cell = row.createCell(1);
					cell.setCellValue(rows.get(i).personalItem.position);
					
					// Department
					cell = row.createCell(2);
					cell.setCellValue(Database.getPersonalDataHolder().getById(rows.get(i).personalItem.getDepId()).name);
					
					int TotalSec = 0;
					for(int j = 0; j < rows.get(i).cells.size(); j++)
					{
						cell = row.createCell(3 + j);
						cell.setCellValue(" ");
						if(rows.get(i).cells.get(j).isViolationDeteceted == true)
						{
							cell.setCellStyle(csGrey);
							if(j%6 == 0) {
								cell.setCellStyle(csGreyLB);
							}
							else {
								if(j%6 == 5) {
									cell.setCellStyle(csGreyRB);
								}
							}
						}
						else {
							if(rows.get(i).cells.get(j).presenceTimeSec >= 600)
							{
								cell.setCellStyle(csDarkGreen);
								if(j%6 == 0) {
									cell.setCellStyle(csDarkGreenLB);
								}
								else {
									if(j%6 == 5) {
										cell.setCellStyle(csDarkGreenRB);
									}
								}
							}
							else {
								if(rows.get(i).cells.get(j).presenceTimeSec > 0)
								{
									cell.setCellStyle(csLightGreen);
									if(j%6 == 0) {
										cell.setCellStyle(csLightGreenLB);
									}
									else {
										if(j%6 == 5) {
											cell.setCellStyle(csLightGreenRB);
										}
									}
								}
								else {
									if(j%6 == 0) { 
										cell.setCellStyle(csWhiteLB);
									}
									else {
										if(j%6 == 5) {
											cell.setCellStyle(csWhiteRB);
										}
									}
								}
							}
						}

						if(rows.get(i).cells.get(j).presenceTimeSec > 0)
						{
							int sec = rows.get(i).cells.get(j).presenceTimeSec;
							if(sec > 600) sec = 600;
							cell.setCellValue(minsToDurationFormat(sec));
						}
						TotalSec += rows.get(i).cells.get(j).presenceTimeSec;
					}
					
					if(TotalSec > 0) 
					{
						cell = row.createCell(3 + cellsCount);
						cell.setCellValue(minsToDurationFormat(TotalSec));
					}
				}
			}
			
			// Create temp file, write the workbook to it and start it
			File file = File.createTempFile("tc-tmp", ".xlsx");
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			workbook.write(out);
			out.close();
			FileViewerProcess.processStart(file);
		} 
		catch (Exception xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
		}
	}
	
	/**
	 * Formats a count of seconds as HH:MM:SS, each part zero-padded to two digits: 3725 gives
	 * '01:02:05' and 1320 gives '00:22:00'. Hours don't wrap, so 100 hours or more print with
	 * three or more digits.
	 */
	String minsToDurationFormat(long seconds) 
	{
        long hours = seconds / 3600;
        // Minutes left after whole hours: for 3725 this is 62 - 60 = 2.
        long mins = (seconds / 60) - (hours * 60);
        long sec = seconds % 60;

        StringBuilder durationSb = new StringBuilder();
        if (hours < 10)
        {
            durationSb.append("0");
        }

        durationSb.append(hours);
        durationSb.append(":");

        if (mins < 10)
        {
            durationSb.append("0");
        }

        durationSb.append(mins);
        durationSb.append(":");

        if (sec < 10)
        {
            durationSb.append("0");
        }

        durationSb.append(sec);

        return durationSb.toString();
    }

}
