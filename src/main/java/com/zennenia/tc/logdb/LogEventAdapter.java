/*
 * Implements every LogEventDispatcher callback as an empty method and makes isOverLimit report
 * false, so an instance accepts and drops every event it is given. A subclass can override just
 * the callbacks it needs and inherit the do-nothing behaviour for the rest. An override may not
 * declare broader checked exceptions than the method it replaces, so the throws clause chosen here
 * for each method limits what a subclass override of it may throw.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.db.orm.entities.Event;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

import org.jspecify.annotations.NonNull;

@SuppressWarnings({"squid:S1172"})
public class LogEventAdapter implements com.zennenia.tc.logdb.LogEventDispatcher {
    // Constant false, so a caller that checks this before dispatching never treats this adapter as
    // over its limit. A subclass must override it to report anything else.
    @Override
    public boolean isOverLimit() {
        return false;
    }

    // Ignores the event entity. This method has no throws clause, so a subclass override of it
    // cannot throw checked exceptions, even though the interface method allows Exception. The same
    // holds for every override down to on2VoltageValue except on2PassDetected2.
    @Override
    public void on2Event(Event e) {

    }

    @Override
    public void on2Trace(Date xDate, long frameTs, int iDev, int iTraceId0, int iTraceId1, int iPayloadLen, int iPayloadTarget0, int iPayloadTarget1, int iWithPayload) {

    }

    // Declares only XlReportWriter.EndRequest, which is narrower than the interface's Exception,
    // so that is the broadest checked exception a subclass override of this method may throw.
    @Override
    public void on2PassDetected2(Date xDate, long frameTs, int iDev, com.zennenia.tc.logdb.LogEventDispatcher.Direction2 eDirection, int eReason, int iSubreason, int iEmp, byte[] bKey) throws XlReportWriter.EndRequest {

    }

    @Override
    public void on2PassDeny2(Date xDate, long frameTs, int iDev, Direction2 eDirection, int eReason, int iSubreason, int iEmp, byte[] bKey) {

    }

    @Override
    public void on2FireUnlockBegin(Date xDate, long frameTs, int iDev) {

    }

    @Override
    public void on2FireUnlockEnd(Date xDate, long frameTs, int iDev) {

    }

    @Override
    public void on2BoxOpened(Date xDate, long frameTs, int ap, int iForwardCount) {

    }

    @Override
    public void on2BoxClosed(Date xDate, long frameTs, int ap, int iForwardCount) {

    }

    @Override
    public void on2ApOnlineStatus(Date xDate, long frameTs, int iDev, boolean bOnline) {

    }

    @Override
    public void on2DevAction(Date xDate, long frameTs, int iDev, Direction2 eDirection, DevAction eDevAction, int iEmp, byte[] bKey) {

    }

    @Override
    public void on2PassAllowed(Date xDate, long frameTs, int iDev, Direction2 eDirection, int iEmp, byte[] bKey) {

    }

    @Override
    public void on2DoorHoldBegin(Date xDate, long frameTs, int iDev) {

    }

    @Override
    public void on2DoorHoldEnd(Date xDate, long frameTs, int iDev) {

    }

    @Override
    public void on2NumberDetected(Date xDate, long frameTs, int iDev, Direction2 eDir, int iLprDirCode, String sNumber) {

    }

    @Override
    public void on2MngStateChanged(Date xDate, long frameTs, int ap, int iEmp, int iOldState, int iNewState, MngStateChangeReason reason) {

    }

    @Override
    public void on2Text(Date xDate, long frameTs, int iDev, int iEmp, String sText, boolean bAtt) {

    }

    // Unlike most callbacks, card and QR presentation take no frame timestamp, only the date,
    // device, employee id, direction and key bytes.
    @Override
    public void on2CardPresented(Date xDate, int iDev, int iEmp, Direction2 eDir, byte[] key) {

    }

    @Override
    public void on2QRPresented(Date xDate, int iDev, int iEmp, Direction2 eDir, byte[] key) {

    }

    @Override
    public void on2AlkoDingoRawReport(Date xDate, long frameTs, int iDev, Direction2 eDirection, int bFinal, int iValue, int iCookie, int iHash, int iRaw1) {

    }

    // The combined voltage status callback and the separate DCD and battery status callbacks below
    // are each ignored on their own; overriding one does not route the others to it.
    @Override
    public void on2VoltageStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean bPowerFail,
                                 boolean bBatmonFail) {

    }

    @Override
    public void on2DcdStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean bPowerFail) {

    }

    @Override
    public void on2BatStatus(Date xDate, long frameTs, int iDev, int iForwardCount, boolean bBatmonFail) {

    }

    @Override
    public void on2PassAborted(Date xDate, long frameTs, int iDev, Direction2 eDir, int alkoValue, int iEmp, byte[] bKey) {

    }

    @Override
    public void on2WaitingRuleStage(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, byte[] bKey, int stage, int lineId) {

    }

    @Override
    public void on2LockFail(Date xDate, long frameTs, int ap, int lockId) {

    }

    @Override
    public void on2FaceVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) {

    }

    @Override
    public void on2FaceId(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) {

    }



    @Override
    public void on2VoltageValue(Date xDate, long frameTs, int iDev, int iForwardCount, int iStatus, int iValue) {

    }

    // From here to the end each override keeps the interface's throws Exception, so subclass
    // overrides of these methods may throw any exception.
    @Override
    public void on2TemperatureWarning(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int tempCelsius, int warningTemp) throws Exception {

    }

    @Override
    public void on2TemperatureAlert(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int tempCelsius, int alertTemp) throws Exception {

    }

    @Override
    public void on2TemperatureFine(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int tempCelsius, int warningTemp, int alertTemp) throws Exception {

    }

    @Override
    public void on2MaskVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {

    }

    @Override
    public void on2MaskVSuccess(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {

    }

    @Override
    public void on2TempVFailed(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp) throws Exception {

    }

    @Override
    public void onBootUp(Date xDate, long frameTs, int iDev, int iStartupFlags) throws Exception {

    }

    @Override
    public void onBioSmartEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int type, int data) throws Exception {

    }

    @Override
    public void onZkTecoEvent(Date xDate, long frameTs, int iDev, Direction2 eDir, int iEmp, int type, int data, int temperature) throws Exception {

    }

    // The @NonNull on the date repeats the interface declaration; the empty body never reads the
    // date.
    @Override
    public void on2AlarmLineStatusEvent(@NonNull Date xDate, long frameTs, int iDev, int iEmp, int iLine, int iOldStatus, int iNewStatus) throws Exception {

    }

    @Override
    public void on2AlarmLineDenyEvent(@NonNull Date xDate, long frameTs, int iDev, int iEmp, int iLine, int iType) throws Exception {

    }

    @Override
    public void onAPModeDenyEvent(@NonNull Date xDate, long frameTs, int iDev, int iEmp, APModeDenyReason reason) throws Exception {

    }
}
