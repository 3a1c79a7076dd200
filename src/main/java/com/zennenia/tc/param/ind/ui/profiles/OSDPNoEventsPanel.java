/*
 * Edits the LED indication that a profile uses for event 0x8000, offering two modes through a
 * combo box. FLASH is a single color stored as LED type CONTINUOUS, and BLINK is two colors, each
 * with its own duration, stored as MULTIPLE_CONTINUOUS. fromProfile reads that action into the
 * FlashControl or BlinkControl subpanel, and toProfile builds a replacement action from the
 * controls and hands it to IndContext.updateAction. Both subpanels stay in the layout, and
 * updateView shows only the one matching the selected mode. Each edit, including a mode change, is
 * reported through the constructor's ChangeListener with a null event.
 */
package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.ui.actions.OSDPColorChooser;
import com.zennenia.tc.param.ind.utils.Utils;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

public class OSDPNoEventsPanel extends JPanel {

    /**
     * Shared by this panel and both nested subpanels, so every cell gets the same 2-pixel gap on
     * each side.
     */
    private static final Insets insets = new Insets(2, 2, 2, 2);
    /**
     * Holds Type values; its selection decides which subpanel is visible and which LED type
     * toProfile writes.
     */
    private final FilterableComboBox typeComboBox;
    private final FlashControl flashControl;
    private final BlinkControl blinkControl;

    /**
     * The display text comes from a resource key built from the constant name, so FLASH looks up
     * "NoEventsPanel.Type.FLASH" and the combo box shows that string rather than the bare name.
     */
    private static enum Type {
        FLASH, BLINK;

        @Override
        public String toString() {
            return Common.getStr("NoEventsPanel.Type." + name());
        }
    }


