/*
 * Builds cut/copy/paste popup menus for text components in two ways. The constructor makes menu
 * items whose action commands are the TransferHandler action names and that all report to one
 * shared TransferActionListener; get() keeps one editable and one read-only menu, created on first
 * request and shared by every caller. addPopupMenuTo instead builds a new menu for a single
 * component, whose actions call that component's own cut, copy and paste. A popup listener on that
 * menu recomputes which actions are enabled each time it opens.
 */
package com.zennenia.tc;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

public class StdTextPopupMenu extends JPopupMenu
{
	//***********************************************************************************************************
	// Static vars
	//***********************************************************************************************************
	private static StdTextPopupMenu readOnlyInstance = null;
	/**
	 * Filled in by get(true) on its first call, just as readOnlyInstance is by get(false); after
	 * that the same menu object is returned every time.
	 */
	private static StdTextPopupMenu editableInstance = null;
	
	//***********************************************************************************************************
	// Constructor
	//***********************************************************************************************************	
	public StdTextPopupMenu(boolean bCompEditable)
	{
	    // A single listener is shared by all three items, which differ only in the action command
	    // each one carries.
	    TransferActionListener actionListener = new TransferActionListener();
		 
	    JMenuItem menuItem = new JMenuItem(Common.getStr("Edit.Cut"));
	    // The command is the name of TransferHandler's cut action, so the item is identified by
	    // that name and not by its localized label.
	    menuItem.setActionCommand((String)TransferHandler.getCutAction().getValue(Action.NAME));
	    menuItem.addActionListener(actionListener);
	    // The accelerator makes the item show Ctrl+X beside its label.
	    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
	    // Cut and paste follow bCompEditable, while copy is always enabled because copying leaves
	    // the text unchanged.
	    menuItem.setEnabled(bCompEditable);
	    add(menuItem);
	    	    
	    menuItem = new JMenuItem(Common.getStr("Edit.Copy"));
	    menuItem.setActionCommand((String)TransferHandler.getCopyAction().getValue(Action.NAME));
	    menuItem.addActionListener(actionListener);
	    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
	    menuItem.setEnabled(true);
	    add(menuItem);
	    
	    menuItem = new JMenuItem(Common.getStr("Edit.Paste"));
	    menuItem.setActionCommand((String)TransferHandler.getPasteAction().getValue(Action.NAME));
	    menuItem.addActionListener(actionListener);
	    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
	    menuItem.setEnabled(bCompEditable);
	    add(menuItem);	    	    
	}
	
	//***********************************************************************************************************
	// Public methods
	//***********************************************************************************************************	
	static public StdTextPopupMenu get()
	{ return get(true); }
	
	/**
	 * Returns the cached menu for the requested mode and builds it on first use, so get(false)
	 * called twice returns the same read-only menu. Menus are never rebuilt, so their labels keep
	 * whatever Common.getStr returned when they were first created.
	 */
	static public StdTextPopupMenu get(boolean bCompEditable)
	{
		if (bCompEditable)
		{
			if (editableInstance==null)
				editableInstance = new StdTextPopupMenu(true);
			return editableInstance;			
		}
			
		if (readOnlyInstance==null)
			readOnlyInstance = new StdTextPopupMenu(false);
		return readOnlyInstance;
	}
	
    /**
     * Attaches a cut/copy/paste popup menu to the passed text component.
     */
    public static void addPopupMenuTo(final JTextComponent textComponent)
    {
        // Unlike get(), each call creates a new menu that is tied to this one component.
        final JPopupMenu popupMenu = new JPopupMenu();
        final Action copyAction = new AbstractAction(Common.getStr("Edit.Copy")) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                textComponent.copy();
            }
        };
        final Action cutAction = new AbstractAction(Common.getStr("Edit.Cut")) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                textComponent.cut();
            }
        };
        final Action pasteAction = new AbstractAction(Common.getStr("Edit.Paste")) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                textComponent.paste();
            }
        };
        
    	// These keys only put the shortcut text beside each menu entry.
    	cutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
    	copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
    	pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
    	
        popupMenu.add(cutAction);
        popupMenu.add(copyAction);
        popupMenu.add(pasteAction);
        
        // disable the cut and copy actions when no 
        // text was selected in the text component 
        popupMenu.addPopupMenuListener(new PopupMenuListener()
        {
        	@Override
            public void popupMenuCanceled(PopupMenuEvent e) {}
            
        	@Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            
        	@Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
            {
            	// A disabled component turns all three actions off, whatever is selected.
            	if (!textComponent.isEnabled())
            	{
            		copyAction.setEnabled(false);
                    cutAction.setEnabled(false);
                    pasteAction.setEnabled(false);	            		
            	} 
            	else
            	{
	                // getSelectedText is null when nothing is selected. Cut also needs an editable
	                // component, so a selection in a read-only field enables copy only.
	                if (textComponent.getSelectedText() == null) 
	                {
	                    copyAction.setEnabled(false);
	                    cutAction.setEnabled(false);
	                }
	                else
	                {
	                    copyAction.setEnabled(true);
	                    cutAction.setEnabled(textComponent.isEditable());
	                }
	                
	                // Paste depends only on whether the component is editable, not on the
	                // selection.
	                pasteAction.setEnabled(textComponent.isEditable());
                }
            }
        });
        
        // Swing then shows this menu on the platform's popup trigger; it replaces any popup menu
        // set on the component before.
        textComponent.setComponentPopupMenu(popupMenu);
    }    
}
