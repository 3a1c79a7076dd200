/*
 * Shows orders in a table and lets the user add, delete, refresh and search them, and edit the
 * number, inventory number and comment of the selected order in a side panel. Selecting a row
 * copies its values into the edit fields, and typing in those fields marks the tab modified.
 * Changing the selection or adding an order first calls askToSaveModification, which either writes
 * the order through saveChanges or drops the edit. All handlers share the modified,
 * suppressChanges and currentNumber fields; suppressChanges keeps text set by code, and rows
 * reselected by code, from counting as user actions. Writes and deletions use a pooled SQL
 * connection that is released in a finally block.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class DepartmentTab extends MainWindowTab
{
   public static String ICON_NAME = "icon-control.png";
   /**
    * The text constants are looked up through Common.getStr once, when the class is initialised.
    */
   public static String ICON_TEXT = Common.getStr("Misc_Gals_Orders.DepartmentTab.IconText");
   public static String TOOLTIP_TEXT = Common.getStr("Misc_Gals_Orders.DepartmentTab.Title");
  
   private JButton addButton,delButton,refreshButton;
   private OrdersTableColumnModel columnModel;
   private OrdersTableDataModel dataModel;
   private JTable table;
   private RestrictedField searchField;
   private JButton searchButton;
   private JCheckBox isVisibleCompletedOrders;
   private JPanel editPanel;
   private JLabel numberLabel;
   private RestrictedField numberField;
   private NumberFieldValidator numberValidator;
   private JLabel invNumberLabel;
   private RestrictedField invNumberField;
   private InvNumberFieldValidator invNumberValidator;
   private JLabel commentLabel;
   private RestrictedArea commentArea;
   private JButton applyButton,cancelButton;
 
   /**
    * Set by any user edit in the three edit fields and cleared after a save, a discard or a
    * declined save; isTabDataModified reports it.
    */
   private boolean modified=false;
   /**
    * While true, onChangeOrder and onSelectionChange return at once, so text set from code and
    * rows reselected from code are not handled as user actions.
    */
   private boolean suppressChanges=false;
   
   /**
    * Number of the order shown in the edit panel, or -1 when no row is selected; saveChanges looks
    * the order up by this value, so it still holds the old number while a renumbering is saved.
    */
   private int currentNumber=-1;
   
   @Override
   public JPanel getTabPanel(){
      return this;
   }
   
   @Override
   public void onFocusGet(){
      // Rows are reloaded every time the tab gains focus, so changes made elsewhere show up.
      dataModel.setOrders();
   }
   
   @Override
   public void onFocusLost() {
   }
   
   @Override
   public boolean isTabDataModified(){
      return modified;
   }
   
   @Override
   public void discardChanges(){
   }
   
   public DepartmentTab(){
      super();
      this.setLayout(new BorderLayout());
      
      // The toolbar uses a null layout, so each 40 by 40 button gets explicit bounds along x.
      JPanel xTopPanel=new JPanel(null);
      xTopPanel.setPreferredSize(new Dimension(1000,50));
      add("North",xTopPanel);
      int y=5;
      addButton=new JButton(Common.createImageIcon("icon-common-add-doc.gif"));
      addButton.setBounds(10,y,40,40);
      addButton.setToolTipText(Common.getStr("Misc_Gals_Orders.DepartmentTab.AddButton.ToolTipText"));
      addButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onAddButtonClick();
         }
      });
      xTopPanel.add(addButton);
      
      delButton=new JButton(Common.createImageIcon("icon-common-del-doc.gif"));
      delButton.setBounds(55,y,40,40);
      delButton.setToolTipText(Common.getStr("Misc_Gals_Orders.DepartmentTab.DelButton.ToolTipText"));
      delButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onDelButtonClick();
         }
      });
      xTopPanel.add(delButton);
      
      refreshButton=new JButton(Common.createImageIcon("icon-common-refresh.gif"));
      refreshButton.setBounds(105,y,40,40);
      refreshButton.setToolTipText(Common.getStr("Misc_Gals_Orders.DepartmentTab.RefreshButton.ToolTipText"));
      refreshButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onRefreshButtonClick();
         }
      });
      xTopPanel.add(refreshButton);
      
      JPanel xTablePanel=new JPanel(new BorderLayout());
      add("Center",xTablePanel);
      
      JPanel xBottomPanel=new JPanel(null);
      xBottomPanel.setPreferredSize(new Dimension(800,50));
      xTablePanel.add("South",xBottomPanel);
   
      JPanel xSearchPanel=new JPanel(null);
      xSearchPanel.setBounds(0,0,230,50);
      xSearchPanel.setBorder(new TitledBorder(
         Common.getStr("Misc_Gals_Orders.DepartmentTab.SearchPanel.Title")));
      xBottomPanel.add(xSearchPanel);
      
      searchField=new RestrictedField(9);
      searchField.setBounds(10,20,100,20);
      // Pressing Enter in the field runs the same search as the button.
      searchField.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onSearchClick();
         }
      });
      xSearchPanel.add(searchField);
      
      searchButton=new JButton(Common.getStr(
         "Misc_Gals_Orders.DepartmentTab.SearchButton"));
      searchButton.setBounds(120,20,100,20);
      searchButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onSearchClick();
         }
      });
      xSearchPanel.add(searchButton);     
      
      isVisibleCompletedOrders=new JCheckBox(Common.getStr(
         "Misc_Gals_Orders.DepartmentTab.IsVisibleCompletedOrders"));
      isVisibleCompletedOrders.setBounds(240,20,300,20);
      isVisibleCompletedOrders.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onChangeStateIsVisibleCompletedorders();
         }
      });
      xBottomPanel.add(isVisibleCompletedOrders);     
      
      columnModel=new OrdersTableColumnModel();
      dataModel=new OrdersTableDataModel();
      table=new JTable(dataModel,columnModel);
      // Single selection ties the edit panel to exactly one row, which getSelectedRow returns
      // everywhere in this class.
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Every selection change, including ones made by code, goes through onSelectionChange.
      table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
         public void valueChanged(ListSelectionEvent e){
            onSelectionChange();
         }
      });
      dataModel.setOrders();
      JScrollPane xScrollPane=new JScrollPane(table);
      xTablePanel.add("Center",xScrollPane);
      
      JPanel xEditPanel=new JPanel(null);
      xEditPanel.setPreferredSize(new Dimension(300,600));
      add("East",xEditPanel);
      
      editPanel=new JPanel(null);
      editPanel.setBorder(new TitledBorder(
         Common.getStr("Misc_Gals_Orders.DepartmentTab.EditTitle")));
      xEditPanel.add(editPanel);
      
      y=15;
      numberLabel=new JLabel(Common.getStr(
         "Misc_Gals_Orders.DepartmentTab.NumberLabel"));
      numberLabel.setBounds(10,y,100,20);
      editPanel.add(numberLabel);
      
      numberField=new RestrictedField(9);
      numberField.setBounds(120,y,170,20);
      // Insertions and removals count as edits; changedUpdate only reports attribute changes, so
      // it is left empty.
      numberField.getDocument().addDocumentListener(new DocumentListener(){
         public void insertUpdate(DocumentEvent e){
            onChangeOrder();
         }
         public void removeUpdate(DocumentEvent e){
            onChangeOrder();
         }
         public void changedUpdate(DocumentEvent arg0) {
         }
      });
      editPanel.add(numberField);
      // The validator is kept as a field because onChangeOrder and askToSaveModification call its
      // no-argument validate.
      numberValidator=(new NumberFieldValidator());
      numberValidator.bindTo(numberField);
      
      y+=25;
      invNumberLabel=new JLabel(Common.getStr(
         "Misc_Gals_Orders.DepartmentTab.InvNumberLabel"));
      invNumberLabel.setBounds(10,y,100,20);
      editPanel.add(invNumberLabel);
      
      invNumberField=new RestrictedField(32);
      invNumberField.setBounds(120,y,170,20);
      invNumberField.getDocument().addDocumentListener(new DocumentListener(){
         public void insertUpdate(DocumentEvent e){
            onChangeOrder();
         }
         public void removeUpdate(DocumentEvent e){
            onChangeOrder();
         }
         public void changedUpdate(DocumentEvent arg0) {
         }
      });
      editPanel.add(invNumberField);
      invNumberValidator=(new InvNumberFieldValidator());
      invNumberValidator.bindTo(invNumberField);

      y+=25;
      commentLabel=new JLabel(Common.getStr(
         "Misc_Gals_Orders.DepartmentTab.CommentLabel"));
      commentLabel.setBounds(10,y,100,20);
      editPanel.add(commentLabel);
      
      y+=25;
      commentArea=new RestrictedArea(0,0,1023);
      commentArea.setBorder(new LineBorder(
         ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
      commentArea.setBounds(10,y,280,80);
      commentArea.getDocument().addDocumentListener(new DocumentListener(){
         public void insertUpdate(DocumentEvent e){
            onChangeOrder();
         }
         public void removeUpdate(DocumentEvent e){
            onChangeOrder();
         }
         public void changedUpdate(DocumentEvent arg0) {
         }
      });
      editPanel.add(commentArea);
      
      // y advances by 100 to clear the 80-pixel comment area before the buttons.
      y+=100;
      applyButton=new JButton(Common.getStr("Common.apply"));
      applyButton.setBounds(40,y,120,30);
      applyButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onApplyButtonClick();
         }
      });
      editPanel.add(applyButton);
   
      cancelButton=new JButton(Common.getStr("Common.discard"));
      cancelButton.setBounds(170,y,120,30);
      cancelButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            onCancelButtonClick();
         }
      });
      editPanel.add(cancelButton);
      
      editPanel.setBounds(0,0,300,250);
      
      // With no row selected yet, this hides the edit panel and disables the delete button at
      // startup.
      onSelectionChange();
   }
   
   /**
    * Accepts a non-negative integer, spaces trimmed, that no order uses or that belongs to the
    * selected row. With row 12 selected, "12" passes, "7" passes when no order 7 exists, and "-3"
    * or "abc" fail.
    */
   private class NumberFieldValidator extends AbstractTextFieldValidator{
      public boolean validate(String inValue){
         if (inValue.equals("")) return false;
         int i;
         try{
            i=Integer.parseInt(inValue.trim());
            if (i<0) return false;
            if (OrdersManager.get().getOrderByNumber(i)==null)
               return true;
            int iSelectedNumber=dataModel.getRow(table.getSelectedRow()).number;
            if (OrdersManager.get().getOrderByNumber(i).getNumber()
                  !=iSelectedNumber)
               return false;
            return true;
         }catch(NumberFormatException xE){
            return false;
         }
      }      
   }   
   
   /**
    * Rejects an empty value and any value containing a semicolon; anything else passes.
    */
   private class InvNumberFieldValidator extends AbstractTextFieldValidator{
      public boolean validate(String inValue){
         if (inValue.equals("")) return false;
         if (inValue.lastIndexOf(";")!=-1) return false;
         return true;
      }      
   }   
   
   private void onAddButtonClick(){
      // After this call modified stays true only when the user chose to save but the fields were
      // invalid, and in that case the dialog is not opened.
      askToSaveModification();
      if (modified) return;    
      AddOrderDialog d=new AddOrderDialog(MainWindow.get(),
         Common.getStr("Misc_Gals_Orders.DepartmentTab.AddDialog.Title"));
      // The new order is reselected by its number, because its row index is only known after the
      // reload.
      if (d.execute()){
         dataModel.setOrders();
         int iNewOrder=d.getNewOrder().getNumber();
         selectRowByNumber(iNewOrder);
      }   
   }
   
   private void onDelButtonClick(){
      if(Common.askConfirm(this,
            Common.getStr("Misc_Gals_Orders.DepartmentTab.SureToDelete"),
            Common.getStr("Misc_Gals_Orders.DepartmentTab.DeleteOrder"))){
         int iSelectedIdx=table.getSelectedRow();
         if (iSelectedIdx!=-1){
            // The order is found through OrdersManager by the number in the selected row; a
            // database exception is printed and the table is reloaded anyway.
            Order order=OrdersManager.get().getOrderByNumber(
               dataModel.getRow(iSelectedIdx).number);
            SqlConnection xSqlConnection=null;
            try{
               xSqlConnection=SqlPool.alloc();
               order.removeFromDb(xSqlConnection);
            }catch(Exception xE){
               xE.printStackTrace();
            }finally{
               SqlPool.release(xSqlConnection);
            }
            dataModel.setOrders();
         }
      }   
   }
   
   private void onRefreshButtonClick(){
      dataModel.fireTableDataChanged();
      dataModel.setOrders();
   } 
      
   private void onApplyButtonClick(){
      // The new number is read before saving because the row must be found again by the number it
      // carries after the reload; if parsing fails, it stays 0.
      int iNewNumber=0;
      try{
         iNewNumber=Integer.parseInt(numberField.getText());
      }catch (NumberFormatException xE){
         xE.printStackTrace(); 
      }
      if (!saveChanges()) return;
      dataModel.setOrders();
      selectRowByNumber(iNewNumber);
      modified=false;
   }
   
   /**
    * Linear scan that does nothing when no row matches. The scroll rectangle starts at row height
    * times index, so with rows 16 pixels high, index 10 scrolls to y 160.
    */
   private void selectRowByNumber(int iNumber){
      for (int i=0;i<dataModel.getRowCount();i++){
         if (iNumber==dataModel.getRow(i).number)
          {
            // A full data-change event makes JTable clear its selection, so it is fired before the
            // row is selected, not after.
            dataModel.fireTableDataChanged();
            table.setRowSelectionInterval(i,i);
            table.scrollRectToVisible(new Rectangle(
               columnModel.getColumnCount(),table.getRowHeight()*i,
               columnModel.getColumnCount(),table.getRowHeight()));
            break;
         }  
      }
   }
   
   /**
    * Copies the edit fields into the order found by currentNumber and updates it in the database.
    * It returns false without writing when the new number is taken, or when the number changes on
    * an order whose status is not CREATED. For example, with currentNumber 12, the field set to 15
    * and order 15 already present, the user gets the number error and nothing is written.
    */
   private boolean saveChanges(){
      int iOldNumber=currentNumber;
      int iNewNumber=0;
      try{
         iNewNumber=Integer.parseInt(numberField.getText());
         if (iNewNumber!=iOldNumber){
            // The manager is reloaded before the duplicate check so that orders saved since the
            // last load are counted.
            OrdersManager.get().reload();
            if (OrdersManager.get().getOrderByNumber(iNewNumber)!=null){
               Common.info(this,Common.getStr(
                  "Misc_Gals_Orders.DepartmentTab.ErrorNumber"));
               return false;
            }
         }   
      }catch (NumberFormatException xE){
         xE.printStackTrace(); 
      }
      Order order=OrdersManager.get().getOrderByNumber(iOldNumber);
      if (order.getStatus()!=Order.Status.CREATED && iNewNumber!=iOldNumber){
         Common.info(this,Common.getStr(
            "Misc_Gals_Orders.DepartmentTab.ErrorOrderAlreadyPerformed"));
         return false;
      }
      order.setNumber(iNewNumber);
      order.setInvNumber(invNumberField.getText());
      order.setComment(commentArea.getText());
      SqlConnection xSqlConnection=null;
      try{
         xSqlConnection=SqlPool.alloc();
         order.updateToSql(xSqlConnection);
      }catch(Exception xE){
         xE.printStackTrace();
          return false;
      }finally{
         SqlPool.release(xSqlConnection);
      }
      return true;
   }
   
   
   /**
    * Clearing modified first lets onSelectionChange reload the fields from the selected row
    * instead of asking to save, which also disables the cancel button.
    */
   private void onCancelButtonClick(){
      modified=false;
      onSelectionChange();
   }   
   
   private void onChangeStateIsVisibleCompletedorders(){
      // The model keeps the flag and setOrders rebuilds the rows with it.
      dataModel.setVisibleCompletedOrders(isVisibleCompletedOrders.isSelected());
      dataModel.setOrders();
   }
   
   private void onSearchClick(){
      int iRowIdx=table.getSelectedRow();
      String sSearchNumber=searchField.getText();
      // The search starts after the selected row, or from -1 when nothing valid is selected;
      // search returns the index it found or -1.
      iRowIdx=iRowIdx>=0 && iRowIdx<=dataModel.getRowCount()?iRowIdx:-1;
      int iFindedRowIdx=dataModel.search(iRowIdx,sSearchNumber);
      if (iFindedRowIdx==-1)
         Common.info(this,Common.getStr(
            "Misc_Gals_Orders.DepartmentTab.Search.NoResults"));
      else {
         // Firing the change clears the selection before the found row is selected, and both steps
         // run through onSelectionChange.
         dataModel.fireTableDataChanged();
         table.setRowSelectionInterval(iFindedRowIdx,iFindedRowIdx);
         table.scrollRectToVisible(new Rectangle(
            columnModel.getColumnCount(),table.getRowHeight()*iFindedRowIdx,
            columnModel.getColumnCount(),table.getRowHeight()));
      }      
   }
   
   private void onChangeOrder(){
      if (suppressChanges) return;
      modified=true;
      // Apply is enabled only while both fields validate; cancel is enabled by any edit.
      applyButton.setEnabled(numberValidator.validate() &&
                             invNumberValidator.validate());
      cancelButton.setEnabled(modified);
   }

   
   /**
    * Runs on every selection change: it offers to save a pending edit, then loads the newly
    * selected row into the edit panel and sets which controls are enabled from the row's status.
    */
   private void onSelectionChange(){
      // Selection events raised while moving back to the row being edited are ignored.
      if (suppressChanges) return;
      askToSaveModification();
      // The edit is still pending because its values were invalid, so the selection goes back to
      // the edited order, under suppressChanges, so that the move is not handled again.
      if (modified){
         suppressChanges=true;
         selectRowByNumber(currentNumber);
         suppressChanges=false;
         return;      
      }
      // currentNumber becomes -1 when nothing is selected, otherwise the selected row's order
      // number.
      currentNumber=table.getSelectedRow()==-1?table.getSelectedRow() 
                        :dataModel.getRow(table.getSelectedRow()).number;
      if (table.getSelectedRow()!=-1){
         OrdersTableDataModel.Row row=dataModel.getRow(table.getSelectedRow());

         Integer iNumber=row.number;
         // Suppression keeps these setText calls from marking the order modified.
         suppressChanges=true;
         numberField.setText(iNumber.toString());
         invNumberField.setText(row.invNumber);
         commentArea.setText(row.comment);
         suppressChanges=false;

         editPanel.setVisible(true);
         // modified is always false here, because the method returned earlier when it was true, so
         // apply starts out disabled.
         applyButton.setEnabled(numberValidator.validate() &&
                                invNumberValidator.validate() &&
                                modified);
 
         cancelButton.setEnabled(false);
         // Statuses are compared as strings with the enum's toString: delete is allowed unless
         // COMPLETED, the number is editable only while CREATED, and the other fields are editable
         // unless COMPLETED.
         delButton.setEnabled(!row.status.equals(Order.Status.COMPLETED.toString()));         
         numberField.setEditable(row.status.equals(Order.Status.CREATED.toString()));

         invNumberField.setEditable(!row.status.equals(Order.Status.COMPLETED.toString()));
         commentArea.setEditable(!row.status.equals(Order.Status.COMPLETED.toString()));
      }else {
         editPanel.setVisible(false);
         delButton.setEnabled(false);
      }
   }
   
   /**
    * With a pending edit and a selected row, it asks whether to save. Declining, or having no
    * selection, drops the edit. Accepting with invalid fields shows the first failing field's
    * error and leaves the edit pending.
    */
   private void askToSaveModification(){
      if (modified){
         if (table.getSelectedRowCount()!=0 &&
             Common.askConfirm(this,
                Common.getStr(
                   "Misc_Gals_Orders.DepartmentTab.SaveChanges"),
                Common.getStr(
                   "Misc_Gals_Orders.DepartmentTab.CurrentItemModified"))){
            if (!applyButton.isEnabled()){
               if (!numberValidator.validate())
                  Common.info(this,Common.getStr(
                     "Misc_Gals_Orders.DepartmentTab.ErrorNumber"));
               else if(!invNumberValidator.validate())
                  Common.info(this,Common.getStr(
                     "Misc_Gals_Orders.DepartmentTab.ErrorInvNumber"));
               return;
            }
            // The newly selected row's number is saved before the reload shifts rows; after a
            // successful save, that row becomes current.
            int iSelectionNumber=table.getSelectedRow()!=-1?
                      dataModel.getRow(table.getSelectedRow()).number:-1;
            if (saveChanges()){
               dataModel.setOrders();
               modified=false;
               currentNumber=iSelectionNumber;
               selectRowByNumber(currentNumber);
            }else{
               // On a failed save the edit is dropped and the previously edited order is
               // reselected.
               dataModel.setOrders();
               modified=false;
               selectRowByNumber(currentNumber);
            }
         }else modified=false;
      }       
   }   
}
