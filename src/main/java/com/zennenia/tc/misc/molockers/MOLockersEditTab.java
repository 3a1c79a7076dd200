/*
 * Builds a settings tab that mirrors a group of MISC_MOLOCKERS_* global values. cfgToPanel copies
 * those values from Globals into the Swing controls. panelToCfg writes the controls back and then
 * sends a globals re-check message to the server. A page-axis BoxLayout stacks the rows from top
 * to bottom, and each row is a fixed-layout panel built by one add* method. Every edit listener
 * goes through paramsChanged, which refreshes the exit-AP label and notifies Notifier listeners.
 * The timeout check box shows or hides both timeout rows, and each exit combo box item event shows
 * the exit-AP row only while the "use exit" item is selected.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MOLockersEditTab extends JPanel implements Notifier {
        
    
    /**
     * Localized tab title, looked up once when the class is loaded.
     */
    public static String NAME=Common.getStr("MiscMOLockersEditTab.Title");
    
    private JTextField encKeyField;
    private TimeField unlockTimeField, maxBusyTimeField;
    /**
     * Item order matters: panelToCfg stores the selected index, so index 0 means unlock and index
     * 1 means block status. These match the 0 and 1 cases that cfgToPanel reads back.
     */
    private String [] timeoutActionComboBoxItems;
    private String unlockCellString = Common.getStr("MiscMOLockersEditTab.ComboBox.Unlock"), blockCellString = Common.getStr("MiscMOLockersEditTab.ComboBox.BlockStatus");
    private FilterableComboBox timeoutActionComboBox;
    
    /**
     * Index 0 is "use exit" and index 1 is "do not use exit"; panelToCfg saves this index as
     * MISC_MOLOCKERS_EXIT_BEHAVIOR.
     */
    private String [] useExitComboBoxItems;
    private String useExit = Common.getStr("MiscMOLockersEditTab.UseExitComboBox.UseExit"), doNotUseExit = Common.getStr("MiscMOLockersEditTab.UseExitComboBox.DoNotUseExit");
    private FilterableComboBox useExitComboBox;
    
    /**
     * Versions are saved as the item text, not the index; cfgToPanel maps "2.22" to index 1 and
     * every other value to index 0.
     */
    private String [] protocolVersionString;
    private FilterableComboBox protocolVersionComboBox;
    private JLabel exitAPsLabel1;
    /**
     * Current exit access-point selection. The chooser replaces it with a new mask only when the
     * picked set differs, and cfgToPanel clears and refills it from the stored string.
     */
    private ApMask exitAPsMask;
    private JButton exitAPsChoose;
    private JLabel exitAPsLabel2;
    private JLabel unlockTimeLabel,maxBusyTimeLabel,timeoutActionLabel;
    
    private JCheckBox enableTimeoutActionCheckBox;
    private JPanel timeoutPanel, timeoutActionPanel, exitAPsPanel;
    
    /**
     * The combo boxes are created here, before initComponents, because the add* methods position
     * them and attach listeners to them. The localized item strings already hold values at this
     * point, since field initializers run before the constructor body.
     */
    public MOLockersEditTab() {
        super();
        timeoutActionComboBoxItems = new String[] {
            unlockCellString,
            blockCellString
        };
        timeoutActionComboBox = new FilterableComboBox(timeoutActionComboBoxItems);
        
        useExitComboBoxItems = new String[] {
            useExit,
            doNotUseExit
        };
        useExitComboBox = new FilterableComboBox(useExitComboBoxItems);
        exitAPsMask = new ApMask();
        
        protocolVersionString = new String[] {
            "2.2",
            "2.22"
        };
        protocolVersionComboBox = new FilterableComboBox(protocolVersionString);
        
        initComponents();
    }

    /**
     * A null layout lets each row place its children with setBounds. The 30-pixel maximum height
     * stops BoxLayout from stretching rows vertically when the tab is taller than its content.
     */
    private JPanel createBoxPanel()
    {
        final JPanel ret = new JPanel();
        ret.setLayout(null);
        ret.setMaximumSize(new Dimension(1600,30));
        return ret;
    }
    
    private void addEncryptionPanel()
    {
        final JPanel encKeyPanel = createBoxPanel();
        
        JLabel xEncKeyLabel = new JLabel(Common.getStr("MiscMOLockersEditTab.EncKey"));
        xEncKeyLabel.setBounds(10, 0, 300, 20);
        encKeyPanel.add(xEncKeyLabel);
        
        encKeyField = new TextFieldWithContextMenu();
        encKeyField.setBounds(310, 5, 330, 20);
        encKeyPanel.add(encKeyField);
        
        // notify on keyfield data changes
        DocumentListener xDocumentListener = new DocumentListener() {
            
            // For a plain text document, changedUpdate fires only on attribute changes, so text
            // edits are fully covered by insertUpdate and removeUpdate.
            @Override
            public void changedUpdate(DocumentEvent e) {
                // ignore
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                // setText in cfgToPanel also fires these document events, so loading the config
                // notifies listeners as well.
                paramsChanged();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                paramsChanged();                
            }
        };
        
        encKeyField.getDocument().addDocumentListener(xDocumentListener);
        
        // add hex-validator
        IntValueTextFieldValidator xKeyValidator = new IntValueTextFieldValidator();
        xKeyValidator.bindTo(encKeyField);
        // An empty key is accepted, so the field may be left blank, and hexadecimal input is
        // allowed.
        xKeyValidator.allowEmptyValue(true);
        xKeyValidator.allowHexValue(true);
        add(encKeyPanel);
    }
    
        private void addProtocolVersionPanel() {
        final JPanel protocolVersionPanel = createBoxPanel();

        final JLabel protocolVersionLabel =
                new JLabel(Common.getStr("MiscMOLockersEditTab.ProtocolVersionLabel"));
        protocolVersionLabel.setBounds(10, 0, 300, 20);
        protocolVersionPanel.add(protocolVersionLabel);

        protocolVersionComboBox.setBounds(310, 0, 330, 20);
        // Any item event counts as a change, including events fired by setSelectedIndex during
        // cfgToPanel.
        protocolVersionComboBox.addItemListener((ItemEvent e) -> {
            paramsChanged();
        });
        protocolVersionPanel.add(protocolVersionComboBox);

        add(protocolVersionPanel);
    }
    
    private void addUnlockTimePanel()
    {
        final JPanel unlockTimePanel = createBoxPanel();
        unlockTimeLabel = new JLabel(Common.getStr("MiscMOLockersEditTab.CellUnlockTime"));
        unlockTimeLabel.setBounds(10, 0, 300, 20);
        unlockTimePanel.add(unlockTimeLabel);
        
        unlockTimeField=new TimeField(210,120);
        unlockTimeField.setLocation(310,0);
        // Time edits are reported through the entity listener; panelToCfg later reads the value
        // back in seconds.
        unlockTimeField.addEntityListener(e->paramsChanged());
        unlockTimePanel.add(unlockTimeField);
        add(unlockTimePanel);
    }
    
    private void addTimeoutCheckBox()
    {
        final JPanel timeoutCheckPanel = createBoxPanel();
        enableTimeoutActionCheckBox=new JCheckBox(Common.getStr("MiscMOLockersEditTab.LimitTimeout"));
        enableTimeoutActionCheckBox.setBounds(5, 0, 300, 20);
        // A toggle both changes which rows are shown and counts as a parameter change, because the
        // enabled flag is one of the saved values.
        enableTimeoutActionCheckBox.addActionListener(e->
        {
            updateTimeoutOptionsVisibility();
            paramsChanged();
        });
        timeoutCheckPanel.add(enableTimeoutActionCheckBox);
        add(timeoutCheckPanel);
    }
    
    private void addTimeoutActionPanel()
    {
        timeoutActionPanel = createBoxPanel();
        timeoutActionLabel = new JLabel(Common.getStr("MiscMOLockersEditTab.ComboBoxLabel"));
        timeoutActionLabel.setBounds(20, 0, 290, 20);
        timeoutActionPanel.add(timeoutActionLabel);
        timeoutActionComboBox.setBounds(310, 0, 330, 20);
        timeoutActionComboBox.addItemListener((e) -> paramsChanged());
        timeoutActionPanel.add(timeoutActionComboBox);
        add(timeoutActionPanel);
    }
    
    private void addTimeoutPanel()
    {
        timeoutPanel = createBoxPanel();
        maxBusyTimeLabel = new JLabel(Common.getStr("MiscMOLockersEditTab.MaxCellBusyTime"));
        maxBusyTimeLabel.setBounds(20, 0, 290, 20);
        timeoutPanel.add(maxBusyTimeLabel);
        maxBusyTimeField=new TimeField(210,120);
        maxBusyTimeField.setLocation(310,0);
        maxBusyTimeField.addEntityListener(e->paramsChanged());
        timeoutPanel.add(maxBusyTimeField);
        add(timeoutPanel);
    }
    
    private void addExitBehaviorAction()
    {
        final JPanel useExitPanel = createBoxPanel();
        
        JLabel useExitLabel = new JLabel(Common.getStr("MiscMOLockersEditTab.UseExitComboBoxLabel"));
        useExitLabel.setBounds(10, 0, 300, 20);
        useExitPanel.add(useExitLabel);
        
        useExitComboBox.setBounds(310, 0, 330, 20);
        // exitAPsPanel is created later in initComponents; referencing it here works because item
        // events arrive only after construction. Objects.equals also copes with a null selection,
        // which hides the row.
        useExitComboBox.addItemListener((e)-> {
            final boolean exitIsVisible = Objects.equals(useExitComboBox.getSelectedItem(), useExit);
            exitAPsPanel.setVisible(exitIsVisible);
            paramsChanged();
        });
        useExitPanel.add(useExitComboBox);
        add(useExitPanel);
    }
    
    private void addExitAPsList()
    {
        exitAPsPanel = createBoxPanel();
        
        // label
        exitAPsLabel2 = new JLabel(Common.getStr("MiscMOLockersEditTab.ExitAPs"));
        exitAPsLabel2.setBounds(10, 0, 300, 20);
        exitAPsPanel.add(exitAPsLabel2);
        
        // string label
        exitAPsLabel1 = new JLabel();
        exitAPsLabel1.setBounds(310, 0, 210, 20);
        exitAPsPanel.add(exitAPsLabel1);
        exitAPsLabel1.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        
        // button
        exitAPsChoose = new JButton(Common.getStr("Common.select"));
        exitAPsChoose.setBounds(520, 0, 100, 20);
        exitAPsPanel.add(exitAPsChoose);
        
        // listener
        exitAPsChoose.addActionListener((e-> {
            // Opens the chooser over the hardware tree with the current mask preselected. Group
            // nodes are then dropped, so the new mask holds only individual items.
            final Set<HwDataItem> set=ObjectsChooser.execute(Common.getStr("Common.Select"),Database.getHwDataHolder().getTreeData(),exitAPsMask.toHwDataSet());
            set.removeIf(HwDataItem::isGroup);
            ApMask newApmMask=new ApMask((Collection) set);
            // An unchanged selection returns early, so confirming the chooser without edits fires
            // no notification.
            if (newApmMask.equals(exitAPsMask)) return;
            
            exitAPsMask = newApmMask;
            paramsChanged();
            }));
        HelpButton enabledHelp=new HelpButton(Common.getStr("MiscMOLockersEditTab.HelpButton"));
        enabledHelp.setBounds(620, 0, 20, 20);
        exitAPsPanel.add(enabledHelp);
        add(exitAPsPanel);
    }
    
    /**
     * The call order fixes the top-to-bottom row order under BoxLayout, so moving a call moves its
     * row.
     */
    private void initComponents()
    {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        addEncryptionPanel();
        addProtocolVersionPanel();
        addUnlockTimePanel();        
        addExitBehaviorAction();
        addExitAPsList();
        addTimeoutCheckBox();
        addTimeoutPanel();
        addTimeoutActionPanel();
    }
    
    
    /**
     * Both timeout rows follow the check box; this runs on every toggle and after loading the
     * config.
     */
    private void updateTimeoutOptionsVisibility()
    {
        final boolean timeoutOptionsVisible = enableTimeoutActionCheckBox.isSelected();
        timeoutPanel.setVisible(timeoutOptionsVisible);
        timeoutActionPanel.setVisible(timeoutOptionsVisible);
    }
    
    private void paramsChanged()
    {
        // The label is rebuilt on every change, not only on AP edits, so it matches the mask after
        // the chooser replaces it.
        exitAPsLabel1.setText(exitAPsMask.getString());
        notifyNotifierListeners();
    }
    
    public void cfgToPanel() {
        encKeyField.setText(Globals.get().getString("MISC_MOLOCKERS_KEY"));
        unlockTimeField.setSeconds(Globals.get().getInt("MISC_MOLOCKERS_UNLOCK_TIME"));
        maxBusyTimeField.setSeconds(Globals.get().getInt("MISC_MOLOCKERS_MAX_OCC_TIME"));
        
        // Cleared first so the mask reflects only the stored string.
        exitAPsMask.clear();
        exitAPsMask.parseString(Globals.get().getString("MISC_MOLOCKERS_EXITAPSET"));
        exitAPsLabel1.setText(exitAPsMask.getString());
        // Only a stored 1 enables the timeout; 0 or any other value leaves it off.
        final boolean timeoutEnabled = Globals.get().getInt("MISC_MOLOCKERS_TIMEOUT_ENABLED") == 1;
        enableTimeoutActionCheckBox.setSelected(timeoutEnabled);
        // Called explicitly because setSelected does not fire the action listener that updates
        // visibility after a user click.
        updateTimeoutOptionsVisibility();
        
        // Only 0 and 1 are handled here and in the next switch. Any other stored value, such as 2,
        // leaves the combo box at its current selection.
        switch (Globals.get().getInt("MISC_MOLOCKERS_TIMEOUT_ACTION")){
            case 0: timeoutActionComboBox.setSelectedIndex(0); break;
            case 1: timeoutActionComboBox.setSelectedIndex(1); break;
        }
        
        switch (Globals.get().getInt("MISC_MOLOCKERS_EXIT_BEHAVIOR")){
            case 0: useExitComboBox.setSelectedIndex(0); break;
            case 1: useExitComboBox.setSelectedIndex(1); break;
        }
        
        // Any value other than "2.22" falls through to the default and selects index 0, "2.2".
        switch (Globals.get().getString("MISC_MOLOCKERS_PR_VERSION")){
            case "2.22": protocolVersionComboBox.setSelectedIndex(1); break;
            case "2.2":
            default: protocolVersionComboBox.setSelectedIndex(0); break;
        }
    }

    /**
     * Writes each control back to its global key. The exit mask is converted with
     * Common.getApList, the two combo boxes save their selected index, and the check box saves 1
     * or 0.
     */
    public void panelToCfg() {
        Globals.get().setString("MISC_MOLOCKERS_KEY",encKeyField.getText());
        Globals.get().setInt("MISC_MOLOCKERS_UNLOCK_TIME",unlockTimeField.getSeconds());
        Globals.get().setInt("MISC_MOLOCKERS_MAX_OCC_TIME",maxBusyTimeField.getSeconds());
        Globals.get().setString("MISC_MOLOCKERS_EXITAPSET",Common.getApList(exitAPsMask,true,false));
        Globals.get().setInt("MISC_MOLOCKERS_TIMEOUT_ENABLED",enableTimeoutActionCheckBox.isSelected() ? 1 : 0);
        Globals.get().setInt("MISC_MOLOCKERS_TIMEOUT_ACTION",timeoutActionComboBox.getSelectedIndex());
        Globals.get().setInt("MISC_MOLOCKERS_EXIT_BEHAVIOR",useExitComboBox.getSelectedIndex());
        // After saving, the async GATE_ASYNC_CHECKGLOBALS is sent; a send failure is only logged,
        // and the saved values remain.
        Globals.get().setString("MISC_MOLOCKERS_PR_VERSION",protocolVersionComboBox.getSelectedItem().toString());
        
        try
        {
            Message xMessage=new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
            Server.get().sendAsync(xMessage);                
        } catch (Exception x)
        {
            Common.logException(x);
        }
    }

    /**
     * Performs no checks, so every state of the tab is accepted.
     */
    public boolean validateTab() {
        return true;
    }

}
