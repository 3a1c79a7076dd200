/*
 * Shows a set of access point ids as read-only text, next to a "..." button that opens an
 * ObjectsChooser over the hardware tree. On OK, group nodes are removed and the remaining items
 * form an ApMask; only a mask that differs from the current one replaces the set, refreshes the
 * text and notifies listeners. For a user with an access point restriction, updateInfoField also
 * removes ids outside that user's mask from the stored set itself, so the set can shrink while its
 * text is refreshed. getChosenAccessPoints returns a read-only view of the live set.
 */
package com.zennenia.tc.rules.filter;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AccessPointChooserPanel extends JPanel implements Notifier
{
	private final static String SELECTION_BUTTON_TITLE = "...";

	/**
	 * Shared by the chooser, the info text and getChosenAccessPoints; replaced as a whole on each
	 * changed choice.
	 */
	private final Set<Integer> setItems = new HashSet<>();

	private final JTextField infoTextField = new TextFieldWithContextMenu();
	private final JButton setButton = new JButton(SELECTION_BUTTON_TITLE);


	public AccessPointChooserPanel()
	{
		super(new GridBagLayout());

		// The text field sits in column 0 with weight 1.0 and takes all extra width; the button in
		// column 2 keeps its preferred size.
		add(infoTextField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(setButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		setButton.addActionListener(e -> onSetButtonClick());

		// The field is disabled, so the set changes only through the chooser or clear().
		infoTextField.setEnabled(false);
	}

	private void onSetButtonClick()
	{
		// A null result means the chooser was cancelled or the choice was unchanged; neither
		// updates the set nor notifies listeners.
		final Set<Integer> result = chooseApMask();

		if (result != null)
		{
			setItems.clear();
			setItems.addAll(result);
			updateInfoField();
			notifyNotifierListeners();
		}
	}

	private Set<Integer> chooseApMask()
	{
		// The chooser works from a snapshot copy of setItems.
		final Set<Integer> sourceSet = new HashSet<>(setItems);
		final ApMask selected = new ApMask(sourceSet);

		final ObjectsChooser chooser = new ObjectsChooser(Common.getStr("ApChooserFrame.DefaultTitle"), Database.getHwDataHolder().getTreeData(), selected.toHwDataSet());
		chooser.setVisible(true);

		if (chooser.getCloseAction() == ObjectsChooser.CloseAction.OK)
		{
			final Set<HwDataItem> resultSet = chooser.getSelectedObjects();
			// Groups are removed so that only individual devices go into the mask.
			resultSet.removeIf(HwDataItem::isGroup);
			final ApMask newApMask = new ApMask((Collection) resultSet);

			// An unchanged choice returns null, so listeners are not told about a no-op.
			if (newApMask.equals(selected))
			{
				return null;
			}

			return newApMask.toSet();
		}

		return null;
	}

	private void updateInfoField()
	{
		final StringBuilder sb = new StringBuilder();

		if (!setItems.isEmpty())
		{
			if (ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null)
			{
				final ApMask xApMask = ActiveUser.getUser().getApMask(); // user mask
				// This removes ids from setItems itself, not only from the text, so
				// getChosenAccessPoints no longer returns them afterwards.
				setItems.removeIf(devId -> !xApMask.get(devId)); // remove devices out of user mask
			}

			sb.append(Common.getApList(new ApMask(setItems), false, true));
		}

		infoTextField.setText(sb.toString());
	}

	/**
	 * Empties the set and text without notifying listeners.
	 */
	public void clear()
	{
		setItems.clear();
		infoTextField.setText("");
	}

	/**
	 * Enables or disables only the button; super.setEnabled is not called, and the text field
	 * stays disabled.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		setButton.setEnabled(enabled);
	}

	public Set<Integer> getChosenAccessPoints()
	{
		// The view follows later changes to setItems but cannot be used to change it.
		return Collections.unmodifiableSet(setItems);
	}
}
