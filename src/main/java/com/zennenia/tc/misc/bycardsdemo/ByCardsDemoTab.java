/*
 * Demo tab that shows the last card read anywhere in the system. The constructor subscribes the
 * tab to device events from every access point. Each log record that arrives in onLog goes to a
 * DbLogParser, whose dispatcher calls onKeyRead for both granted and denied passes. onKeyRead
 * decodes eight-byte keys of one form into a raw hex value and a card number, and replaces the
 * text area's contents with them. The other event callbacks and tab hooks do nothing, and the tab
 * never reports modified data.
 */
package com.zennenia.tc.misc.bycardsdemo;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ByCardsDemoTab extends MainWindowTab
    implements DevEventListener
{
    public static String ICON_NAME = "icon-badge.png";
    public static String ICON_TEXT = Common.getStr("Misc.ByCardsDemoTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("Misc.ByCardsDemoTab.Title");

    /**
     * Shared by initComponents and onKeyRead; each decoded key overwrites its whole text.
     */
    JTextArea textArea;
    DbLogParser logParser;

    public ByCardsDemoTab(){
        initComponents();
    }

    private void initComponents() {
        setLayout( new BorderLayout() );
        {
            textArea = new TextAreaWithContextMenu();
            add(textArea, BorderLayout.CENTER);
            textArea.setEditable(false);
            // Read-only, panel-coloured and set in a 20-point font, so it reads as a large display
            // rather than an input field.
            textArea.setBackground(getBackground());
            textArea.setFont(getFont().deriveFont(20f));
        }

        logParser = new DbLogParser();
        // Pass-detected and pass-denied records both end in onKeyRead, so denied cards are shown
        // the same way as admitted ones.
        logParser.setEventDispatcher2( new LogEventAdapter() {
            @Override
            public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                onKeyRead(bKey);
            }

            public void on2PassDeny2(Date xDate, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                onKeyRead(bKey);
            }
        } );

        {
            ApMask apMask = new ApMask();
            // A mask with every access point set makes the subscription cover all devices.
            apMask.setAll();
            DevEventManager.get().subscribe(this, apMask );
        }

    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public boolean isTabDataModified() {
        return false;
    }

    @Override
    public void discardChanges() {
    }

    @Override
    public void onLog(Date logTime, int apHint, int empHint, byte[] logData, String customData) {
        // Parse failures are logged and swallowed here rather than thrown back to the event
        // source.
        try {
            logParser.parseRecord(logTime, apHint, empHint, 0, logData, customData);
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }

    @Override
    public void onOprBegin(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 dir, boolean policyAllows) {
    }

    @Override
    public void onOprEnd(Date logTime, int apHint, int empHint, LogEventDispatcher.Direction2 dir) {
    }

    @Override
    public void  onAlarmLog(Date   logTime,
                            int apHint,
                            int empHint,
                            int      lineId,
                            int      oldState,
                            int      newState
                            ){
    }

    public void onKeyRead(byte[] key){
        // Only eight-byte keys whose first byte is the space character (0x20) are decoded. Null
        // and other keys are ignored and leave the previous text on screen.
        if (key != null && key.length==8 && key[0] == ' ')
        {
            StringBuilder sb = new StringBuilder();
            int k1 = key[1]&0xff;
            int k2 = key[2]&0xff;
            int k3 = key[3]&0xff;
            int k4 = key[4]&0xff;

            sb.append(Common.getStr("Misc.ByCardsDemoTab.RawWiegand"));
            sb.append(": ");
            sb.append(String.format("%02X%02X%02X%02X", k1, k2, k3, k4));
            sb.append("\n");

            // Bytes 1 to 4 are combined big-endian. For example, 00 12 D6 87 gives 0x0012D687 =
            // 1234567, which the format below pads to 001234567 inside its fixed template.
            int n = (k1<<24) + (k2<<16) + (k3<<8) + k4;

            sb.append(Common.getStr("Misc.ByCardsDemoTab.CardNumber"));
            sb.append(": ");
            sb.append(String.format("??????%09d?", n));
            sb.append("\n");

            textArea.setText(sb.toString());
        }
    }
}
