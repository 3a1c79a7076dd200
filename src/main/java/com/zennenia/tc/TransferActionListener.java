package com.zennenia.tc;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Runs the cut/copy/paste action named by the menu item's action command on the component that
 * last held the keyboard focus (a menu click itself takes no permanent focus).
 */
public class TransferActionListener implements ActionListener, PropertyChangeListener
{
	/**
	 * Null until a JComponent first gains permanent focus, and reset to null when a non-Swing
	 * component takes it; actionPerformed then does nothing.
	 */
	private JComponent focusOwner = null;

	public TransferActionListener()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addPropertyChangeListener("permanentFocusOwner", this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		Object o = e.getNewValue();
		focusOwner = (o instanceof JComponent) ? (JComponent) o : null;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (focusOwner == null) {
			return;
		}
		// The menu item's action command is the key looked up in the focused component's
		// ActionMap; a key with no action is ignored.
		Action a = focusOwner.getActionMap().get(e.getActionCommand());
		if (a != null) {
			a.actionPerformed(new ActionEvent(focusOwner, ActionEvent.ACTION_PERFORMED, null));
		}
	}
}
