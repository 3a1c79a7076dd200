package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class SpecDayDesc {

	/**
	 * Задает дату, к которой относится специальный день
	 */
	private Date date;
	
	/**
	 * Задает список интервалов в специальном дне
	 * По умолчанию null (если для данного специального дня действует регулярный день). 
	 */
	private Vector<IntervalDesc> intervals;
	
	/**
	 * Конструктор
	 */
	public SpecDayDesc(){
	}
	
	/**
	 * Устанавливает дату, в которую относится специальный день
	 * @param date искомая дата
	 */
	public void setDate(Date date){
		this.date = date;
	}
	
	/**
	 * Получает дату, к которой относится специальный день
	 */
	public Date getDate(){
		return date;
	}
	
	/**
	 * Задает список интервалов, действующих в день
	 * @param intervals список интервалов
	 */
	public void setIntervals(Vector<IntervalDesc> intervals){
		this.intervals = intervals;
	}
	
	/**
	 * Получает список интервалов, действующих в день
	 */
	public Vector<IntervalDesc> getIntervals(){
		return intervals;
	}
	
	/**
	 * Формитрует массив байт для записи в контроллер - 5 байт
	 * @return
	 */
	public byte[] getBytes(){
		if (intervals == null)
			return null;
		if (intervals.size() == 0)
			return null;
		// Layout: year minus 2000, month 1 to 12, day of month, then two pointer bytes of the
		// first interval. For 2023-03-15 the first three bytes are 23, 3, 15.
		Calendar calendar = new GregorianCalendar();
    	calendar.setTimeInMillis(date.getTime());
		byte[] result = new byte[5];
		result[0] = (byte) (calendar.get(GregorianCalendar.YEAR) - 2000);
		result[1] = (byte) (calendar.get(GregorianCalendar.MONTH) + 1);
		result[2] = (byte) calendar.get(GregorianCalendar.DAY_OF_MONTH);
		// Only ptr[0] and ptr[1] are read, so the pointer array must hold at least two bytes.
		byte[] ptr = intervals.get(0).getIntervalPtrBytes();
		result[3] = ptr[0];
		result[4] = ptr[1];
		return result;
	}
}
