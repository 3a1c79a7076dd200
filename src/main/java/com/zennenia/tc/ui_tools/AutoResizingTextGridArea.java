package com.zennenia.tc.ui_tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.LimitedTextArea;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;

/**
 * Multi-line text editor for a grid-bag form: the text area grows with its text instead of
 * scrolling, holds at most maxLength characters, and with wrapLines breaks long lines at word
 * boundaries to the width of the form.
 */
public class AutoResizingTextGridArea extends SwingPanelDataEditor<String> {
    private final JTextArea textArea;

    public AutoResizingTextGridArea(int maxLength, boolean wrapLines) {
        setLayout(new GridBagLayout());
        textArea = new LimitedTextArea(maxLength);
        textArea.setLineWrap(wrapLines);
        textArea.setWrapStyleWord(wrapLines);
        // Two rows is only the minimum height. Without a scroll pane the preferred height follows
        // the text, so the area grows past it.
        textArea.setRows(2);
        textArea.setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"),
                BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        textArea.setFont(getFont());
        add(textArea, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // revalidate() lets the grid-bag layout pick up the new preferred height after every edit.
        // Listeners are told first.
        textArea.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> {
            notifyNotifierListeners();
            revalidate();
        }));
    }

    @Override
    protected void setDataImplementation(String data) {
        // setText() changes the document, so the listener added in the constructor also runs for
        // data set from outside.
        textArea.setText(data);
    }

    /**
     * Never fails: the length limit is kept while typing. Declared as in SwingPanelDataEditor.
     */
    @Override
    public String getData() throws IncompleteEntityException {
        return textArea.getText();
    }

    /**
     * Sets both the text area and the editor's own editable flag. The two can differ if
     * setEditable() is called alone.
     */
    public void setEditableTextArea(boolean editable) {
        textArea.setEditable(editable);
        setEditable(editable);
    }

    public void addDocumentListener(DocumentListener listener) {
        textArea.getDocument().addDocumentListener(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        textArea.getDocument().removeDocumentListener(listener);
    }

    /**
     * Applies to the text as well (the panel's own font is set before the text area exists).
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (textArea != null) {
            textArea.setFont(font);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        textArea.setEnabled(enabled);
    }
}
