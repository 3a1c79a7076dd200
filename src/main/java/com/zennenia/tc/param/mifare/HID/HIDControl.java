/*
 * A Swing panel that edits the HID settings: an enable checkbox, a nested checkbox for a fixed
 * facility code, and a short text field that holds that code. Visibility cascades from the top
 * checkbox down, and every user edit is reported through fireModification. cfgToControl loads the
 * three values from MifareDbParams under the "HID" qualifier. validateControl checks the code
 * while the field is shown, and controlToCfg writes back only the parts that are currently
 * visible.
 */
package com.zennenia.tc.param.mifare.HID;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HIDControl extends MifareEditorControl {
    private final JCheckBox enabledCheck;
    private final JCheckBox fixedFacilityCheck;

    private final JLabel fixedFacilityLabel;
    private final JTextField fixedFacilityField;

    /**
     * Builds every component with the two sub-options hidden. Checkbox and text edits both feed
     * into fireModification. changedUpdate is left empty because it only reports attribute
     * changes, which never alter the plain text.
     */
    HIDControl() {
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                fireModification();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                fireModification();
            }

            @Override
            public void changedUpdate(DocumentEvent e) { }
        };

        enabledCheck = new JCheckBox(Common.getStr("MifareEditTab.HID.P2.Enabled"));
        fixedFacilityCheck = new JCheckBox(Common.getStr("MifareEditTab.HID.FixedFacilityCodeEnabled"));

        fixedFacilityLabel = new JLabel(Common.getStr("MifareEditTab.HID.FixedFacilityCode"));
        fixedFacilityField = new TextFieldWithContextMenu();
        fixedFacilityField.getDocument().addDocumentListener(documentListener);

        // The hidden start matches an unselected enable box; refreshVisibility takes over from the
        // first checkbox state change.
        fixedFacilityCheck.setVisible(false);
        fixedFacilityLabel.setVisible(false);
        fixedFacilityField.setVisible(false);

        // Both checkboxes recompute visibility before notifying, so listeners see the layout that
        // matches the new state.
        enabledCheck.addItemListener(e -> {
            refreshVisibility();
            fireModification();
        });
        fixedFacilityCheck.addItemListener(e -> {
            refreshVisibility();
            fireModification();
        });

        Box hBox = Box.createHorizontalBox();
        hBox.add(fixedFacilityLabel);
        hBox.add(Box.createHorizontalStrut(7));
        fixedFacilityField.setColumns(4);
        // Pinning the maximum size to the preferred size keeps the horizontal BoxLayout from
        // stretching the 4-column field across the panel.
        fixedFacilityField.setMaximumSize(fixedFacilityField.getPreferredSize());
        hBox.add(fixedFacilityField);

        // All three rows need the same left alignment; BoxLayout offsets children whose X
        // alignments differ.
        enabledCheck.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        fixedFacilityCheck.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        hBox.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(enabledCheck);
        add(fixedFacilityCheck);
        add(hBox);
    }

    /**
     * The label and field appear only when both boxes are ticked. For example, enabled on and
     * fixed off shows the fixed checkbox but hides the code row.
     */
    private void refreshVisibility() {
        fixedFacilityCheck.setVisible(enabledCheck.isSelected());
        fixedFacilityLabel.setVisible(enabledCheck.isSelected() && fixedFacilityCheck.isSelected());
        fixedFacilityField.setVisible(enabledCheck.isSelected() && fixedFacilityCheck.isSelected());
    }

    @Override
    public boolean validateControl() {
        // A hidden field is not written by controlToCfg, so its text is not checked.
        if (!fixedFacilityField.isVisible())
            return true;

        // The -1 sentinel survives any parse failure and then fails the range test. For example,
        // "abc" gives -1 and is rejected, "300" parses but is out of range, and " 42 " trims to 42
        // and passes.
        int facilityCode = -1;

        try {
            facilityCode = Integer.parseInt(fixedFacilityField.getText().trim());
        } catch(Exception ignored) { }

        // Facility code must fit into one byte
        if (facilityCode >= 0 && facilityCode <= 255)
            return true;

        Common.info(this, Common.getStr("MifareEditTab.HID.InvalidFacilityCode"));
        return false;
    }

    @Override
    public void cfgToControl() {
        final String qualifier = "HID";

        // Any nonzero stored value counts as on.
        boolean enabled = MifareDbParams.getInt(qualifier, "ENABLED") != 0;
        boolean fixedFacilityCodeEnabled = MifareDbParams.getInt(qualifier, "FIXED_FACILITY_ENABLED") != 0;
        int fixedFacilityCode = MifareDbParams.getInt(qualifier, "FIXED_FACILITY");
        // An out-of-range stored code is shown as 0, so the field always starts with text that
        // validateControl accepts.
        if (fixedFacilityCode < 0 || fixedFacilityCode > 255)
            fixedFacilityCode = 0;

        // setSelected fires the item listeners only when the state actually changes; those
        // listeners refresh visibility and report a modification.
        enabledCheck.setSelected(enabled);
        fixedFacilityCheck.setSelected(fixedFacilityCodeEnabled);
        fixedFacilityField.setText(Integer.toString(fixedFacilityCode));
    }

    @Override
    public void controlToCfg() {
        final String qualifier = "HID";

        MifareDbParams.setInt(qualifier, "ENABLED", enabledCheck.isSelected() ? 1 : 0);

        // Only visible parts are saved. When HID is disabled, the stored fixed-facility flag and
        // code keep their previous values.
        if (fixedFacilityCheck.isVisible())
            MifareDbParams.setInt(qualifier, "FIXED_FACILITY_ENABLED", fixedFacilityCheck.isSelected() ? 1 : 0);

        if (fixedFacilityField.isVisible()) {
            String text = fixedFacilityField.getText().trim();
            // Expects validateControl to have passed first, since Integer.parseInt throws
            // NumberFormatException on text that validateControl rejects.
            MifareDbParams.setInt(qualifier, "FIXED_FACILITY", Integer.parseInt(text));
        }
    }
}
