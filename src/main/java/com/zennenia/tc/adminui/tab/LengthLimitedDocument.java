package com.zennenia.tc.adminui.tab;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Plain document holding at most maxLength characters: an insert is cut to the room left, and the
 * component gives the look and feel's error feedback when text is cut.
 */
public class LengthLimitedDocument extends PlainDocument {

    private final JTextComponent component;
    private final int maxLength;

    public LengthLimitedDocument(JTextComponent component, int maxLength) {
        this.component = component;
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        // Room is negative when the document already holds more than maxLength characters;
        // Math.max below then cuts the insert down to nothing.
        int room = maxLength - getLength();
        if (str.length() > room) {
            UIManager.getLookAndFeel().provideErrorFeedback(component);
            // With maxLength 10 and 8 characters held, pasting "abcd" gives room 2, so only "ab"
            // is inserted.
            str = str.substring(0, Math.max(room, 0));
        }
        if (!str.isEmpty()) {
            super.insertString(offset, str, attr);
        }
    }
}
