package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.LimitedSizeDocument;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Text field for a whole number: only digits can be typed, up to the given number of characters.
 * A null initial value leaves the field empty.
 */
public class IntTextField extends TextFieldWithContextMenu {

    public IntTextField(Integer value, int maxLength) {
        super();
        setDocument(new LimitedSizeDocument(maxLength) {
            @Override
            public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
                // An insertion with any non-digit is dropped whole, pasted text included, so no
                // minus sign gets in. setText goes through the same path, so a negative initial
                // value leaves the field empty.
                if (str != null && str.chars().allMatch(Character::isDigit)) {
                    super.insertString(offset, str, attr);
                }
            }
        });
        setText(value == null ? "" : value.toString());
    }

    /**
     * True when the text is a number that fits an int (an empty field is not valid). Note that
     * this overrides Component.isValid.
     */
    @Override
    public boolean isValid() {
        // Swing already asks while the field is being built, before it has a document.
        if (getDocument() == null)
            return false;
        try {
            // Only digits reach here, so this fails for an empty field or for a value past
            // Integer.MAX_VALUE, such as 2147483648.
            Integer.parseInt(getText());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The number in the field; throws NumberFormatException when isValid() is false.
     */
    public int getValue() {
        return Integer.parseInt(getText());
    }
}
