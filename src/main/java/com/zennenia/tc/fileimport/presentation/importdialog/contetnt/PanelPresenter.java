/*
 * Contract for an import content panel: its Swing view and the rule built from its current
 * selections.
 */
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt;

import com.zennenia.tc.fileimport.model.core.importrules.ImportRule;

import javax.swing.JPanel;

public interface PanelPresenter<T extends ImportRule> {
    JPanel getView();
    T getImportRule();
}
