/*
 * Produces the monthly report: it checks that both point settings are present, opens the
 * misc_kurilka_suspect workbook, writes a HEAD row, drives a KurilkaSuspectParser with itself as
 * event dispatcher and progress target, and closes the workbook. Events arrive through
 * onLogRowCollect, which merges nearby LongRangeOccur events for one person into a single time
 * span. onLogEnd then sorts all collected records by date and writes one ROW per record with a
 * formatted DATE cell.
 */
package com.zennenia.tc.misc.kurilkasuspect;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.misc.kurilka.KurilkaReportParamPanel;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class KurilkaSuspectReport extends Report implements KurilkaSuspectEventDispatcher
{
	/**
	 * One report line; prevDate is the start of the span, or new Date(0) for a single
	 * LongRangeOccur moment.
	 */
	public class Record implements Comparable
	{
		public Date date;
		public Date prevDate;
		public String name;
		public String condition;

		public Record( Date date, Date prevDate, String name, String condition )
		{
			this.date = date;
			this.prevDate = prevDate;
			this.name = name;
			this.condition = condition;
		}

		/**
		 * Orders by date alone, so records with equal dates compare as 0.
		 */
		@Override
		public int compareTo(Object obj)
		{
			Record other = (Record)obj;
			if (date.before(other.date))
			{
				return -1;
			}
			else if (date.after(other.date))
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}

	/**
	 * Filled by onLogRowCollect during parsing and read only in onLogEnd.
	 */
	Vector<Record> records = new Vector<Record>();

	// 15 min in milliseconds
	public static final int MAX_TIME_SEPARATOR = 15 * 60 * 1000;

	private KurilkaReportParamPanel reportParamPanel = null;

	@Override
	public ReportParamPanel createReportParamPanel()
	{
		return new KurilkaReportParamPanel();
	}


	@Override
	public void execute( ReportParamPanel xReportParamPanel )
	{
		// Any other panel type is reported as a generic internal error and nothing runs.
		if( !( xReportParamPanel instanceof KurilkaReportParamPanel ) )
		{
			Common.error( MainWindow.get(), Common.getStr( "Common.genericInternalError" ) );
			return;
		}
		// generateReport reads this field; it is set before start() and cleared afterwards.
		reportParamPanel = (KurilkaReportParamPanel)xReportParamPanel;

		setProgressValue( 0.0 );
		setCancelable( true, null );
		setTextFieldVisible( true );
		clearLog();
		setCloseAfterCompletion( true );
		start();
		reportParamPanel = null;
		xlsFree();
	}

	@Override
	protected void generateReport() throws
			ReportingException,
			XlReportWriter.EndRequest,
			IOException,
			KurilkaSuspectParser.KurilkaParserException

	{
		boolean bNoParams = false;

		// Both settings are checked before returning, so the user sees a message for each one
		// missing.
		if (Configuration.get().getValueInt("Misc_SpecKurilkaAp") == 0)
		{
			Common.infoNoOwner( Common.getStr( "Misc.Kurilka.ErrorNoSmokingAP" ));
			bNoParams = true;
		}

		if (Configuration.get().getValueInt("Misc_SpecKurilkaLRAp") == 0)
		{
			Common.infoNoOwner( Common.getStr( "Misc.Kurilkasuspect.ErrorNoLongRangeAP" ));
			bNoParams = true;
		}

		if (bNoParams) return;

		xlsBegin( "misc_kurilka_suspect" );
		xlsWriter().beginRow( "HEAD" );
		xlsWriter().setValue( "CREATION", Common.dateToStr( new Date() ) );
		xlsWriter().endRow();
		KurilkaSuspectParser logParser = new KurilkaSuspectParser();
		Calendar xCal = Common.createCalendar();
		// The first day of the chosen month is enough, as the parser widens it to the whole month.
		xCal.set( reportParamPanel.getYear(), reportParamPanel.getMonth(), 1 );
		logParser.setDateRange(xCal.getTime(), xCal.getTime());
		logParser.setOwnerFilter(reportParamPanel.getEmpFilter());

		logParser.setEventDispatcher(this);
		// Progress is spread over the full 0 to 100 range.
		logParser.setProgressDialog(this, 0.0, 100.0);

		logParser.parse();

		xlsEnd( true );
	}

	@Override
	public void onLogRowCollect(Date xDate, Date xPrevDate, String sName, String sCondition)
	{
		// A LongRangeOccur for the same name at most 15 min after the last record, itself a
		// LongRangeOccur, replaces that record and extends its span. For example, 10:00 (start 0),
		// then 10:10, becomes 10:00-10:10; a further 10:20 keeps the 10:00 start, because the
		// earlier start is carried over.
		if (records.size() > 0 && sCondition.equals(Common.getStr("Misc.Kurilkasuspect.Condition.LongRangeOccur"))
				&& records.get(records.size() - 1).condition.equals(Common.getStr("Misc.Kurilkasuspect.Condition.LongRangeOccur"))
				&& records.get(records.size() - 1).name.equals(sName)
				&& xDate.getTime() - records.get(records.size() - 1).date.getTime() <= MAX_TIME_SEPARATOR)
		{
			if (records.get(records.size() - 1).prevDate.getTime() == 0)
			{
				xPrevDate = records.get(records.size() - 1).date;
			}
			else
			{
				xPrevDate = records.get(records.size() - 1).prevDate;
			}
			records.remove(records.get(records.size() - 1));
		}
		records.add(new Record(xDate, xPrevDate, sName, sCondition));
	}

	@Override
	public void onLogEnd() throws XlReportWriter.EndRequest
	{
		try
		{
			// Copied to an array so Arrays.sort can order the records by date; the sort is stable,
			// so records with equal dates keep their arrival order.
			Record[] xRecordsArray = new Record[records.size()];
			for (int i = 0; i < records.size(); i++)
			{
				xRecordsArray[i] = records.get(i);
			}
			Arrays.sort(xRecordsArray);
			for ( Record rec: xRecordsArray )
			{
				xlsWriter().beginRow("ROW");
				if (rec.condition.equals(Common.getStr("Misc.Kurilkasuspect.Condition.LongRangeOccur")))
				{
					// A single LongRangeOccur moment shows only its date, without an interval.
					if (rec.prevDate.getTime() == 0)
					{
						xlsWriter().setValue("DATE", Common.dateToStrNoSec(rec.date));
					}
					else
					{
						// Minutes between start and end, rounded; for example, 95 min 40 s gives
						// 95.67, which rounds to 96 and prints as " (01:36)".
						long TimeInterval = Math.round(((double)rec.date.getTime() - rec.prevDate.getTime()) / 1000 / 60);
						String sTimeInterval = String.format(" (%02d:%02d)", (TimeInterval / 60), (TimeInterval % 60));
						GregorianCalendar calPrev = Common.createCalendar();
						calPrev.setTime(rec.prevDate);
						GregorianCalendar cal = Common.createCalendar();
						cal.setTime(rec.date);
						// On the same calendar day, the end is shown as a time only; otherwise
						// both full dates are shown.
						if (calPrev.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) &&
								calPrev.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
								calPrev.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
						{
							xlsWriter().setValue("DATE", Common.dateToStrNoSec(rec.prevDate) + " - " + Common.formatTimeShort(rec.date) + sTimeInterval);
						}
						else
						{
							xlsWriter().setValue("DATE", Common.dateToStrNoSec(rec.prevDate) + " - " + Common.dateToStrNoSec(rec.date) + sTimeInterval);
						}
					}
				}
				else
				{
					long TimeInterval = Math.round(((double)rec.date.getTime() - rec.prevDate.getTime()) / 1000 / 60);
					String sTimeInterval = String.format(" (%02d:%02d)", (TimeInterval / 60), (TimeInterval % 60));
					GregorianCalendar calPrev = Common.createCalendar();
					calPrev.setTime(rec.prevDate);
					GregorianCalendar cal = Common.createCalendar();
					cal.setTime(rec.date);
					if (calPrev.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) &&
							calPrev.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
							calPrev.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
					{
						// InsideSmokeTooLong is shown as a range "start - end"; TwiceEntry and
						// TwiceExit list both passes separated by a comma.
						if (rec.condition.equals(Common.getStr("Misc.Kurilkasuspect.Condition.InsideSmokeTooLong")))
						{
							xlsWriter().setValue("DATE", Common.dateToStrNoSec(rec.prevDate) + " - " + Common.formatTimeShort(rec.date) + sTimeInterval);
						}
						else
						{
							xlsWriter().setValue("DATE", Common.dateToStrNoSec(rec.prevDate) + ", " + Common.formatTimeShort(rec.date) + sTimeInterval);
						}

					}
					else
					{
						if (rec.condition.equals(Common.getStr("Misc.Kurilkasuspect.Condition.InsideSmokeTooLong")))
						{
							xlsWriter().setValue("DATE", Common.dateToStrNoSec(rec.prevDate) + " - " + Common.dateToStrNoSec(rec.date) + sTimeInterval);
						}
						else
						{
							xlsWriter().setValue("DATE", Common.dateToStrNoSec(rec.prevDate) + ", " + Common.dateToStrNoSec(rec.date) + sTimeInterval);
						}
					}
				}
				xlsWriter().setValue("FIO", rec.name != null ? rec.name : "");
				xlsWriter().setValue("CONDITION", rec.condition != null ? rec.condition : "");
				xlsWriter().endRow();
			}
		}
		catch( ReportingException xE )
		{
			// A write failure stops the remaining rows, shows the error in the log field and keeps
			// the window open so the message can be read.
			Common.logException( xE );
			setTextFieldVisible( true );
			addLogLine(
				String.format(
					Common.getStr( "report.common.failedToWriteXlsRow" ),
					xE.toString() ) );
			setCloseAfterCompletion( false );
		}
	}
}
