/*
 * Edits the expiration-time setting of a CondActionExpTime through four exclusive radio options:
 * turned off, a fixed date and time, the event time plus a shift in seconds, or a time of day.
 * setData copies the model's type and param2 into the controls. After that, every control change
 * calls onDataChanged, which rebuilds the type and param2 from whichever option is selected and
 * then calls notifyListeners. Radio clicks also run updateControlsState, so only the inputs of the
 * chosen option can be edited. For SET_FIXED, param2 holds a date-time string; for
 * SET_EVENT_PLUS_DELTA it holds a seconds count; for SET_HHMM it holds minutes since midnight.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.TimeField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class CondActionExpTimeEditor extends CondActionEditor<CondActionExpTime>
{
    // expiration time
    private JRadioButton expTimeOff;
    private JRadioButton expTimeSpecify;
    private SpnxDatePicker dateSpecify;
    private SpnxTimePicker timeSpecify;
    private JRadioButton expTimeShiftFromCurrentTime;
    private TimeField timeFieldShift;
    private JRadioButton expTimeSpecifyTimeInCurrentDay;
    private SpnxTimePicker timeInCurrentDay;
    // listeners
    private ActionListener actionListener = new ActionListener()
    { @Override public void actionPerformed(ActionEvent e) { onDataChanged(); updateControlsState(); } };
    private DocumentListener documentListener = new DocumentListener()
    {
        @Override public void insertUpdate(DocumentEvent e) { onDataChanged(); }
        @Override public void removeUpdate(DocumentEvent e) { onDataChanged(); }
        @Override public void changedUpdate(DocumentEvent e) { }
    };
    private ChangeListener changeListener = e -> onDataChanged();

    public CondActionExpTimeEditor()
    {
        // The size fits the absolute bounds below: y reaches 175 for the last time picker, and its
        // height of 25 ends at 200.
        setSize(530,200);

        // create controls
        int y = 0;
        JLabel expTimeOff = new JLabel(Common.getStr("ActionEditor.ExpTime"));
        expTimeOff.setBounds(0,y,180,20);
        add(expTimeOff);
        y+=25;
        // The local label above shadows this field, so the field has to be reached through this.
        this.expTimeOff = new JRadioButton(Common.getStr("ActionEditor.ExpTime.TURN_OFF"));
        this.expTimeOff.setBounds(10,y,350,20);
        add(this.expTimeOff);
            y+=30;
        expTimeSpecify = new JRadioButton(Common.getStr("ActionEditor.ExpTime.SET_FIXED"));
        expTimeSpecify.setBounds(10,y,350,20);
        add(expTimeSpecify);
            y+=20;
        dateSpecify = new SpnxDatePicker(true,false);
        dateSpecify.setBounds(40,y,120,25);
        add(dateSpecify);
        timeSpecify = new SpnxTimePicker(true,false);
        timeSpecify.setBounds(165,y,80,25);
        // The picker starts at 00:00 so that it holds a time before setData fills it.
        timeSpecify.setSelectedTime(0, 0);
        add(timeSpecify);
            y+=30;
        expTimeShiftFromCurrentTime = new JRadioButton(Common.getStr("ActionEditor.ExpTime.SET_EVENT_PLUS_DELTA"));
        expTimeShiftFromCurrentTime.setBounds(10,y,350,20);
        add(expTimeShiftFromCurrentTime);
            y+=20;
        timeFieldShift = new TimeField();
        timeFieldShift.setLocation(40, y);
        add(timeFieldShift);
            y+=30;
        expTimeSpecifyTimeInCurrentDay = new JRadioButton(Common.getStr("ActionEditor.ExpTime.SET_HHMM"));
        expTimeSpecifyTimeInCurrentDay.setBounds(10,y,350,20);
        add(expTimeSpecifyTimeInCurrentDay);
            y+=20;
        timeInCurrentDay = new SpnxTimePicker(true,false);
        timeInCurrentDay.setBounds(40,y,80,25);
        timeInCurrentDay.setSelectedTime(0, 0);
        add(timeInCurrentDay);

        // group radio boxes
        ButtonGroup expTimeButtonGroup = new ButtonGroup();
        // Because the four buttons share a group, exactly one is selected once the default below
        // is set. onDataChanged and updateControlsState rely on this to take a single branch.
        expTimeButtonGroup.add(this.expTimeOff);
        expTimeButtonGroup.add(expTimeSpecify);
        expTimeButtonGroup.add(expTimeShiftFromCurrentTime);
        expTimeButtonGroup.add(expTimeSpecifyTimeInCurrentDay);

        // A fresh editor therefore maps to TURN_OFF. setSelected fires no action event, so this
        // line does not call onDataChanged.
        this.expTimeOff.setSelected(true);

        // add listeners
        this.expTimeOff.addActionListener(actionListener);
        expTimeSpecify.addActionListener(actionListener);
        // The pickers report edits as a "value" property change, not as action events. These
        // handlers only store data, because changing a date never changes which inputs are
        // enabled.
        dateSpecify.addPropertyChangeListener("value", evt ->
        {
            onDataChanged();
        });
        timeSpecify.addPropertyChangeListener("value", evt ->
        {
            onDataChanged();
        });
        expTimeShiftFromCurrentTime.addActionListener(actionListener);
        timeFieldShift.addEntityListener(e -> onDataChanged());
        expTimeSpecifyTimeInCurrentDay.addActionListener(actionListener);
        timeInCurrentDay.addPropertyChangeListener("value", evt ->
        {
            onDataChanged();
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // EDITOR ROUTINES ////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setData(Object data)
    {
        super.setData(data);

        // expiration time settings
        if (this.data.getExpTimeType() == CondActionExpTime.ExpTimeType.TURN_OFF)
        {
            expTimeOff.setSelected(true);
        }
        else if (this.data.getExpTimeType() == CondActionExpTime.ExpTimeType.SET_FIXED)
        {
            expTimeSpecify.setSelected(true);
            // For a fixed time, param2 is a date-time string. The same string carries both the
            // date for the date picker and the time below.
            Date date = Common.parseDateTime(this.data.getParam2());
            dateSpecify.setSelectedDate(date);
            // The time picker takes hour and minute separately, so the parsed Date is broken down
            // with a Calendar; any seconds are dropped.
            Calendar cal = Common.createCalendar();
            cal.setTime(date);
            timeSpecify.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        else if (this.data.getExpTimeType() == CondActionExpTime.ExpTimeType.SET_EVENT_PLUS_DELTA)
        {
            expTimeShiftFromCurrentTime.setSelected(true);
            // param2 is a plain seconds count. Text that is not a number is logged and the shift
            // falls back to 0.
            try { timeFieldShift.setSeconds(Integer.parseInt(this.data.getParam2())); }
            catch (NumberFormatException nFE) { Common.logException(nFE); timeFieldShift.setSeconds(0); }
        }
        else if (this.data.getExpTimeType() == CondActionExpTime.ExpTimeType.SET_HHMM)
        {
            expTimeSpecifyTimeInCurrentDay.setSelected(true);
            // Minutes since midnight are split into hour and minute. For example, "570" gives
            // 570/60 = 9 and 570%60 = 30, which is 09:30. Unparsable text is logged and leaves
            // 00:00.
            int minutes = 0;
            try { minutes = Integer.parseInt(this.data.getParam2()); }
            catch (NumberFormatException nFE) { Common.logException(nFE); }
            timeInCurrentDay.setSelectedTime(minutes / 60, minutes % 60);
        }

        // update controls state
        updateControlsState();
    }

    /**
     * The type and param2 are rebuilt from scratch on every edit. TURN_OFF sets only the type and
     * leaves the old param2 in place.
     */
    private void onDataChanged()
    {
        // store expiration time settings
        if (expTimeOff.isSelected())
        {
            data.setExpTimeType(CondActionExpTime.ExpTimeType.TURN_OFF);
        }
        else if (expTimeSpecify.isSelected())
        {
            data.setExpTimeType(CondActionExpTime.ExpTimeType.SET_FIXED);
            // The value is the formatted date, a space, the picker's time string and a fixed ":00"
            // for seconds. This is the string setData later reads back through
            // Common.parseDateTime.
            data.setParam2(Common.formatDate(dateSpecify.getSelectedDate()) + " "
                    + timeSpecify.getSelectedTimeAsString() + ":00");
        }
        else if (expTimeShiftFromCurrentTime.isSelected())
        {
            data.setExpTimeType(CondActionExpTime.ExpTimeType.SET_EVENT_PLUS_DELTA);
            // The value is stored as decimal text so that setData can read it back with
            // Integer.parseInt.
            data.setParam2(Integer.toString(timeFieldShift.getSeconds()));
        }
        else if (expTimeSpecifyTimeInCurrentDay.isSelected())
        {
            data.setExpTimeType(CondActionExpTime.ExpTimeType.SET_HHMM);
            // "0" stays when no time is picked or when reading the picker throws. Otherwise the
            // value is hours*60+minutes; for example, 9:30 gives 570.
            data.setParam2("0");
            try
            {
                if (timeInCurrentDay.isTimeSelected())
                    data.setParam2(Integer.toString(timeInCurrentDay.getHours()*60+timeInCurrentDay.getMinutes()));
            }
            catch(NumberFormatException nFE) { Common.logException(nFE); }
        }

        // done
        notifyListeners();
    }

    /**
     * Only the inputs that belong to the selected option stay enabled. setData calls this
     * directly, because setSelected raises no action event that would reach actionListener.
     */
    private void updateControlsState()
    {
        if (expTimeOff.isSelected()) // set turn off
        {
            dateSpecify.setEnabled(false); timeSpecify.setEnabled(false);
            timeFieldShift.setEnabled(false);
            timeInCurrentDay.setEnabled(false);
        }
        else if (expTimeSpecify.isSelected()) // set fixed state
        {
            dateSpecify.setEnabled(true); timeSpecify.setEnabled(true);
            timeFieldShift.setEnabled(false);
            timeInCurrentDay.setEnabled(false);
        }
        else if (expTimeShiftFromCurrentTime.isSelected()) // set event + delta
        {
            dateSpecify.setEnabled(false); timeSpecify.setEnabled(false);
            timeFieldShift.setEnabled(true);
            timeInCurrentDay.setEnabled(false);
        }
        else if (expTimeSpecifyTimeInCurrentDay.isSelected()) // set hh:mm
        {
            dateSpecify.setEnabled(false); timeSpecify.setEnabled(false);
            timeFieldShift.setEnabled(false);
            timeInCurrentDay.setEnabled(true);
        }
    }
}
