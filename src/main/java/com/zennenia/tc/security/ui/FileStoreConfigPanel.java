/*
 * Builds the shared Swing form for any file-backed store configuration: a read-only path field
 * filled through a file chooser, and a password field. Every edit is written straight into the
 * configuration object held by the panel and reported through notifyChangeListener.
 * saveConfiguration persists that object with saveParameters and then reloads the widgets from it.
 * The constructor lays out the controls and finishes with updateConfigurationFields, so the
 * widgets start out showing the configuration's current values. Each concrete subclass supplies
 * its own checkParameters.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.security.model.FileStoreConfiguration;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public abstract class FileStoreConfigPanel extends AbstractStoreConfigPanel {

    private final FileStoreConfiguration configuration;
    private final JTextField filePath;
    private final JPasswordField exportPasswordField;

    protected FileStoreConfigPanel(FileStoreConfiguration configuration) {
        setLayout(new GridBagLayout());
        this.configuration = configuration;

        JLabel filePathLabel = new JLabel(Common.getStr("FileStoreConfigPanel.FilePath"));
        JPanel fileChoosePanel = new JPanel(new GridBagLayout());

        filePath = new TextFieldWithContextMenu();
        // The path cannot be typed in, so the chooser in onFileChooseClick, with its permission
        // check, is the only way to change it.
        filePath.setEditable(false);

        // Using the same 40x20 size as preferred, minimum and maximum keeps GridBagLayout from
        // stretching or shrinking the "..." button.
        Dimension chooseButtonSize = new Dimension(40, 20);

        JButton chooseFileButton = new JButton("...");
        chooseFileButton.addActionListener(e -> onFileChooseClick());
        chooseFileButton.setPreferredSize(chooseButtonSize);
        chooseFileButton.setMinimumSize(chooseButtonSize);
        chooseFileButton.setMaximumSize(chooseButtonSize);

        // The path field gets weightx 1.0 and the button 0.0, so all extra width goes to the path
        // field.
        fileChoosePanel.add(
                filePath, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        fileChoosePanel.add(
                chooseFileButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.LINE_END,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        JLabel exportPasswordLabel = new JLabel(Common.getStr("FileStoreConfigPanel.ExportPasswordLabel"));
        exportPasswordField = new JPasswordField();
        // Copies the password into the configuration on each insert or remove, not only when the
        // form is saved.
        exportPasswordField.getDocument().addDocumentListener(passwordDocumentListener());

        // Each row's second add uses y++, so the path goes on row 0 and the password on row 1.
        int y = 0;
        add(filePathLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 1.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        add(fileChoosePanel, new GridBagConstraints(1, y++, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

        add(exportPasswordLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 1.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        add(exportPasswordField, new GridBagConstraints(1, y++, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

        // If the configuration already holds a password, setText fires the document listener here,
        // so the password is written back and notifyChangeListener runs during construction.
        updateConfigurationFields();
    }

    /**
     * When the configuration's password is null, the password field is left as it is rather than
     * cleared.
     */
    public void updateConfigurationFields() {
        filePath.setText(configuration.getFilePath());
        if (configuration.getPassword() != null) {
            exportPasswordField.setText(new String(configuration.getPassword()));
        }
    }

    private void onFileChooseClick() {
        // The chooser opens at the stored path; a null path makes JFileChooser start in its
        // default directory.
        JFileChooser fileChooser = new JFileChooser(configuration.getFilePath());
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        // The accept-all filter is turned off, and an extension filter is added only when the
        // configuration returns a non-empty list.
        fileChooser.setAcceptAllFileFilterUsed(false);

        String[] supportedExtensions = configuration.getSupportedFileExtensions();
        if (supportedExtensions != null && supportedExtensions.length > 0) {
            // For extensions {"jks", "p12"}, the description becomes "*.jks, *.p12".
            String supportedExtensionsDesc =
                    Arrays.stream(supportedExtensions)
                            .map(it -> "*." + it)
                            .collect(Collectors.joining(", "));
            fileChooser.setFileFilter(new FileNameExtensionFilter(supportedExtensionsDesc, supportedExtensions));
        }

        int chooseResult = fileChooser.showOpenDialog(this);
        // Cancelling or closing the dialog leaves both the configuration and the field unchanged.
        if (chooseResult != JFileChooser.APPROVE_OPTION) return;

        File file = fileChooser.getSelectedFile();

        // A false result shows an error and keeps the old path. An exception only shows its
        // message, and execution then goes on to store the chosen path.
        try {
            if (!Common.checkRightsOnLinux("sphinx", file, true, false, false)) {
                Common.error(this, Common.getStr("FileUserKeyStoreConfigPanel.Error.PermissionDenied"));
                return;
            }
        } catch (Exception e) {
            Common.error(this, e.getMessage());
        }

        // The absolute path is stored first, and the field is then refreshed from the
        // configuration, so the field shows exactly what was stored.
        configuration.setFilePath(file.getAbsolutePath());
        filePath.setText(configuration.getFilePath());
        onModified();
    }

    /**
     * Insert and remove events both copy the whole current password. changedUpdate only reports
     * attribute changes, so it is ignored.
     */
    private DocumentListener passwordDocumentListener() {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                onPasswordFieldChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                onPasswordFieldChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
            }

            private void onPasswordFieldChanged() {
                configuration.setPassword(exportPasswordField.getPassword());
                onModified();
            }
        };
    }

    private void onModified() {
        notifyChangeListener();
    }

    @Override
    public void saveConfiguration() {
        // The password is copied again before saving so that saveParameters gets the field's
        // current contents, and the fields are then refreshed from the saved configuration.
        configuration.setPassword(exportPasswordField.getPassword());
        configuration.saveParameters();
        updateConfigurationFields();
    }

}
