/*
 * Shows the indication actions in a single-selection list, with add, remove and copy buttons above
 * it, and reports selection changes to an optional ListPanelCallback. The panel keeps its own
 * committed index, mSelectedIndex, separate from the JList's live selection. A change the user
 * makes is committed only after the callback's confirmSelectionChange accepts it. The button
 * handlers set the committed index before they move the list selection, so the listener sees no
 * difference and does not ask again. When repository data changes, the selection is cleared.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.models.SigurActionsListModel;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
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

public class SigurActionsListPanel extends JPanel implements Repository.OnDataChangeListener {
    private JList<IndicationAction> mActionsList;
    private SigurActionsListModel mActionsListModel = new SigurActionsListModel();
    private ToolButton mAddButton, mRemoveButton, mCopyButton;
    /**
     * Committed selection, where -1 means none; it can lag behind the JList while the callback is
     * deciding, so callers read this rather than the list.
     */
    private int mSelectedIndex;
    private ListPanelCallback mCallback;

    public SigurActionsListPanel() {
        super(new BorderLayout());

        mActionsList = new JList<>();
        mActionsList.setModel(mActionsListModel);
        mActionsList.setCellRenderer(new ActionCellRenderer());
        mActionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mActionsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events such as mouse drags, so only the final selection is
                // handled.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                IndicationAction action = mActionsList.getSelectedValue();
                // Read-only actions can be copied but not removed.
                mRemoveButton.setEnabled(mActionsList.getSelectedIndex() != -1 && action != null && !action.isReadOnly());
                mCopyButton.setEnabled(mActionsList.getSelectedIndex() != -1);

                // Equal when the change was made by this class itself (add, copy, remove, or the
                // rollback below), so the callback is not asked twice.
                if (mSelectedIndex == mActionsList.getSelectedIndex()) {
                    return;
                }

                boolean accept = mCallback == null || mCallback.confirmSelectionChange(mSelectedIndex, mActionsList.getSelectedIndex());
                if (!accept) {
                    // Restores the committed row; the event this fires hits the equality check
                    // above and returns, so there is no recursion.
                    mActionsList.setSelectedIndex(mSelectedIndex);
                    return;
                }

                mSelectedIndex = mActionsList.getSelectedIndex();
                if (mCallback != null) {
                    mCallback.onSelectionChanged();
                }
            }
        });
        // Starts at -1 because the new list has no selection.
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
        // Width is fixed at 200 pixels; the height is read from the list at construction time.
        listPane.setPreferredSize(new Dimension(200, mActionsList.getHeight()));

        this.add(listEditorPanel, BorderLayout.NORTH);
        this.add(listPane, BorderLayout.CENTER);

        // Registers for data changes so that onDataChanged can drop the selection.
        IndContext.addSoundsDataListener(this);
    }

    public void setListPanelCallback(ListPanelCallback callback) {
        this.mCallback = callback;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public IndicationAction getSelectedItem() {
        // Reads the committed index, so inside confirmSelectionChange or confirmRemove it still
        // returns the previously selected action.
        return mSelectedIndex < 0 ? null : mActionsListModel.getElementAt(mSelectedIndex);
    }

    private void onAddClicked() {
        boolean ok = (mCallback == null || mCallback.confirmAdd());
        if (ok) {
            // addAction returns the new row's index; committing it first makes the following
            // setSelectedIndex an equal-index event that the listener skips.
            mSelectedIndex = mActionsListModel.addAction();
            if (mCallback != null) {
                mCallback.onSelectionChanged();
            }
            mActionsList.setSelectedIndex(mSelectedIndex);
        }
    }

    private void onRemoveClicked() {
        boolean ok = (mCallback == null || mCallback.confirmRemove(mSelectedIndex));
        if (ok) {
            int index = mSelectedIndex;
            // Cleared before notifying so the callback's getSelectedItem returns null, and so the
            // selection event raised by the removal matches the committed -1 once the list shows
            // no selection.
            mSelectedIndex = -1;
            if (mCallback != null) {
                mCallback.onSelectionChanged();
            }
            mActionsListModel.remove(index);
        }
    }

    private void onCopyClicked() {
        // Copy uses the same confirmation as add.
        boolean ok = (mCallback == null || mCallback.confirmAdd());
        if (ok) {
            // The returned index of the new copy becomes the committed selection.
            mSelectedIndex = mActionsListModel.copyAction(mSelectedIndex);
            if (mCallback != null) {
                mCallback.onSelectionChanged();
            }
            mActionsList.setSelectedIndex(mSelectedIndex);
        }
    }

    @Override
    public void onDataChanged() {
        // Goes through the normal listener path: the callback is asked with newIndex -1 and, if it
        // accepts, is told the selection changed.
        mActionsList.clearSelection();
    }

    private class ActionCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Shows the action's name; any other value falls back to toString.
            if (value instanceof IndicationAction) {
                setText(((IndicationAction) value).getName());
            } else {
                setText(value.toString());
            }

            return this;
        }
    }
}
