/*
 * Swing panel for picking a CRL file format and file, whose choices are written straight into the
 * shared ServerSecurityConfiguration. It also has a static check that the chosen file is a
 * readable, currently valid X.509 CRL signed by a CA certificate found in the server's PKCS12 key
 * store. Listener notifications are suppressed until the constructor finishes. checkParameters
 * needs no panel instance and can be called on any configuration.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.config.ServerKeyStoreConfiguration;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.security.keystore.PKCS12KeyStore;
import com.zennenia.tc.security.model.CRLFileFormat;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CRLConfigPanel extends JPanel implements Notifier {
    private final ServerSecurityConfiguration configuration;

    private final FilterableComboBox fileFormatComboBox;
    private final JTextField filePathField;

    /**
     * Set only at the end of the constructor; until then onModified stays silent, so loading the
     * stored values does not count as a user edit.
     */
    private boolean isInitialized = false;

    public CRLConfigPanel(ServerSecurityConfiguration configuration) {
        super(new GridBagLayout());
        this.configuration = configuration;

        JLabel fileFormatLabel = new JLabel(Common.getStr("CRLConfigPanel.FileFormat"));
        fileFormatComboBox = new FilterableComboBox(CRLFileFormat.values());
        // This selection happens before the item listener is attached, so it cannot write to the
        // configuration.
        fileFormatComboBox.setSelectedIndex(0);

        fileFormatComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                CRLFileFormat selectedFormat = getSelectedFileFormat();

                // Only a real change gets past this check. When restoreFields below re-selects the
                // same format, the listener is entered again but stops here, which prevents a
                // loop.
                if (selectedFormat != configuration.getCRLFileFormat()) {
                    configuration.setCRLFileFormat(selectedFormat);
                    configuration.setCRLFilePath(""); // reset the file path field (we have to select a different file)

                    restoreFields(); // update
                    onModified();
                }
            }
        });

        JLabel filePathLabel = new JLabel(Common.getStr("CRLConfigPanel.FilePath"));
        JPanel fileChoosePanel = new JPanel(new GridBagLayout());

        filePathField = new TextFieldWithContextMenu();
        // Not editable, so the path changes only through the chooser, which keeps the field and
        // the configuration in step.
        filePathField.setEditable(false);

        Dimension chooseButtonSize = new Dimension(40, 20);
        JButton chooseFileButton = new JButton("...");
        chooseFileButton.addActionListener((e) -> onFileChooseClick());
        chooseFileButton.setPreferredSize(chooseButtonSize);
        chooseFileButton.setMinimumSize(chooseButtonSize);
        chooseFileButton.setMaximumSize(chooseButtonSize);

        fileChoosePanel.add(filePathField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        fileChoosePanel.add(chooseFileButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.LINE_END,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // Row 0 holds the format label and combo box, and row 1 holds the path label and chooser
        // panel; y is incremented after the second column of each row.
        int y = 0;
        add(fileFormatLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
        add(fileFormatComboBox, new GridBagConstraints(1, y++, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 0, 5, 15), 0, 0));
        add(filePathLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        add(fileChoosePanel, new GridBagConstraints(1, y++, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 15), 0, 0));

        // Loads the stored format and path before isInitialized is set, so any item event this
        // triggers does not notify listeners.
        restoreFields();
        isInitialized = true;
    }

    public void restoreFields() {
        fileFormatComboBox.setSelectedItem(configuration.getCRLFileFormat());
        filePathField.setText(configuration.getCRLFilePath());
    }

    private void onFileChooseClick() {
        // The chooser opens at the currently stored CRL path.
        JFileChooser fileChooser = new JFileChooser(configuration.getCRLFilePath());
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        // With the accept-all filter off, only files with the selected format's extension are
        // offered.
        fileChooser.setAcceptAllFileFilterUsed(false);

        CRLFileFormat fileFormat = getSelectedFileFormat();
        String description = String.format("Certificate Revocation List (*.%s)", fileFormat.getFileExtension());
        fileChooser.setFileFilter(new FileNameExtensionFilter(description, fileFormat.getFileExtension()));

        int chooseResult = fileChooser.showOpenDialog(this);

        // Cancel or an error leaves the configuration and the field unchanged.
        if (chooseResult != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = fileChooser.getSelectedFile();
        // The configuration is updated first, then the field, and listeners are told only after
        // both hold the same absolute path.
        configuration.setCRLFilePath(file.getAbsolutePath());

        filePathField.setText(file.getAbsolutePath());
        onModified();
    }

    private void onModified() {
        if (!isInitialized) {
            return;
        }
        notifyNotifierListeners();
    }

    private CRLFileFormat getSelectedFileFormat() {
        int idx = fileFormatComboBox.getSelectedIndex();
        return (CRLFileFormat) fileFormatComboBox.getItemAt(idx);
    }


    /**
     * Validates in a fixed order: a path is set, the file is readable, the PEM header is present
     * when PEM is chosen, the file parses as an X.509 CRL, the date window holds, and the
     * signature checks out. The first failure throws an IllegalStateException with a localized
     * message. A non-null type overrides the configured key store type for the signature check.
     */
    public static void checkParameters(ServerSecurityConfiguration configuration, ServerKeyStoreConfiguration keyStoreConfiguration, UserKeyStoreType type) throws Exception {
        String crlFilePath = configuration.getCRLFilePath();
        if (crlFilePath == null || crlFilePath.isEmpty()) {
            throw new IllegalStateException(Common.getStr("CRLConfigPanel.Error.ChooseFile"));
        }

        File file = new File(crlFilePath);

        // Rejects a missing path, a directory and an unreadable file with the same message.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IllegalStateException(Common.getStr("CRLConfigPanel.Error.FileOpenException"));
        }

        // Check for PEM file format
        if (configuration.getCRLFileFormat() == CRLFileFormat.PEM) {
            // The whole file is read, and the header must be at the very start, so leading
            // whitespace or a byte order mark fails this check. DER files get no format check
            // before parsing.
            String pemFile = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

            if (!pemFile.startsWith("-----BEGIN X509 CRL-----")) {
                throw new IllegalStateException(Common.getStr("CRLConfigPanel.Error.NotPEM"));
            }
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");

        X509CRL x509CRL;
        try (FileInputStream fis = new FileInputStream(file)) {
            // The "X.509" factory returns an X509CRL, so the cast holds for any CRL it parses.
            x509CRL = (X509CRL) factory.generateCRL(fis);

        } catch (FileNotFoundException | SecurityException ex) {
            throw new IllegalStateException(Common.getStr("CRLConfigPanel.Error.FileOpenException"), ex);

        } catch (CRLException ex) {
            // The file is not in correct x.509 format
            throw new IllegalStateException(Common.getStr("CRLConfigPanel.Error.NotX509CRL"), ex);
        }

        // Example: a thisUpdate of tomorrow fails with NotValid and that date; a nextUpdate of
        // yesterday fails with Expired. With no nextUpdate, only the start date is checked.
        Date startDate = x509CRL.getThisUpdate();
        Date endDate = x509CRL.getNextUpdate();
        Date now = Date.from(Instant.now());

        if (now.before(startDate)) {
            throw new IllegalStateException(String.format(
                    Common.getStr("CRLConfigPanel.Error.NotValid"), startDate));
        }

        // nextUpdate is optional in a CRL
        if (endDate != null && now.after(endDate)) {
            throw new IllegalStateException(String.format(
                    Common.getStr("CRLConfigPanel.Error.Expired"), endDate));
        }

        // The signature is checked last, so it is only reached when the CRL is currently in its
        // validity window.
        checkCRLSignature(configuration, x509CRL, keyStoreConfiguration, type);
    }

    /**
     * Searches the certificate chains of the server key store for a CA certificate whose public
     * key verifies the CRL's signature.
     */
    private static void checkCRLSignature(ServerSecurityConfiguration configuration, X509CRL x509CRL, ServerKeyStoreConfiguration keyStoreConfiguration, UserKeyStoreType type) throws Exception {
        UserKeyStoreType keyStoreType = configuration.getKeyStoreType();

        if (type != null) {
            keyStoreType = type;
        }

        // Only a PKCS12 server key store can be read here; any other effective type stops the
        // check.
        if (keyStoreType != UserKeyStoreType.PKCS12) {
            throw new IllegalStateException("Can not convert server keystore to the trust store. Type is unsupported: " + keyStoreType.name());
        }

        // The key store is loaded from the file and password in keyStoreConfiguration, not from
        // the security configuration.
        KeyStore keyStore = new PKCS12KeyStore(Paths.get(keyStoreConfiguration.getFilePath()), keyStoreConfiguration::getPassword).getKeyStore();

        boolean crlSignatureChecked = false;
        Exception verifyException = null;

        // The crlSignatureChecked condition ends the alias loop as soon as one verify succeeds.
        for (Enumeration<String> aliases = keyStore.aliases(); !crlSignatureChecked && aliases.hasMoreElements(); ) {
            Certificate[] certificateChain = keyStore.getCertificateChain(aliases.nextElement());

            // Entries without a key have no chain
            if (certificateChain == null) {
                continue;
            }

            for (Certificate cert : certificateChain) {
                // getBasicConstraints returns -1 for a certificate that is not a CA, so end-entity
                // certificates are skipped and only CA certificates are tried.
                if (!(cert instanceof X509Certificate x509Cert) || x509Cert.getBasicConstraints() == -1) {
                    continue;
                }

                PublicKey caPubKey = x509Cert.getPublicKey();

                try {
                    // Any CA certificate in any chain that verifies the signature is enough. A
                    // failed verify is remembered and the next CA certificate is tried.
                    x509CRL.verify(caPubKey);
                    crlSignatureChecked = true;
                    // Leaves this chain; the outer loop stops as well.
                    break;

                } catch (Exception ex) {
                    // Only the most recent failure is kept; earlier ones are overwritten.
                    verifyException = ex;
                }
            }
        }

        // Example: two CA certificates that both fail to verify give CRLFalseSignature with the
        // second exception as cause. No CA certificate at all leaves verifyException null and
        // falls through to MissingCA below.
        if (!crlSignatureChecked && verifyException != null) {
            throw new IllegalStateException(Common.getStr("CRLConfigPanel.Error.CRLFalseSignature"), verifyException);
        }

        if (!crlSignatureChecked) {
            throw new IllegalStateException(Common.getStr("CRLConfigPanel.Error.MissingCA"));
        }

    }
}
