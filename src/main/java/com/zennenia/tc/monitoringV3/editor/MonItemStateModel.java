package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.param.operatorrights.chooser.StateModel;
import com.zennenia.tc.plan.objects.PlanFloor;

// Модель состояний для монитора
public class MonItemStateModel implements StateModel<PlanFloor, MonFloorCatalogAccess> {
	/** Текущий элемент */
	private final MonItem currentItem;

	/**
	 * Конструктор
	 * @param currentItem Текущий элемент
	 */
	public MonItemStateModel(MonItem currentItem) {
		this.currentItem = currentItem;
	}
	
	/**
	 * Получение текущего состояния для этажа
	 * @param floor Этаж
	 * @return Текущее состояние
	 */
	@Override
	public MonFloorCatalogAccess getCurrent(PlanFloor floor) {
		// A null getParam1 means no catalog restriction, so every floor starts with full access;
		// otherwise only floors whose id is in getPlanCatalogsIds do.
		if (currentItem.getParam1() == null) {
			return MonFloorCatalogAccess.FULL;
		} else {
			if (currentItem.getPlanCatalogsIds().contains(floor.getId())) {
				return MonFloorCatalogAccess.FULL;
			} else {
				return MonFloorCatalogAccess.NO;
			}
		}
	}
	
	/**
	 * Получение следующего состояния для этажа
	 * @param state Текущее состояние
	 * @return Новое состояние
	 */
	@Override
	public MonFloorCatalogAccess getNext(MonFloorCatalogAccess state) {
		// Two-state toggle: FULL goes to NO and any other state goes back to FULL.
		if (state.equals(MonFloorCatalogAccess.FULL)) {
			return MonFloorCatalogAccess.NO;
		} else {
			return MonFloorCatalogAccess.FULL;
		}
	}

	/**
	 * Функция проверки, что этаж может перейти в новое состояние
	 * @param item Этаж
	 * @param newState Новое состояние для этажа
	 * @return Возможность установки нового состояния для этажа
	 */
	@Override
	public boolean isStateAvailable(PlanFloor item, MonFloorCatalogAccess newState) {
		// Every transition is allowed for every floor.
		return true;
	}	
}
