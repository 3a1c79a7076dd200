/*
 * Settings tab for choosing the document recognition engine and editing that engine's options,
 * moving values between the shared Configuration and Globals stores and Swing controls. cfgToPanel
 * fills the controls from storage. Every user edit or combo change goes through
 * updateControlsState, which shows only the selected engine's controls and raises isModified.
 * panelToCfg writes the choice back only when something changed. For the
 * RecognitionComponents.ABBYY and CONTENT_AI engines on Windows, saving first re-registers a
 * component by importing .reg files with regedit, which needs administrator rights, and the
 * settings are persisted only if that succeeds. The COGNITIVE and SMART_IDREADER entries and their
 * controls exist only when their Globals flags are on.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.docrecog.RecognitionComponents;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;
import com.zennenia.tc.platform.contentaiapi.ContentAIImpl;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Each engine owns a group of label, field and button controls; all groups are built at once in
 * the constructor and only the selected engine's group is shown.
 */
public class RecognitionEditTab extends ParamEditTab {
    /**
     * Localized tab title, resolved once when the class is initialized.
     */
    public static String NAME = Common.getStr("RecognizeEditTab.Title");

    /**
     * Raised by updateControlsState after the first load and cleared by panelToCfg; panelToCfg
     * writes nothing while it is false.
     */
    private boolean isModified = false;
    /**
     * True until the first cfgToPanel finishes, so the listener events fired while controls are
     * being filled neither count as user edits nor notify change listeners.
     */
    private boolean isInitialLoading = true;

    private final FilterableComboBox recogEnginesCombo;
    private final JCheckBox saveDocImageCheck;
    private final JLabel abbyyVersionLabel;
    private final FilterableComboBox abbyyVersionCombo;
    private final JLabel abbyyCustomerProjectIdLabel;
    private final JTextField abbyyCustomerProjectIdField;
    private final JLabel abbyyLicensePasswordLabel;
    private final JTextField abbyyLicensePasswordField;
    private final JLabel abbyyLicensePathLabel;
    private final JTextField abbyyLicensePathField;
    private final JButton abbyyLicensePathButton;
    private final JLabel contentAIVersionLabel;
    private final FilterableComboBox contentAIVersionCombo;
    private final JLabel contentAICustomerProjectIdLabel;
    private final JTextField contentAICustomerProjectIdField;
    private final JLabel contentAILicensePasswordLabel;
    private final JTextField contentAILicensePasswordField;
    private final JLabel contentAILicensePathLabel;
    private final JTextField contentAILicensePathField;
    private final JButton contentAILicensePathButton;
    /**
     * These nine controls stay null unless the matching Globals flag is on; every use below is
     * guarded by cognitiveScanifyIsEnable or smartIdReaderIsEnable.
     */
    private JLabel cognitiveLibsPathLabel = null;
    private JTextField cognitiveLibsPathField = null;
    private JButton cognitiveLibsPathButton = null;
    private JLabel smartIdSdkDllLabel = null;
    private JTextField smartIdSdkDllField = null;
    private JButton smartIdSdkDllPathButton = null;
    private JLabel smartIdSdkConfigLabel = null;
    private JTextField smartIdSdkConfigField = null;
    private JButton smartIdSdkConfigPathButton = null;

    // Настройка COGNITIVE_SCANIFY_ENABLE.
    // 0 (значение по-умолчанию) - компонент недоступен для выбора, 1 - доступен.
    private boolean cognitiveScanifyIsEnable = Globals.get().computeIfAbsentInt("COGNITIVE_SCANIFY_ENABLE", () -> 0) == 1;

    // Настройка SMART_ID_READER_ENABLE.
    // 0 (значение по-умолчанию) - компонент недоступен для выбора, 1 - доступен.
    private boolean smartIdReaderIsEnable = Globals.get().computeIfAbsentInt("SMART_ID_READER_ENABLE", () -> 0) == 1;

