/*
 * Swing container that holds one single-device and one multi-device biometric panel and shows one
 * of them according to the selection kind. It forwards entity-change notifications from both
 * children to its own listeners and routes saves by the multiSelect flag. Loading, refresh and the
 * queries for data, type and change state go only to the single panel and its current editor.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.swing.JPanel;

public class BiometricsHwPanelContainer extends JPanel implements EntityNotifier<Boolean> {

	private final BiometricHwPanelSingle biometricHwPanelSingle;
	private final BiometricHwPanelMulti biometricHwPanelMulti;

	/**
	 * Конструктор
	 */
	public BiometricsHwPanelContainer() {
		// Внешний вид
		setLayout(new FlowLayout(FlowLayout.LEFT));

		// Наши зависимые панели
		biometricHwPanelSingle = new BiometricHwPanelSingle();
		biometricHwPanelMulti = new BiometricHwPanelMulti();

		biometricHwPanelSingle.setMinimumSize(this.getSize());
		biometricHwPanelMulti.setMinimumSize(this.getSize());

		// пересылка уведомлений дочерних панелей
		biometricHwPanelSingle.addEntityListener(this::notifyEntityListeners);
		biometricHwPanelMulti.addEntityListener(this::notifyEntityListeners);

		// добавление на панель
		add(biometricHwPanelSingle);
		add(biometricHwPanelMulti);
	}

	//Загрузка данных
	public void loadFromSql(ResultSet resultSet, String directionLetter) throws SQLException {
		biometricHwPanelSingle.loadFromSql(resultSet, directionLetter);
	}

	//Сохранение данных
	public AuditValuesMap saveToSql(
			HwTabV2.BiometricsDto oldBiometricsDto,
			Collection<String> queryList,
			boolean multiSelect,
			HwTabV2.Side side, DeviceLinkDataHolder.LinkType linkType)
	{

		// An IncompleteEntityException from the single panel is first shown to the user, then
		// rethrown as an unchecked IllegalStateException that reaches the caller.
		if (multiSelect)
			return biometricHwPanelMulti.saveToSql(oldBiometricsDto, queryList, side);
		else
			try {
				return biometricHwPanelSingle.saveToSql(oldBiometricsDto, queryList, side, linkType);
			} catch (IncompleteEntityException e) {
				e.showErrors();
				throw new IllegalStateException(e);
			}

	}

	public void updateControlsState(HwTabV2.SelectionKind selectionKind, DeviceLinkDataHolder.LinkType linkType) {
		// Exactly one child is visible, and only that one has its controls updated for the link
		// type.
		if (selectionKind == HwTabV2.SelectionKind.SINGLE_DEV) {
			biometricHwPanelMulti.setVisible(false);
			biometricHwPanelSingle.setVisible(true);
			biometricHwPanelSingle.updateControlsState(linkType);

		} else {
			biometricHwPanelSingle.setVisible(false);
			biometricHwPanelMulti.setVisible(true);
			biometricHwPanelMulti.updateControlsState(linkType);
		}
	}

	public boolean isAnyIntegrationEnabled(DeviceLinkDataHolder.LinkType linkType){
		// True when the link type supports biometrics and at least one editor is both activated
		// and accepted.
		return biometricHwPanelSingle.getListAcceptedBiometricNames(linkType).length > 0;
	}

	public void refresh() {
		biometricHwPanelSingle.refresh();
	}

	/**
	 * Получить данные из текущего редактора
	 */
	public BiometricHwDataHolder getDataHolder() throws IncompleteEntityException {
		BiometricHwDataEditor currentEditor = biometricHwPanelSingle.getCurrentEditor();
		if (currentEditor == null) {
			// With no current editor, an empty holder is returned instead of null.
			return new BiometricHwDataHolder();
		}
		return currentEditor.getData();
	}

	public BiometricsType getType() {
		BiometricHwDataEditor currentEditor = biometricHwPanelSingle.getCurrentEditor();
		if (currentEditor == null) {
			return BiometricsType.NOT_USED;
		}
		// The editor's type string must name a BiometricsType constant, otherwise valueOf throws
		// IllegalArgumentException.
		return BiometricsType.valueOf(currentEditor.getBiometricType());
	}

	/**
	 * Изменены ли данные в текущем редакторе
	 */
	public boolean isChanged() {
		BiometricHwDataEditor currentEditor = biometricHwPanelSingle.getCurrentEditor();
		if (currentEditor == null) {
			return false;
		}
		return currentEditor.isChanged();
	}

}
