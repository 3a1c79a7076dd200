package com.zennenia.tc.tools.editor;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Buttons panel attached to an editable list.
 */
public abstract class SwingDataListEditorButtons<T> extends JPanel {
    protected JList<T> list;
    protected DefaultListModel<T> model;

    public SwingDataListEditorButtons(JList<T> list) {
        this.list = list;
        // The list must be built on a DefaultListModel, or this cast throws ClassCastException.
        this.model = (DefaultListModel<T>) list.getModel();
    }

    /**
     * When select another list holder, we do here proper business logic
     */
    public abstract void onSelectionChanged(T selection);
}
