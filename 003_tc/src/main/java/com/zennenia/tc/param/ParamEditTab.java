package com.zennenia.tc.param;

import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ParamEditTab extends JPanel {
	public abstract boolean validateTab();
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
	public void notifyChangeListener() {
		// The event source is this tab. ParamEditDialog casts the source back to ParamEditTab.
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}

	
}
