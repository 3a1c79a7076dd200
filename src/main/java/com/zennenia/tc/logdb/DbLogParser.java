/*
 * Reads rows from the LOGS table inside a half-open LOGTIME window, optionally narrowed by EMPHINT
 * and DEVHINT filters, and decodes each row's binary LOGDATA into typed callbacks on a
 * LogEventDispatcher. Callers configure the date window, filters, dispatcher and progress dialog
 * first; every filter setter rebuilds a cached WHERE suffix. parse() opens or reuses a connection,
 * and parseImpl optionally counts rows for progress, then streams rows ordered by LOGTIME,ID into
 * parseRecord. parseRecord picks a decoder from byte 0 and byte 1. A decoding failure is wrapped,
 * logged and skipped per row, while report end requests and ReportingException propagate, and the
 * dispatcher's over-limit flag stops the scan early.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.entities.Event;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import org.json.JSONArray;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Each instance keeps its own configuration, connection and counters, so one parser configured for
 * one window can be parsed repeatedly, and the connection is reused when keepDbLogConnection() was
 * called.
 */
public class DbLogParser {

	/**
	 * Carries both record-format errors and database errors; when it wraps a cause, parseImpl
	 * inspects that cause to tell a report end request apart from an ordinary bad record.
	 */
	public static class DbLogParserException extends Exception{
		public DbLogParserException(String message){
			super(message);
		}

		/**
		 * The cause is kept so parseImpl can unwrap an XlReportWriter.EndRequest thrown from
		 * inside a dispatcher callback and caught by a decoder's generic catch.
		 */
		public DbLogParserException(String message, Exception xCause){
			super(message,xCause);
		}
	}

	/**
	 * Upper bound on entries in the generated EMPHINT IN list, counting the extra -1 and 0
	 * entries; larger sets fall back to no list.
	 */
	static final int EMPHINT_OPTIMIZATION_TH = 500;
	/**
	 * Same bound for the DEVHINT IN list, which is smaller because building it scans all 65536
	 * mask positions.
	 */
	static final int DEVHINT_OPTIMIZATION_TH = 100;

	/**
	 * date1 is the inclusive lower bound and date2 the exclusive upper bound used in both SQL
	 * queries, so a single day is [midnight, next midnight).
	 */
	Date date1 = null;
	Date date2 = null;

	/**
	 * Receives every decoded record; when null, most decoders still parse (so format errors are
	 * still reported), but a few return before reading anything.
	 */
	LogEventDispatcher eventDispatcher2 = null;
	/**
	 * Total matching rows, filled only by the count query; used as the denominator of the progress
	 * fraction.
	 */
	private int logsCount;
	private int logsProcessed;

	/**
	 * Optional; progress is reported as progressMin + (progressMax - progressMin) * fraction, so
	 * several parsers can share one bar by taking sub-ranges.
	 */
	ProgressDialog progressDialog = null;
	double progressMin = 0;
	double progressMax = 0;

	/**
	 * Null means no employee list; together with fetchEmpId0 it decides the EMPHINT part of
	 * whereStr.
	 */
	Collection<Integer> fetchEmpIdSet = null;
	/**
	 * When false, rows whose EMPHINT is 0 are excluded, either by leaving 0 out of the IN list or
	 * by an EMPHINT!=0 condition.
	 */
	boolean fetchEmpId0 = true;
	/**
	 * Mask of device ids; only positions 0 to 65535 are examined when building the DEVHINT IN
	 * list.
	 */
	ApMask fetchApIdSet = null;
	boolean fetchApId0 = true;

	/**
	 * Either empty or a text starting with "AND ", because it is appended after the LOGTIME
	 * conditions of both queries.
	 */
	String whereStr = "";

	/**
	 * Reset at the start of each scan and set when the dispatcher reported it is over its limit,
	 * which ends the scan after the current row.
	 */
	boolean overLimit = false;

	/**
	 * Created lazily by parse(); closed after each parse unless keepDbLogConnection is set.
	 */
	SqlConnection dbLogConnection = null;
	boolean keepDbLogConnection = false;

	//------------------------------------------------------------------