    /**
     * Builds every control and lays them out on a GridBagLayout; the controls start empty, and
     * cfgToPanel must run afterwards to load stored values and set visibility.
     */
    public RecognitionEditTab() {
        // Если COGNITIVE выбран в конфигурации, но COGNITIVE_SCANIFY_ENABLE равен "0" - разрешаем компонент
        RecognitionComponents config = getConfig();
        // Runs before the combo is built so that a saved COGNITIVE selection always gets its combo
        // entry and controls, even when its flag was off; the flag is written back to Globals, not
        // just changed locally.
        if (config.equals(RecognitionComponents.COGNITIVE) && Globals.get().getInt("COGNITIVE_SCANIFY_ENABLE") == 0) {
            Globals.get().setInt("COGNITIVE_SCANIFY_ENABLE",1);
            // Updates the field as well, because the field initializer already read the flag as 0
            // before this point.
            cognitiveScanifyIsEnable = true;
        }

        // Если SMART_IDREADER выбран в конфигурации, но SMART_ID_READER_ENABLE равен "0" - разрешаем компонент
        if (config.equals(RecognitionComponents.SMART_IDREADER) && Globals.get().getInt("SMART_ID_READER_ENABLE") == 0) {
            // Same rule as the COGNITIVE case above, applied to SMART_IDREADER and its flag.
            Globals.get().setInt("SMART_ID_READER_ENABLE",1);
            smartIdReaderIsEnable = true;
        }

        // Entry order is the display order; the last two entries are added only when their flags
        // are on. The rest of the class compares the selection with these constants by identity
        // (==).
        recogEnginesCombo = new FilterableComboBox();
        recogEnginesCombo.addItem(RecognitionComponents.ABBYY);
        recogEnginesCombo.addItem(RecognitionComponents.CONTENT_AI);
        recogEnginesCombo.addItem(RecognitionComponents.REGULA);
        if (cognitiveScanifyIsEnable) {
            recogEnginesCombo.addItem(RecognitionComponents.COGNITIVE);
        }
        if (smartIdReaderIsEnable) {
            recogEnginesCombo.addItem(RecognitionComponents.SMART_IDREADER);
        }
        // Every engine change re-runs the visibility logic and marks the tab modified once the
        // initial load is over.
        recogEnginesCombo.addActionListener(e -> updateControlsState());
        HelpButton recogEnginesHelpButton = new HelpButton(Common.getStr("RecognizeEditTab.RecogEnginesHelpButton.Text"));

        // Shared by every text field: insertions and removals count as edits, including the remove
        // and insert that setText performs when cfgToPanel fills a field.
        DocumentListener docListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateControlsState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateControlsState();
            }

            // changedUpdate reports attribute changes rather than text changes, so it is left
            // empty.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };

        // Abbyy
        abbyyVersionLabel = new JLabel(Common.getStr("DocRecognition.Abbyy.SelectVersionText") + ":");
        abbyyVersionCombo = new FilterableComboBox();
        // These constants are the only Abbyy versions updatePassportReaderRegistration can map to
        // a .reg file; adding a version also needs a matching branch there.
        abbyyVersionCombo.addItem(AbbyyImpl.Version.VERSION_1_5_2);
        abbyyVersionCombo.addItem(AbbyyImpl.Version.VERSION_1_5_0);
        // Switching the version changes which Abbyy fields updateControlsState shows.
        abbyyVersionCombo.addActionListener(e -> updateControlsState());
        abbyyCustomerProjectIdLabel = new JLabel(Common.getStr("DocRecognition.Abbyy.SelectCustomerProjectId") + ":");
        abbyyCustomerProjectIdField = new TextFieldWithContextMenu();
        abbyyCustomerProjectIdField.getDocument().addDocumentListener(docListener);
        abbyyLicensePasswordLabel = new JLabel(Common.getStr("DocRecognition.Abbyy.SelectLicensePassword") + ":");
        abbyyLicensePasswordField = new TextFieldWithContextMenu();
        abbyyLicensePasswordField.getDocument().addDocumentListener(docListener);
        abbyyLicensePathLabel = new JLabel(Common.getStr("DocRecognition.Abbyy.SelectLicensePath") + ":");
        abbyyLicensePathField = new TextFieldWithContextMenu();
        abbyyLicensePathField.getDocument().addDocumentListener(docListener);
        abbyyLicensePathButton = new JButton(Common.getStr("Common.select"));
        // The chooser preselects the file stored under abbyyLicenseFile and writes the picked
        // absolute path into the field, which the document listener then reports as an edit.
        abbyyLicensePathButton.addActionListener(e -> setFieldAbsolutePath(abbyyLicensePathField, "abbyyLicenseFile",
                "DocRecognition.abbyyLicense.LastDir",
                "DocRecognition.Abbyy.SelectLicensePath",
                JFileChooser.FILES_ONLY, null));

