/*
 * Builds the settings panel for syncing this server with a peer server of the SIGUR_SERVER type,
 * and moves those settings between the database, the controls and a sync source object. The
 * settings cover the peer's identity, online sync (role, peer host and port, period), offline sync
 * through an exchange folder, a shared auth key, and one import/export row per sync item. init
 * creates every control once and wires each edit to setModified, which reruns updateControlsState
 * and then calls the inherited notifyNotifierListeners. cfgToPanel reads one EXTDBSYNC_SOURCES row
 * by source id into the controls. panelToCfg copies the controls back into the source's
 * SERVER_SYNC fields as trimmed strings, integers and 1/0 flags. updateControlsState keeps section
 * visibility, host/port enablement and the dependencies between sync items consistent after every
 * change.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.GuiHelper;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.io.File;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SigurServerSyncPanel extends ExtDbSyncTypePanel
{
    /**
     * Role of this server in online sync. name() is what panelToCfg stores and what cfgToPanel
     * parses back with valueOf, while toString only supplies the localized label shown in the
     * combo box, so changing a label never changes a stored value.
     */
    private enum ServerRole
    {
        CLIENT,
        SERVER;

        @Override
        public String toString()
        {
            return Common.getStr("SigurServerSyncPanel.ServerRole." + name());
        }
    }

    private JPanel mainPanel;
    private JPanel topPanel;
    private JPanel middlePanel;
    private JPanel bottomPanel;
    private JScrollPane mainScrollPane;

    private JPanel idPanel;
    private JLabel lThisServerGuid;
    private JLabel lThatServerGuid;
    /**
     * Shows this server's SERVER_UUID global; init disables it, cfgToPanel refills it on every
     * load, and panelToCfg never reads it back.
     */
    private JTextField tfThisServerGuid;
    private JTextField tfThatServerGuid;
    private HelpButton bThisServerGuidDesc;
    private HelpButton bThatServerGuidDesc;

    private JCheckBox chbEnableOnlineSync;
    private JPanel onlinePanel;
    private JLabel lThisServerRole;
    private JLabel lThatServerHost;
    private JLabel lThatServerPort;
    private JLabel lOnlineSyncPeriod;
    private FilterableComboBox cbThisServerRole;
    private JTextField tfThatServerHost;
    private JTextField tfThatServerPort;
    /**
     * Holds the online sync period in seconds, going in through setSeconds and out through
     * getSeconds.
     */
    private TimeField onlineSyncPeriodTimeField;
    private HelpButton bThisServerRoleDesc;
    private HelpButton bThatServerHostDesc;
    private HelpButton bThatServerPortDesc;
    private HelpButton onlineSyncPeriodDesc;

    private JCheckBox chbEnableOfflineSync;
    private JPanel offlinePanel;
    private JLabel lOfflineSyncFolder;
    private JLabel lOfflineSyncPeriod;
    private JTextField tfOfflineSyncFolder;
    private TimeField offlineSyncPeriodTimeField;
    private JButton bSetOfflineSyncFolder;
    private HelpButton bOfflineSyncFolderDesc;
    private HelpButton bOfflineSyncPeriodDesc;

    private JPanel authKeyPanel;
    private JLabel lAuthKey;
    private JTextField tfAuthKey;
    private JButton bAuthKeyGenerate;
    private HelpButton bAuthKeyDesc;

    /**
     * One settings row is created per constant, in declaration order. Each constant maps to an
     * IN/OUT column pair in cfgToPanel and a pair of SERVER_SYNC fields in panelToCfg: APS to
     * DEVICES, EMPS to PERSONAL, EMP_PHOTOS to PHOTO, ACCESS_RULES to ACCESSRULES,
     * ACCESS_RULES_BINDINGS to RULEBINDINGS, EVENTS to LOGS.
     */
    private enum SyncItemType
    {
        APS,
        EMPS,
        EMP_PHOTOS,
        ACCESS_RULES,
        ACCESS_RULES_BINDINGS,
        EVENTS;

        @Override
        public String toString()
        {
            return Common.getStr("SigurServerSyncPanel.syncItems." + name());
        }

        public String getDescription()
        {
            return Common.getStr("SigurServerSyncPanel.syncItems." + name() + ".Description");
        }
    }

    /**
     * One row with a label, Export and Import checkboxes and a help button. Both checkboxes call
     * the outer setModified on every state change, so toggling any one of them reruns the
     * dependency rules for all rows.
     */
    private class SyncItemSettingsPanel extends JPanel
    {
        private JPanel mainPanel;
        private JLabel lName;
        private JCheckBox chbExport;
        private JCheckBox chbImport;
        private HelpButton bDesc;
        private SyncItemType type;

        public SyncItemSettingsPanel(SyncItemType type)
        {
            this.type = type;
            setLayout(new BorderLayout());
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

            lName = new JLabel(type.toString());

            chbExport = new JCheckBox(Common.getStr("SigurServerSyncPanel.SyncItemSettingsPanel.chbExport.Text"));
            chbExport.addItemListener(e -> setModified());

            chbImport = new JCheckBox(Common.getStr("SigurServerSyncPanel.SyncItemSettingsPanel.chbImport.Text"));
            chbImport.addItemListener(e -> setModified());

            bDesc = new HelpButton(type.getDescription());

            mainPanel.add(lName);
            mainPanel.add(Box.createHorizontalGlue());
            mainPanel.add(chbExport);
            mainPanel.add(Box.createHorizontalStrut(10));
            mainPanel.add(chbImport);
            mainPanel.add(Box.createHorizontalGlue());
            mainPanel.add(bDesc);

            GuiHelper.setComponentSize(lName, 150, 20, true, true);

            GuiHelper.setComponentSize(this, 100, 20, false, true);

            add(mainPanel, BorderLayout.CENTER);
        }

        /**
         * Disabling also unselects the box, so a dependent item cannot stay exported while greyed
         * out. The unselect fires the item listener only if the box was selected, which causes one
         * nested updateControlsState pass.
         */
        public void setExportEnabled(boolean value)
        {
            chbExport.setEnabled(value);
            if (!value)
                chbExport.setSelected(false);
        }

        public void setImportEnabled(boolean value)
        {
            chbImport.setEnabled(value);
            if (!value)
                chbImport.setSelected(false);
        }

        /**
         * Sets the selection whether or not the box is enabled. A selection made on a disabled box
         * fires the listener, and the resulting updateControlsState pass clears it again.
         */
        public void setExport(boolean value)
        {
            chbExport.setSelected(value);
        }

        public void setImport(boolean value)
        {
            chbImport.setSelected(value);
        }

        public boolean getExport()
        {
            return chbExport.isSelected();
        }

        public boolean getImport()
        {
            return chbImport.isSelected();
        }

        /**
         * Used as the key by getSyncItemPanelForType.
         */
        public SyncItemType getType()
        {
            return type;
        }

        public void setType(SyncItemType type)
        {
            this.type = type;
        }
    }

    private JPanel syncItemsPanel;
    /**
     * Holds one row per SyncItemType in enum order; every lookup by type scans this list.
     */
    private ArrayList<SyncItemSettingsPanel> syncItems;

    /**
     * Hold the peer host and peer port rows of the online section.
     */
    private Box onlineBox2;
    private Box onlineBox3;

    /**
     * The controls start empty; values only arrive when cfgToPanel is called.
     */
    public SigurServerSyncPanel()
    {
        init();
    }

    /**
     * Must run before any other method, because it creates every field that the others
     * dereference.
     */
    @Override
    protected void init()
    {
        setLayout(new BorderLayout());

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainScrollPane = new JScrollPane(mainPanel);

        topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

        middlePanel = new JPanel();
        middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.X_AXIS));

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

        idPanel = new JPanel();
        idPanel.setLayout(new BoxLayout(idPanel, BoxLayout.Y_AXIS));

        onlinePanel = new JPanel();
        onlinePanel.setLayout(new BoxLayout(onlinePanel, BoxLayout.Y_AXIS));

        offlinePanel = new JPanel();
        offlinePanel.setLayout(new BoxLayout(offlinePanel, BoxLayout.Y_AXIS));

        authKeyPanel = new JPanel();
        authKeyPanel.setLayout(new BoxLayout(authKeyPanel, BoxLayout.Y_AXIS));

        lThisServerGuid = new JLabel(Common.getStr("SigurServerSyncPanel.lThisServerGuid.Text"));
        lThatServerGuid = new JLabel(Common.getStr("SigurServerSyncPanel.lThatServerGuid.Text"));
        // The text fields get a context menu; their borders and document listeners are set further
        // down.
        tfThisServerGuid = new TextFieldWithContextMenu();
        tfThatServerGuid = new TextFieldWithContextMenu();
        bThisServerGuidDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bThisServerGuidDesc.Text"));
        bThatServerGuidDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bThatServerGuidDesc.Text"));

        chbEnableOnlineSync = new JCheckBox(Common.getStr("SigurServerSyncPanel.chbEnableOnlineSync.Text"));
        // Every checkbox, combo and field below routes its change to setModified, so any edit
        // refreshes the dependent controls before listeners are notified.
        chbEnableOnlineSync.addItemListener(e -> setModified());
        lThisServerRole = new JLabel(Common.getStr("SigurServerSyncPanel.lThisServerRole.Text"));
        lThatServerHost = new JLabel(Common.getStr("SigurServerSyncPanel.lThatServerHost.Text"));
        lThatServerPort = new JLabel(Common.getStr("SigurServerSyncPanel.lThatServerPort.Text"));
        lOnlineSyncPeriod = new JLabel(Common.getStr("SigurServerSyncPanel.lOnlineSyncPeriod.Text"));
        // Lists both roles. Its action listener reruns setModified, which switches the host and
        // port fields between enabled and disabled.
        cbThisServerRole = new FilterableComboBox(ServerRole.values());
        cbThisServerRole.addActionListener(e -> setModified());
        tfThatServerHost = new TextFieldWithContextMenu();
        tfThatServerPort = new TextFieldWithContextMenu();
        onlineSyncPeriodTimeField = new TimeField(95, 75);
        bThisServerRoleDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bThisServerRoleDesc.Text"));
        bThatServerHostDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bThatServerHostDesc.Text"));
        bThatServerPortDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bThatServerPortDesc.Text"));
        onlineSyncPeriodDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.onlineSyncPeriodDesc.Text"));

        chbEnableOfflineSync = new JCheckBox(Common.getStr("SigurServerSyncPanel.chbEnableOfflineSync.Text"));
        chbEnableOfflineSync.addItemListener(e -> setModified());
        lOfflineSyncFolder = new JLabel(Common.getStr("SigurServerSyncPanel.lOfflineSyncFolder.Text"));
        lOfflineSyncPeriod = new JLabel(Common.getStr("SigurServerSyncPanel.lOfflineSyncPeriod.Text"));
        tfOfflineSyncFolder = new TextFieldWithContextMenu();
        offlineSyncPeriodTimeField = new TimeField(95, 75);
        bSetOfflineSyncFolder = new JButton("...");
        // Opens a directory-only chooser and writes the chosen folder's absolute path into the
        // folder field.
        bSetOfflineSyncFolder.addActionListener(e ->
        {
            // Starts the chooser at the current trimmed text; when the field is empty, the chooser
            // keeps its own starting point.
            String path = tfOfflineSyncFolder.getText().trim();
            KeepPathFileChooser xFileChooser = new KeepPathFileChooser("SigurServerSyncPanel.bSetOfflineSyncFolder.LastDir");
            xFileChooser.setDialogTitle(Common.getStr("FileChooser.openDialogTitleText"));
            xFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if(!path.isEmpty())
                xFileChooser.setSelectedFile(new File(path));

            // The dialog is parented to the enclosing JDialog when there is one. Any result other
            // than approve leaves the field unchanged.
            int r = xFileChooser.showDialog(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("Common.ok"));
            if(r != JFileChooser.APPROVE_OPTION)
                return;

            File xFile = xFileChooser.getSelectedFile();
            // setText fires the field's document listener, so picking a folder counts as a
            // modification.
            tfOfflineSyncFolder.setText(xFile.getAbsolutePath());
        });
        bOfflineSyncFolderDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bOfflineSyncFolderDesc.Text"));
        bOfflineSyncPeriodDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bOfflineSyncPeriodDesc.Text"));

        lAuthKey = new JLabel(Common.getStr("SigurServerSyncPanel.lAuthKey.Text"));
        tfAuthKey = new TextFieldWithContextMenu();
        bAuthKeyGenerate = new JButton(Common.getStr("SigurServerSyncPanel.bAuthKeyGenerate.Text"));
        bAuthKeyGenerate.addActionListener(e ->
        {
            // 32 random hex digits
            StringBuilder randomAuthKey = new StringBuilder();
            // Each nextInt(16) yields 0 to 15, and toHexString turns it into exactly one lowercase
            // character; for example, 11 becomes "b". The key is therefore always 32 characters
            // long and carries 128 random bits.
            SecureRandom r = new SecureRandom();
            for (int i = 0; i < 32; i++)
                randomAuthKey.append(Integer.toHexString(r.nextInt(16)));
            tfAuthKey.setText(randomAuthKey.toString());
            setModified();
        });
        bAuthKeyDesc = new HelpButton(Common.getStr("SigurServerSyncPanel.bAuthKeyDesc.Text"));

        syncItemsPanel = new JPanel();
        syncItemsPanel.setLayout(new BoxLayout(syncItemsPanel, BoxLayout.Y_AXIS));
        syncItems = new ArrayList<>();
        // Creates one row per enum constant, so syncItems has six entries and
        // getSyncItemPanelForType finds a row for every non-null type.
        for (SyncItemType type : SyncItemType.values())
        {
            syncItems.add(new SyncItemSettingsPanel(type));
        }

        GuiHelper.setComponentSize(mainPanel, 450, 500, false, false);
        GuiHelper.setComponentSize(idPanel, 75, 60, false, true);
        GuiHelper.setComponentSize(onlinePanel, 100, 115, false, true);
        GuiHelper.setComponentSize(offlinePanel, 100, 60, false, true);
        GuiHelper.setComponentSize(authKeyPanel, 450, 25, false, true);
        GuiHelper.setComponentSize(syncItemsPanel, 400, 100, true, false);
        GuiHelper.setComponentSize(lThisServerGuid, 150, 20, true, true);
        GuiHelper.setComponentSize(lThatServerGuid, 150, 20, true, true);
        GuiHelper.setComponentSize(lThisServerRole, 150, 20, true, true);
        GuiHelper.setComponentSize(lThatServerHost, 150, 20, true, true);
        GuiHelper.setComponentSize(lThatServerPort, 150, 20, true, true);
        GuiHelper.setComponentSize(lOnlineSyncPeriod, 150, 20, true, true);
        GuiHelper.setComponentSize(lOfflineSyncFolder, 150, 20, true, true);
        GuiHelper.setComponentSize(lOfflineSyncPeriod, 150, 20, true, true);
        GuiHelper.setComponentSize(lAuthKey, 150, 20, true, true);
        GuiHelper.setComponentSize(tfThisServerGuid, 100, 20, false, true);
        GuiHelper.setComponentSize(tfThatServerGuid, 100, 20, false, true);
        GuiHelper.setComponentSize(tfThatServerHost, 100, 20, false, true);
        GuiHelper.setComponentSize(tfThatServerPort, 100, 20, false, true);
        GuiHelper.setComponentSize(tfAuthKey, 100, 20, false, true);
        GuiHelper.setComponentSize(tfOfflineSyncFolder, 100, 20, false, true);
        GuiHelper.setComponentSize(bSetOfflineSyncFolder, 30, 20, true, true);
        GuiHelper.setComponentSize(cbThisServerRole, 150, 20, false, true);
        GuiHelper.setComponentSize(onlineSyncPeriodTimeField, 170, 20, false, true);
        GuiHelper.setComponentSize(offlineSyncPeriodTimeField, 170, 20, false, true);

        // Each row pairs a fixed-width label with its editor and help button.
        Box idBox1 = GuiHelper.createHorizontalComponentBoxWithDesc(lThisServerGuid, tfThisServerGuid, bThisServerGuidDesc);
        Box idBox2 = GuiHelper.createHorizontalComponentBoxWithDesc(lThatServerGuid, tfThatServerGuid, bThatServerGuidDesc);
        idPanel.add(idBox1);
        idPanel.add(idBox2);
        idPanel.add(Box.createVerticalGlue());

        Box onlineBox1 = GuiHelper.createHorizontalComponentBoxWithDesc(lThisServerRole, cbThisServerRole, bThisServerRoleDesc);
        onlineBox2 = GuiHelper.createHorizontalComponentBoxWithDesc(lThatServerHost, tfThatServerHost, bThatServerHostDesc);
        onlineBox3 = GuiHelper.createHorizontalComponentBoxWithDesc(lThatServerPort, tfThatServerPort, bThatServerPortDesc);
        Box onlineBox4 = GuiHelper.createHorizontalComponentBoxWithDesc(lOnlineSyncPeriod, onlineSyncPeriodTimeField, onlineSyncPeriodDesc);
        onlinePanel.add(onlineBox1);
        onlinePanel.add(onlineBox2);
        onlinePanel.add(onlineBox3);
        onlinePanel.add(onlineBox4);
        onlinePanel.add(Box.createVerticalGlue());

        // The folder row places the text field, the browse button and the help button side by
        // side.
        Box folderEditBox = new Box(BoxLayout.X_AXIS);
        folderEditBox.add(tfOfflineSyncFolder);
        folderEditBox.add(Box.createHorizontalStrut(1));
        folderEditBox.add(bSetOfflineSyncFolder);
        folderEditBox.add(Box.createHorizontalStrut(2));
        folderEditBox.add(bOfflineSyncFolderDesc);
        Box offlineBox1 = GuiHelper.createHorizontalComponentBoxWithDesc(lOfflineSyncFolder, folderEditBox, bOfflineSyncFolderDesc);
        Box offlineBox2 = GuiHelper.createHorizontalComponentBoxWithDesc(lOfflineSyncPeriod, offlineSyncPeriodTimeField, bOfflineSyncPeriodDesc);
        offlinePanel.add(offlineBox1);
        offlinePanel.add(offlineBox2);
        offlinePanel.add(Box.createVerticalGlue());

        // The auth key row places the key field next to its Generate button.
        Box authKeyEditBox = new Box(BoxLayout.X_AXIS);
        authKeyEditBox.add(tfAuthKey);
        authKeyEditBox.add(Box.createHorizontalStrut(2));
        authKeyEditBox.add(bAuthKeyGenerate);
        Box authBox = GuiHelper.createHorizontalComponentBoxWithDesc(lAuthKey, authKeyEditBox, bAuthKeyDesc);
        authKeyPanel.add(authBox);

        // Each item adds two children, a row and a strut, so with six items the panel holds 12
        // components and index 11 is the trailing strut removed below. This index math relies on
        // syncItemsPanel being empty before the loop.
        for (SyncItemSettingsPanel item : syncItems)
        {
            syncItemsPanel.add(item);
            syncItemsPanel.add(Box.createVerticalStrut(2));
        }
        // drop the strut after the last item
        syncItemsPanel.remove(syncItems.size() * 2 - 1);
        syncItemsPanel.add(Box.createVerticalGlue());

        // Sections stack top to bottom: identity, online checkbox and section, offline checkbox
        // and section, auth key, then the sync items.
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(GuiHelper.createGlueBox(0, idPanel, true, 15, 0));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(GuiHelper.createGlueBox(0, chbEnableOnlineSync, true, 0, 0));
        mainPanel.add(GuiHelper.createGlueBox(0, onlinePanel, true, 15, 0));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(GuiHelper.createGlueBox(0, chbEnableOfflineSync, true, 0, 0));
        mainPanel.add(GuiHelper.createGlueBox(0, offlinePanel, true, 15, 0));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(GuiHelper.createGlueBox(0, authKeyPanel, true, 15, 0));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(GuiHelper.createGlueBox(0, syncItemsPanel, true, 15, 0));
        mainPanel.add(Box.createVerticalGlue());

        add(mainScrollPane, BorderLayout.CENTER);

        // The empty border keeps a 5-pixel margin around the scroll pane; the sync items panel
        // gets a title and inner padding.
        mainScrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        syncItemsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createEmptyBorder(0, 0, 0, 0),
                        Common.getStr("SigurServerSyncPanel.syncItemsScrollPane.Title")
                ),
                BorderFactory.createEmptyBorder(5, 10, 5, 5)
        ));

        // Each editable text field gets a line border in the theme's default border color.
        tfThisServerGuid.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        tfThatServerHost.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        tfThatServerPort.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        tfAuthKey.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        tfOfflineSyncFolder.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        tfThatServerGuid.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        // One shared listener treats every insert, remove or attribute change in the six text
        // fields as a modification. This includes the setText calls in cfgToPanel, so loading
        // notifies listeners just as user edits do.
        DocumentListener dl = new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                setModified();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                setModified();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                setModified();
            }
        };

        tfThisServerGuid.getDocument().addDocumentListener(dl);
        tfThatServerHost.getDocument().addDocumentListener(dl);
        tfThatServerPort.getDocument().addDocumentListener(dl);
        tfAuthKey.getDocument().addDocumentListener(dl);
        tfOfflineSyncFolder.getDocument().addDocumentListener(dl);
        tfThatServerGuid.getDocument().addDocumentListener(dl);
        // The time fields report their changes through their own entity listeners rather than a
        // document listener.
        onlineSyncPeriodTimeField.addEntityListener(e -> setModified());
        offlineSyncPeriodTimeField.addEntityListener(e -> setModified());

        // Read-only display of this server's own GUID.
        tfThisServerGuid.setEnabled(false);
    }

    /**
     * Refreshes the controls before notifying, so anything reacting to the notification reads
     * controls whose dependency rules have already been applied.
     */
    private void setModified()
    {
        updateControlsState();
        notifyNotifierListeners();
    }

    /**
     * Called from setModified after every edit and once at the end of cfgToPanel.
     */
    public void updateControlsState()
    {
        // An unchecked section is only hidden. Its values stay in the controls and panelToCfg
        // still saves them.
        onlinePanel.setVisible(chbEnableOnlineSync.isSelected());
        offlinePanel.setVisible(chbEnableOfflineSync.isSelected());

        // Host and port are editable only in the CLIENT role. In the SERVER role, or with no
        // selection, they are disabled but keep their text, which panelToCfg still writes out.
        if (cbThisServerRole.getSelectedItem() == ServerRole.CLIENT)
        {
            tfThatServerHost.setEnabled(true);
            tfThatServerPort.setEnabled(true);
        } else
        {
            tfThatServerHost.setEnabled(false);
            tfThatServerPort.setEnabled(false);
        }

        // getSyncItemPanelForType finds a row for each constant, so none of these six is null.
        SyncItemSettingsPanel apsPanel = getSyncItemPanelForType(SyncItemType.APS);
        SyncItemSettingsPanel empPanel = getSyncItemPanelForType(SyncItemType.EMPS);
        SyncItemSettingsPanel empPhotosPanel = getSyncItemPanelForType(SyncItemType.EMP_PHOTOS);
        SyncItemSettingsPanel accessRulesPanel = getSyncItemPanelForType(SyncItemType.ACCESS_RULES);
        SyncItemSettingsPanel accessRulesBindingsPanel = getSyncItemPanelForType(SyncItemType.ACCESS_RULES_BINDINGS);
        SyncItemSettingsPanel eventsPanel = getSyncItemPanelForType(SyncItemType.EVENTS);

        // dependent items are only available when the items they rely on are synced in the same direction
        empPhotosPanel.setImportEnabled(empPanel.getImport());
        empPhotosPanel.setExportEnabled(empPanel.getExport());
        // Bindings need both EMPS and ACCESS_RULES in the same direction. For example, with EMPS
        // import on and ACCESS_RULES import off, bindings import is disabled and unchecked.
        accessRulesBindingsPanel.setImportEnabled(empPanel.getImport() && accessRulesPanel.getImport());
        accessRulesBindingsPanel.setExportEnabled(empPanel.getExport() && accessRulesPanel.getExport());
        // Events need APS and EMPS in the same direction. Unchecking EMPS import disables and
        // clears photos, bindings and events import together. Those clears re-enter this method,
        // but no dependent row is itself a prerequisite, so the nested pass changes nothing
        // further.
        eventsPanel.setImportEnabled(apsPanel.getImport() && empPanel.getImport());
        eventsPanel.setExportEnabled(apsPanel.getExport() && empPanel.getExport());
    }

    /**
     * Scans syncItems linearly. A null type returns null; since every constant has a row, null is
     * the only input that yields null.
     */
    private SyncItemSettingsPanel getSyncItemPanelForType(SyncItemType type)
    {
        if (type == null)
            return null;

        for (SyncItemSettingsPanel item : syncItems)
        {
            if (item.getType() == type)
                return item;
        }

        return null;
    }

    @Override
    public void removeHints()
    {
    }

    /**
     * Identifies this panel as the SIGUR_SERVER sync type.
     */
    @Override
    public ExtDbType getType()
    {
        return ExtDbType.SIGUR_SERVER;
    }

    /**
     * Accepts any content. A port that does not parse is not rejected here; panelToCfg saves it as
     * 0 instead.
     */
    @Override
    public boolean validateContent()
    {
        return true;
    }

    /**
     * Sets this server's GUID first, independently of the row. It then reads the source's row
     * through one pooled connection, which the finally block releases whether or not the query
     * fails. An SQLException is only logged, and a missing row leaves all other controls with
     * their previous values.
     */
    @Override
    public void cfgToPanel(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source)
    {
        tfThisServerGuid.setText(Globals.get().getString("SERVER_UUID"));

        SqlConnection connection = SqlPool.alloc();
        try
        {
            // Selects the whole row for this source id; only the first row found is used.
            ResultSet resultSet = connection.query("SELECT * FROM EXTDBSYNC_SOURCES WHERE ID=" + source.id);
            if (resultSet.next())
            {
                tfThatServerGuid.setText(resultSet.getString("SERVSYNC_PEERUUID"));
                chbEnableOnlineSync.setSelected(resultSet.getBoolean("SERVSYNC_ONLINE_ENABLED"));
                chbEnableOfflineSync.setSelected(resultSet.getBoolean("SERVSYNC_OFFLINE_ENABLED"));
                final String modeString = resultSet.getString("SERVSYNC_ONLINE_MODE");
                // A null or empty mode falls back to SERVER. Any other value must be an exact
                // constant name such as "CLIENT", because valueOf throws IllegalArgumentException
                // for anything else, and the SQLException catch below does not handle that.
                cbThisServerRole.setSelectedItem((modeString != null && !modeString.isEmpty()) ? ServerRole.valueOf(modeString) : ServerRole.SERVER);
                tfThatServerHost.setText(resultSet.getString("SERVSYNC_ONLINE_PEERHOST"));
                // getInt returns 0 for SQL NULL, so a row with no port shows "0" in the field.
                tfThatServerPort.setText(String.valueOf(resultSet.getInt("SERVSYNC_ONLINE_PEERPORT")));
                // Both periods are stored in seconds and go straight into the time fields.
                onlineSyncPeriodTimeField.setSeconds(resultSet.getInt("SERVSYNC_ONLINE_PERIOD"));
                tfOfflineSyncFolder.setText(resultSet.getString("SERVSYNC_OFFLINE_EXCHANGE_DIR"));
                offlineSyncPeriodTimeField.setSeconds(resultSet.getInt("SERVSYNC_OFFLINE_PERIOD"));
                tfAuthKey.setText(resultSet.getString("SERVSYNC_KEY"));

                SyncItemSettingsPanel apsPanel = getSyncItemPanelForType(SyncItemType.APS);
                SyncItemSettingsPanel empPanel = getSyncItemPanelForType(SyncItemType.EMPS);
                SyncItemSettingsPanel empPhotosPanel = getSyncItemPanelForType(SyncItemType.EMP_PHOTOS);
                SyncItemSettingsPanel accessRulesPanel = getSyncItemPanelForType(SyncItemType.ACCESS_RULES);
                SyncItemSettingsPanel accessRulesBindingsPanel = getSyncItemPanelForType(SyncItemType.ACCESS_RULES_BINDINGS);
                SyncItemSettingsPanel eventsPanel = getSyncItemPanelForType(SyncItemType.EVENTS);

                // Prerequisites are loaded before their dependents. Each flag that changes fires
                // its row listener and a full updateControlsState, so APS, EMPS and ACCESS_RULES
                // are set first and the dependent rows' enabled state is correct before their
                // stored flags arrive. A stored dependent flag whose prerequisite is off gets
                // cleared by the pass its own change triggers.
                apsPanel.setImport(resultSet.getBoolean("SERVSYNC_DEVICES_IN"));
                apsPanel.setExport(resultSet.getBoolean("SERVSYNC_DEVICES_OUT"));

                empPanel.setImport(resultSet.getBoolean("SERVSYNC_PERSONAL_IN"));
                empPanel.setExport(resultSet.getBoolean("SERVSYNC_PERSONAL_OUT"));

                empPhotosPanel.setImport(resultSet.getBoolean("SERVSYNC_PHOTO_IN"));
                empPhotosPanel.setExport(resultSet.getBoolean("SERVSYNC_PHOTO_OUT"));

                accessRulesPanel.setImport(resultSet.getBoolean("SERVSYNC_ACCESSRULES_IN"));
                accessRulesPanel.setExport(resultSet.getBoolean("SERVSYNC_ACCESSRULES_OUT"));

                accessRulesBindingsPanel.setImport(resultSet.getBoolean("SERVSYNC_RULEBINDINGS_IN"));
                accessRulesBindingsPanel.setExport(resultSet.getBoolean("SERVSYNC_RULEBINDINGS_OUT"));

                eventsPanel.setImport(resultSet.getBoolean("SERVSYNC_LOGS_IN"));
                eventsPanel.setExport(resultSet.getBoolean("SERVSYNC_LOGS_OUT"));
            }
        } catch (SQLException ex)
        {
            Common.logException(ex);
        } finally
        {
            SqlPool.release(connection);
        }

        // A final refresh makes visibility and enablement match the loaded values even when no
        // setter fired, for example when the values equal the previous ones or no row was found.
        updateControlsState();
    }

    /**
     * Writes every setting regardless of whether its section is hidden or its field disabled. Text
     * is trimmed, checkboxes become 1 or 0, and periods are taken in seconds.
     */
    @Override
    public void panelToCfg(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source)
    {
        SyncItemSettingsPanel apsPanel = getSyncItemPanelForType(SyncItemType.APS);
        SyncItemSettingsPanel empPanel = getSyncItemPanelForType(SyncItemType.EMPS);
        SyncItemSettingsPanel empPhotosPanel = getSyncItemPanelForType(SyncItemType.EMP_PHOTOS);
        SyncItemSettingsPanel accessRulesPanel = getSyncItemPanelForType(SyncItemType.ACCESS_RULES);
        SyncItemSettingsPanel accessRulesBindingsPanel = getSyncItemPanelForType(SyncItemType.ACCESS_RULES_BINDINGS);
        SyncItemSettingsPanel eventsPanel = getSyncItemPanelForType(SyncItemType.EVENTS);

        // Only the peer's GUID is written; this server's GUID field is display only.
        source.SERVER_SYNC_peerGuid = tfThatServerGuid.getText().trim();
        source.SERVER_SYNC_onlineEnabled = chbEnableOnlineSync.isSelected() ? 1 : 0;
        source.SERVER_SYNC_offlineEnabled = chbEnableOfflineSync.isSelected() ? 1 : 0;
        // Stores the enum name, the form that cfgToPanel's valueOf expects.
        source.SERVER_SYNC_role = ((ServerRole) cbThisServerRole.getSelectedItem()).name();
        source.SERVER_SYNC_peerHost = tfThatServerHost.getText().trim();
        try
        {
            // Trimming lets " 443 " parse as 443. An empty or non-numeric text such as "80a"
            // throws NumberFormatException, which is logged, and the port becomes 0.
            source.SERVER_SYNC_peerPort = Integer.parseInt(tfThatServerPort.getText().trim());
        } catch (NumberFormatException e)
        {
            Common.logException(e);
            source.SERVER_SYNC_peerPort = 0;
        }
        source.SERVER_SYNC_onlineSyncPeriod = onlineSyncPeriodTimeField.getSeconds();
        source.SERVER_SYNC_offlineSyncPeriod = offlineSyncPeriodTimeField.getSeconds();
        source.SERVER_SYNC_offlineSyncDir = tfOfflineSyncFolder.getText().trim();
        source.SERVER_SYNC_authKey = tfAuthKey.getText().trim();
        // Each row maps to an in/out flag pair. Rows disabled by updateControlsState are also
        // unchecked, so their flags always go out as 0.
        source.SERVER_SYNC_apsIn = apsPanel.getImport() ? 1 : 0;
        source.SERVER_SYNC_apsOut = apsPanel.getExport() ? 1 : 0;
        source.SERVER_SYNC_empsIn = empPanel.getImport() ? 1 : 0;
        source.SERVER_SYNC_empsOut = empPanel.getExport() ? 1 : 0;
        source.SERVER_SYNC_empPhotosIn = empPhotosPanel.getImport() ? 1 : 0;
        source.SERVER_SYNC_empPhotosOut = empPhotosPanel.getExport() ? 1 : 0;
        source.SERVER_SYNC_accessRulesIn = accessRulesPanel.getImport() ? 1 : 0;
        source.SERVER_SYNC_accessRulesOut = accessRulesPanel.getExport() ? 1 : 0;
        source.SERVER_SYNC_accessRulesBindingsIn = accessRulesBindingsPanel.getImport() ? 1 : 0;
        source.SERVER_SYNC_accessRulesBindingsOut = accessRulesBindingsPanel.getExport() ? 1 : 0;
        source.SERVER_SYNC_logsIn = eventsPanel.getImport() ? 1 : 0;
        source.SERVER_SYNC_logsOut = eventsPanel.getExport() ? 1 : 0;
    }
}
