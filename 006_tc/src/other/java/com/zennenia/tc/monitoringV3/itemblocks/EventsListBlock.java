/*
 * Block that lists received event items in an event table and reports selection changes to its
 * listeners. Mouse releases and settled selection changes both run one handler. When the item
 * enables the operation panel, that handler starts an operation for a selected event marked
 * operation-active and ends it otherwise. Ending an operation for an access point clears it in the
 * table and then reruns the handler.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventTable;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EventsListBlock extends MonItemBlock
{
	private EventTable xEventTable;
	
	@Override
	protected void init()
	{
		//	Components
		xEventTable = new EventTable();
		xEventTable.setFontSize(item.getFontSize());
		add(xEventTable, BorderLayout.CENTER);
		
		//	Event table handling
		xEventTable.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseReleased(MouseEvent e) {
				onEventTableSelectionChanged();
			}
		});
		xEventTable.addSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Events still being adjusted are ignored, so the handler runs once per finished
				// selection.
				if (e.getValueIsAdjusting())
					return;
				
				onEventTableSelectionChanged();
			}			
		});
	}
	
    private void onEventTableSelectionChanged
	()
    {
    	if(item.getOPRPanel())
    	{
			if(xEventTable.getSelectedEvent() != null
					&& ((EventItem)xEventTable.getSelectedEvent().get()).isOprActive())
				oprPanel.beginOpr((EventItem)xEventTable.getSelectedEvent().get());
			else
				oprPanel.endOpr();
    	} 
		// Listeners are notified even when nothing is selected.
		notifyListeners(xEventTable.getSelectedEvent());
    }

	@Override
	protected boolean onEventItemReceived(EventItem eItem)
	{
		xEventTable.addEvent(eItem);
		return false;
	}

	@Override
	protected void endOpr(int ap)
	{
		xEventTable.endOpr(ap);
		onEventTableSelectionChanged();
	}
	
	@Override
	protected String getBlockBorderName()
	{
		return MonItem.ItemType.EVENTS_LIST.getToolTip();
	}
}