        // ContentAI
        contentAIVersionLabel = new JLabel(Common.getStr("DocRecognition.ContentAI.SelectVersionText") + ":");
        contentAIVersionCombo = new FilterableComboBox();
        // Only one version is offered; updatePassportReaderRegistration throws for any other
        // ContentAI version.
        contentAIVersionCombo.addItem(ContentAIImpl.Version.VERSION_1_5_5);
        contentAIVersionCombo.addActionListener(e -> updateControlsState());
        contentAICustomerProjectIdLabel = new JLabel(Common.getStr("DocRecognition.ContentAI.SelectCustomerProjectId") + ":");
        contentAICustomerProjectIdField = new TextFieldWithContextMenu();
        contentAICustomerProjectIdField.getDocument().addDocumentListener(docListener);
        contentAILicensePasswordLabel = new JLabel(Common.getStr("DocRecognition.ContentAI.SelectLicensePassword") + ":");
        contentAILicensePasswordField = new TextFieldWithContextMenu();
        contentAILicensePasswordField.getDocument().addDocumentListener(docListener);
        contentAILicensePathLabel = new JLabel(Common.getStr("DocRecognition.ContentAI.SelectLicensePath") + ":");
        contentAILicensePathField = new TextFieldWithContextMenu();
        contentAILicensePathField.getDocument().addDocumentListener(docListener);
        contentAILicensePathButton = new JButton(Common.getStr("Common.select"));
        contentAILicensePathButton.addActionListener(e -> setFieldAbsolutePath(contentAILicensePathField,
                "contentAILicenseFile", "DocRecognition.contentAILicense.LastDir",
                "DocRecognition.ContentAI.SelectLicensePath",
                JFileChooser.FILES_ONLY, null));

        // Cognitive Scanify
        if (cognitiveScanifyIsEnable) {
            cognitiveLibsPathLabel = new JLabel(Common.getStr("DocRecognition.SelectScapiRoot") + ":");
            cognitiveLibsPathField = new TextFieldWithContextMenu();
            cognitiveLibsPathField.getDocument().addDocumentListener(docListener);
            // Read-only, so this path can change only through the chooser button.
            cognitiveLibsPathField.setEditable(false);
            cognitiveLibsPathButton = new JButton(Common.getStr("Common.select"));
            // ScapiRoot is also the key panelToCfg writes, so the directory chooser preselects the
            // currently saved folder.
            cognitiveLibsPathButton.addActionListener(e -> setFieldAbsolutePath(cognitiveLibsPathField, "ScapiRoot",
                    "DocRecognition.openScapiLib.LastDir",
                    "DocRecognition.SelectScapiRoot",
                    JFileChooser.DIRECTORIES_ONLY, null));
        }

        // Smart ID Reader
        if (smartIdReaderIsEnable) {
            smartIdSdkDllLabel = new JLabel(Common.getStr("DocRecognition.SmartId.SelectSdkDll"));
            smartIdSdkDllField = new TextFieldWithContextMenu();
            smartIdSdkDllField.getDocument().addDocumentListener(docListener);
            smartIdSdkDllPathButton = new JButton(Common.getStr("Common.select"));
            // The filter limits the listing to .dll files; the preselection key is the same one
            // panelToCfg writes, so the saved file is preselected.
            smartIdSdkDllPathButton.addActionListener(e -> setFieldAbsolutePath(smartIdSdkDllField, "SmartIdSdkDllPath",
                    "DocRecognition.openSmartIdSdkDll.LastDir",
                    "DocRecognition.SmartId.SelectSdkDllDialog.Title",
                    JFileChooser.FILES_ONLY, new FileNameExtensionFilter("*.dll", "dll")));

            smartIdSdkConfigLabel = new JLabel(Common.getStr("DocRecognition.SmartId.SelectSdkConfig"));
            smartIdSdkConfigField = new TextFieldWithContextMenu();
            smartIdSdkConfigField.getDocument().addDocumentListener(docListener);
            smartIdSdkConfigPathButton = new JButton(Common.getStr("Common.select"));
            // Same pattern as the library path, with a .zip filter and the SmartIdSdkConfigPath
            // key that panelToCfg also writes.
            smartIdSdkConfigPathButton.addActionListener(e -> setFieldAbsolutePath(smartIdSdkConfigField, "SmartIdSdkConfigPath",
                    "DocRecognition.openSmartIdSdkConfig.LastDir",
                    "DocRecognition.SmartId.SelectSdkConfigDialog.Title",
                    JFileChooser.FILES_ONLY, new FileNameExtensionFilter("*.zip", "zip")));
        }

        // Интерфейс TC
        saveDocImageCheck = new JCheckBox(Common.getStr("RecognizeEditTab.SaveDocImage"));
        // A checkbox toggle also counts as an edit, although it changes no visibility.
        saveDocImageCheck.addActionListener(e -> updateControlsState());

