/*
 * Checkboxes edit the revocation settings of an OCSPConfiguration: a master enable box, plus CRL,
 * OCSP and server-cert-only boxes inside a titled sub-panel. Each item listener writes its box's
 * state straight into the configuration and calls onModified, which forwards to the single
 * registered listener once construction has finished. The sub-panel is visible only while the
 * master box is selected. updateControls loads the initial values at the end of the constructor,
 * and the initialized flag stops those loads from notifying anyone.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.security.model.OCSPConfiguration;
import com.zennenia.tc.tools.HelpButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class OCSPConfigPanel extends JPanel {

    private final JCheckBox enabledCheckBox;
    private final JCheckBox crlEnabledCheckBox;
    private final JCheckBox ocspEnabledCheckBox;
    private final JCheckBox checkServerCertOnlyCheckBox;
    private final OCSPConfiguration ocspConfiguration;

    /**
     * Only one listener is held; setListener replaces it, and null means no notification.
     */
    private OSCPPanelDataChangedListener listener;
    /**
     * Stays false while updateControls runs. The item listeners it triggers still write to the
     * configuration, but only the values just read from it.
     */
    private boolean initialized = false;

    public interface OSCPPanelDataChangedListener {
        void onDataChanged();
    }

    public OCSPConfigPanel(OCSPConfiguration ocspConfiguration) {
        this.ocspConfiguration = Objects.requireNonNull(ocspConfiguration);

        setLayout(new GridBagLayout());

        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.setBorder(new TitledBorder(Common.getStr("SecurityParametersDialog.OCSPPanel.Title")));
        // Starts hidden. It becomes visible only when updateControls selects the master box and
        // its item listener runs, because setSelected(false) on an unselected box fires no event.
        configPanel.setVisible(false);

        enabledCheckBox = new JCheckBox(Common.getStr("SecurityParametersDialog.OCSPPanel.Enabled"));
        HelpButton enableHelpButton = new HelpButton(Common.getStr("SecurityParametersDialog.OCSPPanel.Enabled.Help"));
        enabledCheckBox.addItemListener(e -> {
            ocspConfiguration.setRevocationCheckEnabled(enabledCheckBox.isSelected());
            configPanel.setVisible(enabledCheckBox.isSelected());
            onModified();
        });

        // The master box and its help button sit on row 0, and the sub-panel sits on row 1
        // spanning both columns (gridwidth 2).
        int y = 0;
        add(enabledCheckBox, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        add(enableHelpButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(configPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        crlEnabledCheckBox = new JCheckBox(Common.getStr("SecurityParametersDialog.OCSPPanel.CRL.Enabled"));
        HelpButton crlEnabledHelpButton = new HelpButton(Common.getStr("SecurityParametersDialog.OCSPPanel.CRL.Enabled.Help"));
        crlEnabledCheckBox.addItemListener(e -> {
            ocspConfiguration.setCRLCheckEnabled(crlEnabledCheckBox.isSelected());
            onModified();
        });

        ocspEnabledCheckBox = new JCheckBox(Common.getStr("SecurityParametersDialog.OCSPPanel.OCSP.Enabled"));
        HelpButton ocspEnabledHelpButton = new HelpButton(Common.getStr("SecurityParametersDialog.OCSPPanel.OCSP.Enabled.Help"));
        ocspEnabledCheckBox.addItemListener(e -> {
            ocspConfiguration.setOCSPEnabled(ocspEnabledCheckBox.isSelected());
            onModified();
        });

        checkServerCertOnlyCheckBox = new JCheckBox(Common.getStr("SecurityParametersDialog.OCSPPanel.CheckServerCertOnly"));
        HelpButton checkServerCertOnlyHelpButton = new HelpButton(Common.getStr("SecurityParametersDialog.OCSPPanel.CheckServerCertOnly.Help"));
        checkServerCertOnlyCheckBox.addItemListener(e -> {
            ocspConfiguration.setCheckServerCertOnly(checkServerCertOnlyCheckBox.isSelected());
            onModified();
        });

        // y is reset because the sub-panel has its own grid; its three checkboxes fill rows 0 to 2
        // there.
        y = 0;
        configPanel.add(crlEnabledCheckBox, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        configPanel.add(crlEnabledHelpButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        configPanel.add(ocspEnabledCheckBox, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        configPanel.add(ocspEnabledHelpButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        configPanel.add(checkServerCertOnlyCheckBox, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        configPanel.add(checkServerCertOnlyHelpButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Must come after every checkbox and listener exists, and before initialized is set, so
        // the initial load updates the widgets without a change notification.
        updateControls();

        initialized = true;
    }

    public void setListener(OSCPPanelDataChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Public, so other code can also raise a notification; it does nothing before construction
     * ends or when no listener is set.
     */
    public void onModified() {
        if (initialized) {
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * The master box is set first; if it changes state, its listener shows or hides the sub-panel
     * before the other boxes are set.
     */
    private void updateControls() {
        enabledCheckBox.setSelected(ocspConfiguration.isRevocationCheckEnabled());
        crlEnabledCheckBox.setSelected(ocspConfiguration.isCRLCheckEnabled());
        ocspEnabledCheckBox.setSelected(ocspConfiguration.isOCSPEnabled());
        checkServerCertOnlyCheckBox.setSelected(ocspConfiguration.isCheckServerCertOnly());
    }

}
