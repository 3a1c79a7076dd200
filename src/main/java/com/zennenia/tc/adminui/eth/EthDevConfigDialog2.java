/*
 * Swing dialog for adding one Ethernet controller, or for editing the network, peer, password and
 * SNMP settings of one or several controllers at once. The constructor builds the network and SNMP
 * panels and fills the host-interface chooser with local IPv4 addresses. confDataToPanel then
 * copies the supplied EthGetConfReply array into the controls. Edits to the main text fields and
 * changes of the checkboxes and radio buttons all lead to updateControlsState, which recomputes
 * error marks, enables dependent controls and gates the OK button. On OK, checkParams reports all
 * remaining problems at once; if there are none, onOkClick builds EthSetConf requests for the mode
 * and hands them to EthSetConfProgressDialog, closing only when that reports success.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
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
 * The dialog keeps no state beyond its controls and confData; each decision is re-derived from the
 * controls whenever updateControlsState or onOkClick runs.
 */
public class EthDevConfigDialog2 extends TCDialog  {
    /**
     * ADD starts from fixed defaults with an editable MAC. EDIT_SINGLE shows and edits
     * confData[0]. EDIT_MULT shows "..." for the per-device MAC, IP and data port, later writes
     * each device's own values back, and shares only the common fields.
     */
    enum Mode {
       ADD, EDIT_SINGLE, EDIT_MULT
    }

    /**
     * Placeholder put first in serverInterfaceChooser when the host has more than one IPv4
     * address. checkParams detects it by reference comparison with this same constant, so the
     * chooser must hold this exact instance.
     */
    private final static String serverInterfaceNotSelectedStr =  Common.getStr("AdminUI.Eth.Conf.PeerType.SelectInterface");
    private  final EthConfigDialog owner;
    private  final Mode mode;
    /**
     * One reply per controller being edited. The capability and visibility checks tolerate null,
     * and single-device code reads only element 0.
     */
    private  final EthGetConfReply[] confData;
    private  final JTextField macField;
    private  final JTextField serialNumberField;
    /**
     * Tristate, so that a DHCP setting that differs across several controllers can be shown as
     * DONT_CARE; the third state is offered only until the user picks a definite value.
     */
    private  final  JTristateCheckBox dhcpEnabled;
    private  final  IpV4TextField ipField;
    private  final  NumberTextField dataPortField;
    private  final  IpV4TextField maskField;
    private  final  IpV4TextField gwField;
    private  final  JTristateCheckBox peerIpOverDhcp;
    private  final JRadioButton thisHostInterfaceRadioButton;
    private  final FilterableComboBox serverInterfaceChooser;
    private  final JRadioButton remoteHostRadioButton;
    private  final  IpV4TextField peerIpField;
    private  final JRadioButton useDNSRadioButton;
    private  final JLabel dnsAddressLabel;
    private  final  IpV4TextField dnsAddressTextField;
    private  final JLabel serverDomainNameLabel;
    private  final JTextField serverDomainNameTextField;
    private  final JPasswordField passField;
    private  final JCheckBox changePasswordCheck;
    private  final JLabel newPasswordLabel;
    private  final JPasswordField newPasswordField;
    private  final JLabel newPassword2Label;
    private  final JPasswordField newPassword2Field;
    private  final JLabel newPasswordsDontMatchLabel;
    private  final JLabel newPasswordsIncorrectTextLabel;
    /**
     * Length limits of 0..15 applied to the raw text, spaces included; the minimum of 0 means an
     * empty password passes this check.
     */
    private  final EmptyValidatorWithoutTrimming passwordValidator = new EmptyValidatorWithoutTrimming(0, 15);
    private  final EmptyValidatorWithoutTrimming newPasswordValidator = new EmptyValidatorWithoutTrimming(0, 15);
    private  final EmptyValidatorWithoutTrimming newPassword2Validator = new EmptyValidatorWithoutTrimming(0, 15);
    /**
     * Character checks: new passwords may contain only printable ASCII, codes 32 to 126.
     */
    private  final PasswordTextValidator newPasswordTextValidator = new PasswordTextValidator();
    private  final PasswordTextValidator newPassword2TextValidator = new PasswordTextValidator();
    private  final JTristateCheckBox useSnmpV3;
    private  final JTextField snmpV3LoginField;
    private  final JPasswordField snmpV3AuthPassField;
    private  final JPasswordField snmpV3CryptPassField;
    private  final JTextField snmpV3PortField;
    private  final JTristateCheckBox useSnmpV2;
    private  final  IpV4TextField snmpV2IpField;
    private  final JTextField snmpV2PortField;
    private  final JButton okButton;
    private  final  JButton cancelButton;

    public EthDevConfigDialog2(Mode editMode, EthConfigDialog dialogOwner, EthGetConfReply[] configData) {
        super(dialogOwner, Common.getStr("AdminUI.Eth.Conf.Title"));
        mode = editMode;
        owner = dialogOwner;
        confData = configData;
        setLayout(new GridBagLayout());
        // One shared listener re-runs updateControlsState on every insert into or deletion from
        // any field it is attached to.
        var textFieldListener = new TextFieldListener();
        // Enter in any field acts as OK, but only while updateControlsState keeps the OK button
        // enabled, so input that failed those checks cannot be submitted from the keyboard.
        var keyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER && okButton.isEnabled()) {
                    okButton.doClick();
                }
            }
        };
