/*
 * Embeds a MonPlanPanel for the item and passes incoming events to it: it selects a line when the
 * event has one, otherwise an access point, and clears the selection on a null event.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.MonPlanPanel;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.awt.BorderLayout;

public class MapBlock extends MonItemBlock
{
    private MonPlanPanel xMonPlanPanel;

    @Override
    protected void init()
    {
        xMonPlanPanel = new MonPlanPanel(item);
        add(xMonPlanPanel, BorderLayout.CENTER);
        // The key includes the item id, so each item keeps its own selected floor.
        xMonPlanPanel.setSession("MonItem." + item.getId() + ".SelectedFloorId");
    }
    
    @Override
    protected boolean onEventItemReceived(EventItem eItem)
    {
        // Passing -1 clears the access-point selection.
        if (eItem == null) xMonPlanPanel.setAp(-1, false);
        else {
            int line = eItem.getLine();
            // A positive line number takes priority over the event's access point.
            if (line > 0) xMonPlanPanel.setLine(line);
            else xMonPlanPanel.setAp(eItem.getAp(), eItem.getAtt());
        }
        return true;
    }    
    
    @Override
    protected String getBlockBorderName() {return MonItem.ItemType.MAP.getToolTip();}
    
    @Override
    public void refresh() {xMonPlanPanel.refresh();}
    
    @Override
    public void release()
    {
        // The parent is released first, then the plan panel.
        super.release();
        xMonPlanPanel.release();
    }
}
