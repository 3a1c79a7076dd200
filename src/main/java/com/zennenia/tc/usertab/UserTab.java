/*
 * Swing tab for managing application user accounts: a list of users loaded from the database sits
 * beside an editor for the selected user's restrictions and permission flags. A selection change
 * first offers to save pending edits and then loads a fresh User by id. dbToPanel copies that user
 * into the controls and into working fields (employee id, AP mask, id sets). Control listeners and
 * chooser dialogs change only those working copies and set m_bModified through onDataChanged.
 * Apply runs panelToDb, which writes everything back to the User and commits. updateControlsState
 * derives every enabled and visible state from the selection, m_bModified and the checkbox states.
 */
package com.zennenia.tc.usertab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.RestrictedPasswordField;
import com.zennenia.tc.SphinxSplashScreen;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoring.view.MonitoringViewSelDialog;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.monitoringV3.dialogs.MonitoringV3ViewSelDialog;
import com.zennenia.tc.monitoringtabV2.MonitoringTabV2;
import com.zennenia.tc.personal.DepsOnlyPersonalFilter;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.plan.floorui.PlanFloorsChooserFrame;
import com.zennenia.tc.reports.fw2.ReportTypes;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.SpnxOptionsChooserDialog;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.ChangePassFrameV2;
import com.zennenia.tc.users.User;
import com.zennenia.tc.users.UsersList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//-----------------------------------------------------------
// UserTab
// Tab for editing user attributes
//-----------------------------------------------------------
public class UserTab extends MainWindowTab 
{
   /**
    * Builds three regions: a top toolbar, the user list on the left, and an edit panel on the
    * right. The edit panel holds fixed-position restriction rows, a scrollable column of flag
    * checkboxes and an Apply/Discard bar. The final updateControlsState hides the edit panel
    * because the list starts with no selection.
    */
   public UserTab()
   {
      //Create a Swing JPanel layout
      setLayout(new BorderLayout());
      
      //
      //Top layer with buttons
      //
      m_xTopPanel=new JPanel();
      m_xTopPanel.setPreferredSize(new Dimension(1000, 50));
      // With a null layout, each child is placed only by its setBounds call. The preferred height
      // of 50 is what BorderLayout.NORTH uses as the toolbar height.
      m_xTopPanel.setLayout(null);
      add(m_xTopPanel, BorderLayout.NORTH);

      //"Add" button
      m_xAddButton=new JButton(Common.createImageIcon("icon-common-add-doc.gif"));
      m_xTopPanel.add(m_xAddButton);
      m_xAddButton.setBounds(10, 5, 40, 40);
      m_xAddButton.setToolTipText(Common.getStr("UserTab2.addItem"));
      m_xAddButton.setFocusPainted(false);
      m_xAddButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent xEvent) {onAddClick();}});

      //"Delete" button
      m_xDelButton=new JButton(Common.createImageIcon("icon-common-del-doc.gif"));
      m_xTopPanel.add(m_xDelButton);
      m_xDelButton.setBounds(60, 5, 40, 40);
      m_xDelButton.setToolTipText(Common.getStr("UserTab2.delItem"));
      m_xDelButton.setFocusPainted(false);
      m_xDelButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent xEvent) {onDelClick();}});

      //"Refresh" button
      JButton m_xRefreshButton=new JButton(Common.createImageIcon("icon-common-refresh.gif"));
      m_xTopPanel.add(m_xRefreshButton);
      m_xRefreshButton.setBounds(160, 5, 40, 40);
      m_xRefreshButton.setToolTipText(Common.getStr("Common.Refresh"));
      m_xRefreshButton.setFocusPainted(false);
      m_xRefreshButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent xEvent) {onRefreshClick();}});
      
      //
      //Left list box
      //
      m_xLeftPanel=new JPanel();
      m_xLeftPanel.setLayout(new BorderLayout());
      m_xLeftPanel.setPreferredSize(new Dimension(310, 1000));
      add(m_xLeftPanel,BorderLayout.WEST);

      // UsersList holds the data and UserListModel only adapts it, so every updateFromDb below is
      // followed by fireGlobalUpdate to let the JList repaint.
      m_xUsersList=new UsersList();
      m_xListModel=new UserListModel(m_xUsersList);
      m_xList=new JList<UsersList.Item>(m_xListModel);
      m_xList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      m_xLeftPanel.add(new JScrollPane(m_xList), BorderLayout.CENTER);
      
      // Intermediate adjusting events are skipped, so onSelectionChange runs once per finished
      // selection. This matters because it may prompt to save and then reload the user from the
      // database.
      m_xList.addListSelectionListener(new ListSelectionListener(){
         public void valueChanged(ListSelectionEvent e)
         {if (!e.getValueIsAdjusting()) onSelectionChange();}});

      //
      //Right panel with all the item properties
      //It includes:
      // - Topmost panel
      // - Center scroll, inside which: +Item center panel with a number of checkboxes
      // - Bottom panel
      //
      m_xRightPanel=new JPanel();
      m_xRightPanel.setLayout(new BorderLayout());
      add(m_xRightPanel,BorderLayout.CENTER);
      
      m_xItemEditPanel=new JPanel();
      m_xItemEditPanel.setBorder(new TitledBorder(Common.getStr("UserTab2.itemPanel.Title")));
      m_xItemEditPanel.setLayout(new BorderLayout());
      m_xRightPanel.add(m_xItemEditPanel);
      
      m_xItemTopPanel=new JPanel();
      m_xItemEditPanel.add(m_xItemTopPanel,BorderLayout.NORTH);
      
      m_xItemCenterPanel=new JPanel();
      m_xItemCenterScroll=new JScrollPane(m_xItemCenterPanel);      
      // The scrollbar's unit increment is raised to 16 pixels so each wheel or arrow step moves a
      // visible amount; flag rows are 25 pixels apart.
      int PixelsPerIncr=16;
      m_xItemCenterScroll.getVerticalScrollBar().setUnitIncrement(PixelsPerIncr);
      m_xItemEditPanel.add(m_xItemCenterScroll,BorderLayout.CENTER);
      
      m_xItemBottomPanel=new JPanel();
      m_xItemBottomPanel.setPreferredSize(new Dimension(1000,50));
      m_xItemEditPanel.add(m_xItemBottomPanel,BorderLayout.SOUTH);
          
      //
      //Top panel with login, password and restrictions
      //
      m_xItemTopPanel.setLayout(null);
      
      // y is the running top of the next row; each row adds 25 (20 high plus a 5-pixel gap). For
      // example, login sits at 0, AP restriction at 25, employee at 50, departments at 75 and exit
      // password at 100.
      int y=0;
      
      //Login label
      m_xLoginLabel=new JLabel(Common.getStr("UserTab.login"));
      m_xItemTopPanel.add(m_xLoginLabel);
      m_xLoginLabel.setBounds(8, y, 50, 20);
      
      //Login (not changeable)
      m_xLoginField=new RestrictedField(100);
      // Login is display-only here; dbToPanel fills it, and a login is fixed when onAddClick
      // creates the user.
      m_xLoginField.setEnabled(false);
      m_xItemTopPanel.add(m_xLoginField);
      m_xLoginField.setBounds(60, y, 175, 20);
      
      //Password label
      m_xPassLabel=new JLabel(Common.getStr("UserTab.pass"));
      m_xItemTopPanel.add(m_xPassLabel);
      m_xPassLabel.setBounds(330, y, 70, 20);
      
      //Password unchangeable text field
      m_xPassField=new JLabel("********");
      m_xPassField.setBorder(new LineBorder(Color.BLACK));
      m_xItemTopPanel.add(m_xPassField);
      m_xPassField.setBounds(400, y, 80, 20);
      
      //New Password button
      m_xChangePassButton=new JButton(Common.getStr("UserTab.change"));
      m_xItemTopPanel.add(m_xChangePassButton);
      m_xChangePassButton.setBounds(490, y, 100, 20);
      m_xChangePassButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent xEvent) {onChangePassClick();}});
      
      y+=25;

      // AP restriction
      m_xApRestrictionCheck=new JCheckBox(Common.getStr("UserTab.apRestriction"));
      m_xItemTopPanel.add(m_xApRestrictionCheck);
      m_xApRestrictionCheck.setBounds(8, y, 370, 20);
      // Like the other restriction checkboxes, this only marks the data modified.
      // updateControlsState then enables or disables the matching field and "..." button from the
      // new check state.
      m_xApRestrictionCheck.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {onDataChanged();}
      });
      
      m_xApRestrictionField=new JLabel();
      m_xItemTopPanel.add(m_xApRestrictionField);
      m_xApRestrictionField.setBounds(380, y, 160, 20);
      m_xApRestrictionField.setBorder(new LineBorder(Color.BLACK));
      
      m_xAccessableApButton=new JButton("...");
      m_xAccessableApButton.setToolTipText(Common.getStr("UserTab.chaAp"));
      m_xAccessableApButton.setBounds(540, y, 50, 20);
      m_xAccessableApButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {onAccessableApButtonClick();}});
      m_xItemTopPanel.add(m_xAccessableApButton);
      
      y+=25;
      
      // Employee attached to user
      m_xChaEmpCheckBox=new JCheckBox(Common.getStr("UserTab.empAttToUser"));
      m_xItemTopPanel.add(m_xChaEmpCheckBox);
      m_xChaEmpCheckBox.setBounds(8, y, 370, 20);
      m_xChaEmpCheckBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) {onDataChanged();}
      });
      
      //Label and button to show and choose the employee
      m_xChaEmpField=new JLabel();
      m_xItemTopPanel.add(m_xChaEmpField);
      m_xChaEmpField.setBounds(380, y, 160, 20);
      m_xChaEmpField.setBorder(new LineBorder(Color.BLACK));
      
      m_xChaEmpButton=new JButton("...");
      m_xChaEmpButton.setToolTipText(Common.getStr("UserTab.chaEmp"));
      m_xChaEmpButton.setBounds(540, y, 50, 20);
      m_xChaEmpButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e){onChaEmpButtonClick();}
      });
      m_xItemTopPanel.add(m_xChaEmpButton);
      
      y+=25;
      
      // Departments restriction
      m_xDepsRestrictionCheck=new JCheckBox(Common.getStr("UserTab.depRestriction"));
      m_xDepsRestrictionCheck.setBounds(8, y, 280, 20);
      m_xDepsRestrictionCheck.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) {onDataChanged();}
      });
      m_xItemTopPanel.add(m_xDepsRestrictionCheck);

      m_xAccessableDepsButton=new JButton(Common.getStr("UserTab.setAccessableDeps"));
      m_xAccessableDepsButton.setBounds(380, y, 210, 20);
      m_xItemTopPanel.add(m_xAccessableDepsButton);
      m_xAccessableDepsButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent xEvent) {onChaAccessableDepsClick();}});

      y+=25;

      // Ask for password before exit
      m_xAskPasswordForExitCheck=new JCheckBox(Common.getStr("UserTab.AskPasswordForExitCheck"));
      m_xAskPasswordForExitCheck.setBounds(8, y, 280, 20);
      m_xAskPasswordForExitCheck.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The field follows the checkbox at once, and onDataChanged then recomputes the same
            // state in updateControlsState.
            m_xAskPasswordForExitField.setEnabled(m_xAskPasswordForExitCheck.isSelected());
            onDataChanged();
         }
      });
      m_xItemTopPanel.add(m_xAskPasswordForExitCheck);

      m_xAskPasswordForExitField=new RestrictedPasswordField(32);
      m_xAskPasswordForExitField.setBounds(380, y, 210, 20);
      m_xAskPasswordForExitField.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) {onDataChanged();}
      });
      m_xItemTopPanel.add(m_xAskPasswordForExitField);
      
      y+=25;

      // Monitoring rows appear when module 10 or 19 is active. The controls are created in every
      // case because updateControlsState, dbToPanel and panelToDb use them without checking
      // modules. y advances only when the row is added, so later rows leave no gap.
      boolean showMonView = ModuleManager.get().isModuleActivated(10)
              || ModuleManager.get().isModuleActivated(19);
      // Monitoring view rules list
      m_xMonViewAccessRulesLabel= new JLabel(Common.getStr("MonViewAccessRules.Label"));
      m_xMonViewAccessRulesLabel.setBounds(8, y, 270, 20);
      if (showMonView)
         m_xItemTopPanel.add(m_xMonViewAccessRulesLabel);

      // The first item added becomes the selected one, so getSelectedItem never returns null.
      // updateControlsState relies on this when it casts the item and calls isRestricted.
      m_xMonViewAccessRulesComboBox = new JComboBox<>();
      m_xMonViewAccessRulesComboBox.addItem(User.MonViewAccessRules.FULL_ACCESS);
      m_xMonViewAccessRulesComboBox.addItem(User.MonViewAccessRules.RO_ACCESS);
      m_xMonViewAccessRulesComboBox.addItem(User.MonViewAccessRules.RESTRICTED_ACCESS);
      m_xMonViewAccessRulesComboBox.setBounds(280, y, 160, 20);
      if (showMonView)
         m_xItemTopPanel.add(m_xMonViewAccessRulesComboBox);

      m_xMonViewAccessRulesComboBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e){onDataChanged();}
      });

      //Monitoring views selection
      m_xMonViewSelButton=new JButton(Common.getStr("UserTab.setMonViews"));
      m_xMonViewSelButton.setBounds(450, y, 140, 20);
      if (showMonView)
      {
         m_xItemTopPanel.add(m_xMonViewSelButton);
      }
      m_xMonViewSelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent xEvent){onChaMonViewClick();}
      });
      
      if (showMonView)
         y+=25;

      // Floor access
      m_xPlanFloorsCheck=new JCheckBox(Common.getStr("UserTab.planFloorsRestriction"));
      m_xPlanFloorsLabel=new JLabel();
      m_xPlanFloorsButton=new JButton("...");
      
      if (ModuleManager.get().isModuleActivated(10))
      {
         m_xItemTopPanel.add(m_xPlanFloorsCheck);
         m_xPlanFloorsCheck.setBounds(8, y, 370, 20);
         m_xPlanFloorsCheck.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e) {onDataChanged();}
         });

         m_xItemTopPanel.add(m_xPlanFloorsLabel);
         m_xPlanFloorsLabel.setBounds(380, y, 160, 20);
         m_xPlanFloorsLabel.setBorder(new LineBorder(Color.BLACK));

         m_xPlanFloorsButton.setToolTipText(Common.getStr("UserTab.selectPlanFloors"));
         m_xPlanFloorsButton.setBounds(540, y, 50, 20);
         m_xPlanFloorsButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){onAccessibleFloorsButtonClick();}});
         m_xItemTopPanel.add(m_xPlanFloorsButton);

         y+=25;
      }
      
      // Reports access
      m_xReportsCheck=new JCheckBox(Common.getStr("UserTab.reportsRestriction"));
      m_xReportsLabel=new JLabel();
      m_xReportsButton=new JButton("...");
      
      m_xItemTopPanel.add(m_xReportsCheck);
      m_xReportsCheck.setBounds(8, y, 370, 20);
      m_xReportsCheck.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) {onDataChanged();}
      });

      m_xItemTopPanel.add(m_xReportsLabel);
      m_xReportsLabel.setBounds(380, y, 160, 20);
      m_xReportsLabel.setBorder(new LineBorder(Color.BLACK));

      m_xReportsButton.setToolTipText(Common.getStr("UserTab.selectReports"));
      m_xReportsButton.setBounds(540, y, 50, 20);
      m_xReportsButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){onAccessibleReportsButtonClick();}});
      m_xItemTopPanel.add(m_xReportsButton);

      y+=25;

      //Flags title label
      m_xFlagsTitleLabel=new JLabel(Common.getStr("UserTab.permitUserTo"));
      m_xItemTopPanel.add(m_xFlagsTitleLabel);
      m_xFlagsTitleLabel.setBounds(8, y, 200, 20);
      
      y+=25;
      
      //Set top panel size
      m_xItemTopPanel.setPreferredSize(new Dimension(1000,y));      
      
      // One listener is shared by every flag checkbox, since each only needs to mark the data
      // modified.
      ActionListener flagCheckListener=new ActionListener()
      {
         public void actionPerformed(ActionEvent xEvent) {onDataChanged();}
      };
      
      m_xItemCenterPanel.setLayout(null);
      
      // y restarts for the center panel, which has its own coordinate space inside the scroll
      // pane.
      y=5;

      //Create and position all the controls
      Vector<User.FlagField>flagFields=User.getFlagFields();
      for (User.FlagField ff:flagFields)
      {
         //Check if this field is to be shown
         boolean showIt=ff.isToBeShown();

         //If yes, create the checkbox
         if (showIt)
         {
            //Add several pixels of left indent if field has parent dependency
            int xShift=ff.dependOnField!=null?20:0;

            //Position the control
            JCheckBox cb=new JCheckBox(ff.getText());
            m_xItemCenterPanel.add(cb);
            // The width shrinks by the indent, so indented and plain checkboxes end at the same
            // right edge, 10+540 = 550.
            cb.setBounds(10+xShift, y, 540-xShift, 20);
            cb.addActionListener(flagCheckListener);
            y+=25;
            m_xItemFlagChecks.add(cb);
            m_xItemFlagFields.add(ff);
            m_xItemFlagFieldToCheck.put(ff,cb);
         }
      }
      
      // Under a null layout the scroll pane cannot measure the content, so this preferred height
      // (5 plus 25 per shown flag) is what enables vertical scrolling.
      m_xItemCenterPanel.setPreferredSize(new Dimension(400,y));
      
      ////
      //Bottom panel
      ////
      m_xItemBottomPanel.setLayout(null);
      
      m_xApplyButton=new JButton(Common.getStr("Common.apply"),Common.createImageIcon("icon-common-ok.gif"));
      m_xItemBottomPanel.add(m_xApplyButton);
      m_xApplyButton.setBounds(10, 10, 140, 30);
      m_xApplyButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent xEvent) {onApplyClick();}});
      
      m_xDiscardButton=new JButton(Common.getStr("Common.discard"),Common.createImageIcon("icon-common-cancel.gif"));
      m_xItemBottomPanel.add(m_xDiscardButton);
      m_xDiscardButton.setBounds(160, 10, 140, 30);
      m_xDiscardButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent xEvent) {onDiscardClick();}});
      
      updateControlsState();
   }

   //***********************************************************
   //MainWindowTab derivation
   //***********************************************************
   
   public ImageIcon getTabImageIcon()
   {return makeTabIcon("icon-tab-usermanagement.gif",Common.getStr("UserTab2.IconText"));}
   public String getTabToolTipText()
   {return Common.getStr("UserTab2.Title");}
   public JPanel getTabPanel() {return this;}
   /**
    * Reloads the list from the database and drops the selection. If a row was selected, clearing
    * it already fires the listener; the explicit onSelectionChange covers the case with no prior
    * selection, where clearSelection fires nothing. Pending edits are offered for saving along the
    * way.
    */
   public void onFocusGet()
   {
      //Refresh local list data
      m_xUsersList.updateFromDb();
      m_xListModel.fireGlobalUpdate();
      
      //Reset item data
      m_xList.clearSelection();
      onSelectionChange();
   }
   public void onFocusLost() {}
   /**
    * Reports whether the edit panel holds changes not yet applied.
    */
   public boolean isTabDataModified() {return m_bModified;}
   /**
    * Reloads the controls from the in-memory m_xUser, not from the database.
    */
   public void discardChanges() {onDiscardClick();}

   /**
    * validate returns true for every input; the only login check shown is the 1–100 length test in
    * onAddClick.
    */
   private class LoginTextFieldValidator extends AbstractTextFieldValidator
   {
      @Override
      public boolean validate(String xStr)
      {
         return true;
      }
   }
   
   //***********************************************************
   //GUI
   //***********************************************************

   JPanel m_xTopPanel;
   JButton m_xAddButton, m_xDelButton, m_xRefreshButton;

   //Left part
   JPanel m_xLeftPanel;
   UsersList m_xUsersList;
   UserListModel m_xListModel;
   JList<UsersList.Item> m_xList;
   
   //Right part
   //Right panel with all the item properties
   //It includes:
   // - Topmost panel
   // - Center scroll, inside which: +Item center panel with a number of checkboxes
   // - Bottom panel
   JPanel m_xRightPanel;
   
   //The whole right pane
   JPanel m_xItemEditPanel;
   
   //Top panel with login, pass and restrictions
   JPanel m_xItemTopPanel;
   JLabel m_xLoginLabel;
   RestrictedField m_xLoginField;
   LoginTextFieldValidator m_xLoginFieldValidator;
   JLabel m_xPassLabel, m_xPassField;
   JButton m_xChangePassButton;
   
   //Employee attached to user: check, name and chooser button
   JCheckBox m_xChaEmpCheckBox;
   JLabel m_xChaEmpField;
   JButton m_xChaEmpButton;   
   
   // AP restriction
   JCheckBox m_xApRestrictionCheck;
   JLabel m_xApRestrictionField;
   JButton m_xAccessableApButton;
   
   //Departments restriction
   JLabel m_xReportRestrictionLabel;
   JCheckBox m_xDepsRestrictionCheck;
   JButton m_xAccessableDepsButton;

   // Check if asking for password before closing sphinx-terminal
   JCheckBox m_xAskPasswordForExitCheck;
   RestrictedPasswordField m_xAskPasswordForExitField;

   // Monitoring view rules list
   JLabel m_xMonViewAccessRulesLabel;
   JComboBox<User.MonViewAccessRules> m_xMonViewAccessRulesComboBox;

   //Monitoring view restriction
   JButton m_xMonViewSelButton;
   
   //Plan floors restriction
   JLabel m_xPlanFloorsLabel;
   JCheckBox m_xPlanFloorsCheck;
   JButton m_xPlanFloorsButton;

   //Reports restriction
   JLabel m_xReportsLabel;
   JCheckBox m_xReportsCheck;
   JButton m_xReportsButton;

   //Flags
   JLabel m_xFlagsTitleLabel;
   JScrollPane m_xItemCenterScroll;
   JPanel m_xItemCenterPanel;
   /**
    * m_xItemFlagChecks and m_xItemFlagFields are index-aligned; they are filled together in the
    * constructor and never changed afterwards.
    */
   Vector<JCheckBox> m_xItemFlagChecks=new Vector<JCheckBox>();
   Vector<User.FlagField> m_xItemFlagFields=new Vector<User.FlagField>();
   //Map corresponding flag fields to check boxes
   HashMap<User.FlagField,JCheckBox> m_xItemFlagFieldToCheck=new HashMap<User.FlagField,JCheckBox>();
   
   //Bottom panel
   JPanel m_xItemBottomPanel;
   JButton m_xApplyButton, m_xDiscardButton;
   
   //***********************************************************
   //Other data
   //***********************************************************
   
   //Current user item; null if there is no current item
   User m_xUser;
   /**
    * Set by onDataChanged and cleared after each load, apply, discard or save prompt; it drives
    * Apply/Discard enabling and the save prompt.
    */
   boolean m_bModified=false;
   /**
    * Working employee id; 0 means no employee. panelToDb also forces 0 when the employee checkbox
    * is unchecked.
    */
   int m_iEmpId=0;
   /**
    * Working clone of the user's AP mask, so chooser edits reach the User only through panelToDb.
    */
   ApMask m_xApMask;

   // Accessible departments
   HashSet<Integer> m_xDepsRestrictionSet;

   // Monitoring V2 restricted views
   HashSet<Integer> m_xMonViewRestrictionSet;

   // Monitoring V3 restricted views
   HashSet<Integer> m_xMonViewV3RestrictionSet;

   //Plan floors restriction
   HashSet<Integer> m_xPlanFloorsIdSet= new LinkedHashSet<>();

   //Reports restriction
   HashSet<Integer> m_xReportsIdSet = new HashSet<>();

   //***********************************************************
   //Methods
   //***********************************************************
   private void askToSaveModifications()
   {
      if (m_bModified)
      {
         boolean b=Common.askConfirm(MainWindow.get(),
            Common.getStr("Common.askToSaveModifications.Text"),
            Common.getStr("Common.askToSaveModifications.Title"));
         if (b) panelToDb();
         m_bModified=false;
      }
   }   
   
   /**
    * Every enabled and visible state is recomputed from scratch on each call. The active user's
    * own record is locked, except the password button when FLAG_CHOWNPASS is set. For example,
    * with that flag set and the own row selected: Delete, Apply, Discard and every restriction
    * control are off, and Change Password is on.
    */
   private void updateControlsState()
   {
      boolean bAnySelected=m_xList.getSelectedValue()!=null;
      boolean bCurModified=bAnySelected && m_bModified;
      boolean bCanModifyOwnPass=ActiveUser.getFlag("FLAG_CHOWNPASS");
      
      //The record of the active user itself is not editable
      boolean bSelectedActive=false;
      if (bAnySelected)
      {
         UsersList.Item item=m_xList.getSelectedValue();
         bSelectedActive=ActiveUser.getId()==item.getId();
      }

      m_xDelButton.setEnabled(bAnySelected && !bSelectedActive);
      m_xApplyButton.setEnabled(bCurModified && !bSelectedActive);
      m_xDiscardButton.setEnabled(bCurModified && !bSelectedActive);
      // The edit panel is shown whenever a row is selected, even if loading the User failed.
      m_xItemEditPanel.setVisible(bAnySelected);
      
      if (bAnySelected)
      {
         m_xChangePassButton.setEnabled(!bSelectedActive || bCanModifyOwnPass);
         m_xDepsRestrictionCheck.setEnabled(!bSelectedActive);
         // Each detail field or button is enabled only while its controlling checkbox is checked
         // and the record is not the active user's.
         m_xAccessableDepsButton.setEnabled(!bSelectedActive && m_xDepsRestrictionCheck.isSelected());
         m_xChaEmpCheckBox.setEnabled(!bSelectedActive);
         m_xChaEmpField.setEnabled(!bSelectedActive && m_xChaEmpCheckBox.isSelected());
         m_xChaEmpButton.setEnabled(!bSelectedActive && m_xChaEmpCheckBox.isSelected());
         m_xApRestrictionCheck.setEnabled(!bSelectedActive);
         m_xApRestrictionField.setEnabled(!bSelectedActive && m_xApRestrictionCheck.isSelected());
         m_xAccessableApButton.setEnabled(!bSelectedActive && m_xApRestrictionCheck.isSelected());
         m_xMonViewAccessRulesComboBox.setEnabled(!bSelectedActive);
         m_xMonViewSelButton.setEnabled(!bSelectedActive && ((User.MonViewAccessRules) m_xMonViewAccessRulesComboBox.getSelectedItem()).isRestricted());
         m_xAskPasswordForExitCheck.setEnabled(!bSelectedActive);
         m_xAskPasswordForExitField.setEnabled(!bSelectedActive && m_xAskPasswordForExitCheck.isSelected());
         m_xPlanFloorsCheck.setEnabled(!bSelectedActive);
         m_xPlanFloorsLabel.setEnabled(!bSelectedActive && m_xPlanFloorsCheck.isSelected());
         m_xPlanFloorsButton.setEnabled(!bSelectedActive && m_xPlanFloorsCheck.isSelected());
         m_xReportsCheck.setEnabled(!bSelectedActive);
         m_xReportsLabel.setEnabled(!bSelectedActive && m_xReportsCheck.isSelected());
         m_xReportsButton.setEnabled(!bSelectedActive && m_xReportsCheck.isSelected());
         // The reports label is refreshed here rather than in dbToPanel, so it reflects
         // m_xReportsIdSet after every load and every change.
         printSelectedReports(m_xReportsIdSet);

         // A flag whose field depends on another is enabled only while the parent's checkbox is
         // checked. If the parent has no checkbox because it is not shown, the child stays
         // disabled. For example, a child of an unchecked parent is greyed out but keeps its
         // current value.
         for (int i=0; i<m_xItemFlagChecks.size(); i++)
         {
            //If parent dependency
            boolean b=!bSelectedActive;
            if (b)
            {
               User.FlagField depOnField=m_xItemFlagFields.get(i).dependOnField;
               if (depOnField!=null)
               {
                  JCheckBox depOnCheck=m_xItemFlagFieldToCheck.get(depOnField);
                  b=depOnCheck==null?false:depOnCheck.isSelected();
               }
            }
            //Finally make it accessible
            m_xItemFlagChecks.get(i).setEnabled(b);
         }
      }
   }
   
   /**
    * Saves pending edits first because the list is reloaded and reselected afterwards. The
    * connection check is repeated after the login prompt, since the user may have waited in that
    * dialog.
    */
   private void onAddClick()
   {
      if (!Server.get().isConnected())
      {
         Common.info(MainWindow.get(),Common.getStr("Common.noSphinxd"));
         return;
      }
      
      //Maybe there are any pending modifications?
      askToSaveModifications();
      
      //Enter new login
      String sLogin=Common.askForString(this,Common.getStr("UserTab.enterNewLogin"));
      if (sLogin==null) return;
      
      //Check that the login is not taken
      if (UsersList.getUserId(sLogin)!=-1)
      {
         Common.info(MainWindow.get(),Common.getStr("UserTab2.enterNewLogin.userExists"));
         return;
      }
      
      if (!Server.get().isConnected())
      {
         Common.info(MainWindow.get(),Common.getStr("Common.noSphinxd"));
         return;
      }

      //Check login validity here
      if (sLogin.length()<1 || sLogin.length()>100)
      {
         Common.info(MainWindow.get(),Common.getStr("UserTab.badLogin"));
         return;
      }
      
      //Do insertion
      User newUser=new User(sLogin);
      try
      {
         newUser.insertNew();
      }
      catch (Exception e)
      {
         Common.logException(e);
         Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
         return;
      }
      
      //Update list
      m_xUsersList.updateFromDb();
      m_xListModel.fireGlobalUpdate();
      m_xList.clearSelection();
      
      //Reset edit control states, then select the new user
      m_xUser=null;
      m_bModified=false;
      
      int idx=m_xListModel.getElementPosById(newUser.getId());
      if (idx>=0) m_xList.setSelectedIndex(idx);
      
      //Call selection change handler to set an edit item
      onSelectionChange();
   }
   
   private void onDelClick()
   {
      // Works only when a user is loaded. There is no save prompt before deleting; the listener
      // fired by clearSelection below handles any pending-edit prompt.
      if (m_xUser==null) return;

      if (!Common.askConfirm(this,Common.getStr("UserTab2.deleteUser")))
         return;
      
      //Delete current user
      try
      {
         m_xUser.delete();
      }
      catch (Exception e)
      {
         Common.logException(e);
         Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
         return;
      }
      
      //Update list
      m_xUsersList.updateFromDb();
      m_xListModel.fireGlobalUpdate();
      m_xList.clearSelection();
      
      //Call selection change handler to reset an edit item
      onSelectionChange();
   }
   
   /**
    * Offers to save, then reloads the list and clears the selection, so the edit panel hides until
    * a row is picked again.
    */
   private void onRefreshClick()
   {
      //Maybe there are any pending modifications?
      askToSaveModifications();
      
      //Update list
      m_xUsersList.updateFromDb();
      m_xListModel.fireGlobalUpdate();
      m_xList.clearSelection();
      
      //Call selection change handler to set an edit item
      onSelectionChange();
   }   
   
   /**
    * askToSaveModifications must run before m_xUser is replaced, because panelToDb writes to
    * whichever user is current. If building the User fails, m_xUser stays null and dbToPanel
    * returns early, so the controls keep their earlier values.
    */
   private void onSelectionChange()
   {
      //Maybe there are any pending modifications?
      askToSaveModifications();
      
      UsersList.Item item=m_xList.getSelectedValue();
      m_xUser=null;
      if (item!=null)
      {
          try {
              m_xUser = new User(item.getId());
          }
          catch (Exception e) {
              Common.logException(e);
              Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
          }
      }
      
      dbToPanel();
      m_bModified=false;
      
      updateControlsState();
   }
   
   /**
    * m_bModified is cleared before reloading so onSelectionChange does not prompt again. The
    * reload then shows whatever the database holds after the commit attempt.
    */
   private void onApplyClick()
   {
      panelToDb();
      m_bModified=false;
      
      //Call selection change handler to update data
      onSelectionChange();
   }
   
   /**
    * Restores the controls from m_xUser, whose fields change only inside panelToDb.
    */
   private void onDiscardClick()
   {
      dbToPanel();
      m_bModified=false;
      updateControlsState();
   }
   
   /**
    * Every edit path ends here, so Apply/Discard and the dependent controls update immediately.
    */
   private void onDataChanged()
   {
      m_bModified=true;
      updateControlsState();
   }   
   
   /**
    * Copies every control and working field into m_xUser, then commits once. On a commit failure
    * the error is logged and shown, and nothing else runs.
    */
   private void panelToDb()
   {
      if (m_xUser==null) return;
      
      m_xUser.setDepRestriction(m_xDepsRestrictionCheck.isSelected());
      m_xUser.setMonViewAccessRules((User.MonViewAccessRules) m_xMonViewAccessRulesComboBox.getSelectedItem());
      
      // An unchecked employee box is stored as id 0, whatever was chosen before.
      if (!m_xChaEmpCheckBox.isSelected())
         m_iEmpId=0;
      
      m_xUser.setEmpId(m_iEmpId);
      
      m_xUser.setApRestriction(m_xApRestrictionCheck.isSelected());
      m_xUser.setApMask(m_xApMask);
      
      //Save departments access
      m_xUser.setAccessableDepSet(m_xDepsRestrictionSet);
      
      //Save monitoring views access
      m_xUser.setMonViewSet(m_xMonViewRestrictionSet);
      m_xUser.setMonViewV3Set(m_xMonViewV3RestrictionSet);

      // Ask for password before closing sphinx-terminal
      m_xUser.setAskPasswordForExit(m_xAskPasswordForExitCheck.isSelected());
      // The password field's char array is converted to a String for the User setter; an empty
      // field gives an empty string.
      m_xUser.setPasswordForExit(new String(m_xAskPasswordForExitField.getPassword()));

      // Save floors access restriction
      m_xUser.setPlanFloorsRestriction(m_xPlanFloorsCheck.isSelected());
      m_xUser.setPlanFloors(m_xPlanFloorsIdSet);

      // Save reports access restriction
      m_xUser.setReportsRestriction(m_xReportsCheck.isSelected());
      m_xUser.setReports(m_xReportsIdSet);
      
      //Save flags
      for (int i=0; i<m_xItemFlagChecks.size(); i++)
      {
         m_xUser.setFlag(m_xItemFlagFields.get(i).fieldName,
            m_xItemFlagChecks.get(i).isSelected());
      }

      //Finally commit
      try
      {
         m_xUser.commit();
      }
      catch (Exception e)
      {
         Common.logException(e);
         Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
         return;
      }
   }
   
   /**
    * Fills the controls and rebuilds the working copies from m_xUser; it does nothing when no user
    * is loaded. The reports label is not drawn here but in the following updateControlsState.
    */
   private void dbToPanel()
   {
      if (m_xUser==null) return;
      
      String str;
      m_xLoginField.setText(m_xUser.getLogin());

         
      // Id 0, or an id whose name lookup returns null, both show "no employee" and reset m_iEmpId
      // to 0. For example, a user linked to employee 42 who no longer resolves is saved with 0 on
      // the next Apply.
      if(m_xUser.getEmpId() == 0)
      {
         m_xChaEmpField.setText(Common.getStr("UserTab.empIdNo"));   
         m_xChaEmpCheckBox.setSelected(false);         
         m_iEmpId = 0;
      }
      else
      {
         str=EmpTools.getNameEmpById(m_xUser.getEmpId());
         if(str == null)
         {
            m_xChaEmpField.setText(Common.getStr("UserTab.empIdNo"));   
            m_xChaEmpCheckBox.setSelected(false);
            m_iEmpId = 0;
         }
         else
         {
            m_xChaEmpField.setText(str);
            m_iEmpId = m_xUser.getEmpId();
            m_xChaEmpCheckBox.setSelected(true);
         }
      }

      m_xApRestrictionCheck.setSelected(m_xUser.isApRestriction());
      // The mask is cloned so chooser edits do not alter the User's own mask before Apply. If
      // clone throws, m_xApMask keeps its previous value. With the restriction off, a fresh empty
      // mask is used.
      if (m_xUser.isApRestriction())
      {
         if (m_xUser.getApMask() != null)
         {
            try
            {
               m_xApMask=m_xUser.getApMask().clone();
            }
            catch (Exception xE)
            {
               Common.logException(xE);
               xE.printStackTrace();
            }
         }
         else m_xApMask=new ApMask();
         m_xApRestrictionField.setText(Common.getApList(m_xApMask, true, true));
      }
      else
      {
         m_xApMask=new ApMask();
         m_xApRestrictionField.setText("");
      }

      m_xDepsRestrictionCheck.setSelected(m_xUser.getDepRestriction());
      m_xMonViewAccessRulesComboBox.setSelectedItem(m_xUser.getMonViewAccessRules());

      //Set flags
      for (int i=0; i<m_xItemFlagChecks.size(); i++)
      {
         boolean b=m_xUser.getFlag(m_xItemFlagFields.get(i).fieldName);
         m_xItemFlagChecks.get(i).setSelected(b);
      }

      //Copy departments and monitoring views access
      m_xDepsRestrictionSet=new HashSet<Integer>(m_xUser.getAccessableDepSet());
      m_xMonViewRestrictionSet=new HashSet<Integer>(m_xUser.getMonViewSet());
      m_xMonViewV3RestrictionSet=new HashSet<Integer>(m_xUser.getMonViewV3Set());
      m_xAskPasswordForExitCheck.setSelected(m_xUser.isAskPasswordForExit());
      m_xAskPasswordForExitField.setText(m_xUser.getPasswordForExit());
      // Floor settings are loaded only when module 10 is active. The label lists floors only when
      // the restriction is on and a floor list exists; otherwise it is blank.
      if (ModuleManager.get().isModuleActivated(10))
      {
         //Copy floors access settings
         m_xPlanFloorsCheck.setSelected(m_xUser.isPlanFloorsRestriction());
         m_xPlanFloorsIdSet=new LinkedHashSet<>();

         if (m_xUser.isPlanFloorsRestriction() && m_xUser.getPlanFloors()!=null)
         {
            for (int floorId : m_xUser.getPlanFloors())
               m_xPlanFloorsIdSet.add(new Integer(floorId));
            printSelectedFloors(m_xPlanFloorsIdSet);
         }
         else
         {
            m_xPlanFloorsLabel.setText("");
         }
      }
      
      //Set reports access settings
      m_xReportsCheck.setSelected(m_xUser.isReportsRestriction());
      // Starts empty and is filled only when the reports restriction is on and the User returns a
      // list.
      m_xReportsIdSet=new HashSet<>();
      
      if(m_xUser.isReportsRestriction() && m_xUser.getReports() != null)
         m_xReportsIdSet=new HashSet<Integer>(m_xUser.getReports());
   }
   
   /**
    * The chooser gets a clone, so cancelling leaves m_xApMask untouched. A confirmed but null mask
    * is also ignored.
    */
   private void onAccessableApButtonClick()
   {
      if (m_xList.getSelectedValue() == null) return;
      
      ApChooserFrame d=new ApChooserFrame(MainWindow.get(),
         Common.getStr("UserTab.chaAp.title"));
      d.setApMask(m_xApMask.clone());
      d.setEnableApFilter(false);
      d.setPrefilter(new UserRestrictionApPrefilter());
      d.setGroupSelection(true);

      if(d.execute())
      {
         ApMask xApMask=d.getApMask();
         if(xApMask != null)
         {
            m_xApMask=xApMask;
            m_xApRestrictionField.setText(Common.getApList(m_xApMask, true, true));
            onDataChanged();
         }
      }
   }

   /**
    * The dialog receives the current floor set and, on confirmation, its result replaces the
    * working set.
    */
   private void onAccessibleFloorsButtonClick()
   {
      if(m_xList.getSelectedValue() == null) return;

      PlanFloorsChooserFrame dlg = new PlanFloorsChooserFrame(MainWindow.get(),
              Common.getStr("UserTab.selectPlanFloors"));
      if (dlg.execute(m_xPlanFloorsIdSet))
      {
         m_xPlanFloorsIdSet = dlg.getSelectedFloorsIdSet();
         printSelectedFloors(m_xPlanFloorsIdSet);
         onDataChanged();
      }
   }
   
   /**
    * Ids and names are built by two passes over the same accessible-report list, so position i in
    * both arrays refers to the same report. On confirmation the working set is cleared and
    * refilled in place.
    */
   private void onAccessibleReportsButtonClick()
   {
      if(m_xList.getSelectedValue() == null) return;

      SpnxOptionsChooserDialog dlg = new SpnxOptionsChooserDialog(MainWindow.get(),
              Common.getStr("UserTab.selectReports"),
              ReportTypes.get().getAccessibleReports().stream().mapToInt(ReportTypes.Item::getId).toArray(),
              ReportTypes.get().getAccessibleReports().stream().map(ReportTypes.Item::getName).toArray(String[]::new));
      
      if (dlg.execute(m_xReportsIdSet.toArray(new Integer[m_xReportsIdSet.size()])))
      {
         m_xReportsIdSet.clear();
         for(int selectedId : dlg.getSelectedIdArray())
            m_xReportsIdSet.add(selectedId);
         onDataChanged();
      }
   }

    /**
     * Walks the plan's floors in their stored order and appends the name of each floor whose id is
     * in the set. Labels therefore follow plan order, and unknown ids are skipped. For example,
     * ids {7, 3} on floors named "A" (id 3) and "B" (id 7) give "A, B" after the trailing ", " is
     * cut. No matches show the common "no" text with no tooltip.
     */
    private void printSelectedFloors(HashSet<Integer> floordIdSet) {

        String sFloors = "";
        for (int i = 0; i < Database.getPlanDataHolder().getFloorsCount(); i++) {
            for (int floorId : floordIdSet) {
                if (Database.getPlanDataHolder().getFloor(i).getId() == floorId) {
                    sFloors += Database.getPlanDataHolder().getFloor(i).getName() + ", ";
                    break;
                }
            }
        }

        if (sFloors.length() != 0) {
            sFloors = sFloors.substring(0, sFloors.length() - 2);
            m_xPlanFloorsLabel.setToolTipText(sFloors);
        } else {
            sFloors = Common.getStr("common.no");
            m_xPlanFloorsLabel.setToolTipText(null);
        }

        m_xPlanFloorsLabel.setText(sFloors);
    }
    
    /**
     * Same pattern as printSelectedFloors, over report types in their registered order. The
     * tooltip repeats the full text so a long, clipped label stays readable.
     */
    private void printSelectedReports(HashSet<Integer>reportsIdSet){
    
    StringBuilder sReports=new StringBuilder("");

        for (int i = 0; i < ReportTypes.get().getCount(); i++) {
            for (int reportId : reportsIdSet) {
                if (ReportTypes.get().getItem(i).getId()==reportId) {
                    sReports.append(ReportTypes.get().getNameById(reportId)).append(", ");
                    break;
                }
            }
        }

        if (sReports.length() != 0) {
            m_xReportsLabel.setText(sReports.substring(0, sReports.length() - 2));
            m_xReportsLabel.setToolTipText(m_xReportsLabel.getText());
        } else {
            m_xReportsLabel.setText(Common.getStr("common.no"));
            m_xReportsLabel.setToolTipText(null);
        }
    }

   
   /**
    * Picks exactly one employee; departments, auto and guest entries are excluded. A negative
    * result means nothing was chosen. An employee already bound to a user is rejected. The
    * checkbox is not changed here because this button is enabled only while it is checked.
    */
   private void onChaEmpButtonClick()
   {
      PersonalSelectionFrame3 empChooser=new PersonalSelectionFrame3(MainWindow.get());
      empChooser.setTitle(Common.getStr("UserTab.chaEmp"));
      empChooser.setAllowDeps(false);
      empChooser.setAllowAuto(false);
      empChooser.setAllowGuest(false);
      
      //Execute the dialog
      if(!empChooser.execute())return;
      
      //Get the only selected employee
      int targetEmpId=empChooser.getSingleResult();
      if (targetEmpId<0) return;
            
      //The employee must not be bound to another user already
      if(EmpTools.isEmpBindUser(targetEmpId))
      {
         Common.info(this, Common.getStr("UserTab.errorEmp"));
         return;
      }

      //Update employee controls
      if(EmpTools.getNameEmpById(targetEmpId)==null)
         m_xChaEmpField.setText(Common.getStr("UserTab.empIdNo"));   
      else
         m_xChaEmpField.setText(EmpTools.getNameEmpById(targetEmpId));
      m_iEmpId=targetEmpId;
      
      onDataChanged();
   }   
   
   /**
    * The password dialog works on the user id directly; it does not go through m_xUser or commit,
    * and it does not set m_bModified.
    */
   private void onChangePassClick()
   {
      if (m_xUser==null) return;
      
      if (!Server.get().isConnected())
      {
         Common.info(MainWindow.get(),Common.getStr("Common.noSphinxd"));
         return;
      }
      
      ChangePassFrameV2.execute(AuditPoint.createRoot(AuditPointType.BUTTON, "UserTab.change"), MainWindow.get(),m_xUser.getId());
   }
   
   /**
    * The chooser starts from the working department set and, on confirmation, the result is copied
    * into a new set.
    */
   private void onChaAccessableDepsClick()
   {
      if (m_xUser==null) return;
      PersonalChooserFrame2 d=new PersonalChooserFrame2(MainWindow.get());
      d.setSet(m_xDepsRestrictionSet);
      d.setEnableUserDepFilter(false);
      d.setPrefilter(new DepsOnlyPersonalFilter());
      if (d.execute())
      {
         m_xDepsRestrictionSet=new HashSet<Integer>(d.getSet());
         onDataChanged();
      }
   }

   /**
    * Chooses which view dialog to open. With both monitoring versions enabled the user is asked;
    * with only one, that version is used; with neither, nothing happens. Closing the question
    * without choosing selects V3, since only the first option maps to V2. The sets are not
    * reassigned, so changes reach panelToDb only through the set objects passed to the dialogs.
    */
   private void onChaMonViewClick()
   {

      if (m_xUser==null) return;

      boolean useOldMonitoring = false;
      boolean isMonitoringV2Enable = MonitoringTabV2.isMonitoringV2Enable();
      boolean isMonitoringV3Enable = MonitoringTabV3.isMonitoringV3Enable();
      if (isMonitoringV2Enable && isMonitoringV3Enable)
      {
         String[] xOptions=new String[2];
         xOptions[0]=Common.getStr("UserTab.MonitoringV2");
         xOptions[1]=Common.getStr("UserTab.MonitoringV3");
         JOptionPane xObj=new JOptionPane(
                 Common.getStr("UserTab.MonitoringQuestion"),
                 JOptionPane.QUESTION_MESSAGE,
                 JOptionPane.YES_NO_OPTION,
                 null,
                 xOptions);
         JDialog dialog = xObj.createDialog(MainWindow.get(),Common.getStr("Common.confirmTitle"));
         SphinxSplashScreen.hideSplash();
         dialog.setVisible(true);
         Object selectedValue = xObj.getValue();
         // JOptionPane returns the chosen option object itself, so an identity comparison with the
         // array element is enough.
         if (selectedValue == xOptions[0]) useOldMonitoring = true;
         else useOldMonitoring = false;
      }
      else if (isMonitoringV2Enable) useOldMonitoring = true;
      else if (isMonitoringV3Enable) useOldMonitoring = false;
      else return;

      boolean isModified = false;
      if (useOldMonitoring)
         isModified = MonitoringViewSelDialog.execute(MainWindow.get(), m_xMonViewRestrictionSet);
      else isModified = MonitoringV3ViewSelDialog.execute(MainWindow.get(), m_xMonViewV3RestrictionSet);

      if (isModified) onDataChanged();
   }

}
