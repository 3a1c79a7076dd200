/*
 * Shows the cards of the DataHolder singleton in a scrollable single-selection list and passes
 * each settled selection to the entity listeners; since the list model is that shared holder,
 * filtering or reloading there updates this panel with no call from here.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CardsList extends JPanel implements EntityNotifier<DataItem> {

    public CardsList() {
        super();
        initComponents();
    }

    private void initComponents() {
        setLayout(new BorderLayout());

        // list
        list = new JList(DataHolder.get());
        list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores events fired while the selection is still changing, so listeners hear
                // once per settled change; a cleared selection is passed on as null.
                if (e.getValueIsAdjusting())
                    return;
                notifyEntityListeners((DataItem)list.getSelectedValue());
            }
        });
        scrollPane = new JScrollPane(list);
        add(scrollPane, BorderLayout.CENTER);
    }

    public DataItem getSelection() {
        return (DataItem)list.getSelectedValue();
    }

    public void setSelection(DataItem dataItem) {
        if (dataItem == null) {
            list.clearSelection();
            return;
        }
        int itemIndex = DataHolder.get().getItemIndex(dataItem);
        if (itemIndex < 0) {
            list.clearSelection();
            return;
        }
        // The holder's own instance is selected because setSelectedValue matches with equals,
        // which DataItem does not override, so a caller's separate copy with the same id would not
        // be found; a hidden or unknown card clears the selection above instead.
        DataItem item = DataHolder.get().getItem(itemIndex);
        list.setSelectedValue(item, true);
    }

    private JList list;
    private JScrollPane scrollPane;
}
