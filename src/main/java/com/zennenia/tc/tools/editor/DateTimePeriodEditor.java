/*
 * Lets the user edit a DateTimePeriod through two DateTimeChooser fields, begin and end, laid out
 * in a titled GridBag panel either side by side or one above the other. Each chooser change runs
 * up to two listeners: an optional validation rule that pulls the other chooser to the same
 * instant when the order would break, then a forwarder that raises this editor's notifier
 * listeners. The shared isCallback flag marks a correction in progress. Data goes in through
 * setDataImplementation and comes out as a new DateTimePeriod built from both choosers.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.entity.DateTimePeriod;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class DateTimePeriodEditor extends SwingPanelDataEditor<DateTimePeriod> {

    /**
     * True only while a validation rule rewrites one chooser; every listener in the constructor
     * checks it and does nothing, so a correction neither triggers the opposite rule nor sends an
     * extra notification.
     */
    private boolean isCallback = false;

    private JLabel beginLabel = new JLabel(Common.getStr("DateTimePeriodEditor.begin"));
    private final DateTimeChooser beginDateChooser = new DateTimeChooser();

    private JLabel endLabel = new JLabel(Common.getStr("DateTimePeriodEditor.end"));
    private final DateTimeChooser endDateChooser = new DateTimeChooser();

    public DateTimePeriodEditor(boolean vertical, boolean isNeedValidation) {
        super();

        setLayout(new GridBagLayout());
        setBorder(new CompoundBorder(
                BorderFactory.createTitledBorder(Common.getStr("ReportsTab.Param.Period")),
                new EmptyBorder(6, 2, 8, 2))
        );

        // Begin label and chooser sit in row 0, columns 0 and 1; only the choosers get horizontal
        // weight, so extra width goes to them.
        add(beginLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        add(beginDateChooser, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        // Vertical puts end in row 1 under begin (columns 0 and 1); otherwise it stays in row 0 at
        // columns 3 and 4.
        add(endLabel, new GridBagConstraints(vertical ? 0 : 3, vertical ? 1 : 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        add(endDateChooser, new GridBagConstraints(vertical ? 1 : 4, vertical ? 1 : 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        // With validation on, moving begin past end drags end along to the same instant, so begin
        // never ends up after end. Added before the listener that notifies, so listeners see the
        // corrected period (the mirror rule below likewise).
        if (isNeedValidation) {
            beginDateChooser.addNotifierListener(() -> {
                try {
                    // If either chooser has no complete value, getData throws and the correction
                    // is skipped.
                    if (!isCallback && beginDateChooser.getData().after(endDateChooser.getData())) {
                        isCallback = true;
                        endDateChooser.setData(beginDateChooser.getData());
                        isCallback = false;
                    }
                } catch (IncompleteEntityException ignored) {
                }
            });
        }
        beginDateChooser.addNotifierListener(() -> {
            if (!isCallback) {
                notifyNotifierListeners();
            }
        });
        if (isNeedValidation) {
            endDateChooser.addNotifierListener(() -> {
                try {
                    if (!isCallback && endDateChooser.getData().before(beginDateChooser.getData())) {
                        isCallback = true;
                        beginDateChooser.setData(endDateChooser.getData());
                        isCallback = false;
                    }
                } catch (IncompleteEntityException ignored) {
                }
            });
        }
        endDateChooser.addNotifierListener(() -> {
            if (!isCallback) {
                notifyNotifierListeners();
            }
        });
        // Starts at the current instant and ends today at 23:59:59 with 59 ms, the same period as
        // setInitialPeriod.
        setData(new DateTimePeriod(
                Calendar.getInstance(),
                createDateTime(23, 59, 59, 59)
        ));
    }

    @Override
    public void setDataImplementation(DateTimePeriod data) {
        // Begin is written before end; if a chooser's setData fires its listeners, a validation
        // rule running between the two calls compares the new begin with the old end.
        beginDateChooser.setData(data.beginDateTime);
        endDateChooser.setData(data.endDateTime);
    }

    @Override
    public DateTimePeriod getData() throws IncompleteEntityException {
        // Builds a new period on each call; an IncompleteEntityException from either chooser
        // passes straight to the caller.
        return new DateTimePeriod(
                beginDateChooser.getData(),
                endDateChooser.getData()
        );
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a Swing panel does not disable its children, so each chooser is switched
        // explicitly.
        super.setEnabled(enabled);
        beginDateChooser.setEnabled(enabled);
        endDateChooser.setEnabled(enabled);
    }

    public void setDefaultTime() {
        // Whole current day: today 00:00:00.000 to 23:59:59 with 59 ms.
        setData(new DateTimePeriod(
                createDateTime(0, 0, 0, 0),
                createDateTime(23, 59, 59, 59)
        ));
    }

    public void setInitialPeriod() {
        setData(new DateTimePeriod(
                Calendar.getInstance(),
                createDateTime(23, 59, 59, 59)
        ));
    }

    private Calendar createDateTime(int hour, int minute, int second, int ms) {
        // Takes today's date from Calendar.getInstance, in the default time zone and locale, and
        // overwrites only the time fields.
        Calendar dateTime = Calendar.getInstance();
        dateTime.set(Calendar.HOUR_OF_DAY, hour);
        dateTime.set(Calendar.MINUTE, minute);
        dateTime.set(Calendar.SECOND, second);
        dateTime.set(Calendar.MILLISECOND, ms);
        return dateTime;
    }

    public boolean isDatePeriodValid() {
        if (endDateChooser != null && beginDateChooser != null) {
            try {
                // Strictly after: equal begin and end, which the validation rules produce when
                // they drag a chooser, count as invalid.
                return endDateChooser.getData().after(beginDateChooser.getData());
            } catch (IncompleteEntityException e) {
                Common.logException(e);
                // An incomplete chooser is logged, then rethrown unchecked, since this method
                // declares no checked exception.
                throw new RuntimeException(e);
            }
        }
        return true;
    }
}
