/*
 * Keeps a text field holding a 24-hour time as HH:mm and reports each accepted change to entity
 * listeners as a LocalTime. TimeDocument checks each insert, removal and replacement against the
 * pattern built in the constructor, and drops or rewrites any edit that would break the format.
 * This is why getHours, getMinutes and the setters can split on the colon and expect two parts. A
 * mouse wheel turned over the focused field steps the hours or minutes part under the caret.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.TimedStepMultiplier;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TimeChooser extends TextFieldWithContextMenu implements EntityNotifier<LocalTime> {
    private static final String defaultValue = "00:00";
    private static final String colon = ":";
    private final Pattern pat;

    public TimeChooser() {
        super();
        // Whole-text pattern with hours 00 to 23 and minutes 00 to 59, each exactly two digits;
        // isValid uses matches(), so nothing may come before or after.
        pat = Pattern.compile("\\b(2[0-3]|[0-1][0-9]):([0-5][0-9])\\b");
        setDocument(new TimeDocument());
        // setText goes through TimeDocument.replace, so the field starts at 00:00 and every later
        // text is checked against the pattern.
        setText(defaultValue);
        setColumns(defaultValue.length() - 3);
        addMouseWheelListener(new MouseWheelListener() {
            final TimedStepMultiplier multiplier = new TimedStepMultiplier(1000, 10, 2);

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (!isFocusOwner()) {
                    return;
                }
                String[] textParts = getText().split(colon);
                // Counts the colons left of the caret to pick the part: with the caret at 3 in
                // 12:45 the prefix 12: holds one colon, so part 1, the minutes, is stepped.
                int partNumber = getText().substring(0, getCaretPosition()).replaceAll("[^" + colon + "]", "").length();
                // Scrolling up gives a negative rotation and so raises the value; the result is
                // limited to 0..23 for hours and 0..59 for minutes.
                int newValue = Common.getLimitedNumber(Integer.parseInt(textParts[partNumber]) - e.getWheelRotation() * multiplier.getMultiplier(), 0, partNumber == 0 ? 23 : 59);
                // Pads single digits so the text keeps its two-digit form, e.g. 7 becomes 07.
                textParts[partNumber] = (newValue <= 9 ? "0" : "") + newValue;
                setText(String.join(colon, textParts));
                // Puts the caret at the end of the stepped part so the next wheel turn hits the
                // same part: for the minutes of 12:46 that is 2 + 1 + 2 = 5.
                int caretPosition = 0;
                textParts = TimeChooser.this.getText().split(colon);
                for (int i = 0; i < partNumber; i++) {
                    caretPosition += textParts[i].length() + colon.length();
                }
                caretPosition += textParts[partNumber].length();
                setCaretPosition(caretPosition);
                notifyEntityListeners(LocalTime.parse(TimeChooser.this.getText(), DateTimeFormatter.ofPattern("HH:mm")));
            }
        });
    }

    public int getHours() {
        return Common.parseIntFromStringOrZero(getText().split(colon)[0]);
    }

    public int getMinutes() {
        return Common.parseIntFromStringOrZero(getText().split(colon)[1]);
    }

    /**
     * Pads values below 10 and keeps the current minutes; because setText passes through
     * TimeDocument.replace, an hour such as 24 fails the pattern and leaves the text unchanged.
     */
    public void setHours(int hours) {
        String hoursString = (hours < 10) ? "0" + hours : String.valueOf(hours);
        setText(hoursString + colon + getText().split(colon)[1]);
    }

    public void setMinutes(int minutes) {
        String minutesString = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
        setText(getText().split(colon)[0] + colon + minutesString);
    }

    /**
     * Rewrites or rejects edits so the content always matches the time pattern instead of becoming
     * a partial time.
     */
    private class TimeDocument extends PlainDocument {

        @Override
        public void insertString(int offs, String text, AttributeSet attrs)
                throws BadLocationException {

            if (text == null) {
                return;
            }
            // Checks the text as it would be after the insert; a valid value is five characters,
            // so inserting into it gives six or more and is dropped.
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offs) + text + oldString.substring(offs);

            if (isValid(newString)) {
                super.insertString(offs, text, attrs);
                notifyEntityListeners(LocalTime.parse(getText(0, getLength()), DateTimeFormatter.ofPattern("HH:mm")));
            }
        }

        @Override
        public void remove(int offs, int len) throws BadLocationException {
            // Deletion overwrites the range with the same positions of 00:00 instead of shortening
            // the text: removing offset 0, length 1 from 12:45 gives 02:45, and the caret stays at
            // the removal point.
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offs) + defaultValue.substring(offs, offs + len) + oldString.substring(offs + len);

            if (isValid(newString)) {
                super.remove(offs, len);
                super.insertString(offs, defaultValue.substring(offs, offs + len), null);
                setCaretPosition(offs);
                notifyEntityListeners(LocalTime.parse(getText(0, getLength()), DateTimeFormatter.ofPattern("HH:mm")));
            } else if (newString.isEmpty() || !isValid(newString)) {
                super.remove(0, getLength());
                super.insertString(0, defaultValue, null);
                setCaretPosition(0);
                notifyEntityListeners(LocalTime.parse(getText(0, getLength()), DateTimeFormatter.ofPattern("HH:mm")));
            }
        }

        @Override
        public void replace(int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {

            // A null replacement resets the field to 00:00, and text longer than five characters
            // can never fit, so it is ignored.
            if (text == null) {
                setText(defaultValue);
                notifyEntityListeners(LocalTime.parse(getText(0, getLength()), DateTimeFormatter.ofPattern("HH:mm")));
                return;
            } else if (text.length() > defaultValue.length()) {
                return;
            }
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offset) + text + oldString.substring(offset + length);
            if (isValid(newString)) {
                super.remove(offset, length);
                super.insertString(offset, text, attrs);
                notifyEntityListeners(LocalTime.parse(getText(0, getLength()), DateTimeFormatter.ofPattern("HH:mm")));
                return;
            } else if (oldString.length() > offset + text.length() - 1) {
                newString = oldString.substring(0, offset) + text + oldString.substring(offset + text.length());
                if (isValid(newString)) {
                    super.remove(offset, text.length());
                    super.insertString(offset, text, attrs);
                    // Typing 3 at offset 1 of 12:45 gives 13:45 with the caret before the colon;
                    // it is moved past the colon so the next digit lands in the minutes.
                    if (getLength() > getSelectionStart()
                            && newString.charAt(getSelectionStart()) == ':') {
                        setSelectionStart(getSelectionStart() + 1);
                    }
                    notifyEntityListeners(LocalTime.parse(getText(0, getLength()), DateTimeFormatter.ofPattern("HH:mm")));
                    return;
                }
            }
            // A typed colon replaces everything from offset through the next colon and is kept
            // only if the result is valid; at offset 2 of 12:45 this leaves 12:45 as it was.
            if (text.equals(colon) && oldString.indexOf(colon, offset) != -1) {
                newString = oldString.substring(0, offset) + text + oldString.substring(offset + (oldString.indexOf(colon, offset) - offset) + colon.length());
                if (isValid(newString)) {
                    super.remove(offset, oldString.indexOf(colon, offset) - offset + colon.length());
                    super.insertString(offset, text, attrs);
                    notifyEntityListeners(LocalTime.parse(getText(0, getLength()), DateTimeFormatter.ofPattern("HH:mm")));
                }
            }
        }
    }

    private boolean isValid(String value) {
        return pat.matcher(value).matches();
    }
}
