/*
 * An editor wrapper that gives the editor framework a single MifarePlusByControl. It forwards
 * validation, loading, saving, the emission listener and emission requests to that control, and
 * passes the control's modifications on.
 */
package com.zennenia.tc.param.mifare.PlusBy;

import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;

import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

public class MifarePlusByEditor extends MifareEditor {
	private MifarePlusByControl control;

	@Override
	public boolean validateEditor() {
		return control.validateControl();
	}

	@Override
	public void cfgToEditor() {
		control.cfgToControl();
	}

	@Override
	public void editorToCfg() {
		control.controlToCfg();
	}
	
	public void setEmissionListener(ActionListener listener) {
		control.setEmissionListener(listener);
	}
	
	public void performEmission() {
		if (control == null) {
			throw new IllegalStateException();
		}
		control.performEmission();
	}

	/**
	 * This creates the control that every other method uses, so getControls must run before those
	 * methods.
	 */
	@Override
	protected List<MifareEditorControl> getControls() {
		control = new MifarePlusByControl();
		control.setModificationListener(() -> fireModification());
		return Collections.singletonList(control);
	}
}
