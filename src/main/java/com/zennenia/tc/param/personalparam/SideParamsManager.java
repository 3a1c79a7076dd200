package com.zennenia.tc.param.personalparam;

import java.util.ArrayList;

/**
 * Менеджер для управления параметрами человека.
 */
public class SideParamsManager {

	/**
	 * Параметры лица.
	 */
	private ArrayList<SideParam> sideParams = new ArrayList<>();
	
	/**
	 * Список удаленных параметров, подлежащих сохранению в SQL.
	 * По сути очередь.
	 */
	private ArrayList<SideParam> delSideParams = new ArrayList<>();
	
	/**
	 * Конструктор.
	 */
	public SideParamsManager() {
		// загружаем параметры из БД.
		reload();
	}
	
	/**
	 * Перезачитываем данные по параметрам.
	 */
	public void reload() {
		sideParams.clear();
		delSideParams.clear();
		SideparamHolder.get().updateFromDb();
		for (SideParam s : SideparamHolder.get().getParamsInOrder()) {
			sideParams.add(s);
		}
	}
	
	/**
	 * Сохранение параметров.
	 */
	public void saveToSql() {
		// The list position becomes the stored order: the first parameter gets 0, the next 1, and
		// so on.
		int i = 0;
		for (SideParam param : sideParams) {
			param.setOrderIdx(i);
			i++;
		}
		SideparamHolder.get().storeToDb(sideParams, delSideParams);		
	}
	
	/**
	 * Список параметров.
	 */
	public ArrayList<SideParam> getSideParams() {
		return sideParams;
	}
	
	
	/**
	 * Число параметров.
	 * @return
	 */
	public int getSideParamsCount() {
		
		if (sideParams != null) {
			return sideParams.size();
		}
		return -1;
	}
	
	/**
	 * Если true, то можно добавлять параметры.
	 */
	public boolean canAddParams() {
		// At most 108 parameters are allowed. addParam returns null once the limit is reached.
		return sideParams.size() < 108;
	}
	
	/**
	 * Добавление параметра. 
	 * @param name - название параметра.
	 * @return созданный параметр.
	 */
	public SideParam addParam(String name) {
		
		if (!canAddParams()) {
			return null;
		}
		SideParam newParam = new SideParam(name);
		sideParams.add(newParam);
		return newParam;
	}

	/**
	 * Удаление параметра.
	 * @param param - удаляемый параметр.
	 */
	public void delParam(SideParam param) {
		sideParams.remove(param);
		// Removed parameters are kept until saveToSql, so their deletion is sent together with the
		// remaining list. reload clears this queue.
		delSideParams.add(param);
	}
	
	/**
	 * Находим ID-шник параметра в массиве параметров.
	 * @param param
	 * @return (если не нашли, то -1)
	 */
	public int getIdByParam(SideParam param) {
		int i= -1;
		for (SideParam sp : sideParams) {
			i++;
			// Identity comparison, because SideParam does not override equals.
			if (sp.equals(param)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Меняем местами параметры
	 * @param idx1
	 * @param idx2
	 */
	public void interchangeParam(int idx1, int idx2) {
		SideParam movedParam = sideParams.get(idx1);
		sideParams.remove(idx1);
		sideParams.add(idx2, movedParam);
	}
	
	/**
	 * Находим параметр по его индексу.
	 * @param paramIdx
	 * @return (если не нашли, то null)
	 */
	public SideParam getSideParam(int paramIdx) {
		for (SideParam sp : sideParams) {
			if (sp.getParamIdx() == paramIdx) {
				return sp;
			}
		}
		return null;
	}
}
