/*
 * Edits a person's palm-vein templates through two add buttons, one capturing through the USB
 * dialog and one through a network dialog. A USB capture yields four templates, which are appended
 * together; a network capture yields one after its 4-byte prefix is removed. After each attempt
 * listeners are notified and the buttons refreshed, and both buttons are enabled only while the
 * editor is enabled and fewer than ten templates are stored.
 */
package com.zennenia.tc.Integration.Biosmart.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Biosmart.personal.dialog.BiosmartPVEthernetPersonalDialog;
import com.zennenia.tc.Integration.Biosmart.personal.dialog.BiosmartPVUSBPersonalDialog;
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

public class BiosmartPVPersonalEditor extends BiometricPersonalEditor
{
  /**
   * Buttons are disabled once the stored count reaches ten; a USB capture adds four templates at a
   * time.
   */
  private static final int BIOSMART_MAX_PALM = 10;

  private final JButton addTemplateUsbButton;
  private final JButton addTemplateIpButton;

  private boolean isEnabled;

  public BiosmartPVPersonalEditor()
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
    addTemplateUsbButton.setEnabled(getData().size() < BIOSMART_MAX_PALM && isEnabled);
    addTemplateIpButton.setEnabled(getData().size() < BIOSMART_MAX_PALM && isEnabled);
  }

  private void onAddTemplateUsbButtonClick()
  {
    List<ByteBuffer> multipleTemplatesBytes = new BiosmartPVUSBPersonalDialog(MainWindow.get()).execute();

    // A null list comes from a cancelled or incomplete enrollment and adds nothing.
    if (multipleTemplatesBytes != null)
    {
      // Checks every entry before adding any, so either the whole batch is added or none of it;
      // this early return also skips the notification below.
      for (ByteBuffer templateBytes : multipleTemplatesBytes)
      {
        if (templateBytes == null)
        {
          return;
        }
      }

      for (ByteBuffer templateBytes : multipleTemplatesBytes)
      {
        BiometricTemplate template = new BiometricTemplate();
        template.type = getBiometricType();
        template.isNew = true;
        template.data = templateBytes;
        this.data.add(template);
      }
    }

    // Runs even when the dialog returned null and nothing was added.
    notifyNotifierListeners();
    updateControlsState();
  }

  private void onAddTemplateIpButtonClick()
  {
    ByteBuffer templateBytes = new BiosmartPVEthernetPersonalDialog(MainWindow.get()).execute();

    // Accepts payloads from 4 to 65535 bytes; others are dropped silently.
    if (templateBytes == null || templateBytes.array().length < 4 || templateBytes.array().length > 65535)
    {
      return;
    }

    // Skip the first 4 bytes of the received data
    byte[] bTemplate = new byte[templateBytes.array().length - 4];
    System.arraycopy(templateBytes.array(), 4, bTemplate, 0, bTemplate.length);

    BiometricTemplate template = new BiometricTemplate();
    template.type = getBiometricType();
    template.isNew = true;
    template.data = ByteBuffer.wrap(bTemplate);
    this.data.add(template);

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
    return BiometricsType.BS_PV.name();
  }

  @Override
  public boolean isActivated()
  {
    return ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART) &&
      Globals.get().getInt("BS_PV_ENABLED") == 1;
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
