/*
 * Lets the user enter a duration as a positive whole number plus a unit, and reads it back as
 * seconds or minutes. The mode decides which units the combo offers: minutes and hours always,
 * plus seconds for WITH_SEC or days for WITH_DAY_WITHOUT_SEC. Edits to the number and changes of
 * unit both reach the EntityNotifier listeners with the raw number, not a converted amount.
 * setSeconds picks the largest offered unit that divides the value exactly.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimeField extends JPanel implements EntityNotifier<Integer> {
    private enum TimeUnit {
        DAY, HOUR, MIN, SEC;

        @Override
        public String toString() {
            // The combo shows each unit through this localized label, looked up by the constant's
            // name.
            return Common.getStr("Tools.TimeField." + name());
        }
    }

    public enum Mode {
        WITH_SEC, WITHOUT_SEC, WITH_DAY_WITHOUT_SEC
    }

    private final NumberTextField valueField;
    private final FilterableComboBox unitCombo;
    private final Mode mode;

    public TimeField() {
        this(100, 100, Mode.WITH_SEC);
    }

    public TimeField(Mode eMode) {
        this(100, 100, eMode);
    }

    public TimeField(final int iFieldWidth, final int iComboWidth) {
        this(iFieldWidth, iComboWidth, Mode.WITH_SEC);
    }

    public TimeField(final int iFieldWidth, final int iComboWidth, Mode eMode) {
        this.mode = eMode;
        setLayout(null);
        setSize(iFieldWidth + iComboWidth, 20);

        // The field accepts 1 up to Integer.MAX_VALUE until a unit change narrows the maximum in
        // updateValidator.
        valueField = new NumberTextField(1, Integer.MAX_VALUE);
        valueField.setBounds(0, 0, iFieldWidth, 20);
        add(valueField);
        valueField.addEntityListener(this::notifyEntityListeners);

        if (Mode.WITH_SEC.equals(eMode))
            unitCombo = new FilterableComboBox(new TimeUnit[]{TimeUnit.MIN, TimeUnit.HOUR, TimeUnit.SEC});
        else if (Mode.WITH_DAY_WITHOUT_SEC.equals(eMode))
            unitCombo = new FilterableComboBox(new TimeUnit[]{TimeUnit.MIN, TimeUnit.HOUR, TimeUnit.DAY});
        else
            unitCombo = new FilterableComboBox(new TimeUnit[]{TimeUnit.MIN, TimeUnit.HOUR});
        unitCombo.setBounds(iFieldWidth, 0, iComboWidth, 20);
        add(unitCombo);
        // A unit change resets the maximum first, then passes the unchanged number to the
        // listeners.
        unitCombo.addActionListener(e -> {
            updateValidator();
            notifyEntityListeners(valueField.getValue());
        });
    }

    /**
     * Each maximum is Integer.MAX_VALUE divided by the seconds in the unit (MIN 35791394, HOUR
     * 596523, DAY 24855), so getSeconds stays within int for any value under that maximum.
     */
    private void updateValidator() {
        switch (Objects.requireNonNull((TimeUnit) unitCombo.getSelectedItem())) {
            case SEC: {
                valueField.setMaxValue(Integer.MAX_VALUE);
                break;
            }
            case MIN: {
                valueField.setMaxValue(Integer.MAX_VALUE / 60);
                break;
            }
            case HOUR: {
                valueField.setMaxValue(Integer.MAX_VALUE / 3600);
                break;
            }
            case DAY: {
                valueField.setMaxValue(Integer.MAX_VALUE / 86400);
                break;
            }
        }
    }

    public int getSeconds() {
        int time = valueField.getValue();
        switch (Objects.requireNonNull((TimeUnit) unitCombo.getSelectedItem())) {
            case MIN: {
                time *= 60;
                break;
            }
            case HOUR: {
                time *= 3600;
                break;
            }
            case DAY: {
                time *= 86400;
                break;
            }
        }
        return time;
    }

    /**
     * A seconds value counts as 0 minutes rather than being divided. For example, 2 HOUR gives 120
     * and 3 DAY gives 4320.
     */
    public int getMinutes() {
        int time = valueField.getValue();
        switch (Objects.requireNonNull((TimeUnit) unitCombo.getSelectedItem())) {
            case SEC: {
                time = 0;
                break;
            }
            case HOUR: {
                time *= 60;
                break;
            }
            case DAY: {
                time *= (60 * 24);
                break;
            }
        }
        return time;
    }

    /**
     * Tries days (WITH_DAY_WITHOUT_SEC only), then hours, then minutes, then seconds (WITH_SEC
     * only). So 7200 gives 2 HOUR, and 90 gives 90 SEC in WITH_SEC mode but leaves field and combo
     * unchanged in other modes. Zero divides by every unit, so it becomes 0 days or 0 hours.
     */
    public void setSeconds(int seconds) {
        if (seconds % 86400 == 0 && mode.equals(Mode.WITH_DAY_WITHOUT_SEC)) {
            valueField.setValue(seconds / 86400);
            unitCombo.setSelectedItem(TimeUnit.DAY);
        } else if (seconds % 3600 == 0) {
            valueField.setValue(seconds / 3600);
            unitCombo.setSelectedItem(TimeUnit.HOUR);
        } else if (seconds % 60 == 0) {
            valueField.setValue(seconds / 60);
            unitCombo.setSelectedItem(TimeUnit.MIN);
        } else if (mode.equals(Mode.WITH_SEC)) {
            valueField.setValue(seconds);
            unitCombo.setSelectedItem(TimeUnit.SEC);
        }
    }

    public void setMinutes(int minutes) {
        // For example, 1440 minutes show as 1 DAY in WITH_DAY_WITHOUT_SEC mode and as 24 HOUR
        // otherwise.
        setSeconds(minutes * 60);
    }

    /**
     * The listener hears every change of the number or the unit.
     */
    public void addChangeListener(ChangeListener listener) {
        addEntityListener(value -> listener.stateChanged(new ChangeEvent(this)));
    }

    /**
     * True when the field holds a number, so getSeconds and getMinutes can read it.
     */
    public boolean isValidate() {
        try {
            valueField.getValue();
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
