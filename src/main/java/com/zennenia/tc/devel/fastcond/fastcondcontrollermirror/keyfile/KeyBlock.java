package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.keyfile;

import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondVas;

import java.util.Collections;
import java.util.Vector;

/**
 * Класс, представляющий блок индексов (в файле ключей)
 * Содержит реализацию логики операция над блоком.
 */
public class KeyBlock {

	/**
	 * Сектор, начиная с которого хранится блок
	 */
	private KeySector firstSector;
	
	/**
	 * Фасад сохранности идентификации
	 */
	private FastCondVas vas;
	
	/**
	 * Конструктор
	 */
	public KeyBlock(FastCondVas vas){
		this.vas = vas;
		firstSector = new KeySector(vas);
	}
	
	/**
	 * Добавляет ключ в блок
	 */
	public void addKey(KeyDesc key){
		firstSector.addKey(key);
	}
	
	/**
	 * Удаляет ключ из блока
	 */
	public void removeKey(KeyDesc key){
		firstSector.removeKey(key, true);
	}
	
	/**
	 * Изменяет ключ в блоке
	 */
	public void updateKey(KeyDesc key){
		firstSector.updateKey(key);
	}
	
	/**
	 * @return минимальное значение ключа
	 */
	public KeyDesc getMin(){
		return firstSector.getMin();
	}
	
	/**
	 * @return кол-во ключей в блоке
	 */
	public int getKeysCount(){
		return firstSector.getKeysCount();
	}
	
	/**
	 * Разбивает блок пополам
	 * @return новый блок, содержащий вторую половину ключей
	 */
	public KeyBlock divBlock(){
		Vector<KeyDesc> keys = new Vector<KeyDesc>();
		firstSector.getAllKeys(keys);
		Collections.sort(keys);
		KeyBlock result = new KeyBlock(vas);
		// Replacing firstSector drops the old chain without freeing its sectors through vas.
		firstSector = new KeySector(vas);
		for (int i = 0; i < keys.size(); i++)
			if (i < keys.size() / 2)
				addKey(keys.get(i));
			else
				result.addKey(keys.get(i));
		return result;
	}
	
	/**
	 * Производит слияние блока с присоединяемым блоком.
	 * @param block присоединяемый блок
	 * @param sectorPtr адрес блока
	 */
	public void mergeBlock(KeyBlock block, short sectorPtr){
		// Moves the largest keys from the tail of the joined block into this block's last sector
		// until it is full or the joined block runs out.
		KeySector last = firstSector.getLast();
		KeySector blockLast = block.firstSector.getLast();
		while (!last.isFull()){
			if (blockLast.isEmpty())
				if (blockLast == block.firstSector)
					break;
				else
					blockLast = block.firstSector.getLast();
			KeyDesc movingKey = blockLast.getMax();
			blockLast.removeKey(movingKey, false);
			last.addKey(movingKey);
		}
		// setNext frees any sectors that followed last before linking the joined chain at
		// sectorPtr.
		last.setNext(block.firstSector, sectorPtr);
	}
	
	/**
	 * Получает все используемые ключи блока
	 * @param result ссылка на переменную, куда все добавляется
	 */
	public void getAllKeys(Vector<KeyDesc> result){
		firstSector.getAllKeys(result);
	}
	
	/**
	 * Записывает блок в контроллер, начиная с указанного сектора
	 * @param ptr точка, с которой записывается
	 */
	public void writeToController(short ptr){
		firstSector.writeToController(ptr);
	}
}
