/*
 * Owns one session of the native scanning API. The constructor initializes the session and keeps
 * the returned handle, and the other types reach the native side through it to create or open
 * packages, list TWAIN sources and open scanners. Every public operation first rejects a zero
 * handle, then calls ScapiImpl and logs the call and its result. It throws ScError(this) when the
 * native side signals failure with false, null, zero or a negative count. The session ends through
 * close, which runs when called directly, when the main window's notifier fires, or on
 * finalization; termination itself runs on an ExecutionManager task.
 */
package com.zennenia.tc.platform.scapi;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.docrecog.ExecutionManager;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Image;

public class ScInstance
{
	private long handle;
	private ImageCache imageCache;
	private boolean isClosed = false;
	/**
	 * A method reference to close, registered with the main window's notifier so that a
	 * notification closes this session.
	 */
	private Notifier.Callback exitListener;

	public ScInstance() throws ScError
	{
		// A null apiRoot is passed through to ScInitialize unchanged.
		this( null );
	}

	public ScInstance( String apiRoot ) throws ScError
	{
		exitListener = this::close;
		handle = 0;
		ScCommon.log( "ScInitialize(" + apiRoot + ") ->" );
		// Initialization must succeed first: a zero handle throws here, so a failed instance gets
		// no cache and registers no listener.
		handle = ScapiImpl.ScInitialize( apiRoot );
		ScCommon.log( "ScInitialize(" + apiRoot + ") -> " + handle );
		if( handle == 0 )
			throw new ScError( ScCommon.MSG_INIT_FAILED );

		imageCache = new ImageCache();
		// The cache gets a reference back to this instance; getImage delegates to it for every
		// ScImage of this session.
		imageCache.setScInstance( this );
		ScCommon.log( "Cognitive Scanify API version: " + ScapiImpl.ScGetScanifyAPIVersion() );
		MainWindow.get().addNotifierListener(exitListener);
	}

	public long getHandle()
	{
		return handle;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( "ScInstance(" );

		sb.append( "handle=" ).append( handle );
		sb.append( ")" );

		return sb.toString();
	}


	public String getScanifyAPIVersion()
	{
		ScCommon.log( "ScGetScanifyAPIVersion() ->" );
		String r = ScapiImpl.ScGetScanifyAPIVersion();
		ScCommon.log( "ScGetScanifyAPIVersion() -> " + r );
		return r;
	}

