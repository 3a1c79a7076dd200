/*
 * Shows one event at a time, with a photo filling the template and a strip below it for the event
 * row and an operation panel. Each addEvent replaces the remembered event and refreshes all three
 * panels. The endOpr calls end the operation on that event and then bring the operation panel back
 * in line through updateOpr.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventRowPanel;
import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class FullScreenPhotoTemplate extends MonitoringTemplate
{
    PhotoPanel m_xPhotoPanel;
    JPanel m_xInfoPanel;
    EventRowPanel m_xEventRowPanel;
    OprPanel m_xOprPanel;
    
    /**
     * Latest event passed to addEvent. It stays null until the first one arrives, and until then
     * both endOpr variants do nothing.
     */
    EventItem m_xEvent = null; 

    public FullScreenPhotoTemplate()
    {
        setLayout(new BorderLayout());
        
        m_xPhotoPanel = new PhotoPanel();
        add(m_xPhotoPanel, BorderLayout.CENTER);
        
        m_xInfoPanel = new JPanel();
        // In BorderLayout.SOUTH only the preferred height counts, so the strip is 20 pixels tall
        // and stretched to the full width.
        m_xInfoPanel.setPreferredSize(new Dimension(10, 20));
        add(m_xInfoPanel, BorderLayout.SOUTH);
        m_xInfoPanel.setLayout(new BorderLayout());
        
        
        m_xEventRowPanel = new EventRowPanel();
        m_xEventRowPanel.setBorder(new LineBorder(Color.BLACK));
        m_xInfoPanel.add(m_xEventRowPanel, BorderLayout.CENTER);
        
        m_xOprPanel = new OprPanel();
        m_xOprPanel.setBorder(new LineBorder(Color.BLACK));
        // In EAST only the width of 200 is used, and the height follows the 20-pixel strip.
        m_xOprPanel.setPreferredSize(new Dimension(200, 20));
        m_xInfoPanel.add(m_xOprPanel, BorderLayout.EAST);
    }
    
    @Override
    public MonitoringTemplateType getType()
    {
        return MonitoringTemplateType.FULL_SCREEN_PHOTO;
    }
    
    @Override
    public void addEvent(EventItem xEvent) 
    {
        m_xEvent = xEvent;
        m_xPhotoPanel.setEmp(xEvent.getEmp(), xEvent.getDate());
        m_xEventRowPanel.setEvent(xEvent);
        updateOpr();
    }
    
    public void endOpr()
    {
        if (m_xEvent != null)
        {
            m_xEvent.endOpr();
            updateOpr();
        }
    }
    
    public void endOpr(int iAp)
    {
        // Acts only when the shown event's ap equals iAp, so ending another ap leaves this display
        // unchanged.
        if (m_xEvent != null && m_xEvent.getAp() == iAp)
        {
            m_xEvent.endOpr();
            updateOpr();
        }
    }

    private void updateOpr() 
    {
        // Shows the operation for the event while it is still active, and clears the panel
        // otherwise.
        if (m_xEvent != null && m_xEvent.isOprActive())
        {
            m_xOprPanel.beginOpr(m_xEvent);
        }
        else
        {
            m_xOprPanel.endOpr();
        }
    }
    
    
}
