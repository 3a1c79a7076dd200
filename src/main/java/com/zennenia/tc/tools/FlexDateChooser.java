/*
 * Panel that places an SpnxDatePicker and a right-aligned read-only text field at the same bounds,
 * showing the picker when editable and the field otherwise. A listener on the picker's "value"
 * property copies the formatted date into the field. It notifies Notifier listeners only when the
 * new date differs from dateControl after Common.truncDate. setDate stores dateControl before
 * updating the picker, so a programmatic change does not notify. While dateControl is null, no
 * notification is sent.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * DateChooser which turns into inactive label
 */
public class FlexDateChooser extends JPanel implements Notifier {
    private SpnxDatePicker dateChooser;
    private JTextField dateField;
    private Date dateControl = null;
    private SimpleDateFormat dateFormat;

    private final PropertyChangeListener propertyChangeListener = evt -> {
        Date xDateNew = dateChooser.getSelectedDate();
        dateField.setText(dateFormat.format(xDateNew));
        if (dateControl != null) {
            // Dates that are equal after Common.truncDate do not notify. A notifying change
            // becomes the new dateControl, so a later change back notifies again.
            if (!Common.truncDate(dateControl).equals(Common.truncDate(xDateNew))) {
                dateControl = xDateNew;
                notifyNotifierListeners();
            }
        }
    };

    public FlexDateChooser() {
        setLayout(null);

        dateChooser = new SpnxDatePicker(true, false);

        dateControl = dateChooser.getSelectedDate();

        dateChooser.addPropertyChangeListener("value", propertyChangeListener);

        add(dateChooser);

        // The field uses the picker's own date pattern, so both views show the date the same way.
        dateFormat = new SimpleDateFormat(dateChooser.getDatePicker().getDateFormat());

        dateField = new TextFieldWithContextMenu();
        dateField.setEditable(false);
        dateField.setHorizontalAlignment(JTextField.RIGHT);

        add(dateField);

        setEditable(true);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
    }

    public void setDate(Date date) {
        dateControl = date;
        dateChooser.setSelectedDate(date);
    }

    public Date getDate() {
        return dateChooser.getSelectedDate();
    }

    public void setEditable(boolean bEditable) {
        dateField.setVisible(!bEditable);
        dateChooser.setVisible(bEditable);

    }

    public boolean isEditable() {
        return dateChooser.isVisible();
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        dateChooser.setBounds(0, 0, width, height);
        dateField.setBounds(0, 0, width, height);
    }

    /**
     * Changes only the read-only field's font, not the picker's.
     */
    public void setFontSize(float i_fFontSize){
        dateField.setFont(dateField.getFont().deriveFont(i_fFontSize));
    }

    /**
     * After this, the field stops following the picker and no changes are notified.
     */
    public void removeListeners() {
        this.dateChooser.removePropertyChangeListener(propertyChangeListener);
    }

    /**
     * The listener hears every date change that notifier listeners hear.
     */
    public void addChangeListener(ChangeListener listener) {
        // The event passed to the listener has this panel as source.
        addNotifierListener(() -> listener.stateChanged(new ChangeEvent(this)));
    }
}
