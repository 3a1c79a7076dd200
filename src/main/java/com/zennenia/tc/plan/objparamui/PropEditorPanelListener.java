/*
 * Callback that PropEditorPanel runs after a value-cell edit has changed the object.
 */
package com.zennenia.tc.plan.objparamui;

public interface PropEditorPanelListener {
	public void onObjectChanged();
}
