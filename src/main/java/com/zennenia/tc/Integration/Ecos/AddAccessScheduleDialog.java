/*
 * Entry form that collects a new access schedule: a required name and a week of time intervals
 * edited in place. The static execute method builds the dialog, shows it, and reads the okResult
 * flag and the two input components once setVisible returns. OK refuses to close while the name is
 * empty. OK and Cancel both dispose the window, and only OK sets the flag, so closing the window
 * any other way also yields null.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.EmptyValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AddAccessScheduleDialog extends TCDialog {
    /**
     * Used as both the minimum and the initial size, so the window cannot be shrunk below 620 by
     * 340.
     */
    private static final Dimension minimumSize = new Dimension(620, 340);
    private static final Dimension confirmButtonSize = new Dimension(120, 25);
    private final RestrictedField nameField;
    private final WeekTimeIntervalsEditor weekTimeIntervalsEditor;
    /**
     * Set true only by the OK handler after the name check passes; execute reads it to choose
     * between returning a schedule and returning null.
     */
    private boolean okResult = false;

    private AddAccessScheduleDialog() {
        super(Common.getStr("AccessSchedule.AddDialog.Title"));
        setMinimumSize(minimumSize);
        setSize(minimumSize);
        center();
        setLayout(new GridBagLayout());

        final JLabel nameLabel = new JLabel(Common.getStr("AccessSchedule.AddDialog.Name") + ":");
        nameField = new RestrictedField(AccessSchedule.NAME_MAX_LENGTH);
        // Recolors the border on each document change: the error color while the text is empty,
        // the theme default otherwise. It runs only when the text is edited, not at construction.
        nameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> {
            if (nameField.getText().isEmpty()) {
                nameField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.ERROR.getColor()));
            } else {
                nameField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
            }
        }));
        final EmptyValidator nameValidator = new EmptyValidator(AccessSchedule.NAME_MAX_LENGTH);
        nameValidator.bindTo(nameField);
        final JPanel namePanel = new JPanel(new GridBagLayout());
        namePanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        namePanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        weekTimeIntervalsEditor = new WeekTimeIntervalsEditor();
        // The editor starts from an empty WeekTimeIntervals and is made editable, so the user
        // builds the whole week from nothing.
        weekTimeIntervalsEditor.setData(new WeekTimeIntervals());
        weekTimeIntervalsEditor.setEditable(true);
        final JPanel editorPanel = new JPanel(new GridBagLayout());
        editorPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("AccessSchedule.AddDialog.Settings")));
        editorPanel.add(weekTimeIntervalsEditor, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 5, 5));

        final JButton okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setMinimumSize(confirmButtonSize);
        okButton.setPreferredSize(confirmButtonSize);
        okButton.addActionListener(e -> {
            // Blocks confirmation while the name is empty: it shows an error, keeps the dialog
            // open and leaves okResult unchanged.
            if (nameField.getText().isEmpty()) {
                Common.error(this, Common.getStr("AccessSchedule.AddDialog.AccessSchedule.AccessScheduleName.Prompt"));
                return;
            }
            okResult = true;
            dispose();
        });
        final JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setMinimumSize(confirmButtonSize);
        cancelButton.setPreferredSize(confirmButtonSize);
        cancelButton.addActionListener(e -> {
            okResult = false;
            dispose();
        });
        final JPanel confirmButtonsPanel = new JPanel(new GridBagLayout());
        confirmButtonsPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        confirmButtonsPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

        // The name row has weighty 0 and the editor row weighty 1, so all extra height goes to the
        // editor. The button row keeps its preferred size and is anchored to the top right.
        add(namePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(editorPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(confirmButtonsPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    }

    public static AccessSchedule execute() {
        final AddAccessScheduleDialog dialog = new AddAccessScheduleDialog();
        dialog.setVisible(true);
        if (dialog.okResult) {
            // The name is trimmed here, after the emptiness check. The schedule is built with id
            // -1 and whatever data the editor holds when the dialog closes.
            return new AccessSchedule(-1, dialog.nameField.getText().trim(), dialog.weekTimeIntervalsEditor.getData());
        } else {
            return null;
        }
    }
}
