/*
 * Edits a multiplier with one decimal place, stored as tenths in bits 8 to 14 of param 46. The
 * text field shows the stored number as "units.tenths". Each insert or remove in the field is
 * passed through the inherited listener to onValueChange, which rounds, clamps and writes the
 * value back. The bound validator is set to reject negative and zero input.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DingoMultiplicatorParamPanel extends ParamPanel {
    JTextField                  field;
    DoubleValueTextFieldValidator   fieldValidator;

    public DingoMultiplicatorParamPanel(DeviceConf xDeviceConf) {
        super(xDeviceConf);
        setBounds(0, 0, 550, 30);
        setLayout(null);

        JLabel label = new JLabel(Common.getStr("DeviceConfEditor.Param.DingoMultiplicator"));
        add(label);
        label.setBounds(5, 5, 350, 20);

        field = new TextFieldWithContextMenu();
        add(field);
        field.setBounds(355, 5, 50, 20);

        fieldValidator = new DoubleValueTextFieldValidator();
        fieldValidator.setCanBeNegative(false);
        fieldValidator.setCanBeZero(false);
        fieldValidator.bindTo(field);

        HelpButton helpButton = new HelpButton(Common.getStr("DeviceConfEditor.Param.DingoMultiplicatorHelp"));
        add(helpButton);
        helpButton.setBounds(410, 5, 20, 20);

        // Runs before the document listener is added, so the initial text is not written back. On
        // later calls through setData the setText edits do reach onValueChange.
        updateValueByData();


        // add document event listener
        field.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                onValueChangeListener.actionPerformed(null);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onValueChangeListener.actionPerformed(null);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    @Override
    public void updateValueByData() {
        // Seven bits can hold 0 to 127, but only 1 to 99 (0.1 to 9.9) are shown as stored. For
        // example, a stored 22 is shown as "2.2".
        int value = ((deviceConf.getParam(46) >> 8) & 0x7f);
        if (value < 1 || value > 99) {
            value = 22; // default when the stored value is out of range
        }
        field.setText(String.format("%d.%d", (value / 10), (value % 10)));
    }


    @Override
    public void onValueChange() {
        int value = 0;
        try {
            Double rawValue = Double.parseDouble(field.getText().trim());
            // Adding 0.5 rounds to the nearest tenth, e.g. "2.25" gives 22.5 + 0.5 = 23. Text that
            // does not parse falls back to 22.
            value  = (int) (rawValue * 10 + 0.5);
        } catch (Exception e) {
            value = 22;
        }

        // Clamping keeps the value within 1 to 99, so the shift below stays inside bits 8 to 14.
        if (value < 1) {
            value = 1;
        }
        if (value > 99) {
            value = 99;
        }
        int x = deviceConf.getParam(46);
        // The mask keeps bit 15 and the low byte and clears only the seven bits that hold the
        // multiplier.
        x     = x & 0b1000000011111111;
        x     = x | (value << 8);
        deviceConf.setParam(46, x);
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException {
    }

}
