/*
 * A context-menu text field whose document is a LimitedSizeDocument of the given limit.
 */
package com.zennenia.tc.tools.editor;

public class LimitedTextField extends TextFieldWithContextMenu {
    public LimitedTextField(int limit) {
        setDocument(new LimitedSizeDocument(limit));
    }
}
