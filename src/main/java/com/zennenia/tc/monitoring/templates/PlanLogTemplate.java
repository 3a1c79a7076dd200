/*
 * Shows a plan panel above a log area, where an event table and a photo sit side by side over an
 * operation panel. New events only go into the table. Choosing a row drives the photo, plan and
 * operation panels through onTableSelectionChanged, which also remembers the chosen event for
 * later endOpr calls. Once setSession has run, both divider positions are restored from session
 * parameters, and every later divider move is written back under the same keys.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.Session;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventTable;
import com.zennenia.tc.monitoring.templateblocks.MonPlanPanel;
import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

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

public class PlanLogTemplate extends MonitoringTemplate 
{
    JSplitPane m_xTopBottomSplitPane;
    MonPlanPanel m_xMonPlanPanel;
    JPanel m_xBottomPanel;
    JSplitPane m_xLeftRightSplitPane;

	EventTable m_xEventTable;

    PhotoPanel m_xPhotoPanel;
    OprPanel m_xOprPanel;
    
    /**
     * Event currently selected in the table, or null. It is kept so endOpr can refresh the
     * operation panel for it.
     */
    EventItem m_xEvent = null; 
    
    /**
     * Stays null until setSession finishes, and while it is null divider moves are not saved.
     */
    private String m_sSessionId = null;
    
    public PlanLogTemplate()
    {
        setLayout(new BorderLayout());
        
        m_xTopBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        add(m_xTopBottomSplitPane, BorderLayout.CENTER);

	    // Split panes fire many kinds of property change, so only divider location changes are
	    // passed on to be saved.
	    m_xTopBottomSplitPane.addPropertyChangeListener(new PropertyChangeListener() 
	    {
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY))
				{
					onTopBottomSplitMove();
				}
			}
		});

        m_xMonPlanPanel = new MonPlanPanel(new MonItem(MonItem.ItemType.MAP));
        m_xTopBottomSplitPane.setTopComponent(m_xMonPlanPanel);
        
        m_xBottomPanel = new JPanel();
        m_xTopBottomSplitPane.setBottomComponent(m_xBottomPanel);
        m_xBottomPanel.setPreferredSize(new Dimension(500, 300));
        m_xBottomPanel.setLayout(new BorderLayout());
        
        m_xLeftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        m_xBottomPanel.add(m_xLeftRightSplitPane, BorderLayout.CENTER);

	    m_xLeftRightSplitPane.addPropertyChangeListener(new PropertyChangeListener() 
	    {
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY))
				{
					onLeftRightSplitMove();
				}
			}
		});
	    
	    m_xEventTable = new EventTable();
        m_xLeftRightSplitPane.setLeftComponent(m_xEventTable);
        
        m_xPhotoPanel = new PhotoPanel();
        m_xPhotoPanel.setPreferredSize(new Dimension(300, 300));
        m_xLeftRightSplitPane.setRightComponent(m_xPhotoPanel);
        
        m_xOprPanel = new OprPanel();
        m_xOprPanel.setBorder(new LineBorder(Color.BLACK));
        m_xOprPanel.setFontSize(22);
        // In SOUTH only the preferred height of 100 is used, so the operation panel keeps that
        // height across the full width.
        m_xOprPanel.setPreferredSize(new Dimension(20, 100));
        m_xBottomPanel.add(m_xOprPanel, BorderLayout.SOUTH);

	    m_xEventTable.addSelectionListener(new ListSelectionListener() 
	    {
			@Override
			public void valueChanged(ListSelectionEvent e) 
			{
              // Skips the events fired while a selection is still changing and reacts once when it
              // settles.
              if (! e.getValueIsAdjusting())
                  onTableSelectionChanged();
			}
		});


        // Runs once at construction so the panels start from whatever the table reports as
        // selected. With no selection they get -1 ids and a null time.
        onTableSelectionChanged();
    }
    
    @Override
    public MonitoringTemplateType getType()
    {
        return MonitoringTemplateType.PLAN_LOG_PHOTO;
    }
    
    public void addEvent(EventItem xEvent) 
    {
    	m_xEventTable.addEvent(xEvent);
    }
    public void endOpr()
    {
        m_xEventTable.endOpr();
        if (m_xEvent != null)
        {
            m_xEvent.endOpr();
            updateOpr();
        }
    }
    
    public void endOpr(int iAp)
    {
    	m_xEventTable.endOpr(iAp);
        // Refreshes the operation panel only when the selected event belongs to iAp. Other aps are
        // left to the table.
        if (m_xEvent != null && m_xEvent.getAp() == iAp)
        {
            updateOpr();
        }
    }

    private void updateOpr() 
    {
        if (m_xEvent != null && m_xEvent.isOprActive())
        {
            m_xOprPanel.beginOpr(m_xEvent);
        }
        else
        {
            m_xOprPanel.endOpr();
        }
    }

    private void onTableSelectionChanged()
	{
        EventItem xEvent = m_xEventTable.getSelectedEventItem();
        // The values -1, null and false stand for no selection and are passed on unchanged to the
        // photo and plan panels.
        int iEmp = -1;
        int iAp = -1;
        Date xLogTime = null;
        boolean bAtt = false;
        
        if (xEvent != null)
        {
            iEmp = xEvent.getEmp();
            iAp = xEvent.getAp();
            xLogTime = xEvent.getDate();
            bAtt = xEvent.getAtt();
        }

        m_xPhotoPanel.setEmp(iEmp, xLogTime);
        
        m_xMonPlanPanel.setAp(iAp, bAtt);
        
        // Stored before updateOpr, which reads m_xEvent to decide whether to show or clear the
        // operation panel.
        m_xEvent = xEvent;
        updateOpr();
    }
    
    public void setSession(String sSessionId)
    {
        // Cleared first because the setDividerLocation calls below fire divider change events.
        // While the id is null, the move handlers return early and do not write the restored
        // values back.
        m_sSessionId = null;
        
        int iValue = Session.getParamI(sSessionId, "PlanLogTemplate.lr.dividerLocation");
        // A negative value leaves the divider where it is.
        if (iValue >= 0)
        {
            m_xLeftRightSplitPane.setDividerLocation(iValue);
        }

        iValue = Session.getParamI(sSessionId, "PlanLogTemplate.tb.dividerLocation");
        if (iValue >= 0)
        {
            m_xTopBottomSplitPane.setDividerLocation(iValue);
        }
        
        // The table gets its own key space, so session s1 becomes s1.PlanLogTemplate.table.
        m_xEventTable.setSession(sSessionId + ".PlanLogTemplate.table");
        
        m_sSessionId = sSessionId;
    }
    
    private void onLeftRightSplitMove()
    {
        // Does nothing until setSession has run, and also while setSession is restoring.
        if (m_sSessionId == null)
        {
            return;
        }

        int iValue = m_xLeftRightSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "PlanLogTemplate.lr.dividerLocation", iValue);
    }

    private void onTopBottomSplitMove()
    {
        if (m_sSessionId == null)
        {
            return;
        }

        int iValue = m_xTopBottomSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "PlanLogTemplate.tb.dividerLocation", iValue);
    }
}
