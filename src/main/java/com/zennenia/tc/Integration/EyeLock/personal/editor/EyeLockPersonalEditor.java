/*
 * Holds one person's EyeLock iris template for a personal editor panel and converts it to and from
 * the stored biometric record. The template has four 1280-byte parts, iris1, mask1, iris2 and
 * mask2. getData() packs them back to back into one 5120-byte buffer, and setDataImplementation()
 * splits that buffer again. The add button opens EyeLockEthernetPersonalDialog, and a returned
 * template replaces the current one and notifies listeners. The button is enabled only while the
 * editor is enabled and all four parts are empty.
 */
package com.zennenia.tc.Integration.EyeLock.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.Integration.EyeLock.personal.dialog.EyeLockEthernetPersonalDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

public class EyeLockPersonalEditor extends BiometricPersonalEditor {
    /**
     * Byte length of each of the four template parts, so a stored record holds 4 × 1280 = 5120
     * bytes.
     */
    public static final int EYELOCK_TEMPLATE_SIZE = 1280;
    private final JButton addTemplateIpButton;
    /**
     * Last value passed to setEnabled(), which updateControlsState() combines with the template
     * state.
     */
    private boolean isEnabled;

    /**
     * Starts as the free template from EyeLockEnroll and is replaced by a new one in removeData().
     */
    private EyeLockEnroll.EyeLockTemplate eyeLockTemplate = EyeLockEnroll.createFreeEyeLockTemplate();

    public EyeLockPersonalEditor() {
        setLayout(null);

        final FlatSVGIcon ipIcon = Common.createFlatSVGIcon("icon-tab-personal-ip.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(ipIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        addTemplateIpButton = new JButton("+", ipIcon);
        addTemplateIpButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateIp"));
        addTemplateIpButton.setFocusPainted(false);
        addTemplateIpButton.addActionListener(event -> onAddTemplateIpButtonClick());
        addTemplateIpButton.setBounds(0, 0, 40, 20);
        add(addTemplateIpButton);
    }

    private void onAddTemplateIpButtonClick() {
        final EyeLockEnroll.EyeLockTemplate eyeLockTemplate = new EyeLockEthernetPersonalDialog(MainWindow.get()).execute();
        // Null means the dialog closed without an enrolled template, so the current one is kept.
        if (eyeLockTemplate == null) {
            return;
        }

        this.eyeLockTemplate = eyeLockTemplate;
        notifyNotifierListeners();

        updateControlsState();
    }

    private void updateControlsState() {
        // Once any part is set, the button is disabled, so a second template cannot be added on
        // top.
        addTemplateIpButton.setEnabled(eyeLockTemplate.iris1 == null && eyeLockTemplate.mask1 == null &&
                eyeLockTemplate.iris2 == null && eyeLockTemplate.mask2 == null &&
                isEnabled);
    }

    @Override
    protected void setDataImplementation(List<BiometricTemplate> data) {
        // An empty list leaves the current template as it is.
        if (data.isEmpty()) {
            return;
        }

        BiometricTemplate template = data.get(0);
        byte[] iris1 = new byte[EYELOCK_TEMPLATE_SIZE];
        byte[] mask1 = new byte[EYELOCK_TEMPLATE_SIZE];
        byte[] iris2 = new byte[EYELOCK_TEMPLATE_SIZE];
        byte[] mask2 = new byte[EYELOCK_TEMPLATE_SIZE];
        // Reads the buffer's backing array as iris1 from offset 0, mask1 from 1280, iris2 from
        // 2560 and mask2 from 3840, and an array shorter than 5120 bytes makes arraycopy throw.
        byte[] wholeTemplate = template.data.array();
        System.arraycopy(wholeTemplate, 0, iris1, 0, EYELOCK_TEMPLATE_SIZE);
        System.arraycopy(wholeTemplate, EYELOCK_TEMPLATE_SIZE, mask1, 0, EYELOCK_TEMPLATE_SIZE);
        System.arraycopy(wholeTemplate, EYELOCK_TEMPLATE_SIZE * 2, iris2, 0, EYELOCK_TEMPLATE_SIZE);
        System.arraycopy(wholeTemplate, EYELOCK_TEMPLATE_SIZE * 3, mask2, 0, EYELOCK_TEMPLATE_SIZE);

        // Loaded data counts as unmodified and error-free.
        eyeLockTemplate.setModified(false);
        eyeLockTemplate.error = 0;
        eyeLockTemplate.iris1 = iris1;
        eyeLockTemplate.mask1 = mask1;
        eyeLockTemplate.iris2 = iris2;
        eyeLockTemplate.mask2 = mask2;
    }

    @Override
    public List<BiometricTemplate> getData() throws IncompleteEntityException {
        // A template without iris1 counts as no data, and only iris1 is tested here.
        if (eyeLockTemplate.iris1 == null) {
            return Collections.emptyList();
        }

        // Packs the parts in the same order setDataImplementation() reads them, so a round trip
        // restores each part at its offset.
        byte[] wholeTemplate = new byte[EYELOCK_TEMPLATE_SIZE * 4];
        System.arraycopy(eyeLockTemplate.iris1, 0, wholeTemplate, 0, EYELOCK_TEMPLATE_SIZE);
        System.arraycopy(eyeLockTemplate.mask1, 0, wholeTemplate, EYELOCK_TEMPLATE_SIZE, EYELOCK_TEMPLATE_SIZE);
        System.arraycopy(eyeLockTemplate.iris2, 0, wholeTemplate, EYELOCK_TEMPLATE_SIZE * 2, EYELOCK_TEMPLATE_SIZE);
        System.arraycopy(eyeLockTemplate.mask2, 0, wholeTemplate, EYELOCK_TEMPLATE_SIZE * 3, EYELOCK_TEMPLATE_SIZE);
        eyeLockTemplate.setModified(false);

        BiometricTemplate template = new BiometricTemplate();
        template.type = getBiometricType();
        // Each record built here is marked new and typed as EL.
        template.isNew = true;
        template.data = ByteBuffer.wrap(wholeTemplate);
        return Collections.singletonList(template);
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.EL.name();
    }

    @Override
    public boolean isAccepted() {
        // Limits this editor to Windows clients.
        return Common.getOsType() == OsType.WINDOWS;
    }

    @Override
    public int getServerAsyncCode() {
        return 243;
    }

    @Override
    public void removeData() {
        eyeLockTemplate = EyeLockEnroll.createFreeEyeLockTemplate();
    }

    @Override
    public int getTemplatesCount() {
        // Reports two templates only when all four parts are present, and zero otherwise.
        if (eyeLockTemplate.iris1 != null && eyeLockTemplate.mask1 != null && eyeLockTemplate.iris2 != null && eyeLockTemplate.mask2 != null) {
            return 2;
        }
        return 0;
    }

    @Override
    public void setModified(boolean isModified) {
        eyeLockTemplate.setModified(isModified);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        updateControlsState();
    }
}
