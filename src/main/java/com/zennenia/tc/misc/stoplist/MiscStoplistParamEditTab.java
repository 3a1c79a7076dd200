/*
 * A settings tab for the integer global MISC_STOPLIST_GPNPD_STORETIME, the same key the deletion
 * dialog reads as its default. cfgToPanel loads the value into the spinner and panelToCfg writes
 * it back. Every spinner change is forwarded to the ParamEditTab change listeners.
 */
package com.zennenia.tc.misc.stoplist;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MiscStoplistParamEditTab extends ParamEditTab
{
	/**
	 * Resolved once, when the class is loaded.
	 */
	public static String NAME = Common.getStr( "MiscStoplistParamEditTab.Title" );
	
	private JSpinner storeTimeSpinner;
	
	//--------------------------------------------------------------------------------------------------

	public MiscStoplistParamEditTab()
	{
		this.setLayout( null );		
		
		JLabel xStoreTimeLabel = new JLabel( Common.getStr( "MiscStoplistParamEditTab.StoreTime" ) );
		xStoreTimeLabel.setBounds( 10, 5, 250, 20 );
		this.add( xStoreTimeLabel );
		
		storeTimeSpinner = new JSpinner( new SpinnerNumberModel( 0, 0, Integer.MAX_VALUE, 1 ) );
		storeTimeSpinner.setBounds( 260, 5, 150, 20 );
		this.add( storeTimeSpinner );
		
		// Forwards every value change, including one caused by cfgToPanel setting a different
		// value.
		storeTimeSpinner.addChangeListener( new ChangeListener()
		{
			@Override
			public void stateChanged( ChangeEvent e )
			{
				notifyChangeListeners();
			}
		} );
	}

	//--------------------------------------------------------------------------------------------------

	@Override
	public void panelToCfg()
	{
		Globals.get().setInt( "MISC_STOPLIST_GPNPD_STORETIME", (Integer)storeTimeSpinner.getValue() );
	}

	//--------------------------------------------------------------------------------------------------

	@Override
	public void cfgToPanel()
	{
		storeTimeSpinner.setValue( Globals.get().getInt( "MISC_STOPLIST_GPNPD_STORETIME" ) );
	}
	
	//--------------------------------------------------------------------------------------------------

	@Override
	public boolean validateData()
	{
		// No check is needed because the spinner model already restricts the value to non-negative
		// integers.
		return true;
	}
}
