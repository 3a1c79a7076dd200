/*
 * Provides the palm-template editor panel with two add buttons, one capturing over USB and one
 * over the network. Each button opens a dialog whose result becomes new BiometricTemplate entries
 * in the inherited data list. After an accepted capture the editor notifies its listeners and
 * recomputes which buttons are enabled. A button is enabled only while the editor flag is on and
 * fewer than BIOSMART_MAX_PALM templates exist, and USB capture is offered only on Windows. The
 * network dialog returns JSON bytes, which addTemplates parses and base64-decodes into templates.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.dialog.BiosmartPalmJetEthernetPersonalDialog;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.dialog.BiosmartPalmJetUSBPersonalDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BiosmartPalmJetPersonalEditor extends BiometricPersonalEditor {
    /**
     * Number of stored templates at which both add buttons turn off: with 9 they stay enabled,
     * with 10 they disable.
     */
    private static final int BIOSMART_MAX_PALM = 10;

    private final JButton addTemplateIpButton;
    private final JButton addTemplateUsbButton;
    /**
     * Editor-level flag, kept apart from Component's own enabled state, which setEnabled below
     * leaves untouched.
     */
    private boolean isEnabled;

    public BiosmartPalmJetPersonalEditor() {
        // With a null layout, each button is placed by its absolute bounds: USB spans x 0 to 40
        // and IP spans x 45 to 85.
        setLayout(null);

        FlatSVGIcon usbIcon = Common.createFlatSVGIcon("icon-tab-personal-usb.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(usbIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        addTemplateUsbButton = new JButton("+", usbIcon);
        addTemplateUsbButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateUsb"));
        addTemplateUsbButton.setFocusPainted(false);
        addTemplateUsbButton.setBounds(0, 0, 40, 20);
        addTemplateUsbButton.addActionListener(event -> onAddTemplateUsbButtonClick());

        FlatSVGIcon ipIcon = Common.createFlatSVGIcon("icon-tab-personal-ip.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(ipIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        addTemplateIpButton = new JButton("+", ipIcon);
        addTemplateIpButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateIp"));
        addTemplateIpButton.setFocusPainted(false);
        addTemplateIpButton.setBounds(45, 0, 40, 20);
        addTemplateIpButton.addActionListener(event -> onAddTemplateIpButtonClick());

        add(addTemplateUsbButton);
        add(addTemplateIpButton);
    }

    private void updateControlsState() {
        // On other systems the USB button gets an explanatory tooltip and stays disabled whatever
        // the flag or count.
        if(Common.getOsType() == OsType.WINDOWS){
            addTemplateUsbButton.setEnabled(getData().size() < BIOSMART_MAX_PALM && isEnabled);
        }else{
            addTemplateUsbButton.setToolTipText(Common.getStr("BiosmartPalmJetUSBPersonalDialog.UsbUnsupported"));
            addTemplateUsbButton.setEnabled(false);
        }

        addTemplateIpButton.setEnabled(getData().size() < BIOSMART_MAX_PALM && isEnabled);
    }

    /**
     * A null list means nothing came back, yet listeners are still notified. If any element is
     * null, the whole batch is dropped and the method returns before notifying, because every
     * element is checked before any is added.
     */
    private void onAddTemplateUsbButtonClick() {
        Window owner = SwingUtilities.getWindowAncestor(this);

        List<ByteBuffer> multipleTemplatesBytes = new BiosmartPalmJetUSBPersonalDialog(owner).execute();
        if(multipleTemplatesBytes != null) {
            for(ByteBuffer templateBytes : multipleTemplatesBytes){
                if(templateBytes == null) {
                    return;
                }
            }

            for (ByteBuffer templateBytes : multipleTemplatesBytes) {
                BiometricTemplate template = new BiometricTemplate();
                template.type = getBiometricType();
                template.isNew = true;
                template.data = templateBytes;
                data.add(template);
            }
        }

        notifyNotifierListeners();
        updateControlsState();
    }

    /**
     * Any exception from the dialog is swallowed, leaving null, which addTemplates turns into an
     * empty list, so nothing is added or notified.
     */
    private void onAddTemplateIpButtonClick() {
        ByteBuffer templateBytes = null;
        try {
            templateBytes = new BiosmartPalmJetEthernetPersonalDialog(MainWindow.get()).execute();
        }catch (Exception ignored){
        }

        List<BiometricTemplate> newTemplates = addTemplates(templateBytes);
        if(!newTemplates.isEmpty()){
            data.addAll(newTemplates);
            notifyNotifierListeners();
            updateControlsState();
        }
    }

    /**
     * Only builds the templates; the caller adds them. It expects UTF-8 JSON such as
     * {"templates":[{"data":"<base64>","quality":n}]}. Entries whose data is missing or empty, is
     * invalid base64 (logged), or decodes to nothing are skipped. JSON that cannot be parsed is
     * logged and rethrown unchecked, so it escapes the button handler.
     */
    private @NonNull List<BiometricTemplate> addTemplates(@Nullable ByteBuffer templateBytes) {
        List<BiometricTemplate> newTemplates = new ArrayList<>();

        // array() returns the whole backing array regardless of position and limit, and throws for
        // buffers without an accessible array.
        if (templateBytes == null || templateBytes.array().length == 0) {
            return newTemplates;
        }

        String jsonString = new String(templateBytes.array(), StandardCharsets.UTF_8);

        // A default ObjectMapper rejects properties that are not declared in the records below.
        ObjectMapper mapper = new ObjectMapper();
        try {
            TemplatesResponse templatesResponse = mapper.readValue(jsonString, TemplatesResponse.class);

            if (templatesResponse == null || templatesResponse.templates.isEmpty()) {
                return newTemplates;
            }

            for (Template template : templatesResponse.templates) {
                String dataStr = template.data;
                byte[] templateData = null;

                if (dataStr == null || dataStr.isEmpty()) {
                    continue;
                }

                try {
                    templateData = Base64.getDecoder().decode(dataStr);
                } catch (IllegalArgumentException e) {
                    Common.log("Invalid base64 data for template: " + e.getMessage());
                    continue;
                }

                if (templateData != null && templateData.length > 0) {
                    BiometricTemplate newTemplate = new BiometricTemplate();
                    newTemplate.type = getBiometricType();
                    newTemplate.isNew = true;
                    newTemplate.data = ByteBuffer.wrap(templateData);
                    newTemplates.add(newTemplate);
                }
            }

            return newTemplates;
        } catch (JsonProcessingException e) {
            Common.logException(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void setDataImplementation(List<BiometricTemplate> data) {
        updateControlsState();
    }

    @Override
    public List<BiometricTemplate> getData() {
        return Optional.ofNullable(data).orElseGet(LinkedList::new);
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.BS_PJ.name();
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
        this.isEnabled = isEnabled;
        updateControlsState();
    }

    @Override
    public boolean isActivated() {
        return Globals.get().getInt("READERS_PALMJET_ENABLED") == 1 &&
                ModuleManager.get().getInt(LicenceField.INTEGRATION_BIOSMART_PALMJET_COUNT, LicenceField.INTEGRATION_BIOSMART_PALMJET_EXPTIME) > 0;
    }

    /**
     * Jackson maps "templates" onto this list, and each entry's "data" holds a base64 string
     * parsed alongside "quality".
     */
    private record TemplatesResponse(@JsonProperty("templates") List<Template> templates) {
    }

    private record Template(@JsonProperty("data") String data, @JsonProperty("quality") int quality) {
    }
}
