/*
 * Places an alarm-matrix panel, built from the monitoring item, in the block's centre. Every event
 * is accepted, and the border name is the alarm-matrix item type's tooltip.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.AlarmMatrixPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.awt.BorderLayout;

public class AlarmMatrixBlock extends MonItemBlock {  
   
    @Override
    protected void init() {
    	AlarmMatrixPanel alarmMatrixPanel = new AlarmMatrixPanel(item);
        add(alarmMatrixPanel, BorderLayout.CENTER);
    }
    
    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        return true;
    }

    @Override
    protected String getBlockBorderName() {
    	return MonItem.ItemType.ALARM_MATRIX.getToolTip();
    } 
    
}
