/*
 * Provides the form that edits a break-in condition, with two controls placed below the base form:
 * a direction-set editor and an online-only check box. Both controls feed the same onDataChanged,
 * which copies both values into the edited condition together and then notifies this editor's
 * listeners. setData fills both controls from the condition. The add and remove listener methods
 * attach or detach the stored listener instances as a pair.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.DirSetEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

//============================================================================
// редактор "условие: взлом точки доступа"
//============================================================================
public class CondBreakEditor extends CondEditor<CondBreak> {
	//------------------------------------------------------------------------
	// текстовый редактор точек отслеживаемых направлений
	private DirSetEditor m_xDirSetEditor;
	
	// контрол, разрешающий/запрещающий наблюдение только для ONLINE точек
	private JCheckBox m_xOnlineOnlyCheck;

	
	//------------------------------------------------------------------------
	// перехватчики событий в редакторах значений в форме
	//------------------------------------------------------------------------
	private EditorListener m_xEditorListener = new EditorListener() {
		@Override
		public void onDataChanged() {
			CondBreakEditor.this.onDataChanged();
		}
	};

	private ActionListener m_xActionListener = new ActionListener() {
		public void actionPerformed (ActionEvent xEvent) {
			// The check box raises action events rather than editor events, so it needs its own
			// adapter to reach the shared handler.
			CondBreakEditor.this.onDataChanged();
		}
	};

	
	//------------------------------------------------------------------------
	// конструктор
	//------------------------------------------------------------------------
	public CondBreakEditor() {
		super();

		m_xDirSetEditor = new DirSetEditor();
		m_xDirSetEditor.setAllowX(true);
		add(m_xDirSetEditor);
		m_xDirSetEditor.setLocation(0, 50);
		
		// The label text is looked up by key instead of being written inline.
		m_xOnlineOnlyCheck = new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
		add(m_xOnlineOnlyCheck);
		// The check box spans y 80 to 100, which leaves 10 pixels beneath it inside the
		// 110-pixel-high panel set at the end of the constructor.
		m_xOnlineOnlyCheck.setBounds(0, 80, 500, 20);		

		addAllListeners();
		
		setSize(530, 110);
	}

	//------------------------------------------------------------------------
	@Override
	public void setData(Object xData) {
		super.setData(xData);

		m_xDirSetEditor.setValue(m_xData.getDirSet());
		
		m_xOnlineOnlyCheck.setSelected(m_xData.getOnlineOnly());
	}

	//------------------------------------------------------------------------
	// сохраняем внесённые в форму изменения в редактируемый объект
	//------------------------------------------------------------------------
	private void onDataChanged() {
		// Both fields are copied on each event, whichever control fired, so the condition always
		// matches the whole form.
		m_xData.setDirSet(m_xDirSetEditor.getValue());
		m_xData.setOnlineOnly(m_xOnlineOnlyCheck.isSelected());

		notifyListeners();
	}

	//------------------------------------------------------------------------
	// включение/отключение перехватчиков событий ввода данных
	//------------------------------------------------------------------------
	@Override
	public void removeAllListeners() {
		m_xDirSetEditor.removeListener(m_xEditorListener);

		// Swing removes a listener only if it matches one that was added, so detaching must use
		// the stored instance; a new object would not match.
		m_xOnlineOnlyCheck.removeActionListener(m_xActionListener);
	}

	//------------------------------------------------------------------------
	@Override
	public void addAllListeners() {
		m_xDirSetEditor.addListener(m_xEditorListener);

		m_xOnlineOnlyCheck.addActionListener(m_xActionListener);
	}
}
//============================================================================
