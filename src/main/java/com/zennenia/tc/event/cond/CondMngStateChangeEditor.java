/*
 * Editor for a management-state-change condition, with a state-set editor and an online-only check
 * box under the base buttons. Both controls lead to one handler that copies their values into the
 * held condition and notifies listeners. setData must run before any control fires, since the held
 * condition starts out null.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.MngStateChangeSetEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class CondMngStateChangeEditor extends CondEditor<CondMngStateChange>
{
	private MngStateChangeSetEditor m_xMngStateChangeSetEditor;
	private JCheckBox m_xOnlineOnlyCheck;
	
	/**
	 * Wraps the state-set editor's callback so that it reaches the same onDataChanged as the check
	 * box does.
	 */
	private EditorListener m_xEditorListener=new EditorListener()
	{
		public void onDataChanged()
		{
			CondMngStateChangeEditor.this.onDataChanged();
		}
	};
	
	private ActionListener m_xActionListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent xEvent)
		{
			CondMngStateChangeEditor.this.onDataChanged();
		}
	};
	
	public CondMngStateChangeEditor()
	{
		m_xMngStateChangeSetEditor=new MngStateChangeSetEditor();	
		add(m_xMngStateChangeSetEditor);
		m_xMngStateChangeSetEditor.setLocation(0,50);
		
		m_xOnlineOnlyCheck=new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
		add(m_xOnlineOnlyCheck);
		m_xOnlineOnlyCheck.setBounds(0,80,500,20);
		
		setSize(580,110);
		addAllListeners();
	}
	
	public void setData(Object xData)
	{
		super.setData(xData);
		
		// Loads the stored state set into its editor; for example, 12 read from PARAM2 goes in
		// unchanged. setSelected on the check box fires no action event.
		m_xMngStateChangeSetEditor.setValue(m_xData.getMngStateSet());
		m_xOnlineOnlyCheck.setSelected(m_xData.getOnlineOnly());
	}
	
	private void onDataChanged()
	{
		// Both controls are read on each change, so a change to either one writes the current
		// value of the other as well.
		m_xData.setMngStateSet(m_xMngStateChangeSetEditor.getValue());
		m_xData.setOnlineOnly(m_xOnlineOnlyCheck.isSelected());
		notifyListeners();
	}
	
	/**
	 * These calls mirror addAllListeners with the same listener instances, so one call undoes the
	 * other.
	 */
	public void removeAllListeners()
	{
		m_xMngStateChangeSetEditor.removeListener(m_xEditorListener);
		m_xOnlineOnlyCheck.removeActionListener(m_xActionListener);
	}
	
	public void addAllListeners()
	{
		m_xMngStateChangeSetEditor.addListener(m_xEditorListener);
		m_xOnlineOnlyCheck.addActionListener(m_xActionListener);
	}
}
