/*
 * Shows and edits maintenance settings stored as named rows in the PARAMI table (integer values)
 * and the PARAMB table (values read as bytes and turned into strings). The settings are
 * maintenance start time, automatic backup with its shared-folder login, automatic database check,
 * archive cleanup depth and video storage cleanup. The static execute methods build the dialog,
 * and its constructor lays out the widgets, loads current values through dbToPanel, hides groups
 * that do not apply to the chosen mode or DBMS type, and syncs enabled states. Every edit goes
 * through setModified, which enables OK. OK validates, writes back through panelToDb and closes,
 * while Cancel closes without writing. The read and the write each open their own connection and
 * close it in a finally block.
 */
package com.zennenia.tc.adminui.servicecntl;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.adminui.dbservice.RemoveDuplicateImagesDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.misc.sigur2logic.RestrictionsHolder;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.editor.TimeChooser;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.time.LocalTime;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentListener;

/**
 * Widgets are final fields so the load, save and enable-toggle methods can reach them after
 * construction. The layout is one GridBagLayout of three columns (label, field, trailing button or
 * help) with rows 0 to 16 in display order.
 */
public class AdvancedServiceFuncDialog extends TCDialog {

    /**
     * Rows 0 to 8. In 1.5 mode all of them are hidden, and for any DBMS other than INTERNAL_MYSQL
     * everything here except the start time rows is hidden.
     */
    private final JLabel startTimeLabel;
    private final TimeChooser startTimeField;
    private final JLabel startTimeNoteLabel;
    private final JCheckBox autoBackupCheck;
    private final JLabel autoBackupPeriodLabel;
    private final NumberTextField autoBackupPeriodField;
    private final JLabel autoBackupStorageSizeLabel;
    private final NumberTextField autoBackupStorageSizeField;
    private final JLabel autoBackupPathLabel;
    private final TextFieldWithContextMenu autoBackupPathField;
    private final JButton autoBackupPathButton;
    private final JLabel sharedFolderLoginLabel;
    private final RestrictedField sharedFolderLoginField;
    private final JLabel sharedFolderPassLabel;
    private final JPasswordField sharedFolderPassField;
    private final HelpButton sharedFolderLoginHelp;
    private final JCheckBox autoDbCheckbox;

    /**
     * Archive cleanup depth is edited as years plus months but stored as one month count.
     */
    private final JCheckBox autoCleanupArchiveCheck;
    private final NumberTextField autoCleanupArchiveDepthYearField;
    private final JLabel autoCleanupArchiveDepthYearLabel;
    private final NumberTextField autoCleanupArchiveDepthMonthField;
    private final JLabel autoCleanupArchiveDepthMonthLabel;

    /**
     * Video cleanup depth plus the folder stored as FG_DATA_PATH; both sets of widgets are enabled
     * by the video cleanup box.
     */
    private final JCheckBox autoCleanupVideoStorageCheck;
    private final NumberTextField autoCleanupVideoStorageDepthField;
    private final JLabel autoCleanupVideoStorageDepthLabel;
    private final JLabel eventVideoStorageLabel;
    private final TextFieldWithContextMenu eventVideoStorageField;
    private final JButton eventVideoStorageButton;

    private final JButton removeImageDuplicate;

    /**
     * OK starts disabled and is enabled only through setModified; which OK handler runs depends on
     * the constructor's sigur1_5 flag.
     */
    private final JButton okButton;
    private final JButton cancelButton;