	public void setDate(Date xDate){
		// Turns one calendar day into the window [day start, next day start); the next day is
		// computed from the untruncated date and then truncated with Common.truncDate, so any time
		// within the day gives the same window.
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xDate);
		xCal.add(Calendar.DATE,1);
		date1 = Common.truncDate(xDate);
		date2 = Common.truncDate(xCal.getTime());
	}

	/**
	 * Dates are cloned so later changes to the caller's Date objects do not move the window; a
	 * null argument fails here with NullPointerException.
	 */
	public void setDateRange(Date xDate1, Date xDate2){
		date1 = (Date)xDate1.clone();
		date2 = (Date)xDate2.clone();
	}

	/**
	 * Stores the dialog and the progress sub-range; the dialog also controls whether the count
	 * query runs and whether the scan can be cancelled.
	 */
	public void setProgressDialog(ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax){
		progressDialog = xProgressDialog;
		progressMin = dProgressMin;
		progressMax = dProgressMax;
	}

	/**
	 * The collection is stored by reference, but the filter text is built immediately, so later
	 * changes to the collection take effect only when a filter setter runs again.
	 */
	public void setFetchEmpIdSet(Collection<Integer> xRef){
		fetchEmpIdSet = xRef;
		updateWhereStr();
	}

	/**
	 * Rebuilding on every setter means the four filter setters can be called in any order.
	 */
	public void setFetchEmpId0(boolean bValue){
		fetchEmpId0 = bValue;
		updateWhereStr();
	}

	/**
	 * As with the employee set, the mask is read into whereStr at the time of this call.
	 */
	public void setFetchApIdSet(ApMask xRef){
		fetchApIdSet = xRef;
		updateWhereStr();
	}

	public void setFetchApId0(boolean bValue){
		fetchApId0 = bValue;
		updateWhereStr();
	}

	/**
	 * Must be set before parse() for any events to be delivered.
	 */
	public void setEventDispatcher2(LogEventDispatcher xDispatcher){
		eventDispatcher2 = xDispatcher;
	}

	/**
	 * Keeps the connection open across several parse() calls; the caller then owns closing it
	 * through closeDbLogConnection().
	 */
	public void keepDbLogConnection(){
		keepDbLogConnection = true;
	}

	/**
	 * Clears the keep flag too, so a later parse() opens a fresh connection and closes it again
	 * afterwards.
	 */
	public void closeDbLogConnection(){
		keepDbLogConnection = false;
		if (dbLogConnection != null){
			dbLogConnection.close();
			dbLogConnection = null;
		}
	}

	//------------------------------------------------------------------

	private void updateWhereStr(){
		// Empty filter text means no EMPHINT condition at all.
		String sEmpHintFilter = "";
		if (fetchEmpIdSet != null){
			int iFetchEmpIdSetSize = fetchEmpIdSet.size();
			// Counts exactly the entries the loop below will emit: the set members, then -1
			// (emitted when the set is non-empty or id 0 is wanted), then 0 (when id 0 is wanted).
			// Example: set {5,7} with fetchEmpId0 true gives 2+1+1=4 and "EMPHINT IN (5,7,-1,0)";
			// set {5} with it false gives 2 and "EMPHINT IN (5,-1)".
			int iEmpHintSetSize = iFetchEmpIdSetSize + (iFetchEmpIdSetSize<=0&&(!fetchEmpId0)?0:1) + (fetchEmpId0?1:0);
			// An empty set with fetchEmpId0 false has a count of 0 and takes the else branch,
			// which yields EMPHINT!=0 rather than an IN list.
			if ((iEmpHintSetSize>=1)&&(iEmpHintSetSize<=EMPHINT_OPTIMIZATION_TH)){
				StringBuilder sb = new StringBuilder(5000);
				sb.append("EMPHINT IN (");
				boolean bFirst = true;
				for(Integer xEmpId : fetchEmpIdSet){
					if (!bFirst) sb.append(",");
					sb.append(xEmpId.toString());
					bFirst = false;
				}
				if ((iFetchEmpIdSetSize>0)||fetchEmpId0){
					if (!bFirst) sb.append(",");
					sb.append("-1");
					bFirst = false;
				}
				if (fetchEmpId0){
					if (!bFirst) sb.append(",");
					sb.append("0");
					bFirst = false;
				}
				sb.append(")");
				sEmpHintFilter = sb.toString();
			} else if (!fetchEmpId0){
				sEmpHintFilter = "EMPHINT!=0";
			}
		} else if (!fetchEmpId0){
			sEmpHintFilter = "EMPHINT!=0";
		}
		String sDevHintFilter = "";
		if (fetchApIdSet != null){
			int iFetchApIdSetSize = fetchApIdSet.getCount();
			// Same counting rule as for EMPHINT, using the mask's count of set ids.
			int iApHintSetSize = iFetchApIdSetSize + (iFetchApIdSetSize<=0&&(!fetchApId0)?0:1) + (fetchApId0?1:0);
			// When the mask is non-null but its count is outside this range, no DEVHINT condition
			// is produced, whatever fetchApId0 says.
			if ((iApHintSetSize>=1)&&(iApHintSetSize<=DEVHINT_OPTIMIZATION_TH)){
				StringBuilder sb = new StringBuilder(5000);
				sb.append("DEVHINT IN (");
				boolean bFirst = true;
				// The full 0 to 65535 scan emits ids in ascending order.
				for(int iAp = 0; iAp < 65536; iAp++){
					if (fetchApIdSet.get(iAp)){
						if (!bFirst) sb.append(",");
						sb.append(iAp);
						bFirst = false;
					}
				}
				if ((iFetchApIdSetSize>0)||fetchApId0){
					if (!bFirst) sb.append(",");
					sb.append("-1");
					bFirst = false;
				}
				if (fetchApId0){
					if (!bFirst) sb.append(",");
					sb.append("0");
					bFirst = false;
				}
				sb.append(")");
				sDevHintFilter = sb.toString();
			}
		} else if (!fetchApId0){
			sDevHintFilter = "DEVHINT!=0";
		}
		// Joins the parts as "AND <emp>" and/or "AND <dev>", separated by a space, for example
		// "AND EMPHINT!=0 AND DEVHINT IN (3,-1)".
		StringBuilder sWhereStrSb = new StringBuilder();
		if (sEmpHintFilter.length()>0){
			sWhereStrSb.append("AND ");
			sWhereStrSb.append(sEmpHintFilter);
		}
		if (sDevHintFilter.length()>0){
			if (sWhereStrSb.length()>0) sWhereStrSb.append(" ");
			sWhereStrSb.append("AND ");
			sWhereStrSb.append(sDevHintFilter);
		}
		whereStr = sWhereStrSb.toString();
	}

	//------------------------------------------------------------------

	public byte[] extractBinArr(byte[] b, int offset, int len) throws DbLogParserException{
		// Only the end bound is checked. A read past the end is rejected with a format error, for
		// example offset 9 and length 8 on a 16-byte array, since 17 > 16.
		if ((b==null)||((offset+len)>b.length)){
			throw new DbLogParserException("extractBinArr(): bad buffer or buffer length");
		}
		byte[] r = new byte[len];
		for(int i = 0; i < len; i++){
			r[i] = b[offset+i];
		}
		return r;
	}

	/**
	 * Handles records with marker byte -3, whose field values come from the CUSTOM_DATA JSON
	 * column rather than from the binary payload.
	 */
	private void parseEvent(Date date, int ap, int emp, long frameTs, byte[] logData, String customData) throws Exception {
		try {
			// big-endian id in bytes 1 to 4
			final int logId = Message.getInt(logData, 1);

			// Record ids with no known EventType are dropped silently rather than reported as
			// errors.
			EventType type = RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getLogTypeById(logId);
			if (type == null) {
				return;
			}

			// parse field values
			ArrayList<String> fieldValues = new ArrayList<>();
			// customData must be a JSON array of strings with exactly one entry per field of the
			// event type; a null or malformed value ends in the wrapped format error below.
			JSONArray fieldsValueJson = new JSONArray(customData);

			if (fieldsValueJson.length() != type.fields.length)
				throw new Exception("Incorrect custom data length");

			for (int i = 0; i < fieldsValueJson.length(); ++i) {
				fieldValues.add(fieldsValueJson.getString(i));
			}

			// determine event direction
			LogEventDispatcher.Direction2 dir = LogEventDispatcher.Direction2.N;
			// Every field value is tried as a direction name; the last one that maps to something
			// other than N wins. For example, values ["x","IN","OUT"] would give OUT if both names
			// are known to Direction2.
			for (String fieldValue : fieldValues) {
				LogEventDispatcher.Direction2 detectedDirection = LogEventDispatcher.Direction2.getByName(fieldValue);
				if (detectedDirection != LogEventDispatcher.Direction2.N) {
					dir = detectedDirection;
				}
			}

			// The field values are copied into a fresh array, so the Event is not tied to the
			// local list.
			Event data = new Event(date, ap, dir, emp, frameTs, type, fieldValues.toArray(new String[0]));

			if (eventDispatcher2 != null) {
				eventDispatcher2.on2Event(data);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Trace log record format error",xE);
		}
	}

	/**
	 * Shared by the narrow and wide record variants. In the narrow layout, direction is at byte 3,
	 * reason at 4, the key at 9..16 and the optional value at 17..18; in the wide layout, each of
	 * these sits one byte later.
	 */
	private void parseFePassDetected(Date xDate, int ap, int emp, long frameTs, byte[] xLogData, boolean b16bit) throws Exception{
		try{
			int iPos = 2;
			if (b16bit){
				iPos+=2;
			} else {
				iPos+=1;
			}
			// Each byte is masked with 0xFF so codes 128 to 255 arrive as positive ints instead of
			// negatives.
			int iDirCode = xLogData[iPos++] & 0xFF;
			int iReasonCode = xLogData[iPos++] & 0xFF;
			iPos += 4;
			byte[] bKey = extractBinArr(xLogData,iPos,8);
			iPos += 8;
			// For reason code 2, the key is blanked to eight zero bytes before dispatch.
			if (iReasonCode == 2){
				bKey[7] = bKey[6] = bKey[5] = bKey[4] = bKey[3] = bKey[2] = bKey[1] = bKey[0] = 0;
			}
			int alkoValue = -1;
			// The trailing two-byte big-endian value is optional. It stays -1 when the payload is
			// too short, and 0xFFFF is also mapped to -1. Example: bytes 0x01,0x2C give 1*256+44 =
			// 300.
			if (iPos+2 <= xLogData.length){
				alkoValue = xLogData[iPos++] & 0xFF;
				alkoValue = alkoValue*256 + (xLogData[iPos++] & 0xFF);
				if (alkoValue == 0xFFFF) alkoValue = -1;
			}
			if (eventDispatcher2!=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				int eReason = iReasonCode;
				eventDispatcher2.on2PassDetected2(xDate,frameTs,ap,eDir,eReason,alkoValue,emp,bKey);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("PassDetected2 log record format error",xE);
		}
	}

	/**
	 * parseRecord always calls this with b16bit true, so old state is read at byte 4, new state at
	 * 5 and the optional reason at 6.
	 */
	private void parseFeMngStateChanged(Date xDate, int ap, int emp, long frameTs, byte[] xLogData, boolean b16bit) throws Exception{
		try{
			int iPos = 2;
			if (b16bit){
				iPos+=2;
			} else {
				iPos+=1;
			}
			int iOldState = xLogData[iPos++] & 0xFF;
			int iNewState = xLogData[iPos++] & 0xFF;
			LogEventDispatcher.MngStateChangeReason  reason = LogEventDispatcher.MngStateChangeReason.UNKNOWN;
			// Shorter payloads without the reason byte are accepted and reported with reason
			// UNKNOWN.
			if (iPos<xLogData.length)
				reason = LogEventDispatcher.MngStateChangeReason.getByCode(xLogData[iPos++] & 0xFF);
			if (eventDispatcher2 != null){
				eventDispatcher2.on2MngStateChanged(xDate,frameTs,ap,emp,iOldState,iNewState,reason);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("PassDetected2 log record format error",xE);
		}
	}

	/**
	 * Reads two id bytes and four data bytes starting at byte 3 (narrow) or byte 4 (wide); a
	 * payload shorter than that fails with an index error and is wrapped.
	 */
	private void parseFeTrace(Date xDate, int ap, int emp, long frameTs, byte[] xLogData, boolean b16bit) throws Exception{
		try{
			int iPos = 2;
			if (b16bit){
				iPos+=2;
			} else {
				iPos+=1;
			}
			int iTraceId0 = xLogData[iPos++] & 0xFF;
			int iTraceId1 = xLogData[iPos++] & 0xFF;
			int iTraceData0 = xLogData[iPos++] & 0xFF;
			int iTraceData1 = xLogData[iPos++] & 0xFF;
			int iTraceData2 = xLogData[iPos++] & 0xFF;
			int iTraceData3 = xLogData[iPos++] & 0xFF;
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2Trace(xDate,frameTs,ap,iTraceId0,iTraceId1,iTraceData0,iTraceData1,iTraceData2,iTraceData3);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Trace log record format error",xE);
		}
	}

	/**
	 * Same layout as parseFePassDetected, including the optional trailing value, but the key is
	 * never blanked.
	 */
	private void parseFePassDeny(Date xDate, int ap, int emp, long frameTs, byte[] xLogData, boolean b16bit) throws Exception{
		try{
			int iPos = 2;
			if (b16bit){
				iPos+=2;
			} else {
				iPos+=1;
			}
			int iDirCode = xLogData[iPos++] & 0xFF;
			int iReasonCode = xLogData[iPos++] & 0xFF;
			iPos += 4;
			byte[] bKey = extractBinArr(xLogData,iPos,8);
			iPos += 8;
			int alkoValue = -1;
			if (iPos+2 <= xLogData.length){
				alkoValue = xLogData[iPos++] & 0xFF;
				alkoValue = alkoValue*256 + (xLogData[iPos++] & 0xFF);
				if (alkoValue == 0xFFFF) alkoValue = -1;
			}
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				int eReason = iReasonCode;
				eventDispatcher2.on2PassDeny2(xDate,frameTs,ap,eDir,eReason,alkoValue,emp,bKey);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("PassDeny2 log record format error",xE);
		}
	}

	/**
	 * The payload is not read; only the record type, time and ap matter.
	 */
	private void parseFeFireUnlockBegin(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2FireUnlockBegin(xDate,frameTs,ap);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("FireUnlockBegin log record format error",xE);
		}
	}

	private void parseFeFireUnlockEnd(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2FireUnlockEnd(xDate,frameTs,ap);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("FireUnlockEnd log record format error",xE);
		}
	}

	/**
	 * Reads the single count byte at offset 4, and the same offset is used by the other status
	 * records below.
	 */
	private void parseFeBoxOpened(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-forward quant
			int iForwardCount = xLogData[4] & 0xFF;
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2BoxOpened(xDate,frameTs,ap,iForwardCount);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("BoxOpened log record format error",xE);
		}
	}

	private void parseFeBoxClosed(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-forward quant
			int iForwardCount = xLogData[4] & 0xFF;
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2BoxClosed(xDate,frameTs,ap,iForwardCount);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("BoxClosed log record format error",xE);
		}
	}

	/**
	 * Any non-zero byte counts as online.
	 */
	private void parseFeApOnlineStatus(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-status
			boolean bOnline = (xLogData[4] != 0);
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2ApOnlineStatus(xDate,frameTs,ap,bOnline);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("ApOnlineStatus log record format error",xE);
		}
	}

	/**
	 * Fixed layout with no width variant: direction at 4, action at 5, bytes 6..9 skipped, key at
	 * 10..17.
	 */
	private void parseFeDevAction(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			int iPos = 4;
			int iDirCode = xLogData[iPos++] & 0xFF;
			int iActionCode = xLogData[iPos++] & 0xFF;
			iPos += 4;
			byte[] bKey = extractBinArr(xLogData,iPos,8);
			iPos += 8;
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				LogEventDispatcher.DevAction eDevAction = LogEventDispatcher.DevAction.getByCode(iActionCode);
				eventDispatcher2.on2DevAction(xDate,frameTs,ap,eDir,eDevAction,emp,bKey);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("DevAction log record format error",xE);
		}
	}

	/**
	 * Unlike parseFeDevAction, the key here starts at byte 9, directly after the direction byte
	 * and four skipped bytes.
	 */
	private void parseFePassAllowed(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-direction 9-8-key
			int iDirCode = xLogData[4] & 0xFF;
			byte[] bKey = extractBinArr(xLogData,9,8);
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				eventDispatcher2.on2PassAllowed(xDate,frameTs,ap,eDir,emp,bKey);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("PassAllowed log record format error",xE);
		}
	}

	private void parseFeVoltageStatus(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-forward quant 5-status 6-battery status
			int iForwardCount = xLogData[4] & 0xFF;
			// Byte 6 is optional, and older, shorter payloads report no battery failure.
			boolean isPowerFail = (xLogData[5] != 0);
			boolean isBatteryFail = false;
			if (xLogData.length > 6){
				isBatteryFail = (xLogData[6] != 0);
			}
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2VoltageStatus(xDate,frameTs,ap,iForwardCount,isPowerFail,isBatteryFail);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("VoltageStatus log record format error",xE);
		}
	}

	private void parseFeDcdStatus(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-forward quant 5-status
			int iForwardCount = xLogData[4] & 0xFF;
			boolean isPowerFail = (xLogData[5] != 0);
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2DcdStatus(xDate,frameTs,ap,iForwardCount,isPowerFail);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("DcdStatus log record format error",xE);
		}
	}

	private void parseFeBatStatus(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-forward quant 5-status
			int iForwardCount = xLogData[4] & 0xFF;
			boolean isBatteryFail = (xLogData[5] != 0);
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2BatStatus(xDate,frameTs,ap,iForwardCount,isBatteryFail);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("BatStatus log record format error",xE);
		}
	}

	private void parseFeDoorHoldBegin(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2DoorHoldBegin(xDate,frameTs,ap);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("DoorHoldBegin log record format error",xE);
		}
	}

	/**
	 * A payload consisting only of the zero terminator at byte 6 gives an empty number.
	 */
	private void parseFeNumberDetected(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-direction 5-lpr direction 6...-zero-terminated vehicle number
			int iDirCode = xLogData[4] & 0xFF;
			int iLprDirCode = xLogData[5] & 0xFF;
			int nLength = 0;
			int i = 6;
			// Counts bytes up to the first zero or the end of the array, so a missing terminator
			// uses the rest of the payload. Example: bytes 6.. = 'A','B',0 gives nLength 2.
			while ((i<xLogData.length)&&(xLogData[i]!=0)){
				++i;
				++nLength;
			}
			byte[] bNumber = extractBinArr(xLogData, 6, nLength);
			String sNumber = Common.bytesToStr(bNumber);
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				eventDispatcher2.on2NumberDetected(xDate,frameTs,ap,eDir,iLprDirCode,sNumber);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("NumberDetected log record format error",xE);
		}
	}

	/**
	 * Same scan as the number record, starting at byte 4; this variant always reports the flag
	 * argument as false.
	 */
	private void parseFeText(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4...-text string
			int nLength = 0;
			int i = 4;
			while ((i<xLogData.length)&&(xLogData[i]!=0)){
				++i;
				++nLength;
			}
			byte[] bText = extractBinArr(xLogData,4,nLength);
			String sText = Common.bytesToStr(bText);
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2Text(xDate,frameTs,ap,emp,sText,false);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Text log record format error",xE);
		}
	}

	private void parseFeDoorHoldEnd(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2DoorHoldEnd(xDate,frameTs,ap);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("DoorHoldEnd log record format error",xE);
		}
	}

	private void parseFeText2(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-flags 5...-text string
			int flags = xLogData[4] & 0xFF;
			int nLength = 0;
			int i = 5;
			while ((i<xLogData.length)&&(xLogData[i]!=0)){
				++i;
				++nLength;
			}
			byte[] bText = extractBinArr(xLogData,5,nLength);
			String sText = Common.bytesToStr(bText);
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2Text(xDate,frameTs,ap,emp,sText,((flags&1)!=0));
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Text log record format error",xE);
		}
	}

	/**
	 * Bytes 5 and 6 form one 16-bit word: the top nibble is the event type and the lower three
	 * nibbles are decimal digits. Example: 0x31,0x25 gives word 0x3125, event type 3 and value
	 * 1*100+2*10+5 = 125.
	 */
	private void parseFeAlkoDingoRawReport(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-direction 5-6-signal 7-multiplier
			int iDirCode = xLogData[4] & 0xFF;
			int iReport = xLogData[5] & 0xFF;
			iReport = iReport*256 + (xLogData[6] & 0xFF);
			int eventType = (iReport>>12) & 0xF;
			int value = ((iReport>>8) & 0xF)*100;
			value += ((iReport>>4) & 0xF)*10;
			value += (iReport) & 0xF;
			// The multiplier defaults to 22 when byte 7 is absent; byte 7 is read without masking,
			// so values of 128 and above become negative.
			int mult = 22;
			if (xLogData.length > 7){
				mult = xLogData[7];
			}
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				// The two raw word bytes are also passed on unmasked so the receiver can decode
				// them differently.
				eventDispatcher2.on2AlkoDingoRawReport(xDate,frameTs,ap,eDir,eventType,value,mult,xLogData[5]&0xFF,xLogData[6]&0xFF);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("AlkoDingoRawReport log record format error",xE);
		}
	}

	/**
	 * Direction at 4, bytes 5..8 skipped, key at 9..16, then the same optional value at 17..18 as
	 * the pass records, where 0xFFFF becomes -1.
	 */
	private void parseFePassAborted(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			int iPos = 4;
			int iDirCode = xLogData[iPos++] & 0xFF;
			iPos += 4;
			byte[] bKey = extractBinArr(xLogData,iPos,8);
			iPos += 8;
			int alkoValue = -1;
			if (iPos+2 <= xLogData.length){
				alkoValue = xLogData[iPos++] & 0xFF;
				alkoValue = alkoValue*256 + (xLogData[iPos++] & 0xFF);
				if (alkoValue == 0xFFFF) alkoValue = -1;
			}
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				eventDispatcher2.on2PassAborted(xDate,frameTs,ap,eDir,alkoValue,emp,bKey);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("PassAborted log record format error",xE);
		}
	}

	private void parseFeWaitingRuleStage(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			int iPos = 4;
			int iDirCode = xLogData[iPos++] & 0xFF;
			iPos += 4;
			byte[] bKey = extractBinArr(xLogData,iPos,8);
			iPos += 8;
			// Only stage 6 carries a line id, as a 32-bit big-endian int at bytes 18..21; every
			// other stage reports line id 0 and does not need those bytes.
			int stage = xLogData[iPos++] & 0xFF;
			int lineId = 0;
			if (stage==6){
				lineId = (xLogData[iPos++] & 0xFF) << 24;
				lineId |= ((xLogData[iPos++] & 0xFF) << 16);
				lineId |= ((xLogData[iPos++] & 0xFF) << 8);
				lineId |= xLogData[iPos] & 0xFF;
			}
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				eventDispatcher2.on2WaitingRuleStage(xDate,frameTs,ap,eDir,emp,bKey,stage,lineId);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("WaitingRuleStage log record format error",xE);
		}
	}

	/**
	 * Only the type byte at 4 is read.
	 */
	private void parseFeLockFail(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try {
			int iPos = 4;
			int type = xLogData[iPos++] & 0xFF;
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2LockFail(xDate,frameTs,ap,type);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("LockFail log record format error",xE);
		}
	}

	/**
	 * Only the direction byte at 4 is read; the same holds for parseFeFaceId.
	 */
	private void parseFeFaceVFailed(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try {
			int iPos = 4;
			int iDirCode = xLogData[iPos++] & 0xFF;
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				eventDispatcher2.on2FaceVFailed(xDate,frameTs,ap,eDir,emp);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("FaceVFailed log record format error",xE);
		}
	}

	private void parseFeFaceId(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try {
			int iPos = 4;
			int iDirCode = xLogData[iPos++] & 0xFF;
			if (eventDispatcher2 !=null){
				LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(iDirCode);
				eventDispatcher2.on2FaceId(xDate,frameTs,ap,eDir,emp);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("FaceId log record format error",xE);
		}
	}

	private void parseFeVoltageValue(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			//4-devices quant 5-status[1] 6-value[1] 7-value[2]
			int devCount = xLogData[4] & 0xFF;
			int status = xLogData[5] & 0xFF;
			int value = xLogData[6] & 0xFF;
			// The value is 16-bit big-endian from bytes 6 and 7, so 0x01,0xF4 gives 500.
			value = (value<<8)|(xLogData[7] & 0xFF);
			if (eventDispatcher2!=null){
				eventDispatcher2.on2VoltageValue(xDate,frameTs,ap,devCount,status,value);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("VoltageValue log record format error",xE);
		}
	}

	private void parseFeTempWarning(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		// Returns before touching the payload, so with no dispatcher a malformed record of this
		// type is not reported; the same holds for every decoder that starts with this check.
		if (eventDispatcher2 == null) return;
		try{
			//4-direction 9..12-temperature 13..16-threshold
			int direction = xLogData[4] & 0xFF;
			// Bytes 5..8 are skipped. Both numbers are 32-bit big-endian, so a first byte of 0x80
			// or above yields a negative int.
			int temperature = xLogData[9] & 0xFF;
			temperature = (temperature<<8)|(xLogData[10] & 0xFF);
			temperature = (temperature<<8)|(xLogData[11] & 0xFF);
			temperature = (temperature<<8)|(xLogData[12] & 0xFF);
			int threshold = xLogData[13] & 0xFF;
			threshold = (threshold<<8)|(xLogData[14] & 0xFF);
			threshold = (threshold<<8)|(xLogData[15] & 0xFF);
			threshold = (threshold<<8)|(xLogData[16] & 0xFF);
			LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(direction);
			eventDispatcher2.on2TemperatureWarning(xDate,frameTs,ap,eDir,emp,temperature,threshold);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("TempWarn log record format error",xE);
		}
	}

	private void parseFeTempAlert(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			//4-direction 9..12-temperature 13..16-threshold
			int direction = xLogData[4] & 0xFF;
			int temperature = xLogData[9] & 0xFF;
			temperature = (temperature<<8)|(xLogData[10] & 0xFF);
			temperature = (temperature<<8)|(xLogData[11] & 0xFF);
			temperature = (temperature<<8)|(xLogData[12] & 0xFF);
			int threshold = xLogData[13] & 0xFF;
			threshold = (threshold<<8)|(xLogData[14] & 0xFF);
			threshold = (threshold<<8)|(xLogData[15] & 0xFF);
			threshold = (threshold<<8)|(xLogData[16] & 0xFF);
			LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(direction);
			eventDispatcher2.on2TemperatureAlert(xDate,frameTs,ap,eDir,emp,temperature,threshold);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("TempAlarm log record format error",xE);
		}
	}

	/**
	 * Same layout as the warning and alert records, plus a third 32-bit big-endian value at bytes
	 * 17..20.
	 */
	private void parseFeTempFine(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			//4-direction 9..12-temperature 13..16-warn threshold 17..20-alert threshold
			int direction = xLogData[4] & 0xFF;
			int temperature = xLogData[9] & 0xFF;
			temperature = (temperature<<8)|(xLogData[10] & 0xFF);
			temperature = (temperature<<8)|(xLogData[11] & 0xFF);
			temperature = (temperature<<8)|(xLogData[12] & 0xFF);
			int warnThreshold = xLogData[13] & 0xFF;
			warnThreshold = (warnThreshold<<8)|(xLogData[14] & 0xFF);
			warnThreshold = (warnThreshold<<8)|(xLogData[15] & 0xFF);
			warnThreshold = (warnThreshold<<8)|(xLogData[16] & 0xFF);
			int alertThreshold = xLogData[17] & 0xFF;
			alertThreshold = (alertThreshold<<8)|(xLogData[18] & 0xFF);
			alertThreshold = (alertThreshold<<8)|(xLogData[19] & 0xFF);
			alertThreshold = (alertThreshold<<8)|(xLogData[20] & 0xFF);
			LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(direction);
			eventDispatcher2.on2TemperatureFine(xDate,frameTs,ap,eDir,emp,temperature,warnThreshold,alertThreshold);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("TempAlarm log record format error",xE);
		}
	}

	private void parseFeMaskVFailed(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			// The direction byte is not masked here, so codes 128 and above reach getByCode as
			// negative values; the same holds for the mask success and temperature failure
			// decoders.
			int direction = xLogData[4];
			LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(direction);
			eventDispatcher2.on2MaskVFailed(xDate,frameTs,ap,eDir,emp);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("FeMaskVFailed log record format error",xE);
		}
	}

	private void parseFeMaskVSuccess(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			int direction = xLogData[4];
			LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(direction);
			eventDispatcher2.on2MaskVSuccess(xDate,frameTs,ap,eDir,emp);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("FeMaskVSuccess log record format error",xE);
		}
	}

	private void parseFeTempVFailed(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			int direction = xLogData[4];
			LogEventDispatcher.Direction2 eDir = LogEventDispatcher.Direction2.getByCode(direction);
			eventDispatcher2.on2TempVFailed(xDate,frameTs,ap,eDir,emp);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("FeTempVFailed log record format error",xE);
		}
	}
	
	/**
	 * Reads one reason byte at offset 4 and calls onBootUp, which is a different method from the
	 * on2-prefixed callbacks.
	 */
	private void parseFeBootUp(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			int reason = xLogData[4] & 0xFF;
			eventDispatcher2.onBootUp(xDate,frameTs,ap,reason);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("BootUp log record format error",xE);
		}
	}
	
	/**
	 * Uses a different layout from the other direction-carrying records: the direction is the
	 * signed byte 2 and the key sits at bytes 3..10.
	 */
	private void parseFeCardPresented(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			LogEventDispatcher.Direction2 direction = LogEventDispatcher.Direction2.getByCode(xLogData[2]);
			byte[] key = extractBinArr(xLogData, 3, 8);
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2CardPresented(xDate,ap,emp, direction, key);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Text log record format error",xE);
		}
	}
	
	private void parseFeBioSmartEvent(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			// Direction at 4, then two 32-bit big-endian values at 9..12 and 13..16; bytes 5..8
			// are not read.
			int direction = xLogData[4] & 0xFF;
			int eventCode = xLogData[9] & 0xFF;
			eventCode = (eventCode<<8)|(xLogData[10] & 0xFF);
			eventCode = (eventCode<<8)|(xLogData[11] & 0xFF);
			eventCode = (eventCode<<8)|(xLogData[12] & 0xFF);
			int temperature = xLogData[13] & 0xFF;
			temperature = (temperature<<8)|(xLogData[14] & 0xFF);
			temperature = (temperature<<8)|(xLogData[15] & 0xFF);
			temperature = (temperature<<8)|(xLogData[16] & 0xFF);
			eventDispatcher2.onBioSmartEvent(xDate,frameTs,ap,LogEventDispatcher.Direction2.getByCode(direction),emp,eventCode,temperature);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("BootUp log record format error",xE);
		}
	}
	
	private void parseFeZkTecoEvent(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			int direction = xLogData[4] & 0xFF;
			int eventType = xLogData[9] & 0xFF;
			int eventSubtype = xLogData[10] & 0xFF;
			// The subtype is a 24-bit big-endian value from bytes 10..12, after the single event
			// type byte at 9.
			eventSubtype = (eventSubtype<<8)|(xLogData[11] & 0xFF);
			eventSubtype = (eventSubtype<<8)|(xLogData[12] & 0xFF);
			int temperature = xLogData[13] & 0xFF;
			temperature = (temperature<<8)|(xLogData[14] & 0xFF);
			temperature = (temperature<<8)|(xLogData[15] & 0xFF);
			temperature = (temperature<<8)|(xLogData[16] & 0xFF);
			eventDispatcher2.onZkTecoEvent(xDate,frameTs,ap,LogEventDispatcher.Direction2.getByCode(direction),emp,eventType,eventSubtype,temperature);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("ZkTeco log record format error",xE);
		}
	}
	
	private void parseAlarmLineStatusEvent(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			// The line id is a 32-bit big-endian value at bytes 2..5. Old and new states are read
			// at 12 and 13, and bytes 6..11 are skipped.
			int lineId = (xLogData[2] & 0xFF) << 24;
			lineId |= ((xLogData[3] & 0xFF) << 16);
			lineId |= ((xLogData[4] & 0xFF) << 8);
			lineId |= xLogData[5] & 0xFF;
			int oldState = xLogData[12] & 0xFF;
			int newState = xLogData[13] & 0xFF;
			eventDispatcher2.on2AlarmLineStatusEvent(xDate,frameTs,ap,emp,lineId,oldState,newState);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Text log record format error",xE);
		}
	}
	
	private void parseAlarmLineDenyEvent(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			int lineId = (xLogData[2] & 0xFF) << 24;
			lineId |= ((xLogData[3] & 0xFF) << 16);
			lineId |= ((xLogData[4] & 0xFF) << 8);
			lineId |= xLogData[5] & 0xFF;
			// Same line id layout as the status record, with a single reason byte at 12.
			int reason = xLogData[12] & 0xFF;
			eventDispatcher2.on2AlarmLineDenyEvent(xDate,frameTs,ap,emp,lineId,reason);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Text log record format error",xE);
		}
	}

	private void parseAPModeDenyEvent(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		if (eventDispatcher2 == null) return;
		try{
			// The reason byte sits at offset 8, and no direction or key is read.
			LogEventDispatcher.APModeDenyReason reason = LogEventDispatcher.APModeDenyReason.getByCode(xLogData[8] & 0xFF);
			eventDispatcher2.onAPModeDenyEvent(xDate,frameTs,ap,emp,reason);
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Text log record format error",xE);
		}
	}

	/**
	 * Public entry for one record, so payloads can also be decoded without the database loop. Byte
	 * 0 must be -2 (binary layout chosen by byte 1) or -3 (id plus JSON custom data).
	 */
	public void parseRecord(Date xDate, int ap, int emp, long frameTs, byte[] xLogData, String customData) throws Exception{
		// Null, too-short or unrecognised payloads are ignored without error, so a broken row
		// never stops a scan.
		if ((xLogData==null)
				||(xLogData.length < 2)
				||((xLogData[0] != -2) && (xLogData[0] != -3))
		){
			//log record broken
			return;
		}

		// For marker -3, byte 1 is part of the id read by parseEvent rather than a type code, so
		// this branch must come first.
		if (xLogData[0] == -3) {
			parseEvent(xDate, ap, emp, frameTs, xLogData, customData);
		} else if (xLogData[1]==1){ //trace 8 byte
			parseFeTrace(xDate,ap,emp,frameTs,xLogData,false);
		} else if (xLogData[1]==3){ //pass detected 8 byte
			parseFePassDetected(xDate,ap,emp,frameTs,xLogData,false);
		} else if (xLogData[1]==4){ //pass denied 8 byte
			parseFePassDeny(xDate,ap,emp,frameTs,xLogData,false);
		} else if (xLogData[1]==5){ //trace 16 byte
			parseFeTrace(xDate,ap,emp,frameTs,xLogData,true);
		} else if (xLogData[1]==6){ //pass detected 16 byte
			parseFePassDetected(xDate,ap,emp,frameTs,xLogData,true);
		} else if (xLogData[1]==7){ //pass denied 16 byte
			parseFePassDeny(xDate,ap,emp,frameTs,xLogData,true);
		} else if (xLogData[1]==8){ //fire unlock begin
			parseFeFireUnlockBegin(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==9){ //fire unlock end
			parseFeFireUnlockEnd(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==10){ //box open
			parseFeBoxOpened(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==11){ //box close
			parseFeBoxClosed(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==12){ //ap online status
			parseFeApOnlineStatus(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==13){ //device action
			parseFeDevAction(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==14){ //pass allowed
			parseFePassAllowed(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==15){ //voltage status
			parseFeVoltageStatus(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==40){ //dcd status
			parseFeDcdStatus(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==41){ //battery status
			parseFeBatStatus(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==16){ //door hold begin
			parseFeDoorHoldBegin(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==17){ //number detected
			parseFeNumberDetected(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==18){ //manager state changed
			parseFeMngStateChanged(xDate,ap,emp,frameTs,xLogData,true);
		} else if (xLogData[1]==19){ //text message
			parseFeText(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==21){ //door hold end
			parseFeDoorHoldEnd(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==22){ //text message extended
			parseFeText2(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==23){ //alko dingo raw report
			parseFeAlkoDingoRawReport(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==24){ //pass aborted
			parseFePassAborted(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==25){ //waiting rule stage
			parseFeWaitingRuleStage(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==26) { //lock fail
			parseFeLockFail(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==27) { //faceV failed
			parseFeFaceVFailed(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==28) { //faceid
			parseFeFaceId(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==29){ //voltage value
			parseFeVoltageValue(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==30) { //temperature warning
			parseFeTempWarning(xDate, ap, emp, frameTs, xLogData);
		} else if (xLogData[1]==31) { //temperature alert
			parseFeTempAlert(xDate, ap, emp, frameTs, xLogData);
		} else if (xLogData[1]==32) { //temperature fine
			parseFeTempFine(xDate, ap, emp, frameTs, xLogData);
		} else if (xLogData[1]==33) { //mask verification failed
			parseFeMaskVFailed(xDate, ap, emp, frameTs, xLogData);
		} else if (xLogData[1]==34) { //mask verification success
			parseFeMaskVSuccess(xDate, ap, emp, frameTs, xLogData);
		} else if (xLogData[1]==35) { //temperature verification failed
			parseFeTempVFailed(xDate, ap, emp, frameTs, xLogData);
		} else if (xLogData[1]==36){ //boot up
			parseFeBootUp(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==37) { //card presented
			parseFeCardPresented(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==38) { //bio smart event
			parseFeBioSmartEvent(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==39) { //zkteco event
			parseFeZkTecoEvent(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]== 42) { //alarm line status event
			parseAlarmLineStatusEvent(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]== 44) { //alarm line deny event
			parseAlarmLineDenyEvent(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]== 45) { //ap mode deny event
			parseAPModeDenyEvent(xDate,ap,emp,frameTs,xLogData);
		} else if (xLogData[1]==46) { //QR code presented
			parseFeQRPresented(xDate,ap,emp,frameTs,xLogData);
		}
	}
	
	//------------------------------------------------------------------
	private void parseImpl(SqlConnection connection) throws Exception{
		//check amount of records
		if ((progressDialog!=null)&&(!progressDialog.isInfinityBar())){
			// The count runs only when the dialog shows a determinate bar, and it uses the same
			// window and filter as the main query so the progress fraction matches. When the count
			// is 0, the scan is skipped entirely.
			String sQuery = String.format("SELECT COUNT(*) AS R FROM LOGS WHERE LOGTIME>='%s' AND LOGTIME<'%s' %s",
					parseDateToStr(date1), parseDateToStr(date2), whereStr);
			ResultSet xSqlRes = connection.query(sQuery);
			xSqlRes.next();
			logsCount = xSqlRes.getInt("R");
			xSqlRes.close();
			if (logsCount < 1) return;
		}
		// Cleared before the scan so a value from a previous parse() does not leak into this one.
		overLimit = false;
		String dateFromStr = DbLogParser.parseDateToStr(date1);
		String dateToStr = DbLogParser.parseDateToStr(date2);
		// Ordering by LOGTIME and then ID gives a stable order for rows with equal timestamps, so
		// the dispatcher sees events in insertion order within each instant.
		String sQuery = String.format("SELECT LOGTIME,LOGDATA,CUSTOM_DATA,DEVHINT,EMPHINT,FRAMETS FROM LOGS WHERE LOGTIME>='%s' AND LOGTIME<'%s' %s ORDER BY LOGTIME,ID",
				dateFromStr, dateToStr, whereStr);
		ResultSet xSqlRes = connection.query(sQuery);
		while (xSqlRes.next()) {
			if (progressDialog != null) {
				// Cancellation is checked before each row, and the method then returns without
				// processing it.
				if (progressDialog.toBeTerminated()) {
					return;
				}
				// Updates the dialog only every 1000 rows, starting with row 0. Example: 2500 of
				// 10000 rows on range 0..50 is not a multiple of 1000, while 2000 gives 0 + 50 *
				// 0.2 = 10.
				if ((logsProcessed % 1000) == 0) {
					double d = logsProcessed;
					d /= (double) logsCount;
					progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * d);
				}
			}
			// Columns are read by position in the SELECT list: DEVHINT is passed as ap and EMPHINT
			// as emp, and FRAMETS is read from column 6.
			Date xDate = xSqlRes.getTimestamp(1);
			byte[] xLogData = xSqlRes.getBytes(2);
			int ap = xSqlRes.getInt(4);
			int emp = xSqlRes.getInt(5);
			long frameTs = xSqlRes.getLong(6);
			String customData = xSqlRes.getString(3);
			try {
				parseRecord(xDate, ap, emp, frameTs, xLogData, customData);
			} catch (DbLogParserException e) {
				// Decoders wrap everything except ReportingException, so a report writer's end
				// request thrown inside a callback arrives here as a cause and is rethrown to end
				// the parse. Other format errors are only logged, and the scan continues.
				if (e.getCause() instanceof XlReportWriter.EndRequest) {
					throw (XlReportWriter.EndRequest) e.getCause();
				}
				Common.logException(e);
			}
			++logsProcessed;
			// The limit is checked after each row has been dispatched, so the row that reached the
			// limit is still processed.
			if (eventDispatcher2!=null){
				if (eventDispatcher2.isOverLimit()){
					overLimit = true;
					break;
				}
			}
		}
	}

	/**
	 * Returns true when the scan completed or stopped at the over-limit condition, and false when
	 * the dialog requested termination or the report writer requested an early end.
	 */
	public boolean parse() throws DbLogParserException, ReportingException{
		try{
			// Reuses a connection kept from an earlier call; otherwise opens a new one for logs.
			if (dbLogConnection==null){
				dbLogConnection = SqlConnectionFactory.createSqlConnectionForLogs();
			}
			parseImpl(dbLogConnection);
			return (progressDialog==null)||(!progressDialog.toBeTerminated());
		} catch (DbLogParserException|ReportingException xE){
			// Rethrown unchanged so callers can tell format and reporting errors from database
			// failures.
			throw xE;
		} catch (XlReportWriter.EndRequest xE){
			// report writer requested early end
		} catch (Exception xE){
			// Any other exception is printed, and only its text is carried into the new
			// DbLogParserException, without the cause.
			xE.printStackTrace();
			throw new DbLogParserException("Error downloading log data from db: "+xE.toString());
		} finally {
			// Runs on every exit path, including early end and errors, so a connection that is not
			// kept never outlives the call.
			if ((dbLogConnection!=null)&&(!keepDbLogConnection)) {
				dbLogConnection.close();
				dbLogConnection = null;
			}
		}
		// Reached only after an early end request, since every other path returns or throws inside
		// the try.
		return false;
	}

	/**
	 * Valid after parse() returns; tells the caller whether the results were cut short by the
	 * dispatcher's limit.
	 */
	public boolean isOverLimit(){
		return overLimit;
	}

	/**
	 * Formats a date with Common.createCalendar's settings as "yyyy-MM-dd HH:mm:ss" for the SQL
	 * text. Milliseconds are dropped, so the window bounds have second resolution.
	 */
	private static String parseDateToStr(Date date){
		Calendar xCal = Common.createCalendar();
		xCal.setTime(date);
		int	y1 = xCal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so +1 makes the first month print as 01; every field is
		// zero-padded, so hour 9 and minute 7 become 09:07.
		int m1 = xCal.get(Calendar.MONTH)+1;
		int d1 = xCal.get(Calendar.DAY_OF_MONTH);
		int h1 = xCal.get(Calendar.HOUR_OF_DAY);
		int i1 = xCal.get(Calendar.MINUTE);
		int s1 = xCal.get(Calendar.SECOND);
		return String.format("%04d-%02d-%02d %02d:%02d:%02d",y1,m1,d1,h1,i1,s1);
	}

	/**
	 * Same layout as parseFeCardPresented: a signed direction byte at 2 and the key at bytes
	 * 3..10, delivered to on2QRPresented without frameTs.
	 */
	private void parseFeQRPresented(Date xDate, int ap, int emp, long frameTs, byte[] xLogData) throws Exception{
		try{
			LogEventDispatcher.Direction2 direction = LogEventDispatcher.Direction2.getByCode(xLogData[2]);
			byte[] key = extractBinArr(xLogData, 3, 8);
			if (eventDispatcher2 !=null){
				eventDispatcher2.on2QRPresented(xDate,ap,emp, direction, key);
			}
		} catch (ReportingException xE){
			throw xE;
		} catch (Exception xE){
			throw new DbLogParserException("Text log record format error",xE);
		}
	}
}
