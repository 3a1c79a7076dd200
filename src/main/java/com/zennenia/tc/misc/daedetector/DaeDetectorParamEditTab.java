/*
 * Settings tab that edits four global parameters: the detector's IP, its port and two access point
 * ids. cfgToPanel copies the stored values into text fields, and panelToCfg writes them back. A
 * shared document listener calls notifyChangeListeners on every insert and removal, so the
 * enclosing editor sees edits. Rows are placed with absolute bounds, 25 pixels apart.
 */
package com.zennenia.tc.misc.daedetector;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.ApIdTextFieldValidator;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DaeDetectorParamEditTab extends ParamEditTab {
    /**
     * The title string is looked up once, when the class is initialized.
     */
    public static String NAME = Common.getStr("Misc.DaeDetector.ParamTab.Title");

    public DaeDetectorParamEditTab() {
        setLayout(null);

        DocumentListener xDL = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            // Attribute-only changes leave the text as it is, so they send no notification.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };

        // Labels start at x=10 and are 300 wide, so fields start at x=310. Each row moves down 25
        // pixels from y=10.
        int labelWidth = 300;
        int fieldWidth = 100;
        int y = 10;

        JLabel xIpLabel = new JLabel(Common.getStr("Misc.DaeDetector.ParamTab.Ip"));
        xIpLabel.setBounds(10, y, labelWidth, 20);
        add(xIpLabel);
        ipField = new IpV4TextField();
        ipField.setBounds(labelWidth + 10, y, fieldWidth, 20);
        add(ipField);
        ipField.getDocument().addDocumentListener(xDL);

        JLabel xPortLabel = new JLabel(Common.getStr("Misc.DaeDetector.ParamTab.Port"));
        y += 25;
        xPortLabel.setBounds(10, y, labelWidth, 20);
        add(xPortLabel);
        portField = NumberTextField.getPortTextField();
        portField.setBounds(labelWidth + 10, y, fieldWidth, 20);
        add(portField);
        portField.getDocument().addDocumentListener(xDL);

        JLabel ap1Label = new JLabel(Common.getStr("Misc.DaeDetector.ParamTab.AccessPoint1"));
        y += 25;
        ap1Label.setBounds(10, y, labelWidth, 20);
        add(ap1Label);
        ap1Field = new TextFieldWithContextMenu();
        ap1Field.setBounds(labelWidth + 10, y, fieldWidth, 20);
        add(ap1Field);
        ap1Field.getDocument().addDocumentListener(xDL);
        // Each access point field gets its own validator instance, bound right after the field is
        // created.
        ap1Validator = new ApIdTextFieldValidator();
        ap1Validator.bindTo(ap1Field);

        JLabel ap2Label = new JLabel(Common.getStr("Misc.DaeDetector.ParamTab.AccessPoint2"));
        y += 25;
        ap2Label.setBounds(10, y, labelWidth, 20);
        add(ap2Label);
        ap2Field = new TextFieldWithContextMenu();
        ap2Field.setBounds(labelWidth + 10, y, fieldWidth, 20);
        add(ap2Field);
        ap2Field.getDocument().addDocumentListener(xDL);
        ap2Validator = new ApIdTextFieldValidator();
        ap2Validator.bindTo(ap2Field);
    }

    @Override
    public void panelToCfg() {
        // The fields are written in order, and Integer.parseInt throws NumberFormatException on
        // empty or non-numeric text. A bad port, for example, stops the method after the IP has
        // already been stored.
        Globals.get().setString("DAEDETECTOR_IP", ipField.getText());
        Globals.get().setInt("DAEDETECTOR_PORT", Integer.parseInt(portField.getText()));
        Globals.get().setInt("DAEDETECTOR_AP1_ID", Integer.parseInt(ap1Field.getText()));
        Globals.get().setInt("DAEDETECTOR_AP2_ID", Integer.parseInt(ap2Field.getText()));
    }

    @Override
    public void cfgToPanel() {
        ipField.setText(Globals.get().getString("DAEDETECTOR_IP"));
        // Integers are shown as decimal text, and the IP string is copied unchanged.
        portField.setText(Integer.toString(Globals.get().getInt("DAEDETECTOR_PORT")));
        ap1Field.setText(Integer.toString(Globals.get().getInt("DAEDETECTOR_AP1_ID")));
        ap2Field.setText(Integer.toString(Globals.get().getInt("DAEDETECTOR_AP2_ID")));
    }

    @Override
    public boolean validateData() {
        // Accepts any field contents.
        return true;
    }

    private IpV4TextField ipField;
    private NumberTextField portField;
    private JTextField ap1Field;
    private JTextField ap2Field;

    private ApIdTextFieldValidator ap1Validator;
    private ApIdTextFieldValidator ap2Validator;
}
