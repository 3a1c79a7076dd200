package com.zennenia.tc;

import com.formdev.flatlaf.FlatClientProperties;
import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;

/**
 * Check box with a third "don't care" state, used where one editor shows several records that
 * differ in a flag. A click goes NOT_SELECTED -> SELECTED -> DONT_CARE (only while the third state
 * is enabled) -> NOT_SELECTED; NOT_SELECTED is skipped while the first state is disabled. Every
 * state change, by click or by code, is passed to the state and entity listeners.
 */
public class JTristateCheckBox extends JCheckBox implements EntityNotifier<JTristateCheckBox.State>
{
	public enum State { SELECTED, NOT_SELECTED, DONT_CARE }

	/**
	 * Starts as NOT_SELECTED, so constructing with NOT_SELECTED fires no listener.
	 */
	private State state = State.NOT_SELECTED;
	private boolean thirdStateEnabled = false;
	private boolean firstStateEnabled = true;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while it is being notified.
	 */
	private final List<JTristateCheckBoxStateListener> stateListeners = new CopyOnWriteArrayList<>();

	public JTristateCheckBox()
	{
		this(null, State.NOT_SELECTED);
	}

	public JTristateCheckBox(String text)
	{
		this(text, State.NOT_SELECTED);
	}

	public JTristateCheckBox(String text, State initial)
	{
		super(text);
		setState(initial);
	}

	public State getState()
	{
		return state;
	}

	public void setState(State newState)
	{
		// Null is treated as NOT_SELECTED.
		if (newState == null) {
			newState = State.NOT_SELECTED;
		}
		// JCheckBox's constructor may call setSelected before the fields are initialised.
		State oldState = state;
		state = newState;
		// Writes the model directly instead of calling setSelected, which is overridden to call
		// back into setState.
		getModel().setSelected(newState == State.SELECTED);
		putClientProperty(FlatClientProperties.SELECTED_STATE,
				newState == State.DONT_CARE ? FlatClientProperties.SELECTED_STATE_INDETERMINATE : null);
		repaint();
		// The null check covers calls made from JCheckBox's constructor, before this field is
		// assigned. Setting the same state again notifies no one.
		if (oldState != newState && stateListeners != null) {
			for (JTristateCheckBoxStateListener l : stateListeners) {
				l.onStateChanged(newState);
			}
			notifyEntityListeners(newState);
		}
	}

	@Override
	public void setSelected(boolean b)
	{
		// Every setSelected call, from Swing or from code, goes through setState: true gives
		// SELECTED and false gives NOT_SELECTED.
		setState(b ? State.SELECTED : State.NOT_SELECTED);
	}

	public void setThirdState()
	{
		setState(State.DONT_CARE);
	}

	public boolean isThirdState()
	{
		return state == State.DONT_CARE;
	}

	public void setThirdStateEnabled(boolean bEnabled)
	{
		thirdStateEnabled = bEnabled;
	}

	public void setFirstStateEnabled(boolean bEnabled)
	{
		firstStateEnabled = bEnabled;
	}

	public void addStateListener(JTristateCheckBoxStateListener l)
	{
		stateListeners.add(l);
	}

	public void removeStateListener(JTristateCheckBoxStateListener l)
	{
		stateListeners.remove(l);
	}

	private State nextState()
	{
		switch (state) {
		case NOT_SELECTED:
			return State.SELECTED;
		case SELECTED:
			if (thirdStateEnabled) return State.DONT_CARE;
			// With both the first and third states disabled, a click on SELECTED leaves it
			// SELECTED, so no change is reported.
			return firstStateEnabled ? State.NOT_SELECTED : State.SELECTED;
		default:
			// Reached from DONT_CARE.
			return firstStateEnabled ? State.NOT_SELECTED : State.SELECTED;
		}
	}

	/**
	 * A click: the button model has already toggled its selection; the state moves on by the
	 * cycle instead, before the action listeners hear of the click.
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event)
	{
		setState(nextState());
		super.fireActionPerformed(event);
	}
}
