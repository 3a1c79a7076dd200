/*
 * Edits a voltage condition through one voltage-set editor. setData hands the whole condition to
 * that editor. Each change it reports copies the voltage set and online-only setting back into the
 * condition, then notifies listeners.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.VoltageSetEditor;

public class CondVoltageEditor extends CondEditor<CondVoltage> {
    private VoltageSetEditor m_xVoltageSetEditor = new VoltageSetEditor();

    public CondVoltageEditor() {
	add(m_xVoltageSetEditor);
	m_xVoltageSetEditor.setLocation(0, 50);
	m_xVoltageSetEditor.addListener(new EditorListener() {
	    public void onDataChanged() {
		CondVoltageEditor.this.onDataChanged();
	    }
	});

	setSize(530, 120);
    }

    public void setData(CondVoltage xData) {
	super.setData(xData);
	m_xVoltageSetEditor.setValue(xData);
    }

    private void onDataChanged() {
	// Both fields are read from the helper's current value on every change, not only the one that
	// changed.
	m_xData.setVoltageSet(m_xVoltageSetEditor.getValue().getVoltageSet());
	m_xData.setOnlineOnly(m_xVoltageSetEditor.getValue().getOnlineOnly());
	notifyListeners();
    }
}
