/*
 * Extends EvGlassPane so that middle-button clicks go to the registered ActionListeners. All other
 * clicks are passed on to the superclass handler.
 */
package com.zennenia.tc.glasspanel;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class MiddleClickGlassPane extends EvGlassPane {

	Vector<ActionListener> onMiddleClickListeners = new Vector<ActionListener>();
	
	public MiddleClickGlassPane(Container cp) {
		super(cp);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if ((e.getButton() == MouseEvent.BUTTON2)) {
			notifyMiddleClickListeners();
		} else {
			super.mouseClicked(e);
		}
	}
	
	public void addMiddleClickListener(ActionListener l){
		onMiddleClickListeners.add(l);
	}
	
	private void notifyMiddleClickListeners(){
		for(ActionListener l : onMiddleClickListeners){
			// Each listener gets a null event, in the order the listeners were added.
			l.actionPerformed(null);		
		}
	}
}
