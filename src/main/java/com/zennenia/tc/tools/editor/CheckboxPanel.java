/*
 * Wraps another editor behind a checkbox and yields an OptionalData that pairs the checkbox state
 * with the inner editor's value. The inner panel is visible only while the box is checked, and
 * both checkbox actions and inner-editor changes are forwarded to this panel's listeners.
 */
package com.zennenia.tc.tools.editor;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class CheckboxPanel<T> extends SwingPanelDataEditor<OptionalData<T>> {
    protected final JCheckBox checkBox;
    protected SwingPanelDataEditor<T> innerPanel;

    public CheckboxPanel(final String checkBoxText, SwingPanelDataEditor<T> innerDataEditor) {
        super();

        innerPanel = innerDataEditor;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        checkBox = new JCheckBox(checkBoxText);
        checkBox.addActionListener(e -> updateControlsState());
        checkBox.addActionListener(e -> notifyNotifierListeners());
        innerPanel.addNotifierListener(this::notifyNotifierListeners);

        checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(checkBox);
        add(innerPanel);
        // Run once so the inner panel's initial visibility matches the unchecked box.
        updateControlsState();
    }

    private void updateControlsState() {
        innerPanel.setVisible(checkBox.isSelected());
    }

    @Override
    public void setDataImplementation(OptionalData<T> data) {
        checkBox.setSelected(data.isPresent);
        innerPanel.setData(data.actualData);
        updateControlsState();
    }

    @Override
    public OptionalData<T> getData() throws IncompleteEntityException {
        // The inner value is read even when the box is unchecked, so an incomplete inner value
        // still throws IncompleteEntityException.
        return new OptionalData<>(checkBox.isSelected(), innerPanel.getData());
    }
}
