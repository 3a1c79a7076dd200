/*
 * Shows an event table on the left, with employee details and an operation panel below it, and a
 * photo on the right. Events are only added to the table. Selecting a row feeds the employee and
 * photo panels and remembers the event, so updateOpr and the endOpr calls can show or clear its
 * operation. After setSession, both divider positions are read back from session parameters, and
 * each later move is saved under the same RightPhotoTemplate keys.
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

public class RightPhotoTemplate extends MonitoringTemplate 
{
    JSplitPane m_xLeftRightSplitPane;
    JSplitPane m_xTopBottomSplitPane;
    
    EventTable m_xEventTable;

    JPanel m_xInfoPanel;
    EmpPanel m_xEmpPanel;
    OprPanel m_xOprPanel;
    PhotoPanel m_xPhotoPanel;
    
    /**
     * Event selected in the table, or null when nothing is selected.
     */
    EventItem m_xEvent = null; 
    
    /**
     * Set only at the end of setSession. Until then, and during the restore, divider moves are not
     * saved.
     */
    private String m_sSessionId = null;
    
    public RightPhotoTemplate()
    {
        setLayout(new BorderLayout());
        
        m_xLeftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        add(m_xLeftRightSplitPane, BorderLayout.CENTER);

	    // Only divider location changes lead to a save, and all other split-pane property changes
	    // are ignored.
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

	    m_xTopBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        // The vertical split is nested inside the left side of the horizontal one, so the photo
        // takes the whole height on the right.
        m_xLeftRightSplitPane.setLeftComponent(m_xTopBottomSplitPane);
	    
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
	    
	    m_xEventTable = new EventTable();
	    m_xTopBottomSplitPane.setTopComponent(m_xEventTable);

	    m_xInfoPanel = new JPanel();
	    m_xInfoPanel.setLayout(new BorderLayout());
	    m_xTopBottomSplitPane.setBottomComponent(m_xInfoPanel);
	    
        m_xEmpPanel = new EmpPanel();
        m_xInfoPanel.add(m_xEmpPanel, BorderLayout.CENTER);
        
        m_xOprPanel = new OprPanel();
        m_xOprPanel.setBorder(new LineBorder(Color.BLACK));
        m_xOprPanel.setFontSize(22);
        // In SOUTH only the height of 100 applies, and the width follows the info panel.
        m_xOprPanel.setPreferredSize(new Dimension(20, 100));
        m_xInfoPanel.add(m_xOprPanel, BorderLayout.SOUTH);
        
        m_xPhotoPanel = new PhotoPanel();
        m_xLeftRightSplitPane.setRightComponent(m_xPhotoPanel);

	    m_xEventTable.addSelectionListener(new ListSelectionListener() 
	    {
			@Override
			public void valueChanged(ListSelectionEvent e) 
			{
              // Reacts only once the selection has settled, not on each intermediate change.
              if (! e.getValueIsAdjusting())
                  onTableSelectionChanged();
			}
		});

        // Sets the starting state from the table's current selection. When that is null, both
        // panels receive -1 and a null time.
        onTableSelectionChanged();
    }
    
    @Override
    public MonitoringTemplateType getType()
    {
        return MonitoringTemplateType.RIGHT_PHOTO;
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
        // The table handles every ap. The operation panel is refreshed only if the selected event
        // is on iAp.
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
        // Defaults passed on when no row is selected.
        int iEmp = -1;
        Date xLogTime = null;
        
        if (xEvent != null)
        {
            iEmp = xEvent.getEmp();
            xLogTime = xEvent.getDate();
        }

        m_xEmpPanel.setEmp(iEmp, xLogTime);
        m_xPhotoPanel.setEmp(iEmp, xLogTime);
        // Must be set before updateOpr, which decides from it whether to show or clear the
        // operation.
        m_xEvent = xEvent;
        updateOpr();
    }
    
    public void setSession(String sSessionId)
    {
        // Nulled so the divider change events fired by the restores below fail the guard in the
        // move handlers and are not saved again.
        m_sSessionId = null;
        
        int iValue = Session.getParamI(sSessionId, "RightPhotoTemplate.lr.dividerLocation");
        // Only values of 0 or more are applied, and anything negative keeps the current divider.
        if (iValue >= 0)
        {
            m_xLeftRightSplitPane.setDividerLocation(iValue);
        }

        iValue = Session.getParamI(sSessionId, "RightPhotoTemplate.tb.dividerLocation");
        if (iValue >= 0)
        {
            m_xTopBottomSplitPane.setDividerLocation(iValue);
        }
        
        // For session s1 the table key becomes s1.RightPhotoTemplate.table, kept apart from the
        // divider keys.
        m_xEventTable.setSession(sSessionId + ".RightPhotoTemplate.table");
        
        m_sSessionId = sSessionId;
    }
    
    private void onLeftRightSplitMove()
    {
        if (m_sSessionId == null)
        {
            return;
        }

        int iValue = m_xLeftRightSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "RightPhotoTemplate.lr.dividerLocation", iValue);
    }

    private void onTopBottomSplitMove()
    {
        // No session means nowhere to save the position, so the move is dropped.
        if (m_sSessionId == null)
        {
            return;
        }

        int iValue = m_xTopBottomSplitPane.getDividerLocation();
        Session.setParam(m_sSessionId, "RightPhotoTemplate.tb.dividerLocation", iValue);
    }
}
