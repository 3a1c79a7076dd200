/*
 * A personal-tab editor that adds fingerprint templates from a Suprema Ethernet reader. Its single
 * "+" button opens SupremaFPEthernetPersonalDialog. A non-empty template from the dialog is
 * appended to the inherited data list as a new BiometricTemplate of type "Readers_Suprema", and
 * listeners are notified. The button is enabled only while the editor is enabled and fewer than
 * SUPREMA_MAX_FINGERS_COUNT templates exist.
 */
package com.zennenia.tc.Integration.Suprema.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Suprema.personal.dialog.SupremaFPEthernetPersonalDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.event.ActionEvent;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;

public class SupremaFPPersonalEditor extends BiometricPersonalEditor {
    private static final int SUPREMA_MAX_FINGERS_COUNT = 10;

    private boolean isEnabled;
    private final JButton addTemplateIpButton;

    public SupremaFPPersonalEditor() {
        setLayout(null);
        FlatSVGIcon ipIcon = Common.createFlatSVGIcon("icon-tab-personal-ip.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(ipIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        addTemplateIpButton = new JButton("+", ipIcon);
        addTemplateIpButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateIp"));
        addTemplateIpButton.setFocusPainted(false);
        addTemplateIpButton.setBounds(0, 0, 50, 20);
        addTemplateIpButton.addActionListener((ActionEvent event) -> onAddTemplateIpButtonClick());
        add(addTemplateIpButton);
    }

    private void updateControlsState() {
        // With the editor enabled, 9 templates leave the button enabled. Adding the tenth disables
        // it, because 10 < 10 is false.
        addTemplateIpButton.setEnabled(isEnabled && (getTemplatesCount() < SUPREMA_MAX_FINGERS_COUNT));
    }

    private void onAddTemplateIpButtonClick() {
        ByteBuffer template = null;
        // Any exception from opening or running the dialog is treated the same as the user getting
        // no template.
        try {
            template = new SupremaFPEthernetPersonalDialog(MainWindow.get()).execute();
        } catch (Exception e) {
            template = null;
        }

        // A null or zero-length template leaves data unchanged and skips the notification.
        if (template == null || template.array() == null || template.array().length == 0) {
            return;
        }

        BiometricTemplate biometricTemplate = new BiometricTemplate();
        biometricTemplate.type = getBiometricType();
        biometricTemplate.isNew = true;
        biometricTemplate.data = template;
        data.add(biometricTemplate);
        notifyNotifierListeners();

        updateControlsState();
    }

    @Override
    protected void setDataImplementation(List<BiometricTemplate> data) {
        // The list argument is not read here; this only re-evaluates the button against the
        // current count.
        updateControlsState();
    }

    @Override
    public List<BiometricTemplate> getData() {
        // A null data field yields a fresh empty list, so getTemplatesCount returns 0 instead of
        // throwing.
        return Optional.ofNullable(data).orElseGet(LinkedList::new);
    }

    @Override
    public String getBiometricType() {
        return "Readers_Suprema";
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
}
