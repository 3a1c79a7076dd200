/*
 * Scans the pass log of each selected employee over one month and reports suspicious pass
 * sequences at the configured Misc_SpecKurilkaAp and Misc_SpecKurilkaLRAp points to a
 * KurilkaSuspectEventDispatcher. parse borrows a pooled connection and hands it to parseImpl,
 * which builds the point mask, works out the month bounds, walks the employee IDs and runs one
 * DbLogParser per employee. The per-employee callback keeps the last entry and exit times in
 * instance fields, which are reset before each employee's log is parsed. The setters are meant to
 * be called before parse, and onLogEnd fires once, after the last employee.
 */
package com.zennenia.tc.misc.kurilkasuspect;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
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
import java.util.Set;

public class KurilkaSuspectParser
{
	Date date1 = null;
	Date date2 = null;
	KurilkaSuspectEventDispatcher eventDispatcher = null;
	ProgressDialog progressDialog = null;
	double progressMin = 0.0;
	double progressMax = 0.0;
	IdFilter ownerFilter = null;
	ApMask apMask;
	/**
	 * Time in ms of the last unmatched IN pass at Misc_SpecKurilkaAp for the current employee; 0
	 * means no open entry.
	 */
	private long entryToSmokePrevTime;
	/**
	 * Time in ms of the last OUT pass at Misc_SpecKurilkaAp for the current employee; 0 means none
	 * seen yet.
	 */
	private long exitFromSmokePrevTime;
	/**
	 * Set before a nested lookup around a Misc_SpecKurilkaLRAp pass and cleared by the nested
	 * handler; if still true afterwards, a LongRangeOccur row is sent.
	 */
	private boolean bIsLROccur;

	// 60 min in milliseconds
	public static final int KURILKA_TIME_LIMIT = 60 * 60 * 1000;

	/**
	 * Wraps SQL and log-parsing failures raised while parse runs, keeping the cause text in the
	 * message.
	 */
	public class KurilkaParserException extends Exception
	{
		public KurilkaParserException( String s )
		{
			super( s );
		}

	}

	/**
	 * Stores copies, so later changes to the caller's Date objects do not move the range;
	 * parseImpl uses only date1, and only its month.
	 */
	public void setDateRange( Date xDate1, Date xDate2)
	{
		date1 = (Date)( xDate1.clone() );
		date2 = (Date)( xDate2.clone() );
	}

	public IdFilter getOwnerFilter()
	{
		return ownerFilter;
	}

	public void setOwnerFilter( IdFilter value )
	{
		ownerFilter = value;
	}

	public void setProgressDialog( ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax )
	{
		progressDialog = xProgressDialog;
		progressMin = dProgressMin;
		progressMax = dProgressMax;
	}

	public void setEventDispatcher( KurilkaSuspectEventDispatcher xDispatcher )
	{
		eventDispatcher = xDispatcher;
	}

