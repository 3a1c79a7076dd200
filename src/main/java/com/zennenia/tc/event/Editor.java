/*
 * Base Swing panel for editors that place their children by absolute bounds. It starts at zero
 * size, so each subclass sets its own size. Subclasses call notifyListeners after an edit and
 * notifyResizeListeners after a size change, so registered observers can react.
 */
package com.zennenia.tc.event;

import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class Editor extends JPanel{
	private Vector<EditorListener> listeners = new Vector<EditorListener>();
	private Vector<ChangeListener> resizeListeners = new Vector<ChangeListener>();

	protected boolean restrictEditor = false;
	
	public Editor(){
		setSize(0, 0);
		setLayout(null);
	}
	
	protected void notifyListeners(){
		// Listeners run in the order they were added; the Vector allows duplicates, so a listener
		// added twice is called twice.
		for (EditorListener xListener : listeners){
			xListener.onDataChanged();
		}
	}
	
	public void addListener(EditorListener xListener){
		listeners.add(xListener);
	}
	
	public void removeListener(EditorListener xListener){
		listeners.remove(xListener);
	}
	
	protected void notifyResizeListeners(){
		for (ChangeListener xListener : resizeListeners){
			// Resize listeners receive a null event, so they must not read its source.
			xListener.stateChanged(null);
		}
	}
	
	public void addResizeListener(ChangeListener xListener){
		resizeListeners.add(xListener);
	}
	
	public void removeResizeListener(ChangeListener xListener){
		resizeListeners.remove(xListener);
	}
	
}