    /**
     * Private so the two static execute methods are the only way in. The sigur1_5 flag picks both
     * which rows are hidden and which OK handler validates.
     */
    private AdvancedServiceFuncDialog(JFrame parent, SqlConnection.DbmsType dbmsType, boolean sigur1_5) {
        super(parent, Common.getStr("AdminUI.Mysql.Service.Advanced.Title"));
        this.setResizable(false);
        this.setLayout(new GridBagLayout());

        // One listener shared by the editable text fields, so a keystroke or a programmatic
        // setText on any of them marks the dialog modified.
        DocumentListener dl = new Common.DocumentListenerAdapter(e -> this.setModified());
        // Fixed preferred and minimum sizes keep GridBagLayout from shrinking the fields: the
        // middle size is for paths and credentials, the smaller size for numbers and time, and the
        // smalle size for the "..." buttons.
        Dimension middleFieldDimension = new Dimension(200, 20);
        Dimension smallerFieldDimension = new Dimension(34, 20);
        Dimension smalleFieldDimension = new Dimension(30, 20);

        {
            // maintenance start time and backup settings
            startTimeLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.StartTime"));
            startTimeField = new TimeChooser();
            startTimeField.setMinimumSize(smallerFieldDimension);
            startTimeField.setPreferredSize(smallerFieldDimension);
            startTimeField.getDocument().addDocumentListener(dl);
            startTimeNoteLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.Note"));
            this.add(startTimeLabel, new GridBagConstraints(0, 0, 1, 1, 1, -1,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0), 0, 0));
            this.add(startTimeField, new GridBagConstraints(1, 0, 1, 1, 1, -1,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
                    new Insets(10, 0, 0, 0), 10, 0));
            this.add(startTimeNoteLabel, new GridBagConstraints(0, 1, 3, 1, 1, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(5, 10, 0, 10), 0, 0));

            autoBackupCheck = new JCheckBox(Common.getStr("AdminUI.Mysql.SaveRestore.AutoBackup"));
            // Ticking or unticking both toggles the dependent backup rows and marks the dialog
            // modified.
            autoBackupCheck.addActionListener(e -> {
                this.onAutoBackupCheckStateChange();
                this.setModified();
            });
            autoBackupPeriodLabel = new JLabel(Common.getStr("AdminUI.Mysql.SaveRestore.AutoBackupPeriod"));
            autoBackupPeriodField = new NumberTextField(1, 1000);
            autoBackupPeriodField.setMinimumSize(smallerFieldDimension);
            autoBackupPeriodField.setPreferredSize(smallerFieldDimension);
            autoBackupPeriodField.getDocument().addDocumentListener(dl);

            autoBackupStorageSizeLabel = new JLabel(Common.getStr("AdminUI.Mysql.SaveRestore.AutoBackupStorageSize"));
            autoBackupStorageSizeField = new NumberTextField(1, 1000);
            autoBackupStorageSizeField.setMinimumSize(smallerFieldDimension);
            autoBackupStorageSizeField.setPreferredSize(smallerFieldDimension);
            autoBackupStorageSizeField.getDocument().addDocumentListener(dl);

            autoBackupPathLabel = new JLabel(Common.getStr("AdminUI.Mysql.SaveRestore.AutoBackupPath"));
            autoBackupPathField = new TextFieldWithContextMenu();
            autoBackupPathField.setMinimumSize(middleFieldDimension);
            autoBackupPathField.setPreferredSize(middleFieldDimension);
            // Read-only and without the shared document listener, so the path changes only through
            // the chooser button, which calls setModified itself.
            autoBackupPathField.setEditable(false);
            autoBackupPathButton = new JButton("...");
            autoBackupPathButton.setMinimumSize(smalleFieldDimension);
            autoBackupPathButton.setPreferredSize(smalleFieldDimension);
            autoBackupPathButton.setFocusPainted(false);
            autoBackupPathButton.addActionListener(e -> this.onAutoBackupPathButton());

            sharedFolderLoginLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.SaveBackUp.Login"));
            sharedFolderLoginField = new RestrictedField(200);
            sharedFolderLoginField.setMinimumSize(middleFieldDimension);
            sharedFolderLoginField.setPreferredSize(middleFieldDimension);
            sharedFolderLoginField.getDocument().addDocumentListener(dl);
            sharedFolderLoginHelp = new HelpButton(Common.getStr("AdminUI.Mysql.Service.Advanced.SaveBackUp.LoginHelp"));

            sharedFolderPassLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.SaveBackUp.Pass"));
            sharedFolderPassField = new JPasswordField();
            sharedFolderPassField.setMinimumSize(middleFieldDimension);
            sharedFolderPassField.setPreferredSize(middleFieldDimension);
            sharedFolderPassField.getDocument().addDocumentListener(dl);

            // Sub-options use a 35 pixel left inset, against the 10 of the checkbox, so they
            // appear indented under it.
            this.add(autoBackupCheck, new GridBagConstraints(0, 2, 3, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 10), 0, 0));

