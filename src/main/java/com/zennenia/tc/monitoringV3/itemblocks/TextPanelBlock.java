package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.awt.BorderLayout;

/**
 * Shows event data through the item's text template in an EmpTextPanel.
 */
public class TextPanelBlock extends MonItemBlock{
    //Main block UI element which accepts template and displays events data:
    private EmpTextPanel xEmpTextPanel;

    /**Creates and modifies main UI element according to item options.
     */
    @Override
    protected void init() {
        //Initializes main UI element and disables its popup menu:
        xEmpTextPanel=new EmpTextPanel(false);
        // The panel is built with false and its popup menu is turned off as well.
        xEmpTextPanel.setPopupMenuEnabled(false);
        //Sets template for this text panel:
        xEmpTextPanel.setTemplate(item.getTPFormat());
        //Sets red warning for this panel:
        xEmpTextPanel.setRedWarning(item.getRedWarning());
        //Sets font size:
        xEmpTextPanel.setFontSizeOnEmpTextPanel(item.getFontSize());
        //Check for Html if requested:
        xEmpTextPanel.setProcessHtml(item.getProcessHtml());
        //Tracks viewport width, so no horizontal scrollbar is needed:
        xEmpTextPanel.setTrackViewportWidthPolicy(EmpTextPanel.TrackViewportSizePolicy.TRUE);
        //Initially blocks without event source show text according to their template:
        if(item.getEvSourceType()== MonItem.EvSourceType.NONE)
            xEmpTextPanel.showText(true);
        // Blocks with an event source show text only once setEventItem supplies an event.
        add(xEmpTextPanel,BorderLayout.CENTER);
    }
    /**Simply updates main UI element's eventItem.
     */
    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        xEmpTextPanel.setEventItem(eItem);
        // A null event is passed to the panel but reported as not handled.
        return eItem!=null;
    }
    /**Compatibility with MonItemBlock.*/
    @Override
    protected String getBlockBorderName(){ return null;}
}
