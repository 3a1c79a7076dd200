package com.zennenia.tc.param;

import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ParamEditTab extends JPanel {
	public ParamEditTab() {
	}
	/**
	 * Older tabs pass their title here; it is kept as the component name.
	 */
	public ParamEditTab(String name) {
		setName(name);
	}
	/**
	 * Older tabs check their input here; ParamEditDialog calls validateData, which falls back to it.
	 */
	public boolean validateTab() {
		return true;
	}
	public boolean validateData() {
		return validateTab();
	}
	/**
	 * Asked by ParamEditDialog when the user leaves the tab; tabs that track edits override it.
	 */
	public boolean containsUnsavedChanges() {
		return false;
	}
	/**
	 * Saves the tab when the user agrees on leaving it: a tab without its own apply writes its
	 * panel to the settings once the data validates.
	 */
	public void applyChanges() {
		if (validateData())
			panelToCfg();
	}
	/**
	 * Always true here. The dialog tracks changes through change events and does not call this
	 * method.
	 */
	public boolean isModified()	{
		return true;
	}
	public abstract void cfgToPanel();
	public abstract void panelToCfg();
	
	public void discardChanges()	{
	}


	protected Vector<ChangeListener> listeners = new Vector();
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	public void notifyChangeListeners() {
		notifyChangeListener();
	}
	public void notifyChangeListener() {
		// The event source is this tab. ParamEditDialog casts the source back to ParamEditTab.
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}

	
}
