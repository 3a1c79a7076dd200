/*
 * Edits the BLE tag settings that MifareDbParams keeps under qualifier "BLE": a mode (TAG_MODE,
 * stored by enum name), a 32-hex-digit key (TAG_KEY), a distance kept as a signed RSSI byte
 * (TAG_DISTANCE) and a policy (TAG_POLICY, stored by ordinal). The mode decides which rows are
 * visible: the key row only in ADVANCED, and the distance and policy rows in every mode except
 * DISABLED. The nested DistanceEditor maps preset distances to fixed RSSI values and uses typed
 * text for any other value. cfgToControl loads and sanitises stored values; validateControl must
 * pass before controlToCfg, because a bad custom RSSI throws when it is saved.
 */
package com.zennenia.tc.param.mifare.BLE;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.BLE.LocalizedEnum;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class BleTagControl extends MifareEditorControl
{
    private final FilterableComboBox modeCombo;
    private final JLabel keyLabel;
    /**
     * Holds the key as text. It starts as the 32-zero string and is only read and checked when the
     * mode is ADVANCED.
     */
    private final JTextField keyField;
    private final JButton keyGenButton;
    private final JLabel distanceLabel;
    private final DistanceEditor distanceEditor;
    private final JLabel policyLabel;
    private final FilterableComboBox policyCombo;

    /**
     * Pairs a preset-distance combo with an RSSI text field that is shown only for the custom
     * choice. The enclosing control reads and writes the distance as a single byte through getRssi
     * and setRssi.
     */
    private class DistanceEditor extends JPanel
    {
        /**
         * Combo item: toString gives the localized label shown in the combo, and toRssi gives the
         * byte stored for that choice.
         */
        private abstract class Distance
        {
            public abstract byte toRssi ();

            @Override
            public abstract String toString ();
        }

        /**
         * Presets are near -45, medium -75 and far -128. Far equals Byte.MIN_VALUE and also serves
         * as the lower bound in validateRssi.
         */
        private final Distance nearDistance = new Distance () {
            @Override
            public byte toRssi ()
            {
                return -45;
            }

            @Override
            public String toString ()
            {
                return Common.getStr ("MifareEditTab.BLE.Tag.Distance.Near");
            }
        };

        private final Distance mediumDistance = new Distance () {
            @Override
            public byte toRssi ()
            {
                return -75;
            }

            @Override
            public String toString ()
            {
                return Common.getStr ("MifareEditTab.BLE.Tag.Distance.Medium");
            }
        };

        private final Distance farDistance = new Distance () {
            @Override
            public byte toRssi ()
            {
                return -128;
            }

            @Override
            public String toString ()
            {
                return Common.getStr ("MifareEditTab.BLE.Tag.Distance.Far");
            }
        };

        /**
         * Reads rssiField on every call, so its value follows whatever the user has typed.
         */
        private final Distance customDistance = new Distance () {
            @Override
            public byte toRssi ()
            {
                try
                {
                    return Byte.parseByte (rssiField.getText ().trim ());
                }
                catch (NumberFormatException e)
                {
                    // Unparsable or out-of-byte-range text, such as "abc" or "-200", surfaces here
                    // as an unchecked exception. validateEditor must therefore accept the field
                    // before getRssi is called.
                    throw new RuntimeException (e);
                }
            }

            @Override
            public String toString ()
            {
                return Common.getStr ("MifareEditTab.BLE.Tag.Distance.Custom");
            }
        };

        private final FilterableComboBox distanceCombo;
        private final JTextField rssiField;

        DistanceEditor ()
        {
            distanceCombo = new FilterableComboBox ();
            distanceCombo.addItem (nearDistance);
            distanceCombo.addItem (mediumDistance);
            distanceCombo.addItem (farDistance);
            distanceCombo.addItem (customDistance);
            // Starts on near with -45 pre-filled, matching defaultRssi, so a fresh panel has a
            // consistent selection before any values are loaded.
            distanceCombo.setSelectedItem (nearDistance);

            rssiField = new TextFieldWithContextMenu ();
            rssiField.setText (Byte.toString (nearDistance.toRssi ()));
            rssiField.setMinimumSize (new Dimension (50, 20));
            rssiField.setPreferredSize (new Dimension (50, 20));

            distanceCombo.addItemListener (
                (e) ->
                {
                    // A selection change also delivers a DESELECTED event for the old item; acting
                    // only on SELECTED gives one update and one modification notice per change.
                    if (e.getStateChange () != ItemEvent.SELECTED)
                        return;

                    updateRssiFieldVisibility ();

                    fireModification ();
                }
            );

            // Typing in the custom field marks the editor modified; changedUpdate stays empty
            // because it reports attribute changes only.
            rssiField.getDocument ().addDocumentListener (
                new DocumentListener ()
                {
                    @Override
                    public void insertUpdate (DocumentEvent e)
                    {
                        fireModification ();
                    }

                    @Override
                    public void removeUpdate (DocumentEvent e)
                    {
                        fireModification ();
                    }

                    @Override
                    public void changedUpdate (DocumentEvent e)
                    {
                    }
                }
            );

            setLayout (new GridBagLayout ());
            add (
                distanceCombo,
                new GridBagConstraints (
                    0, 0, 1, 1,
                    1.0D, 0.0D,
                    GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets (0, 0, 0, 0), 0, 0
                )
            );
            // The RSSI field keeps its fixed 50x20 size (fill NONE, no weight), while the combo
            // takes the remaining width.
            add (
                rssiField,
                new GridBagConstraints (
                    1, 0, 1, 1,
                    0.0D, 0.0D,
                    GridBagConstraints.WEST,
                    GridBagConstraints.NONE,
                    new Insets (0, 5, 0, 0), 0, 0
                )
            );
        }

        /**
         * Returns the preset's fixed value or the parsed custom text. An empty selection throws.
         */
        byte getRssi ()
        {
            Distance distance = (Distance) distanceCombo.getSelectedItem ();
            if (distance == null)
                throw new RuntimeException ();

            return distance.toRssi ();
        }

        void setRssi (byte rssi)
        {
            // Only 0 down to -128 is accepted, and any other value throws
            // IllegalArgumentException. Callers check validateRssi first, as cfgToControl does.
            if (!validateRssi (rssi))
                throw new IllegalArgumentException ();

            // A value equal to a preset selects that preset, e.g. -75 selects medium; any other
            // value, e.g. -60, selects custom.
            if (rssi == nearDistance.toRssi ())
                distanceCombo.setSelectedItem (nearDistance);
            else if (rssi == mediumDistance.toRssi ())
                distanceCombo.setSelectedItem (mediumDistance);
            else if (rssi == farDistance.toRssi ())
                distanceCombo.setSelectedItem (farDistance);
            else
                distanceCombo.setSelectedItem (customDistance);

            // The text is written for every value, so after a preset loads, the field already
            // holds that number if the user switches to custom. Both the selection change and this
            // setText can fire modification notices.
            rssiField.setText (Byte.toString (rssi));

            updateRssiFieldVisibility ();
        }

        boolean validateRssi (byte rssi)
        {
            // Accepts 0 down to -128. A byte cannot go below -128, so only positive values such as
            // 5 are rejected.
            return (rssi <= 0) && (rssi >= farDistance.toRssi ());
        }

        byte defaultRssi ()
        {
            return nearDistance.toRssi ();
        }

        boolean validateEditor ()
        {
            // Presets need no check; only the custom text is parsed and range-checked.
            if (distanceCombo.getSelectedItem () != customDistance)
                return true;

            try
            {
                // A parse failure and a parsed positive value both show the same WrongRssi message
                // and return false.
                byte rssi = Byte.parseByte (rssiField.getText ().trim ());
                if (validateRssi (rssi))
                    return true;

                Common.info (this, Common.getStr ("MifareEditTab.BLE.Tag.WrongRssi"));
                return false;
            }
            catch (NumberFormatException e)
            {
                Common.info (this, Common.getStr ("MifareEditTab.BLE.Tag.WrongRssi"));
                return false;
            }
        }

        /**
         * Hiding the panel skips the field update; showing it re-applies the rule that the RSSI
         * field is visible only for custom.
         */
        void updateVisibility (boolean visible)
        {
            setVisible (visible);
            if (!visible)
                return;

            updateRssiFieldVisibility ();
        }

        /**
         * The RSSI field is visible only for the custom item; a selection that is none of the four
         * items throws.
         */
        private void updateRssiFieldVisibility ()
        {
            if ((distanceCombo.getSelectedItem () == nearDistance) ||
                (distanceCombo.getSelectedItem () == mediumDistance) ||
                (distanceCombo.getSelectedItem () == farDistance))
            {
                rssiField.setVisible (false);
            }
            else if (distanceCombo.getSelectedItem () == customDistance)
                rssiField.setVisible (true);
            else
                throw new RuntimeException ();

            updateUI ();
        }
    }

    BleTagControl ()
    {
        // Combo items wrap each Mobile.Mode with a localization prefix; the item listener,
        // validateControl and controlToCfg unwrap them with getValue.
        modeCombo = new FilterableComboBox (LocalizedEnum.of (Mobile.Mode.values (), "BLE.Mode."));

        keyLabel = new JLabel (Common.getStr ("MifareEditTab.BLE.Tag.Key"));

        keyField = new TextFieldWithContextMenu ();
        keyField.getDocument ().addDocumentListener (
            new DocumentListener ()
            {
                @Override
                public void insertUpdate (DocumentEvent e)
                {
                    fireModification ();
                }

                @Override
                public void removeUpdate (DocumentEvent e)
                {
                    fireModification ();
                }

                @Override
                public void changedUpdate (DocumentEvent e)
                {
                }
            }
        );
        // The initial key is the 32-zero string, the same value controlToCfg stores when the mode
        // is not ADVANCED.
        keyField.setText ("00000000000000000000000000000000");

        keyGenButton = new JButton (Common.getStr ("MifareEditTab.BLE.Tag.KeyGen"));
        keyGenButton.setFocusPainted (false);
        keyGenButton.setPreferredSize (new Dimension (200, 20));
        // Puts a fresh random key into the field only; nothing is stored until controlToCfg runs.
        keyGenButton.addActionListener (
            (e) ->
            {
                // The comparison uses the stored TAG_KEY, not the field text, so the generated key
                // always differs from the saved one.
                String currentKey = MifareDbParams.getString ("BLE", "TAG_KEY");

                String key;
                // Retries while the result equals the stored key or the 32-zero default string, so
                // each press yields a key that is neither.
                do
                {
                    // The 16 random bytes become 32 hex digits, two per byte via %02X (byte -1
                    // gives "FF"), which fits the key check in validateControl.
                    byte[] bytes = new byte[16];
                    new SecureRandom ().nextBytes (bytes);

                    StringBuilder sb = new StringBuilder ();
                    for (byte b : bytes)
                        sb.append (String.format ("%02X", Byte.toUnsignedInt (b)));

                    key = sb.toString ().toUpperCase ();
                }
                while (key.equals (currentKey) || key.equals ("00000000000000000000000000000000"));

                keyField.setText (key);
            }
        );

        distanceLabel = new JLabel (Common.getStr ("MifareEditTab.BLE.Tag.Distance"));
        distanceEditor = new DistanceEditor ();

        policyLabel = new JLabel (Common.getStr ("MifareEditTab.BLE.Tag.Policy"));

        // Items are built from Policy.values(), so selecting by ordinal picks the matching policy
        // as long as LocalizedEnum.of keeps that order. APP_LAUNCHED is the default.
        Vector<LocalizedEnum<Mobile.Policy>> policyValues = LocalizedEnum.of (Mobile.Policy.values (), "BLE.Policy.");
        policyCombo = new FilterableComboBox (policyValues);
        policyCombo.setSelectedIndex (Mobile.Policy.APP_LAUNCHED.ordinal ());
        policyCombo.addItemListener (
            (e) ->
            {
                // Only the SELECTED half of a change marks the control modified, giving one notice
                // per policy change.
                if (e.getStateChange () != ItemEvent.SELECTED)
                    return;

                fireModification ();
            }
        );

        // Changing the mode re-applies the row visibility rules and marks the control modified;
        // cfgToControl repeats the same rules.
        modeCombo.addItemListener (
            (e) ->
            {
                if (e.getStateChange () != ItemEvent.SELECTED)
                    return;

                // The cast to Mobile.Mode holds because modeCombo is filled only from Mobile.Mode
                // values.
                Mobile.Mode mode = (Mobile.Mode) ((LocalizedEnum<?>) Objects.requireNonNull (e.getItem ())).getValue ();

                keyLabel.setVisible (mode == Mobile.Mode.ADVANCED);
                keyField.setVisible (mode == Mobile.Mode.ADVANCED);
                keyGenButton.setVisible (mode == Mobile.Mode.ADVANCED);

                // Distance and policy rows appear for every mode except DISABLED, while the key
                // row appears only for ADVANCED.
                distanceLabel.setVisible (mode != Mobile.Mode.DISABLED);
                distanceEditor.updateVisibility (mode != Mobile.Mode.DISABLED);

                policyLabel.setVisible (mode != Mobile.Mode.DISABLED);
                policyCombo.setVisible (mode != Mobile.Mode.DISABLED);

                fireModification ();
            }
        );

        // Layout
        setBorder (BorderFactory.createTitledBorder (Common.getStr ("MifareEditTab.BLE.Tag")));
        setLayout (new GridBagLayout ());

        // The mode combo spans all three columns on row 0. Rows 1 to 3 hold the key row (label,
        // field, generate button), the distance row and the policy row, and the editors stretch
        // horizontally.
        add (
            modeCombo,
            new GridBagConstraints (
                0, 0, 3, 1,
                1.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (0, 0, 0, 0), 0, 0
            )
        );
        add (
            keyLabel,
            new GridBagConstraints (
                0, 1, 1, 1,
                0.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (5, 0, 0, 0), 0, 0
            )
        );
        add (
            keyField,
            new GridBagConstraints (
                1, 1, 1, 1,
                1.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (5, 5, 0, 0), 0, 0
            )
        );
        add (
            keyGenButton,
            new GridBagConstraints (
                2, 1, 1, 1,
                0.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (5, 5, 0, 0), 0, 0
            )
        );
        add (
            distanceLabel,
            new GridBagConstraints (
                0, 2, 1, 1,
                0.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (5, 0, 0, 0), 0, 0
            )
        );
        add (
            distanceEditor,
            new GridBagConstraints (
                1, 2, 2, 1,
                1.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (5, 5, 0, 0), 0, 0
            )
        );
        add (
            policyLabel,
            new GridBagConstraints (
                0, 3, 1, 1,
                0.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (5, 0, 0, 0), 0, 0
            )
        );
        add (
            policyCombo,
            new GridBagConstraints (
                1, 3, 2, 1,
                1.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (5, 5, 0, 0), 0, 0
            )
        );
    }

    @Override
    public boolean validateControl ()
    {
        Object item = modeCombo.getSelectedItem ();

        //
        // Тест 1: Выбран ли режим работы?
        //
        if (item == null)
            return false;

        // A missing or non-LocalizedEnum selection fails without showing a message, unlike the
        // distance and key checks.
        if (!(item instanceof LocalizedEnum<?> localizedEnum))
            return false;

        Mobile.Mode mode = ((Mobile.Mode) localizedEnum.getValue ());

        //
        // Тест 2: Не является ли режим работы лишь "Выключено"?
        //
        if (mode == Mobile.Mode.DISABLED)
            return true;

        //
        // Тест 3: Введена ли корректная дистанция?
        //
        if (!distanceEditor.validateEditor ())
            return false;

        //
        // Тест 4: Если режим работы продвинутый, нет ли проблем с ключом?
        //
        if (mode == Mobile.Mode.ADVANCED)
        {
            // Get key
            String key = keyField.getText ().trim ();

            // Test 4.1: Is key correct?
            if ((key.length () != 32) || !key.matches ("[0-9A-Fa-f]+"))
            {
                // The trimmed key must be exactly 32 hex digits in either letter case. Thirty-one
                // digits, or any "G", fails; the + also rejects an empty field.
                Common.info (this, Common.getStr ("MifareEditTab.BLE.Tag.WrongKey"));
                return false;
            }
        }

        return true;
    }

    /**
     * Loads stored settings and replaces bad distance, policy and key values with defaults instead
     * of failing. TAG_MODE must name a Mobile.Mode constant, or Enum.valueOf throws. For DISABLED
     * the method returns before distance, policy and key, so those fields keep their previous
     * contents.
     */
    @Override
    public void cfgToControl ()
    {
        String qualifier = "BLE";

        // Get mode and set combobox
        Mobile.Mode mode = Mobile.Mode.valueOf (MifareDbParams.getString (qualifier, "TAG_MODE"));
        // Selection uses a new wrapper, so finding the combo item depends on LocalizedEnum's
        // equality.
        modeCombo.setSelectedItem (new LocalizedEnum<> ("BLE.Mode.", mode));

        // Visibility is set directly here, so the rows match the loaded mode whether or not the
        // selection change reaches the mode listener.
        keyLabel.setVisible (mode == Mobile.Mode.ADVANCED);
        keyField.setVisible (mode == Mobile.Mode.ADVANCED);
        keyGenButton.setVisible (mode == Mobile.Mode.ADVANCED);

        distanceLabel.setVisible (mode != Mobile.Mode.DISABLED);
        distanceEditor.updateVisibility (mode != Mobile.Mode.DISABLED);

        policyLabel.setVisible (mode != Mobile.Mode.DISABLED);
        policyCombo.setVisible (mode != Mobile.Mode.DISABLED);

        // Если выключено, то выбирать нечего
        if (mode == Mobile.Mode.DISABLED)
            return;

        // Get RSSI and set distance
        int rssi = MifareDbParams.getInt (qualifier, "TAG_DISTANCE");
        // The range is checked on the int before the byte cast because casting wraps: 200 would
        // become -56, which validateRssi accepts. Out-of-range or positive values fall back to
        // near (-45).
        if ((rssi > 127) || (rssi < -128) || !distanceEditor.validateRssi ((byte) rssi))
            rssi = distanceEditor.defaultRssi ();

        // Get policy
        Mobile.Policy policy = Mobile.Policy.fromOrdinal (MifareDbParams.getInt (qualifier, "TAG_POLICY"));
        // An ordinal with no matching policy yields null from fromOrdinal and falls back to
        // APP_LAUNCHED.
        if (policy == null)
            policy = Mobile.Policy.APP_LAUNCHED;

        // Set distance and policy
        distanceEditor.setRssi ((byte) rssi);
        policyCombo.setSelectedItem (new LocalizedEnum<> ("BLE.Policy.", policy));

        // Ключ нужен только в продвинутом режиме
        if (mode != Mobile.Mode.ADVANCED)
            return;

        // Получаем ключ
        String key = MifareDbParams.getString (qualifier, "TAG_KEY");

        // Тест: А правильный ли?
        if ((key.length () != 32) || !key.matches ("[0-9A-Fa-f]+"))
            key = "00000000000000000000000000000000";

        // Устанавливаем его
        keyField.setText (key);
    }

    /**
     * Writes all four settings on every call and normalises hidden ones: a non-ADVANCED mode
     * stores the 32-zero key, and DISABLED stores near (-45) and APP_LAUNCHED. Call
     * validateControl first, since an invalid custom RSSI throws from getRssi.
     */
    @Override
    public void controlToCfg ()
    {
        String qualifier = "BLE";

        LocalizedEnum<?> enumeration = Objects.requireNonNull (((LocalizedEnum<?>) modeCombo.getSelectedItem ()));
        Mobile.Mode mode = (Mobile.Mode) enumeration.getValue ();

        // Используем ключ лишь в том случае, если выбран продвинутый режим
        // Если нет, то используем нулевой ключ

        // Получаем ключ
        String key = (mode == Mobile.Mode.ADVANCED) ? (keyField.getText ().trim ()) : ("00000000000000000000000000000000");

        int rssi;

        // After validateControl has passed, the byte widened here lies between -128 and 0.
        if (mode != Mobile.Mode.DISABLED)
            rssi = distanceEditor.getRssi ();
        else
            rssi = distanceEditor.defaultRssi ();

        // The unchecked cast holds because policyCombo is filled only with Mobile.Policy wrappers
        // at construction.
        Mobile.Policy policy = (mode != Mobile.Mode.DISABLED) ?
                (Objects.requireNonNull (((LocalizedEnum<Mobile.Policy>) policyCombo.getSelectedItem ())).getValue ()) :
                (Mobile.Policy.APP_LAUNCHED);

        if (policy == null)
            throw new IllegalStateException ();

        // Set
        MifareDbParams.setString (qualifier, "TAG_MODE", mode.name ());
        // The key is stored in whatever letter case was typed, because validation accepts both
        // cases.
        MifareDbParams.setString (qualifier, "TAG_KEY", key);
        MifareDbParams.setInt (qualifier, "TAG_DISTANCE", rssi);
        MifareDbParams.setInt (qualifier, "TAG_POLICY", policy.ordinal ());
    }
}
