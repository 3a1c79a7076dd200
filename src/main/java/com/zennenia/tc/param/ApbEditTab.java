/*
 * A settings tab that edits two features held in Globals and the database. The first is a time
 * value (APB_TIME) with the staff and departments it covers. The second is a blocking setup
 * (APL_TIME) with source devices, target devices, staff and departments. cfgToPanel loads all of
 * these into the controls and sets, and every user edit calls notifyChangeListeners. panelToCfg
 * writes everything back, sends three async messages to the server and records the changes in
 * UserLog. The person sets are created in cfgToPanel, and the chooser buttons start from them, so
 * cfgToPanel must run before those buttons are used.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalChooserDialogWithCheckboxes;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.personal.StoredEmpSet;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ApbEditTab extends ParamEditTab
{
    /**
     * Tab title taken from the resource strings.
     */
    public static String NAME = Common.getStr("ApbEditTab.Title");

    /**
     * Value stored in APB_TIME for the unlimited option; cfgToPanel, getPanelDefinedValue and
     * apbTimeToStr all compare against it.
     */
    private static final int UNLIM_TIME = Integer.MAX_VALUE;

    /**
     * Turns the first feature on or off; when it is unchecked, panelToCfg stores 0 and empty
     * person sets.
     */
    private JCheckBox offOnCheck;

    /**
     * Holds the time options and the staff/department buttons, and is shown only while offOnCheck
     * is checked.
     */
    private JPanel paramsPanel;
    private JPanel timePanel;
    private JRadioButton time30secButton;
    private JRadioButton time5minButton;
    private JRadioButton time1dayButton;
    private JRadioButton timeCustomButton;
    /**
     * Custom time in seconds, editable only while timeCustomButton is selected.
     */
    private JTextField customTimeField;
    private RegexTextFieldValidator customTimeFieldValidator;
    private JRadioButton timeUnlimButton;

    private JLabel personalLabel;
    private JButton personalButton;
    private JLabel depLabel;
    private JButton depButton;

    /**
     * Ids classified as employees (isEmp) in cfgToPanel; departments go to depSet, but both are
     * saved into the same APB_ON flag.
     */
    private Set<Integer> personalSet;
    private Set<Integer> depSet;

    /**
     * Reads and writes the set of PERSONAL rows, keyed by ID, whose APB_ON flag is set.
     */
    private StoredEmpSet personalStoredEmpSet;

    /* APL params */
    private JPanel blockPanel;

    /**
     * Turns the blocking feature on or off; when it is unchecked, APL_TIME and all block flags are
     * cleared on save.
     */
    private JCheckBox blockObjCheck;

    private JLabel blockTimeLabel;
    private TimeField blockTimeField;

    private JLabel blockAPsLabel;
    private JButton blockAPsButton;
    /**
     * Devices whose APL_ON flag is set; it stays null if the initial read finds none, until
     * cfgToPanel reloads it.
     */
    private ApMask blockAPsMask;

    private JLabel blockTargetAPsLabel;
    private JButton blockTargetAPsButton;
    /**
     * Devices whose APL_TIME target flag (APL_TARGET) is set; it is loaded the same way as
     * blockAPsMask.
     */
    private ApMask blockTargetAPsMask;

    private JLabel blockPersonalLabel;
    private JButton blockPersonalButton;
    private JLabel blockDepLabel;
    private JButton blockDepButton;

    /**
     * Same employee/department split as personalSet and depSet, but backed by the APL_ON column of
     * PERSONAL.
     */
    private Set<Integer> blockPersonalSet;
    private Set<Integer> blockDepSet;

    private StoredEmpSet blockPersonalStoredEmpSet;

    /**
     * Builds the whole layout and wires every control to notifyChangeListeners; no value is loaded
     * here except the two device masks.
     */
    public ApbEditTab() {
        super();

        setLayout(new GridBagLayout());

        offOnCheck = new JCheckBox(Common.getStr("ApbEditTab.OffOn"));
        add(offOnCheck, new GridBagConstraints(0,0, 1, 1,
                1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        offOnCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateControls();
                notifyChangeListeners();
            }
        });

        paramsPanel = new JPanel(new GridBagLayout());
        // Spans two columns and is indented 15 pixels so that it reads as nested under offOnCheck.
        add(paramsPanel, new GridBagConstraints(0,1, 2, 1,
                1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 15, 0, 0), 0, 0));

        timePanel = new JPanel(new GridBagLayout());
        paramsPanel.add(timePanel, new GridBagConstraints(0,0, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        JLabel xTimeLabel = new JLabel(Common.getStr("ApbEditTab.Time.Title"));
        timePanel.add(xTimeLabel, new GridBagConstraints(0,0, 1, 1,
                1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        time30secButton = new JRadioButton(Common.getStr("ApbEditTab.Time.30sec"));
        timePanel.add(time30secButton, new GridBagConstraints(0,1, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0));
        time5minButton = new JRadioButton(Common.getStr("ApbEditTab.Time.5min"));
        timePanel.add(time5minButton, new GridBagConstraints(0,2, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0));
        time1dayButton = new JRadioButton(Common.getStr("ApbEditTab.Time.1day"));
        timePanel.add(time1dayButton, new GridBagConstraints(0,3, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0));
        timeCustomButton = new JRadioButton(Common.getStr("ApbEditTab.Time.custom"));
        timePanel.add(timeCustomButton, new GridBagConstraints(0,4, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0));
        timeUnlimButton = new JRadioButton(Common.getStr("ApbEditTab.Time.unlim"));
        timePanel.add(timeUnlimButton, new GridBagConstraints(0,5, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0));

        // The group makes the five time options mutually exclusive; none is selected until
        // cfgToPanel picks one.
        ButtonGroup xTimeButtonGroup = new ButtonGroup();
        xTimeButtonGroup.add(time30secButton);
        xTimeButtonGroup.add(time5minButton);
        xTimeButtonGroup.add(time1dayButton);
        xTimeButtonGroup.add(timeCustomButton);
        xTimeButtonGroup.add(timeUnlimButton);
        customTimeField = new TextFieldWithContextMenu();
        customTimeField.setPreferredSize(new Dimension(80, 20));
        // The pattern accepts digits only, and it also matches an empty string; an empty field is
        // later parsed as 0 by getPanelDefinedValue.
        customTimeFieldValidator = new RegexTextFieldValidator("\\d*");
        customTimeFieldValidator.bindTo(customTimeField);
        timePanel.add(customTimeField, new GridBagConstraints(1,4, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        // Shared by all five options so that a change of option both toggles the custom field's
        // editability and marks the tab as changed.
        ActionListener optActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                updateControls();
                notifyChangeListeners();
            }
        };

        time30secButton.addActionListener(optActionListener);
        time5minButton.addActionListener(optActionListener);
        time1dayButton.addActionListener(optActionListener);
        timeCustomButton.addActionListener(optActionListener);
        timeUnlimButton.addActionListener(optActionListener);
        // Each edit of the custom seconds marks the tab as changed; no updateControls call is
        // needed because the selected option stays the same.
        customTimeField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
                notifyChangeListeners();
            }
        });

        // Binds this set to the APB_ON column of PERSONAL, which holds both employees and
        // departments.
        personalStoredEmpSet = new StoredEmpSet();
        personalStoredEmpSet.setTableBoolField("PERSONAL", "ID", "APB_ON");

        personalLabel = new JLabel(Common.getStr("ApbEditTab.Personal.Title"));
        paramsPanel.add(personalLabel, new GridBagConstraints(0,1, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        personalButton = new JButton(Common.getStr("ApbEditTab.Personal.Button"));
        paramsPanel.add(personalButton, new GridBagConstraints(1,1, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));
        personalButton.setPreferredSize(new Dimension(200, 20));
        personalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onPersonalClick();
            }
        });

        depLabel = new JLabel(Common.getStr("ApbEditTab.Dep.Title"));
        paramsPanel.add(depLabel, new GridBagConstraints(0,2, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        depButton = new JButton(Common.getStr("ApbEditTab.Dep.Button"));
        depButton.setPreferredSize(new Dimension(200, 20));
        paramsPanel.add(depButton, new GridBagConstraints(1,2, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));
        depButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onDepClick();
            }
        });

        blockObjCheck = new JCheckBox(Common.getStr("ApbEditTab.Block.OffOn"));
        // Weight 0.01 here and 0.99 on blockPanel give almost all extra vertical space to the last
        // row, which keeps the controls packed at the top.
        add(blockObjCheck, new GridBagConstraints(0,2, 1, 1,
                0.0, 0.01,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        blockObjCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateControls();
                notifyChangeListeners();
            }
        });

        blockPanel = new JPanel(new GridBagLayout());
        add(blockPanel, new GridBagConstraints(0,3, 2, 1,
                1.0, 0.99,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 15, 0, 0), 0, 0));

        blockTimeLabel = new JLabel(Common.getStr("ApbEditTab.Block.Time"));
        blockPanel.add(blockTimeLabel, new GridBagConstraints(0,0, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        blockTimeField = new TimeField();
        blockPanel.add(blockTimeField, new GridBagConstraints(1,0, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 200, 20));
        // Changing the block time only marks the tab as changed; the seconds are read back in
        // panelToCfg.
        blockTimeField.addEntityListener(e -> notifyChangeListeners());

        // Preloads the device masks from the flag columns. A set prints as "[3, 7, 12]"; stripping
        // the brackets and spaces gives "3,7,12" for setByCommaSeparatedList. If a set is empty,
        // its mask stays null here.
        try {
            Set<Integer> xAPsSet = DbCommonRequests.readIdSetOfEnabledFromDb("DEVICES", "ID", "APL_ON");
            if (xAPsSet != null && xAPsSet.size() > 0) {
                blockAPsMask = new ApMask();
                blockAPsMask.setByCommaSeparatedList(xAPsSet.toString().substring(1, xAPsSet.toString().length() - 1).replace(" ", ""));
            }

            Set<Integer> xTargetAPsSet = DbCommonRequests.readIdSetOfEnabledFromDb("DEVICES", "ID", "APL_TARGET");
            if (xTargetAPsSet != null && xTargetAPsSet.size() > 0) {
                blockTargetAPsMask = new ApMask();
                blockTargetAPsMask.setByCommaSeparatedList(xTargetAPsSet.toString().substring(1, xTargetAPsSet.toString().length() - 1).replace(" ", ""));
            }
        }
        catch (SQLException xSQLE) {
            Common.logException(xSQLE);
        }

        blockAPsLabel = new JLabel(Common.getStr("ApbEditTab.Block.APs"));
        blockPanel.add(blockAPsLabel, new GridBagConstraints(0,1, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));

        blockAPsButton = new JButton(Common.getStr("ApbEditTab.Ap.Button"));
        blockAPsButton.setPreferredSize(new Dimension(200, 20));
        blockPanel.add(blockAPsButton, new GridBagConstraints(1,1, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));
        blockAPsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBlockAPsClick();
            }
        });

        blockTargetAPsLabel = new JLabel(Common.getStr("ApbEditTab.Block.TargetAPs"));
        blockPanel.add(blockTargetAPsLabel, new GridBagConstraints(0,2, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));

        blockTargetAPsButton = new JButton(Common.getStr("ApbEditTab.Ap.Button"));
        blockTargetAPsButton.setPreferredSize(new Dimension(200, 20));
        blockPanel.add(blockTargetAPsButton, new GridBagConstraints(1,2, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));
        blockTargetAPsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBlockTargetAPsClick();
            }
        });

        // Binds the block person set to the APL_ON column of PERSONAL.
        blockPersonalStoredEmpSet = new StoredEmpSet();
        blockPersonalStoredEmpSet.setTableBoolField("PERSONAL", "ID", "APL_ON");

        blockPersonalLabel = new JLabel(Common.getStr("ApbEditTab.Block.Personal.Title"));
        blockPanel.add(blockPersonalLabel, new GridBagConstraints(0,3, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));

        blockPersonalButton = new JButton(Common.getStr("ApbEditTab.Block.Personal.Button"));
        blockPersonalButton.setPreferredSize(new Dimension(200, 20));
        blockPanel.add(blockPersonalButton, new GridBagConstraints(1,3, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));
        blockPersonalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBlockPersonalClick();
            }
        });

        blockDepLabel = new JLabel(Common.getStr("ApbEditTab.Block.Dep.Title"));
        // Weight 1.0 on the last row of blockPanel pushes the rows above it to the top.
        blockPanel.add(blockDepLabel, new GridBagConstraints(0,4, 1, 1,
                0.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));
        blockDepButton = new JButton(Common.getStr("ApbEditTab.Block.Dep.Button"));
        blockDepButton.setPreferredSize(new Dimension(200, 20));
        blockPanel.add(blockDepButton, new GridBagConstraints(1,4, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 0), 0, 0));
        blockDepButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBlockDepClick();
            }
        });
    }

    /**
     * Opens a modal chooser seeded with depSet; only a confirmed dialog replaces the set and
     * signals a change, so a cancel keeps the old set.
     */
    private void onDepClick() {
        PersonalChooserDialogWithCheckboxes xDepartmentsChooser = new PersonalChooserDialogWithCheckboxes(
                MainWindow.get(), true);
        xDepartmentsChooser.setSet(depSet);
        if (xDepartmentsChooser.execute()) {
            depSet = xDepartmentsChooser.getResult();
            notifyChangeListeners();
        }
    }

    /**
     * Same flow as onDepClick, but for the block department set.
     */
    private void onBlockDepClick() {
        PersonalChooserDialogWithCheckboxes xDepartmentsChooser = new PersonalChooserDialogWithCheckboxes(
                MainWindow.get(), true);
        xDepartmentsChooser.setSet(blockDepSet);
        if (xDepartmentsChooser.execute()) {
            blockDepSet = xDepartmentsChooser.getResult();
            notifyChangeListeners();
        }
    }

    /**
     * Only the custom option needs checking, because every other option maps to a fixed value in
     * getPanelDefinedValue.
     */
    @Override
    public boolean validateData() {
        return !timeCustomButton.isSelected() || customTimeFieldValidator.validate();
    }

    /**
     * Order matters: values and checkboxes first, then masks and person sets, and updateControls
     * last so that visibility and editability match the loaded state.
     */
    @Override
    public void cfgToPanel() {
        try {
            int apbTime = (Globals.get().getInt("APB_TIME"));
            // Zero or a negative value means the feature is off; the 30-second option is still
            // selected so that turning it on later has an option chosen.
            if (apbTime <= 0) {
                offOnCheck.setSelected(false);
                time30secButton.setSelected(true);
            } else {
                offOnCheck.setSelected(true);
                // An exact match picks a preset, for example 300 selects 5 min and 86400 selects 1
                // day; any other positive value, such as 120, selects custom and shows "120".
                if (apbTime == 30) {
                    time30secButton.setSelected(true);
                } else if (apbTime == 300) {
                    time5minButton.setSelected(true);
                } else if (apbTime == 60 * 60 * 24) {
                    time1dayButton.setSelected(true);
                } else if (apbTime == UNLIM_TIME) {
                    timeUnlimButton.setSelected(true);
                } else {
                    timeCustomButton.setSelected(true);
                    customTimeField.setText(Integer.toString(apbTime));
                }
            }

            int aplTime = Globals.get().getInt("APL_TIME");
            // A positive APL_TIME turns blocking on; the field gets the stored seconds even when
            // that is 0.
            blockObjCheck.setSelected(aplTime > 0);
            blockTimeField.setSeconds(aplTime);
            // Re-reads both masks and replaces the ones from the constructor; an empty flag set
            // gives an empty mask, and only a failed or null read gives null.
            blockAPsMask = getCurrentAPs();
            blockTargetAPsMask = getCurrentTargetAPs();

            Set<Integer> set = personalStoredEmpSet.load();
            personalSet = new HashSet<Integer>();
            depSet = new HashSet<Integer>();
            // Each stored id is looked up. A missing id triggers one holder refresh from the
            // database and a second lookup; an id still missing is logged and dropped, so it will
            // not be saved back.
            for (int id : set) {

                if(Database.getPersonalDataHolder().getById(id) == null)
                    Database.getPersonalDataHolder().updateFromDb();

                if(Database.getPersonalDataHolder().getById(id) != null) {
                    if (Database.getPersonalDataHolder().getById(id).isEmp())
                        personalSet.add(id);
                    else
                        depSet.add(id);
                } else
                    Common.logException(new Exception("Person with id: " + id + " was not found in PersonalDataHolder"));
            }
            // The set passes through EmpSetTools.addParents here, and panelToCfg passes it through
            // removeAllDeps before saving, so these two calls form a pair.
            EmpSetTools.addParents(personalSet);

            Set<Integer> blockSet = blockPersonalStoredEmpSet.load();
            blockPersonalSet = new HashSet<Integer>();
            blockDepSet = new HashSet<Integer>();
            // Same split as above, but for the APL_ON person set.
            for (int id : blockSet) {

                if(Database.getPersonalDataHolder().getById(id) == null)
                    Database.getPersonalDataHolder().updateFromDb();

                if(Database.getPersonalDataHolder().getById(id) != null) {
                    if (Database.getPersonalDataHolder().getById(id).isEmp())
                        blockPersonalSet.add(id);
                    else
                        blockDepSet.add(id);
                }
                else
                    Common.logException(new Exception("Person with id: " + id + " was not found in PersonalDataHolder"));
            }
            EmpSetTools.addParents(blockPersonalSet);

            updateControls();
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    @Override
    public void panelToCfg() {

        // Nothing is saved when the server is not connected.
        if (Server.get().showErrorIfNotConnected()) return;

        /* APB params */
        int iApb = (getPanelDefinedValue());
        Globals.get().setInt("APB_TIME", iApb);

        /* APL params */
        int iApl = (blockObjCheck.isSelected() ? blockTimeField.getSeconds() : 0);
        Globals.get().setInt("APL_TIME", iApl);

        try {

            // Saving this empty set clears every flag in a column when its feature is unchecked.
            Set<Integer> emptySet = new HashSet<Integer>();

            if (offOnCheck.isSelected()) {
                // Runs only when the feature is on; the set is saved only in that case, and an
                // empty set is saved otherwise.
                EmpSetTools.removeAllDeps(personalSet);
            }
            // save writes the employees, then saveAppend adds the departments to the same APB_ON
            // column.
            personalStoredEmpSet.save(offOnCheck.isSelected() ? personalSet : emptySet);
            personalStoredEmpSet.saveAppend(offOnCheck.isSelected() ? depSet : emptySet);

            // Writes the device flags from the masks when blocking is on, or clears them when it
            // is off.
            DbCommonRequests.writeEnabledOfIdSetToDb("DEVICES", "ID", "APL_ON",
                    blockObjCheck.isSelected() ? blockAPsMask.toSet() : emptySet);
            DbCommonRequests.writeEnabledOfIdSetToDb("DEVICES", "ID", "APL_TARGET",
                    blockObjCheck.isSelected() ? blockTargetAPsMask.toSet() : emptySet);

            if (blockObjCheck.isSelected()) {
                EmpSetTools.removeAllDeps(blockPersonalSet);
            }
            // Same save-then-append sequence as for APB_ON, but on the APL_ON column.
            blockPersonalStoredEmpSet.save(blockObjCheck.isSelected() ? blockPersonalSet : emptySet);
            blockPersonalStoredEmpSet.saveAppend(blockObjCheck.isSelected() ? blockDepSet : emptySet);
        }
        catch (SQLException xSQLE) {
            Common.logException(xSQLE);
        }

        // Three header-only async messages tell the server that employees, devices and the APB
        // settings have changed.
        try {
            Message xMessage;
            xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SYNCEMP);
            Server.get().sendAsync(xMessage);

            xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHADEVNOTIFY);
            Server.get().sendAsync(xMessage);

            xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_APBCHANGENOTIFY);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception e) {
            Common.logException(e);
        }

        // Log
        if(iApb == 0)
            UserLog.log(Common.getStr("UserLog.apbTimeChanged.0"));
        else
            UserLog.log(Common.getStr("UserLog.apbTimeChanged.1", apbTimeToStr(iApb)));

        // apbTimeToStr also formats the block time, so a block time equal to a preset, such as
        // 300, is logged with that preset's label.
        if(iApl == 0)
            UserLog.log(Common.getStr("UserLog.aplTimeChanged.0"));
        else
            UserLog.log(Common.getStr("UserLog.aplTimeChanged.1", apbTimeToStr(iApl)));

        // Asks the main window to write the database after all the values have been stored.
        MainWindow.get().notifyNeedWriteDb();
    }

    /**
     * Builds a mask from the APL_ON device flags; returns null only when the read fails or returns
     * null.
     */
    private ApMask getCurrentAPs(){

        HashSet<Integer> xSelectedAPs = null;
        try {
            xSelectedAPs = DbCommonRequests.readIdSetOfEnabledFromDb("DEVICES", "ID", "APL_ON");
        }
        catch(SQLException xSQLE){
            Common.logException(xSQLE);
        }
        if(xSelectedAPs == null) return null;

        return new ApMask(xSelectedAPs);
    }

    /**
     * Same as getCurrentAPs but for the APL_TARGET flags.
     */
    private ApMask getCurrentTargetAPs(){

        HashSet<Integer> xSelectedTargetAPs = null;
        try {
            xSelectedTargetAPs = DbCommonRequests.readIdSetOfEnabledFromDb("DEVICES", "ID", "APL_TARGET");
        }
        catch(SQLException xSQLE){
            Common.logException(xSQLE);
        }
        if(xSelectedTargetAPs == null) return null;

        return new ApMask(xSelectedTargetAPs);
    }

    /**
     * The window ancestor is cast to JDialog, so the tab must sit inside a dialog; a confirmed
     * chooser replaces personalSet.
     */
    private void onPersonalClick() {

        PersonalChooserFrame2 editor = new PersonalChooserFrame2((JDialog) SwingUtilities.getWindowAncestor(this));
        editor.setSet(personalSet);
        if (editor.execute()) {

            personalSet = editor.getSet();
            notifyChangeListeners();
        }

    }

    /**
     * Seeds the hardware tree chooser with the current mask and wraps the chosen items in a new
     * mask; an unchanged selection returns without signalling a change.
     */
    private void onBlockAPsClick(){

        Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Common.Select"),
                Database.getHwDataHolder().getTreeData(), blockAPsMask.toHwDataSet());

        // The raw Collection cast lets the HwDataItem set reach the ApMask constructor; group
        // items are kept here, unlike for target devices.
        ApMask newApMask = new ApMask((Collection) set);

        if (newApMask.equals(blockAPsMask)) {
            return;
        }
        blockAPsMask = newApMask;
        notifyChangeListeners();
    }

    private void onBlockTargetAPsClick(){

        Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("Common.Select"),
                Database.getHwDataHolder().getTreeData(), blockTargetAPsMask.toHwDataSet());

        // Group nodes are dropped so that only individual devices become targets.
        set.removeIf(HwDataItem::isGroup);

        ApMask newApMask = new ApMask((Collection) set);

        if (newApMask.equals(blockTargetAPsMask)) {
            return;
        }
        blockTargetAPsMask = newApMask;
        notifyChangeListeners();
    }

    /**
     * Same flow as onPersonalClick, but it replaces blockPersonalSet.
     */
    private void onBlockPersonalClick() {

        PersonalChooserFrame2 editor = new PersonalChooserFrame2((JDialog)SwingUtilities.getWindowAncestor(this));
        editor.setSet(blockPersonalSet);
        if(editor.execute()){

            blockPersonalSet = editor.getSet();
            notifyChangeListeners();
        }

    }

    /**
     * Visibility follows the two feature checkboxes, and the custom field is editable only when
     * its option is selected.
     */
    private void updateControls() {
        paramsPanel.setVisible(offOnCheck.isSelected());
        customTimeField.setEditable(timeCustomButton.isSelected());
        blockPanel.setVisible(blockObjCheck.isSelected());
    }

    /**
     * Maps the selected option to seconds. The custom text "45" gives 45. An empty field or an
     * oversized value such as "99999999999" fails to parse and gives 0; a negative result is
     * raised to 0.
     */
    private int getPanelDefinedValue() {
        if (offOnCheck.isSelected()) {
            if (time30secButton.isSelected()) {
                return 30;
            } else if (time5minButton.isSelected()) {
                return 300;
            } else if (time1dayButton.isSelected()) {
                return 60 * 60 * 24;
            } else if (timeUnlimButton.isSelected()) {
                return UNLIM_TIME;
            } else {
                int r = 0;
                try {
                    r = Integer.parseInt(customTimeField.getText());
                } catch (Exception e) {
                    // Do nothing
                }
                if (r < 0) {
                    r = 0;
                }
                return r;
            }
        }
        return 0;
    }

    /**
     * Turns seconds into log text: presets use their labels, 120 gives "120" followed by the
     * seconds label, and 0 or less gives an empty string.
     */
    private String apbTimeToStr(int apbTime){

        if(apbTime <= 0)
            return "";

        if (apbTime == 30)
            return Common.getStr("ApbEditTab.Time.30sec");
        else if(apbTime == 300)
            return Common.getStr("ApbEditTab.Time.5min");
        else if(apbTime == 60 * 60 * 24)
            return Common.getStr("ApbEditTab.Time.1day");
        else if(apbTime == UNLIM_TIME)
            return Common.getStr("ApbEditTab.Time.unlim");
        else
            return Integer.toString(apbTime) + " " + Common.getStr("ApbEditTab.Time.sec");
    }
}
