/*
 * Combo box offering the OD types held by ODTypesManager. It registers with the manager, so call()
 * rebuilds the items whenever the manager notifies, and user selection changes are passed on to
 * this combo's own listeners. In mult mode an empty-string entry comes first and stands for no
 * type.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionListener;
import java.util.Vector;

public class ODTypesCombo extends FilterableComboBox implements Notifier.Callback, Notifier{
	
	/**
	 * Removed in call() while items are rebuilt, so filling the list does not notify listeners.
	 */
	ActionListener xComboBoxActionListener = e -> notifyNotifierListeners();
	protected ODType selection = null;
	protected boolean multMode = false;
	
	public ODTypesCombo() {
		ODTypesManager.get().addNotifierListener(this);
		call();
	}
	
	public void setSelection(ODType value) {	
		if (value == null) {
			selection = null;
			setSelectedIndex(-1);
			return;
		}
		for (int i = 0; i < getItemCount(); i++) {
			Object d = getItemAt(i);
			// ODType does not override equals, so this matches the same object only; a type
			// reloaded from the database will not match an older instance.
			if (d instanceof ODType && d.equals(value)) {
				selection = (ODType)d;
				setSelectedIndex(i);
				return;
			}
		}
		selection = null;
	}
	
	public ODType getSelection() {
		if (getSelectedItem() == null)
			return null;
		
		if (multMode) {
			// The leading empty-string entry of mult mode is reported as no selection.
			return getSelectedItem().equals(new String("")) ? null :  (ODType)getSelectedItem();
		}
		
		return (ODType)getSelectedItem();
	}
	
	public void setMult(boolean mult) {
		multMode = mult;
		call();
	}

	@Override
	public void call() {
		Vector<ODType> data = ODTypesManager.get().getODTypes();
		
		removeActionListener(xComboBoxActionListener);
		// Remembered before the items are cleared so single mode can restore it, falling back to
		// the stored selection when it is not an ODType.
		Object current = getSelectedItem();
		removeAllItems();
		
		if (multMode) {
			addItem("");
			
			for(ODType item: data) {
				addItem(item);
			}
			
			setSelectedIndex(0);
		} else {
			for(ODType item: data) {
				addItem(item);
			}
			
			setSelection(current instanceof ODType ? (ODType)current : selection);
		}
		
		addActionListener(xComboBoxActionListener);
	}
}
