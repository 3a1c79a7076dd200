/*
 * Edits the EMV_PAN card settings: whether reading is on, the encryption type, a key for every
 * type except MD5, and a bit offset into the digest for SHA-1 and SHA-256. The type list always
 * holds MD5 and adds FF3, SHA-1 and SHA-256 only when the matching global flag equals 1. Ticking
 * the checkbox or changing the type goes through whenModifying, which refreshes visibility,
 * reloads the stored key and offset for the selected type, and then reports a modification. The
 * Wiegand mode set from outside caps the offset, so that the offset plus the Wiegand bits fits in
 * the digest. controlToCfg writes only what is visible and stores keys through PassTools.ec;
 * restoreValues reads them back through PassTools.dc.
 */
package com.zennenia.tc.param.mifare.EmvPan;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.BLE.LocalizedEnum;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.emv.EncryptionType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.CharBuffer;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 * Control panel for properties of an EMV_PAN card read.
 */
public class EmvPanControl extends MifareEditorControl
{
    /**
     * The key must be exactly 32 hex digits; anything shorter, longer, or with other characters
     * fails validation.
     */
    public static final String ff3KeyPattern = "[0-9A-Fa-f]{32}";
    /**
     * The key must be whole bytes written as hex pairs, from 0 to 64 of them. An empty key and any
     * even-length hex string of up to 128 digits pass, while an odd length such as "ABC" fails.
     * SHA-256 uses the same rule.
     */
    public static final String sha1KeyPattern = "([0-9A-Fa-f]{2}){0,64}";
    /**
     * This is the digest size in bits, which getMaxOffset uses as the upper bound.
     */
    public static final int sha1Length = 160;
    public static final String sha256KeyPattern = "([0-9A-Fa-f]{2}){0,64}";
    public static final int sha256Length = 256;

