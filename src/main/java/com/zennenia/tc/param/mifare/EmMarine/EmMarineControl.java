/*
 * Edits the EM-Marine settings stored under the "EMM" qualifier: whether reading is on, whether a
 * fixed facility code is used, and that code. Widget visibility carries the state: the facility
 * checkbox shows only when reading is enabled, and the label and field show only when both boxes
 * are ticked. validateControl and controlToCfg read those visibility flags to decide what to check
 * and what to write. Every checkbox change and every edit of the field reports a modification to
 * the owner. controlToCfg parses the field without a guard, so validateControl must run first.
 */
package com.zennenia.tc.param.mifare.EmMarine;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Control panel for properties of an EM-Marine card read.
 */
public class EmMarineControl extends MifareEditorControl
{
	private final JCheckBox enabledCheck;
	private final JCheckBox fixedFacilityCheck;
	private final JLabel fixedFacilityLabel;
	private final JTextField fixedFacilityField;

	EmMarineControl()
	{
		final DocumentListener documentListener = new DocumentListener()
		{
			@Override
			public void removeUpdate(final DocumentEvent e)
			{
				fireModification();
			}

			@Override
			public void insertUpdate(final DocumentEvent e)
			{
				fireModification();
			}

			@Override
			public void changedUpdate(final DocumentEvent e)
			{
				// plain text components don't fire these events
			}
		};

		this.enabledCheck = new JCheckBox(Common.getStr("MifareEditTab.EmMarine.Enabled"));

		this.fixedFacilityCheck = new JCheckBox(Common.getStr("MifareEditTab.EmMarine.FixedFacilityCodeEnabled"));
		this.fixedFacilityLabel = new JLabel(Common.getStr("MifareEditTab.EmMarine.FixedFacilityCode"));
		this.fixedFacilityField = new TextFieldWithContextMenu();
		this.fixedFacilityField.getDocument().addDocumentListener(documentListener);

		// These start hidden because both checkboxes start unselected; refreshVisibility
		// recomputes them once either box changes state.
		this.fixedFacilityCheck.setVisible(false);
		this.fixedFacilityLabel.setVisible(false);
		this.fixedFacilityField.setVisible(false);

		// Item events fire only on a real change of state, so setting a box to the value it
		// already has leaves visibility as it is.
		this.enabledCheck.addItemListener((e) ->
		{
			this.refreshVisibility();
			this.fireModification();
		});

		this.fixedFacilityCheck.addItemListener((e) ->
		{
			this.refreshVisibility();
			this.fireModification();
		});

		final Box hBox = Box.createHorizontalBox();
		hBox.add(this.fixedFacilityLabel);
		hBox.add(Box.createHorizontalStrut(7));
		// Four columns are enough for a code of up to three digits. Pinning the maximum size to
		// the preferred size stops the horizontal box from stretching the field across the panel.
		this.fixedFacilityField.setColumns(4);
		this.fixedFacilityField.setMaximumSize(this.fixedFacilityField.getPreferredSize());
		hBox.add(this.fixedFacilityField);

		// A Y_AXIS BoxLayout lines children up by their alignmentX, so giving all three rows the
		// same value puts them on a common left edge.
		this.enabledCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.fixedFacilityCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		hBox.setAlignmentX(Component.LEFT_ALIGNMENT);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(this.enabledCheck);

		this.add(this.fixedFacilityCheck);
		this.add(hBox);
	}

	private void refreshVisibility()
	{
		// The label and field need both boxes ticked, so unticking the enable box hides all three
		// even while the facility box stays selected.
		this.fixedFacilityCheck.setVisible(this.enabledCheck.isSelected());
		this.fixedFacilityLabel.setVisible(this.enabledCheck.isSelected() && this.fixedFacilityCheck.isSelected());
		this.fixedFacilityField.setVisible(this.enabledCheck.isSelected() && this.fixedFacilityCheck.isSelected());
	}

	@Override
	public boolean validateControl()
	{
		// isVisible returns the flag set by refreshVisibility, so a code that is switched off
		// passes without being checked.
		if (!this.fixedFacilityField.isVisible())
		{
			return true; // nothing to validate
		}

		// -1 lies outside 0..255, so a parse failure ends in the range check. For example "abc"
		// stays -1 and " 300 " trims to 300, and both are rejected with the message.
		int facilityCode = -1;

		try
		{
			facilityCode = Integer.parseInt(this.fixedFacilityField.getText().trim());
		}
		catch (final Exception ignored) {
			// an unparsable value stays out of range and is reported below
		}

		if (facilityCode < 0 || facilityCode > 255)
		{
			Common.info(this,
				Common.getStr("MifareEditTab.EmMarine.InvalidFacilityCode"));
			return false;
		}

		return true;
	}

	@Override
	public void cfgToControl()
	{
		final String qualifier = "EMM";
		final boolean enabled = MifareDbParams.getInt(qualifier, "ENABLED") != 0;
		final boolean fixedFacilityCodeEnabled = MifareDbParams.getInt(qualifier,
				"FIXED_FACILITY_ENABLED") != 0;
		int fixedFacilityCode = MifareDbParams.getInt(qualifier, "FIXED_FACILITY");

		// A stored value outside 0..255 is shown as 0 instead; for example, 300 becomes 0.
		if (fixedFacilityCode < 0 || fixedFacilityCode > 255)
		{
			fixedFacilityCode = 0;
		}

		// Changing a box's state fires its item listener, which updates visibility. setText also
		// raises document events, so loading can report modifications.
		this.enabledCheck.setSelected(enabled);
		this.fixedFacilityCheck.setSelected(fixedFacilityCodeEnabled);
		this.fixedFacilityField.setText(Integer.toString(fixedFacilityCode));
	}

	@Override
	public void controlToCfg()
	{
		final String qualifier = "EMM";
		MifareDbParams.setInt(qualifier, "ENABLED", this.enabledCheck.isSelected() ? 1 : 0);

		// Hidden widgets are not written, so the stored facility flag and code keep their old
		// values while the feature is off.
		if (this.fixedFacilityCheck.isVisible())
		{
			MifareDbParams.setInt(
				qualifier,
				"FIXED_FACILITY_ENABLED",
				this.fixedFacilityCheck.isSelected() ? 1 : 0);
		}

		if (this.fixedFacilityField.isVisible())
		{
			final String text = this.fixedFacilityField.getText().trim();
			// This relies on validateControl having accepted the text; anything unparsable would
			// throw NumberFormatException here.
			MifareDbParams.setInt(qualifier, "FIXED_FACILITY", Integer.parseInt(text));
		}
	}
}
