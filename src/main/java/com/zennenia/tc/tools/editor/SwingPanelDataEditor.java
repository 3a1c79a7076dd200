/*
 * Base for Swing editor panels that hold a reference value and report edits through the DataEditor
 * notifier listeners. setData stores the reference, lets the subclass fill its widgets with
 * notifications muted, and then fires one notification. isChanged compares the reference with what
 * getData rebuilds from the widgets. fillListeners forwards change events from child editors,
 * check boxes, combo boxes and text fields to the same listeners.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.Getter;
import lombok.Setter;

/**
 * Abstraction subpanel for entity editor.
 */

public abstract class SwingPanelDataEditor<T> extends JPanel implements DataEditor<T> {

    protected T data;
    private boolean suppressNotify = false;
    @Getter @Setter
    private boolean editable = true;

    @Override
    public void setData(T data) {
        this.data = data;
        // Muting keeps each widget update from firing its own notification while the fields are
        // filled.
        suppressNotify = true;
        setDataImplementation(data);
        suppressNotify = false;
        notifyNotifierListeners();
    }

    protected abstract void setDataImplementation(T data);
    @Override
    public abstract T getData() throws IncompleteEntityException;

    @Override
    public void notifyNotifierListeners() {
        if (suppressNotify) return;
        DataEditor.super.notifyNotifierListeners();
    }

    public boolean isChanged() {
        // With no data set, nothing counts as changed, and an entry that getData cannot yet build
        // counts as changed.
        if (data == null) return false;
        try {
            return !data.equals(getData());
        } catch (IncompleteEntityException e) {
            return true;
        }
    }

    protected void fillListeners() {
        // Only direct children are visited, so subclasses call this after adding their widgets.
        for (Component component : this.getComponents()) {
            if (component instanceof SwingPanelDataEditor) {
                ((SwingPanelDataEditor) component).addNotifierListener(this::notifyNotifierListeners);
            } else if (component instanceof JCheckBox) {
                ((JCheckBox) component).addActionListener(e -> notifyNotifierListeners());
            } else if (component instanceof JComboBox) {
                ((JComboBox) component).addActionListener(e -> notifyNotifierListeners());
            } else if (component instanceof JTextField) {
                ((JTextField) component).getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyNotifierListeners()));
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        Common.enableComponents(this, enabled);
    }

}
