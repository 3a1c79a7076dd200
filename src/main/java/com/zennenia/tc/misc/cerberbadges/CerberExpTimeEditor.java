/*
 * Edits an optional expiry moment with a tristate check box, a date chooser and an HH:MM text
 * field. The date and time controls are visible only while the check box is SELECTED. In that
 * state getTime joins them with Common.createDate, and in every other state it returns null. A
 * change in any of the three controls is passed on to the Notifier listeners, so an owner can
 * react to edits.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.util.Date;

import javax.swing.JPanel;
import javax.swing.text.MaskFormatter;

public class CerberExpTimeEditor extends JPanel implements Notifier
{
    private JTristateCheckBox check;
    private FlexDateChooser date;
    private FlexibleTextField time;

    public CerberExpTimeEditor(float fontSize)
    {
        // The fixed 565x40 size holds the children side by side: the check box at 0–250, the date
        // at 260–470 and the time at 480–545.
        setBounds(0, 0, 565, 40);
        setLayout(null);

        check = new JTristateCheckBox(Common.getStr("ExpTimeEditor.Text"));
        add(check);
        check.setBounds(0, 0, 250, 40);
        // Visibility is updated before listeners are notified, so a listener sees the controls
        // already matching the new state.
        check.addEntityListener(e ->
                                {
                                    updateControlsState();
                                    notifyNotifierListeners();
                                });

        date = new FlexDateChooser();
        add(date);
        date.setBounds(260, 0, 210, 40);
        date.addNotifierListener(() -> notifyNotifierListeners());

        MaskFormatter xTimeFormatter=null;

        try
        {
            xTimeFormatter= new MaskFormatter("##:##");
            // Unfilled digit positions show '0', so a cleared field reads "00:00" rather than
            // containing blanks.
            xTimeFormatter.setPlaceholderCharacter('0');
        }
        catch (Exception xE)
        {
            // If the formatter cannot be built, the failure is reported through Common.fatalError.
            Common.fatalError(MainWindow.get(),"Exception during MaskFormatter creation: " + xE);
        }

        time = new FlexibleTextField(xTimeFormatter) ;
        add(this.time);
        // The default 23:59 points to the end of the chosen day.
        this.time.setValue("23:59");
        this.time.setBounds(480, 0, 65, 40);
        this.time.setCycleSelectionMode(true);
        this.time.setGainedFocusSelectionMode(true);

        DayTimeFieldValidator timeValidator = new DayTimeFieldValidator();
        // The validator checks that the text is a valid time of day.
        timeValidator.bindTo(this.time);
        this.time.addEntityListener(e -> notifyNotifierListeners());

        // Syncs visibility with the check box's starting state before the panel is shown.
        updateControlsState();

        //Apply master font size
        check.setFont(check.getFont().deriveFont(fontSize));
        date.setFontSize(fontSize);

        time.setFont(time.getFont().deriveFont(fontSize));
    }

    public void setState(JTristateCheckBox.State state)
    {
        check.setState(state);
        // Visibility is set here directly instead of relying on the check box listener.
        updateControlsState();
    }

    public JTristateCheckBox.State getState()
    {
        return check.getState();
    }

    public void setThirdStateEnabled(boolean b)
    {
        check.setThirdStateEnabled(b);
    }

    public void setTime(Date value)
    {
        if(value==null)
        {
            // No expiry: the check box is cleared and the hidden controls are reset to today at
            // 23:59, so turning expiry on starts from the end of the current day.
            setState(JTristateCheckBox.State.NOT_SELECTED);
            date.setDate(new Date());
            time.setText("23:59");
        }
        else
        {
            setState(JTristateCheckBox.State.SELECTED);
            // The date part comes from Common.truncDate and the time text from
            // Common.formatTimeShort, so the value is split across the two controls.
            date.setDate(Common.truncDate(value));
            time.setText(Common.formatTimeShort(value));
        }
    }

    public Date getTime()
    {
        // Only SELECTED yields a date. NOT_SELECTED and the third state both return null.
        if (check.getState()==JTristateCheckBox.State.SELECTED)
        {
            return Common.createDate(date.getDate(),
                    time.getText(),false);
        }

        return null;
    }

    private void updateControlsState()
    {
        // The third state hides the date and time just as NOT_SELECTED does.
        boolean showExpTime = check.getState()==JTristateCheckBox.State.SELECTED;
        date.setVisible(showExpTime);
        time.setVisible(showExpTime);
    }

    public void setEditable(boolean b)
    {
        // Only editability changes here; visibility still follows the check box state.
        check.setEnabled(b);
        date.setEditable(b);
        time.setEditable(b);
    }
}
