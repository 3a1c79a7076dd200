/*
 * Swing panel that configures the biometric reader of one device. It builds a set of data editors
 * from built-in classes plus implementations loaded from the database, shows the editor that
 * matches the selected biometric name, and offers a device-mode combo derived from that editor's
 * capabilities. loadFromSql reads the BIO<letter>_* columns into the name combo, the device mode
 * and the current editor. updateControlsState uses the link type to rebuild the name list, swap
 * the visible editor and refill the modes, and saveToSql turns the editor's values into SQL
 * assignment fragments plus audit entries. currentEditor and currentDeviceMode carry state between
 * these calls, and changes in the combos and editors are forwarded to entity listeners.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Anviz.hw.AnvizHwEditor;
import com.zennenia.tc.Integration.Biosmart.hw.BiosmartFPHwEditor;
import com.zennenia.tc.Integration.Biosmart.hw.BiosmartPVHwEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.presentation.BioSmartPalmJetHwEditor;
import com.zennenia.tc.Integration.BiosmartQuasar.hw.BiosmartQuasarHwEditor;
import com.zennenia.tc.Integration.EyeLock.hw.EyeLockHwEditor;
import com.zennenia.tc.Integration.HikVisionTerminal.HikVisionTerminalHwEditor;
import com.zennenia.tc.Integration.Suprema.SupremaHwEditor;
import com.zennenia.tc.Integration.zkteco.ZkTecoHwEditor;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.CacheClassLoader;
import com.zennenia.tc.tools.DatabaseClassLoader;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.ComboBoxWithEmptyValue;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lombok.Getter;

public class BiometricHwPanelSingle extends BiometricHwPanelSelectableSingle {

	/**
	 * Holds every available editor, built-in and database-loaded, and each one is added to
	 * editorPanel hidden. Lookups by name or type search this set with findFirst, so if two
	 * editors share a name, the one matched depends on HashSet iteration order.
	 */
	private final Set<BiometricHwDataEditor> editorSet = new HashSet<>();

	/**
	 * Выпадающий список биометрий
	 */
	private final ComboBoxWithEmptyValue<String> biometricNameCombo;

	/**
	 * Уведомляет подписчиков об изменении при выборе в выпадающих списках
	 */
	protected final ItemListener itemListener = e -> notifyEntityListeners(true);

	/**
	 * Панель со всеми полями ввода параметров соединения
	 */
	private final JPanel editorPanel;

	/**
	 * Редактор, параметры которого сейчас отображены
	 */
	@Getter
	private BiometricHwDataEditor currentEditor;

	/**
	 * Выпадающий список для выбора {@link DeviceMode}.
	 * Отображается только если есть {@link #currentEditor}.
	 */
	private final JPanel deviceModePanel;
	/**
	 * Filled in updateControlsState with the modes derived from the current editor's capabilities.
	 * Its selection is what saveToSql writes as PARAM4.
	 */
	private final FilterableComboBox deviceModeCombo;

	/**
	 * Mode last read from PARAM4 in loadFromSql, or null if it could not be read.
	 * updateControlsState reselects it when the new editor supports it and otherwise picks the
	 * first supported mode.
	 */
	private DeviceMode currentDeviceMode;

	/**
	 * Конструктор
	 */
	public BiometricHwPanelSingle() {
		// Внешний вид
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// ------------ Общие настройки ---------
		// Можно ли редактировать настройки?
		boolean isPanelEditable = ActiveUser.getFlag("USER_T_HW_EDIT");

		// Список биометрий, в которых мы владеем лицензией
		buildEditorSet();
		// Passing a null link type matches none of the supported link types, so the combo starts
		// with an empty name list until updateControlsState supplies one.
		String[] biometricEditors = getListAcceptedBiometricNames(null);

		// выбор типа биометрий
		JLabel biometricsATypeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.Type"));
		biometricNameCombo = new ComboBoxWithEmptyValue<>(biometricEditors);
		// Without the hardware-edit flag the controls are shown but disabled, and the same flag is
		// passed to every editor further down.
		biometricNameCombo.setEnabled(isPanelEditable);
		JPanel typePanel = new JPanel(new GridBagLayout());
		typePanel.add(biometricsATypeLabel, new GridBagConstraints(0, 0,
				1, 1,
				1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5),
				0, 0));
		typePanel.add(biometricNameCombo, new GridBagConstraints(1, 0,
				2, 1,
				1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		// Контейнер для полей ввода
		editorPanel = new JPanel();
		editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
		editorPanel.setMinimumSize(typePanel.getSize());

		// Выбор Device Mode
		JLabel deviceModeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderAB.DeviceMode"));
		deviceModeCombo = new FilterableComboBox();
		deviceModeCombo.setEnabled(isPanelEditable);
		deviceModePanel = new JPanel(new GridBagLayout());
		// Stays hidden until updateControlsState finds a current editor with at least one
		// derivable mode.
		deviceModePanel.setVisible(false);
		deviceModePanel.add(deviceModeLabel, new GridBagConstraints(0, 0,
				1, 1,
				0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5),
				0, 0));
		deviceModePanel.add(deviceModeCombo, new GridBagConstraints(1, 0, // x, y
				2, 1, // w, h
				1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0),
				0, 0));

		add(typePanel);
		add(Box.createVerticalStrut(10));
		add(editorPanel);
		add(Box.createVerticalStrut(10));
		add(deviceModePanel);

		//------ работа с Editor'ами -------
		// Добавляем все editor'ы на панель editorPanel но пока что скрываем
		editorSet.forEach(editor -> {
			editor.setVisible(false);
			// при изменении в текущем editor'е уведомлять об изменениях ту же подписку
			editor.addNotifierListener(() -> {
				// Hidden editors can still fire this listener, but the changed flag passed on is
				// always the current editor's.
				if(currentEditor != null) {
					notifyEntityListeners(currentEditor.isChanged());
				}
			});

			// Добавление контролов на панель
			editorPanel.add(editor);
			//Задаем для editor доступность
			editor.setEditable(isPanelEditable);
		});

	}

	/**
	 * Заполнить {@link #editorSet} списком {@link BiometricHwDataEditor}s
	 */
	private void buildEditorSet() {
		// Collected locally first, then copied into editorSet in one step.
		Set<BiometricHwDataEditor> dataEditorSet = new HashSet<>();
		// В коде захардкожены реализации
		dataEditorSet.add(new AnvizHwEditor());
		dataEditorSet.add(new BiosmartFPHwEditor());
		dataEditorSet.add(new BiosmartPVHwEditor());
		dataEditorSet.add(new BiosmartQuasarHwEditor());
		dataEditorSet.add(new EyeLockHwEditor());
		dataEditorSet.add(new HikVisionTerminalHwEditor());
		dataEditorSet.add(new ZkTecoHwEditor());
		dataEditorSet.add(new SupremaHwEditor());
		dataEditorSet.add(new BioSmartPalmJetHwEditor());

		// Загружаем реализации из БД
		CacheClassLoader classLoader = new CacheClassLoader(new DatabaseClassLoader());
		// Instantiates each BiometricHwDataEditor implementation found through the database-backed
		// loader, passing empty parameter-type and argument arrays.
		Set<BiometricHwDataEditor> editorsFromDb =
			classLoader.loadImplementationsByParent(BiometricHwDataEditor.class, new Class<?>[0], new Object[0]);
		// Set semantics drop any loaded editor that equals one already present, according to the
		// editors' equals.
		dataEditorSet.addAll(editorsFromDb);

		editorSet.addAll(dataEditorSet);
	}

	/**
	 * Для панели будет использоваться монопольно режим одного устройства
	 */
	@Override
	public void loadFromSql(ResultSet resultSet,
							String directionLetter) throws SQLException {

		// reading type
		String biometricType = resultSet.getString("BIO" + directionLetter + "_TYPE");
		// Maps the stored type code to the display name used in the combo. A null or unknown type
		// yields null.
		String biometricName = editorSet.stream()
										.filter(editor -> editor.getBiometricType().equals(biometricType))
										.findFirst()
										.map(BiometricHwDataEditor::getBiometricName)
										.orElse(null);
		biometricNameCombo.setSelectedItem(biometricName);


		// Later we fill values that we read from the db
		BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();


		// Null text columns become empty strings, so the holder keeps no null for IP or
		// PARAM1–PARAM3. For example, a null BIOA_IP is stored as an empty IP.
		dataHolder.putParam("IP", Optional.ofNullable(
						resultSet.getString("BIO" + directionLetter + "_IP"))
				.orElse(""));
		dataHolder.putParam("PORT", String.valueOf(Optional.of(
						resultSet.getInt("BIO" + directionLetter + "_PORT"))
				.orElse(1)));
		dataHolder.putParam("PARAM1", Optional.ofNullable(
				resultSet.getString("BIO" + directionLetter + "_PARAM1")).orElse(""));
		dataHolder.putParam("PARAM2", Optional.ofNullable(
				resultSet.getString("BIO" + directionLetter + "_PARAM2")).orElse(""));
		dataHolder.putParam("PARAM3", Optional.ofNullable(
				resultSet.getString("BIO" + directionLetter + "_PARAM3")).orElse(""));
		try {
			// If this throws, currentDeviceMode is cleared and the values read above still reach
			// the current editor below.
			currentDeviceMode =
				DeviceMode.fromLicenseName(resultSet.getString("BIO" + directionLetter + "_PARAM4"));
		} catch (Exception e) {
			// The PARAM4 value is missing or cannot be parsed
			Common.logException(e);
			currentDeviceMode = null;
		}

		// Задаем текущий девайсмод если он существует
		if (currentDeviceMode != null) {
			// Selects against whatever items the combo holds right now. updateControlsState
			// reselects currentDeviceMode after it refills the combo.
			deviceModeCombo.setSelectedItem(currentDeviceMode);
		}

		// Write extracted data to the BioDataEditor
		if (currentEditor == null) {
			// With no current editor, every editor is reset to its defaults. The values read above
			// reach an editor only if updateControlsState has already made one current.
			editorSet.forEach(editor -> editor.setData(editor.getHolderWithDefaultValues()));
		} else {
			currentEditor.setData(dataHolder);
		}
	}

	/**
	 * Appends one SQL assignment fragment per column to queryList and returns audit entries only
	 * for values that differ from oldBiometricsDto, or for every mapped field when the type
	 * changed. Text values have single quotes doubled: IP o'k on a side named A becomes
	 * BIOA_IP='o''k'.
	 */
	@Override
	public AuditValuesMap saveToSql (HwTabV2.BiometricsDto oldBiometricsDto,
									Collection<String> queryList,
									HwTabV2.Side side,
									DeviceLinkDataHolder.LinkType linkType) throws IncompleteEntityException
	{
		// The selected display name is mapped back to its type code. No selection or an unknown
		// name gives null, which leads to the reset branch at the end.
		String biometricName = biometricNameCombo.getSelectedItem();
		// Переход от названия биометрии к её типу
		String biometricsTypeName = editorSet.stream()
										.filter(editor -> editor.getBiometricName().equals(biometricName))
										.findFirst()
										.map(BiometricHwDataEditor::getBiometricType)
										.orElse(null);

		// Returned empty when there is no current editor, or when nothing differs and the type is
		// unchanged.
		AuditValuesMap newValues = new AuditValuesMap();

		// Если удалось найти тип то работаем с его параметрами
		if (biometricsTypeName != null && (linkType.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE)
				|| linkType.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)
				|| linkType.equals(DeviceLinkDataHolder.LinkType.FT))) {
			// Без текущего редактора сохранять нечего
			if (currentEditor == null)
				return newValues;

			// getData may throw IncompleteEntityException, which reaches the caller before
			// anything has been added to queryList.
			BiometricHwDataHolder dataHolder = currentEditor.getData();

			boolean biometricsTypeChanged = false;
			BiometricsType biometricsType = BiometricsType.valueOf(biometricsTypeName);
			// The type column is written whenever this branch runs. The audit entry and
			// biometricsTypeChanged are set only on a real change, and that flag forces audit
			// entries for every later field.
			queryList.add("BIO" + side.name() + "_TYPE='%s'".formatted(biometricsTypeName));
			if (!Objects.equals(oldBiometricsDto.type(), biometricsTypeName)) {
				newValues.add(AuditField.AP_BIO_TYPE, biometricsType.toString());
				biometricsTypeChanged = true;
			}

			// Сохранение DeviceMode производится здесь, а не в BiometricHwDataEditor
			DeviceMode deviceMode = (DeviceMode) deviceModeCombo.getSelectedItem();
			// The combo's mode overwrites any PARAM4 the editor put in the holder, which is why
			// PARAM4 is read only after this step. With nothing selected, the editor's own PARAM4
			// is kept.
			if (deviceMode != null) {
				dataHolder.putParam("PARAM4", deviceMode.toLicenseName());
			}

			String ip = dataHolder.getValue("IP");
			if (ip != null) {
				queryList.add("BIO" + side.name() + "_IP='%s'".formatted(ip.replace("'", "''")));
				if (biometricsTypeChanged || !Objects.equals(oldBiometricsDto.ip(), ip)) {
					// The listed network types audit the value as the IP, and EL audits the same
					// value as the device name. Other types write the column without an audit
					// entry.
					switch (biometricsType) {
						case BS_FP:
						case BS_PV:
						case ANVIZ:
						case HIKVISION_TERMINAL:
						case BS_QUASAR:
						case Readers_Suprema:
							newValues.add(AuditField.AP_BIO_IP, ip);
							break;
						case EL:
							newValues.add(AuditField.AP_BIO_NAME, ip);
							break;
					}
				}
			}
			String port = dataHolder.getValue("PORT");
			if (port != null) {
				queryList.add("BIO" + side.name() + "_PORT='%s'".formatted(port.replace("'", "''")));
				if (biometricsTypeChanged || !Objects.equals(oldBiometricsDto.port(), port)) {
					// Port changes are audited for the same types as the IP, but not for EL.
					switch (biometricsType) {
						case BS_FP:
						case BS_PV:
						case ANVIZ:
						case HIKVISION_TERMINAL:
						case BS_QUASAR:
						case Readers_Suprema:
							newValues.add(AuditField.AP_BIO_PORT, port);
							break;
					}
				}
			}


			String param1 = dataHolder.getValue("PARAM1");
			if (param1 != null) {
				queryList.add("BIO" + side.name() + "_PARAM1='%s'".formatted(param1.replace("'", "''")));
				if (biometricsTypeChanged || !Objects.equals(oldBiometricsDto.param1(), param1)) {
					switch (biometricsType) {
						case HIKVISION_TERMINAL:
							newValues.add(AuditField.AP_BIO_LOGIN, param1);
							break;
						case Readers_Suprema:
							// Suprema keeps an SSL flag in PARAM1: any value other than 0 is
							// audited as true, so both 1 and an empty string give true.
							newValues.add(AuditField.AP_BIO_SSL, !param1.equals("0"));
							break;
						case ZKTECO:
							// ZKTeco keeps its mode name in PARAM1. A name that fromName cannot
							// resolve is audited as not set.
							DeviceMode deviceModeFromParam = DeviceMode.fromName(param1);
							if (deviceModeFromParam != null) {
								newValues.add(AuditField.AP_BIO_MODE, deviceModeFromParam.toString());
								break;
							}
							newValues.add(AuditField.AP_BIO_MODE, SystemAuditValue.NOT_SET);
							break;
					}
				}
			}

			String param2 = dataHolder.getValue("PARAM2");
			if (param2 != null) {
				queryList.add("BIO" + side.name() + "_PARAM2='%s'".formatted(param2.replace("'", "''")));
				if (biometricsTypeChanged || !Objects.equals(oldBiometricsDto.param2(), param2)) {
					switch (biometricsType) {
					    case HIKVISION_TERMINAL:
					        //чтобы в лог не попадали реальные пароли, пишем скрытое значение
					        newValues.add(AuditField.AP_BIO_PASSWORD, SystemAuditValue.SECRET);
					        break;
					    case ZKTECO:
					    case BS_PJ:
					        // ZKTeco and BS_PJ keep a serial number in PARAM2.
					        newValues.add(AuditField.AP_BIO_SERIAL, param2);
					        break;
					}
				}
			}

			String param3 = dataHolder.getValue("PARAM3");
			if (param3 != null) {
				queryList.add("BIO" + side.name() + "_PARAM3='%s'".formatted(param3.replace("'", "''")));
				if (biometricsTypeChanged || !Objects.equals(oldBiometricsDto.param3(), param3)) {
					switch (biometricsType) {
						case HIKVISION_TERMINAL,
							 BS_QUASAR ->
						{
							// HikVision and Quasar keep a DeviceMode constant name in PARAM3,
							// which is parsed with DeviceMode.valueOf.
							DeviceMode deviceModeFromParam = DeviceMode.valueOf(param3);
							newValues.add(AuditField.AP_BIO_MODE, deviceModeFromParam.toString());
						}
					}
				}
			}

			String param4 = dataHolder.getValue("PARAM4");
			if (param4 != null) {
				// When a device mode is selected, PARAM4 holds its license name taken from the
				// combo.
				queryList.add("BIO" + side.name() + "_PARAM4='%s'".formatted(param4.replace("'", "''")));
				if (biometricsTypeChanged || !Objects.equals(oldBiometricsDto.param4(), param4)) {
					switch (biometricsType) {
						case Readers_Suprema ->
						{
								// The device mode is relevant for suprema
							DeviceMode supremaDeviceMode = DeviceMode.fromName(param4);
							if (supremaDeviceMode != null) {
								newValues.add(AuditField.AP_BIO_MODE, supremaDeviceMode.toString());
								break;
							}
							newValues.add(AuditField.AP_BIO_MODE, SystemAuditValue.NOT_SET);
							break;
						}
					}
				}
			}
			return newValues;
		}

		// Биометрия не выбрана или не поддерживается типом связи - сбрасываем в состояние по умолчанию
		biometricsTypeName = BiometricsType.NOT_USED.name();
		// The reset writes only the type, IP and PARAM2 columns. PORT, PARAM1, PARAM3 and PARAM4
		// are not added to queryList.
		queryList.add("BIO" + side.name() + "_TYPE='%s'".formatted(biometricsTypeName));
		queryList.add("BIO" + side.name() + "_IP=NULL");
		queryList.add("BIO" + side.name() + "_PARAM2=NULL");
		// Audit entries are produced only if the stored type was not already NOT_USED, so saving
		// an already unused reader audits nothing.
		if(!Objects.equals(oldBiometricsDto.type(), BiometricsType.NOT_USED.name())){
			newValues.add(AuditField.AP_BIO_TYPE, SystemAuditValue.NOT_SET);
			newValues.add(AuditField.AP_BIO_IP, SystemAuditValue.NOT_SET);
			newValues.add(AuditField.AP_BIO_SERIAL, SystemAuditValue.NOT_SET);
		}
		return newValues;

	}

	/**
	 * Обновляет состояние контролов в зависимости от типа связи и выбранной биометрии
	 */
	@Override
	public void updateControlsState(DeviceLinkDataHolder.LinkType linkType)
	{
		//1. Обновляем combobox, сохраняя выбранное значение
		String biometricName = biometricNameCombo.getSelectedItem();
		// The listener is detached while the model is replaced and the old selection restored, so
		// rebuilding the list does not report a user change. It is reattached afterwards.
		biometricNameCombo.removeItemListener(this.itemListener);
		biometricNameCombo.setModel(new ComboBoxWithEmptyValue.ComboModelWithEmptyValue<>(getListAcceptedBiometricNames(linkType)));
		biometricNameCombo.setSelectedItem(biometricName);
		BiometricHwDataEditor newDataEditor = editorSet.stream()
					   .filter(editor -> editor.getBiometricName().equals(biometricName))
					   .findFirst()
					   .orElse(null);
		if (newDataEditor != null) {
			// The tooltip is updated only when an editor matches, so with no match the previous
			// tooltip remains.
			biometricNameCombo.setToolTipText(newDataEditor.getToolTip());
		}
		biometricNameCombo.addItemListener(this.itemListener);

		//2. Определение новой панельки
		boolean isNewEditor = currentEditor != newDataEditor;
		// Editors are compared by reference. Keeping the same editor leaves its fields, its
		// visibility and the device-mode combo untouched.
		if(!isNewEditor) return; //если тот же самый редактор, то не меняем ничего

		//если новый
		//и до этого уже редактор был, то его скрываем
		if (currentEditor != null) {
			currentEditor.setVisible(false);
		}

		//определяем на кого теперь ссылается редактор
		currentEditor = newDataEditor;

		if (currentEditor != null) {
			BiometricHwDataHolder currentEditorData;
			try {
				// If the editor's fields are incomplete, getData throws and the editor is reset to
				// its defaults. Otherwise its own values are written back unchanged.
				currentEditorData = currentEditor.getData();
			} catch (Exception e) {
				Common.logException(e);
				currentEditorData = currentEditor.getHolderWithDefaultValues();
			}
			currentEditor.setData(currentEditorData);


			currentEditor.setVisible(true);
			updateUI();
		}

		//3. Заполнение девайсмода -> Для каждого из них свой набор
		deviceModeCombo.removeItemListener(this.itemListener);
		// The combo is hidden and cleared before it is refilled, so no modes from the previous
		// editor remain. It stays hidden when there is no editor, no capabilities or no derivable
		// mode.
		deviceModePanel.setVisible(false);
		deviceModeCombo.removeAllItems();
		if (currentEditor != null && currentEditor.getDeviceAbilities()!= null) {
			// Example: capabilities FINGERPRINT and FACE_RECOGNITION give FR_ONLY, FP_ONLY and
			// FR_AND_FP, in that order. CARD alone gives an empty set, and the method returns with
			// the panel hidden.
			Set<DeviceMode> deviceModes =
				DeviceCapability.deviceCapabilitiesToDeviceModes(currentEditor.getDeviceAbilities());
			if (deviceModes.isEmpty()) {
				return;
			}
			deviceModes.forEach(deviceModeCombo::addItem);

			// Выбор последнего девайс мода
			if (deviceModes.contains(currentDeviceMode)) {
				deviceModeCombo.setSelectedItem(currentDeviceMode);
			} else {
				// Falls back to the first mode in the insertion order built by
				// deviceCapabilitiesToDeviceModes, which is FR_ONLY whenever face recognition is
				// supported.
				deviceModeCombo.setSelectedItem(deviceModes.stream().findFirst().orElse(null));
			}

			// Включение ui
			deviceModePanel.setVisible(true);

			deviceModeCombo.addItemListener(this.itemListener);

			updateUI();
		}
	}

	/**
	 * Shared zero-length result returned for link types that do not support biometrics.
	 */
	private static final String[] emptyBiometricsArray = new String[0];
	/**
	 * Получить массив допустимых типов биометрии на основе лицензии и типа связи
	 * @param linkType -- подключенный тип
	 * @return -- массив доступного типа
	 */
	@Override
	protected String[] getListAcceptedBiometricNames(DeviceLinkDataHolder.LinkType linkType)
	{
		// Only ETHACTIVE, ETHACTIVE_SERIAL and FT allow biometrics. Null or any other link type
		// yields an empty array.
		boolean linkTypeSupportsBiometrics = linkType == DeviceLinkDataHolder.LinkType.ETHACTIVE ||
											 linkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL ||
											 linkType == DeviceLinkDataHolder.LinkType.FT;

		if (!linkTypeSupportsBiometrics)
			return emptyBiometricsArray;

		// An editor counts only if it is both activated and accepted. Collecting into a set drops
		// duplicate names, and sorting makes the combo order independent of HashSet iteration.
		Set<String> biometricEditorNames = editorSet.stream()
								  .filter(editor -> editor.isActivated() && editor.isAccepted())
								  .map(BiometricHwDataEditor::getBiometricName)
								  .collect(Collectors.toSet());
		return biometricEditorNames.stream()
								   .sorted() //с сортировкой по алфавиту
								   .toArray(String[]::new);
	}

	/**
	 * Обновить данные текущего редактора.
	 */
	@Override
	protected void refresh()
	{
		// Only the current editor is refreshed, and the hidden ones are not.
		if(currentEditor != null) {
			currentEditor.refresh();
		}
	}
}
