/*
 * Settings panel for the queue feature: a spinner for the queue ID and four text fields for the x,
 * y, width and height of an external monitor area, placed at fixed coordinates. cfgToPanel fills
 * the controls from Configuration, and panelToCfg writes them back only after every field passes
 * integer validation. Any edit in a field or the spinner notifies the change listeners inherited
 * from ParamEditTab.
 */
package com.zennenia.tc.misc.queue;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class QueueEditTab extends ParamEditTab {
    /**
     * Tab title, looked up among the localized strings when the class is loaded.
     */
    public static String NAME = Common.getStr("MiscQueue.EditTab.Title");
    private final JSpinner queueIDSpinner;
    private final JTextField xField;
    private final IntValueTextFieldValidator xValidator;
    private final JTextField yField;
    private final IntValueTextFieldValidator yValidator;
    private final JTextField widthField;
    private final IntValueTextFieldValidator widthValidator;
    private final JTextField heightField;
    private final IntValueTextFieldValidator heightValidator;

    public QueueEditTab() {
        // A null layout means every component is placed by setBounds; y grows by 30 after the ID
        // row and by 25 between the location rows, giving rows at 5, 35, 60 and 85.
        setLayout(null);
        // One shared listener forwards the document edits of all four text fields to
        // notifyChangeListeners.
        Common.DocumentListenerAdapter documentListener = new Common.DocumentListenerAdapter(e -> notifyChangeListeners());
        int y = 5;
        JLabel queueIDLabel = new JLabel(Common.getStr("MiscQueue.EditTab.QueueID"));
        queueIDLabel.setBounds(10, y, 400, 20);
        add(queueIDLabel);
        queueIDSpinner = new JSpinner();
        queueIDSpinner.setBounds(410, y, 100, 20);
        // Clamps negative values to 0; setValue fires this listener again with 0, and that call
        // does the notifying, so the early return avoids a second notification.
        queueIDSpinner.addChangeListener(e -> {
            if ((Integer) queueIDSpinner.getValue() < 0) {
                queueIDSpinner.setValue(0);
                return;
            } else {
                notifyChangeListeners();
            }
        });
        add(queueIDSpinner);
        y += 30;
        JLabel locationLabel = new JLabel(Common.getStr("MiscQueue.EditTab.Location"));
        locationLabel.setBounds(10, y, 400, 20);
        add(locationLabel);
        y += 25;
        JLabel xLabel = new JLabel(Common.getStr("MiscQueue.EditTab.Location.X"));
        xLabel.setBounds(10, y, 30, 20);
        add(xLabel);
        xField = new TextFieldWithContextMenu();
        xField.setBounds(40, y, 50, 20);
        xField.getDocument().addDocumentListener(documentListener);
        add(xField);
        // Each validator is bound to its own field so that validateData can check the text as an
        // integer.
        xValidator = new IntValueTextFieldValidator();
        xValidator.bindTo(xField);
        JLabel widthLabel = new JLabel(Common.getStr("MiscQueue.EditTab.Location.Width"));
        widthLabel.setBounds(130, y, 50, 20);
        add(widthLabel);
        widthField = new TextFieldWithContextMenu();
        widthField.setBounds(180, y, 50, 20);
        widthField.getDocument().addDocumentListener(documentListener);
        add(widthField);
        widthValidator = new IntValueTextFieldValidator();
        widthValidator.bindTo(widthField);
        y += 25;
        JLabel yLabel = new JLabel(Common.getStr("MiscQueue.EditTab.Location.Y"));
        yLabel.setBounds(10, y, 30, 20);
        add(yLabel);
        yField = new TextFieldWithContextMenu();
        yField.setBounds(40, y, 50, 20);
        yField.getDocument().addDocumentListener(documentListener);
        add(yField);
        yValidator = new IntValueTextFieldValidator();
        yValidator.bindTo(yField);
        JLabel heightLabel = new JLabel(Common.getStr("MiscQueue.EditTab.Location.Height"));
        heightLabel.setBounds(130, y, 50, 20);
        add(heightLabel);
        heightField = new TextFieldWithContextMenu();
        heightField.setBounds(180, y, 50, 20);
        heightField.getDocument().addDocumentListener(documentListener);
        add(heightField);
        heightValidator = new IntValueTextFieldValidator();
        heightValidator.bindTo(heightField);
    }

    /**
     * Width and height use the keys ending in .w and .h; panelToCfg writes back to the same five
     * keys.
     */
    public void cfgToPanel() {
        queueIDSpinner.setValue(Configuration.get().getValueInt("MISC_QUEUE.queueId"));
        xField.setText(Integer.toString(Configuration.get().getValueInt("MISC_QUEUE.extMon.x")));
        widthField.setText(Integer.toString(Configuration.get().getValueInt("MISC_QUEUE.extMon.w")));
        yField.setText(Integer.toString(Configuration.get().getValueInt("MISC_QUEUE.extMon.y")));
        heightField.setText(Integer.toString(Configuration.get().getValueInt("MISC_QUEUE.extMon.h")));
    }

    public void panelToCfg() {
        // Invalid input leaves the configuration unchanged, and validateData has already shown the
        // message.
        if (!validateData()) {
            return;
        }
        // Parses the spinner value from its string form, so the model value must print as an
        // integer.
        Configuration.get().setValueInt("MISC_QUEUE.queueId", Integer.parseInt(queueIDSpinner.getValue().toString()));
        Configuration.get().setValueInt("MISC_QUEUE.extMon.x", Integer.parseInt(xField.getText()));
        Configuration.get().setValueInt("MISC_QUEUE.extMon.w", Integer.parseInt(widthField.getText()));
        Configuration.get().setValueInt("MISC_QUEUE.extMon.y", Integer.parseInt(yField.getText()));
        Configuration.get().setValueInt("MISC_QUEUE.extMon.h", Integer.parseInt(heightField.getText()));
    }

    /**
     * Returns true when all validators accept their fields; otherwise shows an information message
     * and returns false. The && chain stops at the first validator that fails.
     */
    public boolean validateData() {
        if (xValidator.validate() && heightValidator.validate() && yValidator.validate() && widthValidator.validate() && heightValidator.validate()) {
            return true;
        }
        Common.info(this, Common.getStr("MiscQueue.EditTab.IncorrectParams"));
        return false;
    }
}
