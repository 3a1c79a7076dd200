/*
 * Base panel for condition editors, laid out with absolute positions and showing up to two buttons
 * along the top. The buttons open modal choosers for an access point set or an employee set.
 * setData keeps a clone of the given condition and shows only the buttons that condition binds to.
 * Both click handlers store the chosen set on that clone and then notify listeners. Subclasses
 * place their own controls from y=50 downward and override the listener hooks.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.event.Editor;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.server.ApMask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;

public class CondEditor<T extends Cond> extends Editor
{
	protected T m_xData=null;
	private JButton m_xApButton=null;
	private JButton m_xEmpButton=null;
	
	protected CondEditor()
	{
		// With no layout manager, every child needs explicit bounds or a location, which is why
		// the subclasses place each control by coordinates.
		setLayout(null);
		
		m_xApButton=new JButton(Common.getStr("CondEditor.SelectApSet"));
		add(m_xApButton);
		m_xApButton.setBounds(10,10,200,30);
		m_xApButton.setFocusPainted(false);
		m_xApButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				CondEditor.this.onApClick();
			}
		});
		
		m_xEmpButton=new JButton(Common.getStr("CondEditor.SelectEmpSet"));
		add(m_xEmpButton);
		m_xEmpButton.setBounds(220,10,200,30);	
		m_xEmpButton.setFocusPainted(false);
		m_xEmpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				CondEditor.this.onEmpClick();
			}
		});
		
		setSize(430,50);
	}
	
	public void setData(Object xData)
	{
		// The editor keeps what clone() returns, not the object passed in, so callers read the
		// edits back through getData().
		m_xData=(T)((Cond)xData).clone();
		
		m_xApButton.setVisible(m_xData.bindsToApSet());
		m_xEmpButton.setVisible(m_xData.bindsToEmpSet());
		
		// When only the employee button shows, it moves to x=10 so no gap is left where the access
		// point button would be.
		if (m_xApButton.isVisible()) m_xEmpButton.setBounds(220,10,200,30);
		else m_xEmpButton.setBounds(10,10,200,30);		
	}
	
	public T getData()
	{
		return m_xData;
	}
	
	public void stopEditing()
	{
	}
	
	private void onApClick()
	{
		// This check also ignores clicks that arrive before setData has run.
		if ((m_xData==null) || !m_xData.bindsToApSet()) return;
		
		ApMask x=null;
		
		ApChooserFrame d=new ApChooserFrame(MainWindow.get(), Common.getStr("CondEditor.SelectApSet.Title"));
		d.setApMask(m_xData.getApSet());
		d.setEnableApFilter(false);
		d.setPrefilter(new UserRestrictionApPrefilter());
		if (d.execute())
		{
			x=d.getApMask();
		}	
	
		// A cancelled dialog leaves x null, so the condition stays unchanged and no listener is
		// notified.
		if (x!=null)
		{
			m_xData.setApSet(x);
			notifyListeners();
		}
	}
	
	private void onEmpClick()
	{
		if ((m_xData==null) || !m_xData.bindsToEmpSet()) return;
		
		PersonalChooserFrame2 chooser=new PersonalChooserFrame2(MainWindow.get());
		chooser.setTitle(Common.getStr("CondEditor.SelectEmpSet.Title"));
		chooser.setSet(m_xData.getEmpSet());
		if (chooser.execute())
		{
			m_xData.setEmpSet((HashSet)chooser.getSet());
			notifyListeners();
		}
	}
	
	public void removeAllListeners()
	{
	}
	
	public void addAllListeners()
	{	
	}
}
