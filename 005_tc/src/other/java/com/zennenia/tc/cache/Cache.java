package com.zennenia.tc.cache;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.image.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

public class Cache {
	/**
	 * Compared by reference, never by content: an empty array from elsewhere is not treated as
	 * this marker.
	 */
	public static final byte[] WILL_FETCH = new byte[0];
	public static final String CACHE_DIR = Common.getUserHomePath()+"/.sphinxclient/cache/";
	private static Cache instance = null;

	public enum DataType {
		UNDEFINED(null, null, null, null),
		OBJPHOTO_HR("PHOTO", "HIRES_RASTER", "TS", "obj_photo_hr-"),
		OBJPHOTO_TH("PHOTO", "PREVIEW_RASTER", "TS", "obj_photo_th-"),
		GUESTPHOTO_HR("GUESTPHOTO", "HIRES_RASTER", "TS", "guest_photo_hr-"),
		GUESTPHOTO_TH("GUESTPHOTO", "PREVIEW_RASTER", "TS", "guest_photo_th-"),
		MONITEMSBINDATA_HR("MONITEMS", "BINDATA", "BINDATA_TS", "mon_items_bindata_hr-"),
		PLANOBJECTSBIN_HR("PLANOBJECTSBIN", "BINDATA", "BINDATA_TS", "planobjectsbin_hr-");
		private String tableName;
		private String dataField;
		private String filenamePrefix;
		private String tsField;

		DataType(String tableName, String dataField, String tsField, String fileNamePrefix) {
			this.tableName = tableName;
			this.dataField = dataField;
			this.tsField = tsField;
			this.filenamePrefix = fileNamePrefix;
		}

		public String getTableName() {
			return tableName;
		}

		public String getDataField() {
			return dataField;
		}

		public String getTsField() {
			return tsField;
		}

		public String getFilenamePrefix() {
			return filenamePrefix;
		}
	}

	public enum UpdateRule {
		RETURN_NULL,      // Если нет в кеше - вернуть null
		BLOCK_AND_LOAD,   // Если нет в кеше - загрузить с сервера и вернуть
		QUERY_LOAD        // Добавить запрос на загрузку данных в очередь
	}

	class CacheUpdateRequest {
		public DataType dataType;
		public int dataId;
		public CacheCallback callback;

		public CacheUpdateRequest(DataType dataType, int dataId, CacheCallback callback) {
			this.dataType = dataType;
			this.dataId = dataId;
			this.callback = callback;
		}
	}

	LinkedBlockingQueue<CacheUpdateRequest> cacheUpdateQueue = new LinkedBlockingQueue<>();
	class CacheUpdateThread implements Runnable {

		@Override
		public void run() {
			// Runs for the life of the process; a failing request is logged and the loop moves on,
			// so one bad row never stops the queue.
			while (true) {
				try {
					CacheUpdateRequest request = cacheUpdateQueue.take();
					int latestTs = fetchLatestTs(request.dataType, request.dataId);
					byte[] data = null;
					// A negative timestamp means the row is missing or the query failed; the
					// callback then gets null.
					if (latestTs >= 0) {
						data = readFromCache(request.dataType, request.dataId, latestTs);
						if (data == null) {
							// WILL_FETCH is sent before the blocking fetch so the caller can tell
							// a pending download from a missing object; a second callback with the
							// data follows.
							request.callback.onCacheDataReady(request.dataType, request.dataId, WILL_FETCH);
							data = fetchObject(request.dataType, request.dataId);
						}
					}
					request.callback.onCacheDataReady(request.dataType, request.dataId, data);
				} catch (Exception xE) {
					Common.logException(xE);
				}
			}
		}
	}

	/**
	 * Запустить обновление кеша в отдельном потоке
	 */
	public void init() {
		java.lang.Thread th = new java.lang.Thread(new CacheUpdateThread());
		th.setName("#Cache$CacheUpdateThread");
		th.start();
	}

	/**
	 * Получить текущий инстанс кеша
	 * @return инстанс
	 */
	public static Cache get() {
		// Not synchronized, so two threads calling this at once can each create an instance and
		// start their own update thread.
		if (instance == null) {
			instance = new Cache();
			instance.init();
		}
		return instance;
	}

