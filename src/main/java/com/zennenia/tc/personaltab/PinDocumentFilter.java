package com.zennenia.tc.personaltab;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Lets a PIN field hold digits only, at most maxLength of them; an edit that would break either
 * rule is refused as a whole.
 */
public class PinDocumentFilter extends DocumentFilter {
    private int maxLength;

    public PinDocumentFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        // Inserts go through replace with a zero length, so both paths share one check.
        replace(fb, offset, 0, text, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        String insert = text == null ? "" : text;
        // Checks the length after the edit. With maxLength 4 and "1234" present, replacing one
        // digit gives 4 - 1 + 1 = 4, which is accepted.
        if (!isDigits(insert) || fb.getDocument().getLength() - length + insert.length() > maxLength) {
            return;
        }
        super.replace(fb, offset, length, insert, attrs);
    }

    /**
     * Only ASCII 0 to 9 pass, and an empty string counts as digits.
     */
    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
