/*
 * Dialog for adding or editing one request that covers a set of employees, a type, a number, begin
 * and end times and a description. The caller stores initial values with the setters, then calls
 * execute, which builds the edit panel from them and shows the dialog; execute returns true only
 * when OK passed every check. The getters read back from the panel, not from the stored fields, so
 * they need execute to have run first.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Диалог добавления/ редактирования заявки
 *
 */
public class AddOrEditOdItemDialog extends TCDialog {

  /**
   * Becomes true only in onOkClick after all checks pass; Cancel or closing the window leave it
   * false.
   */
  private boolean isOk = false;
  private ODItemEditPanel itemEditPanel;

  // Данные по заявке сотрудника
  private Set<Integer> empIds = null;
  /**
   * These stored values are only copied into the panel by initialize; later setter calls do not
   * change a dialog that is already open.
   */
  private String number = null;
  private ODType odType = null;
  private Date beginTime = null;
  private Date endTime = null;
  private String description = null;

  /**
   * Конструктор
   *
   * @param owner - родительское окно
   * @param title - заголовок диалога
   */
  public AddOrEditOdItemDialog(final JDialog owner, final String title) {
    super(owner, title);
  }

  public AddOrEditOdItemDialog(final JFrame owner, final String title) {
    super(owner, title);
  }

  /**
   * Missing values get defaults: an empty number and description, the current date passed through
   * Common.truncDate for both times, and the panel's own type when none was set.
   */
  private void initialize(final boolean visibleEmployeesField) {
    this.setLayout(null);

    this.itemEditPanel = new ODItemEditPanel(visibleEmployeesField);
    this.itemEditPanel.setLocation(0, 0);

    // The panel gets its own copy of the employee set.
    this.itemEditPanel.setEmpsId(this.empIds != null ? new HashSet<>(this.empIds) : null);
    this.itemEditPanel.setNumber(this.number != null ? this.number : "");
    if ( this.odType != null )
      this.itemEditPanel.setODType(this.odType);
    this.itemEditPanel.setBeginTime(
      this.beginTime != null ? this.beginTime : Common.truncDate(new Date())
    );
    this.itemEditPanel.setEndTime(
      this.endTime != null ? this.endTime : Common.truncDate(new Date())
    );
    this.itemEditPanel.setDesc(this.description != null ? this.description : "");

    this.add(this.itemEditPanel);

    final JButton okButton =
      new JButton(Common.getStr("AddOrEditODItemDialog.okButton"));
    // The buttons sit 10 pixels below the panel, and the dialog is 80 pixels taller than the
    // panel, so both follow the panel's height.
    okButton.setBounds(100, itemEditPanel.getHeight() + 10, 120, 30);
    okButton.requestFocus();
    okButton.addActionListener(e -> this.onOkClick());
    this.add(okButton);

    final JButton cancelButton =
      new JButton(Common.getStr("AddOrEditODItemDialog.cancelButton"));
    cancelButton.setBounds(230, this.itemEditPanel.getHeight() + 10, 120, 30);
    cancelButton.addActionListener(e -> this.onCancelClick());
    this.add(cancelButton);

    this.setSize(370, itemEditPanel.getHeight() + 80);

    center();
  }

  public boolean execute(final boolean visibleEmployeesField) {
    this.initialize(visibleEmployeesField);
    this.setVisible(true);

    return this.isOk;
  }

  private void onCancelClick() {
    this.dispose();
  }

  /**
   * Checks run in order and stop at the first failure: non-empty employees, type, begin time, end
   * time, then begin not after end; equal begin and end times pass.
   */
  private void onOkClick() {
    if (this.itemEditPanel.getEmpsId() == null || this.itemEditPanel.getEmpsId().isEmpty()) {
      Common.info(this, Common.getStr("ODItemEditPanel.EmptySet"));
      return;
    }

    if ( this.itemEditPanel.getODType() == null ) {
      Common.info(this, Common.getStr("ODItemEditPanel.EmptyType"));
      return;
    }

    if ( this.itemEditPanel.getBeginTime() == null ) {
      Common.info(this, Common.getStr("ODTab.ErrorIncorrectBeginTime"));
      return;
    }

    if ( this.itemEditPanel.getEndTime() == null ) {
      Common.info(this, Common.getStr("ODTab.ErrorIncorrectEndTime"));
      return;
    }

    if ( this.itemEditPanel.getBeginTime().after(this.itemEditPanel.getEndTime()) ) {
      Common.info(this, Common.getStr("ODTab.ErrorDate"));
      return;
    }

    this.isOk = true;
    this.dispose();
  }

  public void setEmpIds(final Set<Integer> empIds) {
    // A null argument is ignored and keeps any earlier set; otherwise a copy is stored.
    if (empIds != null) {
      this.empIds = new HashSet<Integer>(empIds);
    }
  }

  /**
   * Returns a copy; after a successful OK the panel's set is non-empty.
   */
  public Set<Integer> getEmpIds() {
    return new HashSet<Integer>(this.itemEditPanel.getEmpsId());
  }

  public void setNumber(final String number) {
    this.number = number;
  }

  public String getNumber() {
    return this.itemEditPanel.getNumber();
  }

  public void setODType(ODType odType) {
    this.odType = odType;
  }

  public ODType getODType() {
    return this.itemEditPanel.getODType();
  }

  public void setBeginTime(Date beginTime) {
    this.beginTime = beginTime;
  }

  public Date getBeginTime() {
    return this.itemEditPanel.getBeginTime();
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public Date getEndTime() {
    return this.itemEditPanel.getEndTime();
  }

  public void setDesc(final String desc) {
    this.description = desc;
  }

  public String getDesc() {
    return this.itemEditPanel.getDesc();
  }
}
