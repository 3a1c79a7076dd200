/*
 * Shows the sound list in a single-selection JList and lets a ListPanelCallback veto selection
 * changes, additions and removals. The panel keeps its own committed index, mSelectedIndex, apart
 * from the list's selection. A new selection is compared against it, confirmed through the
 * callback, and then either committed and reported through onSelectionChanged or undone by
 * reselecting the old row. Adding picks a wav, aiff or au file, hands it to the model and selects
 * the new row; removing reports an empty selection before deleting the row. With no callback set,
 * every action counts as confirmed.
 */
package com.zennenia.tc.param.ind.ui.sounds;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.models.SoundsListModel;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.ui.ListPanelCallback;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SoundsListPanel extends JPanel {
    public SoundsListPanel()
    {
        super(new BorderLayout());

        mSoundsList = new JList<>();
        mSoundsList.setModel(mSoundsListModel);
        mSoundsList.setCellRenderer(new SoundsCellRenderer());
        mSoundsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mSoundsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events sent while the selection is still being adjusted.
                if (e.getValueIsAdjusting())
                    return;
                IndicationSound selectedSound = mSoundsList.getSelectedValue();
                // Remove is offered only for a selected sound that isn't read-only; this runs
                // before the early return, so it also updates on reverts.
                mRemoveButton.setEnabled(selectedSound != null && !selectedSound.isIsReadonly());
                // Also ends the nested event fired by the revert below and by onAddClicked, since
                // the list then already matches mSelectedIndex, so neither asks the callback
                // again.
                if (mSelectedIndex == mSoundsList.getSelectedIndex())
                    return;
                boolean confirmed = mCallback == null || mCallback.confirmSelectionChange(mSelectedIndex,
                        mSoundsList.getSelectedIndex());
                if (!confirmed)
                {
                    // Rejected: the old row is reselected, and the selection event this fires
                    // stops at the equality check above.
                    mSoundsList.setSelectedIndex(mSelectedIndex);
                    return;
                }
                mSelectedIndex = mSoundsList.getSelectedIndex();
                if (mCallback != null)
                    mCallback.onSelectionChanged();
            }
        });

        // Starts at -1, since the new list has nothing selected.
        mSelectedIndex = mSoundsList.getSelectedIndex();
        mAddButton = new ToolButton("add-item");
        mAddButton.addActionListener(ae -> onAddClicked());
        mAddButton.setPreferredSize(new Dimension(30, 30));
        mAddButton.setEnabled(true);
        mRemoveButton = new ToolButton("del-item");
        mRemoveButton.addActionListener(ae -> onRemoveClicked());
        mRemoveButton.setPreferredSize(new Dimension(30, 30));
        mRemoveButton.setEnabled(false);

        JPanel listEditorPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        listEditorPanel.add(mAddButton);
        listEditorPanel.add(mRemoveButton);

        JScrollPane listPane = new JScrollPane(mSoundsList);
        // Sets the scroll pane's preferred width to 200; the height is taken from the list's
        // current size.
        listPane.setPreferredSize(new Dimension(200, mSoundsList.getHeight()));

        add(listEditorPanel, BorderLayout.NORTH);
        add(listPane, BorderLayout.CENTER);
    }

    public void setListPanelCallback(ListPanelCallback callback)
    {
        mCallback = callback;
    }

    public int getSelectedIndex() { return mSelectedIndex; }

    public IndicationSound getSelectedItem()
    {
        return mSoundsList.getSelectedValue();
    }

    private void onAddClicked()
    {
        KeepPathFileChooser chooser = new KeepPathFileChooser("IndEditTab.OpenSound.LastDir");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileNameExtensionFilter(Common.getStr("IndEditTab.SoundsTab.SoundNameExtensionFilter"),
                new String[]{"wav", "aiff", "au"}));

        // Confirmation is asked before the dialog opens, so a veto skips choosing a file.
        boolean confirmed = mCallback == null || mCallback.confirmAdd();
        if (confirmed) {
            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                int assignedIndex = mSoundsListModel.addSound(file);
                // The model returns -1 when the file can't be added; an info message is shown and
                // the selection is left alone.
                if (assignedIndex == -1)
                    Common.info(this, Common.getStr("IndEditTab.SoundsTab.OpenIssue"));
                else
                {
                    // The committed index is set before the row is selected, so the listener sees
                    // no change and doesn't ask for confirmation; the callback is told directly
                    // instead.
                    mSelectedIndex = assignedIndex;
                    mSoundsList.setSelectedIndex(mSelectedIndex);
                    if (mCallback != null)
                        mCallback.onSelectionChanged();
                }
            }
        }
    }

    private void onRemoveClicked()
    {
        boolean confirmed = mCallback == null || mCallback.confirmRemove(mSelectedIndex);
        if (confirmed)
        {
            // The selection is cleared and reported before the row leaves the model, so the
            // callback sees no selection while the old item is still present.
            int index = mSelectedIndex;
            mSelectedIndex = -1;
            if (mCallback != null)
                mCallback.onSelectionChanged();
            mSoundsListModel.remove(index);
        }
    }

    private class SoundsCellRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Sounds are shown by name; any other value falls back to toString.
            if (value instanceof IndicationSound)
                setText(((IndicationSound)value).getName());
            else
                setText(value.toString());
            return this;
        }
    }

    private JList<IndicationSound> mSoundsList;
    private SoundsListModel mSoundsListModel = new SoundsListModel();
    private ToolButton mAddButton;
    private ToolButton mRemoveButton;
    private int mSelectedIndex;
    private ListPanelCallback mCallback;
}
