/*
 * A report that totals stop-list deletions logged in the user log over a date range and writes
 * them to the "misc_stoplist" spreadsheet template. execute checks the panel type, saves the
 * commission and reason text to the Session so the panel is prefilled next time, then starts the
 * report. generateReport resets three counters and parses the log. onUserLogImpl adds the three
 * numbers of each matching entry, and one HEAD row is then written. The counters and
 * reportParamPanel are instance state shared by these methods. generateReport dereferences
 * reportParamPanel, so it must run before execute clears that field.
 */
package com.zennenia.tc.misc.stoplist;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.misc.userlogdb.MiscUserDbLogParser;
import com.zennenia.tc.misc.userlogdb.MiscUserLogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscStoplistReport extends Report
{
	/**
	 * Set by execute and read by generateReport, then cleared once start returns.
	 */
	private MiscStoplistReportParamPanel reportParamPanel = null;
	/**
	 * A cheap startsWith filter applied before the regex is tried.
	 */
	private static String s_userLogPrefix = Common.getStr( "Misc.StoplistGpn.ReportUserLogPrefix" );
	// We expect something like (1,12,2), where 1 is the number of deleted GbTasks,
	// 12 is the number of PD_TMP items deleted and 2 is the number of PD_PERM items deleted
	private static Pattern s_userLogPattern = Pattern.compile( "[^\\(]+ \\((\\d+),(\\d+),(\\d+)\\)" );
	
	/**
	 * Running sums of the first, second and third numbers of the matching log entries.
	 */
	private int counter1, counter2, counter3;
	
	//--------------------------------------------------------------------------------------------------	
		
	@Override
	public ReportParamPanel createReportParamPanel()
	{
		return null;
	}
	
	//--------------------------------------------------------------------------------------------------	

	@Override
	public void execute( ReportParamPanel xReportParamPanel )
	{
		// A null panel also fails this instanceof test and gets the internal-error message.
		if( !( xReportParamPanel instanceof MiscStoplistReportParamPanel ) )
		{
			Common.error( MainWindow.get(), Common.getStr( "Common.genericInternalError" ) );
			return;
		}
		
		reportParamPanel = (MiscStoplistReportParamPanel)xReportParamPanel;

		// Saved to the Session so the next MiscStoplistReportParamPanel shows the same texts.
		if( reportParamPanel.commissionField != null && reportParamPanel.reasonField != null )
		{
			Session.setParam( "MiscStoplistCommision", reportParamPanel.commissionField.getText() );
			Session.setParam( "MiscStoplistReason", reportParamPanel.reasonField.getText() );
		}
		
		this.setProgressValue( 0.0 );
		this.setCancelable( true, null );
		this.setTextFieldVisible( true );
		this.clearLog();
		this.setCloseAfterCompletion( true );
		this.start();
		
		// Drops the panel and frees the spreadsheet writer after start returns.
		reportParamPanel = null;
		this.xlsFree();
	}
	
	//--------------------------------------------------------------------------------------------------	
	
	@Override
	protected void generateReport() throws XlReportWriter.EndRequest, ReportingException,
			com.zennenia.tc.misc.userlogdb.MiscUserDbLogParser.UserDbLogParserException, IOException
	{
		// Reset on every run, so running the report again does not add to earlier totals.
		counter1 = counter2 = counter3 = 0;
		
		MiscUserDbLogParser xUserDbLogParser = new MiscUserDbLogParser();
		xUserDbLogParser.setDateRange( reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2() );
		// The parser reports its progress on this report across the whole 0 to 100 range.
		xUserDbLogParser.setProgressDialog( this, 0.0, 100.0 );
		xUserDbLogParser.setEventDispatcher( new MiscUserLogEventDispatcher()
		{
			@Override
			public void onUserLog( Date logDatetime, int apId, int empId, int userId, String clientIp,
					String text, String createdBy )
			{
				MiscStoplistReport.this.onUserLogImpl( text );
			}
		} );
		// The counters are complete only after parse returns, which is why the sheet is written
		// afterwards.
		xUserDbLogParser.parse();		
		
		this.xlsBegin( "misc_stoplist" );
		this.xlsWriter().beginRow( "HEAD" );
		this.xlsWriter().setValue( "COMMISSION",
				Common.getStr( "ReportTemplate.Misc.Stoplist.Commission", reportParamPanel.commissionField.getText() ) );
		this.xlsWriter().setValue( "REASON",
				Common.getStr( "ReportTemplate.Misc.Stoplist.Reason", reportParamPanel.reasonField.getText() ) );
		this.xlsWriter().setValue( "DATES",
				Common.getStr( "ReportTemplate.Misc.Stoplist.Dates",
						Common.dateToStrNoTime( reportParamPanel.getDatetime1() ),
						Common.dateToStrNoTime( reportParamPanel.getDatetime2() ) ) );
		this.xlsWriter().setValue( "DATA1",
				String.format( Common.getStr( "ReportTemplate.Misc.Stoplist.Data1" ),
						counter1 ) );
		this.xlsWriter().setValue( "DATA2",
				String.format( Common.getStr( "ReportTemplate.Misc.Stoplist.Data2" ),
						counter2 ) );
		this.xlsWriter().setValue( "DATA3",
				String.format( Common.getStr( "ReportTemplate.Misc.Stoplist.Data3" ),
						counter3 ) );
		
		// Example: entries (1,12,2) and (0,3,1) give counters 1, 15 and 3, so the total shown is
		// 19.
		String bottomText = String.format( Common.getStr( "ReportTemplate.Misc.Stoplist.BottomText" ),
				counter1 + counter2 + counter3, 
				Common.dateToStrNoTime( reportParamPanel.getDatetime1() ) + "-" +
				Common.dateToStrNoTime( reportParamPanel.getDatetime2() ) );
		
		this.xlsWriter().setValue( "BOTTOMTEXT", bottomText );		
		this.xlsWriter().endRow();
		this.xlsEnd( true );		
	}

	//--------------------------------------------------------------------------------------------------	
	
	private void onUserLogImpl( String text )
	{
		if( !text.startsWith( s_userLogPrefix ) )
			return;
		
		// matches() needs the whole text to fit, for example "Deleted (1,12,2)". Text before the
		// parenthesis may not contain '(', a space must come right before it, and nothing may
		// follow ')'.
		Matcher m = s_userLogPattern.matcher( text );
		
		if( !m.matches() )
			return;
		
		int x1 = 0, x2 = 0, x3 = 0;
		
		// \d+ guarantees digits, but a number beyond the int range still throws, and then the
		// whole entry is skipped.
		try
		{
			x1 = Integer.valueOf( m.group( 1 ) );
			x2 = Integer.valueOf( m.group( 2 ) );
			x3 = Integer.valueOf( m.group( 3 ) );
		}
		catch( Exception xE )
		{
			return;
		}
		
		// All three values are parsed before any counter changes, so an entry is counted fully or
		// not at all.
		counter1 += x1;
		counter2 += x2;
		counter3 += x3;
	}
	
	//--------------------------------------------------------------------------------------------------	
}