        // Заголовок
        setLayout(new GridBagLayout());
        // Row 0 holds the title across three columns. Rows 2 to 5 hold per-engine controls that
        // share the same cells; updateControlsState keeps only one engine's set visible, so they
        // never show on top of each other.
        add(new JLabel(Common.getStr("RecognizeEditTab.Title")), new GridBagConstraints(0, 0,
                3, 1,
                0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 15, 0),
                0, 0));
        add(new JLabel(Common.getStr("RecognizeEditTab.RecognitionComponent")), new GridBagConstraints(0, 1,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(recogEnginesCombo, new GridBagConstraints(1, 1,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        // The help button sits in column 3 of the engine row, to the right of the combo's two
        // columns.
        add(recogEnginesHelpButton, new GridBagConstraints(3, 1,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(abbyyVersionLabel, new GridBagConstraints(0, 2,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(abbyyVersionCombo, new GridBagConstraints(1, 2,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        // Same cell as the Abbyy version row; the visibility rules keep only one of the two shown.
        add(contentAIVersionLabel, new GridBagConstraints(0, 2,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAIVersionCombo, new GridBagConstraints(1, 2,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        if (cognitiveScanifyIsEnable) {
            // Cognitive uses row 2 only, with a one-column field and its chooser button in column
            // 2.
            add(cognitiveLibsPathLabel, new GridBagConstraints(0, 2,
                    1, 1,
                    0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0),
                    0, 0));
            add(cognitiveLibsPathField, new GridBagConstraints(1, 2,
                    1, 1,
                    1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 0),
                    0, 0));
            add(cognitiveLibsPathButton, new GridBagConstraints(2, 2,
                    1, 1,
                    0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0),
                    0, 0));
        }
        if (smartIdReaderIsEnable) {
            // Smart ID uses rows 2 and 3, each with a one-column field and a chooser button in
            // column 2.
            add(smartIdSdkDllLabel, new GridBagConstraints(0, 2,
                    1, 1,
                    0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0),
                    0, 0));
            add(smartIdSdkDllField, new GridBagConstraints(1, 2,
                    1, 1,
                    1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 0),
                    0, 0));
            add(smartIdSdkDllPathButton, new GridBagConstraints(2, 2,
                    1, 1,
                    0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0),
                    0, 0));
        }

        add(abbyyCustomerProjectIdLabel, new GridBagConstraints(0, 3,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(abbyyCustomerProjectIdField, new GridBagConstraints(1, 3,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAICustomerProjectIdLabel, new GridBagConstraints(0, 3,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAICustomerProjectIdField, new GridBagConstraints(1, 3,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        if (smartIdReaderIsEnable) {
            add(smartIdSdkConfigLabel, new GridBagConstraints(0, 3,
                    1, 1,
                    0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0),
                    0, 0));
            add(smartIdSdkConfigField, new GridBagConstraints(1, 3,
                    1, 1,
                    1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 5, 5, 0),
                    0, 0));
            add(smartIdSdkConfigPathButton, new GridBagConstraints(2, 3,
                    1, 1,
                    0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 5, 0),
                    0, 0));
        }

        add(abbyyLicensePasswordLabel, new GridBagConstraints(0, 4,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(abbyyLicensePasswordField, new GridBagConstraints(1, 4,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAILicensePasswordLabel, new GridBagConstraints(0, 4,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAILicensePasswordField, new GridBagConstraints(1, 4,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(abbyyLicensePathLabel, new GridBagConstraints(0, 5,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(abbyyLicensePathField, new GridBagConstraints(1, 5,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(abbyyLicensePathButton, new GridBagConstraints(3, 5,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAILicensePathLabel, new GridBagConstraints(0, 5,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAILicensePathField, new GridBagConstraints(1, 5,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        add(contentAILicensePathButton, new GridBagConstraints(3, 5,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 0),
                0, 0));
        // The save-image checkbox stays visible for every engine.
        add(saveDocImageCheck, new GridBagConstraints(0, 6,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 0),
                0, 0));
        // An empty panel with weighty 1.0 takes all spare height, keeping the rows above packed at
        // the top.
        add(new JPanel(), new GridBagConstraints(0, 7,
                1, 1,
                0.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 0),
                0, 0));
    }

    /**
     * Writes the selection back only when an edit was recorded. For ABBYY and CONTENT_AI the
     * registry registration runs first, and their four settings are stored only if it succeeds.
     * COGNITIVE and SMART_IDREADER store their paths directly, REGULA stores nothing
     * engine-specific, and any other item throws.
     */
    @Override
    public void panelToCfg() {
        if (isModified) {
            boolean registrationResult = true;
            // Abbyy
            if (recogEnginesCombo.getSelectedItem() == RecognitionComponents.ABBYY) {
                // The version is stored as the enum constant's name(), which
                // updatePassportReaderRegistration compares with the newly selected name to decide
                // whether re-registration can be skipped.
                String newAbbyyVersion = ((AbbyyImpl.Version) abbyyVersionCombo.getSelectedItem()).name();
                // Must run before RecognitionEngine is overwritten below, because it reads the
                // previously saved engine and version.
                registrationResult = updatePassportReaderRegistration(RecognitionComponents.ABBYY, newAbbyyVersion);
                if (registrationResult) {
                    Configuration.get().setValue("AbbyyVersion", newAbbyyVersion);
                    Configuration.get().setValue("AbbyyCustomerProjectId", abbyyCustomerProjectIdField.getText());
                    Configuration.get().setValue("AbbyyLicensePassword", abbyyLicensePasswordField.getText());
                    Configuration.get().setValue("AbbyyLicenseFileRoot", abbyyLicensePathField.getText());
                }
            }
            // ContentAI
            else if (recogEnginesCombo.getSelectedItem() == RecognitionComponents.CONTENT_AI) {
                String newContentAIVersion = ((ContentAIImpl.Version) contentAIVersionCombo.getSelectedItem()).name();
                registrationResult = updatePassportReaderRegistration(RecognitionComponents.CONTENT_AI, newContentAIVersion);
                if (registrationResult) {
                    Configuration.get().setValue("ContentAIVersion", newContentAIVersion);
                    Configuration.get().setValue("ContentAICustomerProjectId", contentAICustomerProjectIdField.getText());
                    Configuration.get().setValue("ContentAILicensePassword", contentAILicensePasswordField.getText());
                    Configuration.get().setValue("ContentAILicenseFileRoot", contentAILicensePathField.getText());
                }
            }
            // Cognitive
            else if (recogEnginesCombo.getSelectedItem() == RecognitionComponents.COGNITIVE) {
                // Not gated by registration. cognitiveLibsPathField is non-null here because the
                // COGNITIVE entry is in the combo only when its flag is on.
                Configuration.get().setValue("ScapiRoot", cognitiveLibsPathField.getText());
            }
            // Smart ID Reader
            else if (recogEnginesCombo.getSelectedItem() == RecognitionComponents.SMART_IDREADER) {
                // Stored as typed, with no registration step; the Smart ID fields exist here for
                // the same flag reason as the Cognitive field.
                Configuration.get().setValue("SmartIdSdkDllPath", smartIdSdkDllField.getText());
                Configuration.get().setValue("SmartIdSdkConfigPath", smartIdSdkConfigField.getText());
            }
            // Regula
            else if (recogEnginesCombo.getSelectedItem() != RecognitionComponents.REGULA){
                // Reached only for an item that is none of the five known engines.
                throw new IllegalArgumentException("Unknown recognition component");
            }

            // A process without administrator rights gets an info message about rights. Otherwise
            // the rights were present and regedit itself failed, so an error is shown.
            if (!registrationResult) {
                // Starts a separate process to check rights, so it blocks until that command ends.
                if (isAdmin()) {
                    Common.error(this, Common.getStr("RecognizeEditTab.PassportReader.RegistrationError"));
                }
                else {
                    Common.info(this, Common.getStr("RecognizeEditTab.PassportReader.AdminRightsError"));
                }
            }
            else {
                // The engine name, the save-image flag and flush happen only when registration
                // succeeded, so a failed registration leaves the previously saved engine in place.
                Configuration.get().setValue("RecognitionEngine", ((RecognitionComponents)recogEnginesCombo.getSelectedItem()).name());
                Globals.get().setInt("DOCREC_SAVEDOCIMG", saveDocImageCheck.isSelected() ? 1 : 0);
                Configuration.get().flush();
            }
            // Cleared on success and failure alike, so after a failed registration panelToCfg does
            // nothing until the user edits again.
            isModified = false;
        }
    }

    /**
     * Reads the saved engine and defaults to ABBYY when none is stored. Example: a stored "REGULA"
     * gives RecognitionComponents.REGULA; a name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RecognitionComponents getConfig() {
        return RecognitionComponents.valueOf(Configuration.get().getValue("RecognitionEngine") != null ? Configuration.get().getValue("RecognitionEngine") : RecognitionComponents.ABBYY.name());
    }

    /**
     * Loads stored values into the controls; an absent key leaves the field's current text
     * unchanged. Only the first call is covered by isInitialLoading; on later calls the setText
     * calls fire the document listener and mark the tab modified.
     */
    @Override
    public void cfgToPanel() {
        recogEnginesCombo.setSelectedItem(getConfig());
        // The version selections come from AbbyyImpl and ContentAIImpl, not from a key read here.
        abbyyVersionCombo.setSelectedItem(AbbyyImpl.getVersion());
        if (Configuration.get().getValue("AbbyyCustomerProjectId") != null) {
            abbyyCustomerProjectIdField.setText(Configuration.get().getValue("AbbyyCustomerProjectId"));
        }
        if (Configuration.get().getValue("AbbyyLicensePassword") != null) {
            abbyyLicensePasswordField.setText(Configuration.get().getValue("AbbyyLicensePassword"));
        }
        if (Configuration.get().getValue("AbbyyLicenseFileRoot") != null) {
            abbyyLicensePathField.setText(Configuration.get().getValue("AbbyyLicenseFileRoot"));
        }
        contentAIVersionCombo.setSelectedItem(ContentAIImpl.getVersion());
        if (Configuration.get().getValue("ContentAICustomerProjectId") != null) {
            contentAICustomerProjectIdField.setText(Configuration.get().getValue("ContentAICustomerProjectId"));
        }
        if (Configuration.get().getValue("ContentAILicensePassword") != null) {
            contentAILicensePasswordField.setText(Configuration.get().getValue("ContentAILicensePassword"));
        }
        if (Configuration.get().getValue("ContentAILicenseFileRoot") != null) {
            contentAILicensePathField.setText(Configuration.get().getValue("ContentAILicenseFileRoot"));
        }
        if (cognitiveScanifyIsEnable) {
            if (Configuration.get().getValue("ScapiRoot") != null) {
                cognitiveLibsPathField.setText(Configuration.get().getValue("ScapiRoot"));
            }
        }

        if (smartIdReaderIsEnable) {
            if (Configuration.get().getValue("SmartIdSdkDllPath") != null) {
                smartIdSdkDllField.setText(Configuration.get().getValue("SmartIdSdkDllPath"));
            }
            if (Configuration.get().getValue("SmartIdSdkConfigPath") != null) {
                smartIdSdkConfigField.setText(Configuration.get().getValue("SmartIdSdkConfigPath"));
            }
        }

        // DOCREC_SAVEDOCIMG checks the box only when it equals 1; panelToCfg writes back 1 or 0.
        saveDocImageCheck.setSelected(Globals.get().getInt("DOCREC_SAVEDOCIMG") == 1);
        // Called explicitly because a field whose key is absent fires no event, yet visibility
        // must still match the loaded engine.
        updateControlsState();
        // Cleared last, after all fills and the explicit update, so none of them counts as an
        // edit.
        isInitialLoading = false;
    }

    /**
     * No checks on the entered values; problems show up only through registration in panelToCfg.
     */
    @Override
    public boolean validateData() {
        return true;
    }

    /**
     * Opens a file chooser titled from the localized key confTitle in the given selection mode,
     * preselects the path saved under confLastFile, and on approval puts the chosen absolute path
     * into field. It changes only the field's text; nothing is saved until panelToCfg. confLastDir
     * is handed to KeepPathFileChooser.
     */
    private void setFieldAbsolutePath(JTextField field, String confLastFile, String confLastDir,
                                      String confTitle, int mode, FileNameExtensionFilter filter) {
        KeepPathFileChooser fileChooser = new KeepPathFileChooser(confLastDir);
        fileChooser.setDialogTitle(Common.getStr(confTitle));
        fileChooser.setFileSelectionMode(mode);
        if (Configuration.get().getValue(confLastFile) != null) {
            fileChooser.setSelectedFile(new File (Configuration.get().getValue(confLastFile)));
        }
        if (filter != null) {
            fileChooser.setFileFilter(filter);
        }

        // The parent is the enclosing JDialog, or null when the tab is not inside one; the approve
        // button gets a localized label.
        int r = fileChooser.showDialog(SwingUtilities.getAncestorOfClass(JDialog.class, this),
                                       Common.getStr("DocRecognition.FileChooser.OkButton"));
        // Cancel, close or error leaves the field untouched, so no edit is recorded.
        if (r != JFileChooser.APPROVE_OPTION) {
            return;
        }
        field.setText(fileChooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Single handler for every control change and for cfgToPanel. It records a modification unless
     * the initial load is running, then sets each engine group's visibility from the selected
     * engine.
     */
    private void updateControlsState() {
        if (!isInitialLoading) {
            isModified = true;
        }
        // Abbyy
        boolean isAbbyy = recogEnginesCombo.getSelectedItem() == RecognitionComponents.ABBYY;
        abbyyVersionLabel.setVisible(isAbbyy);
        abbyyVersionCombo.setVisible(isAbbyy);
        // Example: ABBYY with VERSION_1_5_0 shows only the version label and combo; with
        // VERSION_1_5_2 the project id, password and license path rows appear too.
        boolean isNewVersion = abbyyVersionCombo.getSelectedItem() == AbbyyImpl.Version.VERSION_1_5_2;
        abbyyCustomerProjectIdLabel.setVisible(isAbbyy && isNewVersion);
        abbyyCustomerProjectIdField.setVisible(isAbbyy && isNewVersion);
        abbyyLicensePasswordLabel.setVisible(isAbbyy && isNewVersion);
        abbyyLicensePasswordField.setVisible(isAbbyy && isNewVersion);
        abbyyLicensePathLabel.setVisible(isAbbyy && isNewVersion);
        abbyyLicensePathField.setVisible(isAbbyy && isNewVersion);
        abbyyLicensePathButton.setVisible(isAbbyy && isNewVersion);

        // Content AI
        boolean isContentAI = recogEnginesCombo.getSelectedItem() == RecognitionComponents.CONTENT_AI;
        contentAIVersionLabel.setVisible(isContentAI);
        contentAIVersionCombo.setVisible(isContentAI);
        // ContentAI shows all its rows whenever it is selected, because it has a single version.
        contentAICustomerProjectIdLabel.setVisible(isContentAI);
        contentAICustomerProjectIdField.setVisible(isContentAI);
        contentAILicensePasswordLabel.setVisible(isContentAI);
        contentAILicensePasswordField.setVisible(isContentAI);
        contentAILicensePathLabel.setVisible(isContentAI);
        contentAILicensePathField.setVisible(isContentAI);
        contentAILicensePathButton.setVisible(isContentAI);

        // Cognitive Scanify
        if (cognitiveScanifyIsEnable) {
            // Inside the flag guard because these controls are null when the flag is off.
            boolean isCognitive = recogEnginesCombo.getSelectedItem() == RecognitionComponents.COGNITIVE;
            cognitiveLibsPathLabel.setVisible(isCognitive);
            cognitiveLibsPathField.setVisible(isCognitive);
            cognitiveLibsPathButton.setVisible(isCognitive);
        }

        // Smart ID Reader
        if (smartIdReaderIsEnable) {
            // Both Smart ID rows share one condition, so they show and hide together.
            boolean isSmartId = recogEnginesCombo.getSelectedItem() == RecognitionComponents.SMART_IDREADER;
            smartIdSdkDllLabel.setVisible(isSmartId);
            smartIdSdkDllField.setVisible(isSmartId);
            smartIdSdkDllPathButton.setVisible(isSmartId);
            smartIdSdkConfigLabel.setVisible(isSmartId);
            smartIdSdkConfigField.setVisible(isSmartId);
            smartIdSdkConfigPathButton.setVisible(isSmartId);
        }

        // Listeners hear only about user edits, not about the initial fill.
        if (!isInitialLoading) {
            notifyChangeListeners();
        }
    }

    /**
     * Returns true without acting off Windows or for engines other than ABBYY and CONTENT_AI.
     * Otherwise it returns true at once when the saved engine and version already match the new
     * choice. If they do not match, it removes the old registration and imports the .reg file for
     * the selected version, returning false when either step fails.
     */
    private boolean updatePassportReaderRegistration(RecognitionComponents newSelectedEngine, String newSelectedVersion) {
        if (Common.getOsType() == OsType.WINDOWS
            && (newSelectedEngine == RecognitionComponents.ABBYY
                        || newSelectedEngine == RecognitionComponents.CONTENT_AI)) {
            String oldSelectionEngine = Configuration.get().getValue("RecognitionEngine");
            // Example: a saved ABBYY with AbbyyVersion VERSION_1_5_0 and a new choice of ABBYY
            // with VERSION_1_5_0 returns true here. A new VERSION_1_5_2, or a saved CONTENT_AI
            // engine, falls through to unregister and register.
            if (oldSelectionEngine != null &&
                    RecognitionComponents.valueOf(oldSelectionEngine) == RecognitionComponents.ABBYY &&
                    newSelectedEngine == RecognitionComponents.ABBYY) {
                String oldAbbyyVersion = Configuration.get().getValue("AbbyyVersion");
                if (oldAbbyyVersion != null && oldAbbyyVersion.equals(newSelectedVersion)) {
                    return true;
                }
            }
            else if (oldSelectionEngine != null &&
                    RecognitionComponents.valueOf(oldSelectionEngine) == RecognitionComponents.CONTENT_AI &&
                    newSelectedEngine == RecognitionComponents.CONTENT_AI) {
                String oldContentAIVersion = Configuration.get().getValue("ContentAIVersion");
                if (oldContentAIVersion != null && oldContentAIVersion.equals(newSelectedVersion)) {
                    return true;
                }
            }

            // Удаление старой регистрации
            String deregistrationFilePath = Common.getRootPath() + "/gui/unregister_passport_reader.reg";
            // Unregistration runs first on every change of engine or version; if it fails, no new
            // registration is attempted.
            boolean result = executeRegistrationFile(deregistrationFilePath);
            if (!result)  {
                Common.log("Passport Reader unregistration failed");
                return false;
            }

            // Регистрация новой
            String registrationFilePath;
            // The file is chosen from the version combos, not from newSelectedVersion; panelToCfg
            // passes the name of the same combo's selection, so the two agree.
            if (newSelectedEngine == RecognitionComponents.ABBYY) {
                if (abbyyVersionCombo.getSelectedItem() == AbbyyImpl.Version.VERSION_1_5_0) {
                    registrationFilePath = Common.getRootPath() + "/gui/abbyy/sdk150/abbyy.reg";
                }
                else if (abbyyVersionCombo.getSelectedItem() == AbbyyImpl.Version.VERSION_1_5_2) {
                    registrationFilePath = Common.getRootPath() + "/gui/abbyy/sdk152/abbyy.reg";
                }
                else {
                    throw new IllegalArgumentException("Unknown recognition component version");
                }
            }
            else {
                if (contentAIVersionCombo.getSelectedItem() == ContentAIImpl.Version.VERSION_1_5_5) {
                    registrationFilePath = Common.getRootPath() + "/gui/content-ai/sdk155/contentai.reg";
                }
                else {
                    throw new IllegalArgumentException("Unknown recognition component version");
                }
            }
            // If this import fails, false is returned after the unregistration above has already
            // run.
            result = executeRegistrationFile(registrationFilePath);
            if (!result)  {
                Common.log("Passport Reader registration failed");
                return false;
            }
        }

        return true;
    }

    /**
     * Imports a .reg file with regedit on Windows and reports success as exit code 0. It returns
     * false without starting anything when the process lacks administrator rights, and true
     * without doing anything on other systems.
     */
    private boolean executeRegistrationFile(String registrationFilePath) {
        if (Common.getOsType() == OsType.WINDOWS) {
            if (!isAdmin()) {
                return false;
            }

            try {
                String systemRoot = System.getenv("SystemRoot");

                // The SysWOW64 copy is tried before the System32 one; when neither exists the
                // import counts as failed.
                File regedit32 = new File(systemRoot, "SysWOW64\\regedit.exe");
                File regeditDefault = new File(systemRoot, "System32\\regedit.exe");

                String regeditPath;
                if (regedit32.exists()) {
                    regeditPath = regedit32.getAbsolutePath();

                }
                else if (regeditDefault.exists()) {
                    regeditPath = regeditDefault.getAbsolutePath();
                }
                else {
                    Common.log("regedit.exe is not found");
                    return false;
                }

                // /s runs regedit without its confirmation prompts. The path is converted to
                // backslashes, and the working directory is the .reg file's folder.
                ProcessBuilder pb = new ProcessBuilder(regeditPath, "/s",
                                                       registrationFilePath.replace("/", "\\"));
                pb.directory(new File(new File(registrationFilePath).getParent()));
                // Merging stderr into stdout lets one reader drain all output, and reading it to
                // the end before waitFor keeps the process from stalling on a full pipe.
                pb.redirectErrorStream(true);

                Process process = pb.start();
                // Output lines are decoded as CP866 and only logged, never parsed.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("CP866")))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Common.log("regedit.exe output: " + line);
                    }
                } catch (Exception e) {
                    // A read failure returns false without waiting for the process to finish.
                    Common.logException(e);
                    return false;
                }

                // Blocks the calling thread until regedit exits.
                int exitCode = process.waitFor();
                Common.log(String.format("Passport reader registration process finished with exit code = %d.", exitCode));

                return exitCode == 0;
            } catch (IOException | InterruptedException e) {
                // IOException covers a failed start and InterruptedException an interrupted wait;
                // both count as failure.
                Common.logException(e);
                return false;
            }
        }

        return true;
    }

    /**
     * Decides administrator rights from a command's exit status: "net session" when os.name
     * contains "win", "id -u" elsewhere. The check uses os.name, not Common.getOsType. Any
     * exception, including a failed start, gives false. Each call starts a new process and waits
     * for it.
     */
    private boolean isAdmin() {
        try {
            String command = System.getProperty("os.name").toLowerCase().contains("win") ? "net session" : "id -u";
            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();
            return exitCode == 0; // Код возврата 0 считается признаком привилегий администратора.
        } catch (Exception e) {
            return false; // В случае ошибки считаем, что привилегий администратора нет.
        }
    }
}
