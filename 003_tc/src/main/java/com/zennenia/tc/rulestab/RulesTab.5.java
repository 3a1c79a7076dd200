package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.ParamEditDialog;
import com.zennenia.tc.pay.MenuItemSelectPanel;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.rules.DateRangeFilterPanel;
import com.zennenia.tc.rules.DayListChangeListener;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRuleChangeListener;
import com.zennenia.tc.rules.DayRuleEditor;
import com.zennenia.tc.rules.DaySelectionListener;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.rules.RuleOverview;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.rules.RuleSelectionListener;
import com.zennenia.tc.rules.RuleTree;
import com.zennenia.tc.rules.clipboard.DaysClipboard;
import com.zennenia.tc.rules.clipboard.DaysClipboardListener;
import com.zennenia.tc.tools.DisplayCondPanel;
import com.zennenia.tc.tools.FormattedField;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.ItemsSelectLine;
import com.zennenia.tc.tools.SpnxDateChooser;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

/**
 * Rule editor tab: a filterable rule tree on the left and an editor on the right with three tabs
 * (main, days, special rules). Most panels use null layouts with absolute bounds, so widths and
 * the running y offsets below must be kept in step by hand.
 */
public class RulesTab extends MainWindowTab {
    protected ToolButton m_xAddButton;
    protected ToolButton m_xDelButton;
    protected DateRangeFilterPanel m_xFilterPanel;
    protected RuleOverviewHolder m_xOverviewDataHolder;
    protected RuleTree m_xRuleTree;
    protected JPanel m_xItemEditPanel;
    protected JTabbedPane m_xTabs;
    protected JScrollPane m_xDaysTab;
    protected boolean m_isDaysTabAttached = false;
    protected JScrollPane m_xSpecTab;
    protected boolean m_isSpecTabAttached = false;
    protected JComboBox<RuleDataItem.Type> m_xRuleTypeCombo;
    protected JLabel m_xRuleExternalLabel;
    protected RestrictedField m_xNameField;
    protected RestrictedArea m_xDescArea;
    protected JLabel m_xDate1Label;
    protected JDateChooser m_xDate1;
    protected JLabel m_xDate2Label;
    protected JDateChooser m_xDate2;
    protected JPanel m_xAccessPersonalPanel;
    protected EmpsChoosePanel m_xEmpsNamePanel;
    protected JPanel m_xAccessPointsPanel;
    protected JLabel m_xAccessPointsField;
    protected JButton m_xAccessPointsChaButton;
    protected JCheckBox m_xApplyingForGuestCheck;
    protected HelpButton m_xGuestQuestionButton;
    protected JCheckBox m_xOverrideWTCheck;
    protected DayListEditor m_xDaysEditor;
    protected DayListEditor m_xSpecDaysEditor;
    protected JPanel m_xDayPanel;
    protected DayRuleEditor m_xDayEditor;
    protected boolean m_isBlockDayDateListener = false;
    protected JDateChooser m_xDayDate;
    protected JComboBox<RuleDataItem.WorkTimeMode> m_xWorkTimeCombo;
    protected ItemsSelectLine m_xZonesItemsSelectLine;
    protected JCheckBox m_xOutOpCheck;
    protected JCheckBox m_xInOpCheck;
    protected JCheckBox m_xOutTwoPassCheck;
    protected JCheckBox m_xInTwoPassCheck;
    protected JCheckBox m_xOutReqPinCheck;
    protected JCheckBox m_xInReqPinCheck;
    protected JComboBox<RuleDataItem.ExtReaderConf> m_xOutExtraCombo;
    protected JComboBox<RuleDataItem.ExtReaderConf> m_xInExtraCombo;
    protected JComboBox<RuleDataItem.DReadAction> m_xDReadActionCombo;
    protected JCheckBox m_xSpecExpTimeCollectCheck;
    protected JCheckBox m_xSideParam0Check;
    protected JCheckBox m_xOutEscortCheck;
    protected JCheckBox m_xInEscortCheck;
    protected JPanel m_xAffectedEscortGroupPanel;
    protected EmpsChoosePanel m_xEscortGroupPanel;
    protected JTextField m_xEscortProbField;
    protected JCheckBox m_xSpecPayItemACheck;
    protected JCheckBox m_xSpecPayItemBCheck;
    protected MenuItemSelectPanel m_xSpecPayMenuItemSelectA;
    protected MenuItemSelectPanel m_xSpecPayMenuItemSelectB;
    protected JComboBox<RuleDataItem.LprPolicy> m_xLprPolicyACombo;
    protected JComboBox<RuleDataItem.LprPolicy> m_xLprPolicyBCombo;
    protected JComboBox<RuleDataItem.FaceIPolicy> m_xInFaceICombo;
    protected JComboBox<RuleDataItem.FaceIPolicy> m_xOutFaceICombo;
    protected JComboBox<RuleDataItem.FaceVPolicy> m_xInFaceVCombo;
    protected JComboBox<RuleDataItem.FaceVPolicy> m_xOutFaceVCombo;
    protected JCheckBox m_xAlkoDirCheckB;
    protected JCheckBox m_xAlkoDirCheckA;
    protected JPanel m_xAlkoPanel1B, m_xAlkoPanel1A;
    protected JCheckBox m_xAlkoPassWhenExcessCheckB;
    protected JCheckBox m_xAlkoPassWhenExcessCheckA;
    protected JPanel m_xAlkoPanel2B, m_xAlkoPanel2A;
    protected FormattedField m_xAlkoTestFieldB;
    protected FormattedField m_xAlkoTestFieldA;
    protected JPanel m_xAlkoMaxConcPanel;
    protected FormattedField m_xAlkoMaxConcField;
    protected JLabel m_xParkingTariffLabel;
    protected JComboBox<ParkingTariff> m_xParkingTariffCombo;
    protected JLabel m_xCondLabel;
    protected DisplayCondPanel m_xCondEditor;
    protected JButton m_xApplyButton, m_xDiscardButton;
    protected RuleDataItem m_xCurrentItem = null;
    protected boolean m_bSuppressSelectionChange = false;
    
