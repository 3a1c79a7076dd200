/*
 * Swing panel for editing the LED settings of an IndicationAction: a LED type, two colours and two
 * durations shown in seconds. setContent loads an action into the controls while a flag mutes
 * change handling, then runs a single onDataChange pass. That pass enables the controls that fit
 * the selected type and notifies the registered ContentChangeListeners. Later edits to the combo
 * box, spinners or colour buttons go through the same onDataChange path. Callers read the edited
 * values back through the public getters, which convert seconds to milliseconds; nothing is
 * written back into the stored action.
 */
package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.rows.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.IndicationAction.LedType;
import com.zennenia.tc.param.ind.ui.ColorPickerButton;
import com.zennenia.tc.param.ind.ui.ContentChangeListener;
import com.zennenia.tc.param.ind.utils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IdleEventPanel extends JPanel {

    /**
     * The action last passed to setContent; it is kept here but the getters read the controls, not
     * this object.
     */
    private IndicationAction mCurrentAction = null;
    private JComboBox<IndicationAction.LedType> mLedTypeComboBox;
    private JLabel mLedColor1Label;
    private ColorPickerButton mLedColor1Button;
    private JLabel mLedTime1Label;
    private JLabel mLedTime1MsLabel;
    private JSpinner mLedTime1Spinner;
    private JLabel mLedColor2Label;
    private ColorPickerButton mLedColor2Button;
    private JLabel mLedTime2Label;
    private JLabel mLedTime2MsLabel;
    private JSpinner mLedTime2Spinner;
    /**
     * A HashSet, so adding the same listener twice registers it once, and notification order is
     * unspecified.
     */
    private Set<ContentChangeListener> mListeners;
    /**
     * True while setContent pushes values into the controls, so that the listener callbacks those
     * setters trigger return early instead of notifying once per field.
     */
    private boolean mIsInContentChange = false;

    public IdleEventPanel() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Common.getStr(
                        "IndEditTab.ProfilesTab.IdleEventPanel.Border")),
                new EmptyBorder(5, 5, 5, 5)));

        mListeners = new HashSet<ContentChangeListener>();


        // Led type
        JLabel ledTypeLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TypeLabel"));
        // Only these two types are offered, though onDataChange also tests NONE and
        // MULTIPLE_FIXED. A non-editable JComboBox ignores setSelectedItem for values not in its
        // list, so such types leave the current selection unchanged.
        mLedTypeComboBox = new JComboBox<LedType>(new LedType[]{LedType.CONTINUOUS,
                LedType.MULTIPLE_CONTINUOUS});
        // The prototype value fixes the combo box width without measuring every item.
        mLedTypeComboBox.setPrototypeDisplayValue(LedType.CONTINUOUS);
        mLedTypeComboBox.setRenderer(new LedTypeCellRenderer(mLedTypeComboBox.getRenderer()));
        // The listener is added after construction, so the initial selection of the first item
        // fires no event.
        mLedTypeComboBox.addItemListener(mLedTypeItemListener);
        // Fixed color
        mLedColor1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.Color1Label"));
        // All dependent controls start disabled and stay so until the first onDataChange runs with
        // the flag cleared.
        mLedColor1Label.setEnabled(false);
        mLedColor1Button = new ColorPickerButton(Color.WHITE);
        mLedColor1Button.setEnabled(false);
        mLedColor1Button.addColorChangeListener(mColorChangeListener);
        // Fixed time
        mLedTime1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TimeLabel"));
        mLedTime1Label.setEnabled(false);
        // The value, minimum and step are doubles, so the model holds Double values, which the
        // getters cast to.
        mLedTime1Spinner = new JSpinner(new SpinnerNumberModel(.5, .1, 15, .1));
        mLedTime1Spinner.setEnabled(false);
        mLedTime1Spinner.addChangeListener(mChangeListener);
        mLedTime1MsLabel = new JLabel(Common.getStr("Common.time.sec"));
        mLedTime1MsLabel.setEnabled(false);
        // Fixed color
        mLedColor2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.Color2Label"));
        mLedColor2Label.setEnabled(false);
        mLedColor2Button = new ColorPickerButton(Color.WHITE);
        mLedColor2Button.setEnabled(false);
        mLedColor2Button.addColorChangeListener(mColorChangeListener);
        // Fixed time
        mLedTime2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Led.TimeLabel"));
        mLedTime2Label.setEnabled(false);
        mLedTime2Spinner = new JSpinner(new SpinnerNumberModel(.5, .1, 15, .1));
        mLedTime2Spinner.addChangeListener(mChangeListener);
        mLedTime2Spinner.setEnabled(false);
        mLedTime2MsLabel = new JLabel(Common.getStr("Common.time.sec"));
        mLedTime2MsLabel.setEnabled(false);

        // General layout
        Insets insets = new Insets(2, 2, 2, 2);
        // GridBagLayout copies the constraints on each add, so reusing and mutating this one
        // object afterwards does not move components already added.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
        add(ledTypeLabel, gbc);
        gbc.gridy = 1;
        add(mLedColor1Label, gbc);
        gbc.gridy = 2;
        add(mLedColor2Label, gbc);

        gbc.gridy = 0;
        gbc.gridx = 1;
        // The combo box spans columns 1 to 5 and takes all spare width, while rows 1 and 2 split
        // it among button, label, spinner and unit.
        gbc.gridwidth = 5;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(mLedTypeComboBox, gbc);

        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        add(mLedColor1Button, gbc);
        // The wider left inset separates each time label from the colour button before it and is
        // reset to 2 straight after.
        gbc.insets.left = 10;
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        add(mLedTime1Label, gbc);
        gbc.insets.left = 2;
        gbc.gridx = 3;
        // Weight 2.0 makes the spinners take the spare horizontal space in their rows.
        gbc.weightx = 2.0;
        add(mLedTime1Spinner, gbc);
        gbc.gridx = 4;
        gbc.weightx = 0.0;
        add(mLedTime1MsLabel, gbc);
        gbc.gridy = 2;
        gbc.gridx = 1;
        add(mLedColor2Button, gbc);
        gbc.insets.left = 10;
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        add(mLedTime2Label, gbc);
        gbc.insets.left = 2;
        gbc.gridx = 3;
        gbc.weightx = 2.0;
        add(mLedTime2Spinner, gbc);
        gbc.gridx = 4;
        gbc.weightx = 0.0;
        add(mLedTime2MsLabel, gbc);
    }

    /**
     * Each setter below fires its control's listener, but onDataChange returns early while the
     * flag is set. The single call at the end then applies enable states and notifies listeners
     * once.
     */
    public void setContent(IndicationAction action) {
        mIsInContentChange = true;

        mCurrentAction = action;

        if (mCurrentAction == null) {
            return;
        }

        setLedType(mCurrentAction.getLedType());
        // The stored colours are ints; Color(int) reads them as RGB with full opacity.
        setLedColor1(new Color(mCurrentAction.getLedColor1()));
        setLedColor2(new Color(mCurrentAction.getLedColor2()));
        setLedTime1(mCurrentAction.getLedTime1());
        setLedTime2(mCurrentAction.getLedTime2());

        mIsInContentChange = false;
        onDataChange();
    }

    private void setLedType(LedType type) {
        mLedTypeComboBox.setSelectedItem(type);
    }

    private void setLedTime1(int time1) {
        // Milliseconds to seconds for the spinner, for example 1500 / 1000 gives 1.5.
        double value = time1 / (double) TimeUnit.SECONDS.toMillis(1);
        mLedTime1Spinner.setValue(value);
    }

    private void setLedColor1(Color color1) {
        mLedColor1Button.setColor(color1);
    }

    private void setLedTime2(int time2) {
        double value = time2 / (double) TimeUnit.SECONDS.toMillis(1);
        mLedTime2Spinner.setValue(value);
    }

    private void setLedColor2(Color color2) {
        mLedColor2Button.setColor(color2);
    }

    public LedType getLedType() {
        return (LedType) mLedTypeComboBox.getSelectedItem();
    }

    /**
     * Reads the spinner's Double in seconds and hands it to Utils.secondsToMs.
     */
    public int getLedTime1() {
        double value = ((Double) mLedTime1Spinner.getValue()).doubleValue();
        // Converts seconds back to milliseconds, rounded, so 1.5 gives 1500. The spinner minimum
        // of 0.1 means the -1 branch is not reached from the spinner itself.
        return Utils.secondsToMs(value);
    }

    public Color getLedColor1() {
        return mLedColor1Button.getColor();
    }

    public int getLedTime2() {
        double value = ((Double) mLedTime2Spinner.getValue()).doubleValue();
        return Utils.secondsToMs(value);
    }

    public Color getLedColor2() {
        return mLedColor2Button.getColor();
    }

    /**
     * Always true, so callers validating all panels never get a rejection from this one.
     */
    public boolean checkValid() {
        // Nothing to check here
        return true;
    }

    public void addContentChangeListener(ContentChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeContentChangeListener(ContentChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Every control is also gated by the panel's own isEnabled, so a disabled panel keeps all of
     * them off. With CONTINUOUS selected, only colour 1 is enabled. With MULTIPLE_CONTINUOUS
     * selected, colour 1, time 1, colour 2 and time 2 are all enabled.
     */
    private void onDataChange() {
        if (mIsInContentChange) {
            return;
        }

        LedType selected = (LedType) mLedTypeComboBox.getSelectedItem();

        mLedColor1Label.setEnabled(isEnabled() && !LedType.NONE.equals(selected));
        mLedColor1Button.setEnabled(isEnabled() && !LedType.NONE.equals(selected));
        mLedTime1Label.setEnabled(isEnabled() && !LedType.NONE.equals(selected) &&
                !LedType.CONTINUOUS.equals(selected));
        mLedTime1Spinner.setEnabled(isEnabled() && !LedType.NONE.equals(selected) &&
                !LedType.CONTINUOUS.equals(selected));
        mLedTime1MsLabel.setEnabled(isEnabled() && !LedType.NONE.equals(selected) &&
                !LedType.CONTINUOUS.equals(selected));
        mLedColor2Label.setEnabled(isEnabled() && (LedType.MULTIPLE_FIXED.equals(selected) ||
                LedType.MULTIPLE_CONTINUOUS.equals(selected)));
        mLedColor2Button.setEnabled(isEnabled() && (LedType.MULTIPLE_FIXED.equals(selected) ||
                LedType.MULTIPLE_CONTINUOUS.equals(selected)));
        mLedTime2Label.setEnabled(isEnabled() && (LedType.MULTIPLE_FIXED.equals(selected) ||
                LedType.MULTIPLE_CONTINUOUS.equals(selected)));
        mLedTime2Spinner.setEnabled(isEnabled() && (LedType.MULTIPLE_FIXED.equals(selected) ||
                LedType.MULTIPLE_CONTINUOUS.equals(selected)));
        mLedTime2MsLabel.setEnabled(isEnabled() && (LedType.MULTIPLE_FIXED.equals(selected) ||
                LedType.MULTIPLE_CONTINUOUS.equals(selected)));

        // Listeners are notified after the enable states are updated, so they see the controls in
        // their new state.
        notifyChange();
    }

    private final ItemListener mLedTypeItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // A selection change fires a DESELECTED event for the old item and a SELECTED event
            // for the new one. Reacting only to SELECTED runs onDataChange once per change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                onDataChange();
            }
        }
    };

    /**
     * Shared by both spinners; any value change, typed or stepped, goes through onDataChange.
     */
    private final ChangeListener mChangeListener = new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
            onDataChange();
        }
    };

    /**
     * Shared by both colour buttons; the new colour is ignored here because the getters read it
     * from the buttons.
     */
    private final ColorPickerButton.ColorChangeListener mColorChangeListener =
            new ColorPickerButton.ColorChangeListener() {

                @Override
                public void onColorChanged(Color color) {
                    onDataChange();
                }
            };

    private void notifyChange() {
        for (ContentChangeListener listener : mListeners) {
            listener.onContentChanged();
        }
    }

    /**
     * Wraps the combo box's original renderer and swaps each LedType for a localized label. The
     * delegate still draws selection and focus as usual.
     */
    private class LedTypeCellRenderer implements ListCellRenderer {

        private final ListCellRenderer mDelegate;

        LedTypeCellRenderer(ListCellRenderer delegate) {
            mDelegate = delegate;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {

            if (value instanceof LedType) {

                String newValue;

                // Any LedType other than CONTINUOUS gets the multiple-continuous label, which
                // matches the only other item in the list.
                if (value.equals(LedType.CONTINUOUS)) {
                    newValue = Common.getStr("IndEditTab.ProfilesTab.IdleEventPanel.Led.Type.Continuous");
                } else {
                    newValue = Common.getStr("IndEditTab.ProfilesTab.IdleEventPanel.Led.Type.MultipleContinuous");
                }

                return mDelegate.getListCellRendererComponent(list, newValue, index, isSelected,
                        cellHasFocus);
            }

            // Non-LedType values, such as a null when nothing is selected, pass through unchanged.
            return mDelegate.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
        }
    }
}
