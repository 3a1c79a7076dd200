/*
 * Shows a ButtonPanel for its item. Unless the item's display condition is ALWAYS, the panel stays
 * hidden until an event item arrives.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.ButtonPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.tools.DisplayCond;

import java.awt.BorderLayout;

public class ButtonBlock extends MonItemBlock
{
	@Override
	protected void init()
	{
		buttonPanel = new ButtonPanel(item);
		
		add(buttonPanel, BorderLayout.CENTER);
		
		if (item.getDisplayCond().getDisplayCondType() != DisplayCond.DisplayCondType.ALWAYS)
			buttonPanel.setVisible(false);	
	}

	@Override
	protected boolean onEventItemReceived(EventItem eItem)
	{
		// A null event item hides the panel again; the method returns true in every case.
		buttonPanel.setVisible(eItem != null);
		buttonPanel.setEventItem(eItem);
		return true;
	}

	@Override
	protected String getBlockBorderName()
	{
		return null; 
	}
	
	private ButtonPanel buttonPanel;
}
