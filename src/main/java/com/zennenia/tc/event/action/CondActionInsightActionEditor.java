/*
 * Swing panel that edits a CondActionInsightAction by choosing a video server and then one of its
 * tasks. Picking a server in the VChannelSelector notifies listeners and reloads the task list.
 * The list is fetched through VITasksManager.requestUpdate, whose callback fills the combo box and
 * then either keeps the action's current task or adopts the combo's selection. Only
 * PANASONIC_INSIGHT servers give a task list; any other choice hides the task row and clears the
 * action's task. The combo's own listener is detached while code changes its items, so only user
 * choices go straight into the action.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.PanasonicInsight.VITasksManager;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;

public class CondActionInsightActionEditor extends CondActionEditor<CondActionInsightAction> {
    private VChannelSelector vIServerSelectorForTask;
    private JLabel vITaskLabel;
    private FilterableComboBox viTaskCombo;
    private ActionListener vITaskComboActionListener;
    private Notifier.Callback vIServerSelectorForTaskActionListener;
    /**
     * Counts refreshes; each task request captures its number, and its callback exits if a newer
     * refresh has started. For example, choosing server A starts request 1 and server B starts
     * request 2, so A's late reply, carrying 1, is ignored.
     */
    private int vITaskRequestId;

    public CondActionInsightActionEditor() {
        super();

        JLabel xViServerLabel = new JLabel(Common.getStr("ActionEditor.VideoInsight.ViServer"));
        xViServerLabel.setBounds(0, 10, 100, 20);
        add(xViServerLabel);

        // Restricts the server selector to the not-selected entry and Insight servers.
        Vector<CCTVServer.CCTVServerType> videoSystemTypes = new Vector<>();
        videoSystemTypes.add(CCTVServer.CCTVServerType.NOT_SELECTED);
        videoSystemTypes.add(CCTVServer.CCTVServerType.PANASONIC_INSIGHT);

        vIServerSelectorForTaskActionListener = () -> {
            notifyListeners();
            updateTasksForVIServer();
        };

        vIServerSelectorForTask = new VChannelSelector();
        vIServerSelectorForTask.setBounds(100, 5, 300, 25);
        vIServerSelectorForTask.setEnabledTypes(videoSystemTypes);
        vIServerSelectorForTask.setShowServersOnly(true);
        vIServerSelectorForTask.setShowLpr(false);
        add(vIServerSelectorForTask);

        vITaskLabel = new JLabel(Common.getStr("ActionEditor.VideoInsight.Task"));
        vITaskLabel.setBounds(0, 35, 100, 20);
        add(vITaskLabel);

        // Writes a task the user picks straight into the action; this listener is removed whenever
        // code fills or clears the combo.
        vITaskComboActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                VITasksManager.VITask xSelectedVITask = (VITasksManager.VITask) viTaskCombo.getSelectedItem();
                data.setVITask(xSelectedVITask);
                notifyListeners();
            }
        };
        viTaskCombo = new FilterableComboBox();
        viTaskCombo.setBounds(100, 35, 300, 20);
        add(viTaskCombo);

        setSize(490, 80);
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Detached so that selecting the stored server in code neither notifies listeners nor
        // starts a refresh of its own.
        vIServerSelectorForTask.removeNotifierListener(vIServerSelectorForTaskActionListener);

        if (this.data != null) {
            if (this.data.getVITask() != null) {
                vIServerSelectorForTask.setSelectedServer(this.data.getVITask().getVIServerID());
            }

            // Puts the stored task into the combo and selects it, so the refresh below reads it as
            // the task to keep.
            selectVITask(this.data.getVITask());
        }

        vIServerSelectorForTask.addNotifierListener(vIServerSelectorForTaskActionListener);

        // Reloads tasks for the selected server; with no Insight server, the task row is hidden
        // and, if there is data, its task is cleared.
        updateTasksForVIServer();
    }

    private void updateTasksForVIServer() {
        // The current selection is read before the combo is emptied, because it is the task this
        // refresh tries to keep.
        VITasksManager.VITask selectedVITask = (VITasksManager.VITask) viTaskCombo.getSelectedItem();
        viTaskCombo.removeActionListener(vITaskComboActionListener);
        viTaskCombo.removeAllItems();

        CCTVServer xSelectedCctvServer = vIServerSelectorForTask.getSelectedCctvServer();
        VITasksManager xVITaskManager = null;
        // The callback compares against this snapshot, so only the latest refresh touches the
        // combo.
        final int requestId = ++vITaskRequestId;
        if (xSelectedCctvServer != null) {
            // The kept task is added back at once only if it belongs to the selected Insight
            // server, so it stays visible while the list loads.
            if (selectedVITask != null) {
                if (CCTVServer.CCTVServerType.PANASONIC_INSIGHT.equals(xSelectedCctvServer.getServerType())) {
                    if (selectedVITask.getVIServerID() == xSelectedCctvServer.getId()) {
                        viTaskCombo.addItem(selectedVITask);
                        viTaskCombo.setSelectedItem(selectedVITask);
                    }
                }
            }

            if (CCTVServer.CCTVServerType.PANASONIC_INSIGHT.equals(xSelectedCctvServer.getServerType())) {
                xVITaskManager = VITasksManager.get(xSelectedCctvServer);
            }
        }

        if (xVITaskManager != null) {
            vITaskLabel.setVisible(true);
            viTaskCombo.setVisible(true);
            xVITaskManager.requestUpdate(xVITasks -> {
                if (requestId != vITaskRequestId) {
                    return;
                }
                // The kept task is already in the combo, so its equal in the fetched list is
                // skipped to avoid a duplicate entry.
                for (VITasksManager.VITask task : xVITasks) {
                    if (selectedVITask != null &&
                            selectedVITask.equals(task)) {
                        continue;
                    }
                    viTaskCombo.addItem(task);
                }

                // Repeats the earlier test: if the kept task belongs to this server it is
                // reselected; otherwise the action takes whatever the combo now selects, possibly
                // null, and listeners are told.
                if (selectedVITask != null && xSelectedCctvServer != null
                        && CCTVServer.CCTVServerType.PANASONIC_INSIGHT.equals(xSelectedCctvServer.getServerType())
                        && selectedVITask.getVIServerID() == xSelectedCctvServer.getId()) {
                    viTaskCombo.setSelectedItem(selectedVITask);
                }
                else {
                    data.setVITask((VITasksManager.VITask) viTaskCombo.getSelectedItem());
                    notifyListeners();
                }

                // The listener is reattached only here, after the combo has its final items, so
                // the adds above did not write into the action; a stale callback returns before
                // reaching this line.
                viTaskCombo.addActionListener(vITaskComboActionListener);
            });
        } else {
            // No Insight server is selected: the row is hidden and the action's task cleared, with
            // no notifyListeners call in this branch.
            viTaskCombo.removeAllItems();
            if (data != null) {
                data.setVITask(null);
            }
            vITaskLabel.setVisible(false);
            viTaskCombo.setVisible(false);

            viTaskCombo.addActionListener(vITaskComboActionListener);
        }
    }

    /**
     * Selects the given task if an equal one is already in the combo, otherwise appends it and
     * selects it; the combo listener stays off throughout, so the action is not rewritten.
     */
    private void selectVITask(VITasksManager.VITask xSelectedVITask) {
        viTaskCombo.removeActionListener(vITaskComboActionListener);
        for (int i = 0; i < viTaskCombo.getItemCount(); ++i) {
            VITasksManager.VITask task = (VITasksManager.VITask)viTaskCombo.getItemAt(i);
            if (task.equals(xSelectedVITask)) {
                viTaskCombo.setSelectedItem(task);
                viTaskCombo.addActionListener(vITaskComboActionListener);
                return;
            }
        }

        viTaskCombo.addItem(xSelectedVITask);
        viTaskCombo.setSelectedItem(xSelectedVITask);
        viTaskCombo.addActionListener(vITaskComboActionListener);
    }
}
