/*
 * Lets an operator add Anviz fingerprint templates captured over USB to a person's biometric data.
 * A click opens the USB dialog and wraps the returned bytes in a new template tagged with the
 * Anviz type. The template is appended to the shared data list and listeners are notified. The add
 * button is enabled only while the editor is enabled and fewer than ten templates are held, so
 * adding, loading and enabling each end by refreshing it.
 */
package com.zennenia.tc.Integration.Anviz.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Anviz.personal.dialog.AnvizUSBPersonalDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;

public class AnvizPersonalEditor extends BiometricPersonalEditor {
    private static final int ANVIZ_MAX_FINGER = 10;

    private final JButton addTemplateUsbButton;
    private boolean isEnabled;

    public AnvizPersonalEditor() {
        setLayout(null);

        var usbIcon = Common.createFlatSVGIcon("icon-tab-personal-usb.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(usbIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        addTemplateUsbButton = new JButton("+", usbIcon);
        addTemplateUsbButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateUsb"));
        addTemplateUsbButton.setFocusPainted(false);
        addTemplateUsbButton.setBounds(0, 0, 40, 20);
        addTemplateUsbButton.addActionListener(e -> onAddTemplateUsbButtonClick());
        add(addTemplateUsbButton);
    }

    private void updateControlsState() {
        // For example, with nine templates and the editor enabled the button stays on; after the
        // tenth is added, 10 < 10 fails and it turns off.
        addTemplateUsbButton.setEnabled(getData().size() < ANVIZ_MAX_FINGER && isEnabled);
    }

    private void onAddTemplateUsbButtonClick() {
        var templateBytes = new AnvizUSBPersonalDialog(MainWindow.get()).execute();
        // A null result means the dialog produced no template, so nothing is added or announced.
        if(templateBytes == null) return;

        BiometricTemplate template = new BiometricTemplate();
        template.type = getBiometricType();
        template.isNew = true;
        template.data = templateBytes;
        data.add(template);
        notifyNotifierListeners();
        // Refreshed after the add so that reaching the limit disables the button at once.
        updateControlsState();
    }

    @Override
    protected void setDataImplementation(List<BiometricTemplate> data) {
        updateControlsState();
    }

    @Override
    public List<BiometricTemplate> getData() {
        // When no list is held, a fresh empty list is returned and not stored, so callers see a
        // count of zero.
        return Optional.ofNullable(data).orElseGet(LinkedList::new);
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.ANVIZ.name();
    }

    @Override
    public boolean isActivated() {
        // Both the licence module and the global ANVIZ_ENABLED setting are required, and the
        // setting must equal exactly 1.
        return ModuleManager.get().getBool(LicenceField.MODULE_ANVIZ) &&
                Globals.get().getInt("ANVIZ_ENABLED") == 1;
    }

    @Override
    public int getServerAsyncCode() {
        return 283;
    }

    @Override
    public void removeData() {
        data.clear();
    }

    @Override
    public int getTemplatesCount() {
        return getData().size();
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Only the flag is stored here; the button state is derived from it together with the
        // template count.
        this.isEnabled = isEnabled;
        updateControlsState();
    }
}
