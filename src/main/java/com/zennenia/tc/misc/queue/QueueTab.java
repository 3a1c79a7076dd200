/*
 * Shows a waiting queue in a tab and mirrors it on a separate always-on-top window placed from
 * configuration. Card reads from desktop readers are handed to the Swing event thread, mapped to
 * an employee and added to or removed from the shared QueueDataHolder singleton. The toolbar
 * buttons remove, invite or un-invite the selected rows, persist status changes with storeInDb,
 * and refresh both tables. Inviting also switches the external window to a list of the invited
 * names for a timed period. Both tables use their own data and column models, and every change
 * ends in updateDataRepresentation so both views are redrawn.
 */
package com.zennenia.tc.misc.queue;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.ParamEditDialog;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.sound.Player;
import com.zennenia.tc.sound.StandartSound;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class QueueTab extends MainWindowTab implements ReaderSubscriber {
    public static String ICON_NAME = "icon-people.png";
    public static String ICON_TEXT = Common.getStr("MiscQueue.Tab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("MiscQueue.Tab.ToolTipText");

    /**
     * Used only for the in-tab table; the external window takes its font size and row height from
     * string resources instead.
     */
    private static final float tableFontSize = 15.59f;
    private static final int tableRowHeight = 20;

    private JTable queueTable;

    private QueueTableColumnModel queueTableColumnModel = new QueueTableColumnModel();
    private QueueTableDataModel queueTableDataModel = new QueueTableDataModel();
    private QueueWindow queueWindow = new QueueWindow();

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    public QueueTab() {
        setLayout(new BorderLayout());

        // The null layout lets the buttons be placed by setBounds: each is 40x40 at x = 10, 60 and
        // 110, which leaves 10 px above and below in the 60 px tall panel.
        JPanel xButtonsPanel = new JPanel(null)   ;
        xButtonsPanel.setPreferredSize(new Dimension(10, 60));
        add(xButtonsPanel, BorderLayout.NORTH);

        JButton xRemoveButton = new JButton(Common.createImageIcon("icon-tab-alarm-remove.gif"));
        xRemoveButton.setBounds(10, 10, 40, 40);
        xButtonsPanel.add(xRemoveButton);
        xRemoveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveItems();
            }
        });
        xRemoveButton.setToolTipText(Common.getStr("MiscQueue.Tab.Tooltips.Remove"));

        JButton xInviteButton = new JButton(Common.createImageIcon("icon-tab-alarm-add.gif"));
        xInviteButton.setBounds(60, 10, 40, 40);
        xButtonsPanel.add(xInviteButton);
        xInviteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onInviteItems();
            }
        });
        xInviteButton.setToolTipText(Common.getStr("MiscQueue.Tab.Tooltips.Invite"));

        FlatSVGIcon cancelIcon = Common.createFlatSVGIcon("icon-small-close.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(cancelIcon, ColorHandler.ForegroundColor.ERROR.getColor());
        JButton xCancelInviteButton = new JButton(cancelIcon.derive(32, 32));
        xCancelInviteButton.setBounds(110, 10, 40, 40);
        xButtonsPanel.add(xCancelInviteButton);
        xCancelInviteButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { onCancelInviteItems(); }
        });
        xCancelInviteButton.setToolTipText(Common.getStr("MiscQueue.Tab.Tooltips.CancelInvite"));

        queueTable = new JTable(queueTableDataModel, queueTableColumnModel);
        queueTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(new JScrollPane(queueTable), BorderLayout.CENTER);

        Font xTableFont = queueTable.getFont().deriveFont(tableFontSize);
        queueTable.setFont(xTableFont);
        queueTable.getTableHeader().setFont(xTableFont.deriveFont(Font.BOLD));
        queueTable.setRowHeight(tableRowHeight);

        queueTableDataModel.fireGlobalUpdate();

        // When parameters are edited, the queue ID is reloaded before the refresh so both tables
        // show the newly configured queue, and the external window is moved to the new bounds.
        ParamEditDialog.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                QueueDataHolder.get().setQueueID(Configuration.get().getValueInt("MISC_QUEUE.queueId"));
                updateDataRepresentation();
                queueWindow.setBounds(
                        Configuration.get().getValueInt("MISC_QUEUE.extMon.x"),
                        Configuration.get().getValueInt("MISC_QUEUE.extMon.y"),
                        Configuration.get().getValueInt("MISC_QUEUE.extMon.w"),
                        Configuration.get().getValueInt("MISC_QUEUE.extMon.h")
                );
            }
        });

        // The reader subscription comes last, after queueTable and queueWindow exist, because
        // card-read handling uses both.
        queueWindow.setVisible(true);
        DesktopReadersManager.get().addSubscriber(this);

    }

    @Override public void onFocusGet() {}

    @Override public void onFocusLost() {}

    @Override public boolean isTabDataModified() { return false; }

    @Override public void discardChanges() {}

    @Override
    public void desktopReaderProcessKey(String key, String uid) {
        // Carries key and uid into invokeLater so the card is handled on the Swing event thread,
        // where the tables and window may be touched.
        class CardReadHandler implements Runnable {
            private String key;
            private String uid;

            public CardReadHandler(String key, String uid) {
                super();
                this.key = key;
                this.uid = uid;
            }

            @Override
            public void run() {
                onCardReadImpl(key, uid);
            }
        }
        SwingUtilities.invokeLater(new CardReadHandler(key, uid));
    }

    @Override
    public void desktopReaderProcessError(ReaderError error) {
        //Do nothing
    }

    /**
     * Only card keys that resolve to an employee ID above zero are handled; others are ignored
     * without feedback.
     */
    public void onCardReadImpl(String sKey, String sUid) {
        SqlConnection xSqlConnection = null;
        byte[] bKey = Common.strToKey(sKey);
        int iEmpId = EmpTools.getEmpIdByKey(bKey);
        if(iEmpId <= 0) {return; }

        QueueDataHolder.QueueDataItem item = QueueDataHolder.get().getElementByEmpId(iEmpId);
        // A second swipe removes an entry only once it is at least 15 s old: added at t and swiped
        // at t+20 s gives 20000 >= 15000 and deletes it, while a swipe at t+5 s falls through to
        // addItem.
        if (item != null && (new Date().getTime() - item.getTime().getTime()) >= (15 * 1000)) {
            QueueDataHolder.get().deleteItem(item.getQueueDataItemID());
            // Row indices shift after a deletion, so both selections are cleared rather than kept.
            queueTable.clearSelection();
            queueWindow.dropSelection();
            updateDataRepresentation();
            return;
        }

        // A false result from addItem ends handling with no selection change or sound.
        if(!QueueDataHolder.get().addItem(iEmpId)) {return; }
        // Selects the last row, index size - 1 (a holder of 4 items selects row 3); the following
        // refresh re-applies this selection.
        queueTable.getSelectionModel().addSelectionInterval(
                QueueDataHolder.get().getHolderSize() - 1,
                QueueDataHolder.get().getHolderSize() - 1);

        updateDataRepresentation();

        try {
            // A playback failure is only logged; the queue has already been updated.
            Player.play(StandartSound.getAll()[1].getURL());
        } catch (Exception e) { Common.logException(e); }
    }

    private void onRemoveItems() {
        // show confirm dialog
        int[] selectedRows = queueTable.getSelectedRows();
        // A confirmation is asked only when the holder reports that the selected rows need one;
        // declining leaves the queue unchanged.
        if (QueueDataHolder.get().checkForAskWhenRemoveItems(selectedRows)) {
            if (!Common.askConfirm(this, Common.getStr("MiscQueue.Tab.AskWhenRemoveItems"))) {
                return;
            }
        }

        QueueDataHolder.get().deleteItems(selectedRows);
        queueTable.clearSelection();
        queueWindow.dropSelection();
        updateDataRepresentation();
    }

    /**
     * Marks the selected rows INVITED, saves them, plays a sound and shows their names on the
     * external window; with no selection nothing happens.
     */
    private void onInviteItems() {
        int[] selectedRows = queueTable.getSelectedRows();

        if (selectedRows.length < 1) { return; }

        // Rows are turned into item IDs before the optional deletion of invited items, so the
        // later lookups do not depend on row positions that the deletion can change; IDs no longer
        // found are skipped.
        Vector<Integer> selectedItemsIDs = new Vector<>();
        for (int iSelectedRow : selectedRows) {
            QueueDataHolder.QueueDataItem xItem = QueueDataHolder.get().getItem(iSelectedRow);

            if (xItem == null) { continue; }

            selectedItemsIDs.add(xItem.getQueueDataItemID());
        }

        // Declining the question only skips deleting invited items; the new invitations still go
        // ahead.
        if (QueueDataHolder.get().checkForAskToRemoveItems(selectedRows)) {
            if (Common.askConfirm(this, Common.getStr("MiscQueue.Tab.AskForRemoveItems"))) {
                QueueDataHolder.get().deleteInvitedItems();
            }
        }

        Vector<String> names = new Vector<>();
        for (int iID : selectedItemsIDs) {
            QueueDataHolder.QueueDataItem xItem = QueueDataHolder.get().getElementById(iID);
            if (xItem == null) { continue; }

            xItem.setStatus(QueueDataHolder.QueueItemStatus.INVITED);
            names.add(xItem.toString());
        }
        QueueDataHolder.get().storeInDb();
        queueWindow.showInvitedNames(names);
        updateDataRepresentation();

        try {
            // Uses a different sound entry from the one played for a card read.
            Player.play(StandartSound.getAll()[3].getURL());
        } catch (Exception e) { Common.logException(e); }
    }

    /**
     * Puts selected rows back to WAITING and saves; storeInDb is called even when nothing is
     * selected.
     */
    private void onCancelInviteItems() {
        int[] selectedRows = queueTable.getSelectedRows();

        for (int iSelectedRow : selectedRows) {
            QueueDataHolder.QueueDataItem xItem = QueueDataHolder.get().getItem(iSelectedRow);

            if (xItem == null) { continue; }

            xItem.setStatus(QueueDataHolder.QueueItemStatus.WAITING);
        }
        QueueDataHolder.get().storeInDb();
        updateDataRepresentation();
    }

    /**
     * The global update can drop the table's selection, so the selected row positions are saved
     * and re-applied afterwards; they are positions, not IDs, so they are only right when the row
     * order is unchanged.
     */
    private void updateDataRepresentation() {
        int[] selectedRows = queueTable.getSelectedRows();
        queueTableDataModel.fireGlobalUpdate();
        for (int iSelectedRow : selectedRows) {
            queueTable.getSelectionModel().addSelectionInterval(iSelectedRow, iSelectedRow);
        }
        queueWindow.updateDataRepresentation();
    }

    /**
     * Ownerless, undecorated, always-on-top window meant for an external monitor, showing either
     * the queue table or, for a timed period, the list of invited names.
     */
    private class QueueWindow extends Window {
        private JTable queueTableExt;
        private QueueTableDataModel queueTableDataModelExt = new QueueTableDataModel();
        private QueueTableColumnModel queueTableColumnModelExt = new QueueTableColumnModel();

        private Font tableFont;

        private JScrollPane tablePane = new JScrollPane();
        private JScrollPane namesPane = new JScrollPane();

        /**
         * Acts as a one-shot: it stops itself before hiding the names; its 10 s delay is replaced
         * in showInvitedNames before each start.
         */
        private Timer timer = new Timer(10 * 1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                timer.stop();
                queueWindow.hideInvitedNames();
            }
        });

        private QueueWindow() {
            super(null);

            setLayout(new BorderLayout());

            setBounds(
                    Configuration.get().getValueInt("MISC_QUEUE.extMon.x"),
                    Configuration.get().getValueInt("MISC_QUEUE.extMon.y"),
                    Configuration.get().getValueInt("MISC_QUEUE.extMon.w"),
                    Configuration.get().getValueInt("MISC_QUEUE.extMon.h")
            );

            setAlwaysOnTop(true);

            queueTableExt = new JTable(queueTableDataModelExt, queueTableColumnModelExt);
            queueTableExt.setRowSelectionAllowed(false);
            add(tablePane = new JScrollPane(queueTableExt), BorderLayout.CENTER);

            // Font size and row height are parsed from string resources, so a non-numeric value
            // throws NumberFormatException while the window is built.
            tableFont = queueTableExt.getFont().deriveFont(
                    Float.parseFloat(
                            Common.getStr("MiscQueue.Tab.TableFontSize")));
            queueTableExt.setFont(tableFont);
            queueTableExt.getTableHeader().setFont(tableFont.deriveFont(Font.BOLD));
            queueTableExt.setRowHeight(Integer.parseInt(Common.getStr("MiscQueue.Tab.TableRowHeight")));

            setBackground(tablePane.getBackground());

            JLabel xPromptLabel = new JLabel(Common.getStr("MiscQueue.Tab.Prompt"));
            // The prompt strip is twice the row height tall, e.g. a row height of 30 gives 60 px.
            xPromptLabel.setPreferredSize(new Dimension(10, Integer.parseInt(Common.getStr("MiscQueue.Tab.TableRowHeight")) * 2));
            add(xPromptLabel, BorderLayout.SOUTH);
            xPromptLabel.setHorizontalAlignment(SwingConstants.CENTER);
            xPromptLabel.setFont(tableFont.deriveFont(40.0f));

            queueTableDataModelExt.fireGlobalUpdate();
        }

        /**
         * While the timer runs, names from a further invite are not shown; the current list stays
         * until the timer fires.
         */
        private void showInvitedNames(Vector<String> names) {
            if (timer.isRunning()) { return; }

            int timeout = Globals.get().getInt("MISC_QUEUE_INVAUTOHIDE");
            // A missing or non-positive timeout falls back to 10 s, e.g. 0 becomes a delay of
            // 10000 ms.
            if (timeout < 1) { timeout = 10; }
            timer.setDelay(timeout * 1000);
            timer.start();

            JPanel xListPanel = new JPanel();
            xListPanel.setLayout(new BoxLayout(xListPanel, BoxLayout.Y_AXIS));

            // Swaps the table pane out for a new names pane in the CENTER slot; hideInvitedNames
            // swaps them back.
            remove(tablePane);
            add(namesPane = new JScrollPane(xListPanel), BorderLayout.CENTER);

            HashMap<TextAttribute, Integer> xTextAttributes = new HashMap<>();
            xTextAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            JLabel xInvited = new JLabel(Common.getStr("MiscQueue.Tab.Invited"));
            // The heading uses double the table font size and is underlined; the names below use
            // the same doubled size without underline.
            xInvited.setFont(tableFont.deriveFont(tableFont.getSize2D() * 2).deriveFont(xTextAttributes));
            xInvited.setPreferredSize(new Dimension(10, Integer.parseInt(Common.getStr("MiscQueue.Tab.TableRowHeight")) * 2));
            xListPanel.add(xInvited);
            xInvited.setAlignmentX(Component.CENTER_ALIGNMENT);

            for (String sName : names) {
                JLabel xName = new JLabel(sName);
                xName.setFont(tableFont.deriveFont(tableFont.getSize2D() * 2));
                xName.setPreferredSize(new Dimension(10, Integer.parseInt(Common.getStr("MiscQueue.Tab.TableRowHeight")) * 2));
                xListPanel.add(xName);
                xName.setAlignmentX(Component.CENTER_ALIGNMENT);
            }

            xListPanel.setSize(xListPanel.getPreferredSize().width, xListPanel.getPreferredSize().height);

            repaint();
            revalidate();
            validate();
            updateUI();
        }

        private void hideInvitedNames() {
            // The swap back is posted to the event thread, which rebuilds the layout after the
            // names pane is removed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    remove(namesPane);
                    add(tablePane, BorderLayout.CENTER);

                    repaint();
                    revalidate();
                    validate();
                    updateUI();
                }
            });
        }

        /**
         * Applies the same save-and-restore of selected rows as the tab's own refresh.
         */
        private void updateDataRepresentation() {
            int[] selectedRows = queueTableExt.getSelectedRows();
            queueTableDataModelExt.fireGlobalUpdate();
            for (int iSelectedRow : selectedRows) {
                queueTableExt.getSelectionModel().addSelectionInterval(iSelectedRow, iSelectedRow);
            }
        }

        /**
         * Called with queueTable.clearSelection when rows are deleted, because row positions
         * shift.
         */
        private void dropSelection() { queueTableExt.clearSelection(); }
    }

}
