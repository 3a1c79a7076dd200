/*
 * Keeps binary objects from database tables in a local file cache and checks them against the
 * database timestamp before use. getData either answers on the caller's thread or, for QUERY_LOAD,
 * puts a request on cacheUpdateQueue for the single worker thread started by get(). Both paths
 * read the remote timestamp, compare it with the TS in the file's .meta sibling, and fetch from
 * the database only on a miss. Writes to disk happen under the instance lock, which is shared with
 * getData and store.
 */
package com.zennenia.tc.cache;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

public class Cache 
{
	/**
	 * Upper limit (16 MiB) on a cached file that loadFile will read back; larger files are treated
	 * as absent.
	 */
	public final static int MAX_OBJECT_SIZE = 16*1024*1024;
	
	/**
	 * Marker that means a fetch is in progress. Callers compare it by reference (==), so it
	 * differs from a real empty payload even though both have length zero.
	 */
	public final static byte[] WILL_FETCH = new byte[0];
	
	public final static String CACHE_DIR = 
		Common.getUserHomePath() + "/.sphinxclient/cache/";
	
	/**
	 * Each constant names the table, data column, timestamp column and file-name prefix used for
	 * one kind of object; UNDEFINED has no source and no file.
	 */
	public enum DataType 
	{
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
		
		DataType(String tableName, String dataField, String tsField, String fileNamePrefix) 
		{
			this.tableName = tableName;
			this.dataField = dataField;
			this.tsField = tsField;
			this.filenamePrefix = fileNamePrefix;
		}
		
		public String getTableName() 
		{
			return tableName;
		}
		
		public String getDataField() 
		{
			return dataField;
		}
		
		public String getTsField() 
		{
			return tsField;
		}
		
		public String getFilenamePrefix() 
		{
			return filenamePrefix;
		}
	}

	public enum UpdateRule 
	{
		RETURN_NULL,
		BLOCK_AND_LOAD,
		QUERY_LOAD
	}
	
	class CacheUpdateRequest 
	{
		public DataType dataType;
		public int dataId;
		public CacheCallback callback;
		
		public CacheUpdateRequest(DataType dataType, int dataId, CacheCallback callback) 
		{
			this.dataType = dataType;
			this.dataId = dataId;
			this.callback = callback;
		}
	}
	
	/**
	 * Filled by getData with QUERY_LOAD and drained by the worker thread in the order requests
	 * arrive.
	 */
	LinkedBlockingQueue<CacheUpdateRequest> cacheUpdateQueue = new LinkedBlockingQueue<CacheUpdateRequest>();
	
	/**
	 * Handles one request at a time. The callback is called once, with the data or null, or twice
	 * on a miss: first with WILL_FETCH and then with the fetched bytes.
	 */
	class CacheUpdateThread implements Runnable 
	{
		@Override
		public void run() 
		{
			byte[] curData;
			while (true) 
			{
				try 
				{
					CacheUpdateRequest xRequest = cacheUpdateQueue.take();
					
					int remoteTs = fetchLatestTs(xRequest.dataType, xRequest.dataId);
					
					//TODO: Возможно, обработать ошибки различным образом.
					if (remoteTs < 0) 
					{
						// A missing row or a failed query is reported to the callback as null.
						curData = null; 
					}
					else 
					{
						curData = readFromCache(xRequest.dataType, xRequest.dataId, remoteTs);
						
						if (curData == null) 
						{
							xRequest.callback.onCacheDataReady(xRequest.dataType, xRequest.dataId, WILL_FETCH);
							
							curData = fetchObject(xRequest.dataType, xRequest.dataId);
						}
					}
					
					xRequest.callback.onCacheDataReady(xRequest.dataType, xRequest.dataId, curData);
				}
				catch (Exception xE) 
				{
				}
			}
		}
	}
	
	private void Cache() 
	{
	}
	
	public void init() 
	{
		Thread xCUT = new Thread(new CacheUpdateThread());
		
		xCUT.setName("#Cache$CacheUpdateThread");
		
		xCUT.start();
	}
	
	private static Cache instance = null;
	
	/**
	 * Creates the instance on first use and starts its worker thread once.
	 */
	public static Cache get() 
	{
		if (instance == null) 
		{
			instance = new Cache();
			
			instance.init();
		}
		
		return instance;
	}
	
	/**
	 * Spreads files over up to 100 subdirectories by the last two digits of the id, e.g. 1234
	 * gives "34" and 7 gives "07".
	 */
	private String getDataHashDir(DataType dataType, int dataId) 
	{
		return String.format("%02d", dataId % 100);
	}
	
