/*
 * Shows an event table on top and, below it, an emp panel with an Opr panel beside a photo panel,
 * all driven by the selected row. Selecting a row copies its emp and date into the emp and photo
 * panels and stores the event; updateOpr then shows or ends the Opr panel from the event's state.
 * setSession restores both divider positions from session parameters. After that, every divider
 * move is saved back to the session.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.Session;
import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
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

public class EmpOnlyTemplate extends MonitoringTemplate {
    
    JSplitPane m_xTopBottomSplitPane;
    JSplitPane m_xLeftRightSplitPane;
    JPanel m_xInfoPanel;
    EmpPanel m_xEmpPanel;
    OprPanel m_xOprPanel;
    PhotoPanel m_xPhotoPanel;
    EventTable m_xEventTable;
    
    EventItem m_xEvent = null;
    
    public EmpOnlyTemplate() {
        super();
        setLayout(new BorderLayout());
        
        m_xTopBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        add(m_xTopBottomSplitPane, BorderLayout.CENTER);
        // Fires on every divider change, including programmatic ones; the handler writes nothing
        // until setSession has stored a session id.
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
        
        m_xEmpPanel = new EmpPanel();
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
        
        // Runs once with no selection, so the panels start with emp -1, a null date and the Opr
        // panel ended.
        onTableSelectionChanged();
    }
    
    @Override
    public MonitoringTemplateType getType() { return MonitoringTemplateType.EMP_ONLY; }
    
    @Override
    public void addEvent(EventItem xEvent) { 
        m_xEventTable.addEvent(xEvent);
    }
    
    @Override
    public void endOpr() {
        // The table updates its own rows; the selected event is then ended separately and the Opr
        // panel is refreshed from it.
        m_xEventTable.endOpr();
        
        if ( m_xEvent != null ) {
            m_xEvent.endOpr();
            updateOpr();
        }
    }
    
    @Override
    public void endOpr(int iAp) {
        m_xEventTable.endOpr(iAp);
        
        // Unlike endOpr(), this does not call endOpr on the event. It only refreshes the Opr panel
        // from the selected event's current state, and only when its getAp equals iAp.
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
        
        // With no selection, both panels receive emp -1 and a null date.
        m_xEmpPanel.setEmp(iEmp, xLogTime);
        m_xPhotoPanel.setEmp(iEmp, xLogTime);
        
        // The event must be stored before updateOpr, which reads m_xEvent.
        m_xEvent = xEvent;
        
        updateOpr();
    }
    
    private String m_sSessionId = null;
    
    @Override
    public void setSession(String sSessionId) {
        // Cleared first because setDividerLocation below fires dividerLocation changes. With a
        // null id the move handlers return early, so restored values are not written straight
        // back.
        m_sSessionId = null;
    
        int iValue;
        
        iValue = Session.getParamI(sSessionId, "EmpOnlyTemplate.lr.dividerLocation");
        // A negative parameter is skipped, and the split pane keeps its current divider.
        if ( iValue >= 0 ) {
            m_xLeftRightSplitPane.setDividerLocation(iValue);
        }
    
        iValue = Session.getParamI(sSessionId, "EmpOnlyTemplate.tb.dividerLocation");
        if ( iValue >= 0 ) {
            m_xTopBottomSplitPane.setDividerLocation(iValue);
        }
        
        m_xEventTable.setSession(sSessionId+".EmpOnlyTemplate.table");
    
        // Set last, so only divider moves made after the restore are saved.
        m_sSessionId = sSessionId;
    }
    
    /**
     * Saves the left-right divider under this template's key; the next setSession with the same id
     * restores it.
     */
    private void onLeftRightSplitMove() {
        if ( m_sSessionId == null ) return;
    
        int iValue = m_xLeftRightSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "EmpOnlyTemplate.lr.dividerLocation", iValue);
    }
    
    /**
     * Same as the left-right handler, but for the vertical split between the table and the lower
     * panels.
     */
    private void onTopBottomSplitMove() {
        if ( m_sSessionId == null ) return;
    
        int iValue = m_xTopBottomSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "EmpOnlyTemplate.tb.dividerLocation", iValue);
    }
}
