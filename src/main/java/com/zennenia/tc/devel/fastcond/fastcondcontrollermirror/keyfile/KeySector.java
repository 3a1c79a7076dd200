package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.keyfile;

import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondVas;

import java.util.Collections;
import java.util.Vector;

/**
 * Класс, описывающий сектор файла ключей Fastcond контроллера.
 * Структура сектора имеет вид:
 * 1. Указатель на следующий сектор блока (2 байта)
 * 2. Количество хранимых ключей (1 байт, от 0 до (512 - 3) / KeyDesc.keyDescSize)
 * 3. Пустое пространство, если осталось место.
 * 4. Дескрипторы ключей в секторе до заиспользованного размера.
 */
public class KeySector {
	
	/**
	 * Общий размер служебных данных
	 */
	public static final int serviceDataSize = 3;
	
	/**
	 * Содержит ключи, хранящиеся в секторе.
	 */
	private Vector<KeyDesc> keys;
	
	/**
	 * Ссылка на следующий сектор, продолжающий блок
	 */
	private KeySector nextSector;
	
	/**
	 * Указатель на следующий сектор
	 */
	private short nextPtr;
	
	/**
	 * Флаг изменения сектора
	 */
	private boolean modified;
	
	/**
	 *  фасад сохранности идентификации.
	 */
	private FastCondVas vas;
	
	/**
	 * Конструктор
	 */
	public KeySector(FastCondVas vas){
		modified = true;
		this.vas = vas;
		nextSector = null;
		nextPtr = 0;
		keys = new Vector<KeyDesc>();
	}
	
	/**
	 * @return минимальный по значению ключ, хранящийся в секторе
	 */
	public KeyDesc getMin(){
		if (keys.size() == 0)
			return null;
		return keys.get(0);
	}
	
	/**
	 * @return максимальный по значению ключ, хранящийся в секторе
	 */
	public KeyDesc getMax(){
		if (keys.size() == 0)
			return null;
		return keys.get(keys.size() - 1);
	}
	
	/**
	 * Ищет минимальный ключ в этом и следующих секторах цепочки.
	 * @param min текущий найденный минимум (или null)
	 */
	public KeyDesc findMin(KeyDesc min){
		if (keys.size() == 0)
			return min;
		KeyDesc curMin = (min == null) ? keys.get(0): min;
		if (keys.get(0).compareTo(curMin) < 0)
			curMin = keys.get(0);
		if (nextSector != null)
			return nextSector.findMin(curMin);
		else
			return curMin;
	}
	
	/**
	 * Добавляет ключ в сектор.
	 * Если сектор заполнен, ключ добавляется в следующий сектор.
	 * @param key добавляемый ключ
	 */
	public void addKey(KeyDesc key){
		// A full sector hands the key on, allocating a next sector if needed; keys stay sorted
		// within each sector.
		if (isFull()){
			getNext().addKey(key);
			return;
		}
		keys.add(key);
		Collections.sort(keys);
		modified = true;
	}
	
	/**
	 * Удаляет указанный ключ
	 * Освободившееся место заполняется ключом из следующих секторов.
	 * @param key удаляемый ключ
	 * @param firstSector указывает на то является ли первым какой-то сектор
	 */
	public void removeKey(KeyDesc key, boolean firstSector){
		if (!keys.contains(key)){
			if (nextSector != null)
				nextSector.removeKey(key, false);
			return;
		}
		// When the first key of a chain's first sector is removed, the chain minimum is moved in
		// so getMin still gives the block minimum.
		if (firstSector && keys.get(0).compareTo(key) == 0){
			keys.remove(key);
			KeyDesc movingKey = findMin(null); 
			if (movingKey != null){
				removeKey(movingKey, false);
				keys.insertElementAt(movingKey, 0);
			}
		}
		else{
			keys.remove(key);
			//переносим ключ из последнего непустого сектора цепочки
			if (nextSector != null && !nextSector.isEmpty()){
				KeySector last = nextSector.getLast();
				KeyDesc movingKey = last.getMin();
				last.removeKey(movingKey, false);
				addKey(movingKey);
			}
		}
		modified = true;
	}
	