	/**
	 * E.g. OBJPHOTO_TH with id 1234 gives CACHE_DIR + "34/obj_photo_th-00001234.jpg". The ".jpg"
	 * suffix is used for every type.
	 */
	private String getDataFn(DataType dataType, int dataId) 
	{
		StringBuilder sFileName = new StringBuilder();
		
		sFileName.append(CACHE_DIR);
		sFileName.append(getDataHashDir(dataType, dataId));
		sFileName.append("/");
		sFileName.append(dataType.getFilenamePrefix());
		sFileName.append(String.format("%08d", dataId));
		sFileName.append(".jpg");
		
		return sFileName.toString();
	}
	
	private void ensureDirAvail(DataType dataType, int dataId) 
	{
		StringBuffer sFileName = new StringBuffer();
		sFileName.append(CACHE_DIR);
		sFileName.append(getDataHashDir(dataType, dataId));
		
		String sDirFullName = sFileName.toString();
		
		File bFile = new File(sDirFullName);
		
		if (!bFile.isDirectory())
		{
			if (!bFile.mkdirs()) 
			{
				System.out.println("Cannot make dirs by path: " + sDirFullName);
			}
		}
	}

	/**
	 * Returns -1 when the meta file is missing or unreadable, or when it has no TS key, since
	 * parseInt(null) throws.
	 */
	private int readTsFromMeta(String sMetaFn) 
	{
		FileInputStream xInputStream = null;
		int iTs = -1;
		
		try
		{
			xInputStream = new FileInputStream(sMetaFn);
		 
			Properties xProps = new Properties();
			xProps.load(xInputStream);
			
			iTs = Integer.parseInt(xProps.getProperty("TS"));
		}
		catch (Exception xE) 
		{
			// Can't load meta
		}
		finally 
		{
			if (xInputStream != null) 
			{
				try
				{
					xInputStream.close();
				}
				catch (Exception xE) 
				{
					
				}
			}
		}
		
		return iTs;
	}
	
	private byte[] loadFile(String sFn) 
	{
		FileInputStream xInputStream = null;
		FileChannel xInputChannel = null;
		byte[] bData = null;
		
		try
		{
			xInputStream = new FileInputStream(sFn);
			
			xInputChannel = xInputStream.getChannel();
			
			long iFileSize = xInputChannel.size();
			
			// Returning here skips the read, and the finally block still closes the stream.
			if (iFileSize > MAX_OBJECT_SIZE) 
			{
				return null;
			}
		 
			bData = new byte[(int) iFileSize];
			
			int iRead;
			int iCurPos = 0;
			
			// A single read may return fewer bytes, so reading continues until the array is full.
			// A read that returns less than one byte before then gives null.
			while (iCurPos < iFileSize) 
			{
				iRead = xInputStream.read(bData, iCurPos, ((int)iFileSize)-iCurPos);
				
				if (iRead < 1) 
				{
					return null;
				}
				
				iCurPos += iRead;
			}
		}
		catch (Exception xE) 
		{
			
		}
		finally 
		{
			if (xInputStream != null) 
			{
				try
				{
					xInputStream.close();
				}
				catch (Exception xE) 
				{
					
				}
			}
		}
		
		return bData;
	}
	
	private void saveFile(String sFn, byte[] bData) 
	{
		FileOutputStream xOutputStream = null;
		boolean bFailed = false;
		
		try 
		{
			xOutputStream = new FileOutputStream(sFn);
		
			xOutputStream.write(bData);
		}
		catch (Exception xE) 
		{
			bFailed = true;
		}
		finally 
		{
			if (xOutputStream != null) 
			{
				try
				{
					xOutputStream.close();
				}
				catch (Exception xE) 
				{
					
				}
			}
			
			// A partly written file is removed, so loadFile finds nothing and the object is fetched again.
			if (bFailed) 
			{
				new File(sFn).delete();
			}
		}
	}
	
	private void saveMeta(String sFn, int iDataTs) 
	{
		// Properties format, so readTsFromMeta can read it back under the key TS.
		String sContent = "TS=" + iDataTs;
		
		saveFile(sFn, sContent.getBytes());
	}
	
