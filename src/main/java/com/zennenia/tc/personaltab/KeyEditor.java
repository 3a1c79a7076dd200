/*
 * Edits an eight-byte key in one of nine display formats chosen in a combo box. Each format has
 * its own input field, all placed at the same spot, and only the field for the selected format is
 * visible. For each format, one setter renders a byte array into its field and one
 * getAsBytesImplFor method parses the field back: a blank field gives an all-zero array and
 * unreadable text gives null. Any edit notifies change listeners and recomputes the error outline
 * of every field. Enter notifies action listeners, and the clear button notifies reset listeners.
 * On a format switch the field is either reformatted in place or, in new-item mode, refilled with
 * the key read under the previous format and passed through convertKey.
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
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;
import javax.swing.text.PlainDocument;

public class KeyEditor extends JPanel {
    /**
     * The clear button is placed at x 175, which equals 65 + FIELD_WIDTH, so changing this width
     * without moving the button makes the two overlap.
     */
    private static final int FIELD_WIDTH = 110;
    /**
     * Map key type to list of formats, available for the specified key type.
     */
    private static final Map<KeyType, List<CodeKeyDispFormat>> KEY_TYPE_AVAILABLE_FORMATS = Map.of(
            KeyType.CARD, List.of(
                    CodeKeyDispFormat.W26,
                    CodeKeyDispFormat.W34,
                    CodeKeyDispFormat.W36,
                    CodeKeyDispFormat.W37,
                    CodeKeyDispFormat.W42,
                    CodeKeyDispFormat.W58,
                    CodeKeyDispFormat.W58DEC
            ),
            KeyType.QR, List.of(
                    CodeKeyDispFormat.W26,
                    CodeKeyDispFormat.W34,
                    CodeKeyDispFormat.W42,
                    CodeKeyDispFormat.W58
            ),
            KeyType.MOBILE_ID, List.of(
                    CodeKeyDispFormat.W26,
                    CodeKeyDispFormat.W34,
                    CodeKeyDispFormat.W58
            ),
            KeyType.PIN_LEGACY, List.of(
                    CodeKeyDispFormat.PIN_LEGACY
            ),
            KeyType.PIN, List.of(
                    CodeKeyDispFormat.PIN
            )
    );

    /**
     * The selected item decides which field is shown, which parser getAsBytes uses and which field
     * getCodeKeyTextField returns.
     */
    private JComboBox<CodeKeyDispFormat> keyFormat;

    private FlexibleTextField fieldW26;
    private FlexibleTextField fieldW34;
    private FlexibleTextField fieldW37;
    private FlexibleTextField fieldW36;
    private FlexibleTextField fieldW42;
    private FlexibleTextField fieldW58;
    private RestrictedField fieldW58Dec;
    private RestrictedField fieldPinLegacy;
    private JTextField fieldPin;
    /**
     * Bound to fieldPin and judged by ValidationTools.validateIdentificationPin; setPinKey and
     * onClearButtonClick set its initial state before they write the field text.
     */
    private final FunctionalTextFieldValidator pinValidator;
    private JButton clearButton;
    /**
     * Fired on every text change in any field, visible or not, and at the end of every format
     * switch.
     */
    private Vector<ChangeListener> changeListeners = new Vector<>();
    private Vector<ActionListener> actionListeners = new Vector<>();
    private Vector<ChangeListener> keyResetListeners = new Vector<>();
    /**
     * When true, a format switch converts the key read under previousSelection into the new format
     * instead of normalizing the newly shown field.
     */
    private boolean newItemMode = false;
    /**
     * The format the current key was last read or written under; getPreviousKey parses with it, so
     * it must be updated after each switch or external set.
     */
    private CodeKeyDispFormat previousSelection;

   public KeyEditor() {
        super();
        // The panel is 65 + 110 + 20 = 195 pixels wide: a 60-pixel combo box, a 5-pixel gap, the
        // key field and a 20-pixel clear button, all 20 high and placed absolutely because the
        // layout is null.
        this.setBounds(0, 0, 65 + FIELD_WIDTH + 20, 20);
        this.setLayout(null);

        // In a MaskFormatter mask, '#' accepts a digit and 'H' a hex character. The placeholder
        // '0' makes an untouched field read as all zeros, which the parsers treat as a blank key.
        // If creation fails, Common.fatalError is called and the formatter stays null.
        MaskFormatter xKeyFormatterForW26 = null;
        try {
            xKeyFormatterForW26 = new MaskFormatter("###,#####");
            xKeyFormatterForW26.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(),"During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW34 = null;
        try {
            xKeyFormatterForW34 = new MaskFormatter("HHHHHHHH");
            xKeyFormatterForW34.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW37 = null;
        try {
            xKeyFormatterForW37 = new MaskFormatter("HHHHHHHHHH");
            xKeyFormatterForW37.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW36 = null;
        try {
            xKeyFormatterForW36 = new MaskFormatter("HHHHHHHHHH");
            xKeyFormatterForW36.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW42 = null;
        try {
            xKeyFormatterForW42 = new MaskFormatter("HHHHHHHHHH");
            xKeyFormatterForW42.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }

        MaskFormatter xKeyFormatterForW58 = null;
        try {
            xKeyFormatterForW58 = new MaskFormatter("HHHHHHHHHHHHHH");
            xKeyFormatterForW58.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }

        // Items are added before the action listener is attached, so filling the box cannot run
        // onChangeSelectionFormat before the fields exist. The first item added, W26, becomes the
        // selection.
        keyFormat = new JComboBox<CodeKeyDispFormat>();
        keyFormat.addItem(CodeKeyDispFormat.W26);
        keyFormat.addItem(CodeKeyDispFormat.W34);
        keyFormat.addItem(CodeKeyDispFormat.W36);
        keyFormat.addItem(CodeKeyDispFormat.W37);
        keyFormat.addItem(CodeKeyDispFormat.W42);
        keyFormat.addItem(CodeKeyDispFormat.W58);
        keyFormat.addItem(CodeKeyDispFormat.W58DEC);
        keyFormat.addItem(CodeKeyDispFormat.PIN_LEGACY);
        keyFormat.addItem(CodeKeyDispFormat.PIN);

        keyFormat.addActionListener(
                (ActionEvent xE) -> { onChangeSelectionFormat(); }
        );
        // Captures W26 here, because no other item has been selected yet.
        previousSelection = getKeyFormat(); // Save initial selection
        keyFormat.setBounds(0, 0, 60, 20);
        this.add(keyFormat);

        // Every code field gets the same bounds at x 65; onChangeSelectionFormat toggles
        // visibility so only one shows at a time.
        fieldW26 = new FlexibleTextField(xKeyFormatterForW26);
        fieldW26.addEntityListener(e -> {
            notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW26);
        fieldW26.setBounds(60 + 5, 0, FIELD_WIDTH, 20);

        fieldW34 = new FlexibleTextField(xKeyFormatterForW34);
        fieldW34.addEntityListener(e -> {
            notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW34);
        fieldW34.setBounds(60 + 5, 0, FIELD_WIDTH, 20);

        fieldW37 = new FlexibleTextField(xKeyFormatterForW37);
        fieldW37.addEntityListener(e -> {
            notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW37);
        fieldW37.setBounds(60 + 5, 0, FIELD_WIDTH, 20);

        fieldW36 = new FlexibleTextField(xKeyFormatterForW36);
        fieldW36.addEntityListener(e -> {
            notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW36);
        fieldW36.setBounds(60 + 5, 0, FIELD_WIDTH, 20);

        fieldW42 = new FlexibleTextField(xKeyFormatterForW42);
        fieldW42.addEntityListener(e -> {
            notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW42);
        fieldW42.setBounds(60 + 5, 0, FIELD_WIDTH, 20);

        fieldW58 = new FlexibleTextField(xKeyFormatterForW58);
        fieldW58.addEntityListener(e -> {
            notifyChangeListeners();
            updateBorder();
        });
        this.add(fieldW58);
        fieldW58.setBounds(60 + 5, 0, FIELD_WIDTH, 20);

        // These plain fields are watched through their documents. changedUpdate only reports
        // attribute changes, which do not alter the text, so it does nothing.
        fieldW58Dec = new RestrictedField(17);
        fieldW58Dec.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
                updateBorder();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
                updateBorder();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        this.add(fieldW58Dec);
        fieldW58Dec.setBounds(60 + 5, 0, FIELD_WIDTH,20);

        fieldPinLegacy = new RestrictedField(6);
        fieldPinLegacy.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
                updateBorder();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
                updateBorder();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        this.add(fieldPinLegacy);
        fieldPinLegacy.setBounds(65, 0, FIELD_WIDTH, 20);

        fieldPin = new JTextField();
        fieldPin.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> {
            notifyChangeListeners();
            updateBorder();
        }));
        ((PlainDocument) fieldPin.getDocument()).setDocumentFilter(new PinDocumentFilter(7));
        // The validator's predicate checks only the validity flag of validateIdentificationPin's
        // result for the raw field text.
        pinValidator = new FunctionalTextFieldValidator(value -> ValidationTools.validateIdentificationPin(value).isValid());
        pinValidator.bindTo(fieldPin);
        this.add(fieldPin);
        fieldPin.setBounds(65, 0, FIELD_WIDTH, 20);

        // One shared key listener is attached to all nine fields; only keyPressed does anything.
        KeyAdapter actionOnEnter = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in any field sends one ActionEvent with id 0 and an empty command to every
                // action listener.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    notifyActionListeners();
                }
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

        // Clicking it zeroes every field through onClearButtonClick; setResetEnabled toggles it.
        clearButton = new JButton("X");
        clearButton.setToolTipText(Common.getStr("KeyEditor.ClearKey"));
        clearButton.addActionListener(xEvent -> onClearButtonClick());
        this.add(clearButton);
        clearButton.setBounds(185 - 10, 0, 20, 20);

        // The selection listener did not fire while items were added, so this call hides every
        // field but W26, normalizes it and sets the initial outlines.
        onChangeSelectionFormat();
    }

    /**
     * DefaultComboBoxModel built from an array selects its first element. For example, MOBILE_ID
     * switches the box to W26, W34 and W58 with W26 selected, even if the previous selection is
     * still in the list.
     */
    public void updateVisibleKeyFormat(KeyType type){
        List<CodeKeyDispFormat> availableFormats = KEY_TYPE_AVAILABLE_FORMATS.get(type);
        if(availableFormats != null) {
            // Replacing the model fires no action event, so onChangeSelectionFormat is called here
            // to show the field of the new selection.
            DefaultComboBoxModel<CodeKeyDispFormat> cardModel = new DefaultComboBoxModel<>(availableFormats.toArray(new CodeKeyDispFormat[0]));
            keyFormat.setModel(cardModel);
            onChangeSelectionFormat();
        }
    }

    /**
     * Holds only the most recently started fade thread; blink and stopBlink interrupt it so two
     * fades never write the same background at once.
     */
    Thread blinker = null;
    /**
     * Turns the field green on a background thread and fades it back to white. Every color change
     * is posted to the event dispatch thread through invokeLater, because Swing components must be
     * changed there.
     */
    protected void blink(JTextField textField){
        if (blinker!=null && blinker.isAlive())
            blinker.interrupt();
        blinker = new Thread(
            () -> {
                try {
                    SwingUtilities.invokeLater(()-> {
                        textField.setBackground(new Color(0, 255, 0));
                    });
                    // The green holds for 2 seconds. The loop then raises red and blue from 0 to
                    // 255 in 256 steps of 4 ms, about one second, reaching (255, 255, 255), which
                    // is white.
                    Thread.sleep(2000);
                    for (int i = 0; i<256 && !Thread.currentThread().isInterrupted(); i++) {
                        int finalI = i;
                        SwingUtilities.invokeLater(()-> {
                            textField.setBackground(new Color(finalI, 255, finalI));
                        });
                        Thread.sleep(4);
                    }
                    SwingUtilities.invokeLater(()-> {
                        textField.setBackground(new Color(255, 255, 255));
                    });
                } catch (InterruptedException ignored) {
                    // An interrupt during either sleep ends the fade here and forces the
                    // background back to white.
                    SwingUtilities.invokeLater(()-> {
                        textField.setBackground(new Color(255, 255, 255));
                    });
                }
            }
        );
        blinker.start();
    }

    /**
     * Interrupts any running fade and posts a reset to white, whichever field the fade was working
     * on.
     */
    protected void stopBlink(JTextField textField){
        if (blinker!=null && blinker.isAlive())
            blinker.interrupt();
        SwingUtilities.invokeLater(()-> {
            textField.setBackground(new Color(255, 255, 255));
        });
    }

    /**
     * Maps the selected format to its field. The W58DEC and PIN_LEGACY fields are returned through
     * their JTextField type.
     */
    protected JTextField getCodeKeyTextField(){
        JTextField result;
        switch (getKeyFormat()) {
            case W26 -> result = fieldW26;
            case W34 -> result = fieldW34;
            case W36 -> result = fieldW36;
            case W37 -> result = fieldW37;
            case W42 -> result = fieldW42;
            case W58 -> result = fieldW58;
            case W58DEC -> result = fieldW58Dec;
            case PIN_LEGACY -> result = fieldPinLegacy;
            case PIN -> result = fieldPin;
            default -> result = null;
        }
        return result;
    }
    /**
     * Writes the same bytes into all nine fields, so each holds the key rendered in its own
     * format, then refreshes every outline.
     */
    private void set(byte[] bKey) {
        setW26Key(bKey);
        setW34Key(bKey);
        setW37Key(bKey);
        setW36Key(bKey);
        setW42Key(bKey);
        setW58Key(bKey);
        setW58DecKey(bKey);
        setPinLegacyKey(bKey);
        setPinKey(bKey);
        updateBorder();
    }

    /**
     * Converts the text with Common.strToKey and hands the bytes to set(byte[]).
     */
    private void set(String sKey) {
        set(Common.strToKey(sKey));
    }

    /**
     * Each single-format setter renders the key with that format's keyToString and replaces only
     * its own field's text.
     */
    private void setW26Key(byte[] bKey) {
        fieldW26.setText( CodeKeyDispFormat.W26.keyToString(bKey) );
    }

    private void setW34Key(byte[] bKey) {
        fieldW34.setText( CodeKeyDispFormat.W34.keyToString(bKey) );
    }

    private void setW37Key(byte[] bKey) {
        fieldW37.setText( CodeKeyDispFormat.W37.keyToString(bKey) );
    }

    private void setW36Key(byte[] bKey) {
        fieldW36.setText( CodeKeyDispFormat.W36.keyToString(bKey) );
    }

    private void setW42Key(byte[] bKey) {
        fieldW42.setText( CodeKeyDispFormat.W42.keyToString(bKey) );
    }

    private void setW58Key(byte[] bKey) {
        fieldW58.setText( CodeKeyDispFormat.W58.keyToString(bKey) );
    }

    private void setW58DecKey(byte[] bKey) {
        fieldW58Dec.setText( CodeKeyDispFormat.W58DEC.keyToString(bKey) );
    }

    private void setPinLegacyKey(byte[] bKey) {
        fieldPinLegacy.setText( CodeKeyDispFormat.PIN_LEGACY.keyToString(bKey));
    }

    /**
     * The validator's initial state becomes null when the rendered pin is blank or starts with
     * '0'. For example, "0123" stores null and "4567" stores "4567".
     */
    private void setPinKey(byte[] bKey) {
        String pinString = CodeKeyDispFormat.PIN.keyToString(bKey);
        pinValidator.setInitialState(pinString.isBlank() || pinString.charAt(0)=='0' ? null : pinString);
        fieldPin.setText( pinString );
    }

    /**
     * Reads "facility,number" from the masked field. For example, "123,04567" gives f1 123 and f2
     * 4567, so r is [24, 123, 17, 215, 0, 0, 0, 0], since 4567 = 17 * 256 + 215. Text that does
     * not split into two parts gives all zeros, and a non-numeric part gives null.
     */
    private byte[] getAsBytesImplForW26() throws IncompleteEntityException {
        byte[] r = new byte[8];
        String[] sa = fieldW26.getText().split(",");
        if(sa.length != 2)
            return r;
        int f1, f2;
        try {
            f1 = Integer.parseInt(sa[0]);
            f2 = Integer.parseInt(sa[1]);
        } catch (Exception xE) {
            return null;
        }
        // The mask allows three digits, so a facility such as 999 passes the mask but fails here,
        // and the exception reaches getAsBytes callers.
        if (f1<0 || f1>255 || f2<0 || f2>65535) {
            throw new IncompleteEntityException(Common.getStr("CardNumberInputDialog.IncorrectPassNumber"));
        }
        else if (f1==0 && f2==0) {
            // "000,00000" means no key and returns all zeros, without setting the bit-length byte.
            return r;
        }
        else {
            r[0] = 24;
            r[1] = (byte)f1;
            r[2] = (byte)(f2 >> 8);
            r[3] = (byte)(f2 & 255);
            return r;
        }
    }

    /**
     * Reads eight hex characters into bytes 1 to 4 after the bit-length byte 32.
     */
    private byte[] getAsBytesImplForW34() {
        String s = fieldW34.getText().trim();
        byte[] r = new byte[8];
        // Ignore "0" chars, if user wrote only "0", consider this
        // as the blank field. User still may use "0" chars in the key.
        if (s.replace("0", "").length() == 0)
            return r;
        r[0] = 32;
        // Each pair of characters becomes one byte. For example, "1A2B3C4D" gives r[1]=0x1A
        // through r[4]=0x4D. Text shorter than eight characters makes substring throw, and the
        // method returns all zeros.
        for(int i = 0; i < 4; ++i) {
            try {
                r[i + 1] = (byte) Integer.parseInt( s.substring(2*i, 2*i + 2), 16 );
            } catch (Exception xE) {
                return new byte[8];
            }
        }
        return r;
    }

    /**
     * Same scheme as W34, but it reads ten hex characters into five bytes and sets bit-length byte
     * 35.
     */
    private byte[] getAsBytesImplForW37() {
        String s = fieldW37.getText().trim();
        byte[] r = new byte[8];
        // Ignore "0" chars, if user wrote only "0", consider this
        // as the blank field. User still may use "0" chars in the key.
        if (s.replace("0", "").length() == 0)
            return r;
        r[0] = 35;
        for(int i = 0; i < 5; ++i) {
            try {
                r[i + 1] = (byte) Integer.parseInt( s.substring(2*i, 2*i + 2), 16 );
            } catch (Exception xE) {
                return new byte[8];
            }
        }
        // Детальний аналіз W37, якщо він не пустий
        if ((r[5] & 0x1F) != 0) // Перевірка незначущих бітів останнього байта для W37
            return new byte[8];
        return r;
    }

    /**
     * Same as W37 but with bit-length byte 36 and a mask of 0x0F on the last byte, so 0xF0 passes
     * and 0x08 yields zeros.
     */
    private byte[] getAsBytesImplForW36() {
        String s = fieldW36.getText().trim();
        byte[] r = new byte[8];
        if (s.replace("0", "").length() == 0)
            return r;
        r[0] = 36;
        for(int i = 0; i < 5; ++i) {
            try {
                r[i + 1] = (byte) Integer.parseInt( s.substring(2*i, 2*i + 2), 16 );
            } catch (Exception xE) {
                return new byte[8];
            }
        }
        // Детальний аналіз W36, якщо він не пустий
        if ((r[5] & 0x0F) != 0) // Перевірка незначущих бітів останнього байта для W36
            return new byte[8];
        return r;
    }

    /**
     * Ten hex characters into five bytes with bit-length byte 40, and no check of the last byte.
     */
    private byte[] getAsBytesImplForW42() {
        String s = fieldW42.getText().trim();
        byte[] r = new byte[8];
        if (s.replace("0", "").length() == 0)
            return r;
        r[0] = 40;
        for(int i = 0; i < 5; ++i) {
            try {
                r[i + 1] = (byte) Integer.parseInt( s.substring(2*i, 2*i + 2), 16 );
            } catch (Exception xE) {
                return new byte[8];
            }
        }
        // Аналіз W42 не проводиться
        return r;
    }

    /**
     * Fourteen hex characters fill all seven payload bytes after bit-length byte 56.
     */
    private byte[] getAsBytesImplForW58() {
        String s = fieldW58.getText().trim();
        byte[] r = new byte[8];
        if (s.replace("0", "").length() == 0)
            return r;
        r[0] = 56;
        for(int i = 0; i < 7; ++i) {
            try {
                r[i + 1] = (byte) Integer.parseInt( s.substring(2*i, 2*i + 2), 16 );
            } catch (Exception xE) {
                return new byte[8];
            }
        }
        // Аналіз W58 не проводиться
        return r;
    }

    /**
     * Reads the key as a decimal number. Empty or non-numeric text gives all zeros instead of
     * null.
     */
    private byte[] getAsBytesImplForW58Dec() {
        long l;
        byte[] r = new byte[8];
        try {
            l = Long.parseLong( fieldW58Dec.getText().trim() );
        } catch (Exception e) {
            return r;
        }
        r[0] = 56;
        // Stores the low 56 bits big-endian in bytes 1 to 7 and drops higher bits. For example,
        // 258 gives r[6]=1 and r[7]=2, with the other payload bytes 0.
        for(int i = 7; i >= 1; --i) {
            r[i] = (byte) (l & 255);
            l >>= 8;
        }
        return r;
    }

    /**
     * The PIN_LEGACY parser accepts digits only: an empty field gives all zeros and any other
     * character gives null.
     */
    private byte[] getAsBytesImplForPinLegacy() {
        String s = fieldPinLegacy.getText().trim();
        if (s.equals(""))
            return new byte[8];
        if (!s.matches("[0-9]*"))
            return null;
        // Each decimal digit becomes one hex nibble, with 0 written as A. For example, "105"
        // becomes "1A5", which is 0x1A5 or 421.
        s = s.replaceAll("0", "A");
        int k;
        try {
            k = Integer.parseInt(s, 16);
        } catch (Exception xE) {
            return null;
        }
        byte[] r = new byte[8];
        r[0] = 24;
        // The 24-bit value goes big-endian into bytes 1 to 3. "105" gives r[1]=0x00, r[2]=0x01 and
        // r[3]=0xA5, with bit-length byte 24.
        r[1] = (byte) (k >> 16);
        r[2] = (byte) ((k >> 8) & 255);
        r[3] = (byte) (k & 255);
        return r;
    }

    /**
     * Returns null when the validator rejects the text or when parsing or
     * PinCodeGenerator.pinToBytes throws. The byte layout comes from PinCodeGenerator.
     */
    private byte[] getAsBytesImplForPin() {
        try{
            if(pinValidator.validate(fieldPin.getText())) {
                return PinCodeGenerator.pinToBytes(Integer.parseInt(fieldPin.getText()));
            } else return null;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Picks the parser for the given format. A null format, or one not listed here, returns null.
     */
    private byte[] getAsBytes(CodeKeyDispFormat itemFormat) throws IncompleteEntityException {
        byte[] r = null;
        if(CodeKeyDispFormat.W26 == itemFormat) { r = getAsBytesImplForW26(); }
        else if(CodeKeyDispFormat.W34 == itemFormat) { r = getAsBytesImplForW34(); }
        else if(CodeKeyDispFormat.W37 == itemFormat) { r = getAsBytesImplForW37(); }
        else if(CodeKeyDispFormat.W36 == itemFormat) { r = getAsBytesImplForW36(); }
        else if(CodeKeyDispFormat.W42 == itemFormat) { r = getAsBytesImplForW42(); }
        else if(CodeKeyDispFormat.W58 == itemFormat) { r = getAsBytesImplForW58(); }
        else if(CodeKeyDispFormat.W58DEC == itemFormat) { r = getAsBytesImplForW58Dec(); }
        else if(CodeKeyDispFormat.PIN_LEGACY == itemFormat) { r = getAsBytesImplForPinLegacy(); }
        else if(CodeKeyDispFormat.PIN == itemFormat) { r = getAsBytesImplForPin(); }
        return r;
    }


    /**
     * Parses the visible field. It returns all zeros for a blank key and null for unreadable text,
     * and it throws only when a W26 value is out of range.
     */
    public byte[] getAsBytes() throws IncompleteEntityException {
        return getAsBytes(getKeyFormat());
    }
    public void addChangeListener(ChangeListener xListener) { changeListeners.add(xListener); }
    /**
     * Builds one ChangeEvent and hands the same instance to every listener in the order they were
     * added.
     */
    private void notifyChangeListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for(ChangeListener xListener : changeListeners) {
            xListener.stateChanged(e);
        }
    }
    public void addActionListener(ActionListener xListener) { actionListeners.add(xListener); }
    private void notifyActionListeners() {
        ActionEvent e = new ActionEvent(this,
                0,
                "");
        for(ActionListener xListener : actionListeners) {
            xListener.actionPerformed(e);
        }
    }
    public void addKeyResetListener(ChangeListener xListener) { keyResetListeners.add(xListener); }
    /**
     * Called only from onClearButtonClick, after the fields and outlines are already reset.
     */
    private void notifyKeyResetListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for(ChangeListener xListener : keyResetListeners) {
            xListener.stateChanged(e);
        }
    }

    public void setFormatEditable(boolean b) { keyFormat.setEnabled(b); }

    /**
     * Applies to hidden fields as well, so the setting still holds after a format switch.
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

    public void setResetEnabled(boolean b) { clearButton.setEnabled(b); }

    /**
     * Writes each field's blank text directly rather than rendering a zero key, so PIN_LEGACY
     * becomes empty and PIN becomes "0".
     */
    private void onClearButtonClick() {
        fieldW26.setText("000,00000");
        fieldW34.setText("00000000");
        fieldW37.setText("0000000000");
        fieldW36.setText("0000000000");
        fieldW42.setText("0000000000");
        fieldW58.setText("00000000000000");
        fieldW58Dec.setText("0");
        fieldPinLegacy.setText("");
        // Uses the same null initial state that setPinKey stores for a blank pin.
        pinValidator.setInitialState(null);
        fieldPin.setText("0");
        updateBorder();
        // Reset listeners run last, so they see cleared fields and fresh outlines.
        notifyKeyResetListeners();
    }

    /**
     * Marks each field whose parser returns null with the "error" outline client property and
     * clears it otherwise. Every field is checked, not only the visible one.
     */
    private void updateBorder() {
        try{
            // W26 is checked on its own because it is the only parser that throws. An out-of-range
            // value is logged and also gets the error outline.
            byte[] data = getAsBytesImplForW26();
            fieldW26.putClientProperty("JComponent.outline", data == null ? "error" : null);
        } catch (IncompleteEntityException incompleteEntityException) {
            Common.logException(incompleteEntityException);
            fieldW26.putClientProperty("JComponent.outline", "error");
        }
        fieldW34.putClientProperty("JComponent.outline", getAsBytesImplForW34() == null ? "error" : null);
        fieldW37.putClientProperty("JComponent.outline", getAsBytesImplForW37() == null ? "error" : null);
        fieldW36.putClientProperty("JComponent.outline", getAsBytesImplForW36() == null ? "error" : null);
        fieldW42.putClientProperty("JComponent.outline", getAsBytesImplForW42() == null ? "error" : null);
        fieldW58.putClientProperty("JComponent.outline", getAsBytesImplForW58() == null ? "error" : null);
        fieldW58Dec.putClientProperty("JComponent.outline", getAsBytesImplForW58Dec() == null ? "error" : null);
        fieldPinLegacy.putClientProperty("JComponent.outline", getAsBytesImplForPinLegacy() == null ? "error" : null);
        fieldPin.putClientProperty("JComponent.outline", getAsBytesImplForPin() == null ? "error" : null);
    }

    /**
     * Shows the field for the new selection and hides the other eight. In normal mode it reads
     * that field and writes it back through its setter. Then it records the selection, notifies
     * change listeners and refreshes outlines.
     */
    private void onChangeSelectionFormat() {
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
            // If W26 parsing throws, b keeps its zero array. For example, "999,00001" is logged
            // and the field is rewritten as a zero key.
            if (!newItemMode) {
                byte[] b = new byte[8];
                try {
                    b = getAsBytesImplForW26();
                } catch (IncompleteEntityException incompleteEntityException) {
                    Common.logException(incompleteEntityException);
                }
                setW26Key(b);
            }
        }
        else if (CodeKeyDispFormat.W34 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(true);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode) {
                // This parse-and-render round trip normalizes the field. For example, a W34 text
                // the parser rejects comes back as the zero key.
                setW34Key(getAsBytesImplForW34());
            }
        }
        else if (CodeKeyDispFormat.W37 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(true);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode) {
                setW37Key(getAsBytesImplForW37());
            }
        }
        else if (CodeKeyDispFormat.W36 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(true);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode) {
                setW36Key(getAsBytesImplForW36());
            }
        }
        else if (CodeKeyDispFormat.W42 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(true);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode) {
                setW42Key(getAsBytesImplForW42());
            }
        }
        else if (CodeKeyDispFormat.W58 == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(true);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode) {
                setW58Key(getAsBytesImplForW58());
            }
        }
        else if (CodeKeyDispFormat.W58DEC == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(true);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(false);
            if (!newItemMode) {
                setW58DecKey(getAsBytesImplForW58Dec());
            }
        }
        else if(CodeKeyDispFormat.PIN_LEGACY == keyFormat.getSelectedItem()) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(true);
            fieldPin.setVisible(false);
            if (!newItemMode) {
                setPinLegacyKey(getAsBytesImplForPinLegacy());
            }
        }
        else if(CodeKeyDispFormat.PIN == keyFormat.getSelectedItem() ) {
            fieldW26.setVisible(false);
            fieldW34.setVisible(false);
            fieldW37.setVisible(false);
            fieldW36.setVisible(false);
            fieldW42.setVisible(false);
            fieldW58.setVisible(false);
            fieldW58Dec.setVisible(false);
            fieldPinLegacy.setVisible(false);
            fieldPin.setVisible(true);
            if (!newItemMode) {
                setPinKey(getAsBytesImplForPin());
            }
        }
        // previousSelection still names the old format here, so getPreviousKey reads the old
        // field. set then selects the current format again and fills every field with the
        // converted key.
        if (newItemMode) { // Convert the entered key to the newly selected format
            try {
                set(getPreviousKey(), getKeyFormat());
            } catch (IncompleteEntityException ex) {
                Common.logException(ex);
            }
        }
        // This must run after the conversion above, or the next switch in new-item mode would
        // parse the wrong field.
        previousSelection = getKeyFormat(); // Save previous selection
        notifyChangeListeners();
        updateBorder();
    }

    /**
     * Null when the model has no selection.
     */
    public CodeKeyDispFormat getKeyFormat() { return (CodeKeyDispFormat)keyFormat.getSelectedItem(); }

    /**
     * With a null format, the format is detected from the key bytes. A non-editable JComboBox
     * ignores setSelectedItem for an item missing from its model, so after updateVisibleKeyFormat
     * the shown format can differ from the one the key was converted to; isFormatAvailable can be
     * checked first.
     */
    public void set(byte[] key, CodeKeyDispFormat codeKeyDispFormat) {
        if (codeKeyDispFormat==null){
            codeKeyDispFormat = CodeKeyDispFormat.detect(key);
        }
        keyFormat.setSelectedItem(codeKeyDispFormat);
        set(convertKey(key,codeKeyDispFormat));
        // Recorded so that a later switch in new-item mode converts from the format just set.
        previousSelection = getKeyFormat(); // Save previous selection
    }

    /**
     * Re-tags an eight-byte key with another format's bit length and right-aligns its payload to
     * that format's byte count. It returns null for a null key or any length other than 8.
     */
    public static byte[] convertKey (byte[] key, CodeKeyDispFormat codeKeyDispFormat) {
        if (key == null) {
            return null;
        }
        if (key.length != 8) {
            return null;
        }

        byte[] newKey = new byte[key.length];
        // Byte 0 holds the bit length (W26 is 24, W34 is 32 and so on), so dividing by 8 and
        // rounding up gives the payload byte count. For example, a W34 key with key[0]=32 gives 4
        // payload bytes, and W58 with 56 gives 7.
        int oldBitCount = (key[0] + 7)/8;
        // The target payload size uses the same round-up. For example, 37 bits gives (37 + 7) / 8
        // = 5 bytes.
        int newBitCount = (codeKeyDispFormat.getBitCount() + 7)/8;

        // Byte 0 of the result always carries the target format's bit count, whatever the source
        // held.
        newKey[0] = (byte)codeKeyDispFormat.getBitCount();

        // Shrinking keeps the low-order bytes. For example, W58 (7 bytes) to W34 (4 bytes) copies
        // key[4..7] into newKey[1..4] and zeroes bytes 5 to 7.
        if (oldBitCount > newBitCount){ // Drop leading bytes
            System.arraycopy(key,1 + (oldBitCount-newBitCount),newKey,1,newBitCount);
            for (int i = newBitCount + 1; i < key.length; i++) {
                newKey[i] = 0;
            }
        } else if (oldBitCount < newBitCount) { // Pad with leading zero bytes
            System.arraycopy(key,1,newKey,1 + (newBitCount-oldBitCount),oldBitCount);
            for (int i = 1; i < 1 + (newBitCount-oldBitCount); i++) {
                newKey[i] = 0;
            }
        } else {
            // Same payload size: bytes 1 onward are copied unchanged and only the bit-length byte
            // changes.
            System.arraycopy(key,1,newKey,1,oldBitCount);
        }

        return newKey;
    }

    /**
     * Compares by reference against the current model, which updateVisibleKeyFormat may have
     * narrowed to one key type's formats.
     */
    public boolean isFormatAvailable(CodeKeyDispFormat format) {
        for(int i = 0; i < keyFormat.getModel().getSize(); i++){
            if(keyFormat.getModel().getElementAt(i) == format)
                return true;
        }
        return false;
    }

    /**
     * Parses the field that belongs to previousSelection rather than the visible one. A W26 range
     * error propagates to the caller.
     */
    private byte[] getPreviousKey() throws IncompleteEntityException {
        return getAsBytes(previousSelection);
    }

    /**
     * Only stores the flag; it takes effect on the next format switch and does not touch the
     * fields.
     */
    public void setNewItemMode(boolean newItemMode) {
        this.newItemMode = newItemMode;
    }

}
