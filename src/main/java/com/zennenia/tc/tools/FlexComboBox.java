/*
 * Panel that places a FilterableComboBox and a read-only text field at the same bounds and shows
 * one of them: the combo when editable, the field otherwise. Each combo action event copies the
 * selected item's text into the field and, unless blocked, notifies Notifier listeners.
 * addActionListener wraps plain ActionListeners as Notifier listeners so they hear the same
 * events. The layout is null, so the children only get a size through setBounds.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ComboBox, which turns into label, when is not active
 */
public class FlexComboBox extends JPanel implements Notifier {
    private FilterableComboBox comboBox;
    private JTextField selectedField;
    /**
     * Lets callers fill or select items without notifying listeners. The read-only field still
     * follows the combo while this is set.
     */
    private boolean blockListeners = false;

    public FlexComboBox() {
        setLayout(null);

        comboBox = new FilterableComboBox();
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Updated even while listeners are blocked, so switching to read-only shows the
                // current choice. A null selection shows an empty field.
                selectedField.setText(comboBox.getSelectedItem() == null ? "" : comboBox.getSelectedItem().toString());
                fireChanged(e);
            }
        });

        add(comboBox);

        selectedField = new TextFieldWithContextMenu();
        selectedField.setEditable(false);

        add(selectedField);

        // Starts in editable mode, with the combo shown and the field hidden.
        setEditable(true);
    }

    /**
     * set editable
     *
     * @param bEditable boolean
     */
    public void setEditable(boolean bEditable) {
        comboBox.setVisible(bEditable);
        selectedField.setVisible(!bEditable);
    }

    /**
     * check if the combo box is editable
     *
     * @return boolean
     */
    public boolean isEditable() {
        // Editability is read back from the combo's visibility, which setEditable keeps opposite
        // to the field's.
        return comboBox.isVisible();
    }

    /**
     * remove all items
     */
    public void removeAllItems() {
        comboBox.removeAllItems();
    }

    public void addItem(Object object) {
        comboBox.addItem(object);
    }

    /**
     * Suppressing notify listeners, if needed
     *
     * @param blockListeners boolean
     */
    public void setBlockListeners(boolean blockListeners) {
        this.blockListeners = blockListeners;
    }

    private void fireChanged(ActionEvent e) {
        if (!blockListeners)
            notifyNotifierListeners();
    }

    /**
     * Both children fill the panel from its origin. This is required because the null layout never
     * sizes them.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        comboBox.setBounds(0, 0, width, height);
        selectedField.setBounds(0, 0, width, height);
    }

    public void setSelectedItem(Object item) {
        comboBox.setSelectedItem(item);
    }

    public int getItemCount() {
        return comboBox.getItemCount();
    }

    public Object getItemAt(int index) {
        return comboBox.getItemAt(index);
    }

    public void setSelectedIndex(int index) {
        comboBox.setSelectedIndex(index);
    }

    public Object getSelectedItem() {
        return comboBox.getSelectedItem();
    }

    public void setToolTipText(String i_sText) {
        comboBox.setToolTipText(i_sText);
        selectedField.setToolTipText(i_sText);
    }

    /**
     * deriveFont keeps each component's font family and style and changes only the size.
     */
    public void setFontSize(float i_fFontSize) {
        comboBox.setFont(comboBox.getFont().deriveFont(i_fFontSize));
        selectedField.setFont(selectedField.getFont().deriveFont(i_fFontSize));
    }

    /**
     * Goes through the DefaultComboBoxModel setModel, so the given model becomes the combo's full
     * list for filtering.
     */
    public void setModelForInnerCombo(DefaultComboBoxModel model) {
        comboBox.setModel(model);
    }

    /**
     * The listener hears every selection change that notifier listeners hear.
     */
    public void addActionListener(ActionListener listener) {
        // The event passed to the listener has this panel as source and a null command, not the
        // combo's original event.
        addNotifierListener(() -> listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)));
    }
}
