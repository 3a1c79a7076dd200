/*
 * Wraps one native image handle together with the ScInstance that owns it. Each operation rejects
 * a zero handle with an ScError, calls the matching ScapiImpl native function and logs before and
 * after; a false result becomes an ScError built from the instance. Images are walked as a chain
 * through getNext, and pixel data comes from the owning instance's image cache.
 */
package com.zennenia.tc.platform.scapi;

import java.awt.Image;

public class ScImage
{
	private ScInstance scInstance;
	private long handle;

	public ScImage( ScInstance scInstance, long handle)
	{
		this.scInstance = null;
		this.handle = 0;
		this.scInstance = scInstance;
		this.handle = handle;
	}

	@Override
	public boolean equals( Object obj )
	{
        // Two wrappers are equal only if they hold the same ScInstance object, compared by
        // reference, and the same handle.
        if (!(obj instanceof ScImage objImpl)) return false;
		else
			return objImpl.scInstance == scInstance && objImpl.handle == handle;
	}

	@Override
	public int hashCode()
	{
		int r;
		r = 0;
		if( scInstance != null )
			r =(int)((long)r^ scInstance.getHandle());
		// Both handles are combined with XOR and truncated to int; for example, instance handle
		// 0x10 and image handle 0x3 give 0x13. A null instance contributes nothing, which stays
		// consistent with equals, since equals treats two null instances as equal.
		r =(int)((long)r^handle);
		return r;
	}

	public ScInstance getScInstance()
	{
		return scInstance;
	}

	public long getHandle()
	{
		return handle;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( "ScImage(" );

		sb.append( "scInstance=" ).append( scInstance );
		sb.append( ",handle=" ).append( handle );
		sb.append( ")" );

		return sb.toString();
	}


	public ScImage getNext()
			throws ScError
	{
		if( handle == 0 )
		{
			ScCommon.log( "ScImage.getNext(): handle==0" );
			throw new ScError( ScCommon.MSG_IMAGE_HANDLE_IS_NULL );
		}

		ScCommon.log("ScPackageGetNextImage(" + handle + ") ->");
		long imageHandle = ScapiImpl.ScPackageGetNextImage( handle );
		ScCommon.log("ScPackageGetNextImage(" + handle + ") -> " + imageHandle);

		// A zero handle from the native side marks the end of the chain, so callers loop until
		// they get null.
		if( imageHandle == 0 )
			return null;
		else
			return new ScImage( scInstance, imageHandle );
	}

	public ScImageInformation getInformation() throws ScError
	{
		if( handle == 0 )
		{
			ScCommon.log( "ScImage.getInformation(): handle==0" );
			throw new ScError( ScCommon.MSG_IMAGE_HANDLE_IS_NULL );
		}

		ScImageInformation r = new ScImageInformation();

		ScCommon.log( "ScPackageGetImageInformation(" + handle + "," + r + ") ->" );
		boolean b = ScapiImpl.ScPackageGetImageInformation(handle, r);
		ScCommon.log( "ScPackageGetImageInformation(" + handle + "," + r + ") -> " + b );

		if( !b )
			throw new ScError( scInstance );

		return r;
	}


	public void exportJpeg( String imagePath, long jpegQuality )
			throws ScError
	{
		if( handle == 0 )
		{
			ScCommon.log( "ScImage.exportJpeg(): handle==0" );
			throw new ScError( ScCommon.MSG_IMAGE_HANDLE_IS_NULL );
		}

		ScExportImageOptions pOptions = new ScExportImageOptions();
		pOptions.nSaveFormat = 0x010L; // JPEG
		pOptions.nJpegQuality = jpegQuality;

		ScCommon.log( "ScImageExport(" + handle + "," + imagePath + "," + pOptions + ") ->" );
		boolean b = ScapiImpl.ScImageExport( handle, imagePath, pOptions );
		ScCommon.log( "ScImageExport(" + handle + "," + imagePath + "," + pOptions + ") -> " + b );

		if( !b )
			throw new ScError( scInstance );
	}


	public void resample(long cxDPI, long cyDPI)
			throws ScError
	{
		if(handle == 0)
		{
			ScCommon.log("ScImage.resample(): handle==0");
			throw new ScError(ScCommon.MSG_IMAGE_HANDLE_IS_NULL);
		}


		ScCommon.log("ScImageResample(" + handle + "," + cxDPI + "," + cyDPI + ") ->");
		boolean b = ScapiImpl.ScImageResample(handle, cxDPI, cyDPI);
		ScCommon.log("ScImageResample(" + handle + "," + cxDPI + "," + cyDPI + ") -> " + b);
		if( !b )
			throw new ScError( scInstance );
	}

	public Image getImage() throws ScError {
		if( handle == 0 )
		{
			ScCommon.log( "ScImage.resample(): handle==0" );
			throw new ScError( ScCommon.MSG_IMAGE_HANDLE_IS_NULL );
		}

		if( scInstance == null )
		{
			ScCommon.log( "ScImage.resample(): scInstance==0" );
			throw new ScError( ScCommon.MSG_INSTANCE_HANDLE_IS_NULL );
		}

		// A non-null instance is required because the image is served by that instance's single
		// ImageCache, which every ScImage of the session goes through.
		return scInstance.getImage( handle );
	}
}
