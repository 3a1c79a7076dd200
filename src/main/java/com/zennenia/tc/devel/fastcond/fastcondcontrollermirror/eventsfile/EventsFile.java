package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.eventsfile;

import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondFile;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondVas;

/**
 * Реализует логический файл журнала событий FastCond контроллера.
 */
public class EventsFile extends FastCondFile {

	/**
	 * номер файла журнала событий
	 */
	private static final byte eventsFileDescriptorNumber = 3;
	
	/**
	 * версия файла журнала событий, прошитого в контроллер
	 */
	private static final byte eventsFileVervion = 1;
	
	/**
	 * Размер файла журнала событий, используемый по умолчанию
	 */
	public static final int defaultSectorsCount = 50;
	
	private int sectorsCount = 0;
	
	/**
	 * Конструктор
	 */
	public EventsFile(FastCondVas vas){
		// sectorsCount starts at 0, so the first setSectorsCount call removes nothing and only
		// adds.
		super(vas);
		setSectorsCount(defaultSectorsCount);
	}
	
	/**
	 * Задает размер журнала событий в контроллере
	 */
	public void setSectorsCount(int count){
		// Old sectors are removed by the previous count before the new count is stored;
		// sectorsCount must match the size of data here or data.get(0) fails.
		for (int i = 0; i < sectorsCount; i++)
			removeData(data.get(0), true);
		sectorsCount = count;
		for (int i = 0; i < sectorsCount; i++)
			addData();
	}
	
	@Override
	public byte getDescriptorNumber() {
		return eventsFileDescriptorNumber;
	}
	
	@Override
	public byte getFileVersion() {
		return eventsFileVervion;
	}
	
	/**
	 * Записывает данные в контроллер (пока только дескрипторы секторов)
	 */
	public void writeToController(){
		writeStartSectors();
	}
}
