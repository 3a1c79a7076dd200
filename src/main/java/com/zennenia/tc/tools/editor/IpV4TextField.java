package com.zennenia.tc.tools.editor;

import java.util.regex.Pattern;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field for an IPv4 address. Typing is limited to text that can still become an address of
 * four octets 0..255 ("192.168.0.1"); with the mask included a prefix length 0..32 may follow
 * ("10.0.0.0/8"). Text set by the program (setText) is taken as it is, so a stored host name is
 * shown and kept.
 */
public class IpV4TextField extends TextFieldWithContextMenu {
    /**
     * One octet 0..255 without leading zeros: "7" and "255" match, "07" and "256" do not.
     */
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    /**
     * One to four octets, or one to three octets ending in a dot, so "192.168." is accepted midway
     * through typing.
     */
    private static final String PARTIAL = OCTET + "(\\." + OCTET + "){0,3}|" + OCTET + "(\\." + OCTET + "){0,2}\\.";
    /**
     * The optional group lets the field be empty.
     */
    private static final Pattern PARTIAL_IP = Pattern.compile("(" + PARTIAL + ")?");
    private static final Pattern PARTIAL_IP_WITH_MASK =
            Pattern.compile("(" + PARTIAL + "|" + OCTET + "(\\." + OCTET + "){3}/(3[0-2]|[12]?\\d)?)?");
    /** Text of the mask form when nothing is entered: every address. */
    public static final String ANY_ADDRESS_WITH_MASK = "0.0.0.0/0";

    private boolean maskIncluded = false;
    private boolean settingText = false;

    public IpV4TextField() {
        super();
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                replace(fb, offset, 0, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                String current = fb.getDocument().getText(0, fb.getDocument().getLength());
                // The whole text as it would read after the edit is checked, so an edit leaving
                // "1..2" is refused.
                String result = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
                // setText reaches the document through this filter as well; settingText lets that
                // text through unchecked.
                if (settingText || isAcceptable(result)) {
                    fb.replace(offset, length, text, attrs);
                }
            }

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                String current = fb.getDocument().getText(0, fb.getDocument().getLength());
                String result = current.substring(0, offset) + current.substring(offset + length);
                if (settingText || isAcceptable(result)) {
                    fb.remove(offset, length);
                }
            }
        });
    }

    /**
     * Allows a "/prefix" after the address. An empty field then reads as "0.0.0.0/0".
     */
    public void setMaskIncluded(boolean maskIncluded) {
        // Text already in the field is not rechecked against the new pattern.
        this.maskIncluded = maskIncluded;
    }

    boolean isAcceptable(String text) {
        return (maskIncluded ? PARTIAL_IP_WITH_MASK : PARTIAL_IP).matcher(text).matches();
    }

    @Override
    public void setText(String text) {
        settingText = true;
        try {
            super.setText(text);
        } finally {
            settingText = false;
        }
    }

    @Override
    public String getText() {
        String text = super.getText();
        if (maskIncluded && text.isEmpty()) {
            return ANY_ADDRESS_WITH_MASK;
        }
        return text;
    }

    /**
     * True for a loopback address (127.x.x.x) or the name localhost.
     */
    public boolean isLocalhost() {
        String text = super.getText().trim();
        return text.equalsIgnoreCase("localhost") || text.startsWith("127.");
    }
}
