/*
 * Shows a single-selection list of indication actions from an ActionsListModel, with add, remove
 * and copy buttons above it, and reports selection changes to an optional ListPanelCallback. The
 * callback can refuse a user selection change, an add or copy, and a removal; with no callback
 * set, every change is accepted. mSelectedIndex holds the last accepted selection and is what
 * other code reads, while the JList's own selection may briefly differ during a refusal. The
 * button handlers update mSelectedIndex before touching the list, so the selection listener sees
 * no change and does not ask the callback again.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.models.ActionsListModel;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.ui.ListPanelCallback;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ActionsListPanel extends JPanel {

    private JList<IndicationAction> mActionsList;
    private ActionsListModel mActionsListModel = new ActionsListModel();
    private ToolButton mAddButton;
    private ToolButton mRemoveButton;
    private ToolButton mCopyButton;
    /**
     * Last selection index accepted by the callback, or -1 when none; comparing it with the list's
     * index tells a user change apart from one made by this class.
     */
    private int mSelectedIndex;
    private ListPanelCallback mCallback;

    ActionsListPanel() {
        super(new BorderLayout());

        mActionsList = new JList<>();
        mActionsList.setModel(mActionsListModel);
        mActionsList.setCellRenderer(new ActionCellRenderer());
        mActionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mActionsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while the user is still dragging the selection, so the
                // callback sees only the settled index.
                if (e.getValueIsAdjusting()) return;

                IndicationAction selectedAction = mActionsList.getSelectedValue();

                // Remove needs a selected action that is not read-only; copy needs only a
                // selection, so read-only actions can still be copied.
                mRemoveButton.setEnabled(mActionsList.getSelectedIndex() != -1
                        && selectedAction != null && !selectedAction.isReadOnly());
                mCopyButton.setEnabled(mActionsList.getSelectedIndex() != -1);

                // Equal indexes mean this class made the change, either by the revert below or by
                // a button handler that set mSelectedIndex first; returning here stops the
                // callback from being asked twice.
                if (mSelectedIndex == mActionsList.getSelectedIndex()) return;

                boolean confirmed = mCallback == null || mCallback
                        .confirmSelectionChange(mSelectedIndex, mActionsList.getSelectedIndex());

                if (!confirmed) {
                    // Restores the previous selection; the listener fires again but returns at the
                    // equality check above. For example, with mSelectedIndex 2, the user clicks 4,
                    // the callback refuses, and the list goes back to 2.
                    mActionsList.setSelectedIndex(mSelectedIndex);
                    return;
                }

                mSelectedIndex = mActionsList.getSelectedIndex();

                if (mCallback != null) mCallback.onSelectionChanged();
            }
        });
        // -1 here, since the new list has no selection yet.
        mSelectedIndex = mActionsList.getSelectedIndex();

        mAddButton = new ToolButton("add-item");
        mAddButton.addActionListener(ae -> onAddClicked());
        mAddButton.setPreferredSize(new Dimension(30, 30));
        mAddButton.setEnabled(true);
        mRemoveButton = new ToolButton("del-item");
        mRemoveButton.addActionListener(ae -> onRemoveClicked());
        mRemoveButton.setPreferredSize(new Dimension(30, 30));
        mRemoveButton.setEnabled(false);
        mCopyButton = new ToolButton("copy");
        mCopyButton.addActionListener(ae -> onCopyClicked());
        mCopyButton.setPreferredSize(new Dimension(30, 30));
        mCopyButton.setEnabled(false);
        mCopyButton.setToolTipText(Common.getStr("Edit.Copy"));

        JPanel listEditorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        listEditorPanel.add(mAddButton);
        listEditorPanel.add(mRemoveButton);
        listEditorPanel.add(mCopyButton);

        JScrollPane listPane = new JScrollPane(mActionsList);
        listPane.setPreferredSize(new Dimension(200, mActionsList.getHeight()));
        add(listEditorPanel, BorderLayout.NORTH);
        add(listPane, BorderLayout.CENTER);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // DATA CONTENT
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    public void setListPanelCallback(ListPanelCallback callback) {
        mCallback = callback;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Reads through mSelectedIndex, not the JList, so it returns the last accepted item, or null
     * when nothing is selected.
     */
    public IndicationAction getSelectedItem() {
        return mSelectedIndex < 0 ? null : mActionsListModel.getElementAt(mSelectedIndex);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // BUTTONS EVENTS
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    private void onAddClicked() {
        // addAction returns the new item's index; mSelectedIndex is set and the callback notified
        // before the list selection moves, so the resulting selection event matches and skips
        // confirmSelectionChange.
        boolean confirmed = mCallback == null || mCallback.confirmAdd();
        if (confirmed) {
            mSelectedIndex = mActionsListModel.addAction();
            if (mCallback != null) mCallback.onSelectionChanged();
            mActionsList.setSelectedIndex(mSelectedIndex);
        }
    }

    private void onRemoveClicked() {
        boolean confirmed = mCallback == null || mCallback.confirmRemove(mSelectedIndex);
        if (confirmed) {
            // mSelectedIndex is cleared before the item is removed, so onSelectionChanged sees no
            // selection, and any selection event the removal causes finds -1 already stored and
            // asks nothing.
            int index = mSelectedIndex;
            mSelectedIndex = -1;
            if (mCallback != null) mCallback.onSelectionChanged();
            mActionsListModel.remove(index);
        }
    }

    private void onCopyClicked() {
        // Copy is confirmed through confirmAdd, as add is; copyAction returns the index of the new
        // copy, which then becomes the selection the same way as in onAddClicked.
        boolean confirmed = mCallback == null || mCallback.confirmAdd();
        if (confirmed) {
            mSelectedIndex = mActionsListModel.copyAction(mSelectedIndex);
            if (mCallback != null) mCallback.onSelectionChanged();
            mActionsList.setSelectedIndex(mSelectedIndex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CELL RENDERER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    private class ActionCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets colours and border for the selected and focused state; only
            // the text is replaced afterwards, showing an action's name instead of its toString.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof IndicationAction) {
                setText(((IndicationAction) value).getName());
            } else {
                setText(value.toString());
            }
            return this;
        }
    }

}
