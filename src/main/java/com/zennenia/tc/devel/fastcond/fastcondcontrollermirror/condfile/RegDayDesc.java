package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

import java.util.Vector;

public class RegDayDesc {

	/**
	 * Содержит список интервалов регулярного дня. Значение null допустимо
	 * Интервалы обязательно должны быть отсортированы.
	 */
	private Vector<IntervalDesc> intervals;
	
	/**
	 * Задает интервалы
	 * @param intervals интервалы
	 */
	public void setIntervals(Vector<IntervalDesc> intervals){
		this.intervals = intervals;
	}
	
	/**
	 * Получает интервалы описания регулярного дня
	 * @return
	 */
	public Vector<IntervalDesc> getIntervals(){
		return intervals;
	}
	/**
	 * Формитрует массив байт для записи в 
	 * контроллер при записи списка доп. условий.
	 * @return
	 */
	public byte[] getBytes(){
		// Null and empty interval lists give the same null result; otherwise only the pointer
		// bytes of the first interval are written, so the list order decides what goes to the
		// controller.
		if (intervals == null)
			return null;
		if (intervals.size() == 0)
			return null;
		else 
			return intervals.get(0).getIntervalPtrBytes();
	}
}
