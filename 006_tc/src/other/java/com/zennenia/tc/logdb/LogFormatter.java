/*
 * Turns device log events into readable text lines and hands each one to a single
 * LogFormatterEventDispatcher. The constructor loads every label once through Common.getStr into
 * maps, arrays and fields, and the on2 handlers read those labels afterwards. Each handler builds
 * its text, which can include reason codes, an alko reading or a detected number. It then passes
 * the text on with the date, device, employee, key, direction, an attention flag and an alko value
 * string. Until setDispatcher supplies a target, every handler returns without doing anything.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;

import java.util.Date;
import java.util.HashMap;

public class LogFormatter implements LogEventDispatcher {

	/**
	 * Target for every formatted line. While it is null, each on2 handler skips all of its
	 * formatting.
	 */
	private LogFormatterEventDispatcher m_xDispatcher = null;

	//---------------------------------------------------------------------------

	public LogFormatter() {

		// Only pass reasons 0 to 6 and 128 get labels. Any other code has no map entry, so
		// on2PassDetected2 falls back to a "???" text.
		for ( int i = 0; i <= 6; i++ )
			m_xPassReasontoText.put( i, Common.getStr( "logdb.PassReason." + i ) );
		m_xPassReasontoText.put( 128, Common.getStr( "logdb.PassReason.128" ) );

		// Deny reasons 0 to 27 get labels. Codes outside that range fall back to "???" in
		// on2PassDeny2.
		for ( int i = 0; i <= 27; i++ )
			m_xDenyReasonToText.put( i, Common.getStr( "logdb.DenyReason." + i ) );

		m_sAlkoDingoEventPrefix = Common.getStr( "logdb.formatter.alkodingo.eventTypePrefix" );
		// Event types 1 to 9 are labelled. Other types show as "??? (event=n)".
		for ( int i = 1; i <= 9; i++ )
			m_xAlkoDingoEventTypeToText.put( i, Common.getStr( "logdb.formatter.alkodingo.eventType." + i ) );
		m_sAlkoDingoValuePrefix = Common.getStr( "logdb.formatter.alkodingo.valuePrefix" );

		m_sFireUnlockBegin = Common.getStr( "logdb.formatter.fireUnlockBegin" );
		m_sFireUnlockEnd = Common.getStr( "logdb.formatter.fireUnlockEnd" );

		m_sBoxOpened = Common.getStr( "logdb.formatter.boxOpened" );
		m_sBoxClosed = Common.getStr( "logdb.formatter.boxClosed" );

		m_sApOnlineStatus0 = Common.getStr( "logdb.formatter.apOnlineStatus.0" );
		m_sApOnlineStatus1 = Common.getStr( "logdb.formatter.apOnlineStatus.1" );

		m_sKey = Common.getStr( "logdb.key" );
		
		// The key suffix .1 is the begin text and .0 is the end text. The voltage keys below use
		// the same order, with .1 as the failure text.
		m_sDoorHoldBegin = Common.getStr( "logdb.formatter.doorHold.1" );
		m_sDoorHoldEnd = Common.getStr( "logdb.formatter.doorHold.0" );

		m_sLprNumberDetected = Common.getStr( "logdb.formatter.lpr.numberDetected" );

		m_sVoltageStatusFail = Common.getStr( "logdb.formatter.voltageStatus.1" );
		m_sVoltageStatusNormal = Common.getStr( "logdb.formatter.voltageStatus.0" );

		m_sPassAborted = Common.getStr( "logdb.formatter.passAborted" );
		m_sWaitingRuleState0 = Common.getStr( "logdb.formatter.waitingRuleStage0" );
		m_sWaitingRuleState1 = Common.getStr( "logdb.formatter.waitingRuleStage1" );
		m_sWaitingRuleState2 = Common.getStr( "logdb.formatter.waitingRuleStage2" );

		// The slot order must match on2DevAction: 0 is UNKNOWN, 1 is CLOSE, 2 is OPEN and 3 is
		// UNKNOWN_MOVE.
		m_sDevActions = new String[4];
		for ( int i = 0; i < m_sDevActions.length; i++ )
			m_sDevActions[i] = Common.getStr( "logdb.formatter.devAction." + i );

		// Slot 0 is used for direction code 1 and slot 1 for code 2 in on2NumberDetected.
		m_sLprDirection = new String[2];
		for ( int i = 0; i < m_sLprDirection.length; i++ )
			m_sLprDirection[i] = Common.getStr( "logdb.formatter.lpr.dir." + i );

		m_sPassAllowed = Common.getStr( "logdb.formatter.passAllowed" );

		m_sAlkoPrefix = Common.getStr( "logdb.formatter.alkoPrefix" );
	}

	/**
	 * Replaces any earlier target. LogFormatterInPlace passes itself here so that it captures its
	 * own output.
	 */
	public void setDispatcher( LogFormatterEventDispatcher xDispatcher ) {
		m_xDispatcher = xDispatcher;
	}

	//---------------------------------------------------------------------------

	@Override public boolean isOverLimit() {
		// Always false, so callers are never told to stop feeding events.
		return false;
	}

	//---------------------------------------------------------------------------

	@Override public void on2Trace( Date xDate,
									int iDev,
									int iTraceId0,
									int iTraceId1,
									int data0,
									int data1,
									int data2,
									int data3 ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			// Joins the two ids as high and low byte into four hex digits. For example,
			// iTraceId0=1 and iTraceId1=2 give 256+2=258, which prints as "0102".
			String sPointId = String.format( "%04X", 256 * iTraceId0 + iTraceId1 );
			String sDecData = String.format( "%d,%d,%d,%d", data0, data1, data2, data3 );
			// %02X pads to at least two hex digits, so 10 becomes "0A". The same four values are
			// shown both in decimal and in hex.
			String sHexData = String.format( "%02X,%02X,%02X,%02X", data0, data1, data2, data3 );
			String sText = String.format( "trace. Point=%s. Dec: %s. Hex: %s.", sPointId, sDecData, sHexData );
			// Trace lines carry no employee, key or direction (0, null and N) and are never
			// flagged for attention.
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, sText, false, "" );
		}
	}

	//---------------------------------------------------------------------------

	@Override public void on2PassDetected2( Date xDate, int iDev, Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			// A reason with no label, such as 9, produces "??? (reason=9)".
			String text = m_xPassReasontoText.get( eReason );
			if ( text == null )
				text = String.format( "??? (reason=%d)", eReason );

			String alkoValueStr = "";
			// A negative alkoValue means nothing is appended and an empty alko string is passed
			// on. The value is in hundredths, so 45 becomes 0.45 and is appended as the prefix
			// label plus "0.45.". The decimal separator follows the default locale.
			if ( alkoValue >= 0 ) {
				double dValue = alkoValue / 100.0;
				alkoValueStr = String.format( "%.2f", dValue );
				text = String.format( "%s %s %s.", text, m_sAlkoPrefix, alkoValueStr );
			}

			// Only reason 0 raises the attention flag for a detected pass.
			m_xDispatcher.onFormattedLog( xDate, iDev, iEmp, bKey, eDirection, text, eReason == 0, alkoValueStr );
		}
	}

	//---------------------------------------------------------------------------

	@Override
	public void on2PassDeny2( Date xDate, int iDev, Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			String text = m_xDenyReasonToText.get( eReason );
			if ( text == null )
				text = String.format( "??? (reason=%d)", eReason );

			// The key text is added only for deny reason 3, and only when Common.isKeyCorrect
			// accepts bKey.
			if ( eReason == 3 && Common.isKeyCorrect( bKey ) ) {
				String keyStr = Common.keyToHumanStr( bKey );
				text += " " + m_sKey + ": " + keyStr + ".";
			}

			String alkoValueStr = "";
			// Same hundredths conversion as in on2PassDetected2, for example 120 becomes "1.20".
			if ( alkoValue >= 0 ) {
				double dValue = alkoValue / 100.0;
				alkoValueStr = String.format( "%.2f", dValue );
				text = String.format( "%s %s %s.", text, m_sAlkoPrefix, alkoValueStr );
			}

			// Every denial is flagged for attention, whatever its reason.
			m_xDispatcher.onFormattedLog( xDate, iDev, iEmp, bKey, eDirection, text, true, alkoValueStr );
		}
	}

	//---------------------------------------------------------------------------

	@Override public void on2FireUnlockBegin( Date xDate, int iDev ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, m_sFireUnlockBegin, true, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2FireUnlockEnd( Date xDate, int iDev ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, m_sFireUnlockEnd, true, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2BoxOpened( Date xDate, int iDev, int iForwardCount ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, m_sBoxOpened, true, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2BoxClosed( Date xDate, int iDev, int iForwardCount ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, m_sBoxClosed, true, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2ApOnlineStatus( Date xDate, int iDev, boolean bOnline ) throws ReportingException {

		// Attention is raised only when the access point goes offline.
		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, bOnline ? m_sApOnlineStatus1 : m_sApOnlineStatus0, !bOnline, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2DevAction( Date xDate, int iDev, Direction2 eDirection, DevAction eDevAction, int iEmp, byte[] bKey ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			// Stays empty when eDevAction matches none of the four compared values, null included,
			// so an empty text is still sent.
			String sText = "";

			if ( eDevAction == DevAction.UNKNOWN )
				sText = m_sDevActions[0];
			if ( eDevAction == DevAction.CLOSE )
				sText = m_sDevActions[1];
			if ( eDevAction == DevAction.OPEN )
				sText = m_sDevActions[2];
			if ( eDevAction == DevAction.UNKNOWN_MOVE )
				sText = m_sDevActions[3];

			m_xDispatcher.onFormattedLog( xDate, iDev, iEmp, bKey, eDirection, sText, false, "" );
		}
	}

	//---------------------------------------------------------------------------

	@Override public void on2PassAllowed( Date xDate, int iDev, Direction2 eDirection, int iEmp, byte[] bKey ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, iEmp, bKey, eDirection, m_sPassAllowed, false, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2DoorHoldBegin( Date xDate, int iDev ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, m_sDoorHoldBegin, true, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2DoorHoldEnd( Date xDate, int iDev ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, m_sDoorHoldEnd, true, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2NumberDetected( Date xDate, int iDev, Direction2 eDirection, int iLprDirCode, String sNumber ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			// The detected number is followed by a period, then by a direction label only for code
			// 1 or 2. Any other code adds nothing.
			String sText = m_sLprNumberDetected + " " + sNumber + ".";
			if ( iLprDirCode == 1 )
				sText += " " + m_sLprDirection[0];
			else if ( iLprDirCode == 2 )
				sText += " " + m_sLprDirection[1];

			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, eDirection, sText, false, "" );
		}
	}

	//---------------------------------------------------------------------------

	@Override public void on2MngStateChanged( Date xDate, int iDev, int iOldState, int iNewState ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			String sNewState = "", sOldState = "";

			// A state outside 0 to 3 leaves its text empty. The same holds for the old state
			// below.
			switch ( iNewState ) {
				case 0:
					sNewState = Common.getStr( "MngState.Normal" );
					break;
				case 1:
					sNewState = Common.getStr( "MngState.Locked" );
					break;
				case 2:
					sNewState = Common.getStr( "MngState.Unlocked" );
					break;
				case 3:
					sNewState = Common.getStr( "MngState.Unknown" );
					break;
			}

			switch ( iOldState ) {
				case 0:
					sOldState = Common.getStr( "MngState.Normal" );
					break;
				case 1:
					sOldState = Common.getStr( "MngState.Locked" );
					break;
				case 2:
					sOldState = Common.getStr( "MngState.Unlocked" );
					break;
				case 3:
					sOldState = Common.getStr( "MngState.Unknown" );
					break;
			}

			// The new state is passed to the template before the old one.
			String sText = Common.getStr( "logdb.formatter.lpr.mngStateChanged", sNewState, sOldState );
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, sText, false, "" );
		}
	}

	//---------------------------------------------------------------------------

	@Override public void on2Text( Date xDate, int iDev, String sText, boolean bAtt ) throws ReportingException {

		// Text and attention flag come from the caller unchanged.
		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, sText, bAtt, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2AlkoDingoRawReport( Date xDate, int iDev, Direction2 eDir, int eventType, int value ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			String eventText = m_xAlkoDingoEventTypeToText.get( eventType );
			if ( eventText == null )
				eventText = String.format( "??? (event=%d)", eventType );

			String text = m_sAlkoDingoEventPrefix + " " + eventText;

			String alkoValue = "";
			// Only event types 7 and 8 carry a reading, in hundredths, so 250 becomes "2.50".
			// Unlike the pass texts, no period is appended. Other types send an empty alko string.
			if ( eventType == 7 || eventType == 8 ) {
				double dValue = value / 100.0;
				alkoValue = String.format( "%.2f", dValue );
				text = String.format( "%s %s %s", text, m_sAlkoDingoValuePrefix, alkoValue );
			}

			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, eDir, text, false, alkoValue );
		}
	}

	//---------------------------------------------------------------------------

	@Override public void on2VoltageStatus( Date xDate, int iDev, int iForwardCount, boolean isPowerFail ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, 0, null, Direction2.N, isPowerFail ? m_sVoltageStatusFail : m_sVoltageStatusNormal, true, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2PassAborted( Date xDate, int iDev, Direction2 eDir, int iEmp, byte[] bKey ) throws ReportingException {

		if ( m_xDispatcher != null )
			m_xDispatcher.onFormattedLog( xDate, iDev, iEmp, bKey, eDir, m_sPassAborted, false, "" );
	}

	//---------------------------------------------------------------------------

	@Override public void on2WaitingRuleStage( Date xDate, int iDev, Direction2 eDir, int iEmp, byte[] bKey, int stage ) throws ReportingException {

		if ( m_xDispatcher != null ) {
			// Stages other than 0, 1 or 2 are reported as "???".
			String stageStr = "???";
			if ( stage == 0 ) stageStr = m_sWaitingRuleState0;
			if ( stage == 1 ) stageStr = m_sWaitingRuleState1;
			if ( stage == 2 ) stageStr = m_sWaitingRuleState2;
			m_xDispatcher.onFormattedLog( xDate, iDev, iEmp, bKey, eDir, stageStr, false, "" );
		}
	}

	//---------------------------------------------------------------------------

	HashMap<Integer, String> m_xPassReasontoText = new HashMap<>();
	HashMap<Integer, String> m_xDenyReasonToText = new HashMap<>();
	String m_sAlkoDingoEventPrefix;
	HashMap<Integer, String> m_xAlkoDingoEventTypeToText = new HashMap<>();
	String m_sAlkoDingoValuePrefix;
	String m_sAlkoPrefix;
	String m_sFireUnlockBegin;
	String m_sFireUnlockEnd;
	String m_sBoxOpened;
	String m_sBoxClosed;
	String m_sApOnlineStatus0;
	String m_sApOnlineStatus1;
	String[] m_sDevActions;
	String m_sPassAllowed;
	String m_sKey;
	String m_sDoorHoldBegin;
	String m_sDoorHoldEnd;
	String m_sLprNumberDetected;
	String[] m_sLprDirection;
	String m_sVoltageStatusFail;
	String m_sVoltageStatusNormal;
	String m_sPassAborted;
	String m_sWaitingRuleState0, m_sWaitingRuleState1, m_sWaitingRuleState2;
}
//===============================================
