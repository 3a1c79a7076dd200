/*
 * Lists events in a table and shows details for the selected row in a fixed-position area below.
 * Every selection change hides and clears the lower panels and then rebuilds them. The first emp
 * panel comes from the event's emp. If a WAYBILLS row for AUTO_ID equal to that emp covers the
 * event's time, the second emp panel takes its PERSON_ID and the Wb/Opr panel takes its number and
 * comment. The endOpr overloads forward to the table, then end the Wb panel's Opr when the
 * selected event is affected.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventTable;
import com.zennenia.tc.monitoring.templateblocks.FixedEmpPanel;
import com.zennenia.tc.monitoring.templateblocks.FixedWbOprPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClassicTemplate extends MonitoringTemplate {
    
    EventTable m_xEventTable;
    JPanel m_xInfoPanel;
    
    FixedEmpPanel m_xEmpPanel1;
    FixedEmpPanel m_xEmpPanel2;
    FixedWbOprPanel m_xWbOprPanel;
    
    EventItem m_xEvent = null;
    
    public ClassicTemplate() {
        super();
        setLayout(new BorderLayout());
        
        m_xEventTable = new EventTable();
        add(m_xEventTable, BorderLayout.CENTER);
        
        m_xInfoPanel = new JPanel();
        // With a null layout, children are placed only by the setLocation calls below: x 10 and
        // 385 in the top row, and y 220 for the Wb panel, all inside the 350-pixel-high area.
        m_xInfoPanel.setLayout(null);
        m_xInfoPanel.setPreferredSize(new Dimension(10, 350));
        add(m_xInfoPanel, BorderLayout.SOUTH);
        
        m_xEmpPanel1 = new FixedEmpPanel();
        m_xInfoPanel.add(m_xEmpPanel1);
        m_xEmpPanel1.setLocation(10,0);
        
        m_xEmpPanel2 = new FixedEmpPanel(); 
        m_xInfoPanel.add(m_xEmpPanel2);
        m_xEmpPanel2.setLocation(385,0);
        
        m_xWbOprPanel = new FixedWbOprPanel();
        m_xInfoPanel.add(m_xWbOprPanel);
        m_xWbOprPanel.setLocation(10,220);
        
        m_xEventTable.addSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) { 
                    // Skips the intermediate events of a drag selection, so the database lookup
                    // runs once per settled selection.
                    if ( e.getValueIsAdjusting() ) return;
                    
                    onTableSelectionChanged();
                }
        });
        
        // Runs once with nothing selected, so every lower panel starts hidden.
        onTableSelectionChanged();
    }
    
    @Override
    public MonitoringTemplateType getType() { return MonitoringTemplateType.CLASSIC; }
    
    @Override
    public void addEvent(EventItem xEvent) { 
        m_xEventTable.addEvent(xEvent);
    }
    
    @Override
    public void endOpr() {
        m_xEventTable.endOpr();
        
        if ( m_xEvent != null ) {
            m_xWbOprPanel.endOpr();
            // The panel is hidden only when no Wb data is loaded, so a panel still showing a Wb
            // number stays visible after its Opr ends.
            if ( !m_xWbOprPanel.isWbDataAvail() ) m_xWbOprPanel.setVisible(false);
        }
    }
    
    @Override
    public void endOpr(int iAp) {
        m_xEventTable.endOpr(iAp);
        
        if ( m_xEvent != null ) {
            if ( m_xEvent.getAp() == iAp ) {
                m_xWbOprPanel.endOpr();
                if ( !m_xWbOprPanel.isWbDataAvail() ) m_xWbOprPanel.setVisible(false);
            }
        }
    }
    
    private void onTableSelectionChanged() {
        // Everything is reset first, so a new selection never shows leftovers from the previous
        // one, even when it returns early.
        m_xEmpPanel1.setVisible(false);
        m_xEmpPanel2.setVisible(false);
        m_xWbOprPanel.setVisible(false);
        m_xWbOprPanel.clearWb();
        m_xWbOprPanel.endOpr();
        
        EventItem xEvent = m_xEventTable.getSelectedEventItem();
        m_xEvent = xEvent;
        
        int iEmp = -1;
        Date xLogTime = null;
        if ( xEvent != null ) {
            iEmp = xEvent.getEmp();
            xLogTime = xEvent.getDate();
        }
        
        // A negative emp, which includes having no selection, shows nothing. Emp 0 keeps the first
        // emp panel hidden but still queries AUTO_ID 0.
        if ( iEmp < 0 ) return;
        
        if ( iEmp > 0 ) {
            m_xEmpPanel1.setEmp(iEmp, xLogTime);
            m_xEmpPanel1.setVisible(true);
        }
        
        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes;
        boolean bWbAvail = false;
        String sWbNum = "";
        String sWbDesc = "";
        int iEmp2 = -1;
        try {
            xSqlConnection = SqlPool.alloc();
            String sLogTime = Common.formatDatetime(xLogTime);
            // Matches a waybill whose period covers the log time: created at or before it, and
            // either with no DATEFIN or one at or after it. Only the first returned row is used.
            // For example, a row created before the event with a null DATEFIN matches, while one
            // finished before the event does not.
            xSqlRes = xSqlConnection.query("SELECT NUM,PERSON_ID,COMMENT FROM WAYBILLS WHERE AUTO_ID="+iEmp+
                                           " AND DATECRE<='"+sLogTime+"' AND (DATEFIN IS NULL OR DATEFIN>='"+sLogTime+"')");
            if ( xSqlRes.next() ) {
                byte[] b = xSqlRes.getBytes("NUM");
                if ( b != null ) sWbNum = Common.bytesToStr(b);
                b = xSqlRes.getBytes("COMMENT");
                if ( b != null ) sWbDesc = Common.bytesToStr(b);
                iEmp2 = xSqlRes.getInt("PERSON_ID");
                bWbAvail = true;
            }
        }
        catch (Exception xE) {
        }
        finally {
            // The connection returns to the pool on every path. If the query throws, bWbAvail
            // stays false and the second emp panel and Wb panel stay hidden.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        if ( bWbAvail ) {
            m_xEmpPanel2.setEmp(iEmp2, xLogTime);
            m_xEmpPanel2.setVisible(true);
            m_xWbOprPanel.setWb(sWbNum, sWbDesc);
            m_xWbOprPanel.setVisible(true);
        }
        
        // xEvent cannot be null here, since a null event leaves iEmp at -1 and returns above. An
        // active Opr shows the Wb panel even when no waybill matched.
        if ( xEvent.isOprActive() ) {
            m_xWbOprPanel.beginOpr(xEvent.isOprPolicyAllows());
            m_xWbOprPanel.setVisible(true);
        }
    }
    
    private String m_sSessionId = null;
    
    @Override
    public void setSession(String sSessionId) {
        m_sSessionId = null;
        
        // The table receives the session id extended with a suffix naming this template and the
        // table.
        m_xEventTable.setSession(sSessionId+".ClassicTemplate.table");
        
        m_sSessionId = sSessionId;
    }
}