            this.add(autoBackupPeriodLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(0, 35, 0, 0), 0, 0));
            this.add(autoBackupPeriodField, new GridBagConstraints(1, 3, 1, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 10, 0));

            this.add(autoBackupStorageSizeLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(5, 35, 0, 0), 0, 0));
            this.add(autoBackupStorageSizeField, new GridBagConstraints(1, 4, 1, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 0, 0, 0), 10, 0));

            this.add(autoBackupPathLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(5, 35, 0, 0), 0, 0));
            this.add(autoBackupPathField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
            this.add(autoBackupPathButton, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 0, 0, 10), 0, 0));

            this.add(sharedFolderLoginLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(5, 35, 0, 0), 0, 0));
            this.add(sharedFolderLoginField, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
            this.add(sharedFolderLoginHelp, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 0, 0, 10), 0, 0));

            this.add(sharedFolderPassLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(5, 35, 0, 0), 0, 0));
            this.add(sharedFolderPassField, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));

            autoDbCheckbox = new JCheckBox(Common.getStr("AdminUI.Mysql.SaveRestore.AutoCheck"));
            // This box has no dependent rows, so its listener only marks the dialog modified.
            autoDbCheckbox.addActionListener(e -> this.setModified());
            this.add(autoDbCheckbox, new GridBagConstraints(0, 8, 3, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 10), 0, 0));
        }

        {
            // archive db cleanup settings
            autoCleanupArchiveCheck = new JCheckBox(Common.getStr("AdminUI.Mysql.Service.Advanced.AutoCleanupArchive.Check"));
            autoCleanupArchiveCheck.setFocusPainted(false);
            autoCleanupArchiveCheck.addActionListener(e -> {
                this.onAutoCleanupArchiveCheckStateChange();
                this.setModified();
            });
            autoCleanupArchiveDepthYearLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.AutoCleanupArchive.Depth.Year"));
            autoCleanupArchiveDepthYearField = new NumberTextField(0, Integer.MAX_VALUE);
            autoCleanupArchiveDepthYearField.setPreferredSize(smallerFieldDimension);
            autoCleanupArchiveDepthYearField.setMinimumSize(smallerFieldDimension);
            autoCleanupArchiveDepthYearField.getDocument().addDocumentListener(dl);
            autoCleanupArchiveDepthMonthLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.AutoCleanupArchive.Depth.Month"));
            autoCleanupArchiveDepthMonthField = new NumberTextField(0, Integer.MAX_VALUE);
            autoCleanupArchiveDepthMonthField.setPreferredSize(smallerFieldDimension);
            autoCleanupArchiveDepthMonthField.setMinimumSize(smallerFieldDimension);
            autoCleanupArchiveDepthMonthField.getDocument().addDocumentListener(dl);

            this.add(autoCleanupArchiveCheck, new GridBagConstraints(0, 9, 3, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 0), 0, 0));
            this.add(autoCleanupArchiveDepthYearLabel, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(0, 35, 0, 0), 0, 0));
            this.add(autoCleanupArchiveDepthYearField, new GridBagConstraints(1, 10, 1, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 10, 0));
            this.add(autoCleanupArchiveDepthMonthLabel, new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(5, 35, 0, 0), 0, 0));
            this.add(autoCleanupArchiveDepthMonthField, new GridBagConstraints(1, 11, 1, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 0, 0, 0), 10, 0));
        }

        {
            // video storage settings
            autoCleanupVideoStorageCheck = new JCheckBox(Common.getStr("AdminUI.Mysql.Service.Advanced.AutoCleanupVideoStorage.Check"));
            autoCleanupVideoStorageCheck.setFocusPainted(false);
            autoCleanupVideoStorageCheck.addActionListener(e -> {
                this.onAutoCleanupVideoStorageCheckStateChanged();
                this.setModified();
            });
            autoCleanupVideoStorageDepthLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.AutoCleanupVideoStorage.Depth"));
            autoCleanupVideoStorageDepthField = new NumberTextField(1, Integer.MAX_VALUE);
            autoCleanupVideoStorageDepthField.setMinimumSize(smallerFieldDimension);
            autoCleanupVideoStorageDepthField.setPreferredSize(smallerFieldDimension);
            autoCleanupVideoStorageDepthField.getDocument().addDocumentListener(dl);
            eventVideoStorageLabel = new JLabel(Common.getStr("AdminUI.Mysql.Service.Advanced.EventVideoStorage"));
            eventVideoStorageField = new TextFieldWithContextMenu();
            eventVideoStorageField.setMinimumSize(middleFieldDimension);
            eventVideoStorageField.setPreferredSize(middleFieldDimension);
            // Read-only like the backup path; only the chooser button changes it, and that button
            // also marks the dialog modified.
            eventVideoStorageField.setEditable(false);
            eventVideoStorageField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
            eventVideoStorageButton = new JButton("...");
            eventVideoStorageButton.setMinimumSize(smalleFieldDimension);
            eventVideoStorageButton.setPreferredSize(smalleFieldDimension);
            eventVideoStorageButton.setFocusPainted(false);
            eventVideoStorageButton.addActionListener(e -> this.onEventVideoStorageButton());

            this.add(autoCleanupVideoStorageCheck, new GridBagConstraints(0, 12, 3, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(10, 10, 0, 10), 0, 0));
            this.add(autoCleanupVideoStorageDepthLabel, new GridBagConstraints(0, 13, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(0, 35, 0, 0), 0, 0));
            this.add(autoCleanupVideoStorageDepthField, new GridBagConstraints(1, 13, 1, 1, 1, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 10, 0));
            this.add(eventVideoStorageLabel, new GridBagConstraints(0, 14, 1, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(5, 35, 0, 0), 0, 0));
            this.add(eventVideoStorageField, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
            this.add(eventVideoStorageButton, new GridBagConstraints(2, 14, 1, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 0, 0, 10), 0, 0));
        }

        removeImageDuplicate = new JButton(Common.getStr("AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages"));
        removeImageDuplicate.setFocusPainted(false);
        // Opens the duplicate-image removal dialog over this one. It does not mark this dialog
        // modified, since no field here changes.
        removeImageDuplicate.addActionListener(e -> RemoveDuplicateImagesDialog.execute(this));

        this.add(removeImageDuplicate, new GridBagConstraints(0, 15, 3, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(20, 10, 0, 10), 0, 0));

        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setMinimumSize(new Dimension(1, 30));
        // The flag is read once here, so the chosen lambda decides validation for the dialog's
        // whole lifetime.
        okButton.addActionListener(sigur1_5 ? e -> this.onOkClickSigur1_5() : e -> this.onOkClick());
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setMinimumSize(new Dimension(1, 30));
        cancelButton.addActionListener(e -> this.onCancelClick());
        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        buttonsPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        buttonsPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.add(buttonsPanel, new GridBagConstraints(0, 16, 3, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 10, 10), 0, 0));

        // Loading must come before the OK button is disabled: dbToPanel fills fields with setText,
        // which fires the shared document listener and enables OK.
        this.dbToPanel();

        // Disabling OK after loading cancels the setModified calls fired by dbToPanel, so OK
        // becomes active only after a real user edit.
        okButton.setEnabled(false);

        // Visibility is applied after loading, so hidden widgets still hold the loaded values.
        this.updateUIForSigurVersion(sigur1_5);
        this.updateUIForDbmsType(dbmsType);

        // setSelected in dbToPanel does not fire action listeners. Because of that, the enabled
        // state of each dependent group is synced here from the loaded checkbox states.
        this.onAutoBackupCheckStateChange();
        this.onAutoCleanupArchiveCheckStateChange();
        this.onAutoCleanupVideoStorageCheckStateChanged();

        // pack must follow the visibility changes, because GridBagLayout leaves out hidden
        // components and the dialog is then sized to the visible rows only.
        this.pack();
        this.center();
    }

    /**
     * In 1.5 mode, hides the start time, backup, shared-folder and automatic check rows. With
     * false it changes nothing, so it never shows again a row hidden by the DBMS check.
     */
    private void updateUIForSigurVersion(boolean sigur1_5) {
        if (sigur1_5) {
            this.startTimeLabel.setVisible(false);
            this.startTimeField.setVisible(false);
            this.startTimeNoteLabel.setVisible(false);

            this.autoBackupCheck.setVisible(false);
            this.autoBackupPeriodLabel.setVisible(false);
            this.autoBackupPeriodField.setVisible(false);
            this.autoBackupStorageSizeLabel.setVisible(false);
            this.autoBackupStorageSizeField.setVisible(false);
            this.autoBackupPathLabel.setVisible(false);
            this.autoBackupPathField.setVisible(false);
            this.autoBackupPathButton.setVisible(false);

            this.sharedFolderLoginLabel.setVisible(false);
            this.sharedFolderLoginField.setVisible(false);
            this.sharedFolderLoginHelp.setVisible(false);
            this.sharedFolderPassLabel.setVisible(false);
            this.sharedFolderPassField.setVisible(false);

            this.autoDbCheckbox.setVisible(false);
        }
    }

    /**
     * Backup, credentials and automatic check are kept only for INTERNAL_MYSQL; the start time
     * stays visible for other types. Like the version method this one only hides, so the order of
     * the two calls does not matter.
     */
    private void updateUIForDbmsType(SqlConnection.DbmsType dbmsType) {
        if (dbmsType != SqlConnection.DbmsType.INTERNAL_MYSQL) {
            this.autoBackupCheck.setVisible(false);
            this.autoBackupPeriodLabel.setVisible(false);
            this.autoBackupPeriodField.setVisible(false);
            this.autoBackupStorageSizeLabel.setVisible(false);
            this.autoBackupStorageSizeField.setVisible(false);
            this.autoBackupPathLabel.setVisible(false);
            this.autoBackupPathField.setVisible(false);
            this.autoBackupPathButton.setVisible(false);

            this.sharedFolderLoginLabel.setVisible(false);
            this.sharedFolderLoginField.setVisible(false);
            this.sharedFolderPassLabel.setVisible(false);
            this.sharedFolderPassField.setVisible(false);
            this.sharedFolderLoginHelp.setVisible(false);

            this.autoDbCheckbox.setVisible(false);
        }
    }

    /**
     * Checks run in order and stop at the first failure, leaving the dialog open with nothing
     * written.
     */
    void onOkClick() {
        // Zero years and zero months is rejected only while archive cleanup is ticked. For
        // example, 0 years and 3 months passes and is saved as 3.
        if (this.autoCleanupArchiveCheck.isSelected())
            if (this.autoCleanupArchiveDepthYearField.getValue() == 0 && this.autoCleanupArchiveDepthMonthField.getValue() == 0) {
                Common.error(this, Common.getStr("AdminUI.Mysql.Service.Advanced.AutoCleanupArchive.Depth.Wrong.Zero"));
                return;
            }

        // A login without a password is refused, but a password without a login is accepted.
        if (!this.sharedFolderLoginField.getText().isEmpty() && this.sharedFolderPassField.getPassword().length == 0) {
            Common.error(this, Common.getStr("AdminUI.Mysql.Service.Advanced.SaveBackUp.EmptyPass"));
            return;
        }

        // The length is counted in characters of the plain password before PassTools encoding: 200
        // passes, 201 is refused.
        if (this.sharedFolderPassField.getPassword().length > 200) {
            Common.error(this, Common.getStr("AdminUI.Mysql.Service.Advanced.SaveBackUp.LargePass"));
            return;
        }

        // panelToDb reports its own database errors, and dispose runs afterwards in either case.
        this.panelToDb();
        this.dispose();
    }

    void onOkClickSigur1_5() {
        // In 1.5 mode only the archive depth is checked. It is checked even when archive cleanup
        // is unticked, so 0 years and 0 months blocks saving whatever the box state.
        if (this.autoCleanupArchiveDepthYearField.getValue() == 0 && this.autoCleanupArchiveDepthMonthField.getValue() == 0) {
            Common.error(this, Common.getStr("AdminUI.Mysql.Service.Advanced.AutoCleanupArchive.Depth.Wrong.Zero"));
            return;
        }

        this.panelToDb();
        this.dispose();
    }

    void onCancelClick() {
        this.dispose();
    }

    /**
     * The chooser opens at the current path and allows one directory only. Cancelling leaves both
     * the field and the modified state unchanged.
     */
    void onAutoBackupPathButton() {
        JFileChooser fc = new JFileChooser(this.autoBackupPathField.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(Common.getStr("AdminUI.Mysql.SaveRestore.AutoBackup.ApproveButtonText"));
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);
        fc.setApproveButtonText(Common.getStr("AdminUI.Mysql.SaveRestore.AutoBackup.ApproveButtonText"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The path is also used as the tooltip, so a long path cut off by the 200 pixel field
            // can still be read.
            String s = fc.getSelectedFile().toString();
            this.autoBackupPathField.setText(s);
            this.autoBackupPathField.setToolTipText(s);
            this.setModified();
        }
    }

    /**
     * Same flow as the backup chooser, for the video storage folder that panelToDb saves as
     * FG_DATA_PATH.
     */
    void onEventVideoStorageButton() {
        JFileChooser fc = new JFileChooser(this.eventVideoStorageField.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(Common.getStr("AdminUI.Mysql.Service.Advanced.EventVideoStorage.ApproveButtonText"));
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);
        fc.setApproveButtonText(Common.getStr("AdminUI.Mysql.Service.Advanced.EventVideoStorage.ApproveButtonText"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String s = fc.getSelectedFile().toString();
            this.eventVideoStorageField.setText(s);
            this.eventVideoStorageField.setToolTipText(s);
            this.setModified();
        }
    }

    /**
     * Writes the settings over one connection opened here and closed in finally. Which block runs
     * is decided by RestrictionsHolder.isSigur1_5Logic(), not by which OK handler called this
     * method.
     */
    void panelToDb() {
        // The folder shown when nothing is stored. Saving this exact text is mapped to an empty
        // value, matching the reverse mapping in dbToPanel.
        final String defaultFgStorage = "server/framesdata";
        SqlConnection conn = null;
        try {
            conn = SqlConnectionFactory.createSqlConnection();

            if (!RestrictionsHolder.isSigur1_5Logic()) {
                // Text values go through bound parameters, while integer values are built into the
                // SQL text.
                conn.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='AUTOBACKUP_LOGIN'", this.sharedFolderLoginField.getText());
                // The password is stored in the form PassTools.ec returns, and dbToPanel reverses
                // it with PassTools.dc.
                conn.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='AUTOBACKUP_PASS'", PassTools.ec(String.valueOf(this.sharedFolderPassField.getPassword())));
                // The start time is stored as minutes after midnight: 02:30 parses to 9000
                // seconds, and 9000 / 60 gives 150. Text that LocalTime cannot parse throws, which
                // goes to the catch and skips every later update.
                conn.update("UPDATE PARAMI SET PARAMVALUE=" + LocalTime.parse(this.startTimeField.getText()).toSecondOfDay() / 60 + " WHERE NAME='AUTOMAINTENANCE_START_TIME'");
                conn.update("UPDATE PARAMI SET PARAMVALUE=" + (this.autoBackupCheck.isSelected() ? 1 : 0) + " WHERE NAME='AUTOBACKUP_ON'");
                conn.update("UPDATE PARAMI SET PARAMVALUE=" + (this.autoDbCheckbox.isSelected() ? 1 : 0) + " WHERE NAME='AUTOCHECKDB_ON'");
                // Path, storage size and period are written only while backup is ticked, so
                // unticking it keeps the values already stored in the table.
                if (this.autoBackupCheck.isSelected()) {
                    conn.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='AUTOBACKUP_PATH'", this.autoBackupPathField.getText());
                    // These two values are placed into the SQL as the raw field text, so the text
                    // must be a plain number.
                    conn.update("UPDATE PARAMI SET PARAMVALUE=" + this.autoBackupStorageSizeField.getText() + " WHERE NAME='AUTOBACKUP_STORAGESIZE'");
                    conn.update("UPDATE PARAMI SET PARAMVALUE=" + this.autoBackupPeriodField.getText() + " WHERE NAME='AUTOBACKUP_PERIOD'");
                }
            }

            // Written whether or not video cleanup is ticked. If the field holds the default
            // folder, an empty value is stored in its place.
            conn.update("UPDATE PARAMB SET PARAMVALUE=? WHERE NAME='FG_DATA_PATH'", (defaultFgStorage.equals(this.eventVideoStorageField.getText()) ? "" : this.eventVideoStorageField.getText()));
            conn.update("UPDATE PARAMI SET PARAMVALUE=" + (this.autoCleanupArchiveCheck.isSelected() ? 1 : 0) + " WHERE NAME='AUTOCLEANUP_ARCHIVE_ON'");
            conn.update("UPDATE PARAMI SET PARAMVALUE=" + (this.autoCleanupVideoStorageCheck.isSelected() ? 1 : 0) + " WHERE NAME='AUTOCLEANUP_VIDEO_ON'");
            // The depth is one month count: 1 year and 6 months gives 1*12+6 = 18. It is written
            // only while archive cleanup is ticked, so unticking keeps the stored depth.
            if (this.autoCleanupArchiveCheck.isSelected()) {
                int years = this.autoCleanupArchiveDepthYearField.getValue();
                int months = this.autoCleanupArchiveDepthMonthField.getValue();
                conn.update("UPDATE PARAMI SET PARAMVALUE=" + (years * 12 + months) + " WHERE NAME='AUTOCLEANUP_ARCHIVE_DEPTH'");
            }
            // The video depth is written as the field's integer, and only while video cleanup is
            // ticked.
            if (this.autoCleanupVideoStorageCheck.isSelected()) {
                int days = this.autoCleanupVideoStorageDepthField.getValue();
                conn.update("UPDATE PARAMI SET PARAMVALUE=" + days + " WHERE NAME='AUTOCLEANUP_VIDEO_DEPTH'");
            }
        } catch (Exception ex) {
            // Any failure is logged and shown as a generic database error, and the remaining
            // updates are skipped. The finally block still closes the connection.
            Common.logException(ex);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Reads every setting into locals first and touches widgets only afterwards, so a failure
     * while reading leaves the dialog unchanged. Errors are only logged; no message is shown to
     * the user.
     */
    void dbToPanel() {
        final String defaultEventVideoStorage = "server/framesdata";
        boolean autoBackup, autoDbCheck, autoCleanupVideo, autoCleanupArchive;
        int backupPeriod, backupSize, startTime, autoCleanupArchiveDepth, autoCleanupVideoDepth;
        String login, pass, fgStorage, autoBackupPath;

        SqlConnection conn = null;
        try {
            conn = SqlConnectionFactory.createSqlConnection();
            // Rows are matched to parameters by position, not by name. ORDER BY NAME returns them
            // in sorted name order, and the nine reads below follow that order. Each name must
            // exist exactly once, and a name added to the IN list needs its read inserted at its
            // sorted position.
            ResultSet res = conn.query("SELECT PARAMVALUE " +
                    "FROM PARAMI " +
                    "WHERE NAME IN ('AUTOBACKUP_ON', 'AUTOBACKUP_PERIOD', 'AUTOBACKUP_STORAGESIZE', " +
                    "'AUTOCHECKDB_ON', 'AUTOCLEANUP_ARCHIVE_DEPTH', 'AUTOCLEANUP_ARCHIVE_ON', " +
                    "'AUTOCLEANUP_VIDEO_DEPTH', 'AUTOCLEANUP_VIDEO_ON', 'AUTOMAINTENANCE_START_TIME' )" +
                    "ORDER BY NAME");
            // The first sorted name is AUTOBACKUP_ON; each later next() moves on to the next name,
            // ending with AUTOMAINTENANCE_START_TIME.
            res.next();
            // A flag counts as on only when the stored value is exactly 1.
            autoBackup = res.getInt("PARAMVALUE") == 1;
            res.next();
            backupPeriod = res.getInt("PARAMVALUE");
            res.next();
            backupSize = res.getInt("PARAMVALUE");
            res.next();
            autoDbCheck = res.getInt("PARAMVALUE") == 1;
            res.next();
            autoCleanupArchiveDepth = res.getInt("PARAMVALUE");
            res.next();
            autoCleanupArchive = res.getInt("PARAMVALUE") == 1;
            res.next();
            autoCleanupVideoDepth = res.getInt("PARAMVALUE");
            res.next();
            autoCleanupVideo = res.getInt("PARAMVALUE") == 1;
            res.next();
            startTime = res.getInt("PARAMVALUE");
            res.close();
            // The same positional rule applies here, with the sorted order AUTOBACKUP_LOGIN,
            // AUTOBACKUP_PASS, AUTOBACKUP_PATH, FG_DATA_PATH.
            res = conn.query("SELECT PARAMVALUE FROM PARAMB WHERE NAME IN ('AUTOBACKUP_PATH','FG_DATA_PATH','AUTOBACKUP_LOGIN','AUTOBACKUP_PASS') ORDER BY NAME");
            res.next();
            login = Common.bytesToStr(res.getBytes("PARAMVALUE"));
            res.next();
            // Decoded with PassTools.dc, the reverse of the ec used when saving.
            pass = PassTools.dc(Common.bytesToStr(res.getBytes("PARAMVALUE")));
            res.next();
            autoBackupPath = Common.bytesToStr(res.getBytes("PARAMVALUE"));
            res.next();
            fgStorage = Common.bytesToStr(res.getBytes("PARAMVALUE"));
            res.close();

            // Start time, backup and credential widgets are filled only outside 1.5 logic; in 1.5
            // mode they stay at their defaults and are hidden.
            if (!RestrictionsHolder.isSigur1_5Logic()) {
                // Converts minutes after midnight back to a time: 150 gives 02:30, which panelToDb
                // turns back into 150.
                this.startTimeField.setText(LocalTime.MIDNIGHT.plusMinutes(startTime).toString());

                this.autoBackupPathField.setText(autoBackupPath);
                this.autoBackupPathField.setToolTipText(autoBackupPath);
                this.autoBackupStorageSizeField.setText(String.valueOf(backupSize));
                this.autoBackupPeriodField.setText(String.valueOf(backupPeriod));
                this.autoBackupCheck.setSelected(autoBackup);
                this.autoDbCheckbox.setSelected(autoDbCheck);

                this.sharedFolderLoginField.setText(login.isEmpty() ? "" : login);
                // A null or empty decoded password leaves the field empty.
                this.sharedFolderPassField.setText((pass == null || pass.isEmpty()) ? "" : pass);
            }

            this.autoCleanupArchiveCheck.setSelected(autoCleanupArchive);
            // Splits the month count back into years and months: 18 gives 1 year and 6 months, and
            // 30 gives 2 and 6.
            this.autoCleanupArchiveDepthYearField.setValue(autoCleanupArchiveDepth / 12);
            this.autoCleanupArchiveDepthMonthField.setValue(autoCleanupArchiveDepth % 12);
            this.autoCleanupVideoStorageCheck.setSelected(autoCleanupVideo);
            this.autoCleanupVideoStorageDepthField.setValue(autoCleanupVideoDepth);
            // An empty stored path shows the default folder. This is the counterpart of the empty
            // value panelToDb writes for that folder.
            this.eventVideoStorageField.setText(fgStorage.isEmpty() ? defaultEventVideoStorage : fgStorage);
            this.eventVideoStorageField.setToolTipText(fgStorage.isEmpty() ? defaultEventVideoStorage : fgStorage);
        } catch (Exception ex) {
            Common.logException(ex);
            return;
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Enables the backup rows only while the box is ticked. Disabled rows keep their values, and
     * panelToDb then skips writing them.
     */
    void onAutoBackupCheckStateChange() {
        boolean b = this.autoBackupCheck.isSelected();
        this.autoBackupPeriodLabel.setEnabled(b);
        this.autoBackupPeriodField.setEnabled(b);
        this.autoBackupStorageSizeLabel.setEnabled(b);
        this.autoBackupStorageSizeField.setEnabled(b);
        this.autoBackupPathLabel.setEnabled(b);
        this.autoBackupPathField.setEnabled(b);
        this.autoBackupPathButton.setEnabled(b);
    }

    /**
     * Same pattern for the archive depth: the year and month fields follow the archive cleanup
     * box.
     */
    void onAutoCleanupArchiveCheckStateChange() {
        boolean b = this.autoCleanupArchiveCheck.isSelected();
        this.autoCleanupArchiveDepthYearLabel.setEnabled(b);
        this.autoCleanupArchiveDepthYearField.setEnabled(b);
        this.autoCleanupArchiveDepthMonthLabel.setEnabled(b);
        this.autoCleanupArchiveDepthMonthField.setEnabled(b);
    }

    /**
     * The video cleanup box controls both the depth row and the storage folder row, although
     * panelToDb writes the folder whatever the box state.
     */
    void onAutoCleanupVideoStorageCheckStateChanged() {
        boolean b = this.autoCleanupVideoStorageCheck.isSelected();
        this.autoCleanupVideoStorageDepthLabel.setEnabled(b);
        this.autoCleanupVideoStorageDepthField.setEnabled(b);
        this.eventVideoStorageLabel.setEnabled(b);
        this.eventVideoStorageField.setEnabled(b);
        this.eventVideoStorageButton.setEnabled(b);
    }

    /**
     * Entry point for normal mode; the backup rows may still be hidden because of the DBMS type.
     */
    public static void execute(JFrame parent, SqlConnection.DbmsType dbmsType) {
        AdvancedServiceFuncDialog d = new AdvancedServiceFuncDialog(parent, dbmsType, false);
        d.setVisible(true);
    }

    /**
     * Entry point for 1.5 mode: hides the start time and backup rows and validates with
     * onOkClickSigur1_5.
     */
    public static void executeForSigur1_5(JFrame parent, SqlConnection.DbmsType dbmsType) {
        AdvancedServiceFuncDialog d = new AdvancedServiceFuncDialog(parent, dbmsType, true);
        d.setVisible(true);
    }

    /**
     * Called by widget listeners, by both folder choosers and, during construction, through the
     * setText calls in dbToPanel. Cancel is enabled here too, and nothing in this class disables
     * it.
     */
    public void setModified() {
        this.okButton.setEnabled(true);
        this.cancelButton.setEnabled(true);
    }

}
