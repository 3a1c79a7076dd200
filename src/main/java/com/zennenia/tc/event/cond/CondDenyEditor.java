/*
 * Edits a deny condition with a direction-set editor and two check boxes placed under the base
 * class's selection buttons. setData unpacks the stored flags and the online flag into the
 * controls, and onDataChanged rebuilds them from the controls and notifies listeners. setData must
 * run before the user touches any control, because the held condition is null until then.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.DirSetEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class CondDenyEditor extends CondEditor<CondDeny>
{
	private DirSetEditor m_xDirSetEditor;
	private JCheckBox m_xOnUnknownObjCheck;
	private JCheckBox m_xOnlineOnlyCheck;
	
	/**
	 * Both listeners lead to the same onDataChanged, so each change rewrites the condition from
	 * all three controls, not only from the one that moved.
	 */
	private EditorListener m_xEditorListener=new EditorListener()
	{
		public void onDataChanged()
		{
			CondDenyEditor.this.onDataChanged();
		}
	};
	
	private ActionListener m_xActionListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent xEvent)
		{
			CondDenyEditor.this.onDataChanged();
		}
	};
	
	public CondDenyEditor()
	{
		m_xDirSetEditor=new DirSetEditor();
		m_xDirSetEditor.setAllowX(false);
		add(m_xDirSetEditor);			
		m_xDirSetEditor.setLocation(0,50);		
					
		m_xOnUnknownObjCheck=new JCheckBox(Common.getStr("CondEditor.OnDeny.OnUnknownObjects"));
		add(m_xOnUnknownObjCheck);
		m_xOnUnknownObjCheck.setBounds(0,80,500,20);
		
		m_xOnlineOnlyCheck=new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
		add(m_xOnlineOnlyCheck);
		m_xOnlineOnlyCheck.setBounds(0,100,500,20);
		
		setSize(530,130);
		addAllListeners();
	}

	public void setData(Object xData)
	{
		super.setData(xData);
		
		// low four bits hold the direction set, bit 0x10 the unknown objects flag
		int iFlags=m_xData.getFlags();
			
		// Stored flags 0x35 give direction set 5 and a ticked unknown-objects box, while the 0x20
		// bit is shown in no control.
		m_xDirSetEditor.setValue(iFlags & 0xf);
		m_xOnUnknownObjCheck.setSelected((iFlags & 0x10) != 0);
		m_xOnlineOnlyCheck.setSelected(m_xData.getOnlineOnly());
	}
	
	private void onDataChanged()
	{
		// Because the flags start from zero, any loaded bit above 0x10 is dropped on the first
		// edit. For example, direction set 5 with the box ticked gives 5 | 0x10 = 0x15 (21).
		int iFlags=0;

		iFlags|=(m_xDirSetEditor.getValue() & 0xf);
		if (m_xOnUnknownObjCheck.isSelected()) iFlags|=0x10;
		
		m_xData.setFlags(iFlags);
		m_xData.setOnlineOnly(m_xOnlineOnlyCheck.isSelected());
		notifyListeners();
	}
	
	/**
	 * Detaches the same listener instances that addAllListeners attached, so calling the two in
	 * turn leaves the registrations as they were.
	 */
	public void removeAllListeners()
	{
		m_xDirSetEditor.removeListener(m_xEditorListener);
		m_xOnUnknownObjCheck.removeActionListener(m_xActionListener);
		m_xOnlineOnlyCheck.removeActionListener(m_xActionListener);
	}
	
	public void addAllListeners()
	{
		m_xDirSetEditor.addListener(m_xEditorListener);
		m_xOnUnknownObjCheck.addActionListener(m_xActionListener);
		m_xOnlineOnlyCheck.addActionListener(m_xActionListener);
	}
}
