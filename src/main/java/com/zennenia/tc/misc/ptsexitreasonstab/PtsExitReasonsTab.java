/*
 * Main-window tab that asks for an exit reason when a device operation is not allowed by policy.
 * It subscribes to device events for every access point. Log records go through a DbLogParser, and
 * each IN pass is written to SP_PTS_LOG with reason -1. When an operation begins and policy allows
 * it, an OUT row is written and GATE_ASYNC_OPRACTION is sent at once. Otherwise the AP and
 * employee are kept in activeAp and activeEmp, and the reason panel is shown. A pick writes the
 * row and sends the action, and onOprEnd clears the pair and hides the panel.
 */
package com.zennenia.tc.misc.ptsexitreasonstab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JPanel;

public class PtsExitReasonsTab extends MainWindowTab implements DevEventListener, PtsExitReasonsPanel.ReasonSelectListener
{
    public static String ICON_NAME = "icon-neutral.png";
    public static String ICON_TEXT = "";
    public static String TOOLTIP_TEXT = Common.getStr("PtsExitReasonsTab.Title");

    public PtsExitReasonsTab()
    {
        initComponents();
    }

    private void initComponents()
    {
        setLayout(new BorderLayout());

        dbLogParser  = new DbLogParser();
        // Only on2PassDetected2 is handled, and only IN passes are logged here. OUT rows come from
        // onOprBegin and onReasonSelected.
        dbLogParser.setEventDispatcher2(new LogEventAdapter(){
            @Override
            public void on2PassDetected2(
                    Date xDate,
                    long frameTs,
                    final int iDev,
                    LogEventDispatcher.Direction2 eDirection,
                    final int eReason,
                    final int alkoValue,
                    final int iEmp,
                    byte[] bKey
            ){
                if(eDirection == LogEventDispatcher.Direction2.IN){
                    submitLog(xDate,iEmp,iDev,eDirection,-1);
                }
            }
        });

        // Loaded before the panel is built, because the panel creates its buttons from the holder
        // at construction.
        PtsExitReasonsHolder.get().updateFromDb();

        selectReasonPanel = new PtsExitReasonsPanel();
        selectReasonPanel.setReasonSelectListener(this);
        add(selectReasonPanel,BorderLayout.CENTER);
        // Stays hidden until onOprBegin gets an operation that policy does not allow.
        selectReasonPanel.setVisible(false);

        ApMask xApMask = new ApMask();
        // A mask with every AP set subscribes this tab to events from all access points.
        xApMask.setAll();
        DevEventManager.get().subscribe(this,xApMask);
    }

    @Override
    public JPanel getTabPanel()
    {
        return this;
    }

    @Override
    public void onFocusGet()
    {

    }

    @Override
    public void onFocusLost()
    {

    }

    @Override
    public boolean isTabDataModified()
    {
        return false;
    }

    @Override
    public void discardChanges()
    {

    }

    @Override
    public void onLog(Date logTime, int apHint, int empHint, byte[] logData, String customData)
    {
        try {
            // Passes the hints straight to the parser with a frame timestamp of 0; any exception
            // from parsing is swallowed here.
            dbLogParser.parseRecord(logTime, apHint, empHint, 0L, logData, customData);
        } catch(Exception xException){

        }
    }

    @Override
    public void onOprBegin(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 dir, boolean policyAllows)
    {
        // Allowed exit: log with reason -1 and send GATE_ASYNC_OPRACTION for this access point right away;
        // otherwise remember the AP and employee and ask for a reason.
        if(policyAllows) {
            submitLog(logTime,empHint,apHint, LogEventDispatcher.Direction2.OUT,-1);

            try {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_OPRACTION);
                xMessage.putInt(apHint);
                xMessage.putInt(1);
                Server.get().sendAsync(xMessage);
            }
            catch(Exception xException)
            {

            }
        } else {
            // Kept so that onReasonSelected knows which AP and employee the chosen reason belongs
            // to.
            activeAp = apHint;
            activeEmp = empHint;

            selectReasonPanel.setVisible(true);
            // Revalidates the FullScreen window so the visibility change is laid out; if no such
            // window has been built, this does nothing.
            FullScreen.hackRepaint();
        }
    }

    @Override
    public void onOprEnd(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 dir)
    {
        // -1 marks that no operation is pending, so onReasonSelected ignores clicks until the next
        // denied onOprBegin.
        activeAp = -1;
        activeEmp = -1;

        selectReasonPanel.setVisible(false);
        FullScreen.hackRepaint();
    }

    @Override
    public void onAlarmLog(Date logTime, int apHint, int empHint, int lineId, int oldState, int newState)
    {

    }

    private void submitLog(Date xLogTime, int iEmp, int iAp, LogEventDispatcher.Direction2 eDir, int iReasonId)
    {
        // Only IN and OUT map to INSIDE and OUTSIDE; any other value is stored as UNKNOWN. For
        // example, OUT with reason 3 inserts a row with DIR 'OUTSIDE' and REASON 3.
        String sDir = "UNKNOWN";
        if(eDir == LogEventDispatcher.Direction2.IN)  sDir = "INSIDE";
        if(eDir == LogEventDispatcher.Direction2.OUT) sDir = "OUTSIDE";

        SqlConnection xSqlConnection = null;

        try {

            xSqlConnection = SqlPool.alloc();

            final String sQuery = String.format(
                    "INSERT INTO SP_PTS_LOG (LOGTIME,EMP,AP,DIR,REASON) VALUES ('%s',%d,%d,'%s',%d)",
                    Common.formatDatetime(xLogTime),
                    iEmp,
                    iAp,
                    sDir,
                    iReasonId
            );

            xSqlConnection.update(sQuery);

        } catch (SQLException xException) {

            return;

        } finally {
            // The pooled connection is released on every path, including the return after an
            // SQLException.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }


    @Override
    public void onReasonSelected(int iReasonId)
    {
        // activeAp is not reset here, so each further click before onOprEnd writes another row and
        // sends the action again.
        if(activeAp == -1){
            return;
        }

        // The row uses the time of the click, not the time of the operation.
        submitLog(new Date(),activeEmp,activeAp, LogEventDispatcher.Direction2.OUT,iReasonId);

        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_OPRACTION);
            xMessage.putInt(activeAp);
            xMessage.putInt(1);
            Server.get().sendAsync(xMessage);

        }
        catch(Exception xException)
        {

        }
    }

    private PtsExitReasonsPanel selectReasonPanel;
    private int activeAp = -1;
    private int activeEmp = -1;
    private DbLogParser dbLogParser;
}
