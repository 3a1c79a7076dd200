/*
 * Edits the LED part of an indication action with a type combo box, two colour buttons, two
 * duration spinners in seconds and a repetition spinner. setContent loads an action into the
 * controls, and the getters read them back in the action's units: milliseconds, Color and int.
 * Every user edit goes through onDataChange, which enables only the controls the chosen type uses
 * and then notifies Notifier listeners. The isInContentChange flag mutes onDataChange while
 * setContent writes several controls, so listeners hear one change per load. Colour picking is
 * handed to a replaceable UnaryOperator.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.utils.Utils;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

public class LedActionPanel extends JPanel implements Notifier {

    private final FilterableComboBox ledTypeComboBox;
    private final JLabel ledColor1Label;
    private final JButton ledColor1Button;
    private final JLabel ledTime1Label;
    private final JLabel ledTime1MsLabel;
    private final JSpinner ledTime1Spinner;
    private final JLabel ledColor2Label;
    private final JButton ledColor2Button;
    private final JLabel ledTime2Label;
    private final JLabel ledTime2MsLabel;
    private final JSpinner ledTime2Spinner;
    private final JLabel ledRepCountLabel;
    private final JSpinner ledRepCountSpinner;
    /**
     * True only inside setContent; while it is set, change events from the spinners and combo box
     * return early from onDataChange instead of re-enabling controls and notifying for each
     * intermediate value.
     */
    private boolean isInContentChange = false;

    /**
     * Item listeners fire for both the deselected and the newly selected item; reacting only to
     * SELECTED handles one type change once.
     */
    private final ItemListener ledTypeItemListener = e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            onDataChange();
        }
    };

    private final ChangeListener changeListener = e -> onDataChange();

    public LedActionPanel() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Common.getStr("IndEditTab.ActionsTab.Led.LED1")),new EmptyBorder(5,5,5,5)));

        JLabel ledTypeLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TypeLabel"));
        ledTypeComboBox = new FilterableComboBox(IndicationActionLed.LedType.values());
        // The prototype value sizes the combo from the CONTINUOUS entry instead of measuring every
        // entry.
        ledTypeComboBox.setPrototypeDisplayValue(IndicationActionLed.LedType.CONTINUOUS);
        ledTypeComboBox.addItemListener(ledTypeItemListener);
        ledColor1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.Color1Label"));
        // Dependent controls start disabled; onDataChange decides which to enable once a type is
        // selected.
        ledColor1Label.setEnabled(false);
        ledColor1Button = new JButton();
        ledColor1Button.setEnabled(false);
        ledColor1Button.setVisible(true);
        ledColor1Button.setPreferredSize(new Dimension(20,20));
        ledColor1Button.addActionListener(e-> onDataChange());
        // The operator returns the old colour when nothing is picked, so cancelling leaves the
        // button background, and thus getLedColor1, unchanged.
        ledColor1Button.addActionListener(e-> setLedColor1(colorChooseOperator.apply(getLedColor1())));

        ledTime1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TimeLabel"));
        ledTime1Label.setEnabled(false);
        // Durations are shown in seconds, with a default of 0.5, a range of 0.1 to 15 and a step
        // of 0.1; the model holds Double values, which getLedTime1 casts back.
        ledTime1Spinner = new JSpinner(new SpinnerNumberModel(0.5,0.1,15,0.1));
        ledTime1Spinner.setEnabled(false);
        ledTime1Spinner.addChangeListener(changeListener);
        ledTime1MsLabel = new JLabel(Common.getStr("Common.time.sec"));
        ledTime1MsLabel.setEnabled(false);

        ledColor2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.Color2Label"));
        ledColor2Label.setEnabled(false);
        ledColor2Button = new JButton();
        ledColor2Button.setEnabled(false);
        ledColor2Button.setVisible(true);
        ledColor2Button.setPreferredSize(new Dimension(20,20));
        ledColor2Button.addActionListener(e-> onDataChange());
        ledColor2Button.addActionListener(e-> setLedColor2(colorChooseOperator.apply(getLedColor2())));

        ledTime2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TimeLabel"));
        ledTime2Label.setEnabled(false);
        ledTime2Spinner = new JSpinner(new SpinnerNumberModel(0.5,0.1,15,0.1));
        ledTime2Spinner.setEnabled(false);
        ledTime2Spinner.addChangeListener(changeListener);

        ledTime2MsLabel = new JLabel(Common.getStr("Common.time.sec"));
        ledTime2MsLabel.setEnabled(false);

        ledRepCountLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.RepetitionsLabel"));
        ledRepCountLabel.setEnabled(false);
        // Repetitions are whole numbers from 1 to 25, starting at 1; the model holds Integer
        // values.
        ledRepCountSpinner = new JSpinner(new SpinnerNumberModel(1,1,25,1));
        ledRepCountSpinner.setEnabled(false);
        ledRepCountSpinner.addChangeListener(e -> onDataChange());


        Insets insets = new Insets(2,2,2,2);
        // Column 0 holds the row labels; all components anchor west with 2-pixel insets.
        GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
        add(ledTypeLabel, gbc);
        gbc.gridy = 1;add(ledColor1Label, gbc);
        gbc.gridy = 2;add(ledColor2Label, gbc);
        gbc.gridy = 3;add(ledRepCountLabel, gbc);

        // The type combo spans columns 1 to 5 and takes the extra width in row 0.
        gbc.gridy = 0; gbc.gridx = 1; gbc.gridwidth = 5; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;add(ledTypeComboBox, gbc);
        // Rows 1 and 2 share one layout: colour button, time label shifted 10 pixels right,
        // spinner taking twice the extra width, then the seconds label; the left inset goes back
        // to 2 after each time label so the following cells keep normal spacing.
        gbc.gridy = 1; gbc.gridwidth = 1; gbc.weightx = 0; add(ledColor1Button, gbc);gbc.insets.left = 10; gbc.gridx=2;gbc.weightx=0;add(ledTime1Label, gbc);gbc.insets.left = 2; gbc.gridx = 3; gbc.weightx=2;add(ledTime1Spinner, gbc); gbc.gridx=4;gbc.weightx=0;add(ledTime1MsLabel, gbc);
        gbc.gridy = 2; gbc.gridx=1; add(ledColor2Button, gbc);gbc.insets.left = 10; gbc.gridx=2;gbc.weightx=0;add(ledTime2Label, gbc);gbc.insets.left = 2; gbc.gridx = 3; gbc.weightx=2;add(ledTime2Spinner, gbc); gbc.gridx=4;gbc.weightx=0;add(ledTime2MsLabel, gbc);
        // The repetition spinner spans the remaining columns of row 3, as the type combo does in
        // row 0.
        gbc.gridy = 3; gbc.gridx=1;gbc.gridwidth = 5; gbc.weightx=1; add(ledRepCountSpinner, gbc);

    }

    /**
     * Order matters: the flag is set before any setter so no intermediate event notifies, and it
     * is cleared before the final onDataChange so that call does update enabled states and
     * notifies listeners once. Colours arrive as ints and durations as milliseconds.
     */
    public void setContent(IndicationAction action) {
        isInContentChange = true;
        setLedType(action.getLedType());
        setLedColor1(new Color(action.getLedColor1()));
        setLedTime1(action.getLedTime1());
        setLedColor2(new Color(action.getLedColor2()));
        setLedTime2(action.getLedTime2());
        setLedRepCount(action.getLedRepCount());
        isInContentChange = false;
        onDataChange();
    }

    /**
     * The default picker is the Swing colour dialog, opened with the current colour; JColorChooser
     * returns null on cancel, which is mapped back to the input colour.
     */
    UnaryOperator<Color> colorChooseOperator = color -> {
        Color selectedColor = JColorChooser.showDialog(null, Common.getStr("IndEditTab.ActionsTab.Led.ColorChooserTitle"), color);
        return selectedColor != null ? selectedColor : color;
    };

    /**
     * Replaces the picker used by both colour buttons; any operator that takes the current colour
     * and returns the one to show fits, such as OSDPColorChooser.chooseColorOrDefault.
     */
    public void configureColorChooser(UnaryOperator<Color> colorChooseOperator) {
        this.colorChooseOperator = colorChooseOperator;
    }


    private void setLedType(IndicationActionLed.LedType type) {
        ledTypeComboBox.setSelectedItem(type);
    }
    private void setLedTime1(int time1) {
        // Converts milliseconds to seconds for the spinner: 1500 gives 1.5, and 250 gives 0.25.
        var value = (double) time1 / TimeUnit.SECONDS.toMillis(1);
        ledTime1Spinner.setValue(value);
    }
    private void setLedColor1(Color color1) {
        // The button background is the only place the colour is kept; getLedColor1 reads it back
        // from there.
        ledColor1Button.setBackground(color1);
    }
    private void setLedTime2(int time2) {
        var value = (double) time2 / TimeUnit.SECONDS.toMillis(1);
        ledTime2Spinner.setValue(value);
    }
    private void setLedColor2(Color color2) {
        ledColor2Button.setBackground(color2);
    }

    private void setLedRepCount(int count) {
        ledRepCountSpinner.setValue(count);
    }

    public IndicationActionLed.LedType getLedType() {
        return (IndicationActionLed.LedType) ledTypeComboBox.getSelectedItem();
    }

    public int getLedTime1() {
        var value = (Double) ledTime1Spinner.getValue();
        // Seconds back to milliseconds, rounded: 1.5 gives 1500. The cast matches
        // SpinnerNumberModel built from double arguments.
        return Utils.secondsToMs(value);
    }

    public java.awt.Color getLedColor1() {
        return ledColor1Button.getBackground();
    }

    public int getLedTime2() {
        var value = (Double) ledTime2Spinner.getValue();
        return Utils.secondsToMs(value);
    }

    public java.awt.Color getLedColor2() {
        return ledColor2Button.getBackground();
    }

    public int getLedRepCount() {
        // The spinner holds Integer values because its model was built from int arguments, so the
        // cast unboxes them.
        return (int) ledRepCountSpinner.getValue();
    }

    /**
     * Enables controls by type: NONE disables every dependent control, CONTINUOUS enables only
     * colour 1, and any other type also enables time 1. MULTIPLE_FIXED and MULTIPLE_CONTINUOUS add
     * colour 2 and time 2, and only MULTIPLE_FIXED enables the repetition count. The method ends
     * by notifying listeners, so every edit that gets past the flag counts as a change.
     */
    private void onDataChange() {
        if (isInContentChange) return;
        IndicationActionLed.LedType selected = (IndicationActionLed.LedType) ledTypeComboBox.getSelectedItem();
        ledColor1Label.setEnabled(!IndicationActionLed.LedType.NONE.equals(selected));
        ledColor1Button.setEnabled(!IndicationActionLed.LedType.NONE.equals(selected));
        ledTime1Label.setEnabled(!IndicationActionLed.LedType.NONE.equals(selected) && !IndicationActionLed.LedType.CONTINUOUS.equals(selected));
        ledTime1Spinner.setEnabled(!IndicationActionLed.LedType.NONE.equals(selected) && !IndicationActionLed.LedType.CONTINUOUS.equals(selected));
        ledTime1MsLabel.setEnabled(!IndicationActionLed.LedType.NONE.equals(selected) && !IndicationActionLed.LedType.CONTINUOUS.equals(selected));
        ledColor2Label.setEnabled(IndicationActionLed.LedType.MULTIPLE_FIXED.equals(selected) || IndicationActionLed.LedType.MULTIPLE_CONTINUOUS.equals(selected));
        ledColor2Button.setEnabled(IndicationActionLed.LedType.MULTIPLE_FIXED.equals(selected) || IndicationActionLed.LedType.MULTIPLE_CONTINUOUS.equals(selected));
        ledTime2Label.setEnabled(IndicationActionLed.LedType.MULTIPLE_FIXED.equals(selected) || IndicationActionLed.LedType.MULTIPLE_CONTINUOUS.equals(selected));
        ledTime2Spinner.setEnabled(IndicationActionLed.LedType.MULTIPLE_FIXED.equals(selected) || IndicationActionLed.LedType.MULTIPLE_CONTINUOUS.equals(selected));
        ledTime2MsLabel.setEnabled(IndicationActionLed.LedType.MULTIPLE_FIXED.equals(selected) || IndicationActionLed.LedType.MULTIPLE_CONTINUOUS.equals(selected));
        ledRepCountLabel.setEnabled(IndicationActionLed.LedType.MULTIPLE_FIXED.equals(selected));
        ledRepCountSpinner.setEnabled(IndicationActionLed.LedType.MULTIPLE_FIXED.equals(selected));
        notifyChange();
    }

    private void notifyChange() {
        notifyNotifierListeners();
    }

    /**
     * Sets every control to the same state, without applying the per-type rules of onDataChange.
     */
    public void setControlsEnabled(boolean isEnabled) {
        ledTypeComboBox.setEnabled(isEnabled);
        ledColor1Label.setEnabled(isEnabled);
        ledColor1Button.setEnabled(isEnabled);
        //for colored buttons on disabled state
        if (!isEnabled) {
            // The FlatLaf style keeps a disabled button showing its colour: red (255, 0, 0)
            // formats as "#ff0000", giving "disabledBackground: #ff0000". Only the RGB parts are
            // used, so alpha is dropped.
            var hexColor = String.format("#%02x%02x%02x", getLedColor1().getRed(), getLedColor1().getGreen(), getLedColor1().getBlue());
            ledColor1Button.putClientProperty("FlatLaf.style", "disabledBackground: "+hexColor);
        }
        ledTime1Label.setEnabled(isEnabled);
        ledTime1MsLabel.setEnabled(isEnabled);
        ledTime1Spinner.setEnabled(isEnabled);
        ledColor2Label.setEnabled(isEnabled);
        ledColor2Button.setEnabled(isEnabled);
        if (!isEnabled) {
            var hexColor = String.format("#%02x%02x%02x", getLedColor2().getRed(), getLedColor2().getGreen(), getLedColor2().getBlue());
            ledColor2Button.putClientProperty("FlatLaf.style", "disabledBackground: "+hexColor);
        }
        ledTime2Label.setEnabled(isEnabled);
        ledTime2MsLabel.setEnabled(isEnabled);
        ledTime2Spinner.setEnabled(isEnabled);
        ledRepCountLabel.setEnabled(isEnabled);
        ledRepCountSpinner.setEnabled(isEnabled);
    }
}
