/*
 * A Swing dialog that edits the Ethernet network, password, SNMP and port settings of controllers,
 * and turns the form into set-configuration requests. It works for a new controller (ADD), one
 * existing controller or several at once. The constructor builds and lays out the network, SNMP
 * and Ethernet-port panels and the OK/Cancel buttons. It then fills the interface chooser with
 * this host's IPv4 addresses, loads values from the confData replies through confDataToPanel, and
 * sets enablement through updateControlsState. Every text edit, checkbox or radio click goes back
 * into updateControlsState, which validates as the user types and enables OK only while the form
 * passes. OK runs checkParams for the cross-field checks, builds one list of requests per
 * controller in onOkClick and hands them to EthSetConfProgressDialog.
 */
package com.zennenia.tc.adminui.eth;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.RestrictedPasswordField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.eth.EthCapabilities;
import com.zennenia.tc.eth.EthGetConfReply;
import com.zennenia.tc.eth.EthGetConfReplyV3;
import com.zennenia.tc.eth.EthSetConf;
import com.zennenia.tc.eth.EthSetConfV2;
import com.zennenia.tc.eth.EthSetConfV3;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.EmptyValidator;
import com.zennenia.tc.unit1.fw.ControllerInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Extends TCDialog, whose constructor receives the owning EthConfigDialog and the title. All
 * editable state lives in the final Swing fields below. The replies in confData are only read
 * through getters and are never modified here.
 */
public class EthDevConfigDialog2 extends TCDialog {

    /**
     * Selects which controllers the dialog works on. It decides which fields are editable, how
     * confDataToPanel fills them and which request shape onOkClick builds.
     */
    enum Mode {

        /**
         * New controller. confDataToPanel fills every field from fixed defaults instead of reading
         * confData. MAC, IP and data port are editable.
         */
        ADD,

        /**
         * One existing controller, described by confData[0]. Its MAC is shown read-only, while IP
         * and data port stay editable.
         */
        EDIT_SINGLE,

        /**
         * Several controllers at once. MAC, IP and data port show "..." and onOkClick copies them
         * back from each controller's own reply. Mask, gateway, DNS, peer, password and SNMP
         * settings from the form are applied to every controller.
         */
        EDIT_MULT

    }

    /**
     * Placeholder first item of serverInterfaceChooser, added only when the host has more than one
     * IPv4 address. checkParams compares the selection to it with ==, which works because this
     * same String instance is the one added to the chooser.
     */
    private final static String serverInterfaceNotSelectedStr
            = Common.getStr("AdminUI.Eth.Conf.PeerType.SelectInterface");

    /**
     * Parent dialog. It is passed to TCDialog as owner and later to EthSetConfProgressDialog,
     * which performs the sending.
     */
    private final EthConfigDialog owner;

    /**
     * Fixed for the dialog's lifetime. It is read by the constructor, confDataToPanel,
     * updateDhcpControls, updateControlsState, checkParams and onOkClick.
     */
    private final Mode mode;

    /**
     * Configuration replies of the edited controllers. The constructor's visibility and capability
     * checks treat null as no capability and hide or disable the related controls.
     * controllerSupportDnsOptions, controllerSupportEthPortsOptions and
     * getServerIpParamsFromConfReply also accept null.
     */
    private final EthGetConfReply[] confData;

    /**
     * Editable only in ADD mode. In edit modes the MAC comes from the reply or, in EDIT_MULT, is
     * shown as "...".
     */
    private final RestrictedField macField;

    private final JTextField serialNumberField;

    /**
     * Tristate, so that EDIT_MULT can show DONT_CARE when the replies disagree. It is visible only
     * if every reply reports the DHCP capability.
     */
    private final JTristateCheckBox dhcpEnabled;

    private final IpV4TextField ipField;

    private final NumberTextField dataPortField;

    private final IpV4TextField maskField;

    private final IpV4TextField gwField;

    /**
     * Enabled only while DHCP is selected. When it is selected, updatePeerDhcpControls disables
     * both peer-type radio buttons and their inputs.
     */
    private final JTristateCheckBox peerIpOverDhcp;

    // if "Controller is connected to server via interface with IP" is selected
    private final JRadioButton thisHostInterfaceRadioButton;

    /**
     * Holds this host's IPv4 addresses as strings, preceded by serverInterfaceNotSelectedStr when
     * there are two or more. confDataToPanel matches a saved peer IP against these items.
     */
    private final FilterableComboBox serverInterfaceChooser;

    // if "Controller is connected to remote host with IP" is selected
    private final JRadioButton remoteHostRadioButton;

    /**
     * Remote host IPv4 entry, laid out only when controllerSupportDnsOptions() is false. Otherwise
     * serverDomainNamePeerIpTextField takes its place in the same row.
     */
    private final IpV4TextField peerIpField;

    /**
     * The four DNS fields are placed in the layout only when controllerSupportDnsOptions() is
     * true. onOkClick packs them in order, four bytes each, into a 16-byte block.
     */
    private final IpV4TextField dns1AddressTextField;

    private final IpV4TextField dns2AddressTextField;

    private final IpV4TextField dns3AddressTextField;

    private final IpV4TextField dns4AddressTextField;

    private final JTextField serverDomainNamePeerIpTextField;

    /**
     * Current controller password sent with every request. It is prefilled with a fixed default in
     * ADD mode, empty when editing, or overwritten by setCurrentPassword.
     */
    private final JPasswordField passField;

    /**
     * When unchecked, the new-password fields are disabled and onOkClick sends the current
     * password as the new one.
     */
    private final JCheckBox changePasswordCheck;

    private final JLabel newPasswordLabel;

    private final JPasswordField newPasswordField;

    private final JLabel newPassword2Label;

    private final JPasswordField newPassword2Field;

    /**
     * Shares one grid cell with newPasswordsIncorrectTextLabel. updateControlsState shows at most
     * one of the two at a time.
     */
    private final JLabel newPasswordsDontMatchLabel;

    private final JLabel newPasswordsIncorrectTextLabel;

    /**
     * Accepts 0 to 15 characters counted without trimming. It is bound to passField in the
     * constructor and checked in both updateControlsState and checkParams.
     */
    private final EmptyValidatorWithoutTrimming passwordValidator = new EmptyValidatorWithoutTrimming(0, 15);

    private final EmptyValidatorWithoutTrimming newPasswordValidator = new EmptyValidatorWithoutTrimming(0, 15);

    private final EmptyValidatorWithoutTrimming newPassword2Validator = new EmptyValidatorWithoutTrimming(0, 15);

    /**
     * Rejects any character outside printable ASCII. updateControlsState consults the two text
     * validators only once both new passwords match.
     */
    private final PasswordTextValidator newPasswordTextValidator = new PasswordTextValidator();

    private final PasswordTextValidator newPassword2TextValidator = new PasswordTextValidator();

    /**
     * Enabled only when every reply reports SNMP v3 and confData[0]'s branch is neither E210 nor
     * E310. confDataToPanel disables it again in ADD mode or when confData is null.
     */
    private final JTristateCheckBox useSnmpV3;

    private final JTextField snmpV3LoginField;

    private final JPasswordField snmpV3AuthPassField;

    private final JPasswordField snmpV3CryptPassField;

    /**
     * Read-only and fixed to 161. onOkClick never reads it, so it is display only.
     */
    private final JTextField snmpV3PortField;

    private final JTristateCheckBox useSnmpV2;

    private final IpV4TextField snmpV2IpField;

    /**
     * Read-only and fixed to 162. It is likewise never read when requests are built.
     */
    private final JTextField snmpV2PortField;

    /**
     * Disabled in the constructor and never re-enabled in this class. Its state only reflects the
     * replies and is sent back as it was loaded.
     */
    private final JTristateCheckBox enableEthPort0;

    /**
     * NOT_SELECTED is sent as port disabled. Both SELECTED and DONT_CARE are sent as not disabled.
     */
    private final JTristateCheckBox enableEthPort1;

    /**
     * Enabled by updateControlsState only when live validation passes. The shared key adapter
     * clicks it on Enter.
     */
    private final JButton okButton;

    private final JButton cancelButton;

