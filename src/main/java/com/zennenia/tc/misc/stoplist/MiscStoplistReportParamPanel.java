/*
 * A parameter panel for the stop-list report: the base period panel, followed by commission and
 * reason text fields stacked below it. Both fields are prefilled from the Session values that
 * MiscStoplistReport.execute stores, so the last texts reappear. The fields are public because the
 * report reads them directly.
 */
package com.zennenia.tc.misc.stoplist;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class MiscStoplistReportParamPanel extends ReportParamPanel
{
	public JTextField commissionField, reasonField;

	//--------------------------------------------------------------------------------------------------

	public MiscStoplistReportParamPanel()
	{
		this.setLayout( null );
		// A running top offset: each row moves it down by its own height plus a 5-pixel gap.
		int y = 0;

		createPeriodPanel( y );
		// This uses the period panel's height as set by createPeriodPanel, so that call must come
		// first.
		y += periodPanel.getHeight() + 5;

		JLabel xCommissionLabel = new JLabel( Common.getStr( "Misc.Report.Stoplist.Commission" ) );
		xCommissionLabel.setBounds( 5, y, 90, 20 );
		this.add( xCommissionLabel );
		commissionField = new TextFieldWithContextMenu();
		commissionField.setBounds( 95, y, 350, 20 );
		this.add( commissionField );
		// The session key must match exactly, including its spelling, the key MiscStoplistReport
		// writes.
		commissionField.setText( Session.getParam( "MiscStoplistCommision" ) );
		y += commissionField.getHeight() + 5;
		
		JLabel xReasonLabel = new JLabel( Common.getStr( "Misc.Report.Stoplist.Reason" ) );
		xReasonLabel.setBounds( 5, y, 90, 20 );
		this.add( xReasonLabel );
		reasonField = new TextFieldWithContextMenu();
		reasonField.setBounds( 95, y, 350, 20 );
		this.add( reasonField );
		reasonField.setText( Session.getParam( "MiscStoplistReason" ) );
		y += reasonField.getHeight() + 5;

		// Example: a 60-pixel period panel gives y 65, then 90, then 115, so the height is 125. A
		// width of 450 fits the fields, which end at 95+350=445.
		this.setSize( 450, y + 10 );
	}

	// --------------------------------------------------------------------------------------------------
}