//Network Parameters Panel
        JPanel networkParametersPanel = new JPanel(new GridBagLayout());
        networkParametersPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.Eth.NetworkParameters")));
        {
            JLabel macLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Mac"));
            macField = new TextFieldWithContextMenu();
            // The MAC is typed only when adding; in the edit modes it identifies existing
            // controllers and stays read-only.
            macField.setEditable(mode == Mode.ADD);
            macField.getDocument().addDocumentListener(textFieldListener);
            macField.addKeyListener(keyAdapter);
            // The serial number row appears only in the edit modes, and only when at least one
            // reply carries a non-empty serial. For several controllers it shows "..." instead of
            // a value.
            boolean isShowSerialNumber = (mode == Mode.EDIT_SINGLE || mode == Mode.EDIT_MULT) && confData != null && Arrays.stream(confData).anyMatch(e -> !e.getSerialNumber().isEmpty());
            JLabel serialNumberLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SerialNumber"));
            serialNumberLabel.setVisible(isShowSerialNumber);
            serialNumberField = new TextFieldWithContextMenu();
            serialNumberField.setVisible(isShowSerialNumber);
            serialNumberField.setEditable(false);
            serialNumberField.addKeyListener(keyAdapter);
            String snToShow = "";
            if (isShowSerialNumber) {
                if (confData.length == 1) {
                    snToShow = confData[0].getSerialNumber();
                } else {
                    snToShow = "...";
                }
            }
            serialNumberField.setText(snToShow);
            dhcpEnabled = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.Dhcp"));
            dhcpEnabled.addEntityListener(a -> onDhcpChanged());
            // The DHCP checkbox is shown only when every reply advertises DHCP capability; with
            // confData null it stays hidden.
            dhcpEnabled.setVisible(confData != null && Arrays.stream(confData).allMatch(e -> e.getCapability(EthCapabilities.Capability.DHCP)));
            JLabel ipLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Ip"));
            ipField = new IpV4TextField();
            // IP and data port belong to a single device, so EDIT_MULT leaves them read-only;
            // updateDhcpControls later reapplies the same rule combined with the DHCP state.
            ipField.setEditable(mode == Mode.ADD || mode == Mode.EDIT_SINGLE);
            ipField.getDocument().addDocumentListener(textFieldListener);
            ipField.addKeyListener(keyAdapter);
            JLabel dataPortLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.DataPort"));
            dataPortField = NumberTextField.getPortTextField();
            dataPortField.setEditable(mode == Mode.ADD || mode == Mode.EDIT_SINGLE);
            dataPortField.getDocument().addDocumentListener(textFieldListener);
            dataPortField.addKeyListener(keyAdapter);

            JLabel maskLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Mask"));
            maskField = new IpV4TextField();
            maskField.getDocument().addDocumentListener(textFieldListener);
            maskField.addKeyListener(keyAdapter);
            JLabel gwLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Gw"));
            gwField = new IpV4TextField();
            gwField.getDocument().addDocumentListener(textFieldListener);
            gwField.addKeyListener(keyAdapter);
            // Used by changePasswordCheck, so that toggling it enables or disables the
            // new-password inputs through updateControlsState.
            ActionListener actionChangeListener = e -> updateControlsState();
            peerIpOverDhcp = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.PeerOverDhcp"));
            peerIpOverDhcp.addEntityListener(a -> onPeerIpOverDhcpChanged());
            // Peer-over-DHCP is offered only when every reply advertises that capability.
            peerIpOverDhcp.setVisible(confData != null && Arrays.stream(confData).allMatch(e -> e.getCapability(EthCapabilities.Capability.PEER_IP_OVER_DHCP)));
        //Peer Configuration (радиокнопки)
            JLabel peerTypeLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType"));
            //Интерфейс этого хоста
            thisHostInterfaceRadioButton = new JRadioButton(Common.getStr("AdminUI.Eth.Conf.PeerType.Server"));
            JLabel peerTypeServerLabel2 = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType.Server.2"));
            serverInterfaceChooser = new FilterableComboBox();
            // Remote Host
            remoteHostRadioButton = new JRadioButton(Common.getStr("AdminUI.Eth.Conf.PeerType.Converter"));
            JLabel peerTypeConverterLabel2 = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType.Converter.2"));
            peerIpField = new IpV4TextField();
            peerIpField.getDocument().addDocumentListener(textFieldListener);
            peerIpField.addKeyListener(keyAdapter);
            //DNS server
            useDNSRadioButton = new JRadioButton(Common.getStr("AdminUI.Eth.Conf.PeerType.UseDns"));
            dnsAddressLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType.DnsServer"));
            dnsAddressTextField = new IpV4TextField();
            serverDomainNameLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.PeerType.serverDnsName"));
            serverDomainNameTextField = new JTextField();
            // The three peer-type buttons exclude each other. With none selected,
            // updateControlsState keeps OK disabled unless peer-over-DHCP is SELECTED.
            ButtonGroup peerTypeGroup = new ButtonGroup();
            peerTypeGroup.add(thisHostInterfaceRadioButton);
            peerTypeGroup.add(remoteHostRadioButton);
            peerTypeGroup.add(useDNSRadioButton);
        //Current Password (Текущий пароль до смены)
            JLabel passLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.Password"));
            passField = new JPasswordField();
            passField.getDocument().addDocumentListener(textFieldListener);
            passField.addKeyListener(keyAdapter);
            // Binding a validator to a field lets validate() read the field's current text
            // directly; updateControlsState and checkParams both call them.
            passwordValidator.bindTo(passField);
            changePasswordCheck = new JCheckBox(Common.getStr("AdminUI.Eth.Conf.ChaPassword"));
            changePasswordCheck.addActionListener(actionChangeListener);
        //New Password
            newPasswordLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.New"));
            newPasswordField = new JPasswordField();
            newPasswordField.getDocument().addDocumentListener(textFieldListener);
            newPasswordField.addKeyListener(keyAdapter);
            // Style client property that asks the look-and-feel for a reveal button on the
            // password field.
            newPasswordField.putClientProperty("FlatLaf.style", "showRevealButton:true");
            newPasswordField.setToolTipText(Common.getStr("AdminUI.Eth.Conf.ChaPassword.ToolTip"));
            newPasswordValidator.bindTo(newPasswordField);
            newPasswordTextValidator.bindTo(newPasswordField);
            newPassword2Label = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.New2"));
            newPassword2Field = new JPasswordField();
            newPassword2Field.getDocument().addDocumentListener(textFieldListener);
            newPassword2Field.addKeyListener(keyAdapter);
            newPassword2Field.putClientProperty("FlatLaf.style", "showRevealButton:true");
            newPassword2Field.setToolTipText(Common.getStr("AdminUI.Eth.Conf.ChaPassword.ToolTip"));

            newPassword2Validator.bindTo(newPassword2Field);
            newPassword2TextValidator.bindTo(newPassword2Field);
            // Both error labels share one grid cell. updateControlsState shows at most one of them
            // and hides the character-error label whenever the two entries differ.
            newPasswordsDontMatchLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.DontMatch"));
            newPasswordsDontMatchLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            newPasswordsIncorrectTextLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.ChaPassword.NewPasswordIncorrectText.Label"));
            newPasswordsIncorrectTextLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            networkParametersPanel.add(macLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(macField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 50, 0));
            networkParametersPanel.add(serialNumberLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(serialNumberField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            networkParametersPanel.add(dhcpEnabled, new GridBagConstraints(0, 2, 2, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            networkParametersPanel.add(ipLabel, new GridBagConstraints(0, 3, 0, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(ipField, new GridBagConstraints(1, 3, 0, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            networkParametersPanel.add(dataPortLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(dataPortField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            networkParametersPanel.add(maskLabel, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(maskField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            networkParametersPanel.add(gwLabel, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(gwField, new GridBagConstraints(1, 6, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            networkParametersPanel.add(peerIpOverDhcp, new GridBagConstraints(0, 7, 2, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            networkParametersPanel.add(peerTypeLabel, new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            //Интерфейс этого хоста
            networkParametersPanel.add(thisHostInterfaceRadioButton, new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(peerTypeServerLabel2, new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 25, 0, 5), 0, 0));
            networkParametersPanel.add(serverInterfaceChooser, new GridBagConstraints(1, 10, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0));
            //Remote Host
            networkParametersPanel.add(remoteHostRadioButton, new GridBagConstraints(0, 11, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(peerTypeConverterLabel2, new GridBagConstraints(0, 12, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 25, 0, 5), 0, 0));
            networkParametersPanel.add(peerIpField, new GridBagConstraints(1, 12, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0));
            // The DNS choice is laid out only when every reply is a V3 reply with DNS data.
            // Otherwise its controls are created but never added, so the user cannot click the DNS
            // option.
            if (controllerSupportDnsOptions()) {
                //DNS server
                networkParametersPanel.add(useDNSRadioButton, new GridBagConstraints(0, 13, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
                networkParametersPanel.add(dnsAddressLabel, new GridBagConstraints(0, 14, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 25, 0, 5), 0, 0));
                networkParametersPanel.add(dnsAddressTextField, new GridBagConstraints(1, 14, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
                networkParametersPanel.add(serverDomainNameLabel, new GridBagConstraints(0, 15, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 25, 0, 5), 0, 0));
                networkParametersPanel.add(serverDomainNameTextField, new GridBagConstraints(1, 15, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            }
        //Current Password
            networkParametersPanel.add(passLabel, new GridBagConstraints(0, 16, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(passField, new GridBagConstraints(1, 16, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            networkParametersPanel.add(changePasswordCheck, new GridBagConstraints(0, 17, 2, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        //New Password
            networkParametersPanel.add(newPasswordLabel, new GridBagConstraints(0, 18, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkParametersPanel.add(newPasswordField, new GridBagConstraints(1, 18, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            networkParametersPanel.add(newPassword2Label, new GridBagConstraints(0, 19, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            networkParametersPanel.add(newPassword2Field, new GridBagConstraints(1, 19, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 5), 0, 0));
            //Метки ошибок новых паролей (в одной ячейке)
            networkParametersPanel.add(newPasswordsDontMatchLabel, new GridBagConstraints(0, 20, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
            networkParametersPanel.add(newPasswordsIncorrectTextLabel, new GridBagConstraints(0, 20, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        }
//SNMP Panel
        JPanel snmpPanel = new JPanel(new GridBagLayout());
        snmpPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("AdminUI.Eth.Conf.SnmpSettings")));
        {
            // The controller-kind checks read only the first reply's branch id; for either kind
            // both SNMP checkboxes are disabled regardless of capability.
            boolean isE210Controller = confData != null && ControllerInfo.isE210(confData[0].getBranchId());
            boolean isE310Controller = confData != null && ControllerInfo.isE310(confData[0].getBranchId());
            useSnmpV3 = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.SnmpV3Enable"));
            useSnmpV3.addEntityListener(a -> onSnmpV3Changed());
            // SNMPv3 can be changed only when every reply has the SNMP_V3 capability and neither
            // controller-kind check matched.
            if (confData == null || !Arrays.stream(confData).allMatch(e -> e.getCapability(EthCapabilities.Capability.SNMP_V3)) || isE210Controller || isE310Controller) {
                useSnmpV3.setEnabled(false);
            }
            JLabel snmpV3LoginLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3UserName"));
            JLabel snmpV3AuthPassLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3AuthPass"));
            JLabel snmpV3CryptPassLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3CryptPass"));
            JLabel snmpV3PortLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV3Port"));
            // Restricted fields cap the input length: 31 characters for the user name and 15 for
            // each SNMPv3 password.
            snmpV3LoginField = new RestrictedField(31);
            snmpV3LoginField.addKeyListener(keyAdapter);
            snmpV3AuthPassField = new RestrictedPasswordField(15);
            snmpV3AuthPassField.addKeyListener(keyAdapter);
            snmpV3CryptPassField = new RestrictedPasswordField(15);
            snmpV3CryptPassField.addKeyListener(keyAdapter);
            snmpV3PortField = new TextFieldWithContextMenu();
            // The ports are fixed display values, 161 being the standard SNMP agent port and 162
            // the standard trap port; neither field is read when building requests.
            snmpV3PortField.setText("161");
            snmpV3PortField.setEditable(false);
            snmpV3PortField.addKeyListener(keyAdapter);
            useSnmpV2 = new JTristateCheckBox(Common.getStr("AdminUI.Eth.Conf.SnmpV2Enable"));
            useSnmpV2.addEntityListener(a -> onSnmpV2Changed());
            // The same capability and controller-kind rule as for SNMPv3, applied to SNMP_V2.
            if (confData == null || !Arrays.stream(confData).allMatch(e -> e.getCapability(EthCapabilities.Capability.SNMP_V2)) || isE210Controller || isE310Controller) {
                useSnmpV2.setEnabled(false);
            }
            JLabel snmpV2IpLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV2Ip"));
            JLabel snmpV2PortLabel = new JLabel(Common.getStr("AdminUI.Eth.Conf.SnmpV2Port"));
            snmpV2IpField = new IpV4TextField();
            snmpV2IpField.addKeyListener(keyAdapter);
            snmpV2PortField = new TextFieldWithContextMenu();
            snmpV2PortField.setText("162");
            snmpV2PortField.setEditable(false);
            snmpV2PortField.addKeyListener(keyAdapter);
            snmpPanel.add(useSnmpV3, new GridBagConstraints(0, 0, 2, 1, 2, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV3LoginLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV3LoginField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0));
            snmpPanel.add(snmpV3AuthPassLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV3AuthPassField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0));
            snmpPanel.add(snmpV3CryptPassLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV3CryptPassField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0));
            snmpPanel.add(snmpV3PortLabel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV3PortField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0));
            snmpPanel.add(useSnmpV2, new GridBagConstraints(0, 5, 2, 1, 2, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV2IpLabel, new GridBagConstraints(0, 6, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV2IpField, new GridBagConstraints(1, 6, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0));
            snmpPanel.add(snmpV2PortLabel, new GridBagConstraints(0, 7, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            snmpPanel.add(snmpV2PortField, new GridBagConstraints(1, 7, 1, 1, 1.0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 100, 0));
        }
//Button Panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        {
            okButton = new JButton(Common.getStr("AdminUI.Eth.Conf.Ok"));
            okButton.addActionListener(e -> onOkClick());
            cancelButton = new JButton(Common.getStr("AdminUI.Eth.Conf.Cancel"));
            cancelButton.addActionListener(e -> onCancelClick());
            buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }
//ДиалогПанель
        add(networkParametersPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        add(snmpPanel, new GridBagConstraints(1, 0, 1, 1, 3.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        // The SNMP panel is shown when at least one reply supports SNMP v2 or v3, even if its
        // checkboxes stay disabled because not all replies do.
        snmpPanel.setVisible(confData != null && Arrays.stream(confData).anyMatch(e -> e.getCapability(EthCapabilities.Capability.SNMP_V2) || e.getCapability(EthCapabilities.Capability.SNMP_V3)));
        var buttonPanelConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 25), 0, 0);
        add(buttonPanel, buttonPanelConstraints);
//localhost, радиокнопки (заполнение для хоста)
        //СмотримАдреса
        var hostAddresses = EthTools.getHostAddresses();
        var hostAddressesStr = new Vector<String>();
        for (var hostAddress : hostAddresses) {
            if (hostAddress instanceof Inet4Address hostAddress4) {
                hostAddressesStr.add(hostAddress4.getHostAddress());
            }
        }
        // With two or more addresses the placeholder comes first, so the user must make a choice;
        // with a single address no placeholder is added.
        if (hostAddressesStr.size() > 1) {
            serverInterfaceChooser.addItem(serverInterfaceNotSelectedStr);
        }
        for (var s : hostAddressesStr) {
            serverInterfaceChooser.addItem(s);
        }
        ActionListener radioButtonListener = e -> {
            if (thisHostInterfaceRadioButton.isSelected()) {
                dnsAddressTextField.setText("0.0.0.0");
                serverDomainNameTextField.setText("");
                peerIpField.setText("0.0.0.0");
            }
            else if (remoteHostRadioButton.isSelected()) {
                dnsAddressTextField.setText("0.0.0.0");
                serverDomainNameTextField.setText("");
                ipField.setText("0.0.0.0");
            }
            else if (useDNSRadioButton.isSelected()) {
                peerIpField.setText("0.0.0.0");
                ipField.setText("0.0.0.0");
            }
            updateControlsState();
        };
        thisHostInterfaceRadioButton.addActionListener(radioButtonListener);
        remoteHostRadioButton.addActionListener(radioButtonListener);
        useDNSRadioButton.addActionListener(radioButtonListener);
//okonchatelnoe otobrazhenie
        confDataToPanel();
        // An explicit final pass makes enablement and the OK state reflect the loaded values,
        // including controls whose setters fire no document events.
        updateControlsState();
        center();
    }
    /**
     * Lets the caller prefill the current password, which confDataToPanel leaves empty in the edit
     * modes; the characters are copied into a new String, and the caller's array is not kept.
     */
    public void setCurrentPassword(char[] password) {
        passField.setText(new String(password));
    }
    /**
     * Once the user moves the box to a definite state, the third state is switched off, so further
     * clicks only toggle between selected and not selected.
     */
    private void onSnmpV3Changed() {
        if (!useSnmpV3.isThirdState()) {
            useSnmpV3.setThirdStateEnabled(false);
        }
        updateControlsState();
    }

    /**
     * The same one-way exit from the third state, for the SNMPv2 box.
     */
    private void onSnmpV2Changed() {
        if (!useSnmpV2.isThirdState()) {
            useSnmpV2.setThirdStateEnabled(false);
        }
        updateControlsState();
    }
    /**
     * The same one-way exit from the third state, for the peer-over-DHCP box.
     */
    private void onPeerIpOverDhcpChanged() {
        if (!peerIpOverDhcp.isThirdState()) {
            peerIpOverDhcp.setThirdStateEnabled(false);
        }
        updateControlsState();
    }
    /**
     * Each peer input is usable only when peer-over-DHCP is not selected and its own radio button
     * is chosen. The radio buttons themselves are disabled while the peer address comes from DHCP.
     */
    private void updatePeerDhcpControls() {
        thisHostInterfaceRadioButton.setEnabled(!peerIpOverDhcp.isSelected());
        serverInterfaceChooser.setEnabled(!peerIpOverDhcp.isSelected() && thisHostInterfaceRadioButton.isSelected());
        remoteHostRadioButton.setEnabled(!peerIpOverDhcp.isSelected());
        peerIpField.setEditable(!peerIpOverDhcp.isSelected() && remoteHostRadioButton.isSelected());
        useDNSRadioButton.setEnabled(!peerIpOverDhcp.isSelected());
        dnsAddressTextField.setEnabled(!peerIpOverDhcp.isSelected() && useDNSRadioButton.isSelected());
        serverDomainNameTextField.setEnabled(!peerIpOverDhcp.isSelected() && useDNSRadioButton.isSelected());
    }
    /**
     * Starts from the mode rule: IP and data port are editable only in ADD or EDIT_SINGLE, while
     * mask and gateway are always editable. All four are then locked when DHCP is selected.
     * Peer-over-DHCP is enabled only when DHCP is selected, and updatePeerDhcpControls runs
     * afterwards because its result depends on that box.
     */
    private void updateDhcpControls() {
        boolean ipEditable = mode == Mode.ADD || mode == Mode.EDIT_SINGLE;
        boolean maskEditable = true;
        boolean gwEditable = true;
        boolean dataportEditable = mode == Mode.ADD || mode == Mode.EDIT_SINGLE;
        if (dhcpEnabled.isSelected()) {
            ipEditable = false;
            maskEditable = false;
            gwEditable = false;
            dataportEditable = false;
        }
        ipField.setEditable(ipEditable);
        maskField.setEditable(maskEditable);
        gwField.setEditable(gwEditable);
        dataPortField.setEditable(dataportEditable);
        peerIpOverDhcp.setEnabled(dhcpEnabled.isSelected());
        updatePeerDhcpControls();
    }
    /**
     * Whenever DHCP moves to a definite state, peer-over-DHCP is also unchecked, so the user has
     * to choose it again after each DHCP change.
     */
    private void onDhcpChanged() {
        if (!dhcpEnabled.isThirdState()) {
            dhcpEnabled.setThirdStateEnabled(false);
            peerIpOverDhcp.setSelected(false);
        }
        updateControlsState();
    }
    /**
     * Shows the dialog; all setup is done in the constructor, so no other call is needed first.
     */
    public void execute() {
        setVisible(true);
    }
/**
 * Recomputes validity from scratch on each call: allOk starts true and each check is ANDed in, so
 * any single failure disables OK. Field outlines and error labels are updated along the way. Then
 * dependent enablement is refreshed and the dialog is re-packed, because labels that appear or
 * disappear change its preferred size.
 */
private void updateControlsState() {
        boolean allOk = true;
        // EDIT_MULT skips the MAC check because the field shows "..." and each device keeps its
        // own MAC; in the other modes the text must parse as a MAC.
        boolean thisOk = mode == Mode.EDIT_MULT || EthTools.parseMac(macField.getText()) != null;
        macField.putClientProperty("JComponent.outline", thisOk ? null : "error");
        allOk &= thisOk;
        allOk &= passwordValidator.validate();
        // The data port is checked whenever DHCP is not fully SELECTED, so a DONT_CARE state still
        // checks it.
        if (dhcpEnabled.getState() != JTristateCheckBox.State.SELECTED) {
            // порт данных 3303 не допускается
            if (thisOk && EthTools.parsePort(dataPortField.getText()) == 3303) thisOk = false;
            dataPortField.putClientProperty("JComponent.outline", thisOk ? null : "error");
            allOk &= thisOk;
        }
        if (peerIpOverDhcp.getState() != JTristateCheckBox.State.SELECTED) {
            // A peer type must be chosen unless the peer address comes from DHCP on all devices.
            thisOk = thisHostInterfaceRadioButton.isSelected() || remoteHostRadioButton.isSelected() || useDNSRadioButton.isSelected();
            allOk &= thisOk;
        }
        if (changePasswordCheck.isSelected()) {
            newPasswordLabel.setEnabled(true);
            newPasswordField.setEnabled(true);
            newPassword2Label.setEnabled(true);
            newPassword2Field.setEnabled(true);
            // The match is checked first, and the character check runs only when both entries
            // match, so the two error labels are never visible together.
            thisOk = newPasswordField.getText().equals(newPassword2Field.getText());
            newPasswordsDontMatchLabel.setVisible(!thisOk);
            allOk &= thisOk;
            // The length limits apply whether or not the two entries match.
            allOk &= newPasswordValidator.validate() && newPassword2Validator.validate();
              if (thisOk) {
               thisOk = newPasswordTextValidator.validate() && newPassword2TextValidator.validate();
               newPasswordsIncorrectTextLabel.setVisible(!thisOk);
               allOk &= thisOk;
            }
         else newPasswordsIncorrectTextLabel.setVisible(false);
            }
        else {
            // With password change off, the new-password inputs are disabled and both error labels
            // are hidden. onOkClick then ignores these fields and sends the current password as
            // the new one.
            newPasswordLabel.setEnabled(false);
            newPasswordField.setEnabled(false);
            newPassword2Label.setEnabled(false);
            newPassword2Field.setEnabled(false);
            newPasswordsDontMatchLabel.setVisible(false);
            newPasswordsIncorrectTextLabel.setVisible(false);
        }
        // Dependent enablement runs after the checks, so it reflects the latest checkbox and radio
        // states.
        updateDhcpControls();
        updateSnmpControls();
        okButton.setEnabled(allOk);
        pack();
    }
    /**
     * SNMP inputs can be used only while their checkbox reports selected; the fixed port fields
     * are left alone.
     */
    private void updateSnmpControls() {
        boolean snmpV3IsEnabled = useSnmpV3.isSelected();
        snmpV3LoginField.setEditable(snmpV3IsEnabled);
        snmpV3AuthPassField.setEnabled(snmpV3IsEnabled);
        snmpV3CryptPassField.setEnabled(snmpV3IsEnabled);
        boolean snmpV2IsEnabled = useSnmpV2.isSelected();
        snmpV2IpField.setEditable(snmpV2IsEnabled);
    }
    /**
     * Copies confData into the controls. The per-device values (MAC, IP, data port) come from
     * defaults in ADD, from confData[0] in EDIT_SINGLE, and show as "..." in EDIT_MULT. The shared
     * values are shown only when all devices agree.
     */
    private void confDataToPanel() {
//MAC
        if (mode == Mode.ADD) {
            // The ADD defaults are all-zero values that the user must replace; checkParams rejects
            // an unset MAC, IP or mask.
            macField.setText("00:00:00:00:00:00");
        } else if (mode == Mode.EDIT_SINGLE) {
            macField.setText(EthTools.formatMac(confData[0].getMac()));
        } else if (mode == Mode.EDIT_MULT) {
            macField.setText("...");
        }
        //ip
        if (mode == Mode.ADD) {
            ipField.setText("0.0.0.0");
        } else if (mode == Mode.EDIT_SINGLE) {
            ipField.setText(EthTools.formatIp(confData[0].getIp()));
        } else if (mode == Mode.EDIT_MULT) {
            ipField.setText("...");
        }
        //dataport
        if (mode == Mode.ADD) {
            // 3305 is the default data port, and onOkClick uses it as the fallback too.
            dataPortField.setText("3305");
        } else if (mode == Mode.EDIT_SINGLE) {
            int dataPort = confData[0].getDataPort();
            // A data port of -1 in the reply is shown as the default 3305 in a read-only field.
            if (dataPort == -1) {
                dataPortField.setText("3305");
                dataPortField.setEditable(false);
            } else {
                dataPortField.setText(Integer.toString(dataPort));
            }
        } else if (mode == Mode.EDIT_MULT) {
            dataPortField.setText("...");
        }
        //mask
        if (mode == Mode.ADD) maskField.setText("0.0.0.0");
         else {
            String value = null;
            boolean first = true;
            boolean match = true;
            for (EthGetConfReply x : confData) {
                String newValue = EthTools.formatIp(x.getNetMask());
                if (first) {
                    value = newValue;
                    first = false;
                } else if (!value.equals(newValue)) match = false;
            }
            if (match) maskField.setText(value);
             else maskField.setText("0.0.0.0");
        }
        //gw
        if (mode == Mode.ADD)  gwField.setText("0.0.0.0");
         else {
            // The same agreement rule as for the mask, applied to the gateway.
            String value = null;
            boolean first = true;
            boolean match = true;
            for (EthGetConfReply x : confData) {
                String newValue = EthTools.formatIp(x.getGateway());
                if (first) {
                    value = newValue;
                    first = false;
                } else if (!value.equals(newValue)) match = false;
            }
            if (match) gwField.setText(value);
            else gwField.setText("0.0.0.0");
        }
        // ADD leaves no peer type selected, so the user must choose one before OK is enabled.
        if (mode == Mode.ADD) {
            thisHostInterfaceRadioButton.setSelected(false);
            remoteHostRadioButton.setSelected(false);
            peerIpField.setText("0.0.0.0");
        }
        else {
            // Peer settings are collected per reply as ServerIpParams and then reduced to one
            // choice: a common DNS server comes first, then a common peer address, and otherwise
            // no peer type is selected.
            List<ServerIpParams> params = getServerIpParamsFromConfReply();
            if (params.isEmpty()) {
                thisHostInterfaceRadioButton.setSelected(false);
                remoteHostRadioButton.setSelected(false);
                useDNSRadioButton.setSelected(false);
                peerIpField.setText("0.0.0.0");
                dnsAddressTextField.setText("0.0.0.0");
            }
            else {
                // distinct, then filter(nonNull), then limit(2): a count of exactly 1 means all
                // non-null values agree. For example, peers A and A give 1, while A and B give 2.
                // Nulls are dropped and do not break agreement.
                boolean allServerIpMatch = params.stream().map(ServerIpParams::serverIpAddress).distinct().filter(Objects::nonNull).limit(2).count() == 1;
                String firstDnsServerIp = params.stream().findFirst().get().dnsServerAddress();
                // A shared DNS server counts only when the first entry's value is not 0.0.0.0. A
                // first entry with no DNS data (null) also passes that part of the test.
                boolean dnsServerIpMatch = params.stream().map(ServerIpParams::dnsServerAddress).distinct().filter(Objects::nonNull).limit(2).count() == 1 && !"0.0.0.0".equals(firstDnsServerIp);
                boolean serverFqdnMatch = params.stream().map(ServerIpParams::serverFQDN).distinct().filter(Objects::nonNull).limit(2).count() == 1;
                if (dnsServerIpMatch) {
                    String serverFqdn = params.stream().findFirst().get().serverFQDN();
                    String dnsIp = params.stream().findFirst().get().dnsServerAddress();
                    // A common DNS server selects the DNS option; the domain name is filled in
                    // only when all devices share it, and is otherwise cleared.
                    useDNSRadioButton.setSelected(true);
                    dnsAddressTextField.setText(dnsIp);
                    if (serverFqdnMatch) {
                        serverDomainNameTextField.setText(serverFqdn);
                    }
                    else {
                        serverDomainNameTextField.setText("");
                    }
                }
                else {
                    if (allServerIpMatch) {
                        // The common peer address is looked up among this host's interfaces. The
                        // loop does not stop early, so the last matching index is kept.
                        String serverIp = params.stream().findFirst().get().serverIpAddress(); //peer
                        int iConnectToServerIface = -1;
                        for (int i = 0; i < serverInterfaceChooser.getItemCount(); ++i) {
                            if (serverIp.equals(serverInterfaceChooser.getItemAt(i).toString())) {
                                iConnectToServerIface = i;
                            }
                        }
                        // No local interface matches, so the address is treated as a remote host
                        // and shown in the peer field.
                        if (iConnectToServerIface == -1) {
                            remoteHostRadioButton.setSelected(true);
                            peerIpField.setText(serverIp);
                        }
                        else {
                            thisHostInterfaceRadioButton.setSelected(true);
                            serverInterfaceChooser.setSelectedIndex(iConnectToServerIface);
                            peerIpField.setText("0.0.0.0");
                        }
                    }
                    else {
                        // The devices disagree on the peer, so no peer type is preselected, and OK
                        // stays disabled until the user picks one.
                        thisHostInterfaceRadioButton.setSelected(false);
                        remoteHostRadioButton.setSelected(false);
                        useDNSRadioButton.setSelected(false);
                        peerIpField.setText("0.0.0.0");
                        dnsAddressTextField.setText("0.0.0.0");
                    }
                }
            }
        }
        if (mode == Mode.ADD) {
            // ADD starts with a fixed default password; the edit modes start empty and rely on
            // setCurrentPassword or user input.
            passField.setText("sphinx");
        } else {
            passField.setText("");
        }
        // The password change always starts switched off, with empty new-password fields.
        changePasswordCheck.setSelected(false);
        newPasswordField.setText("");
        newPassword2Field.setText("");



        // Third states are switched off first and re-enabled only for a box whose devices
        // disagree.
        dhcpEnabled.setThirdStateEnabled(false);
        peerIpOverDhcp.setThirdStateEnabled(false);
        if (mode == Mode.ADD) {
            dhcpEnabled.setSelected(false);
            peerIpOverDhcp.setSelected(false);
        }
        else {
            JTristateCheckBox.State dhcpState;
            // All devices on gives SELECTED, none gives NOT_SELECTED, and a mix gives DONT_CARE.
            // For example, DHCP on, off, on across three devices shows DONT_CARE.
            if (Arrays.stream(confData).allMatch(EthGetConfReply::isDhcpEnabled)) {
                dhcpState = JTristateCheckBox.State.SELECTED;
            }
            else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isDhcpEnabled)) {
                dhcpState = JTristateCheckBox.State.NOT_SELECTED;
            }
            else {
                dhcpState = JTristateCheckBox.State.DONT_CARE;
                dhcpEnabled.setThirdStateEnabled(true);
            }
            dhcpEnabled.setState(dhcpState);
            JTristateCheckBox.State peerIpOverDhcpState;
            if (Arrays.stream(confData).allMatch(EthGetConfReply::isPeerIpOverDhcp)) {
                peerIpOverDhcpState = JTristateCheckBox.State.SELECTED;
            }
            else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isPeerIpOverDhcp)) {
                peerIpOverDhcpState = JTristateCheckBox.State.NOT_SELECTED;
            }
            else {
                peerIpOverDhcpState = JTristateCheckBox.State.DONT_CARE;
                peerIpOverDhcp.setThirdStateEnabled(true);
            }
            peerIpOverDhcp.setState(peerIpOverDhcpState);
        }
        //SNMP управление
        useSnmpV3.setThirdStateEnabled(false);
        useSnmpV2.setThirdStateEnabled(false);
        // SNMP uses the same all/none/mix rule. Credentials and the trap address are loaded only
        // in EDIT_SINGLE, because several devices cannot share one shown value.
        if (mode != Mode.ADD && confData != null) {
            if(Arrays.stream(confData).allMatch(EthGetConfReply::isSnmpV3Enabled)) {
                useSnmpV3.setState(JTristateCheckBox.State.SELECTED);
                if (mode == Mode.EDIT_SINGLE) {
                    snmpV3LoginField.setText(confData[0].getSnmpUserName());
                    snmpV3AuthPassField.setText(confData[0].getSnmpAuthPassword());
                    snmpV3CryptPassField.setText(confData[0].getSnmpPrivPassword());
                }
            }
            else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isSnmpV3Enabled)) {
                useSnmpV3.setState(JTristateCheckBox.State.NOT_SELECTED);
                if (mode == Mode.EDIT_SINGLE) {
                    snmpV3LoginField.setText("");
                    snmpV3AuthPassField.setText("");
                    snmpV3CryptPassField.setText("");
                }
            }
            else {
                useSnmpV3.setThirdStateEnabled(true);
                useSnmpV3.setState(JTristateCheckBox.State.DONT_CARE);

            }
        // Still inside the edit-mode branch, so confData is non-null here.
        if(Arrays.stream(confData).allMatch(EthGetConfReply::isSnmpV2Enabled)) {
            useSnmpV2.setState(JTristateCheckBox.State.SELECTED);
            if (mode == Mode.EDIT_SINGLE) {
                snmpV2IpField.setText(confData[0].getSnmpTrapAddress());
            }
        }
        else if (Arrays.stream(confData).noneMatch(EthGetConfReply::isSnmpV2Enabled)) {
            useSnmpV2.setState(JTristateCheckBox.State.NOT_SELECTED);
            if (mode == Mode.EDIT_SINGLE) {
                snmpV2IpField.setText("0.0.0.0");
            }
        }
        else {
            useSnmpV2.setThirdStateEnabled(true);
            useSnmpV2.setState(JTristateCheckBox.State.DONT_CARE);
        }

        }
        else {
            // In ADD, or without replies, both SNMP boxes are cleared and disabled; the ADD
            // requests built in onOkClick carry no SNMP settings.
            useSnmpV3.setSelected(false);
            useSnmpV3.setEnabled(false);
            useSnmpV2.setSelected(false);
            useSnmpV2.setEnabled(false);
        }
    }

    /**
     * Closes the dialog without sending anything.
     */
    void onCancelClick() {
        dispose();
    }

    /**
     * Collects all error messages, each followed by a blank line, shows them together in one info
     * box, and returns true only when there are none. Unlike updateControlsState, which only gates
     * OK, it also checks cross-field rules such as network and gateway consistency.
     */
    private boolean checkParams() {
        StringBuilder errors = new StringBuilder();
        // EDIT_MULT has no single IP to check, so ipBytes stays null and every check that uses it
        // is skipped in that mode.
        byte[] ipBytes = mode == Mode.EDIT_MULT ? null : EthTools.parseIp(ipField.getText());
        byte[] ipMaskBytes = EthTools.parseIp(maskField.getText());
        byte[] ipGwBytes = EthTools.parseIp(gwField.getText());
        byte[] ipSnmpV2 = EthTools.parseIp(snmpV2IpField.getText());
        byte[] ipPeerBytes = null;
        boolean isGwNeeded = false;
        if (mode != Mode.EDIT_MULT && !EthTools.isMacSet(EthTools.parseMac(macField.getText()))) {
            errors
                    .append(Common.getStr("AdminUI.Eth.Conf.MacNotEntered"))
                    .append("\n\n");
        }
        // An IP is required only for a single device without DHCP. The mask is required whenever
        // DHCP is not selected, including in EDIT_MULT.
        boolean needIp = mode == Mode.EDIT_MULT ? false : !dhcpEnabled.isSelected();
        if (needIp) {
            if (!EthTools.isIpSet(ipBytes)) {
                errors
                        .append(Common.getStr("AdminUI.Eth.Conf.IpNotEntered"))
                        .append("\n\n");
            }
        }
        boolean needMask = !dhcpEnabled.isSelected();
        if (needMask) {
            if (!EthTools.isIpSet(ipMaskBytes)) {
                errors
                        .append(Common.getStr("AdminUI.Eth.Conf.MaskNotEntered"))
                        .append("\n\n");
            }
        }

        boolean needPeer = !peerIpOverDhcp.isSelected();
        if (needPeer) {
            // Reference comparison with the placeholder constant, which is the exact object added
            // to the chooser.
            if (thisHostInterfaceRadioButton.isSelected() && serverInterfaceChooser.getSelectedItem() == serverInterfaceNotSelectedStr) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.ServerInterfaceNotSelected")).append("\n\n");
            }
        }

        // Peer bytes are computed only for a real interface or a typed remote address. The DNS
        // option leaves ipPeerBytes null, so no gateway check follows.
        if (thisHostInterfaceRadioButton.isSelected()) {
            if (serverInterfaceChooser.getSelectedItem() != serverInterfaceNotSelectedStr) {
                ipPeerBytes = EthTools.parseIp(serverInterfaceChooser.getSelectedItem().toString());
            }
        } else if (remoteHostRadioButton.isSelected()) {
            ipPeerBytes = EthTools.parseIp(peerIpField.getText());
        }

        if (needIp && needPeer && ipPeerBytes != null && !EthTools.isSameNet(ipBytes, ipPeerBytes, ipMaskBytes)) {
            isGwNeeded = true;
            if (!EthTools.isIpSet(ipGwBytes)) {
                errors
                        .append(Common.getStr("AdminUI.Eth.Conf.GateNotEntered"))
                        .append("\n\n");
            }
        }
        // A required gateway must lie in the controller's own network.
        if (isGwNeeded && !EthTools.isSameNet(ipBytes, ipGwBytes, ipMaskBytes)) {
            errors
                    .append(Common.getStr("AdminUI.Eth.Conf.ControllerAndGwInDifferentNw"))
                    .append("\n\n");
        }

        // A required gateway must also differ from the controller's own IP.
        if (isGwNeeded && EthTools.compareIp(ipBytes, ipGwBytes)) {
            errors
                    .append(Common.getStr("AdminUI.Eth.Conf.ControllerAndGwHaveSameIP"))
                    .append("\n\n");
        }
        //Минимальная длина нового пароля
        if (Common.isMinPassLenIs6() && changePasswordCheck.isSelected() && newPasswordField.getText().length() < 6) {
            errors
                    .append(Common.getStr("AdminUI.Eth.Conf.BadPassLa"))
                    .append("\n\n");
        }
        //Длина текущего и новых паролей
        if (!(passwordValidator.validate() && (!changePasswordCheck.isSelected() || (newPasswordValidator.validate() && newPassword2Validator.validate())))) {
            errors
                    .append(Common.getStr("AdminUI.Eth.Conf.MaxPasswordLength"))
                    .append("\n\n");
        }
        //SNMP v3

        if (useSnmpV3.isSelected()) {
            if (snmpV3LoginField.getText().isEmpty()) {
                errors
                        .append(Common.getStr("AdminUI.Eth.Conf.SnmpV3UserNameError"))
                        .append("\n\n");
            }
            if (snmpV3AuthPassField.getPassword().length == 0) {
                errors
                        .append(Common.getStr("AdminUI.Eth.Conf.SnmpV3AuthPassError"))
                        .append("\n\n");
            }
            if (snmpV3CryptPassField.getPassword().length == 0) {
                errors
                        .append(Common.getStr("AdminUI.Eth.Conf.SnmpV3CryptPassError"))
                        .append("\n\n");
            }
        }
    //SNMP v2

        if (useSnmpV2.isSelected()) {
            // With SNMPv2 selected, the trap address must be set.
            if (!EthTools.isIpSet(ipSnmpV2)) {
                errors.append(Common.getStr("AdminUI.Eth.Conf.SnmpV2IpError")).append("\n\n");
            }
        }
        if (errors.toString().length() != 0) {
            Common.info(this, errors.toString());
        }
        return errors.toString().length() == 0;
    }


    /**
     * Validates, works out the peer address and the passwords, and builds a list of request groups
     * for EthSetConfProgressDialog. It closes the dialog only when that dialog reports success;
     * otherwise the dialog stays open with the user's input intact.
     */
    void onOkClick() {
        if(!checkParams()) {
            return;
        }

        byte[] peer = EthTools.parseIpSafe("0.0.0.0");
        if (thisHostInterfaceRadioButton.isSelected()) {
            peer = EthTools.parseIpSafe(serverInterfaceChooser.getSelectedItem().toString());
        } else if (remoteHostRadioButton.isSelected()) {
            peer = EthTools.parseIpSafe(peerIpField.getText());
        }
        String currentPassword = passField.getText();
        // Without a password change, the current password is sent as the new one, so the device
        // keeps it.
        String newPassword = changePasswordCheck.isSelected() ? newPasswordField.getText() : passField.getText();
        // Подмена паролей для вендора "c"
        if ("c".equals(Common.getVendorId())) {
            if ("castle".equals(currentPassword)) {
                currentPassword = "sphinx";
            }
            if ("castle".equals(newPassword)) {
                newPassword = "sphinx";
            }
            if ("_castle".equals(currentPassword)) {
                currentPassword = "castle";
            }
            if ("_castle".equals(newPassword)) {
                newPassword = "castle";
            }
        }
        // The outer list holds one inner list per device: ADD and EDIT_SINGLE each build one inner
        // list, and EDIT_MULT builds one per reply.
        ArrayList<ArrayList<EthSetConf>> setConfs = new ArrayList<>();
        if (mode == Mode.ADD) {
            ArrayList<EthSetConf> confSet = new ArrayList<>();
            //Конфигурация версии 2
            var setConfV2Request = new EthSetConfV2();
            setConfV2Request.setDhcpEnabled(dhcpEnabled.getState() == JTristateCheckBox.State.SELECTED);
            setConfV2Request.setPeerIpOverDhcp(peerIpOverDhcp.getState() == JTristateCheckBox.State.SELECTED);
            setConfV2Request.setMac(EthTools.parseMacSafe(macField.getText()));
            setConfV2Request.setIp(EthTools.parseIpSafe(ipField.getText()));
            setConfV2Request.setNetMask(EthTools.parseIpSafe(maskField.getText()));
            setConfV2Request.setGateway(EthTools.parseIpSafe(gwField.getText()));
            setConfV2Request.setPeer(peer);
            setConfV2Request.setCurrentPassword(currentPassword);
            setConfV2Request.setNewPassword(newPassword);
                int dataPort = EthTools.parsePort(dataPortField.getText());
                // Ports outside 1..65534 fall back to 3305; for example, a parsed 0 or 65535
                // becomes 3305, while 3306 is kept.
                if (dataPort < 1 || dataPort > 65534) dataPort = 3305;
            setConfV2Request.setDataPort(dataPort);
            confSet.add(setConfV2Request);
            //Конфигурация версии 1
            if (dhcpEnabled.getState() == JTristateCheckBox.State.NOT_SELECTED){
                EthSetConf setConfRequest = new EthSetConf();
                setConfRequest.setMac(EthTools.parseMacSafe(macField.getText()));
                setConfRequest.setIp(EthTools.parseIpSafe(ipField.getText()));
                setConfRequest.setNetMask(EthTools.parseIpSafe(maskField.getText()));
                setConfRequest.setGateway(EthTools.parseIpSafe(gwField.getText()));
                setConfRequest.setPeer(peer);
                setConfRequest.setCurrentPassword(currentPassword);
                setConfRequest.setNewPassword(newPassword);
                dataPort = EthTools.parsePort(dataPortField.getText());
                if (dataPort < 1 || dataPort > 65534) dataPort = 3305;
                setConfRequest.setDataPort(dataPort);
                confSet.add(setConfRequest);
            }
            setConfs.add(confSet);
        }
        else if (mode == Mode.EDIT_SINGLE) {
            // getSetConfByBranchId chooses the request class from the reply's branch id and reply
            // version; the request is then filled from all controls, SNMP included.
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
            setConfRequest.setPeer(peer);
            setConfRequest.setCurrentPassword(currentPassword);
            setConfRequest.setNewPassword(newPassword);
            // DNS fields are sent only when every reply supports them. DNS is then always flagged
            // as enabled, with the address and domain name taken as typed.
            if (controllerSupportDnsOptions()) {
                setConfRequest.setDnsEnabled(true);
                setConfRequest.setDnsIpAddressBytes(EthTools.parseIpSafe(dnsAddressTextField.getText()));
                setConfRequest.setServerFqdnBytes(Common.strToBytes(serverDomainNameTextField.getText()));
            }
            int dataPort = EthTools.parsePort(dataPortField.getText());
            if (dataPort < 1 || dataPort > 65534) dataPort = 3305;
            setConfRequest.setDataPort(dataPort);
            // Wraps the single request in its own inner list.
            setConfs.add(new ArrayList<>() {{
                add(setConfRequest);
            }});

        }
        else if (mode == Mode.EDIT_MULT) {
            // Each device keeps its own MAC and IP from its reply, while mask, gateway, peer,
            // passwords, SNMP and DNS come from the shared controls.
            for (EthGetConfReply currentConf : confData) {
                EthSetConf setConfRequest = getSetConfByBranchId(currentConf);
                // Only a fully SELECTED box counts as on, so a DONT_CARE state is sent as off to
                // every device.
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
                setConfRequest.setPeer(peer);
                setConfRequest.setCurrentPassword(currentPassword);
                setConfRequest.setNewPassword(newPassword);
                if (controllerSupportDnsOptions()) {
                    setConfRequest.setDnsEnabled(true);
                    setConfRequest.setDnsIpAddressBytes(EthTools.parseIpSafe(dnsAddressTextField.getText()));
                    setConfRequest.setServerFqdnBytes(Common.strToBytes(serverDomainNameTextField.getText()));
                }
                // The reply's stored port goes through the same range check as a typed port, so a
                // stored -1 becomes 3305.
                int dataPort = currentConf.getDataPort();
                if (dataPort < 1 || dataPort > 65534) dataPort = 3305;
                setConfRequest.setDataPort(dataPort);
                setConfs.add(new ArrayList<>() {{
                    add(setConfRequest);
                }});

            }

     }
        // start() runs the sending, and isOk is read afterwards to decide whether to close this
        // dialog.
        EthSetConfProgressDialog d;
        d = new EthSetConfProgressDialog(this, owner, setConfs);
        d.start();
        if (d.isOk()) {
            dispose();
        }

    }



    /**
     * Serial controllers get the V3 request when their reply is V3 and the V2 request otherwise;
     * every other branch id gets the base request. A null reply throws IllegalArgumentException.
     */
    private EthSetConf getSetConfByBranchId(EthGetConfReply getConfReply) {
        if (getConfReply == null) throw new IllegalArgumentException();
        int branchId = getConfReply.getBranchId();
        if (ControllerInfo.isSerialController(branchId)) {
            if (getConfReply instanceof EthGetConfReplyV3) {
                return new EthSetConfV3();
            }
            else {
                return new EthSetConfV2();
            }
        }
        else {
            return new EthSetConf();
        }

    }

    /**
     * True only when every reply is a V3 reply carrying DNS address bytes. Null confData gives
     * false, while an empty array gives true because the loop never runs.
     */
    private boolean controllerSupportDnsOptions() {
        if (confData == null) return false;
        for (EthGetConfReply confReply : confData) {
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
     * Builds one ServerIpParams per reply. DNS and domain name stay null unless the reply is V3
     * and has DNS bytes. Null confData yields an empty list.
     */
    private List<ServerIpParams> getServerIpParamsFromConfReply() {
        if (confData == null) return Collections.emptyList();
        var result = new ArrayList<ServerIpParams>();
        for (var confReply : confData) {
            String serverIpAddress = EthTools.formatIp(confReply.getPeer());
            String dns = null;
            String fqdn = null;
            if (confReply instanceof EthGetConfReplyV3 replyV3) {
                var dnsIpBytes = replyV3.getDnsIpAddressBytes();
                if (dnsIpBytes != null) {
                    dns = EthTools.formatIp(dnsIpBytes);
                    fqdn = replyV3.getServerDomainName();
                }
            }
            result.add(new ServerIpParams(serverIpAddress, dns, fqdn));
        }
        return result;
    }

    /**
     * Peer-related settings of one device, compared across devices by confDataToPanel.
     */
    private record ServerIpParams(String serverIpAddress, String dnsServerAddress, String serverFQDN) {
    }

    /**
     * Attached to the text fields whose content takes part in the validity checks.
     */
    private  final class TextFieldListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            updateControlsState();
        }

        public void removeUpdate(DocumentEvent e) {
            updateControlsState();
        }

        /**
         * Attribute-only changes leave the text unchanged, so no revalidation is needed.
         */
        public void changedUpdate(DocumentEvent e) {
        }
    }
    /**
     * Accepts only codes 32 (space) through 126. For example, a string containing a tab (9) or an
     * accented letter fails, and an empty string passes.
     */
    private static boolean isAsciiPrintable(String str) {
        for (char c : str.toCharArray()) {
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }

    /**
     * Character check for the new-password fields; length is checked separately by
     * EmptyValidatorWithoutTrimming.
     */
    private static class PasswordTextValidator extends AbstractTextFieldValidator {

        @Override
        public boolean validate(String value) {
            return isAsciiPrintable(value);
        }
    }


    /**
     * Length check that counts leading and trailing spaces, since they are part of a password.
     */
    private static class EmptyValidatorWithoutTrimming extends EmptyValidator {

        public EmptyValidatorWithoutTrimming(int minLen, int maxLen) {
            super(minLen, maxLen);
        }
    //Проверка длины без обрезки пробелов
        @Override
        public boolean validate(String value) {
            // With limits 0..15, a 16-character value fails and a value of three spaces passes.
            return value.length() >= getMinLen() && value.length() <= getMaxLen();
        }
    }

}
