/*
 * Editor for a door-hold condition with a single online-only check box under the base buttons.
 * Ticking or clearing the box copies its state into the held condition and notifies listeners.
 * setData must run first, because the condition starts out null.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class CondOnDoorHoldEditor extends CondEditor<CondOnDoorHold>
{
	private JCheckBox m_xOnlineOnlyCheck;
	
	private ActionListener m_xActionListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent xEvent)
		{
			CondOnDoorHoldEditor.this.onDataChanged();
		}
	};
	
	public CondOnDoorHoldEditor()
	{
		m_xOnlineOnlyCheck=new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
		add(m_xOnlineOnlyCheck);
		// The box sits at y=50, just below the base buttons, which end at y=40.
		m_xOnlineOnlyCheck.setBounds(0,50,500,20);
		
		setSize(530,80);
		addAllListeners();
	}
	
	public void setData(Object xData)
	{
		super.setData(xData);
		
		// setSelected fires no action event, so loading data does not call onDataChanged.
		m_xOnlineOnlyCheck.setSelected(m_xData.getOnlineOnly());
	}
	
	private void onDataChanged()
	{		
		m_xData.setOnlineOnly(m_xOnlineOnlyCheck.isSelected());
		notifyListeners();
	}
	
	public void removeAllListeners()
	{
		m_xOnlineOnlyCheck.removeActionListener(m_xActionListener);
	}
	
	public void addAllListeners()
	{
		m_xOnlineOnlyCheck.addActionListener(m_xActionListener);
	}
}
