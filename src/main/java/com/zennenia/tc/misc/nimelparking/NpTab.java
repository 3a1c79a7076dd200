/*
 * Main window tab for the parking module that shows an NpTabPanel and feeds it live device events.
 * The constructor subscribes to device events for the access points named by the global MISC_NP_AP
 * setting, and to side-parameter type changes. Each log record from onLog goes to a DbLogParser,
 * which calls back into the adapter built here; only exit denials and entrance plate detections
 * reach the panel. Side-parameter changes refresh the panel on the Swing event thread.
 */
package com.zennenia.tc.misc.nimelparking;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.Date;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NpTab extends MainWindowTab implements ChangeListener, DevEventListener {
    public static String ICON_NAME = "icon-car.png";
    public static String ICON_TEXT = Common.getStr("Misc.Np.Title");
    public static String TOOLTIP_TEXT = Common.getStr("Misc.Np.ToolTip");

    private NpTabPanel panel = new NpTabPanel();
    
    private DbLogParser parser;
    private LogEventDispatcher dispatcher;

    public NpTab() {
        // The mask is cleared and then given only the configured parking access point value,
        // limiting the subscription below to that setting.
        ApMask mask = new ApMask();
        mask.clear();
        mask.set(Globals.get().getInt("MISC_NP_AP"));

        // Forwards two parsed events: a denied pass in the OUT direction sends the employee id,
        // and a plate number read in the IN direction sends the plate string; all other directions
        // are ignored.
        dispatcher = new LogEventAdapter() {
            @Override
            public void on2PassDeny2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                if (eDirection != LogEventDispatcher.Direction2.OUT) {
                    return;
                }
                panel.onCarExitDenied(iEmp);
            }

            @Override
            public void on2NumberDetected(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDir, int iLprDirCode, String sNumber) {
                if (eDir != LogEventDispatcher.Direction2.IN) {
                    return;
                }
                panel.onEntranceLpr(sNumber);
            }
        };
        
        parser = new DbLogParser();
        // Links the parser to the dispatcher so parsed records reach the callbacks above.
        parser.setEventDispatcher2(dispatcher);

        SideParamTypesHolder.get().addChangeListener(this);
        DevEventManager.get().subscribe(this, mask);
    }

    @Override
    public JPanel getTabPanel() {
        return panel;
    }

    @Override
    public void onFocusGet() {
        this.panel.onFocusGet();
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public boolean isTabDataModified() {
        // The tab holds no editable data, so it never reports changes and discardChanges does
        // nothing.
        return false;
    }

    @Override
    public void discardChanges() {
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The change notice is passed to invokeLater, so the panel refresh runs on the Swing event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                NpTab.this.panel.onFocusGet();
            }
        });
    }

    @Override
    public void onLog(Date logTime, int apHint, int empHint, byte[] logData, String customData) {
        try {
            // Parses the raw record with a frame timestamp of 0, which triggers the dispatcher
            // callbacks.
            parser.parseRecord(logTime, apHint, empHint, 0L, logData, customData);
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }

    @Override
    public void onOprBegin(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 dir, boolean policyAllows) {
    }

    @Override
    public void onOprEnd(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 dir) {
    }

    @Override
    public void onAlarmLog(Date logTime, int apHint, int empHint, int lineId, int oldState, int newState) {
    }
}
