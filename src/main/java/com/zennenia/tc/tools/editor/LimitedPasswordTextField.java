/*
 * A password field whose content lives in a LimitedSizeDocument built from the given limit.
 */
package com.zennenia.tc.tools.editor;

import javax.swing.JPasswordField;

public class LimitedPasswordTextField extends JPasswordField {
    public LimitedPasswordTextField(int limit) {
        setDocument(new LimitedSizeDocument(limit));
    }
}