	/**
	 * Returns the timestamp column for one row, or -1 for a null type, a missing row or any
	 * exception. The connection goes back to the pool in finally on every path.
	 */
	private int fetchLatestTs(DataType dataType, int dataId) 
	{
		if (dataType == null) 
		{
			return -1;
		}
		
		SqlConnection xConn = null;
		
		try 
		{
			xConn = SqlPool.alloc();
		
			ResultSet rs = xConn.query("SELECT " + dataType.getTsField() + " FROM " + dataType.getTableName() + " WHERE ID=" + dataId);
			
			if (rs.next()) 
			{
				return rs.getInt(dataType.getTsField());
			}
		}
		catch (Exception xE) 
		{
			
		}
		finally 
		{
			SqlPool.release(xConn);
		}
		
		return -1;
	}
	
	private byte[] fetchObject(DataType dataType, int dataId) 
	{
		if (dataType == null) 
		{
			return null;
		}
		
		SqlConnection xConn = null;
		
		try 
		{
			xConn = SqlPool.alloc();
		
			// The timestamp is read in the same query as the data, so the TS stored in the meta
			// matches the bytes that are written.
			ResultSet rs = xConn.query("SELECT " + dataType.getTsField() + "," + dataType.getDataField() + " FROM " + dataType.getTableName() + " WHERE ID=" + dataId);
			
			if (rs.next()) 
			{
				byte[] bData = rs.getBytes(dataType.getDataField());
				int iDataTs = rs.getInt(dataType.getTsField());
				
				String dataFn = getDataFn(dataType, dataId);
				String metaFn = dataFn + ".meta";
				
				// Locks on the same monitor as getData and store, so two writers never interleave
				// the data file and its meta.
				synchronized (this) 
				{
					ensureDirAvail(dataType, dataId);
					
					saveFile(dataFn, bData);
					
					saveMeta(metaFn, iDataTs);
				}
				
				// The bytes are returned even if writing them to disk failed.
				return bData;
			}
		}
		catch (Exception xE) 
		{
			
		}
		finally 
		{
			SqlPool.release(xConn);
		}
		
		return null;
	}

	/**
	 * Because the method is synchronized, the database round trips of RETURN_NULL and
	 * BLOCK_AND_LOAD hold the lock, and other getData and store calls wait for them. QUERY_LOAD
	 * only enqueues a request.
	 */
	public synchronized byte[] getData(DataType dataType, int dataId, UpdateRule updateRule, CacheCallback callback) 
	{
		if (updateRule == UpdateRule.QUERY_LOAD) 
		{
			cacheUpdateQueue.offer(new CacheUpdateRequest(dataType, dataId, callback));
			
			return WILL_FETCH;
		}
		else 
		{
			int remoteTs = fetchLatestTs(dataType, dataId);
			
			if (remoteTs < 0) 
			{
				return null;
			}
			
			if (updateRule == UpdateRule.RETURN_NULL) 
			{
				// Gives cached bytes only when they match the current remote timestamp, and never
				// queries for the data itself.
				return readFromCache(dataType, dataId, remoteTs);
			}
			else if (updateRule == UpdateRule.BLOCK_AND_LOAD) 
			{
				byte[] data = readFromCache(dataType, dataId, remoteTs);
				
				if (data == null) 
				{
					data = fetchObject(dataType, dataId);
				}
				
				return data;
			}
			else 
			{
				return null;
			}
		}
	}

	/**
	 * Callers pass only a non-negative remoteTs, so the -1 from a missing meta never matches and
	 * counts as a miss.
	 */
	private byte[] readFromCache(DataType dataType, int dataId, int remoteTs) 
	{
		String metaFn = getDataFn(dataType, dataId) + ".meta";
		
		byte[] data = null;
		
		int curTs = readTsFromMeta(metaFn);
		
		if (remoteTs == curTs) 
		{
			data = loadFile(getDataFn(dataType, dataId)); 
		}
		
		return data;
	}

	/**
	 * Writes data supplied by the caller with a timestamp the caller chose, such as one from
	 * genTs.
	 */
	public synchronized void store(DataType dataType, int dataId, int iDataTs, byte[] bData)
	{
		String dataFn = getDataFn(dataType, dataId);
		
		String metaFn = dataFn + ".meta";
		
		ensureDirAvail(dataType, dataId);
		
		saveFile(dataFn, bData);
		
		saveMeta(metaFn, iDataTs);
	}
	
	/**
	 * Seconds since the Unix epoch, cut to int.
	 */
	public static int genTs()
	{
		Date xNow = new Date();
		
		return (int)(xNow.getTime()/1000);
	}
}
