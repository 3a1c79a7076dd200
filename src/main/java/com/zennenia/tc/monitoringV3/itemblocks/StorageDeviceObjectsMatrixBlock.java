/*
 * Shows a StorageDeviceObjectsMatrixPanel built from this block's item in the center of the block.
 * Incoming events never change it; the border name comes from the ECOS_EQUIPMENT item type's tool
 * tip.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.StorageDeviceObjectsMatrixPanel;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.awt.BorderLayout;

public class StorageDeviceObjectsMatrixBlock extends MonItemBlock{
    @Override
    protected void init() {
        // The panel is given the item itself, so its content depends only on the item's settings,
        // not on any event.
        StorageDeviceObjectsMatrixPanel storageDeviceObjectsMatrixPanel=new StorageDeviceObjectsMatrixPanel(item);
        add(storageDeviceObjectsMatrixPanel,BorderLayout.CENTER);
    }
    /**Ignores the event and reports it as handled.
     */
    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        return true;
    }
    /**Compatibility with MonItemBlock.*/
    @Override
    protected String getBlockBorderName(){return MonItem.ItemType.ECOS_EQUIPMENT.getToolTip();}
}
