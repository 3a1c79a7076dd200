/*
 * Edits a person's fingerprint templates through two add buttons, one capturing through a USB
 * dialog and one through a network dialog. Each successful capture appends a new template to the
 * inherited data list, notifies listeners and refreshes the buttons. Both buttons are enabled only
 * while the editor is enabled and fewer than ten templates are stored.
 */
package com.zennenia.tc.Integration.Biosmart.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Biosmart.personal.dialog.BiosmartFPEthernetPersonalDialog;
import com.zennenia.tc.Integration.Biosmart.personal.dialog.BiosmartFPUSBPersonalDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;

public class BiosmartFPPersonalEditor extends BiometricPersonalEditor
{
  /**
   * Template limit; at ten stored templates both add buttons are disabled.
   */
  private static final int BIOSMART_MAX_FINGER = 10;

  private final JButton addTemplateUsbButton;
  private final JButton addTemplateIpButton;

  private boolean isEnabled;

  public BiosmartFPPersonalEditor()
  {
    setLayout(null);

    FlatSVGIcon usbIcon = Common.createFlatSVGIcon("icon-tab-personal-usb.svg",
      Common.IconType.ORIGINAL);
    Common.setCustomColorFilterForFlatSVGIcon(usbIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
    addTemplateUsbButton = new JButton("+", usbIcon);
    addTemplateUsbButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateUsb"));
    addTemplateUsbButton.setFocusPainted(false);
    addTemplateUsbButton.setBounds(0, 0, 40, 20);
    addTemplateUsbButton.addActionListener(event -> onAddTemplateUsbButtonClick());

    FlatSVGIcon ipIcon = Common.createFlatSVGIcon("icon-tab-personal-ip.svg",
      Common.IconType.ORIGINAL);
    Common.setCustomColorFilterForFlatSVGIcon(ipIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
    addTemplateIpButton = new JButton("+", ipIcon);
    addTemplateIpButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateIp"));
    addTemplateIpButton.setFocusPainted(false);
    addTemplateIpButton.setBounds(45, 0, 40, 20);
    addTemplateIpButton.addActionListener(event -> onAddTemplateIpButtonClick());

    add(addTemplateUsbButton);
    add(addTemplateIpButton);
  }

  private void updateControlsState()
  {
    // Uses getData(), so a null list counts as zero templates.
    addTemplateUsbButton.setEnabled(getData().size() < BIOSMART_MAX_FINGER && isEnabled);
    addTemplateIpButton.setEnabled(getData().size() < BIOSMART_MAX_FINGER && isEnabled);
  }

  private void onAddTemplateUsbButtonClick()
  {
    ByteBuffer templateBytes = new BiosmartFPUSBPersonalDialog(MainWindow.get()).execute();

    // A null result means no capture; nothing is added and no listener is notified.
    if (templateBytes == null)
    {
      return;
    }

    BiometricTemplate template = new BiometricTemplate();
    template.type = getBiometricType();
    template.isNew = true;
    template.data = templateBytes;
    data.add(template);

    notifyNotifierListeners();
    updateControlsState();
  }

  private void onAddTemplateIpButtonClick()
  {
    ByteBuffer templateBytes = new BiosmartFPEthernetPersonalDialog(MainWindow.get()).execute();

    // Only a payload of exactly 386 bytes is accepted; any other length is dropped silently.
    if (templateBytes == null || templateBytes.array().length != 386)
    {
      return;
    }

    // Transform 386 bytes (2 bytes header + 384 bytes data) into 384 bytes
    byte[] bTemplate = new byte[384];
    // Copies bytes 2 to 385, dropping the 2-byte header, so the stored template is 384 bytes.
    System.arraycopy(templateBytes.array(), 2, bTemplate, 0, 384);

    BiometricTemplate template = new BiometricTemplate();
    template.type = getBiometricType();
    template.isNew = true;
    template.data = ByteBuffer.wrap(bTemplate);
    data.add(template);

    notifyNotifierListeners();
    updateControlsState();
  }

  @Override
  protected void setDataImplementation(List<BiometricTemplate> data)
  {
    // Only refreshes the buttons for the new data; the list itself is not touched here.
    updateControlsState();
  }

  @Override
  public List<BiometricTemplate> getData()
  {
    // When data is null, returns a new empty list that is not stored in the field.
    return Optional.ofNullable(data).orElseGet(LinkedList::new);
  }

  @Override
  public String getBiometricType()
  {
    return BiometricsType.BS_FP.name();
  }

  @Override
  public boolean isActivated()
  {
    return ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART) &&
      Globals.get().getInt("BS_FP_ENABLED") == 1;
  }

  @Override
  public int getServerAsyncCode()
  {
    return 186;
  }

  @Override
  public void removeData()
  {
    data.clear();
  }

  @Override
  public int getTemplatesCount()
  {
    return getData().size();
  }

  @Override
  public void setEnabled(boolean isEnabled)
  {
    // The flag gates the add buttons together with the template limit.
    this.isEnabled = isEnabled;
    updateControlsState();
  }
}
