/*
 * A main-window tab that identifies an employee through the fingerprint reader and lets the
 * operator record an outcome against that person. A CardLayout switches between an employee card,
 * which shows template text and a photo, and a text card for prompts and messages. The `emp` field
 * holds the current PERSONAL ID, with -1 meaning none. On focus gain the tab restores `emp` from
 * the session, checks that the row still exists and registers as a reader listener. On focus loss
 * it unregisters and saves `emp` back. Reader events look the employee up by key and log the
 * result, and the violation and dismiss buttons log an entry and return to the prompt.
 */
package com.zennenia.tc.misc.nimelfsin;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.biometrics.FingerprintReaderCardListener;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MiscNimelfsinTab extends MainWindowTab implements FingerprintReaderCardListener {
    public static final String ICON_NAME = "icon-people.png";
    public static final String ICON_TEXT = Common.getStr("MiscNimelfsinTab.IconText");
    public static final String TOOLTIP_TEXT = Common.getStr("MiscNimelfsinTab.TooltipText");

    /**
     * Fonts are derived from the look-and-feel defaults of throwaway components: 18pt for the
     * toolbar buttons and 24pt for both content cards.
     */
    private static final Font buttonFont =
            new JButton().getFont().deriveFont(18.0F);
    private static final Font empPanelFont =
            new JPanel().getFont().deriveFont(24.0F);
    private static final Font textPanelFont =
            new JLabel().getFont().deriveFont(24.0F);

    /**
     * Card names must match between content.add and layout.show, or CardLayout silently shows
     * nothing new.
     */
    private static final String EMP_PANEL = "emp_panel";
    private static final String TEXT_PANEL = "text_panel";

    private final BaseButton syncButton;
    private final BaseButton clearButton;
    private final BaseButton logViolationButton;
    private final BaseButton dismissButton;

    private final JPanel content;
    private final EmpPanel empPanel;
    private final TextPanel textPanel;

    /**
     * -1 means no employee and any positive value is a PERSONAL ID. showEmpPanel and the violation
     * and dismiss handlers throw unless it is at least 1.
     */
    private int emp;

    public MiscNimelfsinTab() {
        syncButton = new BaseButton(Common.getStr("MiscNimelfsinTab.SyncButton"),
                Common.createImageIcon("icon-common-refresh.gif"));
        syncButton.addActionListener(a -> onSyncButtonClick());
        syncButton.setFocusPainted(false);
        syncButton.setFont(buttonFont);

        // The close icon is tinted with the error foreground colour and then derived at 32x32 so
        // it matches the size of the other button icons.
        FlatSVGIcon cancelIcon = Common.createFlatSVGIcon("icon-small-close.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(cancelIcon, ColorHandler.ForegroundColor.ERROR.getColor());

        clearButton = new BaseButton(Common.getStr("MiscNimelfsinTab.ClearButton"), cancelIcon.derive(32, 32));

        clearButton.addActionListener(a -> onClearButtonClick());
        clearButton.setFocusPainted(false);
        clearButton.setFont(buttonFont);

        logViolationButton = new BaseButton(Common.getStr("MiscNimelfsinTab.LogViolationButton"),
                Common.createImageIcon("icon-common-red-exclamation.gif"));
        logViolationButton.addActionListener(a -> onLogViolationButtonClick());
        logViolationButton.setFocusPainted(false);
        logViolationButton.setFont(buttonFont);

        dismissButton = new BaseButton(Common.getStr("MiscNimelfsinTab.DismissButton"),
                Common.createFlatSVGIcon("toolicon-action3.svg", Common.IconType.NORMAL));
        dismissButton.addActionListener(a -> onDismissButtonClick());
        dismissButton.setFocusPainted(false);
        dismissButton.setFont(buttonFont);

        JPanel toolbar = new JPanel();
        toolbar.setLayout(new GridBagLayout());
        // The four buttons sit in columns 0 to 3 of one row, each with weightx 1 and horizontal
        // fill, so they share the toolbar width equally.
        toolbar.add(syncButton, new GridBagConstraints(
                0, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0
        ));
        toolbar.add(clearButton, new GridBagConstraints(
                1, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0
        ));
        toolbar.add(logViolationButton, new GridBagConstraints(
                2, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0
        ));
        toolbar.add(dismissButton, new GridBagConstraints(
                3, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0
        ));

        this.content = new JPanel();
        this.empPanel = new EmpPanel();
        this.textPanel = new TextPanel();

        content.setLayout(new CardLayout());
        content.add(empPanel, EMP_PANEL);
        content.add(textPanel, TEXT_PANEL);

        setLayout(new BorderLayout());

        add(toolbar, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);

        // The tab starts with no employee; onFocusGet replaces this with the session value before
        // the tab is used.
        this.emp = -1;
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        // Any stored value of 0 or less skips the database check and leads straight to the prompt.
        emp = Session.getParamI("MiscNimelfsinTab.emp");
        if (emp > 0) {
            SqlConnection xSqlConnection = null;
            try {
                xSqlConnection = SqlPool.alloc();

                // The int ID is concatenated into the SQL. If no row comes back, for example
                // because the employee was removed while the tab was away, emp is reset so the
                // prompt is shown. On SQLException emp keeps its restored value.
                ResultSet r = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE ID=" + emp);
                if (!r.next()) {
                    emp = -1;
                }
            } catch (SQLException e) {
                Common.logException(e);
            } finally {
                // Releasing in finally returns the connection to the pool on both the success path
                // and the exception path.
                if (xSqlConnection != null) {
                    SqlPool.release(xSqlConnection);
                    xSqlConnection = null;
                }
            }
        }

        if (emp > 0) {
            showEmpPanel();
        } else {
            showTextPanel(Common.getStr("MiscNimelfsinTab.Prompt"));
        }

        // Added on every focus gain and removed in onFocusLost, so the tab receives fingerprint
        // events only between those two calls.
        DesktopReadersManager.get().getBioSmartReader().addFingerprintReaderCardListener(this);
    }

    @Override
    public void onFocusLost() {
        DesktopReadersManager.get().getBioSmartReader().removeFingerprintReaderCardListener(this);
        // Saving emp lets a later onFocusGet reopen the same employee card when the user comes
        // back to this tab.
        Session.setParam("MiscNimelfsinTab.emp", emp);
    }

    @Override
    public boolean isTabDataModified() {
        // Nothing on this tab is editable, so there is never unsaved data to report or discard.
        return false;
    }

    @Override
    public void discardChanges() {
    }

    @Override
    public void onFingerprintReaderCard(final String sKey) {
        // Resetting first means a failed lookup or an SQL error ends with the unknown-employee
        // message rather than the previous person's card.
        emp = -1;

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            // The reader's key string is converted by Common.strToKey and bound as a parameter
            // against CODEKEY. If several rows match, only the first one is used.
            ResultSet r = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE CODEKEY=?", new Object[]{Common.strToKey(sKey)});
            if (r.next()) {
                emp = r.getInt("ID");
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            if (xSqlConnection != null) {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        // A known employee is logged against their ID with UserLog.log. An unmatched key is logged
        // with logAp, which takes no employee.
        if (emp > 0) {
            showEmpPanel();
            UserLog.log(1, emp, Common.getStr("MiscNimelfsinTab.UserLog.Emp"));
        } else {
            showTextPanel(Common.getStr("MiscNimelfsinTab.UnknownEmp"));
            UserLog.logAp(1, Common.getStr("MiscNimelfsinTab.UserLog.UnknownEmp"));
        }
    }

    @Override
    public void onFingerprintReaderUnknownCard() {
        // The reader reported a finger it could not match, so this follows the same path as an
        // unknown key in onFingerprintReaderCard.
        emp = -1;
        showTextPanel(Common.getStr("MiscNimelfsinTab.UnknownEmp"));
        UserLog.logAp(1, Common.getStr("MiscNimelfsinTab.UserLog.UnknownEmp"));
    }

    private void onSyncButtonClick() {
        // Each click creates and starts a new SyncProcess; this handler does not wait for it to
        // finish.
        final SyncProcess syncProcess = new SyncProcess();
        syncProcess.start();
    }

    private void onClearButtonClick() {
        emp = -1;
        showTextPanel(Common.getStr("MiscNimelfsinTab.Prompt"));
    }

    private void onLogViolationButtonClick() {
        // These buttons are visible only while the employee card is shown, so emp below 1 here
        // means the UI and state are out of step.
        if (emp < 1) {
            throw new IllegalStateException();
        }
        UserLog.log(1, emp, Common.getStr("MiscNimelfsinTab.UserLog.Violation"));
        // After logging, the tab clears the employee so the next person starts from the prompt.
        emp = -1;
        showTextPanel(Common.getStr("MiscNimelfsinTab.Prompt"));
    }

    private void onDismissButtonClick() {
        if (emp < 1) {
            throw new IllegalStateException();
        }
        UserLog.log(1, emp, Common.getStr("MiscNimelfsinTab.UserLog.Dismiss"));
        emp = -1;
        showTextPanel(Common.getStr("MiscNimelfsinTab.Prompt"));
    }

    private void showEmpPanel() {
        if (emp < 1) {
            throw new IllegalStateException();
        }
        CardLayout layout = (CardLayout) content.getLayout();
        layout.show(content, EMP_PANEL);
        // The card is switched first and then filled. EmpPanel.set also rejects IDs below 1.
        empPanel.set(emp);
        clearButton.setVisible(true);
        logViolationButton.setVisible(true);
        dismissButton.setVisible(true);
    }

    private void showTextPanel(String text) {
        CardLayout layout = (CardLayout) content.getLayout();
        layout.show(content, TEXT_PANEL);
        textPanel.set(text);
        // Clear is hidden on the plain prompt because there is nothing to clear. It stays visible
        // for any other text, such as the unknown-employee message, so the operator can return to
        // the prompt.
        clearButton.setVisible(!Common.getStr("MiscNimelfsinTab.Prompt").equals(text));
        logViolationButton.setVisible(false);
        dismissButton.setVisible(false);
    }

    /**
     * Shows the formatted employee text on the left and the photo on the right, both with weight 1
     * so they split the width.
     */
    private static final class EmpPanel extends JPanel {
        private final EmpTextPanel text;
        private final PhotoPanel photo;

        public EmpPanel() {
            super(new GridBagLayout());

            text = new EmpTextPanel(false);
            text.setFontSizeOnEmpTextPanel(empPanelFont.getSize());
            text.setProcessHtml(true);

            // The photo reports its parent's full width as its preferred width while keeping its
            // own preferred height. Before it is added to a parent, it falls back to the default
            // size.
            photo = new PhotoPanel() {
                @Override
                public Dimension getPreferredSize() {
                    Container xParent = getParent();
                    if (xParent == null) {
                        return super.getPreferredSize();
                    }
                    return new Dimension(xParent.getWidth(), (int) super.getPreferredSize().getHeight());
                }
            };

            add(text, new GridBagConstraints(
                    0, 0, 1, 1, 1, 1,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 0), 0, 0
            ));

            add(photo, new GridBagConstraints(
                    1, 0, 1, 1, 1, 1,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0
            ));
        }

        /**
         * The template is reread from Globals on every call, so a change to
         * MISC_NIMELFSIN_EMP_FORMAT appears the next time an employee is shown.
         */
        public void set(int emp) {
            if (emp < 1) {
                throw new IllegalArgumentException();
            }

            text.setTemplate(Globals.get().getString("MISC_NIMELFSIN_EMP_FORMAT"));
            text.setValue(new EmpVarsSet(emp));
            photo.setEmp(emp, null);
        }
    }

    /**
     * A single label centred in both directions fills the whole card.
     */
    private static final class TextPanel extends JPanel {
        private final JLabel text;

        public TextPanel() {
            super(new BorderLayout());

            text = new JLabel();
            text.setFont(textPanelFont);
            text.setHorizontalAlignment(SwingConstants.CENTER);
            text.setVerticalAlignment(SwingConstants.CENTER);

            add(text);
        }

        /**
         * Null is rejected; an empty string is accepted and shows a blank card.
         */
        public void set(String text) {
            if (text == null) {
                throw new IllegalArgumentException();
            }
            this.text.setText(text);
        }
    }

    /**
     * Toolbar button that keeps the width JButton computes but fixes the preferred height at 80
     * pixels.
     */
    private static class BaseButton extends JButton {
        public BaseButton(String text, ImageIcon icon) {
            super(text, icon);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(super.getPreferredSize().width, 80);
        }
    }
}