	public void close() {
		synchronized (this) {
			// Under the lock, isClosed makes close idempotent. The first call schedules
			// termination, and later calls, including the one from finalize, return at once.
			if (isClosed) return;

			// Termination is handed to an ExecutionManager task, so close returns before
			// ScTerminate has run. Until the task clears the handle, it stays non-zero and the
			// handle checks in other methods still pass.
			ExecutionManager.get().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						// Skips termination when the handle is already zero.
						if (handle == 0) return;
						ScCommon.log("ScTerminate(" + handle + ") ->");
						boolean b = ScapiImpl.ScTerminate(handle);
						ScCommon.log("ScTerminate(" + handle + ") -> " + b);
						// On a false result the handle stays non-zero; the error is caught just
						// below and only logged.
						if (!b) throw new ScError(ScInstance.this);
						handle = 0;
					} catch (ScError xE) {
						ScCommon.log(xE.getMessage() + "\n" + xE.getStackTrace());
					}
				}
			});

			isClosed = true;
		}
	}


	@Override
	protected void finalize()
	{
		// Lets an instance that was never closed schedule termination when it is garbage
		// collected, while the isClosed flag prevents a second schedule.
		close();
	}


	public void setOption(String key, String value)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.setOption(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScSetOption(" + handle + "," + key + "," + value + ") ->");
		boolean b = ScapiImpl.ScSetOption(handle, key, value);
		ScCommon.log("ScSetOption(" + handle + "," + key + "," + value + ") -> " + b);
		if(!b)
			throw new ScError(this);
	}


	public String getOption(String key)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.getOption(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScGetOption(" + handle + "," + key + ") ->");
		String s = ScapiImpl.ScGetOption(handle, key);
		ScCommon.log("ScGetOption(" + handle + "," + key + ") -> " + s);
		if(s == null)
			throw new ScError(this);

		return s;
	}


	public void setupContext(String contextIniFileName)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.setupContext(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScSetupContext(" + handle + "," + contextIniFileName + ") ->");
		boolean b = ScapiImpl.ScSetupContext(handle, contextIniFileName);
		ScCommon.log("ScSetupContext(" + handle + "," + contextIniFileName + ") -> " + b);
		if(!b)
			throw new ScError(this);
	}


	public String getContext()
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.getContext(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScGetContext(" + handle + ") ->");
		String s = ScapiImpl.ScGetContext(handle);
		ScCommon.log("ScGetContext(" + handle + ") -> " + s);
		if(s == null)
			throw new ScError(this);

		return s;
	}


	public ScPackage createPackage(String packageDir)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.createPackage(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScPackageCreate(" + handle + "," + packageDir + ") ->");
		long packageHandle = ScapiImpl.ScPackageCreate(handle, packageDir);
		ScCommon.log("ScPackageCreate(" + handle + "," + packageDir + ") -> " + packageHandle);
		if(packageHandle == 0)
			throw new ScError(this);
		else
			return new ScPackage(this, packageHandle);
	}


	public ScPackage openPackage(String packageDir, boolean readOnly)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.openPackage(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScPackageOpen(" + handle + "," + packageDir + "," + readOnly + ") ->");
		long packageHandle = ScapiImpl.ScPackageOpen(handle, packageDir, readOnly);
		ScCommon.log("ScPackageOpen(" + handle + "," + packageDir + "," + readOnly + ") -> " + packageHandle);
		if(packageHandle == 0)
			throw new ScError(this);
		else
			return new ScPackage(this, packageHandle);
	}


	public String[] getTWAINSources()
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.getTWAINSources(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScScannerGetTWAINSourceCount(" + handle + ") ->");
		// The native count is narrowed to int. A negative value signals failure, while zero gives
		// an empty array.
		int count = (int) ScapiImpl.ScScannerGetTWAINSourceCount(handle);
		ScCommon.log("ScScannerGetTWAINSourceCount(" + handle + ") -> " + count);
		if(count < 0)
			throw new ScError(this);

		String[] r = new String[count];
		for(int i = 0; i < count; i++)
		{
			ScCommon.log("ScScannerGetTWAINSourceName(" + handle + "," + i + ") ->");
			r[i] = ScapiImpl.ScScannerGetTWAINSourceName(handle, i);
			ScCommon.log("ScScannerGetTWAINSourceName(" + handle + "," + i + ") -> " + r[i]);
			// One missing name aborts the whole listing with an error instead of returning a
			// partial array.
			if(r[i] == null)
				throw new ScError(this);
		}
		return r;
	}


	public ScScanner createTWAINScanner(String twainName)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.createTWAINScanner(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScScannerOpen(" + handle + ",1," + twainName + ") ->");
		// The scanner kind passed to ScScannerOpen is 1 here and 2 in createFileScanner. The
		// string argument is a TWAIN source name here but a file name mask there.
		long scannerHandle = ScapiImpl.ScScannerOpen(handle, 0x01L, twainName);
		ScCommon.log("ScScannerOpen(" + handle + ",1," + twainName + ") -> " + scannerHandle);
		if(scannerHandle == 0)
			throw new ScError(this);
		else
			return new ScScanner(this, scannerHandle);
	}


	public ScScanner createFileScanner(String fileNameMask)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScInstance.createFileScanner(): handle==0");
			throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}

		ScCommon.log("ScScannerOpen(" + handle + ",2," + fileNameMask + ") ->");
		long scannerHandle = ScapiImpl.ScScannerOpen(handle, 0x02L, fileNameMask);
		ScCommon.log("ScScannerOpen(" + handle + ",2," + fileNameMask + ") -> " + scannerHandle);
		if(scannerHandle == 0)
			throw new ScError(this);
		else
			return new ScScanner(this, scannerHandle);
	}


	/**
	 * Package-private entry used by ScImage.getImage, so image lookups for every image of this
	 * session go through the single cache.
	 */
	Image getImage(long imageHandle)
			throws ScError
	{
		return imageCache.getImage(imageHandle);
	}

	public void clearImgCache()
	{
		// Only the cache is cleared; the native handle and the session are left untouched.
		imageCache.clear();
	}

}
