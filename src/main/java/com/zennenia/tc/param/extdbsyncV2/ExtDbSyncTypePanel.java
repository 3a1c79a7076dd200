/*
 * Base for the per-source-type settings panels that ExtDbType.createPanel returns. A subclass
 * builds its controls in init, copies an ExtDbSyncSource into them with cfgToPanel and back with
 * panelToCfg, reports validity, and notifies listeners of edits.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot.ExtDbSyncSource;
import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.JPanel;

public abstract class ExtDbSyncTypePanel extends JPanel implements Notifier {

	protected HintManager hintManager;

	protected abstract void init();

	public void setHintManager(HintManager hintManager) {
		this.hintManager = hintManager;
	}

	public abstract void removeHints();

	public abstract ExtDbType getType();

	public abstract boolean validateContent();

	public abstract void cfgToPanel(ExtDbSyncSource source);

	public abstract void panelToCfg(ExtDbSyncSource source);
}