    public OSDPNoEventsPanel(ChangeListener listener) {
        super(new GridBagLayout());

        JLabel typeLabel = new JLabel(Common.getStr("NoEventsPanel.typeLabel"));
        typeComboBox = new FilterableComboBox(Type.values());
        // Selecting an item also deselects the previous one, which fires a DESELECTED event;
        // returning on anything but SELECTED makes each mode change run updateView and notify the
        // listener once.
        typeComboBox.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            updateView();
            listener.stateChanged(null);
        });

        flashControl = new FlashControl(listener);
        blinkControl = new BlinkControl(listener);

        // Склеиваем все воедино
        add(typeLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        add(typeComboBox, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(flashControl, new GridBagConstraints(0, 1, 2, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        add(blinkControl, new GridBagConstraints(0, 2, 2, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));

        // Syncs subpanel visibility with whatever the combo box holds after construction, since no
        // item event has fired yet.
        updateView();
    }

    /**
     * Reads the action that IndContext returns for event 0x8000 of the given profile;
     * requireNonNull throws NullPointerException if there is none. Selecting a combo item fires
     * the item listener, so the listener is notified during loading; ProfileEditPanel ignores
     * those notifications while it loads.
     */
    public final void fromProfile(IndicationProfile profile) {
        IndicationAction action = Objects.requireNonNull(IndContext.getActionForEvent(profile, 0x8000));

        // Only the fields of the chosen mode are loaded, and the other subpanel keeps its previous
        // values. Any LED type other than these two ends in IllegalStateException.
        if (action.getLedType() == IndicationActionLed.LedType.CONTINUOUS) {
            typeComboBox.setSelectedItem(Type.FLASH);
            flashControl.setColor(new Color(action.getLedColor1()));
        } else if (action.getLedType() == IndicationActionLed.LedType.MULTIPLE_CONTINUOUS) {
            typeComboBox.setSelectedItem(Type.BLINK);
            blinkControl.setColor1(new Color(action.getLedColor1()));
            // Stored times are milliseconds shown as seconds, so 1500 ms appears as 1.5 in the
            // spinner.
            blinkControl.setDuration1Ms(action.getLedTime1());
            blinkControl.setColor2(new Color(action.getLedColor2()));
            blinkControl.setDuration2Ms(action.getLedTime2());
        } else {
            throw new IllegalStateException();
        }

        // Runs after the colors are set, because disabling copies each button's current color into
        // its disabled style; in the other order a read-only profile would be styled with the
        // previous colors.
        setControlsEnabled(!profile.isIsReadOnly());
        // Syncs visibility directly instead of relying on the item listener, which acts only on
        // SELECTED events.
        updateView();
    }

    /**
     * Replaces the profile's event 0x8000 action with one rebuilt from the controls. The existing
     * action must exist, and its memory id, id, name, LED repeat count, sound settings, read-only
     * flag and type are carried over unchanged.
     */
    public final void toProfile(IndicationProfile profile) {
        IndicationAction action = Objects.requireNonNull(IndContext.getActionForEvent(profile, 0x8000));
        IndicationAction newAction = null;

        // FLASH takes only the first color from the control; the first time and the whole second
        // color and time pair are copied from the existing action, so they stay as stored.
        if (typeComboBox.getSelectedItem() == Type.FLASH) {
            // For a DIGITAL sound, the second time and repeat count come from the digital getters;
            // for any other sound type they come from the wav delta and wav repeat count. This
            // copies the sound part in whichever form the action uses.
            newAction = new IndicationAction(action.memoryId(), action.getId(), action.getName(),
                    List.of(new IndicationActionLed(1, IndicationActionLed.LedType.CONTINUOUS, Arrays.asList(
                            new IndicationActionLed.LedColor(flashControl.getColor().getRGB(), action.getLedTime1()),
                            new IndicationActionLed.LedColor(action.getLedColor2(), action.getLedTime2())),
                            action.getLedRepCount())),
                    new IndicationActionSound(action.getSndType(),
                            action.getSndDigTime1(),
                            action.getSndType() == IndicationActionSound.SndType.DIGITAL ? action.getSndDigTime2() : action.getSndWavDelta(),
                            action.getSndType() == IndicationActionSound.SndType.DIGITAL ? action.getSndDigRepCount() : action.getSndWavRepCount(),
                            (int) action.getSndWavMemId()), action.isReadOnly(), action.getType());
        } else if (typeComboBox.getSelectedItem() == Type.BLINK) {
            // BLINK takes both colors and both durations from the controls, with durations rounded
            // to whole milliseconds, so 0.5 s is stored as 500.
            newAction = new IndicationAction(action.memoryId(), action.getId(), action.getName(),
                    List.of(new IndicationActionLed(1, IndicationActionLed.LedType.MULTIPLE_CONTINUOUS, Arrays.asList(
                            new IndicationActionLed.LedColor(blinkControl.getColor1().getRGB(), blinkControl.getDuration1Ms()),
                            new IndicationActionLed.LedColor(blinkControl.getColor2().getRGB(), blinkControl.getDuration2Ms())),
                            action.getLedRepCount())),
                    new IndicationActionSound(action.getSndType(),
                            action.getSndDigTime1(),
                            action.getSndType() == IndicationActionSound.SndType.DIGITAL ? action.getSndDigTime2() : action.getSndWavDelta(),
                            action.getSndType() == IndicationActionSound.SndType.DIGITAL ? action.getSndDigRepCount() : action.getSndWavRepCount(),
                            (int) action.getSndWavMemId()), action.isReadOnly(), action.getType());
        } else {
            throw new IllegalStateException();
        }

        IndContext.updateAction(action, newAction);
    }

    /**
     * A null selection hides both subpanels.
     */
    private void updateView() {
        Type type = (Type) typeComboBox.getSelectedItem();
        flashControl.setVisible(type == Type.FLASH);
        blinkControl.setVisible(type == Type.BLINK);
    }

    /**
     * Single-color editor in which the button's background is the stored color itself, so getColor
     * reads the button rather than a separate field.
     */
    private static class FlashControl extends JPanel {

        private final JButton colorButton;

        public FlashControl(ChangeListener listener) {
            super(new GridBagLayout());

            JLabel colorLabel = new JLabel(Common.getStr("NoEventsPanel.FlashControl.colorLabel"));
            colorButton = new JButton();
            // Starts disabled; the enclosing panel's setControlsEnabled turns it on for editable
            // profiles.
            colorButton.setEnabled(false);
            colorButton.setVisible(true);
            colorButton.setPreferredSize(new Dimension(20, 20));
            // Each click notifies the listener, whether or not the chooser returns a different
            // color.
            colorButton.addActionListener(e -> listener.stateChanged(null));

            // The chooser starts from the current background, and its result becomes the new
            // background.
            colorButton.addActionListener(e -> colorButton.setBackground(
                    OSDPColorChooser.chooseColorOrDefault(colorButton.getBackground())));

            add(colorLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(colorButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            // An empty panel with horizontal weight 1 takes the extra width, so the label and
            // button stay at the left.
            add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, OSDPNoEventsPanel.insets, 0, 0));
        }


        public final void setColor(Color color) {
            colorButton.setBackground(color);
        }

        public final Color getColor() {
            return colorButton.getBackground();
        }

        /**
         * Enabling only flips the button. Disabling also sets a FlatLaf style so the disabled
         * button keeps showing its color. The hex string has two lower-case digits per channel, so
         * RGB 255, 128, 0 becomes #ff8000.
         */
        public void setControlsEnabled(boolean flag) {
            colorButton.setEnabled(flag);
            if (!flag) {
                String hexColor = String.format("#%02x%02x%02x",
                        getColor().getRed(),
                        getColor().getGreen(),
                        getColor().getBlue());
                colorButton.putClientProperty("FlatLaf.style",
                        "disabledBackground: " + hexColor);
            }
        }
    }

    /**
     * Two rows, each a color button plus a seconds spinner, each row following the same color
     * rules as FlashControl.
     */
    private static class BlinkControl extends JPanel {

        private final JButton color1Button;
        private final JSpinner duration1Spinner;

        private final JButton color2Button;
        private final JSpinner duration2Spinner;

        public BlinkControl(ChangeListener listener) {
            super(new GridBagLayout());

            //                 Первая часть
            JLabel color1Label = new JLabel(Common.getStr("BlinkControl.color1Label"));
            color1Button = new JButton();
            color1Button.setEnabled(false);
            color1Button.setVisible(true);
            color1Button.setPreferredSize(new Dimension(20, 20));
            color1Button.addActionListener(e -> listener.stateChanged(null));

            color1Button.addActionListener(e -> setColor1(OSDPColorChooser.chooseColorOrDefault(getColor1())));

            JLabel duration1Label = new JLabel(Common.getStr("NoEventsPanel.BlinkControl.duration1Label"));
            // Values are seconds from 0.1 to 15 in steps of 0.1, starting at 0.5. The double
            // arguments make the model hold Double values, which the casts in the duration getters
            // depend on.
            duration1Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 15, 0.1));
            // The listener receives every spinner change, including those made by setDuration1Ms
            // while a profile loads.
            duration1Spinner.addChangeListener(listener);

            add(color1Label, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(color1Button, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(duration1Label, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(duration1Spinner, new GridBagConstraints(3, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(new JPanel(), new GridBagConstraints(4, 0, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, OSDPNoEventsPanel.insets, 0, 0));


//                 Вторая часть
            JLabel color2Label = new JLabel(Common.getStr("BlinkControl.color2Label"));
            color2Button = new JButton();
            color2Button.setEnabled(false);
            color2Button.setVisible(true);
            color2Button.setPreferredSize(new Dimension(20, 20));
            color2Button.addActionListener(e -> listener.stateChanged(null));

            color2Button.addActionListener(e -> setColor2(OSDPColorChooser.chooseColorOrDefault(getColor2())));

            JLabel duration2Label = new JLabel(Common.getStr("NoEventsPanel.BlinkControl.duration2Label"));
            duration2Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 15, 0.1));
            duration2Spinner.addChangeListener(listener);

            add(color2Label, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(color2Button, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(duration2Label, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(duration2Spinner, new GridBagConstraints(3, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, OSDPNoEventsPanel.insets, 0, 0));
            add(new JPanel(), new GridBagConstraints(4, 1, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, OSDPNoEventsPanel.insets, 0, 0));
        }


        public final void setColor1(Color color) {
            color1Button.setBackground(color);
        }

        /**
         * Divides milliseconds by 1000 as a double, so 250 ms becomes 0.25 seconds.
         */
        public final void setDuration1Ms(int duration) {
            duration1Spinner.setValue((double) duration / TimeUnit.SECONDS.toMillis(1));
        }

        public final void setColor2(Color color) {
            color2Button.setBackground(color);
        }

        public final void setDuration2Ms(int duration) {
            duration2Spinner.setValue((double) duration / TimeUnit.SECONDS.toMillis(1));
        }

        public final Color getColor1() {
            return color1Button.getBackground();
        }

        public final int getDuration1Ms() {
            final double secs = (double) duration1Spinner.getValue();
            // Seconds are scaled to milliseconds and rounded, for example 0.7 s gives 700 ms. The
            // result is -1 for a negative value, which this spinner's minimum of 0.1 never lets
            // through.
            return Utils.secondsToMs(secs);
        }

        public final Color getColor2() {
            return color2Button.getBackground();
        }

        public final int getDuration2Ms() {
            // Uses the same seconds-to-milliseconds rounding as getDuration1Ms.
            final double secs = (double) duration2Spinner.getValue();
            return Utils.secondsToMs(secs);
        }

        public void setControlsEnabled(boolean flag) {
            color1Button.setEnabled(flag);
            duration1Spinner.setEnabled(flag);
            color2Button.setEnabled(flag);
            duration2Spinner.setEnabled(flag);

            // Each button gets a disabled style built from its own current color, so both colors
            // stay visible on a read-only profile.
            if (!flag) {
                String hexColor = String.format("#%02x%02x%02x",
                        getColor1().getRed(),
                        getColor1().getGreen(),
                        getColor1().getBlue());
                color1Button.putClientProperty("FlatLaf.style",
                        "disabledBackground: " + hexColor);

                hexColor = String.format("#%02x%02x%02x",
                        getColor2().getRed(),
                        getColor2().getGreen(),
                        getColor2().getBlue());

                color2Button.putClientProperty("FlatLaf.style",
                        "disabledBackground: " + hexColor);
            }
        }
    }

    /**
     * Applies to the combo box and to both subpanels, the hidden one included, so whichever
     * subpanel is shown after a mode change has the same enabled state.
     */
    public void setControlsEnabled(boolean flag) {
        typeComboBox.setEnabled(flag);
        flashControl.setControlsEnabled(flag);
        blinkControl.setControlsEnabled(flag);
    }

}
