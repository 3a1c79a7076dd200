/*
 * Collects the inputs for a new security profile (a name, a type and, for the external type, a CA
 * certificate loaded from a PEM file) and builds a SecurityProfile from them. Every edit to the
 * name field, every type change and every certificate load calls updateControls. That method
 * enables Apply only when the inputs are complete, and enables the file button only for
 * non-internal types. Apply stores the new profile and closes the dialog, while Discard clears it
 * and closes. The caller reads the result through getProfile after the dialog is gone.
 */
package com.zennenia.tc.param.security;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidator;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorAlgo;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorBasicConstraints;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorChain;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorDepth;
import com.zennenia.tc.param.security.validator.DTLSCertificateValidatorX509;
import com.zennenia.tc.param.security.validator.DTLSValidationException;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.EmptyValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal-style input dialog whose only output is the profile field, which stays null unless Apply
 * is pressed.
 */
public class ProfileCreateDialog extends TCDialog {
    private final JTextField profileNameTextField = new TextFieldWithContextMenu();
    private final EmptyValidator profileNameValidator = new EmptyValidator();
    private final FilterableComboBox profileTypeComboBox = new FilterableComboBox(SecurityProfile.SecurityProfileType.values());
    private final JTextField certificateFileTextField = new TextFieldWithContextMenu(Common.getStr("param.security.ProfileCreateDialog.NoProfileText"));
    private final JButton openButton = new JButton("...");
    private final JButton applyButton = new JButton(Common.getStr("param.security.ProfileCreateDialog.ApplyButton"));
    private final JButton discardButton = new JButton(Common.getStr("param.security.ProfileCreateDialog.DiscardButton"));
    /**
     * Holds the last certificate that parsed and passed validation. Apply reads it only for the
     * EXTERNAL type.
     */
    private DTLSCertificate dtlsCertificate = null;
    /**
     * Set by Apply and cleared by Discard. Closing the window any other way leaves it at its
     * initial null.
     */
    private SecurityProfile profile;
    
