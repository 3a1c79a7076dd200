/*
 * Shows an event table on top and, below it, an emp text panel with an Opr panel beside a photo
 * panel, all driven by the selected row. Selecting a row passes the whole event to the text panel
 * and its emp and date to the photo panel; updateOpr then sets the Opr panel from the event's
 * state. setSession restores both divider positions and hands derived keys to the table and the
 * text panel. After that, divider moves are saved back to the session.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.Session;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventTable;
import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EmpRuleOnlyTemplate extends MonitoringTemplate {
    
    JSplitPane m_xTopBottomSplitPane;
    JSplitPane m_xLeftRightSplitPane;
    JPanel m_xInfoPanel;
    EmpTextPanel m_xEmpPanel;
    OprPanel m_xOprPanel;
    PhotoPanel m_xPhotoPanel;
    EventTable m_xEventTable;
    
    EventItem m_xEvent = null;
    
    public EmpRuleOnlyTemplate() {
        super();
        setLayout(new BorderLayout());
        
        m_xTopBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        add(m_xTopBottomSplitPane, BorderLayout.CENTER);
        // Fires on every divider change, including the programmatic ones from setSession; the
        // handler ignores them while no session id is set.
        m_xTopBottomSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ( evt.getPropertyName().equals("dividerLocation") ) {
                        onTopBottomSplitMove();
                    }
                }
        });
            
        m_xEventTable = new EventTable();
        m_xTopBottomSplitPane.setTopComponent(m_xEventTable);
        m_xEventTable.setPreferredSize(new Dimension(500, 200));
        
        m_xLeftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        m_xTopBottomSplitPane.setBottomComponent(m_xLeftRightSplitPane);
        m_xLeftRightSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ( evt.getPropertyName().equals("dividerLocation") ) {
                        onLeftRightSplitMove();
                    }
                }
        });
        
        m_xInfoPanel = new JPanel();
        m_xInfoPanel.setLayout(new BorderLayout());
        m_xInfoPanel.setPreferredSize(new Dimension(500, 200));
        m_xLeftRightSplitPane.setLeftComponent(m_xInfoPanel);
        
        // This panel is given the whole event rather than an emp id, and it receives its own
        // session key in setSession.
        m_xEmpPanel = new EmpTextPanel(true);
        m_xInfoPanel.add(m_xEmpPanel, BorderLayout.CENTER);
        
        m_xOprPanel = new OprPanel();
        m_xOprPanel.setBorder(new LineBorder(Color.BLACK));
        m_xOprPanel.setFontSize(22);
        m_xOprPanel.setPreferredSize(new Dimension(20, 100));
        m_xInfoPanel.add(m_xOprPanel, BorderLayout.SOUTH);
        
        m_xPhotoPanel = new PhotoPanel();
        m_xLeftRightSplitPane.setRightComponent(m_xPhotoPanel);
        
        m_xEventTable.addSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) { 
                    if ( e.getValueIsAdjusting() ) return;
                    
                    onTableSelectionChanged();
                }
        });
        
        // Runs once with no selection, so the text panel gets a null event, the photo panel gets
        // emp -1 and the Opr panel starts ended.
        onTableSelectionChanged();
    }
    
    @Override
    public MonitoringTemplateType getType() { return MonitoringTemplateType.EMPRULE_ONLY; }
    
    @Override
    public void addEvent(EventItem xEvent) { 
        m_xEventTable.addEvent(xEvent);
    }
    
    @Override
    public void endOpr() {
        m_xEventTable.endOpr();
        
        if ( m_xEvent != null ) {
            // The event is ended before updateOpr, so the panel reads the event's state after the
            // change.
            m_xEvent.endOpr();
            updateOpr();
        }
    }
    
    @Override
    public void endOpr(int iAp) {
        m_xEventTable.endOpr(iAp);
        
        // Only the Opr panel is refreshed, and only when the selected event's getAp equals iAp;
        // the event itself is not ended here.
        if ( m_xEvent != null ) {
            if ( m_xEvent.getAp() == iAp ) {
                updateOpr();
            }
        }
    }
    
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
    
    private void onTableSelectionChanged() {
        EventItem xEvent = m_xEventTable.getSelectedEventItem();
        
        int iEmp = -1;
        Date xLogTime = null;
        if ( xEvent != null ) {
            iEmp = xEvent.getEmp();
            xLogTime = xEvent.getDate();
        }
        
        // With no selection, the null event goes straight to the text panel, while the photo panel
        // gets emp -1 and a null date.
        m_xEmpPanel.setEventItem(xEvent);
        m_xPhotoPanel.setEmp(iEmp, xLogTime);
        
        m_xEvent = xEvent;
        
        // m_xEvent is assigned just above because updateOpr reads it.
        updateOpr();
    }
    
    private String m_sSessionId = null;
    
    @Override
    public void setSession(String sSessionId) {
        // Cleared first because setDividerLocation below fires dividerLocation changes; while the
        // id is null, the move handlers skip saving, so restored values are not written back.
        m_sSessionId = null;
    
        int iValue;
        
        iValue = Session.getParamI(sSessionId, "EmpRuleOnlyTemplate.lr.dividerLocation");
        // A negative parameter is skipped, and the split pane keeps its current divider.
        if ( iValue >= 0 ) {
            m_xLeftRightSplitPane.setDividerLocation(iValue);
        }
    
        iValue = Session.getParamI(sSessionId, "EmpRuleOnlyTemplate.tb.dividerLocation");
        if ( iValue >= 0 ) {
            m_xTopBottomSplitPane.setDividerLocation(iValue);
        }
        
        m_xEventTable.setSession(sSessionId+".EmpRuleOnlyTemplate.table");
        
        // The text panel receives a key distinct from the table's, with both keys built from the
        // same session id.
        m_xEmpPanel.setSession(sSessionId+".EmpRuleOnlyTemplate.empPanel");
    
        // Set last, so only divider moves made after the restore are saved.
        m_sSessionId = sSessionId;
    }
    
    private void onLeftRightSplitMove() {
        if ( m_sSessionId == null ) return;
    
        int iValue = m_xLeftRightSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "EmpRuleOnlyTemplate.lr.dividerLocation", iValue);
    }
    
    /**
     * Saves the vertical divider between the table and the lower panels under this template's key,
     * for the next setSession with the same id to restore.
     */
    private void onTopBottomSplitMove() {
        if ( m_sSessionId == null ) return;
    
        int iValue = m_xTopBottomSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "EmpRuleOnlyTemplate.tb.dividerLocation", iValue);
    }
}
