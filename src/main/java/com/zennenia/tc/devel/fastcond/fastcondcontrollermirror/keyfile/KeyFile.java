package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.keyfile;

import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondFile;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.vas.FastCondVas;

import java.util.Vector;

/**
 * Реализует логический файл ключей. Логический файл ключей
 * является зеркалом файла ключей FastCond контроллера.
 * Данные записи представлены блоками ключей.
 */
public class KeyFile extends FastCondFile{

	/**
	 * Номер файла ключей
	 */
	private static final byte keyFileDescriptorNumber = 1;
	
	/**
	 * версия файла ключей, прошитого в контроллер
	 */
	private static final byte keyFileVersion = 1;

	/**
	 * Максимальное число секторов в блоке, которое
	 * можно разбить
	 */
	public static final int maxSectorsInBlock = 22;
	
	/**
	 * Минимальное число секторов в блоке которое можно 
	 * смерджить.
	 */
	public static final int minSectorsInBlock = 21;
	
	/**
	 * Максимальное число ключей в секторе.
	 */
	public static final int maxKeysInSector = (512 - KeySector.serviceDataSize) / KeyDesc.keyDescSize;

	/**
	 * Содержит хранящиеся блоки ключей (область данных)
	 */
	private Vector<KeyBlock> keyBlocks = new Vector<KeyBlock>();
	
	/**
	 * Конструктор
	 */
	public KeyFile(FastCondVas vas){
		super(vas);
	}
	
	/**
	 * Добавляет ключ
	 * @param key добавляемый ключ
	 */
	public void addKey(KeyDesc key){
		// The first key creates one data sector and one block, kept at the same index.
		if (keyBlocks.size() == 0){
			addData();
			keyBlocks.add(new KeyBlock(vas));
			keyBlocks.get(0).addKey(key);
			return;
		}
		KeyBlock toAddBlock = keyBlocks.get(0);
		int i = 0;
		// Finds the last block whose minimum is not above the key; a key below every minimum goes
		// to the first block. i ends one past that block.
		while (i < keyBlocks.size() && key.compareTo(keyBlocks.get(i).getMin()) >= 0){
			toAddBlock = keyBlocks.get(i);
			i++;
		}
		if (i == 0)
			i = 1;
		// Split when the block already holds 22 * 39 = 858 keys.
		if (toAddBlock.getKeysCount() > (maxSectorsInBlock * maxKeysInSector - 1)){
			KeyBlock newBlock = toAddBlock.divBlock();
			// data and keyBlocks must stay index-aligned, so the new sector is inserted at the
			// same index as the new block.
			addDataAt(i);
			keyBlocks.insertElementAt(newBlock, i);
			if (key.compareTo(newBlock.getMin()) > 0)
				newBlock.addKey(key);
			else
				toAddBlock.addKey(key);
		} else
			toAddBlock.addKey(key);
	}
	
	/**
	 * Удаляет ключ
	 * @param key удаляемый ключ 
	 */
	public void removeKey(KeyDesc key){
		KeyBlock toRemoveBlock = keyBlocks.get(0);
		int i = 0;
		while (i < keyBlocks.size() && key.compareTo(keyBlocks.get(i).getMin()) >= 0){
			toRemoveBlock = keyBlocks.get(i);
			i++;
		}
		if (i == 0)
			i = 1;
		toRemoveBlock.removeKey(key);
		// Merge with the next block if both together hold fewer than 21 * 39 = 819 keys; otherwise
		// try the previous block.
		if (keyBlocks.size() > 1 && i < keyBlocks.size()
				&& (toRemoveBlock.getKeysCount() + keyBlocks.get(i).getKeysCount() < minSectorsInBlock * maxKeysInSector)){
			//Если влезает в следующий блок.
			toRemoveBlock.mergeBlock(keyBlocks.get(i), data.get(i).shortValue());
			removeData(data.get(i), false);
			keyBlocks.remove(i);
		} else if (keyBlocks.size() > 1 && i - 2 >= 0 
				&& (toRemoveBlock.getKeysCount() + keyBlocks.get(i - 2).getKeysCount() < minSectorsInBlock * maxKeysInSector)){
			keyBlocks.get(i - 2).mergeBlock(toRemoveBlock, data.get(i - 1).shortValue());
			removeData(data.get(i - 1), false);
			keyBlocks.remove(i - 1);
		}
		// An empty single block is dropped with its data sector, so an empty file has no blocks.
		if (keyBlocks.size() == 1 && keyBlocks.get(0).getKeysCount() == 0){
			removeData(data.get(0));
			keyBlocks.remove(0);
		}
	}
	
	/**
	 * Изменяет ключ
	 * @param key изменяемый ключ 
	 */
	public void updateKey(KeyDesc key){
		KeyBlock toUpdateBlock = keyBlocks.get(0);
		int i = 0;
		while (i < keyBlocks.size() && key.compareTo(keyBlocks.get(i).getMin()) >= 0){
			toUpdateBlock = keyBlocks.get(i);
			i++;
		}
		toUpdateBlock.updateKey(key);
	}
	
	/**
	 * @return Число ключей в файле
	 */
	public int getKeysCount(){
		int result = 0;
		for (KeyBlock keyBlock: keyBlocks)
			result += keyBlock.getKeysCount();
		return result;
	}
	
	/**
	 * @return Получает все имеющиеся ключи. 
	 */
	public Vector<KeyDesc> getKeys(){
		Vector<KeyDesc> result = new Vector<KeyDesc>();
		for (KeyBlock keyBlock: keyBlocks)
			keyBlock.getAllKeys(result);
		return result;
	}
	
	/**
	 * @return количество блоков ключей.
	 */
	public int getBlockCount(){
		return keyBlocks.size();
	}
	
	/**
	 * Получает число ключей для определенного блока.
	 * @param blockNum номер блока для получения кол-ва.
	 * @return данное кол-во.
	 */
	public int getKeysInBlock(int blockNum){
		return keyBlocks.get(blockNum).getKeysCount();
	}
	
	@Override
	public byte getDescriptorNumber() {
		return keyFileDescriptorNumber;
	}
	
	@Override
	public byte getFileVersion() {
		return keyFileVersion;
	}
	
	/**
	 * Записывает данные в контроллер
	 */
	public void writeToController(){
		// Block i is written at data sector i; the start sectors are written last.
		for (int i = 0; i < keyBlocks.size(); i++)
			keyBlocks.get(i).writeToController(data.get(i).shortValue());
		writeStartSectors();
	}
	
}
