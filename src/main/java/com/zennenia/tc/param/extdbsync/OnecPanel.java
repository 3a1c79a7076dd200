/*
 * Lets the user sync either all 1C organizations or one named organization, stored in the
 * EXTDBSYNC_ONEC_ORG global as an empty string or as that name. cfgToPanel shows the saved choice
 * and then asks the server for the organization list. The reply comes through the
 * ServerReplyListener callbacks and is applied on the Swing event thread, refilling the combo
 * while keeping the chosen name. A red label warns when the chosen name is not in the received
 * list, and m_isNotifyBlocked stops change notifications while the reply rebuilds the controls.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 1C sync panel.
 */
public class OnecPanel extends ExtDbSyncTypePanel implements ServerReplyListener {

    private JRadioButton m_xOrgsAll;
    private JRadioButton m_xOrgSpecified;
    private JComboBox<String> m_xOrganizationsCombo;
    private boolean m_isNotifyBlocked = false;           // indicates that listeners should not be notified about changes
    private JLabel m_xWarningOrgNotExistsLabel;

    // 1C organizations received from the server, in the received order
    private String[] m_xExistingOrganizations;

    public OnecPanel() {
        init();
    }

    @Override
    protected void init() {
        setLayout(null);

        JPanel xOrganizationsPanel = new JPanel();
        xOrganizationsPanel.setBounds(10, 10, 730, 100);
        xOrganizationsPanel.setBorder(new TitledBorder(Common.getStr("DBSyncParamEditTab.Onec.OrganizationsTitle")));
        add(xOrganizationsPanel);
        xOrganizationsPanel.setLayout(null);

        m_xOrgsAll = new JRadioButton(Common.getStr("DBSyncParamEditTab.Onec.OrganizationsAll"));
        m_xOrgsAll.setBounds(5, 15, 150, 20);
        xOrganizationsPanel.add(m_xOrgsAll);
        // Choosing all organizations disables the combo and hides the warning, since no single
        // name is checked in that mode.
        m_xOrgsAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyListeners();
                m_xOrganizationsCombo.setEnabled(false);
                m_xWarningOrgNotExistsLabel.setVisible(false);
            }
        });
        m_xOrgSpecified = new JRadioButton(Common.getStr("DBSyncParamEditTab.Onec.OrganizationsSpecified"));
        m_xOrgSpecified.setBounds(5, 40, 150, 20);
        xOrganizationsPanel.add(m_xOrgSpecified);
        m_xOrgSpecified.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyListeners();
                m_xOrganizationsCombo.setEnabled(true);
            }
        });
        ButtonGroup xOrgGroup = new ButtonGroup();
        xOrgGroup.add(m_xOrgsAll);
        xOrgGroup.add(m_xOrgSpecified);

        m_xOrganizationsCombo = new JComboBox<String>();
        m_xOrganizationsCombo.setBounds(155, 40, 565, 20);
        xOrganizationsPanel.add(m_xOrganizationsCombo);
        // The combo's action listener also fires on programmatic changes such as setSelectedItem,
        // which is why a reply sets m_isNotifyBlocked while rebuilding the combo.
        m_xOrganizationsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyListeners();
            }
        });

        m_xWarningOrgNotExistsLabel = new JLabel(Common.getStr("DBSyncParamEditTab.Onec.SelectedOrganizationNotExists"));
        m_xWarningOrgNotExistsLabel.setBounds(155, 65, 565, 20);
        xOrganizationsPanel.add(m_xWarningOrgNotExistsLabel);
        m_xWarningOrgNotExistsLabel.setForeground(Color.red);
        m_xWarningOrgNotExistsLabel.setVisible(false);
    }

    @Override
    public void removeHints() {

    }

    /**
     * Does nothing while m_isNotifyBlocked is set. Otherwise it tells the change listener and, in
     * single-organization mode, rechecks whether the chosen name exists.
     */
    private void notifyListeners() {
        if (!m_isNotifyBlocked) {
            notifyChangeListener();
            if (m_xOrgSpecified.isSelected()) {
                checkOrgNotExistsWarning();
            }
        }
    }

    /**
     * Without a server connection the user gets an info message, and the combo keeps whatever
     * cfgToPanel put in it. The request waits up to 60000 ms for a reply to this listener, and
     * errors while sending are only logged.
     */
    private void getOrganizations() {
        if (!Server.get().isConnected()) {
            Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
            return;
        }

        try {
            Message message = new Message();
            message.putRequestHeader(ServerProtocol.GATE_ONECORGANIZATIONS_REQUEST);

            Server.get().sendRequest(message, 60000, this);
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }

    @Override
    public void onReplyReceived(final Message xMessage) {
        // The reply is handed to the Swing event thread because onReplyReceivedImpl changes Swing
        // components.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                onReplyReceivedImpl(xMessage);
            }
        });
    }

    private void onReplyReceivedImpl(Message xMessage) {
        m_isNotifyBlocked = true;

        try {
            ArrayList<String> orgs = new ArrayList<String>();
            String sOrgName;
            // The server's list ends at the first empty string. If the buffer ends without one,
            // EndOfBufferException is raised and the names read so far are dropped.
            while (!(sOrgName = xMessage.extractStr()).equals("")) {
                orgs.add(sOrgName);
            }

            if (orgs.size() == 0) {
                // nothing received, keep the current state
                m_isNotifyBlocked = false;
                return;
            }

            m_xExistingOrganizations = new String[orgs.size()];
            orgs.toArray(m_xExistingOrganizations);
        }
        catch (Message.EndOfBufferException xEOBE) {
            Common.logException(xEOBE);
            m_isNotifyBlocked = false;
            return;
        }

        // if organization is specified, remember the selected organization name:
        // remove all from combobox and fill obtained organizations
        // but before this add selected organization to combobox
        String sSelectedOrganization = (m_xOrgSpecified.isSelected()) ? (String) m_xOrganizationsCombo.getSelectedItem()
                                                                      : "";

        boolean isSelectedOrgExists = false;

        // The combo is refilled with the kept name first, then every non-empty server name except
        // that one. With B selected and A, B, C received, the combo reads B, A, C and the warning
        // is hidden. With only A and C received, it still reads B, A, C and the warning is shown.
        m_xOrganizationsCombo.removeAllItems();
        if (!sSelectedOrganization.equals("")) {
            m_xOrganizationsCombo.addItem(sSelectedOrganization);
        }
        for (String org : m_xExistingOrganizations) {
            // empty organization names are skipped
            if (!org.equals("")) {
                if (sSelectedOrganization == null || !org.equals(sSelectedOrganization)) {
                    m_xOrganizationsCombo.addItem(org);
                }
                if (sSelectedOrganization != null && sSelectedOrganization.equals(org)) {
                    isSelectedOrgExists = true;
                }
            }
        }

        // In all-organizations mode the kept name is empty, so the selection and the warning are
        // left alone. The combo then selects the first server name it was given.
        if (!sSelectedOrganization.equals("")) {
            m_xOrganizationsCombo.setSelectedItem(sSelectedOrganization);
            m_xOrgSpecified.setSelected(true);

            if (!isSelectedOrgExists) {
                m_xWarningOrgNotExistsLabel.setVisible(true);
            }
            else {
                m_xWarningOrgNotExistsLabel.setVisible(false);
            }
        }

        // The specify option is enabled whenever the combo has a non-empty selection. This is what
        // turns it back on after cfgToPanel disabled it.
        if (m_xOrganizationsCombo.getSelectedItem() != null &&
                !((String) m_xOrganizationsCombo.getSelectedItem()).equals("")) {

            // if combobox contains not empty organization, then enable specifying organization.
            m_xOrgSpecified.setEnabled(true);
        }
        else {
            // no organization to select: select all organizations and disable specifying one
            m_xOrgSpecified.setEnabled(false);
            m_xOrganizationsCombo.setEnabled(false);
            m_xOrgsAll.setSelected(true);
        }

        m_isNotifyBlocked = false;
    }

    /**
     * A timeout is only logged, and the panel keeps the state that cfgToPanel set up.
     */
    @Override
    public void onReplyTimedout() {
        Common.log("Can't obtain 1C organizations list. Request to 1C timed out.");
    }

    @Override
    public void panelToCfg() {
        // An empty string stands for all organizations. If the specify option is chosen but the
        // combo has no selection, nothing is written and the stored value stays as it was.
        if (m_xOrgsAll.isSelected()) {
            Globals.get().setString("EXTDBSYNC_ONEC_ORG", "");
        }
        else if (m_xOrgSpecified.isSelected() && m_xOrganizationsCombo.getSelectedItem() != null) {
            Globals.get().setString("EXTDBSYNC_ONEC_ORG", (String) m_xOrganizationsCombo.getSelectedItem());
        }
    }

    @Override
    public void cfgToPanel() {
        // Starts from all organizations with the specify controls disabled. If a name is stored,
        // it is added and selected so the saved choice shows before the server list arrives, and
        // getOrganizations later rebuilds the combo.
        m_xOrgsAll.setSelected(true);
        m_xOrgSpecified.setEnabled(false);
        m_xOrganizationsCombo.setEnabled(false);

        if (!Globals.get().getString("EXTDBSYNC_ONEC_ORG").equals("")) {
            m_xOrganizationsCombo.addItem(Globals.get().getString("EXTDBSYNC_ONEC_ORG"));
            m_xOrganizationsCombo.setSelectedItem(Globals.get().getString("EXTDBSYNC_ONEC_ORG"));
            m_xOrgSpecified.setSelected(true);
            m_xOrgSpecified.setEnabled(true);
            m_xOrganizationsCombo.setEnabled(true);
        }

        getOrganizations();
    }

    @Override
    public boolean validateContent() {
        // always successful
        return true;
    }

    @Override
    public ExtDbSyncParamPanel.ExtDbType getType() {
        return ExtDbSyncParamPanel.ExtDbType.ONEC;
    }

    /**
     * Shows the warning unless the combo's selected name matches one of the non-empty received
     * names. Until a list has been received, the label is left as it is.
     */
    private void checkOrgNotExistsWarning() {
        // if 1C organizations are not received yet, do nothing
        if (m_xExistingOrganizations == null) {
            return;
        }

        boolean isSelectedOrgExists = false;
        for (String org : m_xExistingOrganizations) {
            // empty organization names are skipped
            if (!org.equals("") &&
                    m_xOrganizationsCombo.getSelectedItem() != null &&
                    ((String)m_xOrganizationsCombo.getSelectedItem()).equals(org)) {
                isSelectedOrgExists = true;
                break;
            }
        }

        m_xWarningOrgNotExistsLabel.setVisible(!isSelectedOrgExists);
    }
}