	private String getDataHashDir(DataType dataType, int dataId) {
		// Spreads files over up to 100 subdirectories by the last two digits, e.g. id 1234 goes to
		// "34". A negative id gives a name such as "-7".
		return String.format("%02d", (dataId % 100));
	}

	/**
	 * Получить имя файла с данными по идентификатору
	 * @param dataType Тип данных
	 * @param dataId Идентификатор данных
	 * @return Имя файла с данными
	 */
	public String getDataFn(DataType dataType, int dataId) {
		StringBuilder sb = new StringBuilder();
		sb.append(CACHE_DIR);
		sb.append(getDataHashDir(dataType, dataId));
		sb.append("/");
		sb.append(dataType.getFilenamePrefix());
		// Zero-padded to eight digits, e.g. id 1234 becomes "00001234"; larger ids simply get
		// longer names. Every type uses the .jpg suffix, binary data included.
		sb.append(String.format("%08d",dataId));
		sb.append(".jpg");
		return sb.toString();
	}

	private void ensureDirAvail(DataType dataType, int dataId) {
		StringBuffer sb = new StringBuffer();
		sb.append(CACHE_DIR).append(getDataHashDir(dataType, dataId));
		String dir = sb.toString();
		File dirFile = new File(dir);
		if (!dirFile.isDirectory()) {
			// A failure here is only printed; the following write then fails and is swallowed in
			// saveFile.
			if (!dirFile.mkdirs()) {
				System.out.println("Cannot make dirs by path: "+dir);

			}
		}
	}

	private int readTsFromMeta(String metaFn) {
		int ts = -1;
		FileInputStream metaInputStream = null;
		try {
			metaInputStream = new FileInputStream(metaFn);
			Properties prop = new Properties();
			prop.load(metaInputStream);
			// A missing file, missing key or non-number all yield -1, which never equals a valid
			// timestamp and forces a reload.
			ts = Integer.parseInt(prop.getProperty("TS"));
		} catch (Exception xE) {
			ts = -1;
		} finally {
			if (metaInputStream != null) {
				try {
					metaInputStream.close();
				} catch (Exception xE) {}
			}
		}
		return ts;
	}

