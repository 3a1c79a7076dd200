/*
 * Shows one event at a time around a large photo. Each addEvent replaces the held event, copies
 * its emp and date into the photo, event-row and emp panels, and then calls updateOpr to match the
 * Opr panel to the event's Opr state. The endOpr overloads end the held event's Opr and resync the
 * panel; the int form does this only when the event's getAp matches. Before the first event
 * arrives, both do nothing.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventRowPanel;
import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class BigPhotoTemplate extends MonitoringTemplate {
    
    PhotoPanel m_xPhotoPanel;
    JPanel m_xInfoPanel;
    EventRowPanel m_xEventRowPanel;
    JPanel m_xInfoSubPanel;
    EmpPanel m_xEmpPanel;
    OprPanel m_xOprPanel;
    
    /**
     * This stays null until the first addEvent, so the endOpr methods are no-ops before then.
     */
    EventItem m_xEvent = null;
    
    public BigPhotoTemplate() {
        super();
        setLayout(new BorderLayout());
        
        m_xPhotoPanel = new PhotoPanel();
        add(m_xPhotoPanel, BorderLayout.CENTER);
        
        int iEmpPanelMaxHeight = EmpPanel.getMaxHeight();
        
        m_xInfoPanel = new JPanel();
        // The height is the emp panel's maximum plus 20 for the event row above it. The width of
        // 10 has no effect because BorderLayout stretches the SOUTH component across the full
        // width.
        m_xInfoPanel.setPreferredSize(new Dimension(10, 20+iEmpPanelMaxHeight));
        add(m_xInfoPanel, BorderLayout.SOUTH);
        m_xInfoPanel.setLayout(new BorderLayout());
        
        m_xEventRowPanel = new EventRowPanel();
        m_xInfoPanel.add(m_xEventRowPanel, BorderLayout.NORTH);
        
        m_xInfoSubPanel = new JPanel();
        m_xInfoPanel.add(m_xInfoSubPanel, BorderLayout.CENTER);
        m_xInfoSubPanel.setLayout(new BorderLayout());
        
        m_xEmpPanel = new EmpPanel();
        m_xInfoSubPanel.add(m_xEmpPanel, BorderLayout.CENTER);
        
        m_xOprPanel = new OprPanel();
        m_xOprPanel.setBorder(new LineBorder(Color.BLACK));
        m_xOprPanel.setFontSize(30);
        m_xOprPanel.setPreferredSize(new Dimension(400, 120));
        m_xInfoSubPanel.add(m_xOprPanel, BorderLayout.EAST);
    }
    
    @Override
    public MonitoringTemplateType getType() { return MonitoringTemplateType.BIG_PHOTO; }
    
    @Override
    public void addEvent(EventItem xEvent) { 
        // Only the newest event is kept; each call overwrites the previous one rather than
        // queueing it.
        m_xEvent = xEvent;
        
        m_xPhotoPanel.setEmp(xEvent.getEmp(), xEvent.getDate());
        m_xEventRowPanel.setEvent(xEvent);
        m_xEmpPanel.setEmp(xEvent.getEmp(), xEvent.getDate());
        
        updateOpr();
    }
    
    @Override
    public void endOpr() {
        if ( m_xEvent != null ) {
            m_xEvent.endOpr();
            updateOpr();
        }
    }
    
    @Override
    public void endOpr(int iAp) {
        if ( m_xEvent != null ) {
            // For example, endOpr(3) leaves a held event whose getAp is 5 untouched.
            if ( m_xEvent.getAp() == iAp ) {
                m_xEvent.endOpr();
                updateOpr();
            }
        }    
    }
    
    /**
     * The Opr panel is active only while the held event reports isOprActive; otherwise, or with no
     * event, the panel is ended.
     */
    private void updateOpr() {
        if ( m_xEvent != null ) {
            if ( m_xEvent.isOprActive() ) {
                m_xOprPanel.beginOpr(m_xEvent);
            }
            else {
                m_xOprPanel.endOpr();
            }
        }
        else {
            m_xOprPanel.endOpr();
        }
    }
}
