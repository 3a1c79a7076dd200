/*
 * Shows an AccessLevelPenalty as read-only text beside a "..." button that opens
 * AccessLevelPenaltyDialog for the same object. Only when the dialog ends with OK is the label
 * refreshed and are the Notifier listeners told about the change.
 */
package com.zennenia.tc.misc.simonsvossclub2.ui;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.misc.simonsvossclub2.base.AccessLevelPenalty;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class AccessLevelPenaltyEditor extends JPanel implements Notifier {

    private AccessLevelPenalty data = null;

    private JLabel valueField;
    private JButton editButton;

    /**
     * Constructor
     */
    public AccessLevelPenaltyEditor() {
        setLayout(new BorderLayout());

        valueField = new JLabel();
        valueField.setBorder(
            new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor())
        );
        add(valueField, BorderLayout.CENTER);

        editButton = new JButton("...");
        // BorderLayout.EAST uses the preferred width of 30 and stretches the height to fill the
        // panel, so the height of 1 has no visible effect.
        editButton.setPreferredSize(
            new Dimension(30, 1)
        );
        add(editButton, BorderLayout.EAST);

        editButton.addActionListener(
            e -> onEditButtonClick()
        );
    }

    /**
     * Sets data to display in editor
     *
     * @param xData - data to display
     */
    public void setData(AccessLevelPenalty xData) {
        data = xData;
        // A null penalty is shown as empty text.
        valueField.setText(
            (data == null) ? "" : data.toString()
        );
    }

    /**
     * Gets data edited by user from dialog.
     *
     * @return - data edited by user
     */
    public AccessLevelPenalty getData() {
        return data;
    }

    /**
     * Shows edit dialog
     */
    private void onEditButtonClick() {
        AccessLevelPenaltyDialog dialog = new AccessLevelPenaltyDialog(
            MainWindow.get()
        );
        dialog.setData(data);

        // The dialog edits the object in place and returns that same reference, so after OK the
        // data is usually the same object with new values. A null stays null, yet the listeners
        // are still notified.
        if (dialog.execute()) {
            data = dialog.getData();
            valueField.setText(
                (data == null) ? "" : data.toString()
            );
            notifyNotifierListeners();
        }
    }
}
