/*
 * Builds a report parameter panel that stacks, from top to bottom, a period selector, two ID
 * filter panels and a violations-only checkbox at fixed coordinates. The inherited apFilter and
 * empFilter objects are created with empty ID sets and attached to the filter panels.
 */
package com.zennenia.tc.misc.azbank;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;

public class MiscAzBankReportParamPanel extends ReportParamPanel
{
	IdFilterParamPanel m_xApFilterPanel;
	IdFilterParamPanel m_xEmpFilterPanel;
	private JCheckBox m_xOnlyViolationsCheck;
	
	public MiscAzBankReportParamPanel()
	{
		int y;
		apFilter = new IdFilter();
		apFilter.setIdSet( new HashSet<Integer>() );
		empFilter = new IdFilter();
		empFilter.setIdSet( new HashSet<Integer>() );
		// With no layout manager every child needs explicit bounds, so y tracks the next free row
		// and advances by each child's height plus a 5-pixel gap.
		setLayout( null );
		y = 0;
		createPeriodPanel( y );			
		y += periodPanel.getHeight() + 5;		
		// Set-edit requests from the first filter panel are forwarded to the enclosing panel's
		// editApIdSet.
		IdFilterParamPanelSetEditor xApSetEditor = new IdFilterParamPanelSetEditor()
		{
			public void onEditIdSet( Set<Integer> set )
			{
				MiscAzBankReportParamPanel.this.editApIdSet( set );
			}			
		};
		m_xApFilterPanel = new IdFilterParamPanel( 
    		Common.getStr( "ReportParamPanel.ApIdFilter.Title" ),
    		Common.getStr( "ReportParamPanel.ApIdFilter.Off" ),
    		Common.getStr( "ReportParamPanel.ApIdFilter.On" ), null, xApSetEditor );
		m_xApFilterPanel.setIdFilter( apFilter );
		add( m_xApFilterPanel );
		m_xApFilterPanel.setBounds( 0, y, m_xApFilterPanel.getWidth(), m_xApFilterPanel.getHeight() );
		y += m_xApFilterPanel.getHeight() + 5;
		m_xEmpFilterPanel = IdFilterParamPanel.createEmpFilterPanel( true );
		m_xEmpFilterPanel.setIdFilter( empFilter );
		add( m_xEmpFilterPanel );
		m_xEmpFilterPanel.setBounds( 0, y, m_xEmpFilterPanel.getWidth(), m_xEmpFilterPanel.getHeight() );
		y += m_xEmpFilterPanel.getHeight() + 5;		
		m_xOnlyViolationsCheck = new JCheckBox( Common.getStr( "Misc.AzBank.UserLogReportParamPanel.ShowOnlyViolations" ) );
		add( m_xOnlyViolationsCheck );
		// The checkbox has a fixed 200 by 20 size; the panel ends up 450 wide and 10 pixels taller
		// than the last row.
		m_xOnlyViolationsCheck.setBounds( 0, y, 200, 20 );
		y += 20;
		setSize( 450, y + 10 );
	}
	/**
	 * Reads the checkbox state each time it is called.
	 */
	public boolean isShowOnlyViolations()
	{
		return m_xOnlyViolationsCheck.isSelected();
	}
}