	private byte[] loadFile(String fn) {
		FileInputStream inputStream = null;
		FileChannel inputChannel = null;
		byte[] data = null;
		try {
			File file = new File(fn);
			// When this check is true the cached file is ignored and null is returned, so the
			// caller fetches from the database.
			if (ImageHelper.canLoad4KImage(file)) {
				return null;
			}
			inputStream = new FileInputStream(file);
			inputChannel = inputStream.getChannel();
			long iFileSize = inputChannel.size();
			// Sizes past Integer.MAX_VALUE wrap in this cast; the buffer holds the whole file at
			// once.
			data = new byte[(int) iFileSize];
			int iCurPos = 0;
			int iRead;
			while (iCurPos < iFileSize) {
				iRead = inputStream.read(data, iCurPos, (int) iFileSize - iCurPos);
				// A short read means the file changed size while being read, so a partial array is
				// never returned.
				if (iRead < 1) {
					return null;
				}
				iCurPos += iRead;
			}
		} catch (Exception xE) {
			Common.logException(xE);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception xE) {
					Common.logException(xE);
				}
			}
		}
		return data;
	}

	private void saveFile(String fn, byte[] data) {
		FileOutputStream outputStream = null;
		boolean failed = false;
		try {
			outputStream = new FileOutputStream(fn);
			outputStream.write(data);
		} catch (Exception xE) {
			failed = true;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception xE) {}
			}
			// A partly written file is removed, so loadFile finds nothing and the object is fetched again.
			if (failed) {
				new File(fn).delete();
			}
		}
	}

	private void saveMeta(String fn, int ts) {
		// Written in Properties format so readTsFromMeta can parse it back.
		saveFile(fn, ("TS="+ts).getBytes());
	}

	private int fetchLatestTs(DataType dataType, int dataId) {
		if (dataType == null) {
			return -1;
		}
		SqlConnection connection = SqlPool.alloc();
		// The id is numeric, and the table and column names come only from the enum constants.
		String query = "SELECT "+dataType.getTsField()+" FROM "+dataType.getTableName()+" WHERE ID="+dataId;
		int result = -1;
		try (ResultSet sqlRes = connection.query(query)) {
			if (sqlRes.next()) {
				result = sqlRes.getInt(dataType.getTsField());
			}
		} catch (Exception xE) {
			Common.logException(xE);
		} finally {
			SqlPool.release(connection);
		}
		return result;
	}

	/**
	 * Загрузить "объект"(изображение, данные о плане и пр.) и сохранить в кеше
	 * @param dataType Тип данных
	 * @param dataId Идентификатор данных
	 * @return Байтовый массив данных
	 */
	private byte[] fetchObject(DataType dataType, int dataId) {
		if (dataType == null) {
			return null;
		}
		byte[] data = null;
		SqlConnection connection = SqlPool.alloc();
		String query = "SELECT "+dataType.getTsField()+","+dataType.getDataField()+" FROM "+dataType.getTableName()+" WHERE ID="+dataId;
		try (ResultSet sqlRes = connection.query(query)) {
			if (sqlRes.next()) {
				data = sqlRes.getBytes(dataType.getDataField());
				int dataTs = sqlRes.getInt(dataType.getTsField());
				String dataFn = getDataFn(dataType, dataId);
				String metaFn = dataFn+".meta";
				// Data is written before meta, so a reader that sees the new timestamp finds the
				// new file unless the write itself failed.
				synchronized (this) {
					ensureDirAvail(dataType, dataId);
					saveFile(dataFn, data);
					saveMeta(metaFn, dataTs);
				}
			}
		} catch (Exception xE) {
			Common.logException(xE);
		} finally {
			SqlPool.release(connection);
		}
		return data;
	}

	/**
	 * Получить данные по идентификатору в соответствии с логикой обновления кеша, и при необходимости загрузить их с сервера, или поставить в очередь на загрузку.
	 * @param dataType Тип данных
	 * @param dataId Идентификатор данных
	 * @param rule Правило обновления кеша
	 * @param callback Обратный вызов, для возврата данных по окончании фоновой загрузки
	 * @return Данные из кеша, если для ее размещения достаточно памяти, сам кеш не использует SoftReference.
	 */

	public synchronized byte[] getData(DataType dataType, int dataId, UpdateRule rule, CacheCallback callback) {
		if (rule == UpdateRule.QUERY_LOAD) {
			// Returns at once; the result reaches the callback on the update thread, so a callback
			// is required here or that thread hits a null and logs it.
			cacheUpdateQueue.offer(new CacheUpdateRequest(dataType, dataId, callback));
			return WILL_FETCH;
		}

		// Get latest TS
		int latestTs = fetchLatestTs(dataType, dataId);
		if (latestTs < 0) {
			return null;        // Object doesn't exist
		}

		if (rule == UpdateRule.RETURN_NULL) {
			return readFromCache(dataType, dataId, latestTs);
		}

		if (rule == UpdateRule.BLOCK_AND_LOAD) {
			byte[] data = readFromCache(dataType, dataId, latestTs);
			if (data == null) {
				data = fetchObject(dataType, dataId);
			}
			return data;
		}

		return null;
	}

	private byte[] readFromCache(DataType dataType, int dataId, int latestTs) {
		int cachedTs = readTsFromMeta(getDataFn(dataType, dataId)+".meta");
		// Any timestamp mismatch, newer or older, counts as stale.
		if (latestTs == cachedTs) { // Cache is updated
			return loadFile(getDataFn(dataType, dataId));
		}
		return null;
	}

	/**
	 * Сохранить данные в кеше по принудительному требованию
	 * @param dataType Тип данных
	 * @param dataId Идентификатор данных
	 * @param dataTs Timestamp данных (для контроля актуальности)
	 * @param data Данные
	 */
	public synchronized void store(DataType dataType, int dataId, int dataTs, byte[] data) {
		String dataFn = getDataFn(dataType,dataId);
		String metaFn = dataFn+".meta";
		ensureDirAvail(dataType, dataId);
		saveFile(dataFn, data);
		saveMeta(metaFn, dataTs);
	}

	public static int genTs() {
		Date now = new Date();
		// Seconds since the epoch, narrowed to int to match the stored TS values.
		return (int)(now.getTime() / 1000);
	}

}
