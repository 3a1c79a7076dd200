/*
 * Builds a Swing panel with a 14-point header docked on top and a single text field below it.
 * Every edit to that field's document is forwarded to one optional change callback. Callers set
 * the header, the value and the callback, and read the text back with getTextValue. Each method
 * except the private notifier requires the AWT event thread.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import static com.zennenia.tc.ThreadAssertions.requireAWTThread;

import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

final class StringFilterView extends JPanel {
    private final JLabel header;
    private final JTextField field;
    /**
     * There is a single callback slot, so a later setChangeListener replaces the earlier one. It
     * is null until set, so edits made before then notify nobody.
     */
    private @Nullable Runnable changeListener;

    StringFilterView() {
        requireAWTThread();
        setLayout(new MigLayout("fill"));

        header = new JLabel();
        header.setFont(header.getFont().deriveFont(14f));
        // A minimum width of 0 lets the header shrink below its text width instead of forcing the
        // panel wider.
        add(header, "dock north, gap 8 8 0 8, wmin 0");

        var innerPanel = new JPanel(new MigLayout("fillx, flowy"));

        field = new TextFieldWithContextMenu();
        innerPanel.add(field, "growx 1, wmin 0");
        add(innerPanel, "dock center");

        // All three document events go to the same callback. Because setText rewrites the
        // document, setTextValue and clear fire it too, and they can fire it more than once.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                StringFilterView.this.notifyChangeListener();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                StringFilterView.this.notifyChangeListener();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                StringFilterView.this.notifyChangeListener();
            }
        });
    }

    void setHeaderText(String text) {
        requireAWTThread();
        header.setText(text);
    }

    void setTextValue(String text) {
        requireAWTThread();
        field.setText(text);
    }

    void setChangeListener(Runnable listener) {
        requireAWTThread();
        changeListener = listener;
    }

    String getTextValue() {
        requireAWTThread();
        return field.getText();
    }

    void clear() {
        requireAWTThread();
        field.setText("");
    }

    private void notifyChangeListener() {
        if (changeListener != null) {
            changeListener.run();
        }
    }
}
