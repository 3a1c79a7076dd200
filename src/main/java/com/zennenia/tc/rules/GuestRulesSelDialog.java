/*
 * Shows the guest access rules read from ACCESSRULES that the active user may see as check boxes,
 * lets the user tick some, and reports the ticked rule IDs. resetState loads the list once, during
 * construction, filling rulesSet and rulesIdSet together so that the n-th check box and the n-th
 * ID belong to the same rule; every lookup between the two relies on that shared position. execute
 * pre-ticks the given IDs, shows the dialog and returns the flag set by OK or Cancel.
 * getSelectedRulesIdSet then reads the ticks and returns an empty set unless the dialog was
 * confirmed. The caption of the Select All/None button doubles as its toggle state.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog to select guest rules that are visible to the current user.
 */
public class GuestRulesSelDialog extends TCDialog {
    private JPanel contentPanel;
    /**
     * Check boxes in the order rows were read; matched to rulesIdSet by position, not by any
     * stored link.
     */
    private LinkedHashSet<JCheckBox> rulesSet = new LinkedHashSet<>();
    /**
     * Rule IDs in the same order as rulesSet.
     */
    private LinkedHashSet<Integer> rulesIdSet = new LinkedHashSet<>();
    /**
     * Set by doOk and doCancel and read by execute and getSelectedRulesIdSet.
     */
    private boolean isConfirmed = false;
    private JButton allButton;

    public GuestRulesSelDialog(JFrame xOwner, String sTitle) {
        super(xOwner, sTitle);
        initComponents();
    }

