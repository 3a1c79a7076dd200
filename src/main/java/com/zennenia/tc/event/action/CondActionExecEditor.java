package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor for an EXEC action: where the command runs (server or client), the operator whose client
 * runs it (client only; operators are employees with the user flag) and the command line, which
 * may embed condition variables as %name%.
 */
public class CondActionExecEditor extends CondActionEditor<CondActionExec> {

    /**
     * Holds the ExecType shown in the editor; only CLIENT enables the operator controls below.
     */
    private JComboBox<CondActionExec.ExecType> whereCombo;
    private JTextField empTextField;
    private JButton empButton;
    private JTextField commandField;

    public CondActionExecEditor() {
        int y = 10;

        JLabel whereLabel = new JLabel(Common.getStr("ActionEditor.Exec.Where"));
        whereLabel.setBounds(0, y, 150, 20);
        add(whereLabel);
        whereCombo = new JComboBox<>(CondActionExec.ExecType.values());
        whereCombo.setBounds(150, y, 200, 20);
        add(whereCombo);

        y += 25;
        JLabel empLabel = new JLabel(Common.getStr("ActionEditor.Exec.User"));
        empLabel.setBounds(0, y, 150, 20);
        add(empLabel);
        empTextField = new JTextField();
        // Set only through the chooser button.
        empTextField.setEditable(false);
        empTextField.setBounds(150, y, 200, 20);
        add(empTextField);
        empButton = new JButton("...");
        empButton.setBounds(350, y, 50, 20);
        add(empButton);
        empButton.addActionListener(e -> empChoose());

        y += 25;
        JLabel commandLabel = new JLabel(Common.getStr("ActionEditor.Exec.Command"));
        commandLabel.setBounds(0, y, 150, 20);
        add(commandLabel);
        commandField = new TextFieldWithContextMenu();
        commandField.setBounds(150, y, 200, 20);
        add(commandField);
        JButton varButton = new JButton("...");
        varButton.setBounds(350, y, 50, 20);
        add(varButton);
        varButton.addActionListener(e -> onParamsVarClick());

        setSize(580, y + 25);

        // Listeners are attached after all controls are built. onDataChanged also returns while
        // data is null, so edits made before setData store nothing.
        whereCombo.addActionListener(e -> onDataChanged());
        commandField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { onDataChanged(); }
            @Override
            public void removeUpdate(DocumentEvent e) { onDataChanged(); }
            // changedUpdate reports only attribute changes, which never alter the command text, so
            // it stores nothing.
            @Override
            public void changedUpdate(DocumentEvent e) { }
        });
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // The listeners write back while the fields are filled; restrictEditor keeps the
        // half-filled form from overwriting data.
        restrictEditor = true;
        whereCombo.setSelectedItem(this.data.getExecType());
        // An id that does not resolve, or resolves to a row that is not an employee, shows an
        // empty field. The stored id itself is left unchanged.
        PersonalDataItem emp = Database.getPersonalDataHolder().getById(this.data.getEmpID());
        empTextField.setText(emp != null && emp.isEmp() ? emp.toString() : "");
        commandField.setText(this.data.getCommand());
        restrictEditor = false;
        // Runs after restrictEditor is cleared but writes no data. It only enables the operator
        // controls for the loaded ExecType.
        updateControlsState();
    }

    /**
     * Stores ExecType and command only. The operator id is written by empChoose, so switching to
     * SERVER keeps the stored operator while its controls are disabled.
     */
    private void onDataChanged() {
        if (data == null || restrictEditor) return;
        data.setExecType((CondActionExec.ExecType) whereCombo.getSelectedItem());
        data.setCommand(commandField.getText());
        updateControlsState();
        notifyListeners();
    }

    /**
     * The operator matters only for a command run on a client.
     */
    private void updateControlsState() {
        boolean onClient = whereCombo.getSelectedItem() == CondActionExec.ExecType.CLIENT;
        empTextField.setEnabled(onClient);
        empButton.setEnabled(onClient);
    }

    private void onParamsVarClick() {
        String varName = CondVarDialog.execute(MainWindow.get(), getCondVars());
        if (varName == null) return;
        // The insert goes through the document, so the document listener stores the new command
        // through onDataChanged. If it throws, the reference is appended at the end.
        int offset = commandField.getCaretPosition();
        try {
            commandField.getDocument().insertString(offset, "%" + varName + "%", null);
        } catch (Exception xE) {
            commandField.setText(commandField.getText() + "%" + varName + "%");
        }
    }

    private void empChoose() {
        if (data == null) return;
        PersonalSelectionFrame3 personalFrame = new PersonalSelectionFrame3(MainWindow.get());
        personalFrame.setSelectMult(false);
        // Only employees that may log in as operators can be chosen.
        personalFrame.setCustomFilter((xItem) -> (!xItem.isEmp()) || (xItem.userEnabled));
        personalFrame.setShowEmptyDeps(false);
        personalFrame.setAllowAuto(false);
        personalFrame.setAllowGuest(false);
        personalFrame.setAllowDeps(false);
        personalFrame.setAllowQr(false);
        if (personalFrame.execute()) {
            PersonalDataItem selectedEmp = Database.getPersonalDataHolder().getById(personalFrame.getSingleResult());
            // The filter lets non-employee rows through, so the result is checked again. Such a
            // row leaves data unchanged, as does cancelling the chooser.
            if (selectedEmp == null || !selectedEmp.isEmp()) return;
            // This path bypasses onDataChanged, so listeners are notified here directly. ExecType
            // is unchanged, so updateControlsState is not needed.
            data.setEmpID(selectedEmp.id);
            empTextField.setText(selectedEmp.toString());
            notifyListeners();
        }
    }
}
