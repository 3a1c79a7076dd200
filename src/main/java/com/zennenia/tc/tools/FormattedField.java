/*
 * Formatted text field base that notifies Notifier listeners when text inserted into its document
 * makes it differ from getOldValue. Removals and attribute changes notify nothing. Subclasses
 * supply getOldValue, which must not return null because equals is called on its result.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.FormattedTextFieldWithContextMenu;
import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatter;

abstract public class FormattedField extends FormattedTextFieldWithContextMenu implements Notifier {
    private final String formatterBlankString;

    abstract public String getOldValue();

    public FormattedField(DefaultFormatter xDefaultFormatter, String sFormatterBlankString) {
        super(xDefaultFormatter);
        formatterBlankString = sFormatterBlankString;

        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                String s = getOldValue();

                if (!s.equals(getText())) {
                    notifyNotifierListeners();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }
}