	/**
	 * Изменяет указанный ключ
	 * @param key изменяемый ключ
	 */
	public void updateKey(KeyDesc key){
		int index = keys.indexOf(key);
		if (index == -1){
			if (nextSector != null)
				nextSector.updateKey(key);
		}else{
			keys.setElementAt(key, index);
			modified = true;
		}
	}
	
	/**
	 * @return флаг того, что сектор наполнен полностью
	 */
	public boolean isFull(){
		return keys.size() == KeyFile.maxKeysInSector;
	}
	
	/**
	 * @return флаг того, что сектор не имеет ключей
	 */
	public boolean isEmpty(){
		return keys.size() == 0;
	}
	
	/**
	 * Определяет последний заполненный сектор в цепочке
	 */
	public KeySector getLast(){
		// An empty next sector counts as the chain end even if more sectors follow it.
		if (nextSector == null || nextSector.isEmpty())
			return this;
		else
			return nextSector.getLast();
	}
	
	/**
	 * Возвращает следующий сектор, работая через него как с блоком.
	 * Если следующего нет создает его и возвращает.
	 * @return следующий сектор блока
	 */
	public KeySector getNext(){
		// A new sector is allocated only when this one is full; otherwise the result can be null.
		if (nextSector == null && isFull()){
			nextPtr = vas.allocSector();
			nextSector = new KeySector(vas);
			modified = true;
		}
		return nextSector;
	}
	
	/**
	 * @return свойство модифицированности сектора.
	 */
	public boolean isModified(){
		return modified;
	}
	
	/**
	 * Получает все используемые ключи блока
	 * @param result ссылка на переменную, куда все добавляется
	 */
	public void getAllKeys(Vector<KeyDesc> result){
		for (KeyDesc key: keys)
			result.add(key);
		if (nextSector != null)
			nextSector.getAllKeys(result);
	}
	
	/**
	 * Устанавливает ссылку на следующий сектор блока
	 * @param sector следующий сектор (или null)
	 */
	public void setNext(KeySector sector, short sectorPtr){
		free();
		nextPtr = sectorPtr;
		nextSector = sector;
		modified = true;
	}
	
	/**
	 * @return кол-во ключей в блоке
	 */
	public int getKeysCount(){
		// Counting stops at the first empty sector, matching getLast.
		if (nextSector == null || nextSector.isEmpty())
			return keys.size();
		else
			return keys.size() + nextSector.getKeysCount();
	}
	
	/**
	 * Освобождает следующие сектора блока.
	 */
	public void free(){
		if (nextSector != null){
			// Frees every sector after this one but keeps the references; setNext overwrites them
			// next.
			vas.freeSector(nextPtr);
			nextSector.free();
		}
	}
	
	/**
	 * Освобождает неиспользуемые следующие сектора.
	 * (если следующий сектор пустой, он освобождается)
	 */
	public void freeUnused(){
		if (nextSector != null){
			nextSector.freeUnused();
			if (nextSector.isEmpty()){
				vas.freeSector(nextPtr);
				nextSector = null;
				nextPtr = 0;
				modified = true;
			}
		}
	}
	
	/**
	 * Записывает данные в контроллер
	 */
	public void writeToController(short ptr){
		// Only changed sectors are rewritten, but the chain is always walked so later changes are
		// still written.
		if (modified){
			byte[] writeData = new byte[512];
			int offset = 0;
			//указатель на следующий сектор
			writeData[offset++] = (byte) ((nextPtr >> 8) & 0xff);
			writeData[offset++] = (byte) (nextPtr & 0xff);
			//записали кол-во ключей
			writeData[offset++] = (byte) (keys.size() & 0xff);
			//пустое пространство
			for (int i = 0; i < 512 - (KeyFile.maxKeysInSector * KeyDesc.keyDescSize + serviceDataSize); i++)
				writeData[offset++] = 0;
			//ключи
			for (int i = 0; i < keys.size(); i++){
				byte[] keyStruct = keys.get(i).getStruct();
				for (int j = 0; j < keyStruct.length; j++)
					writeData[offset + j] = keyStruct[j];
				offset += keyStruct.length;
			}
			while (offset < writeData.length)
				writeData[offset++] = 0;
			vas.writeSector(ptr, writeData);
			modified = false;
		}
		if (nextSector != null)
			nextSector.writeToController(nextPtr);
	}
}