    public RulesTab() {
        setLayout(new BorderLayout());
        
        JPanel xTopPanel = new JPanel();
        xTopPanel.setPreferredSize(new Dimension(1000, 52));
        xTopPanel.setLayout(null);
        xTopPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
        add(xTopPanel, BorderLayout.NORTH);
        
        m_xAddButton = new ToolButton("add-item");
        xTopPanel.add(m_xAddButton);
        m_xAddButton.setBounds(10, 5, 40, 40);
        m_xAddButton.setToolTipText(Common.getStr("RulesTab.add"));
        m_xAddButton.setFocusPainted(false);
        m_xAddButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onAddClick();
            }
        });
        
        m_xDelButton = new ToolButton("del-item");
        xTopPanel.add(m_xDelButton);
        m_xDelButton.setBounds(60, 5, 40, 40);
        m_xDelButton.setToolTipText(Common.getStr("RulesTab.del"));
        m_xDelButton.setFocusPainted(false);
        m_xDelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onDelClick();
            }
        });
        
        JPanel xPanel1 = new JPanel();
        xPanel1.setLayout(new BorderLayout());
        xPanel1.setBorder(new EmptyBorder(10, 5, 5, 0));
        
        // Init filter holder
        m_xOverviewDataHolder = new RuleOverviewHolder();
        m_xOverviewDataHolder.setShowPowerIdx(15, true);
        m_xOverviewDataHolder.setShowPowerIdx(14, true);
        m_xOverviewDataHolder.setShowPowerIdx(13, true);
        m_xOverviewDataHolder.setShowPowerIdx(12, true);
      
        m_xRuleTree = new RuleTree(m_xOverviewDataHolder, true, false);
        m_xRuleTree.setMultipleSelection(true);
        m_xRuleTree.getTree().setComponentPopupMenu(new RuleTreePopupMenu());
        // Copy and paste of rules act only while the tree itself has focus.
        KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
        KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
        ActionListener l = new ActionListener() { 
            @Override
            public void actionPerformed(ActionEvent e){ 
                if (e.getActionCommand().compareTo("Copy") == 0) {
                    onRuleCopyClick(); 
                } else if (e.getActionCommand().compareTo("Paste") == 0) {
                    onRuleInsertClick();		  
                }
            }
        };
        m_xRuleTree.getTree().registerKeyboardAction(l, "Copy", copyKeyStroke, JComponent.WHEN_FOCUSED);
        m_xRuleTree.getTree().registerKeyboardAction(l, "Paste", pasteKeyStroke, JComponent.WHEN_FOCUSED);
        m_xRuleTree.addSelectionListener(new RuleSelectionListener() {
            @Override
            public void selectionChanged(ArrayList<RuleOverview> xSelection) {
                // The flag lets code change the tree selection without starting the full
                // selection-change handling.
                if (!m_bSuppressSelectionChange) {
                    onSelectionChange(xSelection);
                }
            }
        });
        m_xRuleTree.getTree().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                updateControlsState();
            }
        });
        xPanel1.add(m_xRuleTree, BorderLayout.CENTER);
        m_xFilterPanel = m_xRuleTree.getFilterPanel();
        m_xFilterPanel.setLayout(null);
        m_xFilterPanel.setLocation(115, 1);
        m_xFilterPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onApplyFilterClick();
            }
        });
        xTopPanel.add(m_xFilterPanel);
        
        JPanel xPanel2 = new JPanel();
        xPanel2.setLayout(new BorderLayout());
        xPanel2.setPreferredSize(new Dimension(540, 600));
        
        m_xItemEditPanel = new JPanel();
        m_xItemEditPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.Title")));
        m_xItemEditPanel.setLayout(new BorderLayout());
        xPanel2.add(m_xItemEditPanel, BorderLayout.CENTER);

        // Tabs
        m_xTabs = new JTabbedPane();
        m_xItemEditPanel.add(m_xTabs, BorderLayout.CENTER);
        
        JPanel xItemEditButtonPanel = new JPanel();
        xItemEditButtonPanel.setLayout(null);
        xItemEditButtonPanel.setPreferredSize(new Dimension(540, 50));
        m_xItemEditPanel.add(xItemEditButtonPanel, BorderLayout.SOUTH);
        
        // One document listener is shared by the name field and the description area.
        final TextFieldListener xModificationListener = new TextFieldListener();
        
        // ==== MAIN TAB =============================================================
        
        JPanel xMainEditPanel = new JPanel();
        xMainEditPanel.setLayout(null);
        xMainEditPanel.setOpaque(false);
        m_xTabs.add(Common.getStr("RulesTab.Edit.mainTab"), xMainEditPanel);
        
        int yy = 10;
        JLabel xTypeLabel = new JLabel(Common.getStr("RulesTab.Edit.type"));
        xTypeLabel.setBounds(10, yy, 140, 20);
        xTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(xTypeLabel);
        
        m_xRuleTypeCombo = new JComboBox<>();
        m_xRuleTypeCombo.addItem(RuleDataItem.Type.NORMAL);
        m_xRuleTypeCombo.addItem(RuleDataItem.Type.MNGSTATE);
        m_xRuleTypeCombo.setBounds(160, yy, 345, 20);
        xMainEditPanel.add(m_xRuleTypeCombo);
        m_xRuleTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRuleTypeChanged();
            }
        });
        
        m_xRuleExternalLabel = new JLabel(RuleDataItem.Type.EXTERNAL.toString());
        m_xRuleExternalLabel.setBounds(160, yy, 345, 20);
        xMainEditPanel.add(m_xRuleExternalLabel);
        m_xRuleExternalLabel.setVisible(false);
        m_xRuleExternalLabel.setBorder(new LineBorder(Color.BLACK));
        m_xRuleExternalLabel.setText(RuleDataItem.Type.EXTERNAL.toString());
        
        JLabel xNameLabel = new JLabel(Common.getStr("RulesTab.Edit.name"));
        yy += 25;
        xNameLabel.setBounds(10, yy, 140, 20);
        xNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(xNameLabel);
        
        m_xNameField = new RestrictedField(200);
        m_xNameField.setBounds(160, yy, 345, 20);
        m_xNameField.getDocument().addDocumentListener(xModificationListener);
        xMainEditPanel.add(m_xNameField);
        m_xNameField.setComponentPopupMenu(StdTextPopupMenu.get());
        
        JLabel xDescLabel = new JLabel(Common.getStr("RulesTab.Edit.desc"));
        yy += 25;
        xDescLabel.setBounds(10, yy, 140, 20);
        xDescLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(xDescLabel);
        
        m_xDescArea = new RestrictedArea(0, 0, 500);
        m_xDescArea.getDocument().addDocumentListener(xModificationListener);
        m_xDescArea.setFont(xNameLabel.getFont());
        m_xDescArea.setComponentPopupMenu(StdTextPopupMenu.get());
        JScrollPane xDescScroll = new JScrollPane(m_xDescArea);
        xDescScroll.setBounds(160, yy, 345, 130);
        xMainEditPanel.add(xDescScroll);
        
        m_xDate1Label = new JLabel();
        m_xDate1Label.setBounds(0, yy += 140, 150, 20);
        m_xDate1Label.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(m_xDate1Label);
        
        m_xDate1 = SpnxDateChooser.create();
        m_xDate1.setBounds(160, yy, 150, 25);
        xMainEditPanel.add(m_xDate1);
        m_xDate1.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("date".equals(evt.getPropertyName())) {
                    // Changing the start date also moves the first day of the days editor.
                    // getDate() is dereferenced directly, so a cleared chooser is not expected
                    // here.
                    setModified(true);
                    m_xDaysEditor.setFirstDay(new Date(m_xDate1.getDate().getTime()));
                }
            }
        });
        
        m_xDate2Label = new JLabel(Common.getStr("RulesTab.Edit.date2"));
        m_xDate2Label.setBounds(0, yy += 35, 150, 20);
        m_xDate2Label.setHorizontalAlignment(SwingConstants.RIGHT);
        xMainEditPanel.add(m_xDate2Label);
        
        m_xDate2 = SpnxDateChooser.create();
        m_xDate2.setBounds(160, yy, 150, 25);
        xMainEditPanel.add(m_xDate2);
        m_xDate2.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("date".equals(evt.getPropertyName())) {
                    setModified(true);
                    // The end date sets the last day of the days editor in the same way.
                    m_xDaysEditor.setLastDay(new Date(m_xDate2.getDate().getTime()));
                }
            }
        });
        
        // Personal
        m_xAccessPersonalPanel = new JPanel();
        m_xAccessPersonalPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.affectedPersonal")));
        xMainEditPanel.add(m_xAccessPersonalPanel);
        m_xAccessPersonalPanel.setLayout(null);
        m_xAccessPersonalPanel.setBounds(10, yy += 40, 500, 55);
        m_xAccessPersonalPanel.setOpaque(false);
        // This pins the panel's y to 275. That is the same value the running yy reaches (10, 35,
        // 60, 200, 235, 275), and later rows keep counting from yy.
        m_xAccessPersonalPanel.setLocation(m_xAccessPersonalPanel.getLocation().x, 275);
        
        m_xEmpsNamePanel = new EmpsChoosePanel(Common.getStr("RulesTab.affectedAccessPoints.edit"), 105);
        m_xAccessPersonalPanel.add(m_xEmpsNamePanel);
        m_xEmpsNamePanel.setBounds(20, 20, 460, 20);
        m_xEmpsNamePanel.setOpaque(false);
        m_xEmpsNamePanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onAffectedPersonalClick();
            }
        });
        
        // Aps
        m_xAccessPointsPanel = new JPanel();
        m_xAccessPointsPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.affectedAccessPoints")));
        xMainEditPanel.add(m_xAccessPointsPanel);
        m_xAccessPointsPanel.setBounds(10, yy += 60, 500, 55);
        m_xAccessPointsPanel.setOpaque(false);
        m_xAccessPointsPanel.setLayout(null);
        
        m_xAccessPointsField = new JLabel();
        m_xAccessPointsField.setBorder(new LineBorder(Color.BLACK));
        m_xAccessPointsField.setOpaque(false);
        m_xAccessPointsPanel.add(m_xAccessPointsField);
        m_xAccessPointsField.setBounds(20, 20, 355, 20);
        
        m_xAccessPointsChaButton = new JButton(Common.getStr("RulesTab.affectedAccessPoints.edit"));
        m_xAccessPointsPanel.add(m_xAccessPointsChaButton);
        m_xAccessPointsChaButton.setBounds(375, 20, 105, 20);
        m_xAccessPointsChaButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onAffectedApClick();
            }
        });
        
        // For guest
        m_xApplyingForGuestCheck = new JCheckBox(Common.getStr("RulesTab.Edit.ApplyForGuest"));
        m_xApplyingForGuestCheck.setBounds(10, yy += 60, 460, 20);
        m_xApplyingForGuestCheck.setOpaque(false);
        // The checkbox is always created, so other code can read it, but it is shown only with the
        // guest module.
        if (m_bGuestModule) {
            xMainEditPanel.add(m_xApplyingForGuestCheck);
        }
        m_xApplyingForGuestCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        
        m_xGuestQuestionButton = new HelpButton(Common.getStr("RulesTab.Edit.ApplyForGuest.Help"));
        m_xGuestQuestionButton.setBounds(470, yy, 20, 20);
        if (m_bGuestModule) {
            xMainEditPanel.add(m_xGuestQuestionButton);
        }
        m_xGuestQuestionButton.setFocusPainted(false);
        
        // ==== DAYS TAB ===========================================================
        
        JPanel xDaysEditPanel = new JPanel();
        xDaysEditPanel.setLayout(null);
        xDaysEditPanel.setOpaque(false);
        m_xDaysTab = new JScrollPane(xDaysEditPanel);
        m_xDaysTab.getVerticalScrollBar().setUnitIncrement(10);
        m_xDaysTab.setBorder(BorderFactory.createEmptyBorder());
        m_xDaysTab.setOpaque(false);
        m_xDaysTab.getViewport().setOpaque(false);
        m_xTabs.add(Common.getStr("RulesTab.Edit.daysTab"), m_xDaysTab);
        // This flag records that the days tab is currently in m_xTabs, so it can be detached and
        // reattached.
        m_isDaysTabAttached = true;
        
        m_xOverrideWTCheck = new JCheckBox(Common.getStr("RulesTab.Edit.overrideWT"));
        // The override checkbox is shown only with the work-time module, but it is always created
        // and positioned.
        if (m_bWrkTimeModule) {
            xDaysEditPanel.add(m_xOverrideWTCheck);
        }
        m_xOverrideWTCheck.setBounds(10, 5, 435, 20);
        m_xOverrideWTCheck.setOpaque(false);
        m_xOverrideWTCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateOverrideWTControls();
                setModified(true);
            }
        });
        
        JPanel xDaysPanel = new JPanel();
        xDaysPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.days")));
        xDaysPanel.setLayout(null);
        xDaysPanel.setOpaque(false);
        xDaysPanel.setBounds(10, 30, 315, 255);
        xDaysEditPanel.add(xDaysPanel);
        
        m_xDaysEditor = new DayListEditor(null, true, m_bWrkTimeModule, false, null);
        m_xDaysEditor.setBounds(10, 15, 295, 235);
        xDaysPanel.add(m_xDaysEditor);
        
        new DaysClipboard(m_xDaysEditor.getDaysTable(), new DaysClipboardListener() {
            @Override
            public void onCopy() {
                copyDays(false);
            }
            @Override
            public void onPaste() {
                pasteDays(false);
            }
        });
        m_xDaysEditor.addSelectionListener(new DaySelectionListener() {
            @Override
            public void selectionChanged(int iSelection) {
                onDaySelectionChanged(iSelection, false);
                // Selecting a day in one list quietly clears the other list, so only one day at a
                // time is shown in the day editor.
                m_xSpecDaysEditor.clearSelectionQuietly();
            }
        });
        m_xDaysEditor.addChangeListener(new DayListChangeListener() {
            @Override
            public void onChanged() {
                setModified(true);
            }
        });
        
        JPanel xSpecDaysPanel = new JPanel();
        xSpecDaysPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.specDays")));
        xSpecDaysPanel.setLayout(null);
        xSpecDaysPanel.setOpaque(false);
        xSpecDaysPanel.setBounds(10, 290, 315, 250);
        xDaysEditPanel.add(xSpecDaysPanel);
        
        m_xSpecDaysEditor = new DayListEditor(null, false, m_bWrkTimeModule, true, null);
        m_xSpecDaysEditor.setBounds(10, 15, 295, 235);
        xSpecDaysPanel.add(m_xSpecDaysEditor);
        new DaysClipboard(m_xSpecDaysEditor.getDaysTable(), new DaysClipboardListener() {
            @Override
            public void onCopy() {
                copyDays(true);
            }
            @Override
            public void onPaste() {
                pasteDays(true);
            }
        });
        
        m_xSpecDaysEditor.addSelectionListener(new DaySelectionListener() {
            @Override
            public void selectionChanged(int iSelection) {
                onDaySelectionChanged(iSelection, true);
                // This is the counterpart of the regular-days listener: a selection here clears
                // the regular list without firing its listener.
                m_xDaysEditor.clearSelectionQuietly();
            }
        });
        m_xSpecDaysEditor.addChangeListener(new DayListChangeListener() {
            @Override
            public void onChanged() {
                // A change to the special days can change which regular days are marked bold, so
                // this check runs on every edit.
                checkBoldAbilityInDaysEditor();
                setModified(true);
            }
        });
        
        m_xDayPanel = new JPanel();
        m_xDayPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("RulesTab.Edit.day")));
        m_xDayPanel.setLayout(null);
        m_xDayPanel.setOpaque(false);
        m_xDayPanel.setBounds(330, 30, 190, 510);
        xDaysEditPanel.add(m_xDayPanel);
        
        m_xDayDate = SpnxDateChooser.create();
        m_xDayDate.setBounds(10, 20, 172, 20);
        m_xDayPanel.add(m_xDayDate);
        m_xDayDate.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The flag is set while the chooser is filled from code, so that only user edits
                // count as day changes and mark the rule modified.
                if (m_isBlockDayDateListener) {
                    return;
                }
                
                if ("date".equals(evt.getPropertyName())) {
                    // The order matters here. The day's date is taken from the chooser first, and
                    // the change is then propagated before the days list re-checks bold marking.
                    updateDayDateByChooserValue();
                    onDayChanged();
                    checkBoldAbilityInDaysEditor();
                    setModified(true);
                }
            }
        });
        
        m_xDayEditor = new DayRuleEditor();
        m_xDayEditor.setLocation(new Point(8, 45));
        m_xDayPanel.add(m_xDayEditor);
        m_xDayEditor.addChangeListener(new DayRuleChangeListener() {
            @Override
            public void onChanged() {
                onDayChanged();
                setModified(true);
            }
        });
        
        // Apply and discard
        m_xApplyButton = new JButton(Common.getStr("RulesTab.Edit.apply"));
        xItemEditButtonPanel.add(m_xApplyButton);
        m_xApplyButton.setBounds(10, 10, 140, 30);
        m_xApplyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onApplyClick();
            }
        });
        
        m_xDiscardButton = new JButton(Common.getStr("RulesTab.Edit.discard"));
        xItemEditButtonPanel.add(m_xDiscardButton);
        m_xDiscardButton.setBounds(160, 10, 140, 30);
        m_xDiscardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onDiscardClick();
            }
        });
        
        // ==== SPEC RULES TAB ========================================================
        
        JPanel xSpecRulesEditPanel = new JPanel();
        xSpecRulesEditPanel.setLayout(null);
        xSpecRulesEditPanel.setOpaque(false);
        m_xSpecTab = new JScrollPane(xSpecRulesEditPanel);
        m_xSpecTab.getVerticalScrollBar().setUnitIncrement(10);
        m_xSpecTab.setBorder(BorderFactory.createEmptyBorder());
        m_xSpecTab.setOpaque(false);
        m_xSpecTab.getViewport().setOpaque(false);
        m_xTabs.add(Common.getStr("RulesTab.Edit.specTab"), m_xSpecTab);
        // This flag plays the same role for the special-rules tab.
        m_isSpecTabAttached = true;
        
        ActionListener xSetModActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                setModified(true);
            }
        };
        
        // =====WORK TIME MODE
        int y = 5;
        JLabel xSpecWorkTimeMode = new JLabel(Common.getStr("RulesTab.Edit.specTab.WorkTimeMode"));
        xSpecRulesEditPanel.add(xSpecWorkTimeMode);
        xSpecWorkTimeMode.setBounds(10, y, 430, 20);
        y += 20;
        
        ActionListener xWTModeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The zone picker is shown only in ZONE mode. Its selection is left untouched when
                // the mode switches to PERIM.
                m_xZonesItemsSelectLine.setVisible(m_xWorkTimeCombo.getSelectedItem() == RuleDataItem.WorkTimeMode.ZONE);
            }
        };
        m_xWorkTimeCombo = new JComboBox<>();
        m_xWorkTimeCombo.addItem(RuleDataItem.WorkTimeMode.PERIM);
        m_xWorkTimeCombo.addItem(RuleDataItem.WorkTimeMode.ZONE);
        m_xWorkTimeCombo.setBounds(30, y, 385, 20);
        xSpecRulesEditPanel.add(m_xWorkTimeCombo);
        m_xWorkTimeCombo.setOpaque(false);
        m_xWorkTimeCombo.addActionListener(xSetModActionListener);
        m_xWorkTimeCombo.addActionListener(xWTModeListener);
        y += 20;
        
        m_xZonesItemsSelectLine = new ItemsSelectLine(Common.getStr("ZonesChooserDialog.Title"), 
                new ItemsSelectLine.DataLoader() {
            @Override
            public int loadData(Map<Integer, String> xIDsNamesMap) {
                // Zones are reloaded from the database on each load. The returned count is the
                // number of distinct ids, because a repeated id overwrites the earlier one.
                Database.getZoneDataHolder().updateFromDb();
                for (int i = 0; i < Database.getZoneDataHolder().getCount(); i++) {
                    xIDsNamesMap.put(Database.getZoneDataHolder().getItem(i).getId(),
                                     Database.getZoneDataHolder().getItem(i).getName());
                }
                return xIDsNamesMap.size();
            }
        }, false);
        xSpecRulesEditPanel.add(m_xZonesItemsSelectLine);
        m_xZonesItemsSelectLine.setBounds(30, y, 385, 20);
        m_xZonesItemsSelectLine.addListener(xSetModActionListener);
        // This listener is registered statically with ParamEditDialog, so zone changes made in
        // that dialog refresh the picker here.
        ParamEditDialog.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                loadWorkTimeZonesForSelectLine();
            }
        });
        y += 30;
        
        // =====IN_OUT_OP
        JLabel xSpecOpTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Op"));
        xSpecRulesEditPanel.add(xSpecOpTitleLabel);
        xSpecOpTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInOpCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Op.In"));
        xSpecRulesEditPanel.add(m_xInOpCheck);
        m_xInOpCheck.setBounds(30, y, 210, 20);
        m_xInOpCheck.setOpaque(false);
        m_xInOpCheck.addActionListener(xSetModActionListener);
        
        m_xOutOpCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Op.Out"));
        xSpecRulesEditPanel.add(m_xOutOpCheck);
        m_xOutOpCheck.setBounds(245, y, 210, 20);
        m_xOutOpCheck.setOpaque(false);
        m_xOutOpCheck.addActionListener(xSetModActionListener);
        y += 30;
        
        // ==== TWO PASS
        JLabel xTwoPassTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.TwoPass"));
        xSpecRulesEditPanel.add(xTwoPassTitleLabel);
        xTwoPassTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInTwoPassCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.TwoPass.In"));
        xSpecRulesEditPanel.add(m_xInTwoPassCheck);
        m_xInTwoPassCheck.setBounds(30, y, 210, 20);
        m_xInTwoPassCheck.setOpaque(false);
        m_xInTwoPassCheck.addActionListener(xSetModActionListener);
        
        m_xOutTwoPassCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.TwoPass.Out"));
        xSpecRulesEditPanel.add(m_xOutTwoPassCheck);
        m_xOutTwoPassCheck.setBounds(245, y, 210, 20);
        m_xOutTwoPassCheck.setOpaque(false);
        m_xOutTwoPassCheck.addActionListener(xSetModActionListener);
        y += 30;
        
        // =====REQ PIN
        JLabel xReqPinTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ReqPin"));
        xSpecRulesEditPanel.add(xReqPinTitleLabel);
        xReqPinTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInReqPinCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ReqPin.In"));
        xSpecRulesEditPanel.add(m_xInReqPinCheck);
        m_xInReqPinCheck.setBounds(30, y, 210, 20);
        m_xInReqPinCheck.setOpaque(false);
        m_xInReqPinCheck.addActionListener(xSetModActionListener);
        
        m_xOutReqPinCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ReqPin.Out"));
        xSpecRulesEditPanel.add(m_xOutReqPinCheck);
        m_xOutReqPinCheck.setBounds(245, y, 210, 20);
        m_xOutReqPinCheck.setOpaque(false);
        m_xOutReqPinCheck.addActionListener(xSetModActionListener);
        y += 30;
        
        // ==============EXTRA READERS
        JLabel xSpecExtraInTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ExtraReaders.In"));
        xSpecRulesEditPanel.add(xSpecExtraInTitleLabel);
        xSpecExtraInTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xInExtraCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xInExtraCombo);
        m_xInExtraCombo.setOpaque(false);
        m_xInExtraCombo.setBounds(30, y, 400, 20);
        m_xInExtraCombo.addActionListener(xSetModActionListener);
        // Fill
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.DEFAULT);
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.GUESTREADER);
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.REGISTRATOR);
        m_xInExtraCombo.addItem(RuleDataItem.ExtReaderConf.PRIMARYONLY);
        y += 30;
        
        JLabel xSpecExtraOutTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ExtraReaders.Out"));
        xSpecRulesEditPanel.add(xSpecExtraOutTitleLabel);
        xSpecExtraOutTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xOutExtraCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xOutExtraCombo);
        m_xOutExtraCombo.setOpaque(false);
        m_xOutExtraCombo.setBounds(30, y, 400, 20);
        m_xOutExtraCombo.addActionListener(xSetModActionListener);
        // Fill
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.DEFAULT);
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.GUESTREADER);
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.REGISTRATOR);
        m_xOutExtraCombo.addItem(RuleDataItem.ExtReaderConf.PRIMARYONLY);
        y += 30;
        
        // ==============DReadAction
        JLabel xSpecDReadActionTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.DReadAction"));
        xSpecRulesEditPanel.add(xSpecDReadActionTitleLabel);
        xSpecDReadActionTitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xDReadActionCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xDReadActionCombo);
        m_xDReadActionCombo.setOpaque(false);
        m_xDReadActionCombo.setBounds(30, y, 400, 20);
        m_xDReadActionCombo.addActionListener(xSetModActionListener);
        // Fill
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.NO_ACTION);
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.NORMAL_UNLOCKED);
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.NORMAL_LOCKED);
        m_xDReadActionCombo.addItem(RuleDataItem.DReadAction.LOCKED_UNLOCKED);
        y += 30;

        // === SPEC_EXP_TIMECOLLECT
        m_xSpecExpTimeCollectCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ExpTimeCollect"));
        xSpecRulesEditPanel.add(m_xSpecExpTimeCollectCheck);
        m_xSpecExpTimeCollectCheck.setBounds(10, y, 430, 20);
        m_xSpecExpTimeCollectCheck.setOpaque(false);
        m_xSpecExpTimeCollectCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        y += 30;
        
        // ==== ESCORT
        JPanel xEscortPanel = new JPanel();xEscortPanel.setBounds(0, y, 525, 110);xEscortPanel.setLayout(null);xEscortPanel.setOpaque(false);
        xSpecRulesEditPanel.add(xEscortPanel);
        
        JLabel xEscortTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Escort"));
        xEscortPanel.add(xEscortTitleLabel);
        xEscortTitleLabel.setBounds(10, 0, 430, 20);
        
        m_xInEscortCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Escort.In"));
        xEscortPanel.add(m_xInEscortCheck);
        m_xInEscortCheck.setBounds(30, 20, 210, 20);
        m_xInEscortCheck.setOpaque(false);
        m_xInEscortCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The escort group can be edited only while at least one escort direction is
                // checked.
                m_xEscortGroupPanel.setEnabled(m_xOutEscortCheck.isSelected() || m_xInEscortCheck.isSelected());
                setModified(true);
            }
        });
        
        m_xOutEscortCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Escort.Out"));
        xEscortPanel.add(m_xOutEscortCheck);
        m_xOutEscortCheck.setBounds(245, 20, 210, 20);
        m_xOutEscortCheck.setOpaque(false);
        m_xOutEscortCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This uses the same rule as the in-direction checkbox, so either box keeps the
                // group enabled.
                m_xEscortGroupPanel.setEnabled(m_xOutEscortCheck.isSelected() || m_xInEscortCheck.isSelected());
                setModified(true);
            }
        });
        
        // ==== ESCORT GROUP
        m_xAffectedEscortGroupPanel = new JPanel();
        m_xAffectedEscortGroupPanel.setBorder(new TitledBorder(Common.getStr("RulesTab.Edit.specTab.Escort.EscortGroup")));
        xEscortPanel.add(m_xAffectedEscortGroupPanel);
        m_xAffectedEscortGroupPanel.setLayout(null);
        m_xAffectedEscortGroupPanel.setBounds(10, 45, 425, 55);
        m_xAffectedEscortGroupPanel.setOpaque(false);
        
        m_xEscortGroupPanel = new EmpsChoosePanel("...", 30);
        m_xAffectedEscortGroupPanel.add(m_xEscortGroupPanel);
        m_xEscortGroupPanel.setBounds(20, 20, 385, 20);
        m_xEscortGroupPanel.setOpaque(false);
        m_xEscortGroupPanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                setModified(true);
            }
        });
        y += 105;
        
        JLabel escortProbLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Escort.Prob"));
        xSpecRulesEditPanel.add(escortProbLabel);
        escortProbLabel.setBounds(30, y, 250, 20);
        
        m_xEscortProbField = new JTextField();
        xSpecRulesEditPanel.add(m_xEscortProbField);
        m_xEscortProbField.setBounds(280, y, 50, 20);
        m_xEscortProbField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {}
            // Attribute changes are ignored; only inserted or removed text marks the rule
            // modified.
            @Override
            public void insertUpdate(DocumentEvent e) {
                setModified(true);
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                setModified(true);
            }
        });
        
        JLabel escortProbPLabel = new JLabel("%");
        escortProbPLabel.setBounds(335, y, 20, 20);
        xSpecRulesEditPanel.add(escortProbPLabel);
        
        y += 30;
        
        // ==== SPEC_PAYITEM
        if (ModuleManager.get().isRulePayEnabled()) {
            m_xSpecPayItemBCheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.SPEC_PAYITEM.B"));
            xSpecRulesEditPanel.add(m_xSpecPayItemBCheck);
            m_xSpecPayItemBCheck.setBounds(10, y, 430, 20);
            m_xSpecPayItemBCheck.setOpaque(false);
            m_xSpecPayItemBCheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The menu-item picker follows its checkbox, B here and A below.
                    m_xSpecPayMenuItemSelectB.setEnabled(m_xSpecPayItemBCheck.isSelected());
                    setModified(true);
                }
            });
            y += 30;
            m_xSpecPayMenuItemSelectB = new MenuItemSelectPanel();
            m_xSpecPayMenuItemSelectB.setBounds(30, y, 430, 20);
            xSpecRulesEditPanel.add(m_xSpecPayMenuItemSelectB);
            m_xSpecPayMenuItemSelectB.addListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent ce) {
                    setModified(true);
                }
            });
            y += 30;

            m_xSpecPayItemACheck = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.SPEC_PAYITEM.A"));
            xSpecRulesEditPanel.add(m_xSpecPayItemACheck);
            m_xSpecPayItemACheck.setBounds(10, y, 430, 20);
            m_xSpecPayItemACheck.setOpaque(false);
            m_xSpecPayItemACheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_xSpecPayMenuItemSelectA.setEnabled(m_xSpecPayItemACheck.isSelected());
                    setModified(true);
                }
            });
            y += 30;
            m_xSpecPayMenuItemSelectA = new MenuItemSelectPanel();
            m_xSpecPayMenuItemSelectA.setBounds(30, y, 430, 20);
            xSpecRulesEditPanel.add(m_xSpecPayMenuItemSelectA);
            m_xSpecPayMenuItemSelectA.addListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent ce) {
                    setModified(true);
                }
            });
            y += 30;
        }
        
        // ==== LPR POLICY
        JLabel xLprPolicyBLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.LprPolicyB"));
        xSpecRulesEditPanel.add(xLprPolicyBLabel);
        xLprPolicyBLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xLprPolicyBCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xLprPolicyBCombo);
        m_xLprPolicyBCombo.setOpaque(false);
        m_xLprPolicyBCombo.setBounds(30, y, 400, 20);
        m_xLprPolicyBCombo.addActionListener(xSetModActionListener);
        y += 30;
        
        JLabel xLprPolicyALabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.LprPolicyA"));
        xSpecRulesEditPanel.add(xLprPolicyALabel);
        xLprPolicyALabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xLprPolicyACombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xLprPolicyACombo);
        m_xLprPolicyACombo.setOpaque(false);
        m_xLprPolicyACombo.setBounds(30, y, 400, 20);
        m_xLprPolicyACombo.addActionListener(xSetModActionListener);
        y += 30;
        
        // Both LPR combos list every policy value, in declaration order.
        for (RuleDataItem.LprPolicy x: RuleDataItem.LprPolicy.values()) {
            m_xLprPolicyACombo.addItem(x);
            m_xLprPolicyBCombo.addItem(x);
        }
        
        // ==== FACE RECOGNITION
        
        // ====IN_FACE
        JLabel xSpecFaceIBTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceIB"));
        xSpecRulesEditPanel.add(xSpecFaceIBTitleLabel);
        xSpecFaceIBTitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xInFaceICombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xInFaceICombo);
        m_xInFaceICombo.setOpaque(false);
        m_xInFaceICombo.setBounds(30, y, 400, 20);
        m_xInFaceICombo.addActionListener(xSetModActionListener);
        
        m_xInFaceICombo.addItem(RuleDataItem.FaceIPolicy.OFF);
        m_xInFaceICombo.addItem(RuleDataItem.FaceIPolicy.ON);
        
        y += 30;
        
        JLabel xSpecFaceIATitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceIA"));
        xSpecRulesEditPanel.add(xSpecFaceIATitleLabel);
        xSpecFaceIATitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xOutFaceICombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xOutFaceICombo);
        m_xOutFaceICombo.setOpaque(false);
        m_xOutFaceICombo.setBounds(30, y, 400, 20);
        m_xOutFaceICombo.addActionListener(xSetModActionListener);
        
        m_xOutFaceICombo.addItem(RuleDataItem.FaceIPolicy.OFF);
        m_xOutFaceICombo.addItem(RuleDataItem.FaceIPolicy.ON);
        
        y += 30;
        
        // ==== IN_FACE_V
        JLabel xSpecFaceVBTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceVB"));
        xSpecRulesEditPanel.add(xSpecFaceVBTitleLabel);
        xSpecFaceVBTitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xInFaceVCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xInFaceVCombo);
        m_xInFaceVCombo.setOpaque(false);
        m_xInFaceVCombo.setBounds(30, y, 400, 20);
        m_xInFaceVCombo.addActionListener(xSetModActionListener);
        
        // fill
        m_xInFaceVCombo.addItem(RuleDataItem.FaceVPolicy.OFF);
        m_xInFaceVCombo.addItem(RuleDataItem.FaceVPolicy.SOFT);
        m_xInFaceVCombo.addItem(RuleDataItem.FaceVPolicy.HARD);
        
        y += 30;
        
        JLabel xSpecFaceVATitleLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.FaceVA"));
        xSpecRulesEditPanel.add(xSpecFaceVATitleLabel);
        xSpecFaceVATitleLabel.setBounds(10, y, 450, 20);
        y += 20;
        

        m_xOutFaceVCombo = new JComboBox<>();
        xSpecRulesEditPanel.add(m_xOutFaceVCombo);
        m_xOutFaceVCombo.setOpaque(false);
        m_xOutFaceVCombo.setBounds(30, y, 400, 20);
        m_xOutFaceVCombo.addActionListener(xSetModActionListener);
        
        // fill
        m_xOutFaceVCombo.addItem(RuleDataItem.FaceVPolicy.OFF);
        m_xOutFaceVCombo.addItem(RuleDataItem.FaceVPolicy.SOFT);
        m_xOutFaceVCombo.addItem(RuleDataItem.FaceVPolicy.HARD);

        y += 30;
        
        // === SIDEPARAM0
        String sideParam0Value = Configuration.get().getValue("AccessRules_SideParam0Bool");
        // An empty configuration value counts as not set. The checkbox is created only for a
        // non-empty value, so m_xSideParam0Check stays null otherwise, and any reader of it must
        // check for null.
        if (sideParam0Value != null && sideParam0Value.length() < 1) {
            sideParam0Value = null;
        }
        if (sideParam0Value != null) {
            m_xSideParam0Check = new JCheckBox(sideParam0Value);
            xSpecRulesEditPanel.add(m_xSideParam0Check);
            m_xSideParam0Check.setBounds(10, y, 430, 20);
            m_xSideParam0Check.setOpaque(false);
            m_xSideParam0Check.addActionListener(xSetModActionListener);
            y += 30;
        }
        
        // ==== COND
        m_xCondLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.Cond"));
        xSpecRulesEditPanel.add(m_xCondLabel);
        m_xCondLabel.setBounds(10, y, 450, 20);
        y += 20;
        
        m_xCondEditor = new DisplayCondPanel();
        xSpecRulesEditPanel.add(m_xCondEditor);
        m_xCondEditor.setBounds(30, y, 400, 20);
        m_xCondEditor.addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                setModified(true);
            }
        });
        y += 30;
        
        // ==== ALKO
        JLabel xAlkoTestTitleLabel = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.Title"));
        xSpecRulesEditPanel.add(xAlkoTestTitleLabel);
        
        m_xAlkoDirCheckB = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.DirB"));
        xSpecRulesEditPanel.add(m_xAlkoDirCheckB);
        m_xAlkoDirCheckB.setOpaque(false);
        m_xAlkoDirCheckB.addActionListener(xSetModActionListener);
        m_xAlkoDirCheckB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This writes straight into m_xCurrentItem before Apply. Checking the box gives
                // 100, unchecking gives 0, and the field is then refilled from the item. A rule
                // must therefore be loaded before this control can be used.
                if (m_xAlkoDirCheckB.isSelected()) {
                    m_xCurrentItem.setSpecAlkoProbB(100);
                } else {
                    m_xCurrentItem.setSpecAlkoProbB(0);
                }
                
                m_xAlkoTestFieldB.setText(Integer.toString(m_xCurrentItem.getSpecAlkoProbB()));
                
                updateAlkoControlsState();
                
                updateParkingTariffControlState();
            }
        });
        
        m_xAlkoDirCheckA = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.DirA"));
        xSpecRulesEditPanel.add(m_xAlkoDirCheckA);
        m_xAlkoDirCheckA.setOpaque(false);
        m_xAlkoDirCheckA.addActionListener(xSetModActionListener);
        m_xAlkoDirCheckA.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This mirrors direction B: 100 when checked, 0 when not, written to the current
                // item and echoed into m_xAlkoTestFieldA.
                if (m_xAlkoDirCheckA.isSelected()) {
                    m_xCurrentItem.setSpecAlkoProbA(100);
                } else {
                    m_xCurrentItem.setSpecAlkoProbA(0);
                }
                
                m_xAlkoTestFieldA.setText(Integer.toString(m_xCurrentItem.getSpecAlkoProbA()));
                
                updateAlkoControlsState();
                updateParkingTariffControlState();
            }
        });
        
        m_xAlkoPanel1B = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel1B);
        m_xAlkoPanel1B.setOpaque(false);
        m_xAlkoPanel1B.setLayout(new BoxLayout(m_xAlkoPanel1B, BoxLayout.X_AXIS));
        m_xAlkoPanel1A = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel1A);
        m_xAlkoPanel1A.setOpaque(false);
        m_xAlkoPanel1A.setLayout(new BoxLayout(m_xAlkoPanel1A, BoxLayout.X_AXIS));
        
        m_xAlkoPassWhenExcessCheckB = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess"));
        m_xAlkoPanel1B.add(m_xAlkoPassWhenExcessCheckB);
        m_xAlkoPassWhenExcessCheckB.setOpaque(false);
        m_xAlkoPassWhenExcessCheckB.addActionListener(xSetModActionListener);
        m_xAlkoPassWhenExcessCheckB.setPreferredSize(new Dimension(210, 20));
        
        m_xAlkoPassWhenExcessCheckA = new JCheckBox(Common.getStr("RulesTab.Edit.spacTab.Alko.PassWhenExcess"));
        m_xAlkoPanel1A.add(m_xAlkoPassWhenExcessCheckA);
        m_xAlkoPassWhenExcessCheckA.setOpaque(false);
        m_xAlkoPassWhenExcessCheckA.addActionListener(xSetModActionListener);
        m_xAlkoPassWhenExcessCheckA.setPreferredSize(new Dimension(210, 20));
        
        m_xAlkoPanel2B = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel2B);
        m_xAlkoPanel2B.setOpaque(false);
        m_xAlkoPanel2B.setLayout(new BoxLayout(m_xAlkoPanel2B, BoxLayout.X_AXIS));
        m_xAlkoPanel2A = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoPanel2A);
        m_xAlkoPanel2A.setOpaque(false);
        m_xAlkoPanel2A.setLayout(new BoxLayout(m_xAlkoPanel2A, BoxLayout.X_AXIS));
        
        JLabel xAlkoTestLabelB = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.TestLabel"));
        m_xAlkoPanel2B.add(xAlkoTestLabelB);
        xAlkoTestLabelB.setPreferredSize(new Dimension(130, 20));
        
        JLabel xAlkoTestLabelA = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.TestLabel"));
        m_xAlkoPanel2A.add(xAlkoTestLabelA);
        xAlkoTestLabelA.setPreferredSize(new Dimension(130, 20));
        
        // One formatter is shared by both test-probability fields, so both accept only whole
        // percentages from 0 to 100.
        NumberFormatter xNF = new NumberFormatter();
        xNF.setMinimum(0);
        xNF.setMaximum(100);
        m_xAlkoTestFieldB = new FormattedField(xNF, null) {
            @Override
            public String getOldValue() throws UnsupportedOperationException {
                // getOldValue reads the loaded item, so FormattedField can compare the typed text
                // against it and report only real changes.
                return Integer.toString(m_xCurrentItem.getSpecAlkoProbB());
            }   
        };
        m_xAlkoPanel2B.add(m_xAlkoTestFieldB);
        m_xAlkoTestFieldB.setPreferredSize(new Dimension(35, 20));
        m_xAlkoTestFieldB.addFormattedFieldListener(new FormattedField.FormattedFieldListeneer() {
            @Override
            public void onFormattedFieldContentReallyChanged() {
                setModified(true);
            }
        });
        
        m_xAlkoTestFieldA = new FormattedField(xNF, null) {
            @Override
            public String getOldValue() throws UnsupportedOperationException {
                return Integer.toString(m_xCurrentItem.getSpecAlkoProbA());
            }   
        };
        m_xAlkoPanel2A.add(m_xAlkoTestFieldA);
        m_xAlkoTestFieldA.setPreferredSize(new Dimension(35, 20));
        m_xAlkoTestFieldA.addFormattedFieldListener(new FormattedField.FormattedFieldListeneer() {
            @Override
            public void onFormattedFieldContentReallyChanged() {
                setModified(true);
            }
        });
        
        JLabel xAlkoTestPerCentLabelB = new JLabel("%");
        m_xAlkoPanel2B.add(Box.createRigidArea(new Dimension(5, 0)));
        m_xAlkoPanel2B.add(xAlkoTestPerCentLabelB);
        xAlkoTestPerCentLabelB.setPreferredSize(new Dimension(20, 20));
        
        JLabel xAlkoTestPerCentLabelA = new JLabel("%");
        m_xAlkoPanel2A.add(Box.createRigidArea(new Dimension(5, 0)));
        m_xAlkoPanel2A.add(xAlkoTestPerCentLabelA);
        xAlkoTestPerCentLabelA.setPreferredSize(new Dimension(20, 20));
        
        try {
            MaskFormatter xMF = new MaskFormatter("#.##");
            xMF.setPlaceholderCharacter('0');
            m_xAlkoMaxConcField = new FormattedField(xMF, "0.00") {
                @Override
                public String getOldValue() throws UnsupportedOperationException {
                    // The item stores the maximum concentration as an integer in hundredths, shown
                    // through the "#.##" mask. For example, 25 is shown as 0.25 and 150 as 1.5.
                    return Double.toString(m_xCurrentItem.getSpecAlkoMax()/100.0);
                }   
            };
        } catch (ParseException xPE) {
            Common.logException(xPE);
        }
        m_xAlkoMaxConcField.addFormattedFieldListener(new FormattedField.FormattedFieldListeneer() {
            @Override
            public void onFormattedFieldContentReallyChanged() {
                setModified(true);
            }
        });
        m_xAlkoMaxConcPanel = new JPanel();
        xSpecRulesEditPanel.add(m_xAlkoMaxConcPanel);
        m_xAlkoMaxConcPanel.setOpaque(false);
        m_xAlkoMaxConcPanel.setLayout(new BoxLayout(m_xAlkoMaxConcPanel, BoxLayout.X_AXIS));
        
        JLabel xAlkoMaxConcLabel = new JLabel(Common.getStr("RulesTab.Edit.spacTab.Alko.MaxConcLabel"));
        xAlkoMaxConcLabel.setPreferredSize(new Dimension(200, 20));
        m_xAlkoMaxConcPanel.add(xAlkoMaxConcLabel);
        m_xAlkoMaxConcField.setPreferredSize(new Dimension(35, 20));
        m_xAlkoMaxConcPanel.add(m_xAlkoMaxConcField);
        m_xAlkoMaxConcPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        
        // The alko rows are positioned only after all their panels exist, continuing the running
        // y: title, direction checks, pass-on-excess, test percentage, then max concentration, 20
        // pixels each.
        xAlkoTestTitleLabel.setBounds(10, y, 430, 20);
        y += 20;
        
        m_xAlkoDirCheckB.setBounds(30, y, 210, 20);
        m_xAlkoDirCheckA.setBounds(245, y, 210, 20);
        y += 20;
        
        m_xAlkoPanel1B.setBounds(30, y, 195, 20);
        m_xAlkoPanel1A.setBounds(245, y, 195, 20);
        y += 20;
        
        m_xAlkoPanel2B.setBounds(35, y, 190, 20);
        m_xAlkoPanel2A.setBounds(250, y, 190, 20);
        y += 20;
        
        m_xAlkoMaxConcPanel.setBounds(35, y, 260, 20);
        y += 20;
        
        // ===== PARKING TARIFF
        m_xParkingTariffLabel = new JLabel(Common.getStr("RulesTab.Edit.specTab.ParkingTariff"));
        
        m_xParkingTariffCombo = new JComboBox<>();
        m_xParkingTariffCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
  
                // A selection change fires DESELECTED for the old item and then SELECTED for the
                // new one. Ignoring the first makes setModified run once per change.
                if (e.getStateChange()==ItemEvent.DESELECTED)
                    return;
                
                setModified(true);
            }
        });
        
        xSpecRulesEditPanel.add(m_xParkingTariffLabel);
        xSpecRulesEditPanel.add(m_xParkingTariffCombo);

        // The panel height follows the final y, so the scroll pane can reach the last row. The
        // extra 50 pixels add room at the bottom.
        Dimension panelDim = new Dimension(350, y + 50);
        xSpecRulesEditPanel.setPreferredSize(panelDim);
        add(xPanel1, BorderLayout.CENTER);
        add(xPanel2, BorderLayout.EAST);
        // This sets the initial enabled state of all controls once the whole layout exists.
        updateControlsState();
    }
}
