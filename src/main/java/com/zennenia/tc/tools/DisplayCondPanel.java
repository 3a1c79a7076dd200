/*
 * Pairs a non-editable text field with a "..." button to show and edit a CustomRuleCondition. The
 * field shows a localized label for the condition's type. Clicking the button opens
 * CustomRuleConditionEditor. A changed result replaces the value, refreshes the label and notifies
 * the Notifier listeners.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.tools.customcondition.entity.CustomCondition;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.rulecondition.CustomRuleCondition;
import com.zennenia.tc.tools.rulecondition.CustomRuleConditionEditor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DisplayCondPanel extends JPanel implements Notifier {

    private JTextField field;
    private JButton button;
    private CustomRuleCondition value = null;
    private Vector<CondVar> condVars = null;
    private boolean readOnly = false;

    public DisplayCondPanel() {
        setLayout(new BorderLayout());
        field = new JTextField();
        add(field, BorderLayout.CENTER);
        // The user never types here; the text comes only from the current value or from
        // setLabelText.
        field.setEditable(false);
        button = new JButton("...");
        add(button, BorderLayout.EAST);
        button.setFocusPainted(false);
        button.setToolTipText(Common.getStr("DisplayCondPanel.change"));
        button.addActionListener(e -> onButtonClicked());
        updateFieldText();
    }

    public void setValue(CustomRuleCondition value) {
        this.value = value;
        updateFieldText();
    }

    public CustomRuleCondition getValue() {
        return value;
    }

    public void setCondVars(Vector<CondVar> condVars) {
        this.condVars = condVars;
    }

    private void updateFieldText() {
        // With no value the field is empty.
        String text = value == null ? "" : Common.getStr("DisplayCondPanel." + value.type().name());
        field.setText(text);
    }

    private void onButtonClicked() {
        Window parentWindow = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
        // A missing value becomes an ALWAYS condition with an empty list before the editor opens,
        // and that value stays set even if the editor is cancelled.
        if (value == null) {
            value = new CustomRuleCondition(CustomRuleCondition.Type.ALWAYS, new CustomCondition(new ArrayList<>()));
        }
        if (condVars == null) {
            condVars = new Vector<>();
        }
        var newCondition = CustomRuleConditionEditor.execute(parentWindow, condVars, value, readOnly);
        // Null from the editor means it was cancelled. A result equal to the current value also
        // changes nothing and sends no notification.
        if (newCondition == null) {
            return;
        }
        if (!value.equals(newCondition)) {
            value = newCondition;
            updateFieldText();
            notifyNotifierListeners();
        }
    }

    /**
     * The text set here stays until the next value change rewrites it.
     */
    public void setLabelText(String text) {
        field.setText(text);
    }

    public String getLabelText() {
        return field.getText();
    }

    /**
     * Null and ALWAYS conditions are left as they are. Otherwise the readOnly flag is set and
     * later passed to the editor, while the field and button stay enabled so the condition can
     * still be opened for viewing.
     */
    public void makeReadOnly() {
        if (value == null || value.type() == CustomRuleCondition.Type.ALWAYS) {
            return;
        }
        readOnly = true;
        field.setEnabled(true);
        button.setEnabled(true);
    }

    public void makeEditable() {
        readOnly = false;
        field.setEnabled(true);
        button.setEnabled(true);
    }
}
