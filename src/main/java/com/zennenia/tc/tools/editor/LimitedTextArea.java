/*
 * A context-menu text area whose document is a LimitedSizeDocument of the given limit.
 */
package com.zennenia.tc.tools.editor;

public class LimitedTextArea extends TextAreaWithContextMenu {
    public LimitedTextArea(int limit) {
        setDocument(new LimitedSizeDocument(limit));
    }
}
