/*
 * A Swing panel that edits one key, held as an 8-byte array whose first byte is a bit count,
 * through a format combo box and nine text fields stacked at the same spot. Only the field for the
 * selected format is shown. Loading a key with set writes it into every field in that field's own
 * notation, and getAsBytes parses only the visible field back into bytes, throwing
 * IncompleteEntityException when the text can't form a key. Each edit, format switch and clear
 * runs updateBorder, which re-parses all nine fields and gives the failing ones an error outline.
 * Outside listeners hear about edits, Enter presses and clears, and in new-item mode a format
 * switch carries the key typed in the previous format over through convertKey.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.personaltab.pincode.PinCodeGenerator;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.validation.FunctionalTextFieldValidator;
import com.zennenia.tc.tools.validation.ValidationTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;
import javax.swing.text.PlainDocument;

public class KeyEditor extends JPanel {
    /**
     * Width in pixels shared by every code field; with the fields starting at x=65 their right
     * edge is at 175, where the clear button begins.
     */
    private static final int FIELD_WIDTH = 110;
    /**
     * Formats offered for each key type by updateVisibleKeyFormat; a type with no entry leaves the
     * combo box unchanged. The list order becomes the combo order, and the first entry becomes the
     * selection.
     */
    private static final Map<KeyType, List<CodeKeyDispFormat>> KEY_TYPE_AVAILABLE_FORMATS = Map.of(
            KeyType.CARD, List.of(
                    CodeKeyDispFormat.W26,
                    CodeKeyDispFormat.W34,
                    CodeKeyDispFormat.W36,
                    CodeKeyDispFormat.W37,
                    CodeKeyDispFormat.W42,
                    CodeKeyDispFormat.W58,
                    CodeKeyDispFormat.W58DEC),
            KeyType.QR, List.of(
                    CodeKeyDispFormat.W26,
                    CodeKeyDispFormat.W34,
                    CodeKeyDispFormat.W42,
                    CodeKeyDispFormat.W58),
            KeyType.MOBILE_ID, List.of(
                    CodeKeyDispFormat.W26,
                    CodeKeyDispFormat.W34,
                    CodeKeyDispFormat.W58),
            KeyType.PIN_LEGACY, List.of(
                    CodeKeyDispFormat.PIN_LEGACY),
            KeyType.PIN, List.of(
                    CodeKeyDispFormat.PIN));

    /**
     * The selected item decides which field is visible and which parser getAsBytes uses.
     */
    private JComboBox<CodeKeyDispFormat> keyFormat;
    /**
     * One field per format; all share the same bounds, and onChangeSelectionFormat toggles which
     * one is visible.
     */
    private FlexibleTextField fieldW26, fieldW34, fieldW37, fieldW36, fieldW42, fieldW58;
    private RestrictedField fieldW58Dec, fieldPinLegacy;
    private JTextField fieldPin;
    /**
     * Judges the PIN text; getAsBytesImplForPin and updateBorder consult it, and setPinKey and the
     * clear button reset its initial state.
     */
    private final FunctionalTextFieldValidator pinValidator;
    private JButton clearButton;
    /**
     * Listener lists for edits, Enter presses and clear-button resets; each is notified in
     * registration order with this panel as the event source.
     */
    private Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
    private Vector<ActionListener> actionListeners = new Vector<ActionListener>();
    private Vector<ChangeListener> keyResetListeners = new Vector<ChangeListener>();
    /**
     * When true, a format switch converts the key from the previously selected format instead of
     * re-parsing the newly shown field; set through setNewItemMode.
     */
    private boolean newItemMode = false;
    /**
     * Format whose field held the key before the latest switch; getPreviousKey parses that field.
     * Updated at the end of onChangeSelectionFormat and by the public set.
     */
    private CodeKeyDispFormat previousSelection;

    public KeyEditor() {
        // Absolute layout: combo at x 0 to 60, field at 65 for 110 px, clear button at 175 for 20
        // px, which fills the 195-px width exactly.
        this.setBounds(0, 0, 195, 20);
        this.setLayout(null);

        MaskFormatter xKeyFormatterForW26 = null;
        try {
            // The '#' positions take digits, and the comma is a fixed literal that gives
            // getAsBytesImplForW26 its two parts; the '0' placeholder makes unfilled positions
            // read back as zeros.
            xKeyFormatterForW26 = new MaskFormatter("###,#####");
            xKeyFormatterForW26.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(),
                    "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW34 = null;
        try {
            // Each 'H' takes one hex character; eight of them give the four bytes parsed by
            // getAsBytesImplForW34.
            xKeyFormatterForW34 = new MaskFormatter("HHHHHHHH");
            xKeyFormatterForW34.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(),
                    "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW37 = null;
        try {
            // Ten hex characters give five bytes; the W36 and W42 masks below are the same, and
            // those formats differ only in how their parsers check the bytes.
            xKeyFormatterForW37 = new MaskFormatter("HHHHHHHHHH");
            xKeyFormatterForW37.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(),
                    "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW36 = null;
        try {
            xKeyFormatterForW36 = new MaskFormatter("HHHHHHHHHH");
            xKeyFormatterForW36.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(),
                    "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW42 = null;
        try {
            xKeyFormatterForW42 = new MaskFormatter("HHHHHHHHHH");
            xKeyFormatterForW42.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(),
                    "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW58 = null;
        try {
            // Fourteen hex characters for the seven data bytes of the W58 format.
            xKeyFormatterForW58 = new MaskFormatter("HHHHHHHHHHHHHH");
            xKeyFormatterForW58.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(),
                    "During MaskFormatter creation: " + xE);
        }

        // Starts with all nine formats; updateVisibleKeyFormat later replaces the model with the
        // subset for one key type.
        keyFormat = new JComboBox<>();
        keyFormat.addItem(CodeKeyDispFormat.W26);
        keyFormat.addItem(CodeKeyDispFormat.W34);
        keyFormat.addItem(CodeKeyDispFormat.W36);
        keyFormat.addItem(CodeKeyDispFormat.W37);
        keyFormat.addItem(CodeKeyDispFormat.W42);
        keyFormat.addItem(CodeKeyDispFormat.W58);
        keyFormat.addItem(CodeKeyDispFormat.W58DEC);
        keyFormat.addItem(CodeKeyDispFormat.PIN_LEGACY);
        keyFormat.addItem(CodeKeyDispFormat.PIN);
        // The listener is attached after the items are added, so those additions don't run
        // onChangeSelectionFormat before the fields below exist.
        keyFormat.addActionListener(e -> onChangeSelectionFormat());
        // Adding the first item selected W26, so W26 is recorded here.
        previousSelection = getKeyFormat();
        keyFormat.setBounds(0, 0, 60, 20);
        this.add(keyFormat);

        fieldW26 = new FlexibleTextField(xKeyFormatterForW26);
        // Each edit tells outside listeners and refreshes every field's error outline.
        fieldW26.addEntityListener(e -> {
            KeyEditor.this.notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW26);
        fieldW26.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldW34 = new FlexibleTextField(xKeyFormatterForW34);
        fieldW34.addEntityListener(e -> {
            KeyEditor.this.notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW34);
        fieldW34.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldW37 = new FlexibleTextField(xKeyFormatterForW37);
        fieldW37.addEntityListener(e -> {
            KeyEditor.this.notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW37);
        fieldW37.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldW36 = new FlexibleTextField(xKeyFormatterForW36);
        fieldW36.addEntityListener(e -> {
            KeyEditor.this.notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW36);
        fieldW36.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldW42 = new FlexibleTextField(xKeyFormatterForW42);
        fieldW42.addEntityListener(e -> {
            KeyEditor.this.notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW42);
        fieldW42.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldW58 = new FlexibleTextField(xKeyFormatterForW58);
        fieldW58.addEntityListener(e -> {
            KeyEditor.this.notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW58);
        fieldW58.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldW58Dec = new RestrictedField(17);
        // A decimal field without a mask, watched through its document rather than an entity
        // listener.
        fieldW58Dec.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                KeyEditor.this.notifyChangeListeners();
                updateBorder();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                KeyEditor.this.notifyChangeListeners();
                updateBorder();
            }

            // Plain documents report only attribute changes here; those don't alter the text, so
            // there is nothing to re-check.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        this.add(fieldW58Dec);
        fieldW58Dec.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldPinLegacy = new RestrictedField(6);
        fieldPinLegacy.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                KeyEditor.this.notifyChangeListeners();
                updateBorder();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                KeyEditor.this.notifyChangeListeners();
                updateBorder();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        this.add(fieldPinLegacy);
        fieldPinLegacy.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldPin = new JTextField();
        // Any insert or removal notifies listeners and refreshes outlines through the adapter.
        fieldPin.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(
                e -> {
                    notifyChangeListeners();
                    updateBorder();
                }));
        ((PlainDocument) fieldPin.getDocument()).setDocumentFilter(new PinDocumentFilter(7));
        // The predicate accepts a PIN only when ValidationTools reports it valid.
        pinValidator = new FunctionalTextFieldValidator(
                value -> ValidationTools.validateIdentificationPin(value).isValid());
        pinValidator.bindTo(fieldPin);
        this.add(fieldPin);
        fieldPin.setBounds(65, 0, FIELD_WIDTH, 20);

        // One shared key listener: Enter in any code field fires the action listeners, and the
        // other key events are ignored.
        KeyAdapter actionOnEnter = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    notifyActionListeners();
            }
        };
        fieldW26.addKeyListener(actionOnEnter);
        fieldW34.addKeyListener(actionOnEnter);
        fieldW37.addKeyListener(actionOnEnter);
        fieldW36.addKeyListener(actionOnEnter);
        fieldW42.addKeyListener(actionOnEnter);
        fieldW58.addKeyListener(actionOnEnter);
        fieldW58Dec.addKeyListener(actionOnEnter);
        fieldPinLegacy.addKeyListener(actionOnEnter);
        fieldPin.addKeyListener(actionOnEnter);

        // Resets every field to an empty key and tells the key-reset listeners.
        clearButton = new JButton("X");
        clearButton.setToolTipText(Common.getStr("KeyEditor.ClearKey"));
        clearButton.addActionListener(xEvent -> onClearButtonClick());
        this.add(clearButton);
        clearButton.setBounds(175, 0, 20, 20);

        // Shows the field for the initially selected format, normalizes its text and sets the
        // first outlines.
        onChangeSelectionFormat();
    }

    /**
     * Narrows the combo to the formats of one key type. The new model selects its first format,
     * and onChangeSelectionFormat then shows that format's field; for a type with no entry nothing
     * changes.
     */
    public void updateVisibleKeyFormat(KeyType type) {
        List<CodeKeyDispFormat> availableFormats = KEY_TYPE_AVAILABLE_FORMATS.get(type);
        if (availableFormats != null) {
            var cardModel = new DefaultComboBoxModel<CodeKeyDispFormat>(
                    availableFormats.toArray(new CodeKeyDispFormat[0]));
            keyFormat.setModel(cardModel);
            onChangeSelectionFormat();
        }
    }

    /**
     * Single timer shared by blink and stopBlink; null when no flash is running.
     */
    Timer blinker = null;

    /**
     * Flashes the field background green, holds it for a while and then
     * smoothly fades back to the original color.
     */
    protected void blink(JTextField textField) {
        // Only one flash runs at a time, so a running timer is stopped first.
        stopBlink(textField);

        Color start = Color.GREEN; // flash color
        // Read before the style override is applied, so the fade ends at the field's normal
        // background.
        Color end = textField.getBackground(); // original color

        // FlatLaf style strings take colors as #rrggbb, and Color.GREEN gives #00ff00.
        String hexColor = String.format("#%02x%02x%02x",
                start.getRed(), start.getGreen(), start.getBlue());
        textField.putClientProperty("FlatLaf.style", "background: " + hexColor);

        int delay = 40; // timer tick (ms)
        int holdTime = 2000; // how long the green is held (ms)
        int fadeTime = 3000; // how long the fade takes (ms)

        // Each tick measures elapsed time from this instant, so late or skipped ticks don't
        // stretch the hold or the fade.
        long startTime = System.currentTimeMillis();

        blinker = new Timer(delay, e -> {
            long elapsed = System.currentTimeMillis() - startTime;

            // stay green during the hold time
            if (elapsed < holdTime)
                return;

            // then fade smoothly
            float progress = (float) (elapsed - holdTime) / fadeTime;
            // Clamped so late ticks don't overshoot the end color; for example, at 3500 ms elapsed
            // progress is (3500 - 2000) / 3000 = 0.5.
            progress = Math.min(progress, 1f);

            // Linear blend per channel: at progress 0.5 red is 0 * 0.5 + end red * 0.5, half the
            // original red.
            int r = (int) (start.getRed() * (1 - progress) + end.getRed() * progress);
            int g = (int) (start.getGreen() * (1 - progress) + end.getGreen() * progress);
            int b = (int) (start.getBlue() * (1 - progress) + end.getBlue() * progress);

            Color color = new Color(r, g, b);
            String hex = String.format("#%02x%02x%02x",
                    color.getRed(), color.getGreen(), color.getBlue());
            textField.putClientProperty("FlatLaf.style", "background: " + hex);

            // At the end the override is removed rather than left at the end color, so the look
            // and feel's own background applies again, and the timer stops itself.
            if (progress >= 1f) {
                textField.putClientProperty("FlatLaf.style", null);
                blinker.stop();
                blinker = null;
            }
        });
        blinker.start();
    }

    /**
     * Stops a running flash early and drops the style override on the given field; it does nothing
     * when no timer is running.
     */
    protected void stopBlink(JTextField textField) {
        if (blinker != null && blinker.isRunning()) {
            blinker.stop();
            blinker = null;
            if (textField != null)
                textField.putClientProperty("FlatLaf.style", null);
        }
    }

    /**
     * Returns the field for the selected format, which is the visible one after
     * onChangeSelectionFormat; null for a format not listed.
     */
    protected JTextField getCodeKeyTextField() {
        JTextField result;
        switch (getKeyFormat()) {
            case W26:
                result = fieldW26;
                break;
            case W34:
                result = fieldW34;
                break;
            case W36:
                result = fieldW36;
                break;
            case W37:
                result = fieldW37;
                break;
            case W42:
                result = fieldW42;
                break;
            case W58:
                result = fieldW58;
                break;
            case W58DEC:
                result = fieldW58Dec;
                break;
            case PIN_LEGACY:
                result = fieldPinLegacy;
                break;
            case PIN:
                result = fieldPin;
                break;
            default:
                result = null;
        }
        return result;
    }

    /*
     * bKey - the key as a byte array
     */
    private void set(final byte[] bKey) {
        // Every field gets the same key in its own notation, so a later format switch shows the
        // same key without re-entry.
        setW26Key(bKey);
        setW34Key(bKey);
        setW37Key(bKey);
        setW36Key(bKey);
        setW42Key(bKey);
        setW58Key(bKey);
        setW58DecKey(bKey);
        setPinLegacyKey(bKey);
        setPinKey(bKey);
        // Refreshes the outlines once all nine fields hold the new key.
        updateBorder();
    }

    private void set(final String sKey) {
        // Converts the text form with Common.strToKey, then loads it like the byte form.
        this.set(Common.strToKey(sKey));
    }

    private void setW26Key(final byte[] bKey) {
        // Each setter renders the key with its own format's keyToString.
        fieldW26.setText(CodeKeyDispFormat.W26.keyToString(bKey));
    }

    private void setW34Key(final byte[] bKey) {
        fieldW34.setText(CodeKeyDispFormat.W34.keyToString(bKey));
    }

    private void setW37Key(final byte[] bKey) {
        fieldW37.setText(CodeKeyDispFormat.W37.keyToString(bKey));
    }

    private void setW36Key(final byte[] bKey) {
        fieldW36.setText(CodeKeyDispFormat.W36.keyToString(bKey));
    }

    private void setW42Key(final byte[] bKey) {
        fieldW42.setText(CodeKeyDispFormat.W42.keyToString(bKey));
    }

    private void setW58Key(final byte[] bKey) {
        fieldW58.setText(CodeKeyDispFormat.W58.keyToString(bKey));
    }

    private void setW58DecKey(final byte[] bKey) {
        fieldW58Dec.setText(CodeKeyDispFormat.W58DEC.keyToString(bKey));
    }

    private void setPinLegacyKey(final byte[] bKey) {
        fieldPinLegacy.setText(CodeKeyDispFormat.PIN_LEGACY.keyToString(bKey));
    }

    private void setPinKey(final byte[] bKey) {
        String pinString = CodeKeyDispFormat.PIN.keyToString(bKey);
        // The validator starts from the loaded PIN only when that PIN is non-blank and doesn't
        // begin with '0'; otherwise it starts from null. The state is set before the text, so the
        // updateBorder run by the document listener already sees it.
        pinValidator.setInitialState(pinString.isBlank() ? null
                : pinString.charAt(0) == '0' ? null : pinString);
        fieldPin.setText(pinString);
    }

    private byte[] getAsBytesImplForW26() throws IncompleteEntityException {
        // The all-zero result means no key; it is returned when the text doesn't split into
        // exactly two comma-separated parts.
        byte[] r = new byte[8];
        String[] sa = fieldW26.getText().split(",");
        if (sa.length != 2)
            return r;
        int f1, f2;
        try {
            f1 = Integer.parseInt(sa[0]);
            f2 = Integer.parseInt(sa[1]);
        } catch (Exception xE) {
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        }
        // The first part must fit in one byte and the second in two bytes; the five-digit mask
        // allows up to 99999, so 100,70000 is rejected on both counts.
        if ((f1 < 0) || (f1 > 255) || (f2 < 0) || (f2 > 65535))
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        // 000,00000 means an empty key, not a key whose value is zero.
        if ((f1 == 0) && (f2 == 0))
            return r;
        // Byte 0 holds the bit count 24, followed by the number big-endian: 123,45678 gives [24,
        // 123, 178, 110, 0, 0, 0, 0], since 45678 is 0xB26E.
        r[0] = 24;
        r[1] = (byte) f1;
        r[2] = (byte) (f2 >> 8);
        r[3] = (byte) (f2 & 255);
        return r;
    }

    private byte[] getAsBytesImplForW34() throws IncompleteEntityException {
        final String s = fieldW34.getText().trim();
        byte[] r = new byte[8];
        // Empty text or all zeros gives the all-zero array, so a zero value is never stored with a
        // bit count.
        if (s.replace("0", "").length() == 0)
            return r;
        // Bit count 32, then four bytes from consecutive hex pairs: 1A2B3C4D gives [32, 0x1A,
        // 0x2B, 0x3C, 0x4D, 0, 0, 0]. Text shorter than eight characters makes substring throw,
        // and that is reported as an incomplete entity.
        r[0] = 32;
        for (int i = 0; i < 4; i++)
            try {
                r[i + 1] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2),
                        16);
            } catch (Exception xE) {
                throw new IncompleteEntityException(
                        Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
            }
        return r;
    }

    private byte[] getAsBytesImplForW37() throws IncompleteEntityException {
        final String s = fieldW37.getText().trim();
        byte[] r = new byte[8];
        if (s.replace("0", "").length() == 0)
            return r;
        // Bit count 35, spread over five bytes read from ten hex characters.
        r[0] = 35;
        for (int i = 0; i < 5; i++)
            try {
                r[i + 1] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2),
                        16);
            } catch (Exception xE) {
                throw new IncompleteEntityException(
                        Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
            }
        // Five bytes hold 40 bits, five more than 35, so the low five bits of the last byte (mask
        // 31) must be zero; a last pair of 20 passes and 21 fails.
        if ((r[5] & 31) != 0)
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        return r;
    }

    private byte[] getAsBytesImplForW36() throws IncompleteEntityException {
        final String s = fieldW36.getText().trim();
        byte[] r = new byte[8];
        if (s.replace("0", "").length() == 0)
            return r;
        r[0] = 36;
        for (int i = 0; i < 5; i++)
            try {
                r[i + 1] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2),
                        16);
            } catch (Exception xE) {
                throw new IncompleteEntityException(
                        Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
            }
        // The same rule for 36 bits: 40 - 36 leaves the low four bits (mask 0x0f) of the last
        // byte, so a last pair of 30 passes and 31 fails.
        if ((r[5] & 0x0f) != 0)
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        return r;
    }

    private byte[] getAsBytesImplForW42() throws IncompleteEntityException {
        final String s = fieldW42.getText().trim();
        byte[] r = new byte[8];
        if (s.replace("0", "").length() == 0)
            return r;
        // Bit count 40 fills all five bytes exactly, so no trailing-bit check follows.
        r[0] = 40;
        for (int i = 0; i < 5; i++)
            try {
                r[i + 1] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2),
                        16);
            } catch (Exception xE) {
                throw new IncompleteEntityException(
                        Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
            }
        return r;
    }

    private byte[] getAsBytesImplForW58() throws IncompleteEntityException {
        final String s = fieldW58.getText().trim();
        byte[] r = new byte[8];
        if (s.replace("0", "").length() == 0)
            return r;
        // Bit count 56, spread over seven bytes read from fourteen hex characters into r[1] to
        // r[7].
        r[0] = 56;
        for (int i = 0; i < 7; i++)
            try {
                r[i + 1] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2),
                        16);
            } catch (Exception xE) {
                throw new IncompleteEntityException(
                        Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
            }
        return r;
    }

    private byte[] getAsBytesImplForW58Dec() throws IncompleteEntityException {
        byte[] r = new byte[8];
        long l;
        try {
            // Empty or non-numeric text fails here; unlike the hex formats, zero is accepted and
            // stored with its bit count.
            l = Long.parseLong(fieldW58Dec.getText().trim());
        } catch (Exception xE) {
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        }
        // Bit count 56, then the low seven bytes of the long, big-endian, written from r[7] back
        // to r[1]: 258 gives r[6] = 1 and r[7] = 2. The long's top byte is shifted out and
        // dropped.
        r[0] = 56;
        for (int i = 7; i >= 1; i--) {
            r[i] = (byte) (l & 0xff);
            l = l >> 8;
        }
        return r;
    }

    private byte[] getAsBytesImplForPinLegacy() throws IncompleteEntityException {
        String s = fieldPinLegacy.getText().trim();
        // An empty field is not a key in this format.
        if (s.equals(""))
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        if (!s.matches("[0-9]*"))
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        // Each digit becomes one hex nibble, with 0 written as A: 1020 becomes 1A2A and is read as
        // 0x1A2A.
        s = s.replaceAll("0", "A");
        int k;
        try {
            k = Integer.parseInt(s, 16);
        } catch (Exception xE) {
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        }
        // Bit count 24, then k big-endian over three bytes: 0x1A2A gives [24, 0, 0x1A, 0x2A, 0, 0,
        // 0, 0].
        byte[] r = new byte[8];
        r[0] = 24;
        r[1] = (byte) (k >> 16);
        r[2] = (byte) ((k >> 8) & 255);
        r[3] = (byte) (k & 255);
        return r;
    }

    private byte[] getAsBytesImplForPin() throws IncompleteEntityException {
        // The validator decides first; the number then goes to PinCodeGenerator, and any failure
        // in parsing or conversion becomes an incomplete entity.
        if (!pinValidator.validate(fieldPin.getText()))
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        try {
            return PinCodeGenerator.pinToBytes(Integer.parseInt(fieldPin.getText()));
        } catch (Exception xE) {
            throw new IncompleteEntityException(
                    Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        }
    }

    /**
     * Dispatches to the parser for the given format; a format not listed, including null, gives
     * null.
     */
    private byte[] getAsBytes(CodeKeyDispFormat itemFormat) throws IncompleteEntityException {
        byte[] r = null;
        if (CodeKeyDispFormat.W26 == itemFormat)
            r = getAsBytesImplForW26();
        else if (CodeKeyDispFormat.W34 == itemFormat)
            r = getAsBytesImplForW34();
        else if (CodeKeyDispFormat.W37 == itemFormat)
            r = getAsBytesImplForW37();
        else if (CodeKeyDispFormat.W36 == itemFormat)
            r = getAsBytesImplForW36();
        else if (CodeKeyDispFormat.W42 == itemFormat)
            r = getAsBytesImplForW42();
        else if (CodeKeyDispFormat.W58 == itemFormat)
            r = getAsBytesImplForW58();
        else if (CodeKeyDispFormat.W58DEC == itemFormat)
            r = getAsBytesImplForW58Dec();
        else if (CodeKeyDispFormat.PIN_LEGACY == itemFormat)
            r = getAsBytesImplForPinLegacy();
        else if (CodeKeyDispFormat.PIN == itemFormat)
            r = getAsBytesImplForPin();
        return r;
    }

    /**
     * Parses only the field of the currently selected format.
     */
    public byte[] getAsBytes() throws IncompleteEntityException {
        return getAsBytes(getKeyFormat());
    }

    public void addChangeListener(ChangeListener xListener) {
        changeListeners.add(xListener);
    }

    /**
     * Fired on each edit of any field and after each format switch, so listeners can re-read
     * getAsBytes.
     */
    private void notifyChangeListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener xListener : changeListeners)
            xListener.stateChanged(e);
    }

    public void addActionListener(ActionListener xListener) {
        actionListeners.add(xListener);
    }

    /**
     * Fired when Enter is pressed in a code field; the event has id 0 and an empty command string.
     */
    private void notifyActionListeners() {
        ActionEvent e = new ActionEvent(this, 0, "");
        for (ActionListener xListener : actionListeners)
            xListener.actionPerformed(e);
    }

    public void addKeyResetListener(ChangeListener xListener) {
        keyResetListeners.add(xListener);
    }

    /**
     * Fired only by the clear button, after the fields are reset.
     */
    private void notifyKeyResetListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener xListener : keyResetListeners)
            xListener.stateChanged(e);
    }

    /**
     * Enables or disables format switching; the field contents are left as they are.
     */
    public void setFormatEditable(boolean b) {
        keyFormat.setEnabled(b);
    }

    /**
     * Applies to all nine fields, visible or not, so a later format switch keeps the same
     * editability.
     */
    public void setCodeEditable(boolean b) {
        fieldW26.setEditable(b);
        fieldW34.setEditable(b);
        fieldW37.setEditable(b);
        fieldW36.setEditable(b);
        fieldW42.setEditable(b);
        fieldW58.setEditable(b);
        fieldW58Dec.setEditable(b);
        fieldPinLegacy.setEditable(b);
        fieldPin.setEditable(b);
    }

    public void setResetEnabled(boolean b) {
        clearButton.setEnabled(b);
    }

    private void onClearButtonClick() {
        // Each hex and W26 field gets the text its parser reads as an empty key, so getAsBytes
        // returns all zeros for those formats after a clear.
        fieldW26.setText("000,00000");
        fieldW34.setText("00000000");
        fieldW37.setText("0000000000");
        fieldW36.setText("0000000000");
        fieldW42.setText("0000000000");
        fieldW58.setText("00000000000000");
        fieldW58Dec.setText("0");
        fieldPinLegacy.setText("");
        // The validator state is reset before the text changes, so the checks triggered by the
        // document listener see it.
        pinValidator.setInitialState(null);
        fieldPin.setText("0");
        updateBorder();
        notifyKeyResetListeners();
    }

    /**
     * Checks every field, not only the visible one, and sets FlatLaf's outline property to error
     * on failure or clears it on success; the parsed bytes are discarded.
     */
    private void updateBorder() {
        try {
            getAsBytesImplForW26();
            fieldW26.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldW26.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForW58Dec();
            fieldW58Dec.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldW58Dec.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForW34();
            fieldW34.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldW34.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForW37();
            fieldW37.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldW37.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForW36();
            fieldW36.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldW36.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForW42();
            fieldW42.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldW42.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForW58();
            fieldW58.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldW58.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForPinLegacy();
            fieldPinLegacy.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldPinLegacy.putClientProperty("JComponent.outline", "error");
        }
        try {
            getAsBytesImplForPin();
            fieldPin.putClientProperty("JComponent.outline", null);
        } catch (IncompleteEntityException incompleteEntityException) {
            fieldPin.putClientProperty("JComponent.outline", "error");
        }
    }

    private void onChangeSelectionFormat() {
        // Each branch shows only the chosen format's field. Outside new-item mode it then
        // re-parses that field and writes the result back with keyToString, or writes an all-zero
        // key when the text doesn't parse.
        if (CodeKeyDispFormat.W26 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(true);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setW26Key(getAsBytesImplForW26());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setW26Key(new byte[8]);
                }
        } else if (CodeKeyDispFormat.W34 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(true);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setW34Key(getAsBytesImplForW34());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setW34Key(new byte[8]);
                }
        } else if (CodeKeyDispFormat.W37 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(true);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setW37Key(getAsBytesImplForW37());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setW37Key(new byte[8]);
                }
        } else if (CodeKeyDispFormat.W36 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(true);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setW36Key(getAsBytesImplForW36());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setW36Key(new byte[8]);
                }
        } else if (CodeKeyDispFormat.W42 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(true);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setW42Key(getAsBytesImplForW42());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setW42Key(new byte[8]);
                }
        } else if (CodeKeyDispFormat.W58 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(true);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setW58Key(getAsBytesImplForW58());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setW58Key(new byte[8]);
                }
        } else if (CodeKeyDispFormat.W58DEC == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(true);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setW58DecKey(getAsBytesImplForW58Dec());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setW58DecKey(new byte[8]);
                }
        } else if (CodeKeyDispFormat.PIN_LEGACY == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(true);
            fieldPin.setVisible(false);
            if (!newItemMode)
                try {
                    setPinLegacyKey(getAsBytesImplForPinLegacy());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setPinLegacyKey(new byte[8]);
                }
        } else if (CodeKeyDispFormat.PIN == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(true);
            if (!newItemMode)
                try {
                    setPinKey(getAsBytesImplForPin());
                } catch (IncompleteEntityException incompleteEntityException) {
                    setPinKey(new byte[8]);
                }
        }

        // In new-item mode the key parsed from the previously selected field is converted to the
        // new format and loaded into all fields; a parse failure is only logged and leaves the
        // fields unchanged.
        if (newItemMode) {
            try {
                set(getPreviousKey(), getKeyFormat());
            } catch (IncompleteEntityException ex) {
                Common.logException(ex);
            }
        }
        // Recorded only after the conversion above, which needs the old value.
        previousSelection = getKeyFormat();
        notifyChangeListeners();
        updateBorder();
    }

    public CodeKeyDispFormat getKeyFormat() {
        return (CodeKeyDispFormat) keyFormat.getSelectedItem();
    }

    /**
     * Loads a key and picks the format from the key with CodeKeyDispFormat.detect when none is
     * given. Selecting the item may run onChangeSelectionFormat through the combo listener; the
     * converted key is written afterwards, so it is what the fields end up showing.
     */
    public void set(byte[] key, CodeKeyDispFormat codeKeyDispFormat) {
        if (codeKeyDispFormat == null)
            codeKeyDispFormat = CodeKeyDispFormat.detect(key);
        keyFormat.setSelectedItem(codeKeyDispFormat);
        set(convertKey(key, codeKeyDispFormat));
        // Recording the format makes a later switch in new-item mode convert from this key.
        previousSelection = getKeyFormat();
    }

    /**
     * Resizes a key to another format's width. Byte 0 of the input is read as a bit count and
     * rounded up to whole bytes, and the output carries the format's bit count in byte 0 while
     * keeping the low-order bytes. Null input, or a length other than 8, gives null.
     */
    public static byte[] convertKey(byte[] key, CodeKeyDispFormat codeKeyDispFormat) {
        if (key == null)
            return null;
        if (key.length != 8)
            return null;

        byte[] newKey = new byte[key.length];

        // A bit count of 24 gives 3 bytes and 35 gives 5; 0, the empty key, gives 0 bytes, so an
        // empty key converts to zeros with only the new bit count set.
        int oldBitCount = (key[0] + 7) / 8;
        int newBitCount = (codeKeyDispFormat.getBitCount() + 7) / 8;
        newKey[0] = (byte) codeKeyDispFormat.getBitCount();

        // Narrowing from 7 bytes to 3 copies key[5..7] into newKey[1..3], so the highest bytes are
        // dropped.
        if (oldBitCount > newBitCount) {
            // drop some high-order bytes
            System.arraycopy(key, 1 + (oldBitCount - newBitCount), newKey, 1, newBitCount);
            for (int i = newBitCount + 1; i < key.length; i++)
                newKey[i] = 0;
        } else if (oldBitCount < newBitCount) {
            // insert some zero high-order bytes
            System.arraycopy(key, 1, newKey, 1 + (newBitCount - oldBitCount), oldBitCount);
            // Widening from 3 bytes to 7 copies key[1..3] into newKey[5..7] and leaves
            // newKey[1..4] zero, so the value itself is unchanged.
            for (int i = 1; i < 1 + (newBitCount - oldBitCount); i++)
                newKey[i] = 0;
        } else
            System.arraycopy(key, 1, newKey, 1, oldBitCount);

        return newKey;
    }

    /**
     * Identity check over the current combo model, which updateVisibleKeyFormat may have narrowed.
     */
    public boolean isFormatAvailable(CodeKeyDispFormat format) {
        for (int i = 0; i < keyFormat.getModel().getSize(); i++)
            if (keyFormat.getModel().getElementAt(i) == format)
                return true;
        return false;
    }

    /**
     * Returns the key as entered in the previously selected format.
     */
    private byte[] getPreviousKey() throws IncompleteEntityException {
        // The hidden field of the previous format still holds the text typed there, so this parse
        // recovers that key.
        return getAsBytes(previousSelection);
    }

    /**
     * Takes effect on the next format switch.
     */
    public void setNewItemMode(boolean newItemMode) {
        this.newItemMode = newItemMode;
    }
}
