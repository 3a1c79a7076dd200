/*
 * Shows every monitoring view as a check box in a scrolling list and lets the user choose a set of
 * view ids. The dialog edits a private copy of the caller's HashSet, so Cancel leaves the caller's
 * set untouched; OK copies the chosen ids back into that same set object. The user-based execute
 * reads a user's view ids from MONVIEWUSER, runs the dialog on them, and on OK replaces that
 * user's rows with the chosen set.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

public class MonitoringViewSelDialog extends TCDialog {
    private JPanel m_xContentPanel;
    private JScrollPane m_xScrollPane;
    private JPanel m_xListPanel;
    /**
     * Maps each check box to the view id it stands for, so the shared handler can find the id from
     * the event source.
     */
    private HashMap<JCheckBox, Integer> m_xCheckBoxToIdMap = new HashMap<>();

    private JPanel m_xBottomPanel;

    private JPanel m_xButtonsPanel;
    private JButton m_xOkButton;
    private JButton m_xCancelButton;

    /**
     * The caller's own set, kept by reference, so onOkClick can change it in place.
     */
    private HashSet<Integer> m_xSetOrig;
    /**
     * Working copy edited by the check boxes; ids in it that match no listed view keep no box but
     * stay in it, and are written back on OK.
     */
    private HashSet<Integer> m_xSet;

    private boolean m_bOk = false;



    private MonitoringViewSelDialog(JFrame xOwner, HashSet<Integer> xSet) {
        super(xOwner, Common.getStr("MonitoringViewSelDialog.Title"));

        setSize(640, 480);
        setMinimumSize(new Dimension(320, 240));
        setResizable(true);

        center();

        setLayout(new BorderLayout());

        // content panel
        {
            m_xContentPanel = new JPanel();
            m_xContentPanel.setBorder(new EtchedBorder());
            m_xContentPanel.setLayout(new BorderLayout());
            add(m_xContentPanel, BorderLayout.CENTER);

            m_xListPanel = new JPanel();
            m_xListPanel.setLayout(new BoxLayout(m_xListPanel, BoxLayout.Y_AXIS));
            m_xListPanel.setBackground(Color.WHITE);

            m_xScrollPane = new JScrollPane(m_xListPanel);
            m_xContentPanel.add(m_xScrollPane, BorderLayout.CENTER);
        }

        // bottom panel
        {
            m_xBottomPanel = new JPanel();
            m_xBottomPanel.setLayout(new BorderLayout());
            m_xBottomPanel.setPreferredSize(new Dimension(10, 50));
            add(m_xBottomPanel, BorderLayout.SOUTH);

            // buttons panel
            {
                m_xButtonsPanel = new JPanel();
                m_xButtonsPanel.setLayout(null);
                // The buttons panel is 280 wide: OK takes x 0 to 120 and Cancel takes x 140 to
                // 260.
                m_xButtonsPanel.setPreferredSize(new Dimension(280, 10));
                m_xBottomPanel.add(m_xButtonsPanel, BorderLayout.EAST);

                // OK button
                {
                    m_xOkButton = new JButton(Common.getStr("Common.ok"));
                    m_xButtonsPanel.add(m_xOkButton);
                    m_xOkButton.setBounds(0, 10, 120, 30);
                    m_xOkButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent xEvent) {
                            onOkClick();
                        }
                    });
                }

                // Cancel button
                {
                    m_xCancelButton = new JButton(Common.getStr("Common.cancel"));
                    m_xButtonsPanel.add(m_xCancelButton);
                    m_xCancelButton.setBounds(140, 10, 120, 30);
                    m_xCancelButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent xEvent) {
                            onCancelClick();
                        }
                    });
                }
            }
        }

        // initialize with data
        {
            m_xSetOrig = xSet;
            m_xSet = new HashSet<Integer>(xSet);

            MonitoringViewNames xViews = new MonitoringViewNames();
            try {
                xViews.updateFromDb(false);
            } catch (Exception xE) {
                Common.logException(xE);
                Common.fatalError(xOwner, Common.getStr("Common.errorAccessingDb"));
            }

            ActionListener xCheckBoxListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onCheckBoxSelectionChanged(xEvent);
                }
            };

            for (MonitoringViewNames.Item xItem: xViews.getData()) {
                JCheckBox xCheckBox = new JCheckBox(xItem.getName());
                xCheckBox.setOpaque(false);
                // A box starts ticked when its view id is already in the incoming set.
                xCheckBox.setSelected(xSet.contains(xItem.getId()));
                xCheckBox.addActionListener(xCheckBoxListener);

                m_xCheckBoxToIdMap.put(xCheckBox, xItem.getId());

                m_xListPanel.add(xCheckBox);
            }

            // The boxes are added after the panels are built, so layout and paint are redone to
            // show them.
            m_xContentPanel.revalidate();
            m_xContentPanel.repaint();
        }
    }

    private void onCheckBoxSelectionChanged(ActionEvent xEvent) {
        JCheckBox xEventSource = (JCheckBox)xEvent.getSource();
        Integer id = m_xCheckBoxToIdMap.get(xEventSource);

        if(xEventSource.isSelected()) {
            m_xSet.add(id);
        } else {
            // Removing an id that is not in the set does nothing, so repeated toggles keep the set
            // consistent.
            m_xSet.remove(id);
        }
    }

    /**
     * Disposing without touching m_xSetOrig leaves the caller's set as it was, and m_bOk stays
     * false.
     */
    private void onCancelClick() {
        dispose();
    }

    private void onOkClick() {
        // Clearing and refilling, rather than swapping in m_xSet, keeps the caller's reference
        // pointing at the updated contents.
        m_xSetOrig.clear();
        for(Integer id: m_xSet) {
            m_xSetOrig.add(id);
        }

        m_bOk = true;
        dispose();
    }

    /*! returns true if xSet was modified */
    public static boolean execute(JFrame xOwner, HashSet<Integer> xSet) {
        MonitoringViewSelDialog instance = new MonitoringViewSelDialog(xOwner, xSet);
        instance.setVisible(true);
        return instance.m_bOk;
    }

    /*! returns true if data was modified */
    public static boolean execute(JFrame xOwner, int iUser) {
        HashSet<Integer> xSet = new HashSet<Integer>();

        SqlConnection xSqlConnection = null;

        try {
            xSqlConnection = SqlPool.alloc();
            // The result set is read fully while the connection is still held; the finally block
            // releases the connection both on success and on failure.
            ResultSet xSqlRes = xSqlConnection.query("SELECT MONVIEW FROM MONVIEWUSER WHERE USERID=" + iUser);

            while(xSqlRes.next()) {
                int id = xSqlRes.getInt("MONVIEW");
                xSet.add(id);
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.fatalError(xOwner, Common.getStr("Common.errorAccessingDb"));
            // On a load failure the dialog is never shown and false is returned, so no rows are
            // written.
            return false;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        // Reached only when loading succeeded, so the dialog opens with the complete stored set.
        boolean bModified = execute(xOwner, xSet);
        if(!bModified) {
            return false;
        }

        try {
            xSqlConnection = SqlPool.alloc();

            // Stored rows are replaced, not merged: every row for the user is deleted, then one
            // row is inserted for each chosen id; an empty set leaves the user with no rows.
            xSqlConnection.update("DELETE FROM MONVIEWUSER WHERE USERID=" + iUser);
            for(Integer id: xSet) {
                // The view id is passed as a bound parameter, while the user id is placed in the
                // SQL text.
                xSqlConnection.update("INSERT INTO MONVIEWUSER (MONVIEW,USERID) VALUES (?," + iUser + ")", id);
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.fatalError(xOwner, Common.getStr("Common.errorAccessingDb"));
            return true;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return true;
    }
}