    /**
     * Steps run in a fixed order: create every field, lay them out, fill the interface chooser,
     * attach the radio listener, then load data and compute control state. confDataToPanel and
     * updateControlsState must come last. Each setText fires the document listeners, which call
     * updateControlsState, and that method touches nearly every field.
     */
    public EthDevConfigDialog2(final Mode eMode,
            final EthConfigDialog xOwner, final EthGetConfReply[] xConfData) {
        super(xOwner, Common.getStr("AdminUI.Eth.Conf.Title"));

        this.mode = eMode;
        this.owner = xOwner;
        this.confData = xConfData;

        this.setLayout(new GridBagLayout());

        final TextFieldListener textFieldListener = new TextFieldListener();
        // Enter in any field with this adapter acts like clicking OK, but only while OK is
        // enabled, so Enter cannot skip the live validation. onOkClick still runs checkParams
        // afterwards.
        KeyAdapter keyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER && okButton.isEnabled()) {
                    okButton.doClick();
                }
            }
        };

        JPanel networkParametersPanel = new JPanel(new GridBagLayout());
        networkParametersPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Eth.NetworkParameters")));

        final JLabel macLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Mac"));
        this.macField = new RestrictedField(17);
        // In edit modes the controller is identified by the MAC from its reply, so the MAC can
        // only be typed for a new controller.
        this.macField.setEditable(this.mode == Mode.ADD);
        this.macField.getDocument().addDocumentListener(textFieldListener);
        this.macField.addKeyListener(keyAdapter);
        this.macField.setColumns(11);

        // The serial number row appears only in edit modes, and only if at least one reply carries
        // a non-empty serial. One reply shows its own serial; several replies show "...", since
        // one read-only field cannot hold them all.
        boolean isShowSerialNumber = (mode == Mode.EDIT_SINGLE || mode == Mode.EDIT_MULT)
                && confData != null && Arrays.stream(confData).anyMatch(e -> !e.getSerialNumber().isEmpty());
        final JLabel serialNumberLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SerialNumber"));
        serialNumberLabel.setVisible(isShowSerialNumber);
        this.serialNumberField = new TextFieldWithContextMenu();
        this.serialNumberField.setVisible(isShowSerialNumber);
        this.serialNumberField.setEditable(false);
        this.serialNumberField.addKeyListener(keyAdapter);
        String snToShow = "";
        if (isShowSerialNumber) {
            if (confData.length == 1) {
                snToShow = confData[0].getSerialNumber();
            } else {
                snToShow = "...";
            }
        }
        this.serialNumberField.setText(snToShow);

        this.dhcpEnabled = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.Dhcp"));
        this.dhcpEnabled.addEntityListener((a) -> {
            onDhcpChanged();
        });
        // allMatch over every reply: a single controller without the DHCP capability hides the
        // checkbox. A null confData also hides it.
        this.dhcpEnabled.setVisible(confData != null && Arrays.stream(confData).allMatch(
                e -> e.getCapability(EthCapabilities.Capability.DHCP)
        ));

        final JLabel ipLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Ip"));
        this.ipField = new IpV4TextField();
        // In EDIT_MULT these fields only show "...", because onOkClick copies each controller's
        // own IP and data port from its reply. updateDhcpControls reapplies the same rule later.
        this.ipField.setEditable(this.mode == Mode.ADD || this.mode == Mode.EDIT_SINGLE);
        this.ipField.getDocument().addDocumentListener(textFieldListener);
        this.ipField.addKeyListener(keyAdapter);

        final JLabel dataPortLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.DataPort"));
        this.dataPortField = NumberTextField.getPortTextField();
        this.dataPortField.setEditable(this.mode == Mode.ADD || this.mode == Mode.EDIT_SINGLE);
        this.dataPortField.getDocument().addDocumentListener(textFieldListener);
        this.dataPortField.addKeyListener(keyAdapter);

        final JLabel maskLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Mask"));
        this.maskField = new IpV4TextField();
        this.maskField.getDocument().addDocumentListener(textFieldListener);
        this.maskField.addKeyListener(keyAdapter);

        final JLabel gwLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Gw"));
        this.gwField = new IpV4TextField();
        this.gwField.getDocument().addDocumentListener(textFieldListener);
        this.gwField.addKeyListener(keyAdapter);

        // Used by the change-password checkbox, so toggling it re-runs validation and enables or
        // disables the new-password fields.
        final ActionListener actionChangeListener = e -> {
            updateControlsState();
        };
        this.peerIpOverDhcp = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.PeerOverDhcp"));
        this.peerIpOverDhcp.addEntityListener((a) -> {
            onPeerIpOverDhcpChanged();
        });
        // Same all-replies rule as dhcpEnabled, here for the peer-IP-over-DHCP capability.
        this.peerIpOverDhcp.setVisible(confData != null && Arrays.stream(confData).allMatch(
                e -> e.getCapability(EthCapabilities.Capability.PEER_IP_OVER_DHCP)
        ));

        final JLabel peerTypeLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType"));

        this.thisHostInterfaceRadioButton = new JRadioButton(Common.getStr("AdminUI.Eth.Conf.PeerType.Server"));
        JLabel peerTypeServerLabel2 = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType.Server.2"));
        this.serverInterfaceChooser = new FilterableComboBox();

        this.remoteHostRadioButton = new JRadioButton(Common.getStr("AdminUI.Eth.Conf.PeerType.Converter"));
        final JLabel peerTypeConverterLabel2 = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType.Converter.2"));
        final JLabel peerTypeConverterLabel2FQDNIP = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType.Converter.2.FQDNIP"));
        this.peerIpField = new IpV4TextField();
        this.peerIpField.getDocument().addDocumentListener(textFieldListener);
        this.peerIpField.addKeyListener(keyAdapter);

        final JLabel dns1Label = new JLabel(Common.getStr("AdminUI.Eth.Conf.DNS.1"));
        final JLabel dns2Label = new JLabel(Common.getStr("AdminUI.Eth.Conf.DNS.2"));
        final JLabel dns3Label = new JLabel(Common.getStr("AdminUI.Eth.Conf.DNS.3"));
        final JLabel dns4Label = new JLabel(Common.getStr("AdminUI.Eth.Conf.DNS.4"));
        this.dns1AddressTextField = new IpV4TextField();
        this.dns1AddressTextField.getDocument().addDocumentListener(textFieldListener);
        this.dns1AddressTextField.addKeyListener(keyAdapter);
        this.dns2AddressTextField = new IpV4TextField();
        this.dns2AddressTextField.getDocument().addDocumentListener(textFieldListener);
        this.dns2AddressTextField.addKeyListener(keyAdapter);
        this.dns3AddressTextField = new IpV4TextField();
        this.dns3AddressTextField.getDocument().addDocumentListener(textFieldListener);
        this.dns3AddressTextField.addKeyListener(keyAdapter);
        this.dns4AddressTextField = new IpV4TextField();
        this.dns4AddressTextField.getDocument().addDocumentListener(textFieldListener);
        this.dns4AddressTextField.addKeyListener(keyAdapter);

        // FQDN or IP of the remote host, shown instead of peerIpField when DNS options are supported
        this.serverDomainNamePeerIpTextField = new JTextField();

        // The group makes the two peer choices exclusive, but both may still be unselected.
        // updateControlsState treats that as invalid unless peerIpOverDhcp is fully selected.
        final ButtonGroup peerTypeGroup = new ButtonGroup();
        peerTypeGroup.add(this.thisHostInterfaceRadioButton);
        peerTypeGroup.add(this.remoteHostRadioButton);

        final JLabel passLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Password"));
        this.passField = new JPasswordField();
        this.passField.getDocument().addDocumentListener(textFieldListener);
        this.passField.addKeyListener(keyAdapter);

        // After binding, updateControlsState and checkParams call validate() on this validator
        // without passing the text.
        this.passwordValidator.bindTo(this.passField);

        this.changePasswordCheck = new JCheckBox(Common.getStr("AdminUI.Eth.Conf.ChaPassword"));
        this.changePasswordCheck.addActionListener(actionChangeListener);

        this.newPasswordLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.New"));
        this.newPasswordField = new JPasswordField();
        this.newPasswordField.getDocument().addDocumentListener(textFieldListener);
        this.newPasswordField.addKeyListener(keyAdapter);
        // The FlatLaf style property adds a reveal button to the two new-password fields only; the
        // current password field has none.
        this.newPasswordField.putClientProperty("FlatLaf.style", "showRevealButton:true");
        this.newPasswordField.setToolTipText(Common.getStr("AdminUI.Eth.Conf.ChaPassword.ToolTip"));

        this.newPasswordValidator.bindTo(this.newPasswordField);

        this.newPasswordTextValidator.bindTo(this.newPasswordField);

        this.newPassword2Label = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.New2"));
        this.newPassword2Field = new JPasswordField();
        this.newPassword2Field.getDocument().addDocumentListener(textFieldListener);
        this.newPassword2Field.addKeyListener(keyAdapter);
        this.newPassword2Field.putClientProperty("FlatLaf.style", "showRevealButton:true");
        this.newPassword2Field.setToolTipText(Common.getStr("AdminUI.Eth.Conf.ChaPassword.ToolTip"));

        this.newPassword2Validator.bindTo(this.newPassword2Field);

        this.newPassword2TextValidator.bindTo(this.newPassword2Field);

        this.newPasswordsDontMatchLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.DontMatch"));
        // Both password error labels use the look-and-feel error color and start hidden or shown
        // according to updateControlsState.
        this.newPasswordsDontMatchLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());

        this.newPasswordsIncorrectTextLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.NewPasswordIncorrectText.Label"));
        this.newPasswordsIncorrectTextLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());

        // Each network-panel row takes the next gridy value. Optional rows, such as the DNS rows,
        // advance the counter only when added, so the rows after them close up without gaps.
        int gridy = 0;

        networkParametersPanel.add(
                macLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.macField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                serialNumberLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.serialNumberField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        // The checkbox spans both columns because it has no separate label.
        networkParametersPanel.add(
                this.dhcpEnabled, new GridBagConstraints(0, gridy, 2, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                ipLabel, new GridBagConstraints(0, gridy, 0, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.ipField, new GridBagConstraints(1, gridy, 0, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                dataPortLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.dataPortField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                maskLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.maskField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                gwLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.gwField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        // Without DNS support the four DNS fields are created and wired to listeners but never
        // placed. Their values are then sent only if onOkClick's own DNS check passes, and it uses
        // the same test.
        if (controllerSupportDnsOptions()) {
            networkParametersPanel.add(
                    dns1Label, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
            );
            networkParametersPanel.add(
                    this.dns1AddressTextField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
            );
            gridy++;
            networkParametersPanel.add(
                    dns2Label, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
            );
            networkParametersPanel.add(
                    this.dns2AddressTextField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
            );
            gridy++;
            networkParametersPanel.add(
                    dns3Label, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
            );
            networkParametersPanel.add(
                    this.dns3AddressTextField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
            );
            gridy++;
            networkParametersPanel.add(
                    dns4Label, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
            );
            networkParametersPanel.add(
                    this.dns4AddressTextField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
            );
            gridy++;
        }

        networkParametersPanel.add(
                this.peerIpOverDhcp, new GridBagConstraints(0, gridy, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                peerTypeLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                this.thisHostInterfaceRadioButton, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                peerTypeServerLabel2, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(0, 25, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.serverInterfaceChooser, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                this.remoteHostRadioButton, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        gridy++;

        // With DNS support the remote host goes into serverDomainNamePeerIpTextField, which
        // accepts a name or an IP. Otherwise only peerIpField, an IPv4 field, is offered.
        if (controllerSupportDnsOptions()) {
            networkParametersPanel.add(
                    peerTypeConverterLabel2FQDNIP, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(0, 25, 0, 5), 0, 0)
            );
            networkParametersPanel.add(
                    this.serverDomainNamePeerIpTextField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0)
            );
        } else {
            networkParametersPanel.add(
                    peerTypeConverterLabel2, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(0, 25, 0, 5), 0, 0)
            );
            networkParametersPanel.add(
                    this.peerIpField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0)
            );
        }
        gridy++;

        networkParametersPanel.add(
                passLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(this.passField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                this.changePasswordCheck, new GridBagConstraints(0, gridy, 2, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                this.newPasswordLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.newPasswordField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0)
        );
        gridy++;

        networkParametersPanel.add(
                this.newPassword2Label, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0)
        );
        networkParametersPanel.add(
                this.newPassword2Field, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 5), 0, 0)
        );
        gridy++;

        // Both error labels sit at the same gridy in the same cell. updateControlsState makes at
        // most one of them visible, so they never overlap.
        networkParametersPanel.add(
                this.newPasswordsDontMatchLabel, new GridBagConstraints(0, gridy, 2, 1, 1.0, 1.0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0)
        );

        networkParametersPanel.add(
                this.newPasswordsIncorrectTextLabel, new GridBagConstraints(0, gridy, 2, 1, 1.0, 1.0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0)
        );

        final JPanel snmpPanel = new JPanel(new GridBagLayout());
        snmpPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("AdminUI.Eth.Conf.SnmpSettings")));

        // Only confData[0]'s branch id is tested. If it is E210 or E310, both SNMP checkboxes are
        // disabled regardless of reported capabilities.
        boolean isE210Controller = confData != null && ControllerInfo.isE210(confData[0].getBranchId());
        boolean isE310Controller = confData != null && ControllerInfo.isE310(confData[0].getBranchId());

        this.useSnmpV3 = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.SnmpV3Enable"));

        this.useSnmpV3.addEntityListener(a -> {
            onSnmpV3Changed();
        });
        // SNMP v3 is disabled when confData is null, when any reply lacks the capability, or for
        // the E210/E310 branches.
        if (confData == null || !Arrays.stream(confData).allMatch(
                e -> e.getCapability(EthCapabilities.Capability.SNMP_V3))
                || isE210Controller || isE310Controller) {
            this.useSnmpV3.setEnabled(false);
        }

        final JLabel snmpV3LoginLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3UserName"));
        final JLabel snmpV3AuthPassLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3AuthPass"));
        final JLabel snmpV3CryptPassLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3CryptPass"));
        final JLabel snmpV3PortLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3Port"));

        this.snmpV3LoginField = new RestrictedField(31);
        this.snmpV3LoginField.addKeyListener(keyAdapter);
        this.snmpV3AuthPassField = new RestrictedPasswordField(15);
        this.snmpV3AuthPassField.addKeyListener(keyAdapter);
        this.snmpV3CryptPassField = new RestrictedPasswordField(15);
        this.snmpV3CryptPassField.addKeyListener(keyAdapter);
        this.snmpV3PortField = new TextFieldWithContextMenu();
        this.snmpV3PortField.setText("161");
        this.snmpV3PortField.setEditable(false);
        this.snmpV3PortField.addKeyListener(keyAdapter);

        this.useSnmpV2 = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.SnmpV2Enable"));
        this.useSnmpV2.addEntityListener(a -> {
            onSnmpV2Changed();
        });

        // The same three conditions decide SNMP v2, using the SNMP_V2 capability.
        if (confData == null || !Arrays.stream(confData).allMatch(
                e -> e.getCapability(EthCapabilities.Capability.SNMP_V2))
                || isE210Controller || isE310Controller) {
            this.useSnmpV2.setEnabled(false);
        }

        final JLabel snmpV2IpLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV2Ip"));
        final JLabel snmpV2PortLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV2Port"));

        this.snmpV2IpField = new IpV4TextField();
        this.snmpV2IpField.addKeyListener(keyAdapter);
        this.snmpV2PortField = new TextFieldWithContextMenu();
        this.snmpV2PortField.setText("162");
        this.snmpV2PortField.setEditable(false);
        this.snmpV2PortField.addKeyListener(keyAdapter);

        // The SNMP panel uses fixed rows 0–7 instead of a gridy counter: the v3 checkbox with its
        // four rows, then the v2 checkbox with its two rows.
        snmpPanel.add(
                useSnmpV3, new GridBagConstraints(0, 0, 2, 1, 2.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV3LoginLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV3LoginField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0)
        );

        snmpPanel.add(
                snmpV3AuthPassLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV3AuthPassField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0)
        );

        snmpPanel.add(
                snmpV3CryptPassLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV3CryptPassField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0)
        );

        snmpPanel.add(
                snmpV3PortLabel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV3PortField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0)
        );

        snmpPanel.add(
                useSnmpV2, new GridBagConstraints(0, 5, 2, 1, 2.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV2IpLabel, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV2IpField, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0)
        );

        snmpPanel.add(
                snmpV2PortLabel, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        snmpPanel.add(
                snmpV2PortField, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0)
        );

        final JPanel ethPortsPanel = new JPanel(new GridBagLayout());
        ethPortsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("AdminUI.Eth.Conf.EthPortsSettings")));

        this.enableEthPort0 = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.EnableEthPort0"));
        // Port 0 cannot be toggled by the user. Only port 1 is interactive.
        this.enableEthPort0.setEnabled(false);
        this.enableEthPort1 = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.EnableEthPort1"));

        ethPortsPanel.add(enableEthPort0,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );

        ethPortsPanel.add(
                enableEthPort1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0)
        );

        final JPanel buttonPanel = new JPanel(new GridBagLayout());

        this.okButton = new JButton(Common.getStr("AdminUI.Eth.Conf.Ok"));
        okButton.addActionListener(e -> {

            onOkClick();
        });

        this.cancelButton = new JButton(Common.getStr("AdminUI.Eth.Conf.Cancel"));
        this.cancelButton.addActionListener(e -> {
            this.onCancelClick();
        });

        buttonPanel.add(this.okButton,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0)
        );

        buttonPanel.add(this.cancelButton,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0)
        );

        // Main layout: the network panel sits on the left and spans rows 0–2. The SNMP and
        // Ethernet-port panels are stacked on the right, with vertical glue in row 2 pushing them
        // up. The button panel is in row 3 under the left column.
        this.add(networkParametersPanel,
                new GridBagConstraints(0, 0, 1, 3, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0)
        );

        this.add(snmpPanel,
                new GridBagConstraints(1, 0, 1, 1, 3.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0)
        );

        this.add(ethPortsPanel,
                new GridBagConstraints(1, 1, 1, 1, 3.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0)
        );

        this.add(Box.createVerticalGlue(),
                new GridBagConstraints(1, 2, 1, 1, 3.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
        );

        // Visible only when every reply is a V3 reply that reports Ethernet port configuration.
        ethPortsPanel.setVisible(controllerSupportEthPortsOptions());

        // Uses anyMatch, so the panel appears if any reply supports either SNMP version, even when
        // the checkboxes inside are disabled because not all replies do.
        snmpPanel.setVisible(confData != null && Arrays.stream(confData).anyMatch(
                e -> e.getCapability(EthCapabilities.Capability.SNMP_V2) || e.getCapability(EthCapabilities.Capability.SNMP_V3))
        );

        GridBagConstraints buttonPanelConstraints = new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 25), 0, 0);
        this.add(buttonPanel, buttonPanelConstraints);

        // Keeps only IPv4 host addresses; any other InetAddress type from getHostAddresses is
        // dropped.
        Vector<InetAddress> hostAddresses = EthTools.getHostAddresses();
        Vector<String> hostAddressesStr = new Vector<>();
        for (InetAddress hostAddress : hostAddresses) {
            if (hostAddress instanceof Inet4Address) {
                Inet4Address hostAddress4 = (Inet4Address) hostAddress;
                hostAddressesStr.add(hostAddress4.getHostAddress());
            }
        }

        // With two or more addresses the placeholder goes first, so no real interface is
        // preselected and checkParams forces a choice. With zero or one address no placeholder is
        // added.
        if (hostAddressesStr.size() > 1) {
            this.serverInterfaceChooser.addItem(serverInterfaceNotSelectedStr);
        }

        for (String s : hostAddressesStr) {
            this.serverInterfaceChooser.addItem(s);
        }

        ActionListener radioButtonListener = e -> {

            if (thisHostInterfaceRadioButton.isSelected()) {
                this.peerIpField.setText("0.0.0.0");
                this.serverDomainNamePeerIpTextField.setText("");
            }

            updateControlsState();
        };

        // setSelected calls in confDataToPanel do not fire action events, so this listener reacts
        // only to user clicks.
        this.thisHostInterfaceRadioButton.addActionListener(radioButtonListener);
        this.remoteHostRadioButton.addActionListener(radioButtonListener);

        // Must run after the chooser is filled, because a saved peer IP is matched against the
        // chooser's items.
        this.confDataToPanel();

        this.updateControlsState();

        this.center();
    }

    /**
     * Overwrites whatever confDataToPanel put into the current password field. The char array is
     * turned into a String for the field.
     */
    public void setCurrentPassword(char[] password) {
        this.passField.setText(new String(password));

    }

    /**
     * Once the user moves the box off DONT_CARE, the third state is switched off. Later clicks
     * then only toggle between selected and not selected, and the mixed state cannot be chosen
     * again.
     */
    private void onSnmpV3Changed() {
        if (!this.useSnmpV3.isThirdState()) {
            this.useSnmpV3.setThirdStateEnabled(false);
        }

        updateControlsState();
    }

    /**
     * Same rule as onSnmpV3Changed, applied to the SNMP v2 checkbox.
     */
    private void onSnmpV2Changed() {
        if (!this.useSnmpV2.isThirdState()) {
            this.useSnmpV2.setThirdStateEnabled(false);
        }

        updateControlsState();
    }

    /**
     * Same rule for peerIpOverDhcp, followed by a full revalidation.
     */
    private void onPeerIpOverDhcpChanged() {
        if (!this.peerIpOverDhcp.isThirdState()) {
            this.peerIpOverDhcp.setThirdStateEnabled(false);
        }

        updateControlsState();
    }

    /**
     * Peer inputs are active only while the peer IP is not taken from DHCP. The interface chooser
     * also needs "this host" selected, and the IP/FQDN fields need "remote host". Example: with
     * peerIpOverDhcp selected, both radios, the chooser and both entry fields are turned off.
     */
    private void updatePeerDhcpControls() {

        this.thisHostInterfaceRadioButton.setEnabled(!this.peerIpOverDhcp.isSelected());
        this.serverInterfaceChooser.setEnabled(!this.peerIpOverDhcp.isSelected() && thisHostInterfaceRadioButton.isSelected());
        this.remoteHostRadioButton.setEnabled(!this.peerIpOverDhcp.isSelected());

        this.peerIpField.setEditable
                (!this.peerIpOverDhcp.isSelected() && remoteHostRadioButton.isSelected());
        this.serverDomainNamePeerIpTextField.setEnabled
                (!this.peerIpOverDhcp.isSelected() && remoteHostRadioButton.isSelected());
    }

    /**
     * Defaults match the constructor: IP and data port are editable only in ADD and EDIT_SINGLE,
     * while mask, gateway and DNS are always editable. Selecting DHCP makes all of them read-only.
     * The method then refreshes the peer controls, which depend on peerIpOverDhcp.
     */
    private void updateDhcpControls() {

        boolean ipEditable = this.mode == Mode.ADD || this.mode == Mode.EDIT_SINGLE;
        boolean maskEditable = true;
        boolean gwEditable = true;
        boolean dataportEditable = this.mode == Mode.ADD || this.mode == Mode.EDIT_SINGLE;
        boolean dnsAddressesEditable = true;

        if (this.dhcpEnabled.isSelected()) {
            ipEditable = false;
            maskEditable = false;
            gwEditable = false;
            dataportEditable = false;
            dnsAddressesEditable = false;
        }

        this.ipField.setEditable(ipEditable);
        this.maskField.setEditable(maskEditable);
        this.gwField.setEditable(gwEditable);
        this.dataPortField.setEditable(dataportEditable);
        // peerIpOverDhcp can only be changed while DHCP is selected.
        this.peerIpOverDhcp.setEnabled(this.dhcpEnabled.isSelected());

        this.dns1AddressTextField.setEditable(dnsAddressesEditable);
        this.dns2AddressTextField.setEditable(dnsAddressesEditable);
        this.dns3AddressTextField.setEditable(dnsAddressesEditable);
        this.dns4AddressTextField.setEditable(dnsAddressesEditable);

        this.updatePeerDhcpControls();
    }

    /**
     * Each time DHCP moves to a definite state, peerIpOverDhcp is reset to unselected. After
     * turning DHCP on, the user has to select the peer option again.
     */
    private void onDhcpChanged() {
        if (!this.dhcpEnabled.isThirdState()) {
            this.dhcpEnabled.setThirdStateEnabled(false);
            this.peerIpOverDhcp.setSelected(false);
        }

        updateControlsState();
    }

    /**
     * Shows the dialog. Loading and initial validation have already happened in the constructor.
     */
    public void execute() {
        this.setVisible(true);
    }

    /**
     * Live validation, called from every document, checkbox and radio listener. Each check is
     * ANDed into allOk, and invalid fields get FlatLaf's "JComponent.outline" set to "error". It
     * finishes by refreshing DHCP and SNMP enablement, enabling OK accordingly and repacking.
     */
    private void updateControlsState() {
        boolean allOk = true;
        boolean thisOk;

        // In EDIT_MULT the MAC field shows "..." and is never sent, so only the other modes
        // require a MAC that parses.
        thisOk = (this.mode != Mode.EDIT_MULT) ? (EthTools.parseMac(this.macField.getText()) != null) : true;
        this.macField.putClientProperty("JComponent.outline", (thisOk ? null : "error"));

        allOk &= thisOk;

        allOk &= passwordValidator.validate();

        // While DHCP is not fully selected, a data port of 3303 is refused. Example: typing 3303
        // outlines the port field and disables OK, while 3305 passes.
        if (this.dhcpEnabled.getState() != JTristateCheckBox.State.SELECTED) {
            if (thisOk && EthTools.parsePort(this.dataPortField.getText()) == 3303) {
                thisOk = false;
            }
            this.dataPortField.putClientProperty("JComponent.outline", (thisOk ? null : "error"));
            allOk &= thisOk;
        }

        // Unless the peer IP comes fully from DHCP, one peer type must be chosen. In ADD mode both
        // radios start unselected, so OK stays disabled until the user picks one.
        if (this.peerIpOverDhcp.getState() != JTristateCheckBox.State.SELECTED) {
            allOk &= (thisHostInterfaceRadioButton.isSelected() || remoteHostRadioButton.isSelected());
        }

        if (this.changePasswordCheck.isSelected()) {

            this.newPasswordLabel.setEnabled(true);
            this.newPasswordField.setEnabled(true);
            this.newPassword2Label.setEnabled(true);
            this.newPassword2Field.setEnabled(true);

            // Equality is checked first. The printable-ASCII check runs only when the passwords
            // match, so the two error labels never appear together. Example: "abc" against "abd"
            // shows only the mismatch label.
            thisOk = newPasswordField.getText().equals(newPassword2Field.getText());
            this.newPasswordsDontMatchLabel.setVisible(!thisOk);
            allOk &= thisOk;

            allOk &= newPasswordValidator.validate() && newPassword2Validator.validate();

            if (thisOk) {
                thisOk = newPasswordTextValidator.validate() && newPassword2TextValidator.validate();
                this.newPasswordsIncorrectTextLabel.setVisible(!thisOk);
                allOk &= thisOk;
            } else {
                this.newPasswordsIncorrectTextLabel.setVisible(false);
            }

        } else {
            this.newPasswordLabel.setEnabled(false);
            this.newPasswordField.setEnabled(false);
            this.newPassword2Label.setEnabled(false);
            this.newPassword2Field.setEnabled(false);

            this.newPasswordsDontMatchLabel.setVisible(false);
            this.newPasswordsIncorrectTextLabel.setVisible(false);

        }

        // Enablement is recomputed after validation, because validation reads checkbox states that
        // these helpers do not change.
        this.updateDhcpControls();
        updateSnmpControls();

        this.okButton.setEnabled(allOk);

        // Repacks because showing or hiding the error labels and enabling fields can change the
        // dialog's preferred size.
        this.pack();
    }

    /**
     * The SNMP v3 credentials and the v2 trap IP follow their checkboxes. The login and IP fields
     * use setEditable, while the password fields use setEnabled.
     */
    private void updateSnmpControls() {
        boolean snmpV3IsEnabled = this.useSnmpV3.isSelected();
        this.snmpV3LoginField.setEditable(snmpV3IsEnabled);
        this.snmpV3AuthPassField.setEnabled(snmpV3IsEnabled);
        this.snmpV3CryptPassField.setEnabled(snmpV3IsEnabled);

        boolean snmpV2IsEnabled = this.useSnmpV2.isSelected();
        this.snmpV2IpField.setEditable(snmpV2IsEnabled);

    }

    /**
     * Fills the form from confData according to mode. ADD uses fixed defaults. EDIT_SINGLE copies
     * confData[0]. EDIT_MULT shows "..." for per-controller values and, for shared values, the
     * common value or a neutral default when the replies differ.
     */
    private void confDataToPanel() {

        if (this.mode == Mode.ADD) {
            this.macField.setText("00:00:00:00:00:00");
        } else if (this.mode == Mode.EDIT_SINGLE) {
            this.macField.setText(EthTools.formatMac(this.confData[0].getMac()));
        } else {
            if (this.mode == Mode.EDIT_MULT) {
                this.macField.setText("...");
            }
        }

        if (this.mode == Mode.ADD) {
            this.ipField.setText("0.0.0.0");
        } else if (this.mode == Mode.EDIT_SINGLE) {
            this.ipField.setText(EthTools.formatIp(this.confData[0].getIp()));
        } else {
            if (this.mode == Mode.EDIT_MULT) {
                this.ipField.setText("...");
            }
        }

        if (this.mode == Mode.ADD) {
            this.dataPortField.setText("3305");
        } else if (this.mode == Mode.EDIT_SINGLE) {
            // A reply data port of -1 makes the field show the default 3305 and become read-only.
            int dataPort = confData[0].getDataPort();
            if (dataPort == -1) {
                this.dataPortField.setText("3305");
                this.dataPortField.setEditable(false);
            } else {
                this.dataPortField.setText(Integer.toString(dataPort));
            }
        } else if (this.mode == Mode.EDIT_MULT) {
            this.dataPortField.setText("...");
        }

        if (this.mode == Mode.ADD) {
            this.maskField.setText("0.0.0.0");
        } else {
            String value = null;
            boolean first = true;
            boolean match = true;
            for (EthGetConfReply x : this.confData) {
                String newValue = EthTools.formatIp(x.getNetMask());
                if (first) {
                    value = newValue;
                    first = false;
                } else {
                    if (!value.equals(newValue)) {
                        match = false;
                    }
                }
            }
            if (match) {
                this.maskField.setText(value);
            } else {
                this.maskField.setText("0.0.0.0");
            }

        }

        if (this.mode == Mode.ADD) {
            this.gwField.setText("0.0.0.0");
        } else {
            // Gateway follows the same rule as the mask: shown only if every reply formats to the
            // same address, else 0.0.0.0.
            String value = null;
            boolean first = true;
            boolean match = true;
            for (EthGetConfReply x : this.confData) {
                String newValue = EthTools.formatIp(x.getGateway());
                if (first) {
                    value = newValue;
                    first = false;
                } else {
                    if (!value.equals(newValue)) {
                        match = false;
                    }
                }
            }
            if (match) {
                this.gwField.setText(value);
            } else {
                this.gwField.setText("0.0.0.0");
            }

        }

        if (this.mode == Mode.ADD) {
            this.dns1AddressTextField.setText("0.0.0.0");
            this.dns2AddressTextField.setText("0.0.0.0");
            this.dns3AddressTextField.setText("0.0.0.0");
            this.dns4AddressTextField.setText("0.0.0.0");
        } else {
            List<ServerIpParams> params = getServerIpParamsFromConfReply();
            if (params.isEmpty()) {
                this.dns1AddressTextField.setText("0.0.0.0");
                this.dns2AddressTextField.setText("0.0.0.0");
                this.dns3AddressTextField.setText("0.0.0.0");
                this.dns4AddressTextField.setText("0.0.0.0");
            } else {
                String dns1ServerIp = params.stream().findFirst().get().dns1ServerAddress();
                boolean dns1ServerIpMatch = params.stream()
                        .map(ServerIpParams::dns1ServerAddress)
                        .distinct()
                        .filter(Objects::nonNull)
                        .limit(2)
                        .count() == 1 && !"0.0.0.0".equals(dns1ServerIp);

                String dns2ServerIp = params.stream().findFirst().get().dns2ServerAddress();
                boolean dns2ServerIpMatch = params.stream()
                        .map(ServerIpParams::dns2ServerAddress)
                        .distinct()
                        .filter(Objects::nonNull)
                        .limit(2)
                        .count() == 1 && !"0.0.0.0".equals(dns2ServerIp);

                String dns3ServerIp = params.stream().findFirst().get().dns3ServerAddress();
                boolean dns3ServerIpMatch = params.stream()
                        .map(ServerIpParams::dns3ServerAddress)
                        .distinct()
                        .filter(Objects::nonNull)
                        .limit(2)
                        .count() == 1 && !"0.0.0.0".equals(dns3ServerIp);

                String dns4ServerIp = params.stream().findFirst().get().dns4ServerAddress();
                boolean dns4ServerIpMatch = params.stream()
                        .map(ServerIpParams::dns4ServerAddress)
                        .distinct()
                        .filter(Objects::nonNull)
                        .limit(2)
                        .count() == 1 && !"0.0.0.0".equals(dns4ServerIp);

                if (dns1ServerIpMatch) {
                    String dnsIp1 = params.stream().findFirst().get().dns1ServerAddress;
                    this.dns1AddressTextField.setText(dnsIp1);
                } else {
                    this.dns1AddressTextField.setText("0.0.0.0");
                }

                if (dns2ServerIpMatch) {
                    String dnsIp2 = params.stream().findFirst().get().dns2ServerAddress;
                    this.dns2AddressTextField.setText(dnsIp2);
                } else {
                    this.dns2AddressTextField.setText("0.0.0.0");
                }

                if (dns3ServerIpMatch) {
                    String dnsIp3 = params.stream().findFirst().get().dns3ServerAddress;
                    this.dns3AddressTextField.setText(dnsIp3);
                } else {
                    this.dns3AddressTextField.setText("0.0.0.0");
                }

                if (dns4ServerIpMatch) {
                    String dnsIp4 = params.stream().findFirst().get().dns4ServerAddress;
                    this.dns4AddressTextField.setText(dnsIp4);
                } else {
                    this.dns4AddressTextField.setText("0.0.0.0");
                }
            }
        }

        if (this.mode == Mode.ADD) {
            this.thisHostInterfaceRadioButton.setSelected(false);
            this.remoteHostRadioButton.setSelected(false);
            this.peerIpField.setText("0.0.0.0");
            this.serverDomainNamePeerIpTextField.setText("");
        } else {
            // The peer type is chosen in priority order. First, if all non-null FQDNs agree, the
            // first is non-empty and DNS is supported, "remote host" is selected with that name.
            // Next, if all peer IPs agree, the IP is matched to a local interface or else treated
            // as a remote host. If the peer IPs differ, neither radio is selected.
            List<ServerIpParams> params = getServerIpParamsFromConfReply();
            if (params.isEmpty()) {
                this.thisHostInterfaceRadioButton.setSelected(false);
                this.remoteHostRadioButton.setSelected(false);
                this.peerIpField.setText("0.0.0.0");
                this.serverDomainNamePeerIpTextField.setText("");
            } else {
                String serverFqdn = params.stream().findFirst().get().serverFQDN();
                boolean allServerIpMatch = params.stream()
                        .map(ServerIpParams::serverIpAddress)
                        .distinct()
                        .filter(Objects::nonNull)
                        .limit(2)
                        .count() == 1;

                boolean serverFqdnMatch = params.stream()
                        .map(ServerIpParams::serverFQDN)
                        .distinct()
                        .filter(Objects::nonNull)
                        .limit(2)
                        .count() == 1 && serverFqdn != null && !serverFqdn.isEmpty();

                if (serverFqdnMatch && controllerSupportDnsOptions()) {
                    this.remoteHostRadioButton.setSelected(true);
                    this.serverDomainNamePeerIpTextField.setText(serverFqdn);
                } else if (allServerIpMatch) {
                    String serverIp = params.stream().findFirst().get().serverIpAddress();
                    int iConnectToServerIface = -1;
                    // Keeps the last matching chooser index. It stays -1 when the saved peer IP is
                    // not one of this host's addresses.
                    for (int i = 0; i < this.serverInterfaceChooser.getItemCount(); i++) {
                        if (serverIp.equals(this.serverInterfaceChooser.getItemAt(i).toString())) {
                            iConnectToServerIface = i;
                        }
                    }

                    // An unmatched IP becomes a remote host entry, written to both the IP field
                    // and the FQDN field, since only one of them is laid out.
                    if (iConnectToServerIface == -1) {
                        this.remoteHostRadioButton.setSelected(true);
                        this.peerIpField.setText(serverIp);
                        this.serverDomainNamePeerIpTextField.setText(serverIp);
                    } else {
                        this.thisHostInterfaceRadioButton.setSelected(true);
                        this.serverInterfaceChooser.setSelectedIndex(iConnectToServerIface);
                        this.peerIpField.setText("0.0.0.0");
                        this.serverDomainNamePeerIpTextField.setText("");
                    }
                } else {
                    this.thisHostInterfaceRadioButton.setSelected(false);
                    this.remoteHostRadioButton.setSelected(false);
                    this.peerIpField.setText("0.0.0.0");
                    this.serverDomainNamePeerIpTextField.setText("");
                }
            }
        }

        // ADD prefills a fixed default current password; edit modes start empty unless
        // setCurrentPassword supplies one.
        if (this.mode == Mode.ADD) {
            this.passField.setText("sphinx");
        } else {
            this.passField.setText("");
        }

        // The password change always starts switched off with both new-password fields empty.
        this.changePasswordCheck.setSelected(false);
        this.newPasswordField.setText("");
        this.newPassword2Field.setText("");

        // The third state starts disabled and is enabled only when the replies disagree. That is
        // the only way DONT_CARE can be shown.
        this.dhcpEnabled.setThirdStateEnabled(false);
        this.peerIpOverDhcp.setThirdStateEnabled(false);
        if (this.mode == Mode.ADD) {
            this.dhcpEnabled.setSelected(false);
            this.peerIpOverDhcp.setSelected(false);
        } else {
            // All replies enabled gives SELECTED, none gives NOT_SELECTED, and a mix gives
            // DONT_CARE. Example: DHCP on in 2 of 3 replies shows DONT_CARE.
            JTristateCheckBox.State dhcpState;
            if (Arrays.stream(confData).allMatch(EthGetConfReply::isDhcpEnabled)) {
                dhcpState = JTristateCheckBox.State.SELECTED;
            } else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isDhcpEnabled)) {
                dhcpState = JTristateCheckBox.State.NOT_SELECTED;
            } else {
                dhcpState = JTristateCheckBox.State.DONT_CARE;
                this.dhcpEnabled.setThirdStateEnabled(true);
            }
            this.dhcpEnabled.setState(dhcpState);

            JTristateCheckBox.State peerIpOverDhcpState;
            if (Arrays.stream(confData).allMatch(EthGetConfReply::isPeerIpOverDhcp)) {
                peerIpOverDhcpState = JTristateCheckBox.State.SELECTED;
            } else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isPeerIpOverDhcp)) {
                peerIpOverDhcpState = JTristateCheckBox.State.NOT_SELECTED;
            } else {
                peerIpOverDhcpState = JTristateCheckBox.State.DONT_CARE;
                this.peerIpOverDhcp.setThirdStateEnabled(true);
            }
            this.peerIpOverDhcp.setState(peerIpOverDhcpState);
        }

        this.useSnmpV3.setThirdStateEnabled(false);
        this.useSnmpV2.setThirdStateEnabled(false);

        // In ADD mode or with no replies, both SNMP boxes are forced off and disabled, whatever
        // the constructor's capability check decided.
        if (this.mode == Mode.ADD || confData == null) {
            useSnmpV3.setSelected(false);
            useSnmpV3.setEnabled(false);

            useSnmpV2.setSelected(false);
            useSnmpV2.setEnabled(false);

        } else {

            // Credentials are loaded only in EDIT_SINGLE. In EDIT_MULT the fields stay empty, and
            // whatever the user types there is sent to every controller.
            if (Arrays.stream(confData).allMatch(EthGetConfReply::isSnmpV3Enabled)) {
                this.useSnmpV3.setState(JTristateCheckBox.State.SELECTED);
                if (mode == Mode.EDIT_SINGLE) {
                    this.snmpV3LoginField.setText(confData[0].getSnmpUserName());
                    this.snmpV3AuthPassField.setText(confData[0].getSnmpAuthPassword());
                    this.snmpV3CryptPassField.setText(confData[0].getSnmpPrivPassword());
                }
            } else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isSnmpV3Enabled)) {
                this.useSnmpV3.setState(JTristateCheckBox.State.NOT_SELECTED);
                if (mode == Mode.EDIT_SINGLE) {
                    // The credential fields start empty when SNMP v3 is off on a single
                    // controller, so enabling it requires the user to enter them.
                    this.snmpV3LoginField.setText("");
                    this.snmpV3AuthPassField.setText("");
                    this.snmpV3CryptPassField.setText("");
                }
            } else {
                this.useSnmpV3.setThirdStateEnabled(true);
                this.useSnmpV3.setState(JTristateCheckBox.State.DONT_CARE);
            }

            if (Arrays.stream(confData).allMatch(EthGetConfReply::isSnmpV2Enabled)) {
                this.useSnmpV2.setState(JTristateCheckBox.State.SELECTED);
                if (mode == Mode.EDIT_SINGLE) {
                    this.snmpV2IpField.setText(confData[0].getSnmpTrapAddress());
                }
            } else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isSnmpV2Enabled)) {
                this.useSnmpV2.setState(JTristateCheckBox.State.NOT_SELECTED);
                if (mode == Mode.EDIT_SINGLE) {
                    this.snmpV2IpField.setText("0.0.0.0");
                }
            } else {
                this.useSnmpV2.setThirdStateEnabled(true);
                this.useSnmpV2.setState(JTristateCheckBox.State.DONT_CARE);
            }
        }

        // determine initial state
        this.enableEthPort0.setThirdStateEnabled(false);
        this.enableEthPort1.setThirdStateEnabled(false);
        if (this.mode == Mode.ADD) {
            this.enableEthPort0.setSelected(true);
            this.enableEthPort1.setSelected(true);
        } else {
            // getTristate receives "no reply disables the port" as allMatch and "every reply
            // disables it" as noneMatch. A port enabled everywhere becomes SELECTED, one disabled
            // everywhere becomes NOT_SELECTED, and a mix becomes DONT_CARE.
            this.enableEthPort0.setState(getTristate(Arrays.stream(confData).noneMatch(EthGetConfReply::isEthPort0Disabled),
                    Arrays.stream(confData).allMatch(EthGetConfReply::isEthPort0Disabled),
                    this.enableEthPort0));
            this.enableEthPort1.setState(getTristate(Arrays.stream(confData).noneMatch(EthGetConfReply::isEthPort1Disabled),
                    Arrays.stream(confData).allMatch(EthGetConfReply::isEthPort1Disabled),
                    this.enableEthPort1));
        }
    }

    /**
     * Closes the dialog without sending anything.
     */
    void onCancelClick() {
        dispose();
    }

    /**
     * Cross-field validation run on OK. Each problem adds a message and a blank line, all messages
     * are shown in one info box, and the method returns true only if there were none. Unlike
     * updateControlsState it checks IP, mask, gateway and peer consistency and the SNMP details.
     */
    private boolean checkParams() {
        final StringBuilder errors = new StringBuilder();
        // In EDIT_MULT the IP is not parsed, because each controller keeps its own. needIp is then
        // false, so the null is never used below.
        final byte[] ipBytes = mode == Mode.EDIT_MULT ? null : EthTools.parseIp(this.ipField.getText());
        final byte[] ipMaskBytes = EthTools.parseIp(this.maskField.getText());
        final byte[] ipGwBytes = EthTools.parseIp(this.gwField.getText());

        final byte[] ipSnmpV2 = EthTools.parseIp(this.snmpV2IpField.getText());
        byte[] ipPeerBytes = null; // for checking for correspond gw
        boolean isGwNeeded = false;

        if (mode != Mode.EDIT_MULT) {
            byte[] mac = EthTools.parseMac(macField.getText());
            // Outside EDIT_MULT the parsed MAC must pass EthTools.isMacSet.
            if (!EthTools.isMacSet(mac)) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.MacNotEntered")).append("\n\n");
            }
        }

        // An IP is needed only for a new or single controller with DHCP off. A mask is needed
        // whenever DHCP is off, EDIT_MULT included.
        boolean needIp = (mode != Mode.EDIT_MULT) && (!dhcpEnabled.isSelected());
        if (needIp && !EthTools.isIpSet(ipBytes)) {
            errors.append(Common.getStr("AdminUI.Eth.Conf.IpNotEntered")).append("\n\n");
        }

        boolean needMask = !dhcpEnabled.isSelected();
        if (needMask && !EthTools.isIpSet(ipMaskBytes)) {
            errors.append(Common.getStr("AdminUI.Eth.Conf.MaskNotEntered")).append("\n\n");
        }

        // Selecting "this host" while the placeholder is still chosen is an error, unless the peer
        // IP comes from DHCP.
        boolean needPeer = !peerIpOverDhcp.isSelected();
        if (needPeer && thisHostInterfaceRadioButton.isSelected()
                && serverInterfaceChooser.getSelectedItem() == serverInterfaceNotSelectedStr) {
            errors.append(Common.getStr("AdminUI.Eth.Conf.ServerInterfaceNotSelected")).append("\n\n");
        }

        // Finds the peer address used for the gateway test: the chosen interface, or the remote
        // entry from whichever field is laid out. If parsing yields null, the gateway test below
        // is skipped.
        if (thisHostInterfaceRadioButton.isSelected()) {
            if (serverInterfaceChooser.getSelectedItem() != serverInterfaceNotSelectedStr) {
                ipPeerBytes = EthTools.parseIp(serverInterfaceChooser.getSelectedItem().toString());
            }
        } else {
            if (remoteHostRadioButton.isSelected()) {
                if (controllerSupportDnsOptions()) {
                    ipPeerBytes = EthTools.parseIp(serverDomainNamePeerIpTextField.getText());
                } else {
                    ipPeerBytes = EthTools.parseIp(peerIpField.getText());
                }
            }
        }

        // A gateway is required only when isSameNet reports the peer outside the controller's
        // network under the given mask. It must then be set, lie in the controller's network and
        // differ from the controller's own IP.
        if (needIp && needPeer) {
            if (ipPeerBytes != null
                    && !EthTools.isSameNet(ipBytes, ipPeerBytes, ipMaskBytes)) {
                isGwNeeded = true;

                if (!EthTools.isIpSet(ipGwBytes)) {
                    errors.append(Common.getStr("AdminUI.Eth.Conf.GateNotEntered")).append("\n\n");
                }
            }
        }

        if (isGwNeeded) {
            if (!EthTools.isSameNet(ipBytes, ipGwBytes, ipMaskBytes)) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.ControllerAndGwInDifferentNw")).append("\n\n");
            }

            if (EthTools.compareIp(ipBytes, ipGwBytes)) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.ControllerAndGwHaveSameIP")).append("\n\n");
            }
        }

        // A 6-character minimum for the new password applies only when Common.isMinPassLenIs6() is
        // true. For example, "abc12" (5 characters) is refused and "abc123" passes.
        if (Common.isMinPassLenIs6() && changePasswordCheck.isSelected() && newPasswordField.getText().length() < 6) {
            errors.append(Common.getStr("AdminUI.Eth.Conf.BadPassLa")).append("\n\n");
        }

        // Reuses the 0–15 length validators, so an over-long current or new password is reported
        // here as well as blocking OK.
        if (!passwordValidator.validate()
                || (this.changePasswordCheck.isSelected()
                && (!newPasswordValidator.validate() || !newPassword2Validator.validate()))) {
            errors.append(Common.getStr("AdminUI.Eth.Conf.MaxPasswordLength")).append("\n\n");
        }

        // With SNMP v3 on, the user name and both passwords must be non-empty. With SNMP v2 on,
        // the trap IP must pass isIpSet.
        if (this.useSnmpV3.isSelected()) {

            if (this.snmpV3LoginField.getText().isEmpty()) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.SnmpV3UserNameError")).append("\n\n");
            }

            if (this.snmpV3AuthPassField.getPassword().length == 0) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.SnmpV3AuthPassError")).append("\n\n");
            }

            if (this.snmpV3CryptPassField.getPassword().length == 0) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.SnmpV3CryptPassError")).append("\n\n");
            }
        }

        if (this.useSnmpV2.isSelected()) {

            if (!EthTools.isIpSet(ipSnmpV2)) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.SnmpV2IpError")).append("\n\n");
            }
        }

        if (errors.toString().length() != 0) {
            Common.info(this, errors.toString());
        }

        return errors.toString().length() == 0;
    }

    void onOkClick() {
        if (!this.checkParams()) {
            return;
        }

        byte[] peer = EthTools.parseIpSafe("0.0.0.0");
        if (thisHostInterfaceRadioButton.isSelected()) {
            peer = EthTools.parseIpSafe(serverInterfaceChooser.getSelectedItem().toString());
        } else {
            if (remoteHostRadioButton.isSelected()) {
                if (controllerSupportDnsOptions()) {
                    peer = EthTools.parseIp(serverDomainNamePeerIpTextField.getText());
                } else {
                    peer = EthTools.parseIp(peerIpField.getText());
                }
            }
        }

        // When no change is requested the new password equals the current one, so every request
        // carries both values.
        String currentPassword = passField.getText();
        String newPassword = changePasswordCheck.isSelected()
                ? newPasswordField.getText() : passField.getText();

        // For one vendor id, two fixed password values are substituted before sending. The first
        // mapping runs before the second on purpose. If the order were swapped, the second
        // mapping's output would then be matched and rewritten again by the first.
        if ("c".equals(Common.getVendorId())) {
            // castle -> sphinx
            if (currentPassword.equals("castle")) {
                currentPassword = "sphinx";
            }
            if (newPassword.equals("castle")) {
                newPassword = "sphinx";
            }

            // _castle -> castle
            if (currentPassword.equals("_castle")) {
                currentPassword = "castle";
            }
            if (newPassword.equals("_castle")) {
                newPassword = "castle";
            }
        }

        // Outer list: one entry per controller. Inner list: the request variants for that
        // controller. ADD can put two variants in its single inner list.
        ArrayList<ArrayList<EthSetConf>> setConfs = new ArrayList<>();

        if (this.mode == Mode.ADD) {

            ArrayList<EthSetConf> confSet = new ArrayList<>();

            // ADD always sends an EthSetConfV2. Data ports outside 1–65534 are replaced by 3305:
            // for example 0 or 65535 become 3305, while 3306 is kept.
            EthSetConfV2 setConfV2Request = new EthSetConfV2();
            setConfV2Request.setDhcpEnabled(this.dhcpEnabled.getState() == JTristateCheckBox.State.SELECTED);
            setConfV2Request.setPeerIpOverDhcp(this.peerIpOverDhcp.getState() == JTristateCheckBox.State.SELECTED);
            setConfV2Request.setMac(EthTools.parseMacSafe(this.macField.getText()));
            setConfV2Request.setIp(EthTools.parseIpSafe(this.ipField.getText()));
            setConfV2Request.setNetMask(EthTools.parseIpSafe(this.maskField.getText()));
            setConfV2Request.setGateway(EthTools.parseIpSafe(this.gwField.getText()));
            setConfV2Request.setPeer(peer);
            setConfV2Request.setCurrentPassword(currentPassword);
            setConfV2Request.setNewPassword(newPassword);
            int dataPort = EthTools.parsePort(this.dataPortField.getText());
            if (dataPort < 1 || dataPort > 65534) {
                dataPort = 3305;
            }
            setConfV2Request.setDataPort(dataPort);

            confSet.add(setConfV2Request);

            // The basic variant is added only when DHCP is NOT_SELECTED, since it carries no DHCP
            // flags.
            if (this.dhcpEnabled.getState() == JTristateCheckBox.State.NOT_SELECTED) {
                // second parameter set for controllers that only understand the basic request

                EthSetConf setConfRequest = new EthSetConf();
                setConfRequest.setMac(EthTools.parseMacSafe(this.macField.getText()));
                setConfRequest.setIp(EthTools.parseIpSafe(this.ipField.getText()));
                setConfRequest.setNetMask(EthTools.parseIpSafe(this.maskField.getText()));
                setConfRequest.setGateway(EthTools.parseIpSafe(this.gwField.getText()));
                setConfRequest.setPeer(peer);
                setConfRequest.setCurrentPassword(currentPassword);
                setConfRequest.setNewPassword(newPassword);
                dataPort = EthTools.parsePort(this.dataPortField.getText());
                if (dataPort < 1 || dataPort > 65534) {
                    dataPort = 3305;
                }
                setConfRequest.setDataPort(dataPort);

                confSet.add(setConfRequest);
            }

            setConfs.add(confSet);

        } else if (this.mode == Mode.EDIT_SINGLE) {
            // The request class comes from the reply's branch and version, so each controller
            // receives the request type that getSetConfByBranchId picks for it.
            EthSetConf setConfRequest = getSetConfByBranchId(confData[0]);

            setConfRequest.setDhcpEnabled(dhcpEnabled.getState() == JTristateCheckBox.State.SELECTED);
            setConfRequest.setPeerIpOverDhcp(peerIpOverDhcp.getState() == JTristateCheckBox.State.SELECTED);
            setConfRequest.setSnmpV3(useSnmpV3.getState() == JTristateCheckBox.State.SELECTED);
            setConfRequest.setSnmpUserName(snmpV3LoginField.getText());
            setConfRequest.setSnmpAuthPassword(String.valueOf(snmpV3AuthPassField.getPassword()));
            setConfRequest.setSnmpPrivPassword(String.valueOf(snmpV3CryptPassField.getPassword()));

            setConfRequest.setSnmpV2(useSnmpV2.getState() == JTristateCheckBox.State.SELECTED);
            setConfRequest.setSnmpTrapAddress(EthTools.parseIpSafe(snmpV2IpField.getText()));
            setConfRequest.setMac(EthTools.parseMacSafe(macField.getText()));
            setConfRequest.setIp(EthTools.parseIpSafe(ipField.getText()));
            setConfRequest.setNetMask(EthTools.parseIpSafe(maskField.getText()));
            setConfRequest.setGateway(EthTools.parseIpSafe(gwField.getText()));
            setConfRequest.setPeer(peer == null ? EthTools.parseIpSafe("0.0.0.0") : peer);
            setConfRequest.setCurrentPassword(currentPassword);
            setConfRequest.setNewPassword(newPassword);
            // With DNS support the DNS flag is always set. With DHCP off, the four addresses go
            // out as 16 bytes in the same order getServerIpParamsFromConfReply reads them; with
            // DHCP on, an empty array is sent. FQDN bytes are sent only when peer is null.
            if (controllerSupportDnsOptions()) {
                setConfRequest.setDnsEnabled(true);
                if (!this.dhcpEnabled.isSelected()) {
                    ByteBuffer dnsAddressesBuffer = ByteBuffer.allocate(16);
                    dnsAddressesBuffer.put(EthTools.parseIpSafe(dns1AddressTextField.getText()));
                    dnsAddressesBuffer.put(EthTools.parseIpSafe(dns2AddressTextField.getText()));
                    dnsAddressesBuffer.put(EthTools.parseIpSafe(dns3AddressTextField.getText()));
                    dnsAddressesBuffer.put(EthTools.parseIpSafe(dns4AddressTextField.getText()));
                    setConfRequest.setDnsIpAddressBytes(dnsAddressesBuffer.array());
                } else {
                    setConfRequest.setDnsIpAddressBytes(new byte[0]);
                }
                setConfRequest.setServerFqdnBytes(peer == null ? Common.strToBytes(serverDomainNamePeerIpTextField.getText()) : new byte[0]);
            }

            // Port flags are sent only when every reply supports port configuration; otherwise the
            // request leaves them untouched.
            if (controllerSupportEthPortsOptions()) {
                setConfRequest.setEthPortsConfigurationEnabled(true);
                setConfRequest.setEthPort0Disabled(enableEthPort0.getState() == JTristateCheckBox.State.NOT_SELECTED);
                setConfRequest.setEthPort1Disabled(enableEthPort1.getState() == JTristateCheckBox.State.NOT_SELECTED);
            }
            // Same 1–65534 range check as in ADD, with 3305 as the replacement.
            int dataPort = EthTools.parsePort(this.dataPortField.getText());
            if (dataPort < 1 || dataPort > 65534) {
                dataPort = 3305;
            }

            setConfRequest.setDataPort(dataPort);

            setConfs.add(new ArrayList<EthSetConf>() {
                {
                    add(setConfRequest);
                }
            });
        } else if (this.mode == Mode.EDIT_MULT) {

            // One request per reply. Shared settings come from the form, while MAC, IP and data
            // port come from that reply. The data port is clamped the same way, so a reply value
            // of -1 is sent as 3305.
            for (EthGetConfReply currentConf : confData) {
                EthSetConf setConfRequest = getSetConfByBranchId(currentConf);

                setConfRequest.setDhcpEnabled(dhcpEnabled.getState() == JTristateCheckBox.State.SELECTED);
                setConfRequest.setPeerIpOverDhcp(peerIpOverDhcp.getState() == JTristateCheckBox.State.SELECTED);

                setConfRequest.setSnmpV3(useSnmpV3.getState() == JTristateCheckBox.State.SELECTED);
                setConfRequest.setSnmpUserName(snmpV3LoginField.getText());
                setConfRequest.setSnmpAuthPassword(String.valueOf(snmpV3AuthPassField.getPassword()));
                setConfRequest.setSnmpPrivPassword(String.valueOf(snmpV3CryptPassField.getPassword()));

                setConfRequest.setSnmpV2(useSnmpV2.getState() == JTristateCheckBox.State.SELECTED);
                setConfRequest.setSnmpTrapAddress(EthTools.parseIpSafe(snmpV2IpField.getText()));
                setConfRequest.setMac(currentConf.getMac());
                setConfRequest.setIp(currentConf.getIp());
                setConfRequest.setNetMask(EthTools.parseIpSafe(maskField.getText()));
                setConfRequest.setGateway(EthTools.parseIpSafe(gwField.getText()));
                setConfRequest.setPeer(peer == null ? EthTools.parseIpSafe("0.0.0.0") : peer);
                setConfRequest.setCurrentPassword(currentPassword);
                setConfRequest.setNewPassword(newPassword);
                if (controllerSupportDnsOptions()) {
                    setConfRequest.setDnsEnabled(true);
                    if (!this.dhcpEnabled.isSelected()) {
                        ByteBuffer dnsAddressesBuffer = ByteBuffer.allocate(16);
                        dnsAddressesBuffer.put(EthTools.parseIpSafe(dns1AddressTextField.getText()));
                        dnsAddressesBuffer.put(EthTools.parseIpSafe(dns2AddressTextField.getText()));
                        dnsAddressesBuffer.put(EthTools.parseIpSafe(dns3AddressTextField.getText()));
                        dnsAddressesBuffer.put(EthTools.parseIpSafe(dns4AddressTextField.getText()));
                        setConfRequest.setDnsIpAddressBytes(dnsAddressesBuffer.array());
                    } else {
                        setConfRequest.setDnsIpAddressBytes(new byte[0]);
                    }
                    setConfRequest.setServerFqdnBytes(peer == null ? Common.strToBytes(serverDomainNamePeerIpTextField.getText()) : new byte[0]);
                }

                if (controllerSupportEthPortsOptions()) {
                    setConfRequest.setEthPortsConfigurationEnabled(true);
                    setConfRequest.setEthPort0Disabled(enableEthPort0.getState() == JTristateCheckBox.State.NOT_SELECTED);
                    setConfRequest.setEthPort1Disabled(enableEthPort1.getState() == JTristateCheckBox.State.NOT_SELECTED);
                }

                int dataPort = currentConf.getDataPort();
                if (dataPort < 1 || dataPort > 65534) {
                    dataPort = 3305;
                }
                setConfRequest.setDataPort(dataPort);

                setConfs.add(new ArrayList<EthSetConf>() {
                    {
                        add(setConfRequest);
                    }
                });

            }
        }

        // The progress dialog does the sending. This dialog closes only when it reports success;
        // otherwise it stays open with the user's entries intact.
        EthSetConfProgressDialog d = new EthSetConfProgressDialog(this, owner, setConfs);
        d.start();

        if (d.isOk()) {
            dispose();
        }
    }

    /**
     * Serial-controller branches get EthSetConfV3 when the reply is a V3 reply, and EthSetConfV2
     * otherwise. All other branches get the basic EthSetConf. A null reply throws
     * IllegalArgumentException.
     */
    private EthSetConf getSetConfByBranchId(EthGetConfReply getConfReply) {
        if (getConfReply == null) {
            throw new IllegalArgumentException();
        }

        int branchId = getConfReply.getBranchId();

        if (ControllerInfo.isSerialController(branchId)) {
            if (getConfReply instanceof EthGetConfReplyV3) {
                return new EthSetConfV3();
            }
            return new EthSetConfV2();
        } else {
            return new EthSetConf();
        }
    }

    /**
     * Maps two flags to a checkbox state. As a side effect, it enables the third state on the
     * given box only in the mixed case. allMatch is tested first, so if both flags are true, as
     * with an empty confData, the result is SELECTED.
     */
    private JTristateCheckBox.State getTristate(boolean allMatch, boolean noneMatch, JTristateCheckBox checkBox) {
        JTristateCheckBox.State state;
        if (allMatch) {
            state = JTristateCheckBox.State.SELECTED;
        } else if (noneMatch) {
            state = JTristateCheckBox.State.NOT_SELECTED;
        } else {
            state = JTristateCheckBox.State.DONT_CARE;
            checkBox.setThirdStateEnabled(true);
        }
        return state;
    }

    /**
     * True only when every reply is a V3 reply carrying DNS bytes. A null confData gives false,
     * and an empty array gives true because the loop never runs. The constructor, confDataToPanel,
     * checkParams and onOkClick all use this, so layout, loading and requests agree.
     */
    private boolean controllerSupportDnsOptions() {
        if (this.confData == null) {
            return false;
        }

        for (EthGetConfReply confReply : this.confData) {
            if (!(confReply instanceof EthGetConfReplyV3)) {
                return false;
            }

            if (((EthGetConfReplyV3) confReply).getDnsIpAddressBytes() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as controllerSupportDnsOptions, but requires every V3 reply to report Ethernet
     * port configuration.
     */
    private boolean controllerSupportEthPortsOptions() {
        if (this.confData == null) {
            return false;
        }

        for (EthGetConfReply confReply : this.confData) {
            if (!(confReply instanceof EthGetConfReplyV3)) {
                return false;
            }

            if (!confReply.hasEthPortsConfiguration()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one ServerIpParams per reply, in the same order. The peer IP is always formatted. DNS
     * and FQDN are filled only from V3 replies with DNS bytes: bytes 0–3 give DNS1, 4–7 DNS2, 8–11
     * DNS3 and 12–15 DNS4. A null confData gives an empty list, which confDataToPanel treats as no
     * data.
     */
    private List<ServerIpParams> getServerIpParamsFromConfReply() {
        if (this.confData == null) {
            return Collections.emptyList();
        }

        List<ServerIpParams> result = new ArrayList<>();

        for (EthGetConfReply confReply : confData) {
            String serverIpAddress = EthTools.formatIp(confReply.getPeer());

            String dns1 = null;
            String dns2 = null;
            String dns3 = null;
            String dns4 = null;
            String fqdn = null;
            if (confReply instanceof EthGetConfReplyV3) {
                EthGetConfReplyV3 replyV3 = (EthGetConfReplyV3) confReply;
                byte[] dnsAddressesBytes = replyV3.getDnsIpAddressBytes();

                if (dnsAddressesBytes != null) {
                    dns1 = EthTools.formatIp(Arrays.copyOfRange(dnsAddressesBytes, 0, 4));
                    dns2 = EthTools.formatIp(Arrays.copyOfRange(dnsAddressesBytes, 4, 8));
                    dns3 = EthTools.formatIp(Arrays.copyOfRange(dnsAddressesBytes, 8, 12));
                    dns4 = EthTools.formatIp(Arrays.copyOfRange(dnsAddressesBytes, 12, 16));
                    fqdn = replyV3.getServerDomainName();
                }
            }
            result.add(new ServerIpParams(serverIpAddress, dns1, dns2, dns3, dns4, fqdn));
        }

        return result;
    }

    /**
     * True when every character lies between 32 and 126 inclusive, that is, from space to '~'. An
     * empty string is true. For example, "Pass 1!" passes, a tab (9) fails, and "é" (233) fails.
     */
    private static boolean isAsciiPrintable(String text) {
        for (char c : text.toCharArray()) {
            char asciiMinimumPrintableChar = 32;
            char asciiMaximumPrintableChar = 126;
            if (c < asciiMinimumPrintableChar || c > asciiMaximumPrintableChar) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any insert into or removal from a watched field revalidates the whole form. Attribute-only
     * changes are ignored.
     */
    private final class TextFieldListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {

            updateControlsState();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {

            updateControlsState();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            // nothing
        }

    }

    /**
     * Per-reply peer IP, the four DNS addresses and the FQDN, all as strings. The DNS and FQDN
     * values are null when the reply has no DNS data, and confDataToPanel's nonNull filters skip
     * them.
     */
    private record ServerIpParams(String serverIpAddress, String dns1ServerAddress, String dns2ServerAddress, String dns3ServerAddress,
            String dns4ServerAddress, String serverFQDN) {

    }

    /**
     * Used for both new-password fields. It holds them to printable ASCII through
     * isAsciiPrintable.
     */
    private static class PasswordTextValidator extends AbstractTextFieldValidator {

        @Override
        public boolean validate(String value) {
            return isAsciiPrintable(value);
        }
    }

    /**
     * Checks the raw length, counting leading and trailing spaces. With (0, 15), a password of 15
     * spaces passes, 16 characters fail, and an empty value passes because the minimum is 0.
     */
    private static class EmptyValidatorWithoutTrimming extends EmptyValidator {

        public EmptyValidatorWithoutTrimming(int minLen, int maxLen) {
            super(minLen, maxLen);
        }

        @Override
        public boolean validate(String value) {
            return value.length() >= getMinLen() && value.length() <= getMaxLen();
        }
    }
}
