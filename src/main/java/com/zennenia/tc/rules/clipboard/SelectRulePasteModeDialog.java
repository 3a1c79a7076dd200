/*
 * Asks whether pasted rules go into the current rule or a new one, with OK and Cancel. The
 * "current" option can be chosen only when the constructor flag is true, and "new" is always
 * selected first. execute shows the dialog and returns the OK flag as it stands when setVisible
 * returns; isNewPasteMode then reports the choice.
 */
package com.zennenia.tc.rules.clipboard;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class SelectRulePasteModeDialog extends TCDialog
{
	private JRadioButton currentButton, newButton;
	private JButton xOkButton;

	public SelectRulePasteModeDialog( JFrame xOwner, boolean bCreateNewRule )
	{
		super( xOwner, Common.getStr( "DialogForSelectPasteMode.Title" ) );

		setSize( 360, 180 );
		setLocation( 330, 210 );

		// With a null layout, every component is placed by the fixed pixel bounds given below.
		setLayout( null );

		{
			// Radio button group
			JPanel xPanel = new JPanel();
			xPanel.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "DialogForSelectPasteMode.State.Title" ) ) );
			xPanel.setBounds( 10, 10, 330, 90 );
			xPanel.setLayout( null );
			add( xPanel );

			currentButton = new JRadioButton( Common.getStr( "DialogForSelectPasteMode.State.Current" ) );
			currentButton.setBounds( 10, 25, 290, 20 );
			xPanel.add( currentButton );

			// The "current" option is usable only when bCreateNewRule is true; otherwise only
			// "new" can be chosen.
			currentButton.setEnabled( bCreateNewRule );

			newButton = new JRadioButton( Common.getStr( "DialogForSelectPasteMode.State.New" ) );
			newButton.setBounds( 10, 50, 290, 20 );
			xPanel.add( newButton );

			if (!currentButton.isEnabled())
				newButton.setSelected( true );

			ButtonGroup xButtonGroup = new ButtonGroup();
			xButtonGroup.add( currentButton );
			// The ButtonGroup keeps at most one option selected, and once one is selected the user
			// cannot deselect it.
			xButtonGroup.add( newButton );

			ActionListener OptActionListener = new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent xEvent )
				{
					onSelectionChanged();
				}
			};

			newButton.addActionListener( OptActionListener );
			currentButton.addActionListener( OptActionListener );
		}

		xOkButton = new JButton( Common.getStr( "DialogForSelectPasteMode.Ok" ) );
		xOkButton.setBounds( 130, 110, 100, 30 );
		add( xOkButton );

		xOkButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent xEvent )
			{
				onOkClick();
			}
		} );

		// Selecting "new" here makes it the default whatever bCreateNewRule was, and the check
		// that follows then enables OK.
		newButton.setSelected( true );
		onSelectionChanged();

		JButton xCancelButton = new JButton( Common.getStr( "DialogForSelectPasteMode.Cancel" ) );
		xCancelButton.setBounds( 240, 110, 100, 30 );
		add( xCancelButton );

		xCancelButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent xEvent )
			{
				onCancelClick();
			}
		} );

		center();
	}

	/**
	 * OK is enabled only while one option is selected; after the selection made in the
	 * constructor, the ButtonGroup keeps one selected.
	 */
	public void onSelectionChanged()
	{
		xOkButton.setEnabled(currentButton.isSelected() || newButton.isSelected() );
	}

	public void onOkClick()
	{
		// Record the result before dispose so that execute returns true.
		isOkResult = true;
		dispose();
	}

	public void onCancelClick()
	{
		isOkResult = false;
		dispose();
	}

	public boolean execute()
	{
		setVisible( true );
		return isOkResult;
	}

	/**
	 * true means "new"; false means "current". The value reflects the radio buttons even after
	 * Cancel, so read it only when execute returned true.
	 */
	public boolean isNewPasteMode()
	{
		return newButton.isSelected();
	}

	/**
	 * Only onOkClick sets it true in this class, so a dialog closed by any other path reports
	 * false.
	 */
	boolean isOkResult = false;
}
