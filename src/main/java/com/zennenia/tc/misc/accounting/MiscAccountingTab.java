/*
 * Swing tab where an operator types a value, finds the matching employee and records a pass
 * between two zones. A search looks up PERSONAL through SIDEPARAMVALUES. It then either shows
 * entry and exit buttons for someone with no recorded movement, or flips the stored zone between
 * ZONEA and ZONEB of device 1 and stamps the time. Each recorded pass is also written as a binary
 * row to a separate log database. Shown data is hidden after ten seconds by a java.util.Timer that
 * hideData and hideDataWithDelay replace or cancel, and empId carries the found employee from a
 * search to the button handlers.
 */
package com.zennenia.tc.misc.accounting;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tab for manual registration of employee entry and exit.
 */
public class MiscAccountingTab extends MainWindowTab {

    public static String ICON_NAME = "icon-people.png";
    public static String ICON_TEXT = Common.getStr("Misc.AccountingTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("Misc.AccountingTab.ToolTipText");

    private JTextField searchField;
    private JButton searchButton;
    private JPanel empPanel;
    private JTextArea textArea;
    private PhotoPanel photoPanel;
    private JButton entryButton, exitButton;
    private JLabel passLabel;
    /**
     * Pending hide task; at most one is kept, since each new schedule cancels the previous one.
     */
    Timer timer = null;
    /**
     * Set by a successful search and read by the entry and exit buttons; 0 means no employee has
     * been found yet.
     */
    int empId = 0;
    /**
     * Initialized before the constructor body runs, from the font inherited from the parent panel.
     */
    private Font bigFont = getFont().deriveFont(20.0f);

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    public MiscAccountingTab() {
        setLayout(new BorderLayout());
        // Null layouts on the top and bottom panels place widgets by the absolute bounds set
        // below.
        JPanel xTopPanel = new JPanel(null);
        xTopPanel.setPreferredSize(new Dimension(10, 50));
        JPanel xLeftPanel = new JPanel(new BorderLayout());
        xLeftPanel.setPreferredSize(new Dimension(600, 10));
        JPanel xRightPanel = new JPanel(new BorderLayout());
        JPanel xBottomPanel = new JPanel(null);
        xBottomPanel.setPreferredSize(new Dimension(10, 50));
        add(xTopPanel, BorderLayout.NORTH);
        add(xLeftPanel, BorderLayout.WEST);
        add(xRightPanel, BorderLayout.CENTER);
        add(xBottomPanel, BorderLayout.SOUTH);
        searchField = new TextFieldWithContextMenu();
        searchField.setBounds(10, 5, 450, 40);
        xTopPanel.add(searchField);
        searchField.setFont(bigFont);
        searchField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter with a blank field does nothing, matching the disabled search button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER &&
                        !searchField.getText().trim().isEmpty()) {
                    onSearch();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // searchButton is assigned later in this constructor; the listener only runs on
                // edits, which come after construction.
                searchButton.setEnabled(!searchField.getText().trim().isEmpty());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                searchButton.setEnabled(!searchField.getText().trim().isEmpty());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {}
        });
        FlatSVGIcon checkIcon = Common.createFlatSVGIcon("icon-small-check.svg",
                Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(checkIcon, ColorHandler.ForegroundColor.SUCCESS.getColor());
        searchButton = new JButton(Common.getStr("Misc.AccountingTab.Search"),
                checkIcon.derive(32, 32));
        searchButton.setBounds(470, 5, 250, 40);
        xTopPanel.add(searchButton);
        searchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSearch();
            }
        });
        searchButton.setFont(bigFont);
        searchButton.setEnabled(false);
        JButton xCancelButton = new JButton(Common.getStr("Misc.AccountingTab.Cancel"));
        xCancelButton.setBounds(730, 5, 250, 40);
        xTopPanel.add(xCancelButton);
        xCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // hideData also cancels a pending timer, so an earlier delayed hide cannot fire
                // over the next search.
                hideData();
                searchField.setText(""); //$NON-NLS$
                searchField.requestFocusInWindow();
            }
        });
        xCancelButton.setFont(bigFont);
        empPanel = new JPanel(new BorderLayout());
        xLeftPanel.add(empPanel, BorderLayout.CENTER);
        textArea = new TextAreaWithContextMenu();
        textArea.setBackground(empPanel.getBackground());
        empPanel.add(textArea, BorderLayout.CENTER);
        textArea.setFont(bigFont);
        textArea.setEditable(false);
        photoPanel = new PhotoPanel();
        xRightPanel.add(photoPanel, BorderLayout.CENTER);
        entryButton = new JButton(Common.getStr("Misc.AccountingTab.Entry"),
                Common.createFlatSVGIcon("toolicon-allowentry.svg", Common.IconType.NORMAL));
        entryButton.setBounds(10, 5, 500, 40);
        xBottomPanel.add(entryButton);
        entryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Guards against clicks before any employee has been found.
                if (empId == 0) {
                    return;
                }
                // Direction 2 is entry, the same code setEmpInfo and onSearch use; the zone is
                // saved first, then the hide countdown starts, then the log row is written.
                onManualDirSelection(2);
                hideDataWithDelay();
                logging(empId, 2);
            }
        });
        entryButton.setFont(bigFont);
        exitButton = new JButton(Common.getStr("Misc.AccountingTab.Exit"),
                Common.createFlatSVGIcon("toolicon-allowexit.svg", Common.IconType.NORMAL));
        exitButton.setBounds(520, 5, 500, 40);
        xBottomPanel.add(exitButton);
        exitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (empId == 0) {
                    return;
                }
                // Direction 1 is exit and stores ZONEB as the current zone.
                onManualDirSelection(1);
                hideDataWithDelay();
                logging(empId, 1);
            }
        });
        exitButton.setFont(bigFont);
        passLabel = new JLabel();
        // passLabel occupies the same bounds as entryButton.
        passLabel.setBounds(10, 5, 500, 40);
        xBottomPanel.add(passLabel);
        passLabel.setFont(bigFont);
        this.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
                // Puts the cursor in the search field each time the tab is shown, ready for the
                // next input.
                searchField.requestFocusInWindow();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        });
        // Loads personnel so setEmpInfo can resolve names and positions by id; hideData then
        // starts the tab with only the search row visible.
        Database.getPersonalDataHolder().updateFromDb();
        hideData();
    }

    private void setEmpInfo(int iEmpId, int iDir, Date xDate) {
        // Id 0 means not found: a message is shown in place of data and hidden again after the
        // usual delay.
        if (iEmpId == 0) {
            hideData();
            empPanel.setVisible(true);
            textArea.setText(Common.getStr("Misc.AccountingTab.NotFound"));
            searchField.setText(""); //$NON-NLS$
            searchField.requestFocusInWindow(); // focus on search field
            hideDataWithDelay();
            return;
        }
        // iDir 0 means no pass on record; 1 and 2 need a date to display, and without one nothing
        // is shown.
        if (iDir != 0) {
            if (xDate == null) {
                return;
            }
        }
        PersonalDataItem xPers = Database.getPersonalDataHolder().getById(iEmpId);
        // Example: iDir 1 with a date puts the Exit label and the formatted date on the third
        // line; iDir 2 puts the Entry label there.
        textArea.setText(Common.getStr("Misc.AccountingTab.Name") + " " + xPers.name + "\n" +
                Common.getStr("Misc.AccountingTab.Position") + " " + xPers.position + "\n" +
                Common.getStr("Misc.AccountingTab.LastPass") + " " +
                ((iDir == 0) ? Common.getStr("Misc.AccountingTab.LastPassNone") :
                 ((iDir == 1 ?
                   Common.getStr("Misc.AccountingTab.Exit") + " " +
                   Common.formatDatetime(xDate) : Common.getStr(
                           "Misc.AccountingTab.Entry") + " " + Common.formatDatetime(xDate)))));
        photoPanel.setEmp(iEmpId, null);
        empPanel.setVisible(true);
        photoPanel.setVisible(true);
        passLabel.setVisible(true);
        // Clearing the field lets the next value be typed straight away.
        searchField.setText(""); //$NON-NLS$
        searchField.requestFocusInWindow(); // focus on search field
    }

    private void onSearch() {
        // Checked again because onSearch is also reachable through the search button.
        if (searchField.getText().trim().isEmpty()) {
            return;
        }
        int iDir = 0;
        Date xLocationAct = null;
        // The connection comes from the pool and is returned in finally on every path, including
        // the early returns.
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            // escape the user input before placing it into the SQL literal
            String sValue = searchField.getText().replace("\\", "\\\\").replace("'", "''");
            ResultSet xSqlRes = xSqlConnection.query(
                    "SELECT PERSONAL.ID,PERSONAL.NAME,PERSONAL.POS,PERSONAL.LOCATIONZONE,PERSONAL.LOCATIONACT FROM PERSONAL INNER JOIN SIDEPARAMVALUES ON PERSONAL.ID=SIDEPARAMVALUES.OBJ_ID WHERE SIDEPARAMVALUES.VALUE='" +
                            sValue + "'");
            // Only the first matching row is used when several rows share the value.
            if (xSqlRes.next()) {
                empId = xSqlRes.getInt("ID");
                xLocationAct = xSqlRes.getTimestamp("LOCATIONACT");
            } else {
                setEmpInfo(0, 0, null);
                return;
            }
            // No recorded movement: nothing is written, and the operator picks the direction with
            // the entry or exit buttons.
            if (xLocationAct == null) {
                entryButton.setVisible(true);
                exitButton.setVisible(true);
                passLabel.setVisible(false);
                setEmpInfo(empId, 0, null);
                return;
            }
            // Read before the next query replaces xSqlRes.
            int iCurrentZone = xSqlRes.getInt("LOCATIONZONE");
            xSqlRes = xSqlConnection.query("SELECT ZONEA,ZONEB FROM DEVICES WHERE ID=1");
            if (xSqlRes.next()) {
                entryButton.setVisible(false);
                exitButton.setVisible(false);
                passLabel.setVisible(true);
                // The zone flips: someone in ZONEA moves to ZONEB as an exit (iDir 1), anyone else
                // moves to ZONEA as an entry (iDir 2). Example: ZONEA 5, ZONEB 7 and a stored zone
                // of 5 give a new zone of 7 and an exit pass.
                if (iCurrentZone == xSqlRes.getInt("ZONEA")) {
                    iCurrentZone = xSqlRes.getInt("ZONEB");
                    passLabel.setText(Common.getStr("Misc.AccountingTab.ExitPass"));
                    iDir = 1;
                } else {
                    iCurrentZone = xSqlRes.getInt("ZONEA");
                    passLabel.setText(Common.getStr("Misc.AccountingTab.EntryPass"));
                    iDir = 2;
                }
            }
            // Without a device row iDir stays 0 and the zone written is the one just read, so only
            // the time changes.
            xSqlConnection.update("UPDATE PERSONAL SET LOCATIONACT=NOW(),LOCATIONZONE=" +
                    iCurrentZone + " WHERE ID=" + empId);
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // The last pass shown is the previous one: a new exit (1) means the employee last entered,
        // so 2 is passed with the earlier LOCATIONACT time; any other iDir passes 1.
        setEmpInfo(
                empId,
                (iDir == 1) ? 2 : 1,
                xLocationAct);
        hideDataWithDelay();
        // The log row carries the new direction, unlike the display above.
        logging(empId, iDir);
    }

    private void onManualDirSelection(int iDir) {
        SqlConnection xSqlConnection = SqlPool.alloc();
        int iCurrentZone = 0;
        try {
            // Same device row as onSearch: entry moves the employee to ZONEA, exit to ZONEB.
            ResultSet xSqlRes = xSqlConnection.query("SELECT ZONEA,ZONEB FROM DEVICES WHERE ID=1");
            if (xSqlRes.next()) {
                entryButton.setVisible(false);
                exitButton.setVisible(false);
                passLabel.setVisible(true);
                if (iDir == 2) {
                    iCurrentZone = xSqlRes.getInt("ZONEA");
                    passLabel.setText(Common.getStr("Misc.AccountingTab.EntryPass"));
                } else {
                    iCurrentZone = xSqlRes.getInt("ZONEB");
                    passLabel.setText(Common.getStr("Misc.AccountingTab.ExitPass"));
                }
            }
            // If the device row is missing, iCurrentZone stays 0 and 0 is stored as the zone.
            xSqlConnection.update("UPDATE PERSONAL SET LOCATIONACT=NOW(),LOCATIONZONE=" +
                    iCurrentZone + " WHERE ID=" + empId);
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    private void logging(int iEmpId, int iDir) {
        SqlConnection xSqlConnection = null;
        try {
            // The log uses its own connection, closed in finally, not one from the pool.
            xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
            String query = String.format(
                    "INSERT INTO LOGS (LOGTIME,AREA,LOGDATA,EMPHINT,DEVHINT) VALUES (NOW(),0,?,%d,1)", iEmpId);
            // The employee id is packed big-endian into four bytes; e.g. id 258 becomes 0x00,
            // 0x00, 0x01, 0x02.
            byte[] b = new byte[]{
                    (byte) 0xfe, (byte) 0x06, (byte) 0x00,
                    (byte) 0x01, (byte) iDir,
                    (byte) 0x03,
                    (byte) (iEmpId >> 24 & 0xff),
                    (byte) (iEmpId >> 16 & 0xff),
                    (byte) (iEmpId >> 8 & 0xff),
                    (byte) (iEmpId & 0xff),
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00
            };
            // Any failure is swallowed, so a lost log row does not undo the pass already stored.
            xSqlConnection.update(query, new Object[]{b});
        } catch (Exception e) {
            // nothing to do
        } finally {
            if (xSqlConnection != null) {
                xSqlConnection.close();
                xSqlConnection = null;
            }
        }
    }

    private void hideDataWithDelay() {
        // Cancelling the old timer restarts the ten-second countdown from the latest action
        // instead of letting an earlier one hide new data.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Each Timer owns one background thread, and cancel ends it, so replaced timers do not
        // leave threads running.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideData();
            }
        }, 10000L); // delay 10 s
    }

    private void hideData() {
        // Cancelling here also covers a call from the timer's own task, after which the field is
        // cleared.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Hides every result widget, leaving only the search row.
        empPanel.setVisible(false);
        photoPanel.setVisible(false);
        passLabel.setVisible(false);
        entryButton.setVisible(false);
        exitButton.setVisible(false);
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

    public void updateDataRepresentation() {
        // Nothing to do
    }
}
