/*
 * Loads localized strings into a map and looks them up by id, replacing %n% placeholders with
 * parameters. load() must be called first; until then every lookup returns a "??? (id)"
 * placeholder. Loading merges the default-language resource, then the current-language resource,
 * then an external file under rootPath, and later sources overwrite keys from earlier ones. Ids
 * missing from the map are looked up in a database table, first for the current language and then
 * for the default one; if that also fails, the miss is logged and reported.
 */
package com.zennenia.tc;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class Strings
{
	private HashMap<String,String> map = null;		
	private String vendor = null;
	private String defaultLang = null;
	private String lang = null;
	
	public Strings()
	{        
	}
	
	public boolean load(String rootPath, String lang, String defaultLang, String vendor, String version)
	{	  
	  this.lang = lang;
	  this.defaultLang = defaultLang;
	  
      HashMap<String,String> map = new HashMap<String,String>();
	  
      // The default language is loaded first so that current-language entries overwrite it. This
      // step is skipped when no default is given or it equals lang.
      if ((defaultLang != null) && !defaultLang.equals(lang))
          appendResourceStringsToMap(map, "/resources/strings_"+defaultLang+"_utf8.txt");
	    
	  boolean r = appendResourceStringsToMap(map, "/resources/strings_"+lang+"_utf8.txt");
	  // The external file is loaded last, so its entries take precedence. If the file is missing,
	  // it is skipped without logging.
	  r = appendFileStringsToMap(map, rootPath+"/gui/extres/strings_"+lang+"_utf8.txt");
	  
	  // put on a key that already exists does not change the map's structure, so rewriting values
	  // while iterating keySet is allowed. For example, with version "2.1", "Ver $VERSION\n..." (a
	  // literal backslash-n) becomes "Ver 2.1" followed by a real line break.
	  for(String id : map.keySet())
	  {
		  String value = map.get(id);
		  
		  value = value.replace("$VERSION", version);
		  value = value.replace("\\n", "\n");
		  
		  map.put(id, value);
	  }
	  
	  // The field is assigned only after the new map is fully built and post-processed.
	  this.map = map;
	  this.vendor = vendor;
	  return true;
	}

	
	public boolean isStrAvailable(String id)
	{
      if (map == null)
          return false;
      return (map.get(id)!=null);
	}	
	
	/**
	 * Placeholders are numbered from 1. For the value "%1% of %2%", getStr(id, "a", null) returns
	 * "a of %2%", because null parameters leave their placeholder in place.
	 */
	public String getStr(String id, Object... aParams)
	{
		String r = getStrImpl(id);
		if (aParams != null && aParams.length > 0)
		{
			for (int i=0; i<aParams.length; i++)
				if (aParams[i]!=null)
					r = r.replace("%"+(i+1)+"%", aParams[i].toString());
		}
		return r;
	}

	/**
	 * Looks up keys of the form "OEM.<vendor>.<id>", using the vendor passed to load().
	 */
	public String getOEMString(String id)
	{
		return getStrImpl("OEM."+vendor+"."+id);
	}

    public Set<String> getStringKeys() 
    {
        if (map == null)
          return null;
         
        return map.keySet();
    }
    
	/**
	 * A missing resource gives a null stream; the reader then throws inside
	 * appendStreamStringsToMap, which returns false.
	 */
	private boolean appendResourceStringsToMap(Map<String,String> map, String resourceName)
	{
		try
		{
			InputStream stream =  Strings.class.getResourceAsStream(resourceName);
			return appendStreamStringsToMap(map, stream);
		}
		catch(Exception e)
		{
		    Common.logException(e);
			return false;
		}
	}
	
	private boolean appendFileStringsToMap(Map<String,String> map, String fileName)
	{
		try
		{
			InputStream stream =  new FileInputStream(fileName);
			return appendStreamStringsToMap(map, stream);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Each line is split at its first '=', so "a=b=c" gives id "a" and value "b=c". Lines with no
	 * '=' or with '=' at position 0 are skipped.
	 */
	private boolean appendStreamStringsToMap(Map<String,String> map, InputStream stream)
	{
		try
		{
			InputStreamReader rd = new InputStreamReader(stream, "UTF-8");
			BufferedReader r = new BufferedReader(rd, 128*1024);				
					
			for(String line=r.readLine(); line!=null; line=r.readLine() )
			{	        	
				int eq_index = line.indexOf('=');
				if (eq_index>0)
				{
					String id = line.substring(0, eq_index);
					String value = line.substring(eq_index+1);
					map.put(id, value);
				}
			}
		
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns null when no row matches or when any exception occurs; the connection is handed back
	 * in finally on every path.
	 */
	private String getStringFromDatabase(String id, String lang)
	{
        SqlConnection connection = null;
	    
	    try
	    {
	        connection = SqlPool.alloc();
	        ResultSet sqlRes = connection.query("SELECT ID,LANG_CODE,LOCALIZED_STR FROM LOCALIZATION_LOOKUP WHERE ID=? AND LANG_CODE=?", id, lang);
            if (!sqlRes.next())
                return null;
            return sqlRes.getString("LOCALIZED_STR");
	    }
	    catch(Exception e)
	    {
		      Common.logException(e);
		      return null;
	    }
	    finally
	    {
		      SqlPool.release(connection);
	    }
	}
	
	/**
	 * Lookup order is map, then database for lang, then database for defaultLang, then the
	 * placeholder together with a log entry and an error report.
	 */
	private String getStrImpl(String id)
	{
		if (this.map == null)
			return "??? ("+id+")";
		String s = this.map.get(id);
		if (s==null)
		    s = getStringFromDatabase(id, this.lang);
		if (s==null)
		    s = getStringFromDatabase(id, this.defaultLang);
		if (s==null)
		{
		    Common.log(String.format("Missing string %s in files, lookup table for current language '%s' and default language '%s'", id, this.lang, this.defaultLang));
		    Common.errorNoOwner(String.format("Missing string %s in files, lookup table for current language '%s' and default language '%s'", id, this.lang, this.defaultLang));
			return "??? ("+id+")";
		}
		return s;
	}	
}
