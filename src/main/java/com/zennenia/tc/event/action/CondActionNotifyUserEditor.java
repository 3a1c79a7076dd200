/*
 * Swing panel for editing a CondActionNotifyUser action. It picks one employee and edits a
 * notification text, and writes both back into the bound action. setData shows the stored employee
 * in a read-only field and caches its id. The text goes into an editable field. Every edit of the
 * text field runs onDataChanged, and so does a new pick in the employee chooser. onDataChanged
 * copies the cached empID and the text into data and calls notifyListeners. The second "..."
 * button inserts a variable placeholder at the caret.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CondActionNotifyUserEditor extends CondActionEditor<CondActionNotifyUser> {

  private JLabel empTitleLabel;
  private JTextField empTextField;
  /**
   * Cached employee id, where 0 means no employee is chosen. onDataChanged writes it into data
   * only when it is above 0, so an id that setData could not resolve leaves data's stored id
   * unchanged.
   */
  private int empID = 0;
  private JButton empButton;
  private JLabel commandLabel;
  private JTextField commandField;
  private JButton commandButton;

  public CondActionNotifyUserEditor() {
    // Each row moves x right by each component's width, and y moves down 25 per row; 150+200+50
    // puts every row's end at x=400.
    int x = 0, y = 10;

    empTitleLabel = new JLabel(Common.getStr("ActionEditor.NotifyUser.User"));
    add(empTitleLabel);
    empTitleLabel.setBounds(x, y, 150, 20);

    x += empTitleLabel.getWidth();
    empTextField = new JTextField();
    empTextField.setEditable(false);
    add(empTextField);
    empTextField.setBounds(x, y, 200, 20);

    x += empTextField.getWidth();
    empButton = new JButton("...");
    add(empButton);
    empButton.setBounds(x, y, 50, 20);
    empButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        empChoose();
      }
    });

    x = 0;
    y += 25;
    commandLabel = new JLabel(Common.getStr("ActionEditor.NotifyUser.Text"));
    commandLabel.setBounds(x, y, 150, 20);
    add(commandLabel);

    x += commandLabel.getWidth();
    commandField = new TextFieldWithContextMenu();
    commandField.setBounds(x, y, 200, 20);
    add(commandField);
    commandField.getDocument().addDocumentListener(documentListener);

    x += commandField.getWidth();
    commandButton = new JButton("...");
    commandButton.setBounds(x, y, 50, 20);
    add(commandButton);
    commandButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onParamsVarClick();
      }
    });

    // Height comes from the last row: y=35, plus a button height of 20, plus 5, gives 60.
    setSize(580, y + commandButton.getHeight() + 5);
  }

  @Override
  public void setData(Object data) {
    // this.data is read right after this call, so the base class must bind it first.
    super.setData(data);
    // emp
    PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(this.data.getEmpID());
    // Only an existing employee who is not fired is shown and cached; otherwise the field and
    // empID keep their previous contents.
    if (xPDI != null && xPDI.isEmp() && !xPDI.isFired()) {
      empTextField.setText(xPDI.toString());
      empID = this.data.getEmpID();
    }
    // setText fires the document listener, so onDataChanged runs here too: it writes the command
    // and, if set, empID back into data and notifies listeners.
    commandField.setText(this.data.getCommand());
  }

  private DocumentListener documentListener = new DocumentListener() {
    @Override
    public void insertUpdate(DocumentEvent e) {
      onDataChanged();
    }
    @Override
    public void removeUpdate(DocumentEvent e) {
      onDataChanged();
    }
    // Plain text edits arrive through insert and remove only; changedUpdate reports attribute
    // changes, so it is left empty.
    @Override
    public void changedUpdate(DocumentEvent e) { }
  };

  private void onDataChanged() {
    // Document events can arrive before setData has bound an action.
    if (data == null) return;

    if (empID > 0) data.setEmpID(empID);
    data.setCommand(commandField.getText());

    notifyListeners();
  }

  private void onParamsVarClick() {
      String varName = CondVarDialog.execute(MainWindow.get(), getCondVars());
      // A null result means the dialog was closed without a choice.
      if (varName == null) return;
      int offset = commandField.getCaretPosition();
      try {
          // The chosen name is wrapped in percent signs: a variable named X becomes %X% at the
          // caret.
          commandField.getDocument().insertString(offset, "%" + varName + "%", null);
      } catch (Exception xE) {
          // If the caret insert fails, the placeholder is appended to the end of the text instead.
          commandField.setText(commandField.getText() + "%" + varName + "%");
      }
  }

  private void empChoose() {
    PersonalSelectionFrame3 personalFrame = new PersonalSelectionFrame3(MainWindow.get());
    personalFrame.setSelectMult(false);
    // Every item that is not an employee passes the filter; an employee passes only if userEnabled
    // is set.
    personalFrame.setCustomFilter((xItem)-> (!xItem.isEmp()) || (xItem.userEnabled));
    personalFrame.setShowEmptyDeps(false);
    personalFrame.setAllowAuto(false);
    personalFrame.setAllowGuest(false);
    personalFrame.setAllowDeps(false);
    personalFrame.setAllowQr(false);
    if (personalFrame.execute()) {
        int selectedEmpId = personalFrame.getSingleResult();
        PersonalDataItem selectedEmp = Database.getPersonalDataHolder().getById(selectedEmpId);
        if (selectedEmp == null) return;
        // Picking the same employee again is a no-op; otherwise empID is updated before onDataChanged
        // so the new id is written into data.
        if (selectedEmp.isEmp() && selectedEmp.name != null && selectedEmp.id != empID) {
            empID = selectedEmp.id;
            // empTextField has no document listener, so setting its text after onDataChanged
            // triggers nothing more.
            onDataChanged();
            empTextField.setText(selectedEmp.name);
        }
    }
  }

}
