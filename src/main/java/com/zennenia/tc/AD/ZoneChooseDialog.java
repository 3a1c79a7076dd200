/*
 * Lets the user pick one zone from a list, returning it from execute, or null when nothing is
 * chosen. The zones live in m_xData, which the inner list model reads directly, so each change to
 * that vector is followed by fireGlobalUpdate to refresh the JList. Callers fill the list with
 * fillWithAll, may prune it with the remove methods, then call execute. The OK button and a double
 * click store the chosen zone in m_xResult, cancel leaves it null, and all three dispose the
 * dialog.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.server.ZoneDataHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class ZoneChooseDialog extends TCDialog {

    /**
     * Live view over m_xData with no copy of its own, so it only learns of changes through
     * fireGlobalUpdate.
     */
    public class MyListModel extends AbstractListModel<Zone> {

        @Override
        public int getSize() {
            return m_xData.size();
        }

        @Override
        public Zone getElementAt(int index) {
            return m_xData.get(index);
        }

        public void fireGlobalUpdate() {
            fireContentsChanged(this, 0, getSize() - 1);
        }
    }

    private Vector<Zone> m_xData = new Vector<Zone>();
    private MyListModel m_xListModel;
    private JList<Zone> m_xList;
    /**
     * Outcome of the last execute; null means cancel, a window close, or OK with no row selected.
     */
    private Zone m_xResult = null;

    public ZoneChooseDialog(JFrame owner) {
        super(owner, Common.getStr( "EmpADEditorSelectDialog.Title" ));
        initComponents();
    }

    private void initComponents() {
        setSize(520, 405);
        center();
        // With a null layout, the scroll pane and buttons are placed only by the absolute bounds
        // set below.
        setLayout(null);

        m_xListModel = new MyListModel();
        m_xList = new JList<Zone>(m_xListModel);
        m_xList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // On an empty list locationToIndex gives -1, which the bounds check in
                    // onDoubleClickOnListItem rejects.
                    int index = m_xList.locationToIndex(e.getPoint());
                    onDoubleClickOnListItem(index);
                }
            }
        });
        JScrollPane xDevScroll = new JScrollPane(m_xList);
        xDevScroll.setBounds(8, 15, 495, 300);
        add(xDevScroll);

        JButton xOkButton = new JButton(Common.getStr( "Common.ok" ));
        xOkButton.setBounds(290, 330, 100, 30);
        add(xOkButton);
        xOkButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent xEvent) {
                onOkClick();
            }
        });
        JButton xCancelButton = new JButton(Common.getStr( "Common.cancel" ));
        xCancelButton.setBounds(400, 330, 100, 30);
        add(xCancelButton);
        xCancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent xEvent) {
                onCancelClick();
            }
        });
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(xOkButton);
    }

    public Zone execute() {
        // Reset so a zone chosen in an earlier showing is never returned again.
        m_xResult = null;
        setVisible(true);
        return m_xResult;
    }

    private void onDoubleClickOnListItem(int rowIdx) {
        if (rowIdx < 0 || rowIdx >= m_xData.size()) return;
        m_xResult = m_xData.get(rowIdx);
        dispose();
    }

    private void onOkClick() {
        // getSelectedValue gives null when no row is selected, so OK then returns the same result
        // as cancel.
        m_xResult = m_xList.getSelectedValue();
        dispose();
    }

    private void onCancelClick() {
        dispose();
    }

    public void fillWithAll() {
        // Cleared first so repeated calls replace the list rather than append to it.
        m_xData.clear();
        ZoneDataHolder dh = new ZoneDataHolder();
        dh.updateFromDb();
        for (int i = 0; i < dh.getCount(); i++) {
            m_xData.add(dh.getItem(i));
        }
        m_xListModel.fireGlobalUpdate();
    }

    public void remove(Zone z) {
        if (m_xData.remove(z)) {
            m_xListModel.fireGlobalUpdate();
        }
    }

    @Override
    public void remove(int zoneid) {
        boolean modified = false;
        // Walks backward so removing index i does not shift entries not yet checked; every zone
        // with the id is removed, and listeners are notified once at the end.
        for (int i = m_xData.size()-1; i >= 0; i--) {
            if (m_xData.get(i).id == zoneid) {
                m_xData.remove(i);
                modified = true;
            }
        }
        if (modified) {
            m_xListModel.fireGlobalUpdate();
        }
    }

    public int getCount() {
        return m_xData.size();
    }
}
