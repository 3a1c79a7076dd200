/*
 * A text field that holds an integer kept within minValue and maxValue by a custom document that
 * intercepts every insert, delete and replace. Each edit first builds the text that would result;
 * in-range text goes through as typed, other integer text is replaced with Common.getLimitedNumber
 * of it, and anything else is dropped. Leading zeros are stripped after edits, and each edit
 * attempt, accepted or not, ends by notifying entity listeners with the parsed value. The mouse
 * wheel steps the value while the field has focus.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.TimedStepMultiplier;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumberTextField extends TextFieldWithContextMenu implements EntityNotifier<Integer> {
    
    private int minValue;
    /**
     * A negative bound is reported through Common.fatalErrorNoOwner before being stored.
     */
    public void setMinValue(int min){
        if(min < 0){
            Common.fatalErrorNoOwner("ASSERT: min < 0");
        }
        minValue = min;
        // setText goes through the document's replace, so the current text is checked again
        // against the new bound.
        setText(getText()); // fix text
    }
    
    private int maxValue;
    public void setMaxValue(int max){
        if(max < 0){
            Common.fatalErrorNoOwner("ASSERT: max < 0");
        }
        maxValue = max;
        setText(getText()); // fix text
    }
    
    /**
     * Every override builds the candidate text from the old text plus the edit, then decides
     * whether to apply, limit or drop it.
     */
    private class PortTextDocument extends PlainDocument {
        @Override
        public void insertString(int offs, String text, AttributeSet attrs) throws BadLocationException {
            // A null insertion returns before any listener is notified.
            if (text == null) {
                return;
            }
            
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offs) + text + oldString.substring(offs);
            
            // For example, with bounds 1 to 65535 and text "80", typing "8" at the end gives
            // "808", which is valid and inserted as typed.
            if (isValid(newString)) {
                super.insertString(offs, text, attrs);
                removeZeroCharsFromStart();
            } else if (Common.isInt(newString)) {
                setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue))); 
            }
            
            // Listeners hear the current value even when the edit was dropped.
            notifyEntityListeners(getValue());
        }
        
        @Override
        public void remove(int offs, int len) throws BadLocationException {
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offs) + oldString.substring(offs + len);
            
            // Deleting from text equal to the minimum does not delete; it selects the whole text
            // so the next keystroke replaces it, e.g. with minimum 1 and text "1", backspace
            // selects the "1".
            if (oldString.equals(String.valueOf(minValue)) && oldString.length() == String.valueOf(minValue).length()) {
                setCaretPosition(0);
                setSelectionStart(0);
                setSelectionEnd(String.valueOf(minValue).length());
            } else if (isValid(newString)) {
                super.remove(offs, len);
                removeZeroCharsFromStart();
            } else if (newString.isEmpty()) {
                super.remove(offs, len);
                super.insertString(0, String.valueOf(minValue), null);
            } else if (Common.isInt(newString)) {
                setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue))); 
            }
            
            notifyEntityListeners(getValue());
        }
        
        @Override
        public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offset) + text + oldString.substring(offset + length);
            
            // Uses the superclass remove and insert so this document's own remove and insertString
            // checks don't run on the two halves of the replacement.
            if (isValid(newString)) {
                super.remove(offset, length);
                super.insertString(offset, text, attrs);
            } else if (Common.isInt(newString)) {
                setText(String.valueOf(Common.getLimitedNumber(Common.parseIntFromStringOrZero(newString), minValue, maxValue))); 
            }
            // Unlike insert and remove, replace strips leading zeros whichever branch ran.
            removeZeroCharsFromStart();
            
            notifyEntityListeners(getValue());
        }
        
        private void removeZeroCharsFromStart() throws BadLocationException{
            String oldString = getText(0, getLength());
            boolean haveMinusChar = oldString.charAt(0) == '-';
            int count = 0;
            // Counts zeros after an optional minus sign, stopping one short of the end so a lone
            // zero survives: "007" gives count 2 and becomes "7", "000" becomes "0", and "-05"
            // removes one zero to give "-5".
            for (;(oldString.length() - (haveMinusChar ? 2 : 1)) > count && oldString.charAt(count + (haveMinusChar ? 1 : 0)) == '0';count++);
            if (count > 0)
                super.remove(haveMinusChar ? 1 : 0, count);
        }
        
    }
    
    public NumberTextField(int min, int max) {
        super();
        // Both bounds must be non-negative; a violation is reported through
        // Common.fatalErrorNoOwner.
        if(min < 0 || max < 0){
            Common.fatalErrorNoOwner("ASSERT: min < 0 || max < 0");
        }
        minValue = min;
        maxValue = max;
        
        // The document is installed before the initial text, so the starting minimum goes through
        // its checks.
        setDocument(new PortTextDocument());
        setText(String.valueOf(minValue));
        
        addMouseWheelListener(new MouseWheelListener() {
            // One multiplier per field, kept across wheel events, supplies the step size for each
            // event.
            final TimedStepMultiplier multiplier = new TimedStepMultiplier();
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Wheel events change the value only while this field owns focus.
                if(!isFocusOwner()) return;
                
                // Rotation is subtracted, so rolling away from the user (negative rotation) raises
                // the value; e.g. text "80", rotation -1 and multiplier 5 give 85, then
                // Common.getLimitedNumber applies the bounds.
                setText(String.valueOf(Common.getLimitedNumber(
                        Common.parseIntFromStringOrZero(getText()) - e.getWheelRotation() * multiplier.getMultiplier(),
                        minValue, maxValue)));
            }
        });
    }
    
    /**
     * Text that does not parse as an int, such as empty text, a lone minus sign or a number past
     * the int range, is invalid.
     */
    private boolean isValid(String value) {
        try {
            int v = Integer.parseInt(value);
            return (v >= minValue && v <= maxValue);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setValue(int value){
        setText(String.valueOf(value));
    }

    public int getValue(){
        // Relies on the document keeping the text a parsable integer; Integer.parseInt throws
        // NumberFormatException otherwise.
        return Integer.parseInt(getText());
    }

    public static NumberTextField getPortTextField(){
        // Bounds cover the TCP/UDP port range, 1 to 65535.
        return new NumberTextField(1, 65535);
    }
}
