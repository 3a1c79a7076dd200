package com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.keyfile;

import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.condfile.CondData;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.utils.ByteJoin;

/**
 * Класс, представляющий запись о ключе - дескриптор
 * Содержит реализацию сортировки ключей в блоке, сериализацию 
 * дескриптора (получение byte[])
 */
public class KeyDesc implements Comparable{

	/**
	 * размер дескриптора
	 */
	public static int keyDescSize = 13;
	
	/**
	 * Позиция поля ключа в дескрипторе (бит)
	 */
	private static final int keyFieldOffset = 0;
	
	/**
	 * Размер поля ключа в дескрипторе (бит)
	 */
	private static final int keyFieldSize = 24;
	
	/**
	 * Позиция поля конфирурации ключа (бит)
	 */
	private static final int confFieldOffset = 24;
	
	/**
	 * Размер поля конфигурации ключа (бит)
	 */
	private static final int confFieldSize = 8;
	
	/**
	 * Смещение, начиная с которого находится время срока действия ключа (бит)
	 */
	private static final int expTimeOffset = 32;
	
	/**
	 * Размер поля времени срока действия ключа (бит)
	 */
	private static final int expTimeFieldSize = 32;
	
	/**
	 * Смещение, начиная с которого находится указатель на восьмибайтную группу в файле полей кадров
	 */
	private static final int framPtrFieldOffset = 64;
	
	/**
	 * Размер поля указателя на запись в файле полей кадров
	 */
	private static final int framPtrFieldSize = 24;
	
	/**
	 * Смещение, начиная с которого содержится указатель на группу в файле кондишенов
	 */
	private static final int condFieldOffset = 88;
	
	/**
	 * Размер поля указателя на группу условий в файле условий
	 */
	private static final int condFieldSize = 16;
	
	/**
	 * код ключа.
	 */
	int key;
	/**
	 * Флаги конфигурирования 
	 */
	byte conf;
	/**
	 * Время действия ключа
	 */
	int expTime;
	/**
	 * Указатель на massiveEntry
	 */
	int framPtr;
	/**
	 * Группа дополнительных условий
	 */
	CondData cond;
	
	/**
	 * Конструктор
	 */
	public KeyDesc(int key){
		this.key = key;
		conf = 0;
		// -1 sets all 32 bits of the expiry field.
		expTime = -1;
		framPtr = 0;
		cond = null;
	}
	
	/**
	 * @return код ключа.
	 */
	public int getKey(){
		return key;
	}
	/**
	 * @return Флаги конфигурирования (полный набор)
	 */
	public byte getConf(){
		return conf;
	}
	
	/**
	 * @return Время действия ключа
	 */
	public int getExpTime(){
		return expTime;
	}
	
	/**
	 * @return Флаги конфигурирования (для определенной точки),
	 * возвращает в младших двух битах
	 */
	public byte getConf(int ap){
		// Each access point ap from 1 to 4 owns two bits of conf: ap 1 bits 0-1, ap 4 bits 6-7.
		int offset = (ap - 1) * 2;
		// The shift is on a sign-extended byte; for ap 4 with the top bit set the result is masked
		// first, so only the two bits remain.
		return (byte) ((conf & (3 << offset)) >> offset);
	}
	
	/**
	 * @return Указатель на massiveEntry
	 */
	public int getFramPtr(){
		return framPtr;
	}
	
	/**
	 * Группа дополнительных условий
	 */
	public CondData getCond(){
		return cond;
	}
	
	/**
	 * задает код ключа. Номер ключа задается не больше 3-х байт.
	 */
	public void setKey(int key){
		// Only the low 24 bits are kept to fit the 24-bit key field; the constructor does not
		// mask.
		this.key = key &  0xffffff;
	}
	/**
	 * Задает флаги конфигурирования для указанной точки доступа. Биты флагов
	 * задаются в младших двух битах
	 */
	public void setConf(byte ap, byte conf){
		if (ap > 4 || ap < 1)
			return;
		// Clear the two bits of this access point before OR-ing the new value so other points are
		// untouched.
		this.conf &= ~(3 << ((ap - 1) * 2));
		this.conf |= (conf & 3) << ((ap - 1) * 2);
	}
	
	/**
	 * задает флаги конфигурирования. Все возможные параметры
	 */
	public void setConf(byte conf){
		this.conf = conf;
	}
	/**
	 * Задает время действия ключа
	 * @param expTime
	 */
	public void setExpTime(int expTime){
		this.expTime = expTime;
	}
	
	/**
	 * Задает указатель на massiveEntry
	 */
	public void setFramPtr(int framPtr){
		this.framPtr = framPtr;
	}
	
	/**
	 * Задает группу доп. условий.
	 */
	public void setCond(CondData cond){
		this.cond = cond;
	}
	/**
	 * формирует структуру дескриптора
	 * @return
	 */
	public byte[] getStruct(){
		// Bit layout in 13 bytes: key 0-23, conf 24-31, expTime 32-63, framPtr 64-87, cond pointer
		// 88-103.
		byte[] result = new byte[keyDescSize];
		ByteJoin builder = new ByteJoin(result);
		builder.write(key, keyFieldOffset, keyFieldSize);
		builder.write(conf, confFieldOffset, confFieldSize);
		builder.write(expTime, expTimeOffset, expTimeFieldSize);
		builder.write(framPtr, framPtrFieldOffset, framPtrFieldSize);
		// cond must be set before serialisation; the constructor leaves it null.
		builder.write(cond.getPtr(), condFieldOffset, condFieldSize);
		return result;
	}
	
	@Override
	public int compareTo(Object o){
		if (o == null)
			throw new NullPointerException();
		if (!(o instanceof KeyDesc))
			throw new ClassCastException();
		KeyDesc kd = (KeyDesc) o;
		// Keys compare by code only, so descriptors with the same code are equal whatever their
		// other fields.
		if (this.key == kd.key)
			return 0;
		if (this.key > kd.key)
			return 1;
		return -1;
	}
	
	@Override
	public boolean equals(Object o){
		// equals is built on compareTo, so it throws on null or a non-KeyDesc; hashCode is not
		// overridden.
		return compareTo(o) == 0;
	}
}