    public EmvPanControl()
    {
        // useCheck is initialised at its declaration, and that runs before this body, so it
        // already exists here even though the fields are listed at the end of the class.
        this.useCheck.addItemListener(e -> this.whenModifying());

        final HelpButton useHelp = new HelpButton(Common.getStr("MifareEditTab.EmvPan.Use.Help"));

        this.encTypeLabel = new JLabel(Common.getStr("MifareEditTab.EmvPan.EncryptionType"));
        this.encTypeCombo = new FilterableComboBox();
        this.encTypeCombo.addItem(new LocalizedEnum<>(
                "MifareEditTab.EmvPan.EncryptionType.", EncryptionType.MD5));

        // Only MD5 is always offered; each further type needs its own global flag to be exactly 1.
        if (Globals.get().getInt("ENABLE_EMV_CRYPTO") == 1)
        {
            this.encTypeCombo.addItem(new LocalizedEnum<>(
                    "MifareEditTab.EmvPan.EncryptionType.", EncryptionType.FF3));
        }

        if (Globals.get().getInt("ENABLE_EMV_SHA1") == 1)
        {
            this.encTypeCombo.addItem(new LocalizedEnum<>(
                    "MifareEditTab.EmvPan.EncryptionType.", EncryptionType.SHA_1));

        }
        if (Globals.get().getInt("ENABLE_EMV_SHA256") == 1)
        {
            this.encTypeCombo.addItem(new LocalizedEnum<>(
                    "MifareEditTab.EmvPan.EncryptionType.", EncryptionType.SHA_256));
        }
        this.encTypeCombo.addActionListener(e -> this.whenModifying());

        final DocumentListener documentListener = new Common.DocumentListenerAdapter(
                e -> this.fireModification());

        this.keyLabel = new JLabel(Common.getStr("MifareEditTab.EmvPan.Key"));
        this.keyField = new JPasswordField(32);
        this.keyField.getDocument().addDocumentListener(documentListener);

        this.bitOffsetPrefixLabel = new JLabel(
                Common.getStr("MifareEditTab.EmvPan.BitOffset"));
        this.bitOffsetField = new NumberTextField(0, 0);
        this.bitOffsetField.getDocument().addDocumentListener(documentListener);
        this.bitOffsetSuffixLabel = new JLabel(
                Common.getStr("MifareEditTab.EmvPan.BitOffset.Bits"));
        this.bitOffsetHelpButton = new HelpButton(
                Common.getStr("MifareEditTab.EmvPan.BitOffset.Help"));

        // The grid has four columns. The rows hold the enable box with its help button, the type,
        // the key, and the bit offset with its unit label and help button.
        this.setLayout(new GridBagLayout());

        this.add(this.useCheck, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 5), 0, 0));
        this.add(useHelp, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));

        this.add(this.encTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));
        this.add(this.encTypeCombo, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 5), 0, 0));

        this.add(this.keyLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));
        this.add(this.keyField, new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 5), 0, 0));

        this.add(this.bitOffsetPrefixLabel, new GridBagConstraints(0, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        this.add(this.bitOffsetField, new GridBagConstraints(1, 3, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(this.bitOffsetSuffixLabel, new GridBagConstraints(2, 3, 1, 1,
                10.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        this.add(this.bitOffsetHelpButton, new GridBagConstraints(3, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.LINE_END,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        // This sets the initial visibility. The box starts unselected, so everything except the
        // box and its help button starts hidden.
        this.refreshVisibility();
    }

    private EncryptionType getSelectedEncType()
    {
        // Returns null when nothing is selected or the entry does not wrap an EncryptionType.
        // Callers compare with ==, so null matches none of the types.
        final Object item = this.encTypeCombo.getSelectedItem();
        if (item instanceof final LocalizedEnum<?> localized)
        {
            if (localized.getValue() instanceof final EncryptionType type)
            {
                return type;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the Wiegand mode and adjusts the maximum bit offset of the digest accordingly.
     *
     * @param mode the Wiegand mode
     */
    public void setWiegandMode(final WiegandMode mode)
    {
        // An unchanged mode leaves the field and its maximum untouched.
        if (this.wiegandMode == mode)
        {
            return;
        }

        this.wiegandMode = mode;

        final EncryptionType selectedEncType = this.getSelectedEncType();

        // For MD5 and FF3 the maximum is not changed here; restoreValues sets it once a SHA type
        // is selected.
        if (selectedEncType == EncryptionType.SHA_1 ||
                selectedEncType == EncryptionType.SHA_256)
        {
            // For example, SHA-1 with a mode of 3 bytes gives 160 - 24 = 136, and SHA-256 with the
            // same mode gives 232.
            final int maxOffset = this.getMaxOffset();

            if (this.bitOffsetField.getValue() > maxOffset)
            {
                // the user is told that the offset gets reduced
                SwingUtilities.invokeLater(() -> {
                    Common.info(EmvPanControl.this, Common.getStr(
                            "MifareEditTab.EmvPan.BitOffset.Reduced"));

                    EmvPanControl.this.bitOffsetField.setMaxValue(maxOffset);
                });
            }
            else
            {
                this.bitOffsetField.setMaxValue(maxOffset);
            }
        }
    }

    @Override
    public boolean validateControl()
    {
        // With MD5 or no selection none of the checks apply, and any key is accepted.
        final EncryptionType encryptionType = this.getSelectedEncType();

        // CharBuffer.wrap lets the regex run directly on the password's char array as a
        // CharSequence.
        if (encryptionType == EncryptionType.FF3 && !Pattern.matches(ff3KeyPattern,
                CharBuffer.wrap(this.keyField.getPassword())))
        {
            Common.info(this, Common.getStr("MifareEditTab.EmvPan.FF3KeyFormatError"));
            return false;
        }

        // An empty key passes here because the SHA patterns allow zero bytes.
        if (encryptionType == EncryptionType.SHA_1 &&
                !Pattern.matches(sha1KeyPattern, CharBuffer.wrap(this.keyField.getPassword())))
        {
            Common.info(this, Common.getStr("MifareEditTab.EmvPan.SHA1KeyFormatError"));
            return false;
        }

        if (encryptionType == EncryptionType.SHA_256 &&
                !Pattern.matches(sha256KeyPattern, CharBuffer.wrap(this.keyField.getPassword())))
        {
            Common.info(this, Common.getStr("MifareEditTab.EmvPan.SHA256KeyFormatError"));
            return false;
        }

        return true;
    }

    private int getMaxOffset()
    {
        // A missing mode falls back to W26 and is stored in the field, so later calls and the
        // comparison in setWiegandMode see W26.
        if (this.wiegandMode == null)
        {
            this.wiegandMode = WiegandMode.W26;
        }

        // Any type other than SHA-256 uses the SHA-1 length. Callers reach this point only with a
        // SHA type selected.
        final int digestLength = this.getSelectedEncType() == EncryptionType.SHA_256 ?
                sha256Length : sha1Length;

        // Subtracts the Wiegand payload in bits from the digest length, so the offset leaves room
        // for the whole Wiegand value; for example, 256 - 4*8 = 224 for SHA-256 with a 4-byte
        // mode.
        return digestLength - this.wiegandMode.getByteCount() * 8;
    }

    @Override
    public void cfgToControl()
    {
        // Only the enable flag and the type are loaded here. The key and offset reach their fields
        // through restoreValues, which only whenModifying calls.
        this.useCheck.setSelected(MifareDbParams.getInt("EMV_PAN", "ENABLED") != 0);

        final int encoding = MifareDbParams.getInt("EMV_PAN", "ENCODING");

        this.encTypeCombo.setSelectedItem(new LocalizedEnum<EncryptionType>(
                "MifareEditTab.EmvPan.EncryptionType.", EncryptionType.fromInt(encoding)));
    }

    @Override
    public void controlToCfg()
    {
        MifareDbParams.setInt("EMV_PAN", "ENABLED", this.useCheck.isSelected() ?
                1 :
                0);

        // The combo is visible only while reading is enabled, so with the box unticked only
        // ENABLED is written and the stored keys and offsets stay untouched.
        if (this.encTypeCombo.isVisible())
        {
            final EncryptionType encryptionType = this.getSelectedEncType();

            // Each type writes its own key and offset parameters, so switching types does not
            // overwrite another type's stored key. FF3 stores no offset.
            if (encryptionType == EncryptionType.FF3)
            {
                MifareDbParams.setInt("EMV_PAN", "ENCODING", EncryptionType.FF3.toInt());
                MifareDbParams.setString("EMV_PAN", "FF3_KEY",
                        PassTools.ec(new String(this.keyField.getPassword())));
            }
            else if (encryptionType == EncryptionType.SHA_1)
            {
                MifareDbParams.setInt("EMV_PAN", "ENCODING", EncryptionType.SHA_1.toInt());
                MifareDbParams.setString("EMV_PAN", "SHA1_KEY",
                        PassTools.ec(new String(this.keyField.getPassword())));
                MifareDbParams.setInt("EMV_PAN", "SHA1_OFFSET",
                        this.bitOffsetField.getValue());
            }
            else if (encryptionType == EncryptionType.SHA_256)
            {
                MifareDbParams.setInt("EMV_PAN", "ENCODING", EncryptionType.SHA_256.toInt());
                MifareDbParams.setString("EMV_PAN", "SHA256_KEY",
                        PassTools.ec(new String(this.keyField.getPassword())));
                MifareDbParams.setInt("EMV_PAN", "SHA256_OFFSET",
                        this.bitOffsetField.getValue());
            }
            else
            {
                // MD5 and a null selection both store the MD5 encoding and no key.
                MifareDbParams.setInt("EMV_PAN", "ENCODING", EncryptionType.MD5.toInt());
            }
        }
    }

    private void refreshVisibility()
    {
        this.encTypeLabel.setVisible(this.useCheck.isSelected());
        this.encTypeCombo.setVisible(this.useCheck.isSelected());

        final EncryptionType encryptionType = this.getSelectedEncType();
        // Every type except MD5 shows the key, FF3 included; the offset row is only for the two
        // SHA types.
        final boolean keyVisible = this.encTypeCombo.isVisible() &&
                encryptionType != EncryptionType.MD5;
        this.keyLabel.setVisible(keyVisible);
        this.keyField.setVisible(keyVisible);

        final boolean bitOffsetVisible = this.encTypeCombo.isVisible() &&
                (encryptionType == EncryptionType.SHA_1 ||
                        encryptionType == EncryptionType.SHA_256);
        this.bitOffsetPrefixLabel.setVisible(bitOffsetVisible);
        this.bitOffsetField.setVisible(bitOffsetVisible);
        this.bitOffsetSuffixLabel.setVisible(bitOffsetVisible);
        this.bitOffsetHelpButton.setVisible(bitOffsetVisible);
    }

    private void restoreValues()
    {
        // Both are cleared first so that a key or offset typed for the previous type does not
        // carry over to the new one.
        this.keyField.setText("");
        this.bitOffsetField.setValue(0);

        final EncryptionType encryptionType = this.getSelectedEncType();

        if (encryptionType == EncryptionType.FF3)
        {
            final String key = PassTools.dc(
                    MifareDbParams.getString("EMV_PAN", "FF3_KEY"));
            // A stored key is shown only if it still fits this type's format; otherwise the field
            // stays empty.
            if (key != null && key.matches(ff3KeyPattern))
            {
                this.keyField.setText(key);
            }
        }
        else if (encryptionType == EncryptionType.SHA_1)
        {
            final String key = PassTools.dc(
                    MifareDbParams.getString("EMV_PAN", "SHA1_KEY"));
            if (key != null && key.matches(sha1KeyPattern))
            {
                this.keyField.setText(key);
            }

            final int maxOffset = this.getMaxOffset();

            // The maximum is set before the value. A stored offset outside 0..maxOffset leaves the
            // field at 0; for example, 200 for SHA-1 with a 4-byte mode exceeds the maximum of
            // 128.
            this.bitOffsetField.setMaxValue(maxOffset);

            final int bitOffset = MifareDbParams.getInt("EMV_PAN", "SHA1_OFFSET");
            if (bitOffset >= 0 && bitOffset <= maxOffset)
            {
                this.bitOffsetField.setValue(bitOffset);
            }
        }
        else if (encryptionType == EncryptionType.SHA_256)
        {
            final String key = PassTools.dc(
                    MifareDbParams.getString("EMV_PAN", "SHA256_KEY"));
            if (key != null && key.matches(sha256KeyPattern))
            {
                this.keyField.setText(key);
            }

            final int maxOffset = this.getMaxOffset();

            this.bitOffsetField.setMaxValue(maxOffset);

            final int bitOffset = MifareDbParams.getInt("EMV_PAN", "SHA256_OFFSET");
            if (bitOffset >= 0 && bitOffset <= maxOffset)
            {
                this.bitOffsetField.setValue(bitOffset);
            }
        }
    }

    private void whenModifying()
    {
        // Visibility is refreshed before values are restored, and the modification fires last so
        // listeners see the reloaded fields. Ticking the checkbox also reloads, so a key typed but
        // not saved is replaced by the stored one.
        this.refreshVisibility();
        this.restoreValues();
        this.fireModification();
    }

    private final JCheckBox useCheck = new JCheckBox(Common.getStr("MifareEditTab.EmvPan.Use"));
    private final JLabel encTypeLabel;
    private final FilterableComboBox encTypeCombo;
    private final JLabel keyLabel;
    private final JPasswordField keyField;
    private final JLabel bitOffsetPrefixLabel;
    private final NumberTextField bitOffsetField;
    private final JLabel bitOffsetSuffixLabel;
    private final HelpButton bitOffsetHelpButton;
    /**
     * Stays null until setWiegandMode or getMaxOffset assigns it.
     */
    private WiegandMode wiegandMode;
}
