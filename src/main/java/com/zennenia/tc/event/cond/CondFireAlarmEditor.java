/*
 * Editor for a fire-alarm condition, with a fire-alarm set editor and an online-only check box
 * under the base buttons. A change in either control copies both values into the held condition
 * and notifies listeners. setData must be called first, because the condition is null until then.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.FireAlarmSetEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class CondFireAlarmEditor extends CondEditor<CondFireAlarm>
{
	private FireAlarmSetEditor m_xFireAlarmSetEditor;
	private JCheckBox m_xOnlineOnlyCheck;
	
	/**
	 * Passes the set editor's change callback on to the shared onDataChanged.
	 */
	private EditorListener m_xEditorListener=new EditorListener()
	{
		public void onDataChanged()
		{
			CondFireAlarmEditor.this.onDataChanged();
		}
	};
	
	private ActionListener m_xActionListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent xEvent)
		{
			CondFireAlarmEditor.this.onDataChanged();
		}
	};
	
	public CondFireAlarmEditor()
	{
		m_xFireAlarmSetEditor=new FireAlarmSetEditor();	
		add(m_xFireAlarmSetEditor);
		m_xFireAlarmSetEditor.setLocation(0,50);
		
		m_xOnlineOnlyCheck=new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
		add(m_xOnlineOnlyCheck);
		m_xOnlineOnlyCheck.setBounds(0,80,500,20);
		
		setSize(530,110);
		addAllListeners();
	}
	
	public void setData(Object xData)
	{
		super.setData(xData);
		
		m_xFireAlarmSetEditor.setValue(m_xData.getFireAlermSet());
		// JCheckBox.setSelected fires no action event, so loading the check box here does not call
		// onDataChanged.
		m_xOnlineOnlyCheck.setSelected(m_xData.getOnlineOnly());
	}
	
	/**
	 * Both values are written on each change, so after any single edit the condition matches both
	 * controls.
	 */
	private void onDataChanged()
	{
		m_xData.setFireAlarmSet(m_xFireAlarmSetEditor.getValue());
		m_xData.setOnlineOnly(m_xOnlineOnlyCheck.isSelected());
		notifyListeners();
	}
	
	/**
	 * Removes exactly the listener instances that addAllListeners added; the constructor has
	 * already called addAllListeners once.
	 */
	public void removeAllListeners()
	{
		m_xFireAlarmSetEditor.removeListener(m_xEditorListener);
		m_xOnlineOnlyCheck.removeActionListener(m_xActionListener);
	}
	
	public void addAllListeners()
	{
		m_xFireAlarmSetEditor.addListener(m_xEditorListener);
		m_xOnlineOnlyCheck.addActionListener(m_xActionListener);
	}
}
