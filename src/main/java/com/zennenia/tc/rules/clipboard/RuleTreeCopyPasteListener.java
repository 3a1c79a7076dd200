/*
 * Registers Ctrl+C and Ctrl+V on a JTree and gives it a Copy/Paste popup menu, all routed to
 * handlers whose bodies are empty. Pressing the keys, choosing a menu item or clicking the tree
 * therefore changes nothing beyond Swing's own default handling.
 */
package com.zennenia.tc.rules.clipboard;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;

// this class is used for adding action listeners to JTree
@Deprecated()
public class RuleTreeCopyPasteListener  implements ActionListener
{
	/**
	 * setJTree only swaps this reference; the keystrokes, popup and mouse listener stay on the
	 * tree given to the constructor.
	 */
	private JTree jTree = null;

	public JTree getJTree()
	{
		return jTree;
	}

	public void setJTree( JTree jTree )
	{
		this.jTree = jTree;
	}

	/**
	 * The tree must be non-null, since it is used at once to register keystrokes and the popup.
	 */
	public RuleTreeCopyPasteListener( JTree jTree)
	{
		this.jTree = jTree;

		KeyStroke copy = KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_MASK, false );
		KeyStroke paste = KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_MASK, false );

		// The strings "Copy" and "Paste" become the action commands that actionPerformed receives.
		jTree.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED );
		jTree.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED );

		jTree.setComponentPopupMenu( new PanelPopupMenu() );

		jTree.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent xEvent )
			{
			}
		} );

	}

	/**
	 * Receives both the "Copy" and the "Paste" commands from the registered keystrokes.
	 */
	@Override
	public void actionPerformed( ActionEvent e )
	{

	}

	private class PanelPopupMenu extends JPopupMenu
	{
		public PanelPopupMenu()
		{
			JMenuItem menuItem = new JMenuItem( Common.getStr( "Edit.Copy" ) );
			// Sets the Ctrl+C shortcut on the Copy item, matching the keystroke registered on the
			// tree.
			menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_MASK ) );
			menuItem.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent xEvent )
				{

				}
			} );
			add( menuItem );


			menuItem = new JMenuItem( Common.getStr( "Edit.Paste" ) );
			menuItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_MASK ) );

			menuItem.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent xEvent )
				{

				}
			} );
			menuItem.setArmed( true );
			add( menuItem );
		}
	}

}
