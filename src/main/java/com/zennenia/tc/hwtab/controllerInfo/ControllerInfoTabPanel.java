/*
 * Read-only Swing form that shows one controller's details as label and text-field pairs in a
 * two-column MigLayout grid, with label text taken from localized strings through Common.getStr.
 * The package-level setChooserController fills each field from a Controller record plus a
 * ControllerDetails object, and setEmptyValue blanks them all again.
 */
package com.zennenia.tc.hwtab.controllerInfo;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.unit1.fw.ControllerDetails;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ControllerInfoTabPanel extends JPanel {
  private JLabel devModelLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.DevModel"));
  private JTextField devModelField = new JTextField();
  private JLabel boardModelLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.BoardModel"));
  private JTextField boardModelField = new JTextField();
  private JLabel fwVerLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.FwVer"));
  private JTextField fwVerField = new JTextField();
  private JLabel hostLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.Host"));
  private JTextField hostField = new JTextField();
  private JLabel userClassLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.UserClass"));
  private JTextField userClassField = new JTextField();
  private JLabel vendorClassLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.VendorClass"));
  private JTextField vendorClassField = new JTextField();
  private JLabel macAddrLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.MacAddr"));
  private JTextField macAddrField = new JTextField();
  private JLabel netMaskLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.NetMask"));
  private JTextField netMaskField = new JTextField();
  private JLabel gatewayLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.Gateway"));
  private JTextField gatewayField = new JTextField();
  private JLabel ipAddrLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.IpAddr"));
  private JTextField ipAddrField = new JTextField();
  private JLabel udpPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.ControllerInfo.UdpPort"));
  private JTextField udpPortField = new JTextField();

  public ControllerInfoTabPanel() {
    // "wrap 2" starts a new row after every two components, so each label lands in the first
    // column and its field in the second; the column constraints give the field column three times
    // the label column's share of spare width.
    setLayout(new MigLayout("wrap 2", "[grow 1][grow 3]"));
    add(devModelLabel);
    // Fields are display-only: text can still be selected and copied, but not typed over.
    devModelField.setEditable(false);
    // "growx" stretches the field across its column; a JTextField built with no column count
    // otherwise keeps a very narrow preferred width.
    add(devModelField, "growx");
    add(boardModelLabel);
    boardModelField.setEditable(false);
    add(boardModelField, "growx");
    add(fwVerLabel);
    fwVerField.setEditable(false);
    add(fwVerField, "growx");
    add(hostLabel);
    hostField.setEditable(false);
    add(hostField, "growx");
    add(userClassLabel);
    userClassField.setEditable(false);
    add(userClassField, "growx");
    add(vendorClassLabel);
    vendorClassField.setEditable(false);
    add(vendorClassField, "growx");
    add(macAddrLabel);
    macAddrField.setEditable(false);
    add(macAddrField, "growx");
    add(netMaskLabel);
    netMaskField.setEditable(false);
    add(netMaskField, "growx");
    add(gatewayLabel);
    gatewayField.setEditable(false);
    add(gatewayField, "growx");
    add(ipAddrLabel);
    ipAddrField.setEditable(false);
    add(ipAddrField, "growx");
    add(udpPortLabel);
    udpPortField.setEditable(false);
    add(udpPortField, "growx");
  }

  /**
   * Most values come straight from the Controller record; only the device model, hardware version
   * and board model come from controllerDetails, which the presenter looks up from the record's
   * branch id.
   */
  void setChooserController(Controller controller, ControllerDetails controllerDetails) {
    // Joins model and hardware version with a single space, so model X with version 2 shows as "X
    // 2".
    devModelField.setText(controllerDetails.devModel() + " " + controllerDetails.hwVer());
    // boardModel is converted with toString(), so it must be non-null here, while the string
    // fields below are passed through as returned.
    boardModelField.setText(controllerDetails.boardModel().toString());
    fwVerField.setText(controller.fwVer());
    hostField.setText(controller.host());
    userClassField.setText(controller.userClass());
    vendorClassField.setText(controller.vendorClass());
    macAddrField.setText(controller.macAddr());
    netMaskField.setText(controller.netMask());
    gatewayField.setText(controller.gateway());
    ipAddrField.setText(controller.ipAddr());
    // udpPort is an int, so it is turned into its decimal text, e.g. 1234 becomes "1234".
    udpPortField.setText(String.valueOf(controller.udpPort()));
  }

  /**
   * Blanks every field, including those filled from controllerDetails; the presenter calls this
   * when the selection is empty.
   */
  void setEmptyValue() {
    devModelField.setText("");
    boardModelField.setText("");
    fwVerField.setText("");
    hostField.setText("");
    userClassField.setText("");
    vendorClassField.setText("");
    macAddrField.setText("");
    netMaskField.setText("");
    gatewayField.setText("");
    ipAddrField.setText("");
    udpPortField.setText("");
  }
}
