/*
 * Swing editor for one MiscNexusEvacSettings value: an access-point selector and a sound editor
 * arranged in a GridBagLayout. setDataImplementation copies the value's AP id and sound name into
 * the two child editors. getData builds a new settings object from their current contents and is
 * declared to throw IncompleteEntityException. Changes in either child are forwarded to this
 * editor's own notifier listeners, which is how the enclosing tab learns about edits.
 */
package com.zennenia.tc.misc.nexusevac;

import com.zennenia.tc.Common;
import com.zennenia.tc.hw.ApSelectorPanel;
import com.zennenia.tc.sound.SoundEffectEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * UI to edit elements of {@link MiscNexusEvacSettings}.
 */
public class MiscNexusEvacEditor extends SwingPanelDataEditor<MiscNexusEvacSettings>
{
	private final ApSelectorPanel apPanel;

	private final SoundEffectEditor soundEditor;

	public MiscNexusEvacEditor()
	{
		setLayout(new GridBagLayout());

		JLabel fireLabel = new JLabel(Common.getStr("Misc.NexusEvac.ParamTab.Fire"));
		apPanel = new ApSelectorPanel((JDialog) null, null, false);
		apPanel.addNotifierListener(this::notifyNotifierListeners);
		apPanel.setPreferredSize(new Dimension(270, 20));

		JLabel soundLabel = new JLabel(Common.getStr("Misc.NexusEvac.ParamTab.PlaySound"));
		soundEditor = new SoundEffectEditor();
		soundEditor.addNotifierListener(this::notifyNotifierListeners);

		// Row 0 holds the label and the AP selector side by side. The sound label and sound editor
		// each span both columns on rows 1 and 2, indented 10 pixels.
		add(fireLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		add(apPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(soundLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
		add(soundEditor, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
	}

	@Override
	public void setDataImplementation(MiscNexusEvacSettings data)
	{
		apPanel.setApID(data.apID);
		soundEditor.setData(data.soundName);
	}

	@Override
	public MiscNexusEvacSettings getData() throws IncompleteEntityException
	{
		return new MiscNexusEvacSettings(apPanel.getApID(), soundEditor.getData());
	}
}
