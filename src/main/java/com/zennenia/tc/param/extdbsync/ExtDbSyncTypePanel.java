package com.zennenia.tc.param.extdbsync;

import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Base for the per-type sub-panels. ExtDbSyncParamPanel creates one per ExtDbType and keeps each
 * one for reuse.
 */
public abstract class ExtDbSyncTypePanel extends JPanel {
	/**
	 * The Vector guards single add, remove and get calls. Iterating while listeners change is
	 * still not guarded.
	 */
	protected Vector<ChangeListener> listeners = new Vector<>();
	protected HintManager hintManager;

	protected abstract void init();

	public void setHintManager(HintManager hintManager) {
		this.hintManager = hintManager;
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * Listeners receive a null event.
	 */
	public void notifyChangeListener() {
		for (ChangeListener l : listeners) {
			l.stateChanged(null);
		}
	}

	/**
	*	Should be called when panel is switched to another type.
	*	Before related type of panel is removed, containing hints should be removed.
	*/
	public abstract void removeHints();

	public abstract ExtDbSyncParamPanel.ExtDbType getType();

	public abstract boolean validateContent();

	public abstract void cfgToPanel();

	public abstract void panelToCfg();
}
