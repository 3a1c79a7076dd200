/*
 * Integer editor kept inside an inclusive [minValue, maxValue] range, where both bounds must be
 * non-negative. A custom PlainDocument intercepts every insert, remove and replace. Edits that
 * give an in-range integer are applied. Integer results outside the range are clamped by rewriting
 * the whole text. Other edits are dropped. Leading zeros are stripped after edits, and each edit
 * notifies listeners. The mouse wheel steps the value while the field is focused, enabled and
 * editable.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.TimedStepMultiplier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class SwingPanelNumericField extends SwingPanelDataEditor<Integer> {
    JTextField textField = new TextFieldWithContextMenu();
    private int minValue;
    private int maxValue;

    public SwingPanelNumericField(int min, int max) {
        setLayout(new GridBagLayout());

        this.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        if(min < 0 || max < 0){
            Common.fatalErrorNoOwner("ASSERT: min < 0 || max < 0");
        }
        minValue = min;
        maxValue = max;
        
        // The document is installed before the initial text is set, so minValue passes through the
        // range filter like any other edit.
        textField.setDocument(new PortTextDocument());
        
        textField.setText(String.valueOf(minValue));
        
        addMouseWheelListener(new MouseWheelListener() {
            final TimedStepMultiplier multiplier = new TimedStepMultiplier();
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Wheel steps apply only to a focused, enabled field; isEditable is the panel's
                // own flag, which setEditable keeps in step with the inner field.
                if(!textField.isEnabled() || !isEditable() || !textField.isFocusOwner()) {
                    return;
                }
               // A negative wheel rotation (rolling away from the user) raises the value. For
               // example, text 10, rotation -1 and multiplier 1 give 11, clamped to the range.
               textField.setText(
                       String.valueOf(
                                Common.getLimitedNumber(
                                    Common.parseIntFromStringOrZero(textField.getText())
                                            - e.getWheelRotation() * multiplier.getMultiplier(), minValue, maxValue)));
            }
       });
    }
    
    public void setMinValue(int min) {
        if(min < 0){
            Common.fatalErrorNoOwner("ASSERT: min < 0");
        }
        this.minValue = min;
        // Setting the text to itself sends it back through the document's replace, so the current
        // value is rechecked and clamped against the new bound. For example, 500 becomes 100 when
        // the maximum drops to 100.
        textField.setText(textField.getText());
    }
    
    public void setMaxValue(int max) {
        if(max < 0){
            Common.fatalErrorNoOwner("ASSERT: max < 0");
        }
        this.maxValue = max;
        textField.setText(textField.getText());
    }
    
    /**
     * Document filter enforcing the range; its setText calls re-enter replace, while its super
     * calls bypass the filter.
     */
    private class PortTextDocument extends PlainDocument {
        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offs) + str + oldString.substring(offs);
           
            if (isValid(newString)) {
                super.insertString(offs, str, a);
                removeZeroCharsFromStart();
            } else if(Common.isInt(newString)) {
               textField.setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue)));
            }
           notifyNotifierListeners();
        }

        @Override
        public void remove(int offs, int len) throws BadLocationException {
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offs) + oldString.substring(offs + len);
            
            // Deleting from a field that holds exactly minValue selects it instead, so the next
            // keystroke overwrites it. For example, with min 1, backspace on "1" selects the 1.
            if(oldString.equals(String.valueOf(minValue)) && oldString.length() == String.valueOf(minValue).length()) {
                textField.setCaretPosition(0);
                textField.setSelectionStart(0);
                textField.setSelectionEnd(String.valueOf(minValue).length());
            } else if (isValid(newString)) {
                super.remove(offs, len);
                removeZeroCharsFromStart();
            } else if(newString.isEmpty()) {
               super.remove(offs, len);
               super.insertString(0, String.valueOf(minValue), null);
            } else if(Common.isInt(newString)) {
               textField.setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue)));
            }
            notifyNotifierListeners();
        }

        @Override
        public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offset) + text + oldString.substring(offset + length);
        
            // Valid results are applied through super so this override is not re-entered.
            if (isValid(newString)) {
                super.remove(offset, length);
                super.insertString(offset, text, attrs);
            } else if(Common.isInt(text)) {
               // selection reaches the end: overwrite digits, keep the rest selected
               if(oldString.length() == offset + length && length != 0) {
                   // Overwrites digits in place so the length stays the same. For example, with
                   // min 1000, selecting "234" in "1234" and typing 5 gives "1534", with "34" left
                   // selected for further typing.
                   newString = oldString.substring(0, offset) + text + oldString.substring(Math.min(offset + text.length(), oldString.length()));
                   
                   if (isValid(newString)) {
                       textField.setText(newString);
                       textField.setSelectionStart(offset + text.length());
                       textField.setSelectionEnd(newString.length());
                   } else if(Common.isInt(newString)) {
                          textField.setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue)));
                   }
               } else if(offset == oldString.length() && length == 0) {
                   boolean isFind = false;
                   // insert at end, move textField.getCaretPosition()
                   for(int i=1; i<newString.length(); i++) {
                       if(isValid(newString.substring(i))) {
                           textField.setText(newString.substring(i));
                           textField.setCaretPosition(newString.substring(i).length());
                           isFind = true;
                           break;
                       }
                   }
                   if(!isFind) {
                              textField.setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue)));
                   }
               } else if(offset != oldString.length() && length == 0) {
                   boolean isFind = false;
                   // Typing in the middle drops trailing characters until the value fits. For
                   // example, with max 999, typing 4 at offset 1 of "123" builds "1423", which is
                   // then cut to "142" with the caret at 2.
                   for(int i=newString.length()-1; i>offset; i--) {
                       if(isValid(newString.substring(0, i))) {
                           super.insertString(offset, text, attrs);
                           super.remove(i, newString.length() - i);
                           System.out.println(textField.getText());
                           textField.setCaretPosition(offset + text.length());
                           isFind = true;
                           break;
                       }
                   }
                   if(!isFind) {
                       textField.setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue)));
                   }
               } else {
                   textField.setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue)));
               }   
            }
            
            removeZeroCharsFromStart();
            notifyNotifierListeners();
        }
        
        /**
         * Strips zeros after an optional minus sign but always keeps at least one digit. For
         * example, "007" becomes "7", "000" becomes "0" and "-05" becomes "-5".
         */
        private void removeZeroCharsFromStart() throws BadLocationException {
            String oldString = getText(0, getLength());
            boolean haveMinusChar = oldString.charAt(0) == '-';
            int count = 0;
            while(oldString.length() - (haveMinusChar ? 2 : 1) > count && oldString.charAt(count + (haveMinusChar ? 1 : 0)) == '0') {
                ++count;
            }
            
            if(count > 0) {
                super.remove(haveMinusChar ? 1 : 0, count);
            }
        }
    }

    /**
     * Both bounds are inclusive; non-numeric or out-of-int-range text parses to false.
     */
    private boolean isValid(String value){
        try {
            int v = Integer.parseInt(value);
            return v >= minValue && v <= maxValue;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    public static SwingPanelNumericField getPortTextField() {
        return new SwingPanelNumericField(1, 65535);
    }

    @Override
    protected void setDataImplementation(Integer data) {
        textField.setText(String.valueOf(data));
    }

    @Override
    public Integer getData() {
        // Parses the displayed text, which the document filter keeps numeric.
        return Integer.parseInt(textField.getText());
    }

    /**
     * Enabling affects only the inner text field, and isEnabled reports that field's state, not
     * the panel's.
     */
    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
    }
    
    @Override
    public boolean isEnabled() {
        return textField.isEnabled();
    }
    
    @Override
    public void setEditable(boolean editable) {
        textField.setEditable(editable);
        super.setEditable(editable);
    }
}
