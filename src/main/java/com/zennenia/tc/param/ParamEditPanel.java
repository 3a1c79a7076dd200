package com.zennenia.tc.param;

import com.zennenia.tc.tools.editor.Notifier;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Base for settings tabs: cfgToPanel loads settings into the panel, validateData checks the input,
 * panelToCfg stores it.
 */
public abstract class ParamEditPanel extends JPanel implements Notifier {

	public ParamEditPanel(LayoutManager layout) {
		super(layout);
	}
	public ParamEditPanel() {
		super();
	}

	/**
	 * Вызывается при загрузке таба для заполнения панели из настроек
	 */
	public abstract void cfgToPanel();

	/**
	 * Called by the dialog only for tabs that were modified, and only after every modified tab has
	 * passed validation.
	 */
	public abstract void panelToCfg();

	public abstract boolean validateData();

	/**
	 * Флаг наличия несохранённых изменений
	 */
	public abstract boolean containsUnsavedChanges();

	/**
	 * Отменить изменения
	 */
	public abstract void discardChanges();

	/**
	 * Применить изменения
	 */
	public abstract void applyChanges();
}
