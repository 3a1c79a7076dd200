/*
 * Swing editor for a CondActionAPsState that shows three grouped radio buttons for NORMAL, LOCKED
 * and UNLOCKED. setData copies the model's state into the buttons. Any button action writes the
 * chosen state back to the model and notifies the editor listeners.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.hw.MngState;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class CondActionAPsStateEditor extends CondActionEditor<CondActionAPsState>{
	private JRadioButton normalRadio, lockedRadio, unlockedRadio;

	/**
	 * Built during field initialisation, before the constructor body runs, so it already exists
	 * when the buttons are wired to it.
	 */
	private ActionListener actionListener = e -> onDataChanged();

	public CondActionAPsStateEditor(){
		super();
		final JLabel stateLabel = new JLabel();
		stateLabel.setText(Common.getStr("ActionEditor.APsState"));
		stateLabel.setBounds(0, 50, 180, 20);
		add(stateLabel);

		normalRadio = new JRadioButton(Common.getStr("ActionEditor.APsState.Normal"));
		add(normalRadio);
		normalRadio.setBounds(180, 50, 150, 20);

		lockedRadio = new JRadioButton(Common.getStr("ActionEditor.APsState.Locked"));
		add(lockedRadio);
		lockedRadio.setBounds(180, 70, 150, 20);

		unlockedRadio = new JRadioButton(Common.getStr("ActionEditor.APsState.Unlocked"));
		add(unlockedRadio);
		unlockedRadio.setBounds(180, 90, 150, 20);

		// The ButtonGroup keeps at most one of the three buttons selected.
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(normalRadio);
		buttonGroup.add(lockedRadio);
		buttonGroup.add(unlockedRadio);

		setSize(530, 120);

		normalRadio.addActionListener(actionListener);
		lockedRadio.addActionListener(actionListener);
		unlockedRadio.addActionListener(actionListener);
	}

	@Override
	public void setData(Object data){
		super.setData(data);
		// setSelected fires no action event, so loading data does not call onDataChanged; a state
		// other than these three leaves the previous selection shown.
		if (this.data.getAPsState() == MngState.NORMAL){
			normalRadio.setSelected(true);
		} else if (this.data.getAPsState() == MngState.LOCKED){
			lockedRadio.setSelected(true);
		}else if (this.data.getAPsState() == MngState.UNLOCKED){
			unlockedRadio.setSelected(true);
		}
	}

	/**
	 * Runs on every click, including a click on the already selected button, and notifies
	 * listeners even when the state did not change.
	 */
	private void onDataChanged(){
		if (normalRadio.isSelected()){
			data.setAPsState(MngState.NORMAL);
		} else if (lockedRadio.isSelected()){
			data.setAPsState(MngState.LOCKED);
		} else if(unlockedRadio.isSelected()){
			data.setAPsState(MngState.UNLOCKED);
		}
		notifyListeners();
	}
}
