/*
 * Shows a single "+" button with a USB icon that adds one VZOR biometric template to the person's
 * template list, which is held in the inherited data field. A click first checks the server
 * connection, then opens VzorPersonalDialog. If the dialog ends with TEMPLATE_OK and a non-null
 * buffer, the click appends a new template, notifies listeners and re-evaluates the button. The
 * button's enabled state is recomputed by updateControlsState after a successful add, in
 * setDataImplementation and in setEnabled, and it needs both the external enabled flag and fewer
 * than VZOR_MAX_TEMPLATES templates.
 */
package com.zennenia.tc.Integration.Vzor.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Vzor.personal.dialog.VzorPersonalDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;

/**
 * Интефейс редактирования личных данных для биометрии ВЗОР.
 *
 */
public class VzorPersonalEditor extends BiometricPersonalEditor
{
    /**
     * Максимальное количество шаблонов vzor в БД.
     */
    private static final int VZOR_MAX_TEMPLATES = 1;
    /**
     * Кнопка добавления шаблона с usb устройства.
     */
    private final JButton addTemplateUsbButton;
    /**
     * Флаг доступности интерфейса.
     */
    private boolean isEnabled;

    /**
     * Конструктор.
     *
     */
    public VzorPersonalEditor()
    {
        super();

        // With a null layout nothing sizes children automatically, so the setBounds call below is
        // what gives the button its 40 by 20 size at the top-left corner.
        setLayout(null);

        FlatSVGIcon usbIcon = Common.createFlatSVGIcon("icon-tab-personal-usb.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(usbIcon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        addTemplateUsbButton = new JButton("+", usbIcon);
        addTemplateUsbButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplateUsb"));
        addTemplateUsbButton.setFocusPainted(false);
        addTemplateUsbButton.setBounds(0, 0, 40, 20);
        addTemplateUsbButton.addActionListener(__ -> VzorPersonalEditor.this.onAddTemplateUsbButtonClick());
        add(addTemplateUsbButton);
    }

    /**
     * Обновить состояние контрола.
     */
    private void updateControlsState()
    {
        // Example: with VZOR_MAX_TEMPLATES of 1, one stored template gives 1 < 1, which is false,
        // so the button is disabled even when isEnabled is true; with zero templates it follows
        // isEnabled.
        addTemplateUsbButton.setEnabled(getTemplatesCount() < VZOR_MAX_TEMPLATES && isEnabled);
    }

    /**
     * Обработчик нажатия на кнопку "добавить шаблон с usb устройства".
     */
    private void onAddTemplateUsbButtonClick()
    {
        if (Server.get().showErrorIfNotConnected())
        {
            return;
        }
        VzorPersonalDialog biometricsVzorDialog = new VzorPersonalDialog(MainWindow.get());

        biometricsVzorDialog.setVisible(true);
        // Any status other than TEMPLATE_OK leaves the data and the listeners untouched.
        if (biometricsVzorDialog.getStatus() != VzorPersonalDialog.STATUS.TEMPLATE_OK)
        {
            return;
        }
        ByteBuffer templateBytes = biometricsVzorDialog.getTemplate();
        if (templateBytes == null)
        {
            return;
        }
        BiometricTemplate template = new BiometricTemplate();

        template.type = getBiometricType();
        template.isNew = true;
        template.data = templateBytes;
        // The template goes into the inherited list in place, so getTemplatesCount sees it at once
        // and updateControlsState below can disable the button.
        data.add(template);

        notifyNotifierListeners();
        updateControlsState();
    }

    @Override
    protected void setDataImplementation(List<BiometricTemplate> data)
    {
        updateControlsState();
    }

    @Override
    public List<BiometricTemplate> getData()
    {
        // A null list yields a new empty list that is not stored, so the count is 0 and anything
        // added to the returned list is not kept.
        return Optional.ofNullable(data).orElseGet(LinkedList::new);
    }

    @Override
    public String getBiometricType()
    {
        return BiometricsType.VZOR.name();
    }

    @Override
    public int getServerAsyncCode()
    {
        return 318;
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
        this.isEnabled = isEnabled;
        updateControlsState();
    }
}
