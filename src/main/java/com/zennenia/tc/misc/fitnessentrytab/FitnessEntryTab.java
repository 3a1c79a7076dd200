package com.zennenia.tc.misc.fitnessentrytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.pay.AccType;
import com.zennenia.tc.pay.AccTypesDataHolder;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.pay.PayLogDetails;
import com.zennenia.tc.pay.PayMenu;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.pay.PayOpType;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Self-service entry tab that reacts to a card read by charging one ticket for the current part of
 * the day. It looks the card up as an available employee and checks that the configured menu, menu
 * items and account types were found. It then skips or confirms a repeat visit within two hours
 * and charges in a fixed order: the slot's own account, any other slot's account plus a top-up
 * from the main account, and finally buying a ticket from another eligible account. Each outcome
 * is shown as appended text plus a coloured summary, and a 30-second countdown then returns the
 * screen to its waiting state.
 */
public class FitnessEntryTab extends MainWindowTab {
    public static String ICON_NAME = "icon-people.png";
    public static String ICON_TEXT = Common.getStr("FitnessEntryTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("FitnessEntryTab.Title");

    JSplitPane leftRightSplitPane;
    JPanel centerPanel;
    JScrollPane scrollPane;
    JTextArea textArea;
    JLabel summaryLabel;
    PhotoPanel photoPanel;
    JPanel bottomPanel;
    JPanel bottomRightPanel;
    JButton okButton;

    /**
     * Seconds left before the screen clears itself; 0 means no countdown is running, and every
     * read or write goes through countLock because the timer callback and the card handler both
     * touch it.
     */
    Integer countdownValue = 0;
    final Object countLock = new Object();

    PayMenu menu = null;
    /**
     * Indexed by time type as returned by getTimeType (0, 1, 2), so menuItem[i], accType[i] and
     * the per-slot account in onTabCardRead always describe the same part of the day.
     */
    PayMenuItem[] menuItem = new PayMenuItem[3];
    /**
     * Account type charged for the price difference when a ticket is taken from another slot's
     * account.
     */
    AccType mainAccType = null;
    AccType[] accType = new AccType[3];

    // Constructor
    public FitnessEntryTab() {
        initComponents();
    }

    // Initialization
    private void initComponents() {
        setLayout(new BorderLayout());
        // One 28-point font derived from the tab's font is shared by the text area, summary label
        // and button so the kiosk text reads at a distance.
        Font font = (getFont()).deriveFont(28.0f);

        leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        add(leftRightSplitPane, BorderLayout.CENTER);
        // Every divider move is written to the session, which is what lets the constructor restore
        // the split on the next start.
        leftRightSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY))
                    onLeftRightSplitMove();
            }
        });

        bottomPanel = new JPanel();
        bottomPanel.setPreferredSize(new Dimension(1000, 100));
        add(bottomPanel, BorderLayout.SOUTH);

        centerPanel = new JPanel();
        leftRightSplitPane.setLeftComponent(centerPanel);

        photoPanel = new PhotoPanel();
        leftRightSplitPane.setRightComponent(photoPanel);

        centerPanel.setLayout(new BorderLayout());
        // Read-only and coloured like the tab, so it shows as plain message text rather than an
        // input field.
        textArea = new TextAreaWithContextMenu();
        textArea.setFont(font);
        textArea.setBorder(null);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(getBackground());
        textArea.setForeground(getForeground());
        scrollPane = new JScrollPane(textArea);
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        summaryLabel = new JLabel();
        summaryLabel.setFont(font);
        summaryLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        centerPanel.add(summaryLabel, BorderLayout.SOUTH);

        bottomPanel.setLayout(new BorderLayout());
        bottomRightPanel = new JPanel();
        bottomRightPanel.setPreferredSize(new Dimension(400, 1000));
        bottomPanel.add(bottomRightPanel, BorderLayout.EAST);

        // With a null layout the button is placed only by its explicit bounds, which fit inside
        // the 400-pixel-wide panel with a 20-pixel margin.
        bottomRightPanel.setLayout(null);
        okButton = new JButton();
        bottomRightPanel.add(okButton);
        okButton.setBounds(20, 20, 360, 60);
        okButton.setFont(font);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onOkClick();
            }
        });

        // Timer
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> onTimer());
            }
        };
        // First tick after one second, then one per second, which is what makes countdownValue a
        // count of seconds.
        Common.getTimer().scheduleAtFixedRate(timerTask, 1000, 1000);

        // Dividers
        int iValue = Session.getParamI("FitnessEntryTab.dividerLocation");
        // A stored location of 0 or less is treated as unset and the split pane keeps its default
        // divider position.
        if (iValue > 0)
            leftRightSplitPane.setDividerLocation(iValue);
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        // Clearing the screen and reloading the menu and account-type references on every focus
        // gain means configuration changes made elsewhere are picked up the next time the tab is
        // shown.
        reset();
        locateDataItems();
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public boolean isTabDataModified() {
        // The tab only shows results and holds no user edits, so there is never anything to save
        // or discard.
        return false;
    }

    @Override
    public void discardChanges() {}

    // Dividers
    private void onLeftRightSplitMove() {
        int iValue = leftRightSplitPane.getDividerLocation();
        Session.setParam("FitnessEntryTab.dividerLocation", iValue);
    }

    // Locate Data Items
    private void locateDataItems() {
        // All references are nulled before the lookup, so any lookup that fails part way leaves
        // the missing ones null; onTabCardRead then reports exactly which item could not be found.
        SqlConnection xSqlConnection = null;
        menu = null;
        menuItem[0] = null;
        menuItem[1] = null;
        menuItem[2] = null;
        mainAccType = null;
        accType[0] = null;
        accType[1] = null;
        accType[2] = null;

        try {
            // Alloc SQL
            xSqlConnection = SqlPool.alloc();

            // Menu
            ResultSet sqlRes = xSqlConnection.query("SELECT ID FROM PAYMENUS WHERE NAME=?",
                    Common.getStr("FitnessEntryTab.MagicName.Menu"));

            // If no menu has that name, reading ID from the empty result throws, the catch below
            // returns, and menu stays null.
            sqlRes.next();

            menu = PayMenu.load(sqlRes.getInt("ID"));

            String magicItemName1 = Common.getStr("FitnessEntryTab.MagicName.MenuItem1");
            String magicItemName2 = Common.getStr("FitnessEntryTab.MagicName.MenuItem2");
            String magicItemName3 = Common.getStr("FitnessEntryTab.MagicName.MenuItem3");

            // Each menu item is compared with the three configured names; if the same name appears
            // on more than one item, the last match wins.
            for (int i = 0; i < menu.getItems().size(); i++) {
                PayMenuItem item = menu.getItems().get(i);
                if (magicItemName1.equals(item.getName()))
                    menuItem[0] = item;
                else if (magicItemName2.equals(item.getName()))
                    menuItem[1] = item;
                else if (magicItemName3.equals(item.getName()))
                    menuItem[2] = item;
            }

            // Acc Types
            String magicMainAccTypeName = Common.getStr("FitnessEntryTab.MagicName.MainAccType");
            String magicAccTypeName1 = Common.getStr("FitnessEntryTab.MagicName.AccType1");
            String magicAccTypeName2 = Common.getStr("FitnessEntryTab.MagicName.AccType2");
            String magicAccTypeName3 = Common.getStr("FitnessEntryTab.MagicName.AccType3");

            AccTypesDataHolder dh = Database.getAccTypesDataHolder();
            // The holder is refreshed from the database before the scan so newly created account
            // types are found.
            dh.updateFromDb();
            for (int i = 0; i < dh.getCount(); i++) {
                AccType accType = dh.getItem(i);

                if (magicMainAccTypeName.equals(accType.getName()))
                    mainAccType = accType;
                else if (magicAccTypeName1.equals(accType.getName()))
                    this.accType[0] = accType;
                else if (magicAccTypeName2.equals(accType.getName()))
                    this.accType[1] = accType;
                else if (magicAccTypeName3.equals(accType.getName()))
                    this.accType[2] = accType;
            }
        } catch (Exception e) {
            // Errors are swallowed here without logging; the null references left behind are what
            // surface the problem when a card is read.
            return;
        }
        finally {
            // Free SQL
            SqlPool.release(xSqlConnection);
        }
    }

    // OK Button
    private void updateOkButtonText(int countdownValue) {
        // At 0 the button shows just the OK text; otherwise the remaining seconds are appended,
        // e.g. "OK (12)".
        if (countdownValue == 0)
            okButton.setText(Common.getStr("Common.ok"));
        else
            okButton.setText(String.format("%s (%d)", Common.getStr("Common.ok"), countdownValue));
    }

    /**
     * Runs every second on the Swing thread, handed over by the shared timer; the lock keeps the
     * countdown consistent with setTimer() and resetTimer().
     */
    private void onTimer() {
        synchronized (countLock) {
            // Ticks that arrive while no countdown is running do nothing.
            if (countdownValue <= 0)
                return;

            countdownValue--;
            // When the count reaches 0 the whole screen is reset; reset calls resetTimer, which
            // locks countLock again, and this works because Java monitors are re-entrant for the
            // thread already holding them.
            if (countdownValue == 0)
                reset();
            else
                updateOkButtonText(countdownValue);
        }
    }

    private void setTimer() {
        synchronized (countLock) {
            // Each card read restarts the countdown at 30, so reading a new card never lets an
            // older countdown clear the new result early.
            countdownValue = 30; // 30 seconds
            updateOkButtonText(countdownValue);
        }
    }

    private void resetTimer() {
        synchronized (countLock) {
            countdownValue = 0;
            updateOkButtonText(countdownValue);
        }
    }

    private void addText(String s) {
        // Messages are concatenated with no separator, so any spacing or line breaks must come
        // from the resource strings.
        textArea.setText(textArea.getText() + s);
    }

    private void updateSummary(boolean succ) {
        summaryLabel.setText(succ ? Common.getStr("FitnessEntryTab.Summary.Ok") : Common.getStr("FitnessEntryTab.Summary.Error"));
        summaryLabel.setForeground(succ ? ColorHandler.ForegroundColor.SUCCESS.getColor() : ColorHandler.ForegroundColor.ERROR.getColor());
    }

    private void onOkClick() {
        // Pressing OK clears the result at once instead of waiting for the countdown to finish.
        reset();
    }

    private void reset() {
        resetTimer();
        textArea.setText("");
        summaryLabel.setText(Common.getStr("FitnessEntryTab.Summary.WaitingForCard"));
        summaryLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        // Employee id -1 with no date clears the photo.
        photoPanel.setEmp(-1, null);
        // The button only appears while a result is on screen; onTabCardRead makes it visible
        // again.
        okButton.setVisible(false);
    }

    // Maps the hour of day to a ticket index: 6-10 -> 0, 11-16 -> 1, otherwise 2
    private int getTimeType(Date t) {
        Calendar cal = Common.createCalendar();
        cal.setTime(t);
        // Only the hour counts, so 10:59 still gives 0 and 11:00 gives 1; for example, 14:30 maps
        // to 1, and both 05:00 and 22:00 map to 2.
        int h = cal.get(Calendar.HOUR_OF_DAY);
        if (h < 6)
            return 2;
        else if (h < 11)
            return 0;
        else if (h < 17)
            return 1;
        else
            return 2;
    }

    // Event: TabCardRead
    @Override
    public void onTabCardRead(String sKey, String sUid) {
        SqlConnection xSqlConnection = null;
        // The card key is converted to bytes once and used as the lookup value for the CODEKEY
        // column.
        byte[] bKey = Common.strToKey(sKey);

        reset();
        // reset puts the waiting text in the summary, so it is blanked again here while this card
        // is being handled.
        summaryLabel.setText("");
        okButton.setVisible(true);
        setTimer();

        int empId = -1;
        String name = null;

        // Card check
        do {
            try {
                xSqlConnection = SqlPool.alloc();

                // Only employees whose status is AVAILABLE can match; a disabled card therefore
                // counts as unknown.
                ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?", new Object[] { bKey });
                if (xSqlRes.next()) {
                    empId = xSqlRes.getInt("ID");
                    // The name is stored as bytes and decoded with the common helper before it is
                    // shown.
                    name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                    break;
                }

                // Unknown card
                addText(Common.getStr("FitnessEntryTab.Msg.UnknownCard"));
                updateSummary(false);
                return;
            } catch (Exception xE) {
                Common.logException(xE);
                addText(Common.getStr("Common.errorAccessingDb"));
                updateSummary(false);
                return;
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        } while (false);

        // Card found
        addText(Common.getStr("FitnessEntryTab.Msg.Card", name));
        // The photo is shown with the current time as soon as the card is recognised, even if
        // charging fails later.
        photoPanel.setEmp(empId, new Date());

        // Check and get data from database
        if (menu == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.Menu", Common.getStr("FitnessEntryTab.MagicName.Menu")));
            updateSummary(false);
            return;
        }
        if (menuItem[0] == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.MenuItem", Common.getStr("FitnessEntryTab.MagicName.Menu"), Common.getStr("FitnessEntryTab.MagicName.MenuItem1")));
            updateSummary(false);
            return;
        }
        if (menuItem[1] == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.MenuItem", Common.getStr("FitnessEntryTab.MagicName.Menu"), Common.getStr("FitnessEntryTab.MagicName.MenuItem2")));
            updateSummary(false);
            return;
        }
        if (menuItem[2] == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.MenuItem", Common.getStr("FitnessEntryTab.MagicName.Menu"), Common.getStr("FitnessEntryTab.MagicName.MenuItem3")));
            updateSummary(false);
            return;
        }
        if (mainAccType == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.AccType", Common.getStr("FitnessEntryTab.MagicName.MainAccType")));
            updateSummary(false);
            return;
        }
        if (accType[0] == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.AccType", Common.getStr("FitnessEntryTab.MagicName.AccType1")));
            updateSummary(false);
            return;
        }
        if (accType[1] == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.AccType", Common.getStr("FitnessEntryTab.MagicName.AccType2")));
            updateSummary(false);
            return;
        }
        if (accType[2] == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.NoDataItemInDb.AccType", Common.getStr("FitnessEntryTab.MagicName.AccType3")));
            updateSummary(false);
            return;
        }

        // Check Menu
        do {
            if (!menu.isAccesableForCurrentUser()) {
                addText(Common.getStr("FitnessEntryTab.Msg.CannotAccessMenu", Common.getStr("FitnessEntryTab.MagicName.Menu")));
                updateSummary(false);
                return;
            }

            Date now = new Date();

            // The menu must be inside its validity window: before its start date or after its end
            // date, nothing is charged.
            if (now.before(menu.getStartDate()) || menu.getEndDate().before(now)) {
                addText(Common.getStr("FitnessEntryTab.Msg.MenuOutdated", Common.getStr("FitnessEntryTab.MagicName.Menu")));
                updateSummary(false);
                return;
            }
        } while (false);

        // Load accounts
        AccountSet as = new AccountSet();
        // All of the employee's accounts are loaded once and reused for every later lookup.
        as.loadForEmp(empId);

        // Detect time type and corresponded account
        Account[] accByTimeType = new Account[3];
        // Any of these may be null when the employee has no account of that type; later code
        // substitutes -1 or reports the missing type.
        accByTimeType[0] = as.findByType(accType[0].getId());
        accByTimeType[1] = as.findByType(accType[1].getId());
        accByTimeType[2] = as.findByType(accType[2].getId());

        // Check if user provides this card recently
        do {
            try {
                xSqlConnection = SqlPool.alloc();

                Calendar cal = Common.createCalendar();
                cal.setTime(new Date());
                // The repeat check looks back exactly two hours from now.
                cal.add(Calendar.HOUR_OF_DAY, -2);

                SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
                // Row limiting is written differently per database: MS SQL uses TOP 1 before the
                // columns, MySQL and PostgreSQL use LIMIT 1, and Firebird uses ROWS 1 TO 1; any
                // other type gets no limit and reads only the first row anyway.
                String top = (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) ? "TOP 1" : "";
                String limit = "";
                if (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL || dbms == SqlConnection.DbmsType.INTERNAL_MYSQL || dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES)
                    limit = "LIMIT 1";
                else if (dbms == SqlConnection.DbmsType.INTERNAL_FIREBIRD)
                    limit = "ROWS 1 TO 1";

                // A null locale makes String.format apply no localisation, so the %d account and
                // item ids are written with plain digits in the SQL text.
                String query = String.format((Locale) null,
                        "SELECT %s PAYLOG.LOGTIME AS R_LOGTIME,PAYLOGDETAILS.ITEMID AS R_ITEMID FROM PAYLOG INNER JOIN PAYLOGDETAILS ON PAYLOG.ID=PAYLOGDETAILS.LOGID WHERE PAYLOG.LOGTIME>='%s' AND PAYLOG.ACCID IN (%d,%d,%d) AND PAYLOGDETAILS.ITEMID IN (%d,%d,%d) ORDER BY PAYLOG.LOGTIME DESC %s",
                        top,
                        Common.formatDatetime(cal.getTime()),
                        (accByTimeType[0] != null) ? accByTimeType[0].getId() : -1,
                        (accByTimeType[1] != null) ? accByTimeType[1].getId() : -1,
                        (accByTimeType[2] != null) ? accByTimeType[2].getId() : -1,
                        menuItem[0].getId(),
                        menuItem[1].getId(),
                        menuItem[2].getId(),
                        limit);
                ResultSet xSqlRes = xSqlConnection.query(query);

                // No payment for any of the three tickets within two hours means this is a fresh
                // visit, so processing continues.
                if (!xSqlRes.next())
                    break;

                Date time = xSqlRes.getTimestamp("R_LOGTIME");
                xSqlRes.getInt("R_ITEMID");

                // Confirming moves on to charge a new ticket; declining ends the read as a success
                // without charging, because the ticket from the earlier visit still stands.
                boolean processAgain = Common.askConfirm(this, Common.getStr("FitnessEntryTab.Msg.RecentlyProcessedQ", Common.formatDatetime(time)), Common.getStr("Common.question"));
                if (processAgain)
                    break;

                addText(Common.getStr("FitnessEntryTab.Msg.RecentlyProcessed", Common.formatDatetime(time)));
                updateSummary(true);
                return;
            } catch (Exception xE) {
                Common.logException(xE);
                addText(Common.getStr("Common.errorAccessingDb"));
                updateSummary(false);
                return;
            } finally {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        } while (false);

        // Detect time type
        int timeType = getTimeType(new Date());

        // Select account by time type
        Account account = accByTimeType[timeType];
        // The employee's account for the current slot may be missing even though its account type
        // exists; that case is reported by the type's name.
        if (account == null) {
            addText(Common.getStr("FitnessEntryTab.Msg.EmpHasNoAccountByReqType", accType[timeType].getName()));
            updateSummary(false);
            return;
        }

        // If it has enough money
        if (account.getValue() + accType[timeType].getCredit() >= 1) { // Yes
            // The bill has one row for the current slot's menu item; withdraw receives the bill
            // and does the charging.
            PayLogDetails bill = new PayLogDetails();
            bill.add(new PayLogDetails.Row(menuItem[timeType].getId(), 1, 1));
            try {
                account.withdraw(bill);
            } catch (Exception e) {
                Common.logException(e);
                addText(Common.getStr("Common.errorAccessingDb"));
                updateSummary(false);
                return;
            }

            // Success
            addText(Common.getStr("FitnessEntryTab.Msg.TicketWithdrawn", accType[timeType].getName()));
            updateSummary(true);
            return;
        }

        // If it has enough money at other accounts
        // Check all accounts and build list of accounts, from which we are capable to withdraw 1 tick
        boolean[] oneToWithdrawFromAcc = new boolean[3];
        // Stays 0 unless the current item has a FIXED cost whose parameter parses as a number, so
        // a non-fixed or unparsable price counts as free.
        double dItemCostTimeType = 0;
        // The current slot's ticket price, against which another slot's ticket is charged the
        // difference below.
        if (menuItem[timeType].getCostType() == PayMenuItem.CostType.FIXED) {
            try {
                dItemCostTimeType = Double.parseDouble(menuItem[timeType].getCostParam1());
            } catch (Exception xE) {
                // Param is not a number
                Common.logException(xE);
            }
        }
        // Slots without an account stay false, because new boolean arrays start out all false.
        for (int i = 0; i < 3; i++) {
            if (accByTimeType[i] != null)
                oneToWithdrawFromAcc[i] = accByTimeType[i].getValue() + accType[i].getCredit() >= 1;
        }

        // Withdraw 1 tick
        if (oneToWithdrawFromAcc[0] || oneToWithdrawFromAcc[1] || oneToWithdrawFromAcc[2]) { // Yes
            double[] additionalPayment = new double[3];
            double dItemCost = 0;
            // additionalPayment[i] is the price of the current slot's ticket minus the price of
            // slot i's ticket; e.g. current price 10 and slot 0 price 6 gives 4 to pay on top,
            // while a dearer slot gives a negative value.
            for (int i = 0; i < 3; i++) {
                // Get cost of each type of ticket
                if (menuItem[i].getCostType() == PayMenuItem.CostType.FIXED) {
                    try {
                        dItemCost = Double.parseDouble(menuItem[i].getCostParam1());
                    } catch (Exception xE) {
                        // Param is not a number
                        Common.logException(xE);
                    }
                }

                // Calculate additional payment
                additionalPayment[i] = dItemCostTimeType - dItemCost;
            }

            // Find minimum of all additional payments
            int bestTimeType = -1;
            double minAdditionalPayment = Double.MAX_VALUE;
            // Among slots able to give a ticket, the one with the smallest top-up wins; on a tie
            // the lower index is kept because the comparison is strict.
            for (int i = 0; i < 3; i++) {
                if (oneToWithdrawFromAcc[i]) {
                    if (bestTimeType == -1 || additionalPayment[i] < minAdditionalPayment) {
                        bestTimeType = i;
                        minAdditionalPayment = additionalPayment[i];
                    }
                }
            }
            if (bestTimeType == -1) {
                addText(Common.getStr("FitnessEntryTab.Msg.NoAccsToWithdraw"));
                updateSummary(false);
                return;
            }

            // No additional payment
            if (minAdditionalPayment <= 0) {
                // Create bill
                PayLogDetails bill = new PayLogDetails();
                bill.add(new PayLogDetails.Row(menuItem[bestTimeType].getId(), 1, 1));

                // Withdraw from account
                try {
                    accByTimeType[bestTimeType].withdraw(bill);
                } catch (Exception e) {
                    Common.logException(e);
                    addText(Common.getStr("Common.errorAccessingDb"));
                    updateSummary(false);
                    return;
                }

                // Success
                addText(Common.getStr("FitnessEntryTab.Msg.TicketWithdrawn", accType[bestTimeType].getName()));
                updateSummary(true);
                return;
            }

            // Require additional payment
            Account mainAcc = as.findByType(mainAccType.getId());
            if (mainAcc == null) {
                addText(Common.getStr("FitnessEntryTab.Msg.MainAccIsNotFound", mainAccType.getName()));
                updateSummary(false);
                return;
            }

            // The main account may also go into its type's credit; e.g. balance 2 with credit 3
            // can pay a top-up of up to 5.
            if (mainAcc.getValue() + mainAccType.getCredit() < minAdditionalPayment) {
                addText(Common.getStr("FitnessEntryTab.Msg.CannotWithdrawMainAcc", mainAccType.getName(), Double.toString(minAdditionalPayment)));
                updateSummary(false);
                return;
            }

            // Withdraw from main acc (additional payment)
            try {
                // The top-up is taken from the main account as a plain balance change before the
                // ticket is charged, so the two steps are separate database operations.
                mainAcc.setValue(mainAcc.getValue() - minAdditionalPayment, PayOpType.MENU_PAY);
            } catch (Exception e) {
                Common.logException(e);
                addText(Common.getStr("Common.errorAccessingDb"));
                updateSummary(false);
                return;
            }

            // Withdraw 1 tick
            try {
                PayLogDetails bill = new PayLogDetails();
                bill.add(new PayLogDetails.Row(menuItem[bestTimeType].getId(), 1, 1));
                accByTimeType[bestTimeType].withdraw(bill);
            } catch (Exception e) {
                Common.logException(e);
                addText(Common.getStr("Common.errorAccessingDb"));
                updateSummary(false);
                return;
            }

            // Success
            addText(Common.getStr("FitnessEntryTab.Msg.DoneWithAdditionalPayment", accType[bestTimeType].getName(), minAdditionalPayment, mainAccType.getName()));
            updateSummary(true);
            return;
        }

        // Sell tick from unassign if possible
        // Get all accounts matching typeId
        HashSet<Integer> accTypes = menuItem[timeType].getAccTypes();
        HashSet<Account> accs = as.findAllByType(accTypes);
        Account selectedAcc = null;
        AccType selectedAccType = null;
        double selectedAccCredit = Double.MIN_VALUE;
        AccTypesDataHolder dh = Database.getAccTypesDataHolder();
        dh.updateFromDb();
        // Only accounts that can cover the ticket price are considered, and among them the one
        // whose account type has the highest credit is chosen; the first eligible account is
        // always taken because selectedAcc starts as null.
        for (Account a : accs) {

            // Check if can withdraw
            if (menuItem[timeType].getCostType() == PayMenuItem.CostType.FIXED) {
                try {
                    dItemCostTimeType = Double.parseDouble(menuItem[timeType].getCostParam1());
                } catch (Exception xE) {
                    // Param is not a number
                    Common.logException(xE);
                }
            }
            if (!a.canBeWithdraw(dItemCostTimeType))
                continue;

            // Try to find account with maximum credit
            AccType at = dh.getItemById(a.getTypeId());
            // Accounts whose type is no longer in the refreshed holder are skipped.
            if (at == null)
                continue;
            if (selectedAcc == null || at.getCredit() > selectedAccCredit) {
                selectedAcc = a;
                selectedAccType = at;
                selectedAccCredit = at.getCredit();
            }
        }

        // Withdraw from this fund
        if (selectedAcc == null) { // No eligible account found
            addText(Common.getStr("FitnessEntryTab.Msg.NoAccsToWithdraw"));
            updateSummary(false);
            return;
        }

        try {
            // Create bill
            PayLogDetails bill = new PayLogDetails();
            // Unlike the ticket rows elsewhere, this row carries the ticket price in the second
            // argument instead of 1.
            bill.add(new PayLogDetails.Row(menuItem[timeType].getId(), dItemCostTimeType, 1));

            // Withdraw 1 tick
            selectedAcc.withdraw(bill);

            // Increase counter
            int incAccTypeId = menuItem[timeType].getIncAccTypeId();
            // Only items with an increment type configured (id above 0) credit an account; the
            // value is added to the employee's account of that type.
            if (incAccTypeId > 0) {
                Account incAccount = as.findByType(incAccTypeId);
                if (incAccount != null) {
                    double incValue = menuItem[timeType].getIncAccValue();
                    incAccount.setValue(incAccount.getValue() + incValue, PayOpType.AUTO_PAY_SET);
                }

                // Synchronize
                accByTimeType[timeType].updateValueFromDb();
            }
        } catch (Exception e) {
            Common.logException(e);
            addText(Common.getStr("Common.errorAccessingDb"));
            updateSummary(false);
            return;
        }

        // Withdraw
        if (accByTimeType[timeType].canBeWithdraw(1)) {
            // Withdraw 1 tick
            try {
                PayLogDetails bill = new PayLogDetails();
                bill.add(new PayLogDetails.Row(menuItem[timeType].getId(), 1, 1));
                accByTimeType[timeType].withdraw(bill);
            } catch (Exception e) {
                Common.logException(e);
                addText(Common.getStr("Common.errorAccessingDb"));
                updateSummary(false);
                return;
            }

            // Success
            addText(Common.getStr("FitnessEntryTab.Msg.TicketSoldAndWithdrawn", accType[timeType].getName(), dItemCostTimeType, selectedAccType.getName()));
            updateSummary(true);
            return;
        }

        // This shouldn't happen
        addText(Common.getStr("FitnessEntryTab.Msg.error8_5"));
        updateSummary(false);
        return;
    }
}
