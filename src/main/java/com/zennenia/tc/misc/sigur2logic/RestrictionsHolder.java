/*
 * Reads ../capabilities.ini once, when the class loads, into a single shared instance, and exposes
 * the result as one boolean through a static getter. The flag is true only if some line, split on
 * "=", has the key "backuprestore" and the value "1". A missing file leaves it false.
 */
package com.zennenia.tc.misc.sigur2logic;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

//----------------------------------------------------------------------------------
public class RestrictionsHolder
{
	boolean isSigur1_5Logic;
	
	//-----------------------------------------------------------------------------
	static
	RestrictionsHolder instance = new RestrictionsHolder();
	
	//-----------------------------------------------------------------------------
	RestrictionsHolder()
	{
		this.isSigur1_5Logic = false;
		
		try
		{
			// The path is resolved against the process working directory, not against the class
			// location.
			Scanner xFileScanner = new Scanner(new File("../capabilities.ini") );
			
			while( xFileScanner.hasNextLine() )
			{
				String sLine = xFileScanner.nextLine();
				
				String[] saFields = sLine.split("=");
				
				// Lines without "=" are skipped. Text after a second "=" is ignored, so
				// "backuprestore=1=x" still matches. Once a line sets the flag, later lines never
				// clear it.
				if( saFields.length < 2 )
					continue;
				
				if( saFields[0].equals("backuprestore")
					&& saFields[1].equals("1"))
				{
					this.isSigur1_5Logic = true;
				}
			} xFileScanner.close();
		}
		catch (FileNotFoundException xE)
		{
		}
	}
	
	//-----------------------------------------------------------------------------
	public static boolean isSigur1_5Logic()
	{
		return instance.isSigur1_5Logic;
	}
}
//----------------------------------------------------------------------------------
