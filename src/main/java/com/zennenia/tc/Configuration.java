/*
 * Holds the GUI settings as a lazily created singleton. Defaults are loaded from a bundled
 * resource, values from the per-user configuration file are layered on top, and flush writes the
 * properties back to that file. Typed getters convert the string values: missing or unparsable
 * integers read as 0, and booleans are stored as 1 or 0. Setters change only the in-memory
 * properties until flush is called.
 */
package com.zennenia.tc;

import com.zennenia.tc.adminui.config.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class Configuration {
	//===============================
	//  data section
	//-------------------------------
	private static Configuration	configuration = null;
	
	private Properties	properties;
	private final String	configurationFileName;
	
	//-----------------------------
	//----- construction/destruction related
	//-----------------------------
	private static String getConfigurationFileName() {
		File xFile;
		// Windows keeps the file directly in the home directory; on other systems it lives in a
		// subdirectory, and ensureHomeDirAvail is called before that path is formed.
		if ( Common.getOsType() == OsType.WINDOWS ) {
			xFile = new File( Common.getUserHomePath() + "/.tcgui.cfg" );
		} else {
			Common.ensureHomeDirAvail();
			xFile = new File( Common.getUserHomePath() + "/.sphinxclient/tcgui.cfg" );
		}
		return xFile.getAbsolutePath();
	}

	// load defaults from resources, then override them with values from the file
	private void readConfiguration( String sFileName ) {
		/* (1) load defaults */
		Properties	xDefaultProperties = new SortedProperties();
		try {
			URL xURL = getClass().getResource( "/resources/.tcgui.cfg.default" );
			// A missing default resource is turned into an exception, so it takes the same logging
			// and fatal-error path as a failed read.
			if ( xURL == null )
				throw new IllegalStateException( "Unable to find .tcgui.cfg.default file at resources/" );
			InputStream xIS = xURL.openStream();
			xDefaultProperties.load( xIS );
		} catch ( Exception xException ) {
			Common.logException( xException );
			Common.fatalErrorNoOwner( Common.getStr("Common.Error.noDefaultConfig") );
		}
		
		/* (2) override defaults with values were stored by user */
		Properties	xProperties = new SortedProperties(xDefaultProperties);
		// ******************************** read configuration from file ***************************************
		File temp = new File(sFileName);
		// A missing file, or a directory at that path, leaves only the defaults; a read error is
		// logged and whatever was loaded before it is kept.
		if ( temp.exists() && !temp.isDirectory() )	//exists and not directory
		{
			try ( FileInputStream	xConfigInputStream = new FileInputStream( sFileName ) ) {
				xProperties.load( xConfigInputStream );
			} catch (IOException xException) {
				Common.logException( "readConfiguration() got exception", xException );
			}
		}
		
		properties = xProperties;
	}
	
	private Configuration() {
		configurationFileName = getConfigurationFileName();
		readConfiguration( configurationFileName );
	}
	//-----------------------------
	//----- implementation
	//-----------------------------
    public String	getValue( String sParameter ) {
	    return properties.getProperty( sParameter );
    }
    
	public String	getValueNoNull( String sParameter )
	{
		String	r = getValue( sParameter );
		if ( r == null )
			return "";
		else
			return r;
	}
	
    public int getValueInt( String sParameter ) {
	    int	r = 0;
	    try {
	    	// A missing key gives null, which Integer.parseInt rejects with NumberFormatException,
	    	// so absent and non-numeric values both yield 0; for example "7" gives 7 and "x" gives
	    	// 0.
	    	r = Integer.parseInt( properties.getProperty(sParameter) );
	    } catch ( NumberFormatException xE ) {
	    }
	    return r;
    }

    public boolean getValueBoolean( String sParameter ) {
	    // Any nonzero integer counts as true: "1" or "-2" gives true, while "0", "no" or a missing
	    // key gives false.
	    return getValueInt( sParameter ) != 0;
    }

    public void setValue( String sParameter, String sValue ) {
	    checkData(sParameter);
	    checkData(sValue);
	    properties.setProperty( sParameter, sValue );
    }

    public void setValueInt( String sParameter, int iValue ) {
	    checkData( sParameter );
	    properties.setProperty( sParameter, Integer.toString(iValue) );
    }
	
	// logs suspicious data: null, or longer than 10 chars with zero first 10 bytes
	private void checkData( String data ) {
		if ( data == null ) {
			Common.logException( new Exception("CONFIG ERROR, data == null") );
			return;
		}
		if ( data.length() > 10 ) {
			boolean isCorrect = false;
			for ( int i = 0; i < 10; i++ )
				if ( data.getBytes()[i] != 0 ) {
					isCorrect = true;
					break;
				}
			if ( !isCorrect ) {
				Common.logException( new Exception("CONFIG ERROR") );
			}
		}
	}

  	public void setValueBoolean( String sName, boolean bValue ) {
		// Written as 1 or 0 so that getValueBoolean reads it back through getValueInt.
		properties.setProperty( sName, bValue?"1":"0" );
	}

	/**
	 * Synchronized so that two flush calls never write the file at once; a failed write goes to
	 * errorNoOwner with the exception text, and the in-memory values stay as they are.
	 */
	public synchronized void flush() {
		try ( FileOutputStream	os = new FileOutputStream( configurationFileName ); ) {
				properties.store( os, "SPHINX GUI configuration file" );
		} catch ( Exception xE ) {
			Common.errorNoOwner( Common.getStr("Common.Error.failedToSaveConfig") + "\n" + xE );
        }
	}
	
	/**
	 * Get Singleton instance of Configuration
	 * @return the configuration
	 */
	static public synchronized Configuration get() {
		// Created on first use under the class lock, so concurrent first calls all get the same
		// instance.
		if ( configuration == null )
			configuration = new Configuration();
		return configuration;
	}
}