	/**
	 * Returns early without calling onLogEnd if any query yields null or the count query finds no
	 * employees.
	 */
	private void parseImpl( SqlConnection xSqlConnection )
	throws
		SQLException,
		DbLogParser.DbLogParserException,
		ReportingException,
		XlReportWriter.EndRequest
	{
		apMask = new ApMask();
		// The mask holds every perimeter-controlling device plus both configured points, so the
		// per-employee parsers fetch passes only from these devices.
		String sQuery = "SELECT ID FROM DEVICES WHERE CONTROLSPERIMETER=1 OR ID="
				+ Configuration.get().getValueInt( "Misc_SpecKurilkaAp" ) +
				" OR ID=" + Configuration.get().getValueInt( "Misc_SpecKurilkaLRAp" );
		ResultSet xSqlRes = xSqlConnection.query( sQuery );
		if( xSqlRes == null )
		{
			return;
		}
		while( xSqlRes.next() )
		{
			apMask.set( xSqlRes.getInt( "ID" ) );
		}
		Calendar xCalBegin = Common.createCalendar();
		xCalBegin.setTime( date1 );
		// Month of date1, from day 1 at 00:00 to the last day at 23:59; for example, any day in
		// March gives 1 March 00:00 to 31 March 23:59.
		xCalBegin.set( xCalBegin.get( Calendar.YEAR ),
				xCalBegin.get( Calendar.MONTH ), 1, 0, 0 );
		Calendar xCalEnd = Common.createCalendar();
		xCalEnd.setTime( date1 );
		xCalEnd.set( xCalEnd.get( Calendar.YEAR ), xCalEnd.get( Calendar.MONTH ),
				xCalEnd.getActualMaximum( Calendar.DAY_OF_MONTH ), 23, 59 );


		StringBuffer sb = new StringBuffer();
		sb.append( "STATUS='AVAILABLE' AND TYPE='EMP'" );
		// When the filter can be optimized, its ID list narrows the SQL; otherwise every employee
		// is read and isFiltered is checked row by row.
		if( ownerFilter != null && ownerFilter.isActive()
				&& ownerFilter.canBeOptimized() )
		{
			sb.append( " AND ID IN ("  );
			sb.append( ownerFilter.getWhereList() );
			sb.append( ")" );
		}
		sb.append( " ORDER BY ID" );
		String whereStr = sb.toString();
		int iCount = 0;
		// The total is needed only to scale progress, so the count query runs only when a dialog
		// is set.
		if( progressDialog != null )
		{
			sQuery = "SELECT COUNT(*) AS R FROM PERSONAL WHERE "+whereStr;
			xSqlRes = xSqlConnection.query( sQuery );
			if( xSqlRes == null )
			{
				return;
			}
			xSqlRes.next();
			iCount = xSqlRes.getInt( "R" );
			xSqlRes.close();
			if( iCount < 1 )
			{
				return;
			}
		}
		sQuery = "SELECT ID FROM PERSONAL WHERE "+whereStr;
		xSqlRes = xSqlConnection.query( sQuery );
		int processed = 0;
		if( xSqlRes == null )
		{
			return;
		}
		while( xSqlRes.next() )
		{
			if( progressDialog != null )
			{
				// Updates at rows 0, 100, 200 and so on; with 250 employees and a 0..100 range,
				// row 100 gives 100/250 = 0.4, so the value is 40.
				if( processed % 100 == 0 ) // do not update too often
				{
					double d = processed;
					d /= iCount;
					progressDialog.setProgressValue( progressMin + ( progressMax - progressMin ) * d );
				}
			}
			processed++;
			if( ownerFilter != null && !ownerFilter.isFiltered( xSqlRes.getInt( "ID" ) ) )
			{
				continue;
			}
			Set<Integer> empSet = new HashSet<Integer>();

			empSet.add( xSqlRes.getInt( "ID" ) );

			// A fresh parser per employee, limited to that one ID and to the masked devices, with
			// ID-0 rows excluded.
			DbLogParser xDbLogParser = new DbLogParser();

			xDbLogParser.setDateRange( xCalBegin.getTime(), xCalEnd.getTime() );
			xDbLogParser.setFetchEmpIdSet( empSet );

			xDbLogParser.setFetchEmpId0( false );

			xDbLogParser.setFetchApIdSet( apMask );
			xDbLogParser.setFetchApId0( false );

			xDbLogParser.setEventDispatcher2( new LogEventAdapter()
			{
				@Override
				public void on2PassDetected2(
						Date xDate,
						long frameTs,
						int iDev,
						LogEventDispatcher.Direction2 eDirection,
						int eReason,
						int alkoValue,
						int iEmp,
						byte[] bKey )
				{
					// IN at the smoking point: a second IN with no OUT in between, at least 10000
					// ms after the first, is reported as TwiceEntry, and the newer IN becomes the
					// open entry.
					if ( ( apMask.get( iDev ) ) &&
							( iDev == Configuration.get().getValueInt( "Misc_SpecKurilkaAp" ) ) &&
							( eDirection == LogEventDispatcher.Direction2.IN ))
					{
						if (entryToSmokePrevTime != 0 && xDate.getTime() - entryToSmokePrevTime >= 10000 && eventDispatcher != null)
						{
							try
							{
								eventDispatcher.onLogRowCollect(
										xDate,
										new Date(entryToSmokePrevTime),
										Database.getPersonalDataHolder().getById(iEmp).name,
										Common.getStr("Misc.Kurilkasuspect.Condition.TwiceEntry"));
							}
							catch( Exception xE )
							{
								Common.logException( xE );
								System.out.println( xE.getMessage() );
							}
						}
						entryToSmokePrevTime = xDate.getTime();
					}
					else if ( ( apMask.get( iDev ) ) &&
							( iDev == Configuration.get().getValueInt( "Misc_SpecKurilkaAp" ) ) &&
							( eDirection == LogEventDispatcher.Direction2.OUT ))
					{
						// OUT with no open entry, at least 10000 ms after the previous OUT, is
						// reported as TwiceExit.
						if (exitFromSmokePrevTime != 0 && entryToSmokePrevTime == 0 && xDate.getTime() - exitFromSmokePrevTime >= 10000 && eventDispatcher != null)
						{
							try
							{
								eventDispatcher.onLogRowCollect(
										xDate,
										new Date(exitFromSmokePrevTime),
										Database.getPersonalDataHolder().getById(iEmp).name,
										Common.getStr("Misc.Kurilkasuspect.Condition.TwiceExit"));
							}
							catch( Exception xE )
							{
								Common.logException( xE );
								System.out.println( xE.getMessage() );
							}
						}
						// An entry held open longer than KURILKA_TIME_LIMIT (60 min) is reported
						// as InsideSmokeTooLong, with the entry time as the start.
						if (entryToSmokePrevTime != 0 && xDate.getTime() - entryToSmokePrevTime > KURILKA_TIME_LIMIT && eventDispatcher != null)
						{
							try
							{
								eventDispatcher.onLogRowCollect(
										xDate,
										new Date(entryToSmokePrevTime),
										Database.getPersonalDataHolder().getById(iEmp).name,
										Common.getStr("Misc.Kurilkasuspect.Condition.InsideSmokeTooLong"));
							}
							catch( Exception xE )
							{
								Common.logException( xE );
								System.out.println( xE.getMessage() );
							}
						}
						// Closing the entry here lets the next IN start a fresh interval and keeps
						// later OUTs checked for TwiceExit.
						exitFromSmokePrevTime = xDate.getTime();
						entryToSmokePrevTime = 0;
					}
					else if ( ( apMask.get( iDev ) ) && ( iDev == Configuration.get().getValueInt( "Misc_SpecKurilkaLRAp" ) ))
					{
						// A pass at Misc_SpecKurilkaLRAp while an entry is open is ignored.
						if (entryToSmokePrevTime != 0)
						{
							return;
						}
						bIsLROccur = true;

						Set<Integer> empSet = new HashSet<Integer>();
						empSet.add(iEmp);

						// Local mask holding only the smoking point; it hides the outer field of
						// the same name inside this branch.
						ApMask apMask = new ApMask();
						apMask.set( Configuration.get().getValueInt( "Misc_SpecKurilkaAp" ) );

						DbLogParser xDbLogParser = new DbLogParser();

						// Looks 30 s either side of this pass for the same employee at the smoking
						// point.
						xDbLogParser.setDateRange( new Date(xDate.getTime() - 30000), new Date(xDate.getTime() + 30000) );
						xDbLogParser.setFetchEmpIdSet( empSet );
						xDbLogParser.setFetchEmpId0( false );
						xDbLogParser.setFetchApIdSet( apMask );
						xDbLogParser.setFetchApId0( false );

						xDbLogParser.setEventDispatcher2( new LogEventAdapter()
						{
							public void on2PassDetected2(
									Date xDate,
									int iDev,
									LogEventDispatcher.Direction2 eDirection,
									int eReason,
									int iEmp,
									byte[] bKey )
							{
								bIsLROccur = false;
							}
						} );

						try
						{
							xDbLogParser.parse();
						} catch ( Exception xE )
						{
							Common.logException(xE);
						}

						if ( bIsLROccur )
						{
							if (eventDispatcher != null)
							{
								try
								{
									// A start of new Date(0) marks a single moment; the report
									// prints it without a range and uses the 0 when merging.
									eventDispatcher.onLogRowCollect(
											xDate,
											new Date(0),
											Database.getPersonalDataHolder().getById(iEmp).name,
											Common.getStr("Misc.Kurilkasuspect.Condition.LongRangeOccur"));
								}
								catch( Exception xE )
								{
									Common.logException( xE );
									System.out.println( xE.getMessage() );
								}
							}
						}
					}
				}
			} );

			// Reset per employee so one person's open entry or last exit never pairs with
			// another's passes.
			entryToSmokePrevTime = 0;
			exitFromSmokePrevTime = 0;

			xDbLogParser.parse();
		}
		// Lets the dispatcher write out everything it collected, once all employees are processed.
		if( eventDispatcher != null )
		{
			eventDispatcher.onLogEnd();
		}
	}

	/**
	 * Converts SQL and log-parser errors into KurilkaParserException; the connection goes back to
	 * the pool in every case, including when alloc fails and it is still null.
	 */
	public void parse()
	throws
		ReportingException,
		XlReportWriter.EndRequest,
		KurilkaParserException
	{
		SqlConnection xConnection = null;
		try
		{
			xConnection = SqlPool.alloc();
			parseImpl( xConnection );
		}
		catch( SQLException e )
		{
			throw new KurilkaParserException(
				"Error downloading log data from db: " + e.toString() );
		}
		catch( DbLogParser.DbLogParserException e )
		{
			throw new KurilkaParserException(
					"Error parsing log data: " + e.toString() );
		}
		finally
		{
			SqlPool.release( xConnection );
		}
	}
}
