/*
 * Combines a checkbox with a time row (title, minute field and help button) that is shown only
 * while the checkbox is selected. getAllowTimeInMinutes reports the field's minutes only when the
 * box is checked, and 0 otherwise. Checkbox clicks and edits in the time field both notify this
 * panel's listeners.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimeBeforePanel extends JPanel implements Notifier {

    private final JCheckBox notIncludeObjectsWithoutRecentEntries;

    private final JPanel timeSettingsPanel;

    private final JLabel timeTitle;

    private final TimeField timeField;

    private final HelpButton timeFieldHelp = new HelpButton(Common.getStr("TimeMomentPanel.TextField.Help"));

    public TimeBeforePanel(String title) {
        setLayout(new GridBagLayout());
        setAlignmentX(Component.LEFT_ALIGNMENT);

        notIncludeObjectsWithoutRecentEntries = new JCheckBox(Common.getStr("TimeMomentPanel.NotIncludeObjects"));
        notIncludeObjectsWithoutRecentEntries.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(notIncludeObjectsWithoutRecentEntries,
                new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        notIncludeObjectsWithoutRecentEntries.addActionListener(e -> onNotIncludeCheckBoxClicked());

        timeSettingsPanel = new JPanel();
        timeSettingsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        timeSettingsPanel.setLayout(new GridBagLayout());
        add(timeSettingsPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));
        // Hidden at start to match the checkbox, which starts unselected.
        timeSettingsPanel.setVisible(false);

        timeTitle = new JLabel(title);
        timeTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        timeSettingsPanel.add(timeTitle, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        timeField = new TimeField(70, 70, TimeField.Mode.WITH_DAY_WITHOUT_SEC);
        timeField.setAlignmentX(Component.LEFT_ALIGNMENT);
        timeSettingsPanel.add(timeField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 0), 0, 0));
        // Default value of 10 minutes, which is returned once the checkbox is selected.
        timeField.setMinutes(10);

        timeFieldHelp.setAlignmentX(Component.LEFT_ALIGNMENT);
        timeSettingsPanel.add(timeFieldHelp, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

        timeField.addEntityListener(e -> notifyNotifierListeners());
    }

    public int getAllowTimeInMinutes() {
        // Example: unchecked with the field at 10 gives 0; checked with the field at 90 gives 90.
        return notIncludeObjectsWithoutRecentEntries.isSelected() ? timeField.getMinutes() : 0;
    }

    /**
     * Sets only the field value and leaves the checkbox as it is, so the value is reported only
     * once the box is checked.
     */
    public void setAllowTimeFromMinutes(int allowedMinutes) {
        timeField.setMinutes(allowedMinutes);
    }

    public void setTitle(String title) {
        timeTitle.setText(title);
    }

    private void onNotIncludeCheckBoxClicked() {
        // Visibility is updated first, then listeners are notified so they read the new state.
        timeSettingsPanel.setVisible(notIncludeObjectsWithoutRecentEntries.isSelected());
        notifyNotifierListeners();
    }

    public void setSelectedNotIncludeObjectsWithoutRecentEntries() {
        // doClick toggles the checkbox and fires its action listener, so the time row's visibility
        // and listener notification follow just as with a user click.
        notIncludeObjectsWithoutRecentEntries.doClick();
    }

}
