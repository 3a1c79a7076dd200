/*
 * Connects Ctrl+C, Ctrl+V and a two-item Copy/Paste popup on a JTable to the onCopy and onPaste
 * callbacks of a DaysClipboardListener. Keystrokes reach actionPerformed, which tells the two
 * apart by command string; the menu items call the fire methods directly. Each mouse click on the
 * table enables or disables the menu items: Copy needs a selected row, and Paste also needs
 * clipboard content of the TransferableDayRule.vectorDayRule flavor and the canPaste flag set.
 */
package com.zennenia.tc.rules.clipboard;

import com.zennenia.tc.Common;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

// Copy/paste shortcuts and popup menu for a days table
public class DaysClipboard implements ActionListener
{
	/**
	 * When null, both fire methods return without doing anything.
	 */
	DaysClipboardListener listener = null;
	private static final String DAYS_COPY = "Copy";
	private static final String DAYS_PASTE = "Paste";
	/**
	 * Read only by the mouse handler, so a change through setCanPaste shows on the popup after the
	 * next click; the Ctrl+V keystroke does not check it.
	 */
	private boolean canPaste = true;

	public DaysClipboard( JTable owner, DaysClipboardListener listener )
	{
		this.listener = listener;

		KeyStroke copy = KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_MASK, false );
		KeyStroke paste = KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_MASK, false );

		owner.setComponentPopupMenu( new PanelPopupMenu() );

		// WHEN_FOCUSED means the shortcuts fire only while the table itself has focus, and the
		// command string passed here is what actionPerformed compares against.
		owner.registerKeyboardAction( this, DAYS_COPY, copy, JComponent.WHEN_FOCUSED );
		owner.registerKeyboardAction( this, DAYS_PASTE, paste, JComponent.WHEN_FOCUSED );

		owner.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent xEvent )
			{
				// Index 0 is Copy and index 1 is Paste, because of the order in which
				// PanelPopupMenu adds them; reordering the items would break this.
				owner.getComponentPopupMenu().getComponent( 0 ).setEnabled( owner.getSelectedRowCount() > 0 );
				owner.getComponentPopupMenu().getComponent( 1 ).setEnabled( (Toolkit.getDefaultToolkit().getSystemClipboard().getContents( this ).isDataFlavorSupported( TransferableDayRule.vectorDayRule) &&
						owner.getSelectedRowCount() > 0) && canPaste );
			}
		} );
	}

	protected void fireCopyAction()
	{
		if (listener != null)
			listener.onCopy();
	}

	protected void firePasteAction()
	{
		if (listener != null)
			listener.onPaste();
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		// A compareTo result of 0 means the strings are equal; any other command falls through
		// both branches and is ignored.
		if (e.getActionCommand().compareTo( DAYS_COPY ) == 0)
		{
			fireCopyAction();
		} else if (e.getActionCommand().compareTo( DAYS_PASTE ) == 0)
		{
			firePasteAction();
		}

	}

	private class PanelPopupMenu extends JPopupMenu
	{
		public PanelPopupMenu()
		{
			JMenuItem menuItem = new JMenuItem( Common.getStr( "Edit.Copy" ) );
			menuItem.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent xEvent )
				{
					fireCopyAction();
				}
			} );

			// Sets the Ctrl+C shortcut on the menu item, matching the keystroke registered on the
			// table.
			menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_MASK ) );
			add( menuItem );

			menuItem = new JMenuItem( Common.getStr( "Edit.Paste" ) );
			menuItem.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent xEvent )
				{
					firePasteAction();
				}
			} );
			menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_MASK ) );

			menuItem.setArmed( true );

			add( menuItem );
		}
	}

	/**
	 * Takes effect the next time the table is clicked, when the Paste item's enabled state is
	 * computed again.
	 */
	public void setCanPaste( boolean canPaste )
	{
		this.canPaste = canPaste;
	}
}