    /**
     * Listeners are wired before the layout is built. The closing updateControls call sets the
     * buttons' initial enabled state, since no document or item event has fired yet.
     */
    protected ProfileCreateDialog(JFrame xOwnerFrame, String sTitle) {
        super(xOwnerFrame, sTitle);
        initComponents();

        setLayout(new GridBagLayout());
        setSize(new Dimension(500, 150));

        add(new JLabel(Common.getStr("param.security.ProfileCreateDialog.ProfileName")+":"),
                        new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(profileNameTextField,
                        new GridBagConstraints(1, 0, 2, 1, 1d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

        add(new JLabel(Common.getStr("param.security.ProfileCreateDialog.ProfileType")+":"),
                        new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(profileTypeComboBox,
                        new GridBagConstraints(1, 1, 2, 1, 1d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 5), 0, 0));

        add(new JLabel(Common.getStr("param.security.ProfileCreateDialog.AddCACertLabel")+":"),
                        new GridBagConstraints(0, 2, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        add(getCertificateChooserPanel(),
                        new GridBagConstraints(1, 2, 2, 1, 1d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));

        add(applyButton, new GridBagConstraints(1, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        add(discardButton, new GridBagConstraints(2, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        center();
        updateControls();
    }

    /**
     * Example: with type EXTERNAL, a non-empty name and no loaded certificate, Apply stays
     * disabled. Switching to INTERNAL enables Apply and disables the file button, so internal
     * profiles never need a certificate.
     */
    void updateControls() {
        applyButton.setEnabled(profileNameValidator.validate() &&
                (SecurityProfile.SecurityProfileType.INTERNAL == profileTypeComboBox.getSelectedItem() ||
                        dtlsCertificate != null));
        openButton.setEnabled(SecurityProfile.SecurityProfileType.INTERNAL != profileTypeComboBox.getSelectedItem());
    }

    /**
     * Registers all listeners; the constructor must call it once, before updateControls.
     */
    void initComponents() {
        profileNameTextField.getDocument().addDocumentListener(new DocumentListener() {
            // Attribute changes do not alter the text, so only inserts and removals need to
            // refresh the buttons.
            public void changedUpdate(DocumentEvent e) {}
            public void removeUpdate(DocumentEvent e) {
                updateControls();
            }
            public void insertUpdate(DocumentEvent e) {
                updateControls();
            }
        });
        profileNameValidator.bindTo(profileNameTextField);
        profileTypeComboBox.addItemListener(e -> updateControls());
        // The item listener is already attached here, so a selection change from this call also
        // refreshes the buttons.
        profileTypeComboBox.setSelectedIndex(0);
        applyButton.addActionListener(e -> {
            // Falls back to the first type, so the cast below never yields a null profile type.
            if (profileTypeComboBox.getSelectedItem() == null)
                profileTypeComboBox.setSelectedIndex(0);
            profile = new SecurityProfile((SecurityProfile.SecurityProfileType)profileTypeComboBox.getSelectedItem());
            profile.setName(profileNameTextField.getText());
            // A certificate loaded while EXTERNAL was selected is dropped if the user then
            // switches to INTERNAL.
            if (SecurityProfile.SecurityProfileType.EXTERNAL == profileTypeComboBox.getSelectedItem())
                profile.setCaCert(dtlsCertificate);
            dispose();
        });
        discardButton.addActionListener(e -> {
            profile = null;
            dispose();
        });

        openButton.addActionListener(e -> {
            // The key string tells the chooser where to remember the last opened directory between
            // uses.
            KeepPathFileChooser fileChooser = new KeepPathFileChooser("SecurityProfile.ProfileCreateDialog.LastDir");
            if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
                return;
            final File file = fileChooser.getSelectedFile();
            try (Scanner scanner = new Scanner(file)){
                // The end-of-input delimiter makes next() return the whole file as one token. An
                // empty file has no token, so an empty string is parsed instead.
                scanner.useDelimiter("\\Z");
                String data = scanner.hasNext() ? scanner.next() : "";
                dtlsCertificate = DTLSCertificateFactory.fromPem(data);
                // Builds the chain of depth, chain, algorithm, X.509 and basic-constraints checks
                // with setNext. validate reports a failure by throwing DTLSValidationException.
                DTLSCertificateValidator chainCheck = new DTLSCertificateValidatorDepth()
                        .setNext(new DTLSCertificateValidatorChain())
                        .setNext(new DTLSCertificateValidatorAlgo())
                        .setNext(new DTLSCertificateValidatorX509())
                        .setNext(new DTLSCertificateValidatorBasicConstraints());
                try {
                    chainCheck.validate(dtlsCertificate);
                } catch (DTLSValidationException ex) {
                    Common.error(getOwner(), ex.getMessage());
                    // This exception is raised inside the outer try. The generic catch below
                    // therefore logs it and resets dtlsCertificate, so a certificate that fails
                    // validation never enables Apply.
                    throw new RuntimeException(ex);
                }
                // Only the file name is shown, and only after parsing and validation succeed.
                certificateFileTextField.setText(file.getName());
            } catch (ChainBuildingException ex) {
                Common.error(getOwner(), Common.getStr("param.security.ProfileCreateDialog.BrokenChain")+" "+ex.getMessage());
                throw new RuntimeException();
            } catch (CertificateException ex) {
                Common.error(getOwner(), Common.getStr("param.security.ProfileCreateDialog.CorruptedCert"));
                throw new RuntimeException();
            } catch (IOException ex) {
                Common.error(getOwner(), Common.getStr("param.security.ProfileCreateDialog.IncorrectFormat"));
                throw new RuntimeException();
            } catch (Exception ex) {
                Common.logException(ex);
                dtlsCertificate = null;
            }
            updateControls();
        });
    }

    /**
     * Returns null when the dialog was discarded or closed without Apply.
     */
    public SecurityProfile getProfile() {
        return profile;
    }

    /**
     * Text field and "..." button in one row. Only the field stretches horizontally, so the button
     * keeps its natural size.
     */
    private JPanel getCertificateChooserPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(certificateFileTextField,
                        new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(openButton,
                        new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        return panel;
    }

}