    /**
     * Initialize all components of the dialog window
     */
    private void initComponents() {
        setResizable(true);
        setSize(600, 625);
        setMinimumSize(new Dimension(600, 625));
        center();
        setLayout(new BorderLayout());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                isConfirmed = false;
            }
        });

        contentPanel = new JPanel();
        contentPanel.setLayout(null);
        final JScrollPane xScrollPane = new JScrollPane(contentPanel);
        add(xScrollPane, BorderLayout.CENTER);
        // Scrolls 16 pixels per step against check box rows 20 pixels tall.
        xScrollPane.getVerticalScrollBar().setUnitIncrement(16);

        final JPanel xButtomPanel = new JPanel();
        xButtomPanel.setPreferredSize(new Dimension(0, 43));
        xButtomPanel.setLayout(new BorderLayout());
        add(xButtomPanel, BorderLayout.SOUTH);

        final JPanel xButtonPanel = new JPanel();
        // Buttons inside this 600-pixel panel sit at x 192, 342 and 472, each 120 wide, so the
        // last ends at 592.
        xButtonPanel.setPreferredSize(new Dimension(600, 0));
        xButtonPanel.setLayout(null);
        xButtomPanel.add(xButtonPanel, BorderLayout.EAST);

        int x = 192;
        allButton = new JButton(Common.getStr("ChooserCommon.SelectAll"));
        allButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(allButton);
        allButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
                selectAllToggle();
            }
        });

        x += 150;
        final JButton xOkButton = new JButton(Common.getStr("Common.ok"));
        xOkButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(xOkButton);
        xOkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                doOk();
            }
        });

        x += 130;
        final JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
        xCancelButton.setBounds(x, 7, 120, 30);
        xButtonPanel.add(xCancelButton);
        xCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                doCancel();
            }
        });

        // Must run after allButton exists, because loading enables or disables it.
        resetState();
    }

    /**
     * Shows dialog, presets pre-selected rules
     * 
     * @param xSelectedRules ids of pre-selected rules
     * @return user choice
     */
    public boolean execute(HashSet<Integer> xSelectedRules) {
        // With no IDs given nothing is pre-ticked and the button caption is left as loading set
        // it.
        if (xSelectedRules == null || xSelectedRules.size() < 1) {
            setVisible(true);
            return isConfirmed;
        }

        // IDs that are not among the loaded rules match no check box and are ignored.
        for (Iterator<Integer> xIdIterator = xSelectedRules.iterator(); xIdIterator.hasNext();)
            selectRuleCheckBox(xIdIterator.next().intValue());

        // Pre-ticking bypasses the check box action listeners, so the caption is recomputed here.
        updateAllButtonState();
        setVisible(true);

        return isConfirmed;
    }

    /**
     * Updates state for Select All/None button
     */
    private void updateAllButtonState() {
        // Starts from Select None, meaning everything is ticked, and switches to Select All at the
        // first unticked box; with no check boxes the caption stays Select None.
        allButton.setText(Common.getStr("ChooserCommon.SelectNone"));
        for (JCheckBox xCheck : rulesSet) {
            if (!xCheck.isSelected()) {
                allButton.setText(Common.getStr("ChooserCommon.SelectAll"));
                return;
            }
        }
    }

    /**
     * Selects check box by rule id
     * 
     * @param iRuleId rule id to select
     */
    private void selectRuleCheckBox(int iRuleId) {
        // Walks the IDs while counting positions; a match at position 2 ticks the third check box.
        // The loop stops at the first match.
        final Iterator<Integer> iIterator = rulesIdSet.iterator();

        for (int i = 0; i < rulesIdSet.size(); i++) {
            int id = iIterator.next().intValue();

            if (id == iRuleId) {
                ((JCheckBox) rulesSet.toArray()[i]).setSelected(true);
                break;
            }
        }
    }

    /**
     * Resets component state
     */
    private void resetState() {
        SqlConnection xSqlConn = null;

        try {
            rulesSet.clear();
            rulesIdSet.clear();

            xSqlConn = SqlPool.alloc();

            // Keeps only guest rules with POWERIDX from 12 to 14, an end date no earlier than
            // today as formatted by Common.formatDate, status AVAILABLE and type NORMAL, sorted by
            // name.
            String query = String.format("SELECT ID,NAME FROM ACCESSRULES "// 
                    + "WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) "//
                    + "AND ENDDATE>='%s' AND STATUS='AVAILABLE' AND RULETYPE='NORMAL' " //
                    + "ORDER BY NAME", //
                    Common.formatDate(new Date()));
            ResultSet xSqlRes = xSqlConn.query(query);

            int i = 0;
            while (xSqlRes.next()) {
                int id = xSqlRes.getInt("ID");
                // Rules the active user cannot see are skipped without advancing i, so the visible
                // boxes stack with no gaps.
                if (!ActiveUser.getUser().canSeeRule(id))
                    continue;

                final JCheckBox xTempCheck = new JCheckBox(xSqlRes.getString("NAME"));
                rulesSet.add(xTempCheck);
                rulesIdSet.add(id);
                contentPanel.add(xTempCheck);
                // Each box is 20 pixels high at y = 20 * i; the third visible rule sits at y 40.
                xTempCheck.setBounds(10, 20 * i, 500, 20);
                i++;
                xTempCheck.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        updateAllButtonState();
                    }
                });
            }

            // Preferred height covers exactly the boxes added, so the scroll pane can reach the
            // last one; 4 boxes give 80 pixels.
            contentPanel.setPreferredSize(new Dimension(0, 20 * i));

            // With no visible rule there is nothing to toggle.
            allButton.setEnabled(i > 0);
        } catch (SQLException xSQLE) {
            // On a query failure the error is logged and the dialog keeps whatever check boxes
            // were added before it.
            Common.logException(xSQLE);
            xSQLE.printStackTrace();
        } finally {
            // Runs on success and on failure alike, returning the connection to the pool.
            SqlPool.release(xSqlConn);
            xSqlConn = null;
        }
    }

    /**
     * Sets status of confirmed to true and closes the dialog
     */
    private void doOk()    {
        isConfirmed = true;
        dispose();
    }

    /**
     * Sets status of confirmed to false and closes the dialog
     */
    private void doCancel()    {
        isConfirmed = false;
        dispose();
    }

    /**
     * @return set of selected rules ids
     */
    public LinkedHashSet<Integer> getSelectedRulesIdSet() {
        // Built fresh on each call, in check box order.
        LinkedHashSet<Integer> xRulesIdSet = new LinkedHashSet<>();

        if (!isConfirmed)
            return xRulesIdSet;

        int i = 0;
        for (final Iterator<JCheckBox> xIter = rulesSet.iterator(); xIter.hasNext(); i++)
            if (xIter.next().isSelected())
                xRulesIdSet.add((Integer) rulesIdSet.toArray()[i]);

        return xRulesIdSet;
    }

    /**
     * If All button is currently in All state, selects all check box
     * otherwise discard selection from all check box
     */
    private void selectAllToggle() {
        // The caption decides the target: Select All ticks every box, any other caption unticks
        // them; the caption is then flipped to the opposite choice.
        boolean bSelectionValue = allButton.getText().equals(Common.getStr("ChooserCommon.SelectAll"));

        for (Object ruleCheckBox : rulesSet.toArray())
            ((JCheckBox) ruleCheckBox).setSelected(bSelectionValue);

        allButton.setText(allButton.getText().equals(Common.getStr("ChooserCommon.SelectAll"))
                ? Common.getStr("ChooserCommon.SelectNone")
                : Common.getStr("ChooserCommon.SelectAll"));
    }
}
