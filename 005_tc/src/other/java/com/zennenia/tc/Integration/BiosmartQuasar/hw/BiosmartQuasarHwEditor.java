/*
 * Edits the connection and device settings of a BioSmart Quasar biometric reader as a Swing form,
 * and converts them to and from a BiometricHwDataHolder of string parameters (IP, PORT, PARAM1 to
 * PARAM4). Three combo boxes form a chain: the selected terminal model decides which firmware
 * versions are offered, and the selected firmware version decides which algorithm types are
 * offered. Each list is rebuilt whenever the one above it changes. Edits in the fields call
 * notifyNotifierListeners through listeners. The terminal model is never read back from stored
 * data; it is derived from the firmware version, with one mapping for display and another for
 * saving.
 */
package com.zennenia.tc.Integration.BiosmartQuasar.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BiosmartQuasarHwEditor extends BiometricHwDataEditor {
    private final IpV4TextField biometricsReaderIP;
    private final NumberTextField biometricsReaderPort;
    /**
     * Offers FR_ONLY and FR_AND_TEMP; its selection is stored as PARAM3 by enum name.
     */
    private final FilterableComboBox deviceModeCombo;
    private final FilterableComboBox terminalModelCombo;
    /**
     * Has no fixed items; updateFirmwareVersions replaces its model each time the terminal model
     * changes, and its selection is stored as PARAM4.
     */
    private final FilterableComboBox firmwareVersionCombo;
    /**
     * Its model is replaced by updateAlgoTypes whenever the firmware version changes; its
     * selection is stored as PARAM2.
     */
    private final FilterableComboBox algoTypeCombo;

    public BiosmartQuasarHwEditor() {
        this.setLayout(new GridBagLayout());

        JLabel biometricsReaderIPLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.IP"));
        biometricsReaderIP = new IpV4TextField();

        // =========================
        // Терминал Quasar
        // =========================
        JLabel terminalModelLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.TerminalModel"));
        terminalModelCombo = new FilterableComboBox();
        terminalModelCombo.setModel(new DefaultComboBoxModel<>(new TerminalModel[]{
                TerminalModel.BS_QUASAR,
                TerminalModel.BS_QUASAR_7
        }));

        HelpButton terminalModelHelpButton = new HelpButton(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.TerminalModelHelpButton.Text"));

        // =========================
        // Версия микропрограммы
        // =========================
        JLabel firmwareVersionLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.FirmwareVersion"));
        // Left empty here; it is filled by the updateFirmwareVersions call at the end of the
        // constructor.
        firmwareVersionCombo = new FilterableComboBox();

        HelpButton firmwareVersionHelpButton = new HelpButton(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.FirmwareVersionHelpButton.Text"));

        // =========================
        // Тип алгоритма
        // =========================
        JLabel algoType = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.AlgoType"));
        algoTypeCombo = new FilterableComboBox();

        HelpButton algoTypeHelpButton = new HelpButton(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.AlgoTypeHelpButton.Text"));

        // =========================
        // Сеть
        // =========================
        JLabel biometricsReaderPortLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Port"));
        biometricsReaderPort = NumberTextField.getPortTextField();

        JLabel deviceModeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode"));
        deviceModeCombo = new FilterableComboBox();
        deviceModeCombo.setModel(new DefaultComboBoxModel<>(new DeviceMode[]{
                DeviceMode.FR_ONLY,
                DeviceMode.FR_AND_TEMP
        }));

        // =========================

        // Первый ряд
        this.add(terminalModelLabel,     new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(terminalModelCombo,     new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        // Help buttons span columns 2 and 3, and a 215-pixel left inset shifts them right within
        // that span.
        this.add(terminalModelHelpButton,new GridBagConstraints(2, 1, 2, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 215, 0, 0), 0, 0));

        // Второй ряд
        this.add(firmwareVersionLabel,     new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(firmwareVersionCombo,     new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(firmwareVersionHelpButton,new GridBagConstraints(2, 2, 2, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 215, 0, 0), 0, 0));


        // Третий ряд
        this.add(algoType,     new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(algoTypeCombo,     new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        this.add(algoTypeHelpButton,new GridBagConstraints(2, 3, 2, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 215, 0, 0), 0, 0));

        // Четвертый ряд
        this.add(biometricsReaderIPLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        // Rows four to six have no help button, so their fields span columns 1 and 2 instead of
        // only column 1.
        this.add(biometricsReaderIP,      new GridBagConstraints(1, 4, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        // Пятый ряд
        this.add(biometricsReaderPortLabel, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(biometricsReaderPort,      new GridBagConstraints(1, 5, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        // Шестой ряд
        this.add(deviceModeLabel, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(deviceModeCombo, new GridBagConstraints(1, 6, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        // При смене модели или прошивки обновляем зависимые списки
        terminalModelCombo.addActionListener(e -> {
            // Order matters: the firmware list must be rebuilt before the algorithm list, because
            // updateAlgoTypes reads the firmware selection that updateFirmwareVersions has just
            // set to the first entry of the new model.
            updateFirmwareVersions();
            updateAlgoTypes();
            notifyNotifierListeners();
        });

        // A firmware change only rebuilds the algorithm list; the terminal model stays as it is.
        firmwareVersionCombo.addActionListener(e -> {
            updateAlgoTypes();
            notifyNotifierListeners();
        });

        algoTypeCombo.addActionListener(e -> notifyNotifierListeners());

        // Слушатели изменений
        DocumentListener docListener = new Common.DocumentListenerAdapter(ev -> notifyNotifierListeners());
        biometricsReaderIP.getDocument().addDocumentListener(docListener);
        biometricsReaderPort.getDocument().addDocumentListener(docListener);
        deviceModeCombo.addActionListener(e -> notifyNotifierListeners());

        // BS_QUASAR is the initial model; the explicit updateFirmwareVersions call fills the
        // firmware list without depending on this selection firing the action listener.
        terminalModelCombo.setSelectedItem(TerminalModel.BS_QUASAR);
        updateFirmwareVersions();
    }

    /**
     * Loads a stored holder into the form. PORT must parse as an integer, otherwise
     * Integer.parseInt throws. Missing or unknown PARAM2, PARAM3 and PARAM4 fall back to ALGO_5,
     * FR_ONLY and V3_X; PARAM1 is ignored and the model is derived from the firmware version.
     */
    @Override
    public void setDataImplementation(BiometricHwDataHolder data) {
        biometricsReaderIP.setText(data.getValue("IP"));
        biometricsReaderPort.setValue(Integer.parseInt(data.getValue("PORT")));
        AlgoType algoType = AlgoType.fromName(data.getValue("PARAM2"));
        if (algoType == null) {
            algoType = AlgoType.ALGO_5;
        }
        DeviceMode deviceMode = DeviceMode.fromName(data.getValue("PARAM3"));
        if (deviceMode == null) {
            deviceMode = DeviceMode.FR_ONLY;
        }

        FirmwareVersion firmwareVersion = FirmwareVersion.fromName(data.getValue("PARAM4"));
        if (firmwareVersion == null) {
            firmwareVersion = FirmwareVersion.V3_X;
        }
        // Example: PARAM4 = "V2_X" gives BS_QUASAR_7 here, although getData saves PARAM1 as
        // BS_QUASAR for the same firmware.
        TerminalModel terminalModel = getTerminalVersionToShowByFirmwareVersion(firmwareVersion);

        // Selections go top-down: choosing the model rebuilds the firmware and algorithm lists
        // through the action listeners, and choosing the firmware rebuilds the algorithm list
        // again and requests ALGO_5. The stored algorithm is therefore set only after both, or it
        // would be overwritten.
        terminalModelCombo.setSelectedItem(terminalModel);
        firmwareVersionCombo.setSelectedItem(firmwareVersion);
        algoTypeCombo.setSelectedItem(algoType);
        deviceModeCombo.setSelectedItem(deviceMode);
    }

    /**
     * Builds a fresh holder from the current fields. IP and PORT are copied as raw text; PARAM2 to
     * PARAM4 hold enum names and are omitted when nothing is selected. PARAM1 comes from the save
     * mapping, so with no firmware selected it is omitted too.
     */
    @Override
    public BiometricHwDataHolder getData() {
        BiometricHwDataHolder holder = new BiometricHwDataHolder();
        holder.putParam("IP", biometricsReaderIP.getText());
        holder.putParam("PORT", biometricsReaderPort.getText());
        AlgoType at = (AlgoType) algoTypeCombo.getSelectedItem();
        if (at != null) holder.putParam("PARAM2", at.name());
        DeviceMode dm = (DeviceMode) deviceModeCombo.getSelectedItem();
        if (dm != null) holder.putParam("PARAM3", dm.name());

        FirmwareVersion fv = (FirmwareVersion) firmwareVersionCombo.getSelectedItem();
        if (fv != null) holder.putParam("PARAM4", fv.name());

        // Example: firmware V2_X is shown under Quasar 7 but saved with PARAM1 = BS_QUASAR, while
        // V3_X and LITE_V3_X save BS_QUASAR_7.
        TerminalModel tm = getTerminalVersionToSaveByFirmwareVersion(fv);
        if (tm != null) holder.putParam("PARAM1", tm.name());

        return holder;
    }

    /**
     * Only IP and PORT get defaults. If this holder is loaded with setDataImplementation, the
     * missing PARAM values fall back to ALGO_5, FR_ONLY and V3_X, and V3_X shows Quasar 7.
     */
    @Override
    public BiometricHwDataHolder getHolderWithDefaultValues() {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        dataHolder.putParam("IP", "0.0.0.0");
        dataHolder.putParam("PORT", String.valueOf(20002));
        return dataHolder;
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.BS_QUASAR.name();
    }

    /**
     * The device mode combo is toggled with setEnabled, while the other combos and the text fields
     * use setEditable.
     */
    @Override
    public void setEditable(boolean isEditable) {
        biometricsReaderIP.setEditable(isEditable);
        biometricsReaderPort.setEditable(isEditable);
        terminalModelCombo.setEditable(isEditable);
        firmwareVersionCombo.setEditable(isEditable);
        algoTypeCombo.setEditable(isEditable);
        deviceModeCombo.setEnabled(isEditable);
    }

    /**
     * Clears the firmware list and replaces its model with the versions valid for the selected
     * terminal model. The new DefaultComboBoxModel selects its first entry, for example UP_TO_2_4
     * for BS_QUASAR or V2_X for BS_QUASAR_7. With no model selected the list stays empty.
     */
    private void updateFirmwareVersions() {
        firmwareVersionCombo.removeAllItems();

        TerminalModel model = (TerminalModel) terminalModelCombo.getSelectedItem();

        if (model == null) return;

        DefaultComboBoxModel<FirmwareVersion> comboBoxModel = switch (model) {
            case BS_QUASAR -> new DefaultComboBoxModel<>(new FirmwareVersion[]{
                    FirmwareVersion.UP_TO_2_4,
                    FirmwareVersion.FROM_2_4_AND_ABOVE
            });
            // LITE_V3_X is offered only when the INTEGRATION_BIOSMART_QUASAR licence value from
            // ModuleManager is greater than zero; otherwise Quasar 7 offers just V2_X and V3_X.
            case BS_QUASAR_7 -> ModuleManager.get().getInt(LicenceField.INTEGRATION_BIOSMART_QUASAR) > 0
                    ? new DefaultComboBoxModel<>(new FirmwareVersion[]{
                    FirmwareVersion.V2_X,
                    FirmwareVersion.V3_X,
                    FirmwareVersion.LITE_V3_X,
            })
                    : new DefaultComboBoxModel<>(new FirmwareVersion[]{
                    FirmwareVersion.V2_X,
                    FirmwareVersion.V3_X
            });
        };
        firmwareVersionCombo.setModel(comboBoxModel);
    }

    /**
     * Rebuilds the algorithm list from the selected firmware version. UP_TO_2_4 allows ALGO_2;
     * FROM_2_4_AND_ABOVE and V2_X allow ALGO_2 and ALGO_5; V3_X allows ALGO_5; LITE_V3_X allows
     * only NONE, shown as "Photo". With no firmware selected the list stays empty.
     */
    private void updateAlgoTypes() {
        algoTypeCombo.removeAllItems();

        FirmwareVersion fw = (FirmwareVersion) firmwareVersionCombo.getSelectedItem();

        if (fw == null) return;

        AlgoType[] availableAlgoTypes = switch (fw) {
            case UP_TO_2_4 -> new AlgoType[]{AlgoType.ALGO_2};
            case FROM_2_4_AND_ABOVE, V2_X -> new AlgoType[]{AlgoType.ALGO_2, AlgoType.ALGO_5};
            case V3_X -> new AlgoType[]{AlgoType.ALGO_5};
            case LITE_V3_X -> new AlgoType[]{AlgoType.NONE};
        };

        DefaultComboBoxModel<AlgoType> comboBoxModel = new DefaultComboBoxModel<>(availableAlgoTypes);
        algoTypeCombo.setModel(comboBoxModel);
        // ALGO_5 is requested as the default choice, but for UP_TO_2_4 and LITE_V3_X it is not in
        // the new list.
        algoTypeCombo.setSelectedItem(AlgoType.ALGO_5);
    }

    // true, если изменился только алгоритм, а остальные параметры остались прежними
    public boolean isAlgoChanged() {
        // Если алгоритм не изменился, остальные условия можно не проверять
        AlgoType currentAlgo = (AlgoType) algoTypeCombo.getSelectedItem();
        // The initial values are read from the holder in the inherited data field. If PARAM2 is
        // missing or unknown there, the method returns false whatever the current selection.
        AlgoType initialAlgo = AlgoType.fromName(data.getValue("PARAM2"));
        boolean isAlgoChanged = initialAlgo != null && !Objects.equals(initialAlgo, currentAlgo);
        if (!isAlgoChanged) return false;

        DeviceMode currentMode = (DeviceMode) deviceModeCombo.getSelectedItem();
        DeviceMode initialMode = DeviceMode.fromName(data.getValue("PARAM3"));
        // For mode, firmware, IP and port, a missing initial value counts as unchanged, so only an
        // initial value that exists and differs makes the result false.
        boolean isModeChanged = initialMode != null && !Objects.equals(initialMode, currentMode);
        if (isModeChanged) return false;

        FirmwareVersion currentVersion = (FirmwareVersion) firmwareVersionCombo.getSelectedItem();
        FirmwareVersion initialVersion = FirmwareVersion.fromName(data.getValue("PARAM4"));
        boolean isVersionChanged = initialVersion != null && !Objects.equals(initialVersion, currentVersion);
        if (isVersionChanged) return false;

        // Начальная модель определяется по начальной версии микропрограммы
        TerminalModel currentModel = (TerminalModel) terminalModelCombo.getSelectedItem();
        // The model has no such null skip: with no initial firmware this gives BS_QUASAR_7, so a
        // form showing Quasar counts as changed. Example: with initial PARAM4 =
        // "FROM_2_4_AND_ABOVE" and PARAM2 = "ALGO_2", switching only the algorithm to ALGO_5
        // returns true, but also switching the model to Quasar 7 returns false.
        TerminalModel initialModel = getTerminalVersionToShowByFirmwareVersion(initialVersion);
        boolean isModelChanged = !Objects.equals(initialModel, currentModel);
        if (isModelChanged) return false;

        String currentIp = biometricsReaderIP.getText();
        String initialIp = data.getValue("IP");
        // IP and port are compared as text, so any textual difference from the stored string
        // counts as a change.
        boolean isIpChanged = initialIp != null && !Objects.equals(initialIp, currentIp);
        if (isIpChanged) return false;

        String currentPort = biometricsReaderPort.getText();
        String initialPort = data.getValue("PORT");
        boolean isPortChanged = initialPort != null && !Objects.equals(initialPort, currentPort);
        return !isPortChanged;
    }

    // Модель терминала для отображения по версии микропрограммы
    private @NonNull TerminalModel getTerminalVersionToShowByFirmwareVersion(@Nullable FirmwareVersion firmwareVersion) {
        // A null firmware maps to Quasar 7, which matches the V3_X default used when loading.
        if (firmwareVersion == null) {
            return TerminalModel.BS_QUASAR_7;
        }
       return  switch (firmwareVersion) {
            case UP_TO_2_4, FROM_2_4_AND_ABOVE -> TerminalModel.BS_QUASAR;
            case V2_X, V3_X, LITE_V3_X  -> TerminalModel.BS_QUASAR_7;
        };
    }


    // Модель терминала для сохранения в PARAM1: для V2_X сохраняется Quasar, а не Quasar 7
        private @Nullable TerminalModel getTerminalVersionToSaveByFirmwareVersion(@Nullable FirmwareVersion firmwareVersion) {
            // Unlike the display mapping, null yields null, so getData writes no PARAM1.
            if (firmwareVersion == null) {
                return null;
            }
            return  switch (firmwareVersion) {
                // V2_X is grouped with the original Quasar here, while the display mapping puts it
                // under Quasar 7.
                case UP_TO_2_4, FROM_2_4_AND_ABOVE, V2_X -> TerminalModel.BS_QUASAR;
                case V3_X, LITE_V3_X  -> TerminalModel.BS_QUASAR_7;
            };
        }

}
