/*
 * Holds the serialized bytes of a BinObject subclass, which come from the cache, from the caller
 * or from a local file named by a URL. getData builds the object on demand with
 * dataClass.newInstance and fromBytes. It keeps the result behind a SoftReference, so the object
 * can be collected and rebuilt from the bytes. getData and getBytes block on bytesMutex while
 * bytes holds the Cache.WILL_FETCH marker.
 */
package com.zennenia.tc.cacheddata;

import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.cache.Cache.DataType;
import com.zennenia.tc.cache.Cache.UpdateRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;

public class CachedData<T extends BinObject> 
{
	private Class dataClass;
	private DataType type;
	private int dataId;
	private SoftReference softData;
	private volatile byte[] bytes;
	
	private final Object bytesMutex = new Object();
	
	public CachedData(Class dataClass, DataType dataType, int dataId)
	{		
		this.dataClass = dataClass;
		
		this.dataId = dataId;
		
		type = dataType;
		
		softData = null;
		
		// BLOCK_AND_LOAD never returns WILL_FETCH, so bytes here is the data or null.
		this.bytes = Cache.get().getData(dataType, dataId, UpdateRule.BLOCK_AND_LOAD, null);
	}

	public CachedData(Class dataClass, byte[] bytes) 
	{
		this.dataClass = dataClass;
		 
		this.type = DataType.UNDEFINED;
		 
		this.dataId = -1;
		
		// Nothing fills this instance later, so the pending-fetch marker is kept as no bytes; the
		// waits in getData and getBytes would otherwise never end.
		this.bytes = (bytes == Cache.WILL_FETCH) ? null : bytes;
		
		softData = null;
	}
	
	/**
	 * Throws IOException when the URL has no valid URI or its path is not a regular file.
	 */
	public CachedData(Class dataClass, URL xURL) throws IOException 
	{
		this.dataClass = dataClass;
		
		this.type = DataType.UNDEFINED;
		
		this.dataId = -1;
		
		String sPath = "";
		
		try 
		{
			sPath = xURL.toURI().getPath();
		}
		catch (URISyntaxException xE) 
		{
			throw new IOException("Incorrect URI with path: \"" + sPath + "\"");
		}
		
		File dFile = new File(sPath);
		
		if (!dFile.isFile()) 
		{
			throw new IOException("File \"" + sPath + "\" not found");
		}
		
		bytes = loadFile(sPath);
		
		softData = null;
	}
	
	/**
	 * Changes only the identity fields and leaves the bytes as they are.
	 */
	public void markSaved(DataType dataType, int dataId) 
	{
		this.dataId = dataId;
		this.type = dataType;
	}
	
	public DataType getDataType() 
	{
		return type;
	}

	public T getData() 
	{
		if (softData != null) 
		{
			T t = (T) softData.get();
			
			if (t != null) 
			{
				return t;
			}
		}
		
		if (bytes == Cache.WILL_FETCH) 
		{
			synchronized (bytesMutex) 
			{
				// Checked again under the lock, so the wait happens only while the marker is still
				// set.
				if (bytes == Cache.WILL_FETCH) 
				{
					try 
					{
						bytesMutex.wait();
					}
					catch (InterruptedException xIE) 
					{
						
					}
				}
			}
		}
		
		// Checked again after a possible wait, in case the object was built in the meantime.
		if (softData != null) 
		{
			T t = (T) softData.get();
			
			if (t != null) 
			{
				return t;
			}
		}

		T data = null;
		
		try 
		{
			data = (T)dataClass.newInstance();
			data.fromBytes(bytes);
		}
		catch (Exception xE) 
		{
			
		}
		
		// When decoding fails, null is held here. The first check then finds no object, so the
		// next call decodes again.
		softData = new SoftReference(data);
		
		return data;
	}
	
	public byte[] getBytes()
	{
		if (bytes == Cache.WILL_FETCH) 
		{
			synchronized (bytesMutex) 
			{
				if (bytes == Cache.WILL_FETCH) 
				{
					try 
					{
						bytesMutex.wait();
					}
					catch (InterruptedException e) 
					{
						
					}
				}
			}
		}
		
		return bytes;
	}
	
	/**
	 * Unlike the cache's loader, it has no size limit and reports failures as IOException. An
	 * early end of the file still gives null.
	 */
	private static byte[] loadFile(String sFn) throws IOException
	{
		FileInputStream xInputStream = null;
		FileChannel xInputChannel = null;
		byte[] bData = null;
		
		try
		{
			xInputStream = new FileInputStream(sFn);
			
			xInputChannel = xInputStream.getChannel();
			
			long iFileSize = xInputChannel.size();
		 
			bData = new byte[(int) iFileSize];
			
			int iRead;
			int iCurPos = 0;
			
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
			throw new IOException("Load file " + sFn + " exception: " + xE.toString());
		}
		finally 
		{
			if (xInputStream != null) 
			{
				try
				{
					xInputStream.close();
				}
				catch (Exception e) 
				{
					
				}
			}
		}
		
		return bData;
	}
}
