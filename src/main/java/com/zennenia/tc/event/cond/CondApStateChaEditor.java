/*
 * Provides the form that edits a state-change condition: one state-set editor placed below the
 * base form. Its change events pass through a single stored listener into onDataChanged. That
 * method copies the value into the edited condition and then notifies this editor's own listeners.
 * setData fills the field from the condition being edited.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.ApStateSetEditor;

//============================================================================
// редактор "условие: изменение состояния выбранной точки доступа"
//============================================================================
public class CondApStateChaEditor extends CondEditor<CondApStateCha> {
	//------------------------------------------------------------------------
	// текстовый редактор множества переходов состояний, которые вызывают выполнение условия
	private ApStateSetEditor m_xApStateSetEditor;
	
	//------------------------------------------------------------------------
	// перехватчики событий в редакторах значений в форме
	//------------------------------------------------------------------------
	private EditorListener m_xEditorListener = new EditorListener() {
		@Override
		public void onDataChanged() {
			// Delegates to the outer method; keeping one stored instance lets add and remove refer
			// to the same listener.
			CondApStateChaEditor.this.onDataChanged();
		}
	};
	
	
	//------------------------------------------------------------------------
	// конструктор
	//------------------------------------------------------------------------
	public CondApStateChaEditor() {
		super();

		m_xApStateSetEditor = new ApStateSetEditor();
		add(m_xApStateSetEditor);
		m_xApStateSetEditor.setLocation(0, 50);
		
		// Listeners are attached only after the child editor is created, because addAllListeners
		// dereferences it.
		addAllListeners();
		
		setSize(530, 80);
	}

	//------------------------------------------------------------------------
	@Override
	public void setData(Object xData) {
		super.setData(xData);

		// The base call runs first, and the field is then filled from m_xData, so the value shown
		// comes from that object.
		m_xApStateSetEditor.setValue(m_xData.getApStateSet());
	}

	//------------------------------------------------------------------------
	// сохраняем внесённые в форму изменения в редактируемый объект
	//------------------------------------------------------------------------
	private void onDataChanged() {
		// Every change is written straight into the edited condition, so the condition object, not
		// the form, holds the current value.
		m_xData.setApStateSet(m_xApStateSetEditor.getValue());

		notifyListeners();
	}

	//------------------------------------------------------------------------
	// включение/отключение перехватчиков событий ввода данных
	//------------------------------------------------------------------------
	@Override
	public void removeAllListeners() {
		// Only the stored instance attached in addAllListeners is detached here, which keeps the
		// two methods a matching pair.
		m_xApStateSetEditor.removeListener(m_xEditorListener);
	}

	//------------------------------------------------------------------------
	@Override
	public void addAllListeners() {
		m_xApStateSetEditor.addListener(m_xEditorListener);
	}
}
//============================================================================
