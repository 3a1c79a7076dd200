package com.zennenia.tc.tools.editor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain document that holds at most the given number of characters; an insertion is cut to the
 * room that is left.
 */
public class LimitedSizeDocument extends PlainDocument {
    private final int limit;

    public LimitedSizeDocument(int limit) {
        this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        int room = limit - getLength();
        // A limit of zero or less drops every insertion.
        if (room <= 0) {
            return;
        }
        // The insertion is cut at its end: with limit 5 and 3 characters held, inserting "abcd"
        // adds "ab".
        super.insertString(offset, str.length() > room ? str.substring(0, room) : str, attr);
    }
}
