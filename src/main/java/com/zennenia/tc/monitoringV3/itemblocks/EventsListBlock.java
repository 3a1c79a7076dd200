/*
 * Shows incoming events in an EventTable and reacts to the event the user selects. Every received
 * event is appended to the table. Clicks, finished selection changes and the end of an operation
 * all route into onEventTableSelectionChanged. That method starts or ends the shared operation
 * panel for the selected event and passes the selection on to listeners.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventTable;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.tools.SelfClosedList;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EventsListBlock extends MonItemBlock {

    private EventTable xEventTable;

    @Override
    protected void init() {
        xEventTable = new EventTable(this.item.getTPFormat());
        xEventTable.setFontSize(this.item.getFontSize());
        add(xEventTable, BorderLayout.CENTER);

        // Mouse release also runs the handler, so clicking an already selected row still re-runs
        // it.
        xEventTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                onEventTableSelectionChanged();
            }
        });

        xEventTable.addSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate changes made while the selection is still adjusting are skipped.
                if (!e.getValueIsAdjusting()) {
                    onEventTableSelectionChanged();
                }
            }
        });
    }

    private void onEventTableSelectionChanged() {
        SelfClosedList.Seeker<EventItem> item = xEventTable.getSelectedEvent();
        // The operation panel is touched only when the item enables it. Even then it is touched
        // only when nothing is selected or the selected event's access point is not an NFC
        // terminal. An active operation begins; any other case ends it.
        if (this.item.getOPRPanel() && (item == null
                || Database.getDeviceLinkDataHolder().getLinkType(item.get().getAp()) != DeviceLinkDataHolder.LinkType.NFC_TERMINAL)) {
            if (item != null && item.get().isOprActive())
                oprPanel.beginOpr(xEventTable.getSelectedEvent().get());
            else
                oprPanel.endOpr();
        }

        if (xEventTable.getSelectedEvent() != null) {
            notifyListeners(xEventTable.getSelectedEvent());
        }
    }

    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        xEventTable.addEvent(eItem);
        return false;
    }

    @Override
    protected void endOpr(int ap) {
        // Closes the operation for access point ap in the table, then reruns the handler so the
        // panel and listeners see the new state.
        xEventTable.endOpr(ap);
        onEventTableSelectionChanged();
    }

    @Override
    protected String getBlockBorderName() {
        return MonItem.ItemType.EVENTS_LIST.getToolTip();
    }
}
