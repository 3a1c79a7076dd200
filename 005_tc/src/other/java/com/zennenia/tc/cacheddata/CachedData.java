package com.zennenia.tc.cacheddata;

import com.zennenia.tc.Common;
import com.zennenia.tc.cache.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;

/**
 * Класс для работы с кешированными данными
 * @param <T> Тип данных (должен реализовывать наследование BinObject)
 */
public class CachedData<T extends BinObject> {
	private Class dataClass;
	private Cache.DataType type;
	private int dataId;
	private String filePath;
	private SoftReference softData;
	/**
	 * volatile so the spin checks in getData and getBytes see a value written by another thread.
	 */
	private volatile byte[] bytes;
	private final Object bytesMutex = new Object();

	public CachedData(Class dataClass, Cache.DataType type, int dataId) {
		this.dataClass = dataClass;
		this.dataId = dataId;
		this.type = type;
		softData = null;
		this.filePath = Cache.get().getDataFn(type, dataId);
	}

	public CachedData(Class dataClass, byte[] bytes) {
		this.dataClass = dataClass;
		// Nothing fills this instance later, so the pending-fetch marker is kept as no bytes; the
		// waits in getData and getBytes would otherwise never end.
		this.bytes = (bytes == Cache.WILL_FETCH) ? null : bytes;
		type = Cache.DataType.UNDEFINED;
		// An id of -1 tells loadImageData to read from filePath instead of the cache; for this
		// constructor filePath is null.
		dataId = -1;
		softData = null;
	}

	public CachedData(Class dataClass, URL url) throws IOException {
		this.dataClass = dataClass;
		this.type = Cache.DataType.UNDEFINED;
		this.dataId = -1;
		this.filePath = "";

		try {
			this.filePath = url.toURI().getPath();
		} catch (URISyntaxException xE) {
			// filePath is still "" at this point, so the message never shows the failing URL.
			throw new IOException("Incorrect URI with path: \""+filePath+"\"");
		}
		File dataFile = new File(filePath);
		if (!dataFile.isFile()) {
			throw new IOException("File \""+filePath+"\" not found");
		}
		softData = null;
	}

	/**
	 * Применяется в случае сохранения изображения в кеше
	 * @param type Тип данных
	 * @param iDataId Идентификатор данных
	 */
	public void markSaved(Cache.DataType type, int iDataId) {
		// Only changes identity; bytes already loaded stay, and a later reload after
		// clearCachedData goes through the cache with this id.
		this.dataId = iDataId;
		this.type = type;
	}

	/**
	 * Получить тип кешируемых данных
	 * @return Тип кешируемых данных
	 */
	public Cache.DataType getDataType() {
		return type;
	}

	/**
	 * Получить данные по ссылке на кеш или загрузить из файла
	 * @return Данные
	 */
	public T getData() {
		loadImageData();
		if (softData != null) {
			T result = (T) softData.get();
			if (result != null) {
				return result;
			}
		}
		// Дождаться окончания фоновой загрузки
		if (bytes == Cache.WILL_FETCH) {
			synchronized (bytesMutex) {
				if (bytes == Cache.WILL_FETCH) {
					try {
						bytesMutex.wait();
					} catch (InterruptedException ignored) {}
				}
			}
		}
		if (softData != null) {
			T result = (T) softData.get();
			if (result != null) {
				return result;
			}
		}
		T result = null;
		try {
			// Any failure to build or parse leaves result null, and that null is wrapped and
			// returned; later calls retry because the reference then yields null.
			result = (T) dataClass.newInstance();
			result.fromBytes(bytes);
		} catch (Exception ex) {
			/* Равнозначно тому как если бы в данном изображении
			ошибка в разборке, уже никогда не будет возможности разобраться
			*/
		}
		softData = new SoftReference(result);
		return result;
	}

	/**
	 * Получить байт-массив данных из кеша или загрузить из файла
	 * @return Байт-массив данных
	 */
	public byte[] getBytes() {
		loadImageData();
		if (bytes == Cache.WILL_FETCH) {
			synchronized (bytesMutex) {
				if (bytes == Cache.WILL_FETCH) {
					try {
						bytesMutex.wait();
					} catch (InterruptedException ignored) {}
				}
			}
		}
		return bytes;
	}

	public void clearCachedData() {
		bytes = null;
		softData = null;
	}
	/**
	 * Выполняет загрузку из файла
	 * @param sFn Путь загрузки
	 * @return  Байтовый массив данных
	 * @throws IOException Ошибка чтения файла
	 */
	private static byte[] loadFile(String sFn) throws IOException {
		FileInputStream xInputStream = null;
		FileChannel xInputChannel = null;
		byte[] bData = null;
		try {
			xInputStream = new FileInputStream(sFn);
			xInputChannel = xInputStream.getChannel();
			long iFileSize = xInputChannel.size();
			bData = new byte[(int) iFileSize];
			int iCurPos = 0;
			int iRead;
			while (iCurPos < iFileSize) {
				iRead = xInputStream.read(bData, iCurPos, (int) iFileSize - iCurPos);
				if (iRead < 1) {
					// A short read gives null rather than partial data; other failures are
					// rethrown as IOException carrying the path.
					return null;
				}
				iCurPos += iRead;
			}
		} catch (Exception xE) {
			throw new IOException("Load file " + sFn + " exception: " + xE.toString());
		} finally {
			if (xInputStream != null) {
				try {
					xInputStream.close();
				} catch (Exception xE) {
				}
			}
		}
		return bData;
	}

	private void loadImageData() {
		try {
			if (bytes == null) {
				if (dataId == -1) {
					bytes = loadFile(filePath);
				} else {
					// Blocks the calling thread on the database and disk; a missing object leaves
					// bytes null, so the next call tries again.
					bytes = Cache.get().getData(type, dataId, Cache.UpdateRule.BLOCK_AND_LOAD, null);
				}
			}
		} catch (IOException ex) {
			Common.logException(ex);
		}
	}
}
