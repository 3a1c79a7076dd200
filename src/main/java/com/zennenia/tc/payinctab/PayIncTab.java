/*
 * Swing tab for adding amounts to an employee's accounts after the employee's card is read.
 * onTabCardRead resolves the card key to an employee id, shows that employee's details and photo,
 * and fills the table with one row for each of the employee's accounts. The operator types
 * increments into the table. onOkClick adds each positive increment to the account of the same
 * type. The field empId holds the selected employee, with -1 meaning none. It decides which top
 * panel is visible and whether the buttons are enabled, and OK, Cancel and gaining focus all reset
 * it to -1.
 */
package com.zennenia.tc.payinctab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.pay.PayOpType;
import com.zennenia.tc.personal.EmpTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class PayIncTab extends MainWindowTab {
 public static String ICON_NAME = "icon-tab-payinc-%EN_RU%.png";
 public static String ICON_TEXT = Common.getStr("PayIncTab.IconText");
 public static String TOOLTIP_TEXT = Common.getStr("PayIncTab.Title");

 JSplitPane topBottomSplitPane;
 JPanel topPanel;
 JSplitPane leftRightSplitPane;
 EmpTextPanel empTextPanel;
 PhotoPanel photoPanel;
 JLabel cardPromptLabel;

 JScrollPane scroll;
 IncTableColumnModel columnModel;
 IncTableDataModel dataModel;
 JTable table;

 JPanel bottomPanel;
 JPanel bottomRightPanel;
 JButton okButton;
 JButton cancelButton;

 /**
  * Stays -1 until a card resolves to a positive id, and every reset path sets it back to -1.
  */
 private int empId = -1;

 public PayIncTab() {
  initComponents();
 }
 
 private void initComponents() {
  setLayout(new BorderLayout());
  // This 28-point font is shared by the prompt label and both buttons.
  Font font = getFont().deriveFont(28.0f);
  //----- tabPanel:
  //          __________________________
  //          |      topPanel           |
  //          |                         |
  //          |_________________________|
  //          |                         |
  //          |    bottomPanel          |
  //          |                         |
  //          |_________________________|

  
  setLayout(new BorderLayout());
  
  topBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  topBottomSplitPane.setBorder(null);
  add(topBottomSplitPane, BorderLayout.CENTER);
  // The listener saves the divider position on every move, including the move made when a stored
  // location is applied at the end of this method.
  topBottomSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
   public void propertyChange(PropertyChangeEvent evt) {
    if(evt.getPropertyName().equals("dividerLocation")) {
     onTopBottomSplitMove();
    }
   }
  });
  
  bottomPanel = new JPanel();
  add(bottomPanel, BorderLayout.SOUTH);
  

  topPanel = new JPanel();
  topBottomSplitPane.setTopComponent(topPanel);
  
  columnModel = new IncTableColumnModel();
  dataModel = new IncTableDataModel();
  table = new JTable(dataModel, columnModel);
  scroll = new JScrollPane(table);  
  topBottomSplitPane.setBottomComponent(scroll);

  
  topPanel.setLayout(new BorderLayout());
  topPanel.setBorder(new TitledBorder(Common.getStr("PayIncTab.Emp.Title")));
  
  leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  leftRightSplitPane.setBorder(null);
  topPanel.add(leftRightSplitPane, BorderLayout.CENTER);
  // Hidden until an employee is shown; setDisplayedEmp switches its visibility against the card
  // prompt label.
  leftRightSplitPane.setVisible(false);
  leftRightSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
   public void propertyChange(PropertyChangeEvent evt) {
    if(evt.getPropertyName().equals("dividerLocation")) {
     onLeftRightSplitMove();
    }
   }
  });
  
  cardPromptLabel = new JLabel(Common.getStr("PayIncTab.Emp.CardPrompt"));
  topPanel.add(cardPromptLabel, BorderLayout.NORTH);
  cardPromptLabel.setFont(font);
  cardPromptLabel.setHorizontalAlignment(SwingConstants.CENTER);
  cardPromptLabel.setVisible(true);
  
  empTextPanel = new EmpTextPanel(false);
  empTextPanel.setTemplate(Common.getStr("PayIncTab.EmpInfoText"));
  empTextPanel.setSession("PayIncTab.EmpTextPanel");
  
  leftRightSplitPane.setLeftComponent(empTextPanel);
  
  photoPanel = new PhotoPanel();
  photoPanel.setPreferredSize(new Dimension(200, 200));
  leftRightSplitPane.setRightComponent(photoPanel);
  
  
  // ---- bottom panel ---
  bottomPanel.setPreferredSize(new Dimension(1000, 60));
  bottomPanel.setLayout(new BorderLayout());

  // bottom right panel
  bottomRightPanel = new JPanel();
  bottomRightPanel.setPreferredSize(new Dimension(435, 65));
  bottomPanel.add(bottomRightPanel, BorderLayout.EAST);
  // With a null layout the buttons are placed by setBounds: each is 200 wide with a 20 gap, so
  // Cancel spans 220 to 420 inside the 435-wide panel.
  bottomRightPanel.setLayout(null);
  // ok button
  okButton = new JButton(Common.getStr("Common.ok"));
  okButton.setFont(font);
  bottomRightPanel.add(okButton);
  okButton.setBounds(0, 15, 200, 35);
  okButton.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent xEvent) {
    onOkClick();
   }
  });
  // cancel button
  cancelButton = new JButton(Common.getStr("Common.cancel"));
  cancelButton.setFont(font);
  bottomRightPanel.add(cancelButton);
  cancelButton.setBounds(220, 15, 200, 35);
  cancelButton.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent xEvent) {
    onCancelClick();
   }
  });
  
  // empId is still -1 here, so both buttons start disabled.
  updateButtonsState();

  // Only a positive stored value is applied; zero or a negative value keeps the split pane's
  // default divider.
  int iValue = Session.getParamI("PayIncTab.vDividerLocation");
  if(iValue > 0) {
   topBottomSplitPane.setDividerLocation(iValue);
  }
  
  iValue = Session.getParamI("PayIncTab.hDividerLocation");
  if(iValue > 0) {
   leftRightSplitPane.setDividerLocation(iValue);
  }

 }

 ////////////////////////////////////////////////////////////////////////////
 public JPanel getTabPanel() {
  return this;
 }
 ///////////////////////////////////////////////////////////////////////////
 public void onFocusGet() {
  // Each time the tab gains focus, any shown employee and typed increments are dropped.
  empId = -1;
  setDisplayedEmp(-1);
  dataModel.clear();
  updateButtonsState();
 }
 
 public void onFocusLost() {
 }
 ////////////////////////////////////////////////////////////////////////////////////
 @Override
 public boolean isTabDataModified() {
  // Typed but unconfirmed increments are never reported as modified data.
  return false; 
 }
 @Override
 public void discardChanges() {
 }
 ///////////////////////////////////////////////////////////////////////////
 public void onTabCardRead(String sKey, String sUid) {
  // This local empId shadows the field, so the field is reached through this.empId below.
  int empId = EmpTools.getEmpIdByKey(sKey);

  if(empId <= 0) {// no such card, -1 is "unknown card"
   empId = -1;
  }
  // An id of zero or below counts as an unknown card: a message is shown and the current state is
  // left unchanged.
  if(empId <= 0) {
   Common.info(this, Common.getStr("PayIncTab.CardRead.CardNotFound"));
   return;
  }

  // Reading the same card again keeps the table as it is, so typed increments are not lost.
  if(this.empId == empId) {
   // nothing to do - already in the right state
   return;
  }
  
  this.empId = empId;
  setDisplayedEmp(empId);
  updateButtonsState();
  this.dataModel.clear();

  if(this.empId != -1) {
   AccountSet as = new AccountSet();
   as.loadForEmp(this.empId);
   // Account type names are refreshed from the database before each row looks up its type name.
   Database.get().getAccTypesDataHolder().updateFromDb();
   for(int i = 0; i < as.getCount(); i++) {
    Account account = as.getItem(i);
    IncTableDataModel.Row r = new IncTableDataModel.Row();
    r.accTypeId = account.getTypeId();
    r.accTypeName = Database.get().getAccTypesDataHolder().getNameById(account.getTypeId());
    r.value = account.getValue();
    dataModel.addRow(r);
   }
   
  }
 }

 ///////////////////////////////////////////////////////////////////////////
 private void onLeftRightSplitMove() {
  int iValue = leftRightSplitPane.getDividerLocation();
  // This stores the position under the key that initComponents reads, so the split is restored the
  // next time the tab is built.
  Session.setParam("PayIncTab.hDividerLocation", iValue);
 }
 ///////////////////////////////////////////////////////////////////////////
 private void onTopBottomSplitMove() {
  int iValue = topBottomSplitPane.getDividerLocation();
  Session.setParam("PayIncTab.vDividerLocation", iValue);
 }

 ///////////////////////////////////////////////////////////////////////////
 private  void onOkClick() {
  // Commits an edit in progress so the value still in the cell editor reaches the model before the
  // rows are read; otherwise the last typed cell would be ignored.
  if(table.getCellEditor() != null) {
   table.getCellEditor().stopCellEditing(); // accept user input from the editor
  }
  
  if(empId == -1) {
   return;
  }
  // load the employee's accounts
  AccountSet as = new AccountSet();
  // Accounts are reloaded here, so each increment is added to the value stored now rather than the
  // one shown at card read. For example, shown 100, changed elsewhere to 120, increment 30 gives
  // 150.
  as.loadForEmp(empId);
  for(int i = 0; i < dataModel.getRowCount(); i++) {
   IncTableDataModel.Row r = dataModel.getRow(i);
   // Only strictly positive increments are applied; rows with zero or negative values are skipped.
   if(!(r.incValue > 0)) {
    continue;
   }
   // A row whose account type is not found among the reloaded accounts is skipped.
   Account account = as.findByType(r.accTypeId);
   if(account == null) {
    continue;
   }
   
   // now change the account value
   try {
    // A failure on one account is logged and reported, and the loop continues with the remaining
    // rows; updates already made stay applied.
    account.setValue(account.getValue() + r.incValue, PayOpType.MANUAL_SET);
   }
   catch(Exception e) {
    Common.logException(e);
    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
   }
  }

  // After the loop the tab returns to waiting for a card, whether or not any update failed.
  empId = -1;
  setDisplayedEmp(-1);
  dataModel.clear();
  updateButtonsState();
 }
 ///////////////////////////////////////////////////////////////////////////
 private  void onCancelClick() {
  // Cancel discards the typed increments without touching any account.
  empId = -1;
  setDisplayedEmp(-1);
  dataModel.clear();
  updateButtonsState();
 }
 ///////////////////////////////////////////////////////////////////////////
 private void setDisplayedEmp(int empId) {
  // An id of -1 brings back the card prompt; any other id loads that employee's text info and
  // photo.
  if(empId == -1) {
   cardPromptLabel.setVisible(true);
   leftRightSplitPane.setVisible(false);
   return;
  }

  // display the employee
  BasicEmpInfo basicEmpInfo = new BasicEmpInfo();
  basicEmpInfo.setEmp(empId);
  empTextPanel.setValue(basicEmpInfo);
  // The photo is requested for the current date and time.
  photoPanel.setEmp(empId, new Date());
  
  cardPromptLabel.setVisible(false);
  leftRightSplitPane.setVisible(true);
  
 }
 ///////////////////////////////////////////////////////////////////////////
 private void updateButtonsState() {
  // Both buttons follow the same rule: they are enabled only while an employee is selected.
  boolean hasEmp = (empId != -1);
  
  // update ok button
  okButton.setEnabled(hasEmp);
  
  // update cancel button
  cancelButton.setEnabled(hasEmp);
 }
}
