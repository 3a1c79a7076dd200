/*
 * Shows a resizable 900 by 600 dialog with a status tree, rooted at the given entity id, on the
 * left and an entity detail panel on the right. Selecting a tree item loads that item's type and
 * id into the panel. The OK button closes the dialog.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SmTreeDialog extends TCDialog
{
	private final SmTree tree;
	private final SmEntityPanel paramPanel;		
	
	public SmTreeDialog(JFrame parent, SmEntityId rootId)
	{
		super(parent, Common.getStr("SmTreeDialog.Title"));
			
		setSize(900, 600);
		setResizable(true);
		center();
		setLayout(new GridBagLayout());
		
		JPanel centerPanel = new JPanel(new GridLayout(1, 2, 5, 5));
				
		tree = new SmTree(rootId);
		// Tree selection drives the detail panel; see onTreeSelectionChanged.
		tree.addEntityListener(this::onTreeSelectionChanged);
		paramPanel = new SmEntityPanel();
						
		centerPanel.add(tree);
		centerPanel.add(paramPanel);
				
		Dimension buttonSize = new Dimension(200, 35);
		JButton okButton = new JButton(Common.getStr("Common.ok"));
		okButton.setPreferredSize(buttonSize);
		okButton.setMinimumSize(buttonSize);
		okButton.setMaximumSize(buttonSize);
		okButton.addActionListener(e -> dispose());
							
		// The tree row takes all spare height through its vertical weight of 1, while the button
		// row has weight 0 and sits at the right end.
		add(centerPanel,	new GridBagConstraints(0, 0, 2, 1, 2, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));							
		add(okButton, 		new GridBagConstraints(0, 1, 2, 1, 2, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
	}
	
	public void expandWithErrorStatus()
	{
		tree.expandWithErrorStatus();
	}
	
	public void run()
	{
		setVisible(true);
	}
	
	private void onTreeSelectionChanged(SmTreeData.Item item)
	{
		// Passes a null type and id when the selection is cleared.
		paramPanel.setEntity(
				item == null ? null : item.getType(),
				item == null ? null : item.getId());
	}
}
