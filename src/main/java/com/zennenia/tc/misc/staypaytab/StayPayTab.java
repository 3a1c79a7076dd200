/*
 * Handles a card reading in a main-window tab. It looks up the employee for the card key, finds
 * that employee's latest inbound pass within the last ten days at access points in a configured
 * mask, and shows the entry time, the current time and the stay length in rounded-up hours. A card
 * read switches the tab to WAITING_ALLOW and shows all controls. Pressing Allow (or Enter) sends
 * an asynchronous message with the key to the configured access point, then returns the tab to
 * IDLE, where every control is hidden. key and empId carry the card from the read step to the
 * Allow step.
 */
package com.zennenia.tc.misc.staypaytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class StayPayTab extends MainWindowTab {

    public static String ICON_NAME = "icon-payment-%EN_RU%.png";

    public static String ICON_TEXT = Common.getStr("Spec.StayPayTab.Title");
    public static String TOOLTIP_TEXT = Common.getStr("PtsExitReasonsTab.Title");

    /**
     * IDLE hides every control and WAITING_ALLOW shows them all; see syncComponentVisByState.
     */
    enum State { IDLE, WAITING_ALLOW }
    /**
     * Stays of up to this many hours use the first duration format, and longer stays get this
     * value and the hours beyond it as format arguments.
     */
    private static final int HOUR_THR = 4;

    /**
     * The access point the Allow message targets; a value below 1 stops the message from being
     * sent.
     */
    private int apId;
    /**
     * Limits which devices' log events count as an entry when searching for inDate.
     */
    private ApMask apMask;

    private JLabel inLabel;
    private JLabel inField;
    private JLabel outLabel;
    private JLabel outField;
    private JLabel durationLabel;
    private JLabel durationField;
    private JButton allowButton;

    private State state = State.IDLE;

    /**
     * Raw key bytes of the last card read, sent unchanged in the Allow message.
     */
    private byte[] key;
    private int empId;

    Date inDate;

    public StayPayTab() {
        initComponents();

        apId = Configuration.get().getValueInt("Misc_StayPayTabAp");

        apMask = new ApMask();
        apMask.parseString( Configuration.get().getValue("Misc_StayPayTabPerimApList") );
    }

    private void initComponents() {

        setLayout(null);

        Font bigFont = getFont().deriveFont(28.0f);
        int y = 20;
        int h = 40;
        // Labels are 380 wide at x = 20 and fields are 500 wide at x = 400. Rows sit 50 apart
        // (height 40 plus a 10 gap).
        int w1 = 380; int w2 = 500;

        inLabel = new JLabel(Common.getStr("Spec.StayPayTab.In"));
        add(inLabel);
        inLabel.setFont(bigFont);
        inLabel.setBounds(20, y, w1, h);

        inField = new JLabel();
        add(inField);
        inField.setFont(bigFont);
        inField.setBorder( new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()) );
        inField.setBounds(20+w1, y, w2, h);

        y += h + 10;
        outLabel = new JLabel(Common.getStr("Spec.StayPayTab.Out"));
        add(outLabel);
        outLabel.setFont(bigFont);
        outLabel.setBounds(20, y, w1, h);

        outField = new JLabel();
        add(outField);
        outField.setFont(bigFont);
        outField.setBorder( new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()) );
        outField.setBounds(20+w1, y, w2, h);

        y += h + 10;
        durationLabel = new JLabel(Common.getStr("Spec.StayPayTab.Duration"));
        add(durationLabel);
        durationLabel.setFont(bigFont);
        durationLabel.setBounds(20, y, w1, h);

        durationField = new JLabel();
        add(durationField);
        durationField.setFont(bigFont);
        durationField.setBorder( new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()) );
        durationField.setBounds(20+w1, y, w2, h);

        y += h + 10;
        allowButton = new JButton( Common.getStr("Spec.StayPayTab.Allow") );
        add(allowButton);
        allowButton.setFont(bigFont);
        allowButton.setBounds(20, y, w1+w2, h);
        allowButton.setFocusPainted(false);
        allowButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent xEvent) {
                        onAllowPressed();
                    }
                }
        );
        // Pressing Enter while the button has focus clicks it, so the operator can confirm from
        // the keyboard.
        allowButton.addKeyListener(
                new KeyListener() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            allowButton.doClick();
                        }
                    }
                    @Override
                    public void keyReleased(KeyEvent e) {
                    }
                    @Override
                    public void keyTyped(KeyEvent e) {
                    }
                }
        );

        // The state starts as IDLE, so everything stays hidden until the first card read.
        syncComponentVisByState();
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

    /**
     * The tab has no editable data, so it never reports changes and has nothing to discard.
     */
    @Override
    public boolean isTabDataModified() {
        return false;
    }

    @Override
    public void discardChanges() {
    }


    private void syncComponentVisByState() {

        inLabel.setVisible(state == State.WAITING_ALLOW);
        inField.setVisible(state == State.WAITING_ALLOW);
        outLabel.setVisible(state == State.WAITING_ALLOW);
        outField.setVisible(state == State.WAITING_ALLOW);
        durationLabel.setVisible(state == State.WAITING_ALLOW);
        durationField.setVisible(state == State.WAITING_ALLOW);
        allowButton.setVisible(state == State.WAITING_ALLOW);
    }


    /**
     * Returns the ID of the first available employee row whose key matches, or -1 when there is no
     * match or the query throws SQLException; the finally block releases the connection on both
     * paths.
     */
    private int getEmpId(byte[] bKey) {

        int r = -1;
        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();

            String sQuery = "SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?";
            ResultSet xSqlRes = xSqlConnection.query(sQuery, new Object[]{bKey});

            if (xSqlRes.next()) {
                r = xSqlRes.getInt("ID");
            }
        } catch (SQLException e) {
            return r;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return r;
    }

    private void updateInDate() {

        inDate = null;
        // Without a valid employee inDate stays null and no log is parsed.
        if (empId <= 0) {
            return;
        }

        Date date2 = new Date();
        Calendar cal = Common.createCalendar();
        cal.setTime(date2);
        // The search window runs from ten days before now up to now.
        cal.add(Calendar.DATE, -10);

        Date date1 = cal.getTime();

        Set<Integer> empSet = new HashSet<>();
        empSet.add(empId);

        DbLogParser xDbLogParser = new DbLogParser();
        xDbLogParser.setDateRange(date1, date2);
        xDbLogParser.setFetchEmpIdSet(empSet);
        xDbLogParser.setFetchEmpId0(false);
        xDbLogParser.setFetchApIdSet(apMask);
        xDbLogParser.setFetchApId0(false);
        xDbLogParser.setEventDispatcher2(
                new LogEventAdapter() {
                    @Override
                    public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
                        // Each matching IN pass overwrites inDate, so the last one the parser
                        // reports wins.
                        if (apMask.get(iDev) && iEmp == empId && eDirection == LogEventDispatcher.Direction2.IN) {
                            inDate = xDate;
                        }
                    }
                }
        );

        // A parse failure is only printed, and inDate keeps whatever had been found before the
        // failure, possibly null.
        try {
            xDbLogParser.parse();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    @Override
    public void onTabCardRead(String sKey, String sUid) {

        key = Common.strToKey(sKey);
        empId = getEmpId(key);
        // Reset so that a previous card's entry time can never be shown for this card.
        inDate = null;
        if (empId >= 1) {
            updateInDate();
        }

        Date outDate = new Date();
        inField.setText(inDate == null ? Common.getStr("Spec.StayPayTab.NoData") : Common.formatDatetime(inDate));
        outField.setText(Common.formatDatetime(outDate));

        // A duration is shown only when the entry lies strictly before now; otherwise the no-data
        // text is shown.
        if (inDate != null && inDate.before(outDate)) {

            long d = outDate.getTime() - inDate.getTime();
            long hour = (60*60*1000);
            // Rounds up to whole hours: 2 h 10 min gives 3, and exactly 2 h gives 2.
            d = (d % hour == 0) ? (d / hour) : (d / hour + 1);

            String s = "";
            // With the threshold of 4: d = 3 uses format1 with (3); d = 10 uses format2 with (10,
            // 4, 6); d = 30 is above 4 + 19 = 23, so format3 gets (1, 6, 4, 26).
            if (d <= HOUR_THR) {
                s = String.format(Common.getStr("Spec.StayPayTab.Duration.format1"), d);
            } else if (d <= HOUR_THR+19) {
                s = String.format(Common.getStr("Spec.StayPayTab.Duration.format2"), d, HOUR_THR, d-HOUR_THR);
            } else {
                s = String.format(Common.getStr("Spec.StayPayTab.Duration.format3"), d/24, d%24, HOUR_THR, d-HOUR_THR);
            }

            durationField.setText(s);
        } else {
            durationField.setText(Common.getStr("Spec.StayPayTab.NoData"));
        }

        // Any card read, even one with no known employee, switches to WAITING_ALLOW and shows the
        // controls.
        state = State.WAITING_ALLOW;
        syncComponentVisByState();
        // The window is made focusable so that requestFocus can give the button keyboard focus for
        // Enter.
        MainWindow.get().setFocusableWindowState(true);
        allowButton.requestFocus();
    }

    private void onAllowPressed() {

        // The message is sent only with a configured access point, a known employee and a
        // connected server; otherwise the press just resets the tab.
        if (apId >= 1 && empId >= 1 && Server.get().isConnected()) {

            try {
                Message xMessage = new Message();
                // Message body in order: async header, int 1, apId, two bytes of 1, then the key
                // bytes with their length.
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_REMOTEKD2);
                xMessage.putInt(1);
                xMessage.putInt(apId);
                xMessage.putByte((byte)1);
                xMessage.putByte((byte)1);
                xMessage.putBin(key, key.length);

                Server.get().sendAsync(xMessage);
            } catch (Exception e) {
                // A send failure is only printed; the tab is still reset below.
                System.out.println(e);
            }
        }

        // Clearing empId means a later press without a new card read fails the empId check and
        // sends nothing.
        empId = -1;
        state = State.IDLE;
        syncComponentVisByState();
    }

}
