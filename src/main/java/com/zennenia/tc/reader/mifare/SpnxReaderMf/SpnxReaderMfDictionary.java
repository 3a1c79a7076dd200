/*
 * Loads a UTF-8 resource of name=number lines into a static map from names to short codes, then
 * answers lookups in both directions. load() must run first, since both lookups return null until
 * the map is filled; load() never clears the map, so a repeated name overwrites the earlier value.
 */
package com.zennenia.tc.reader.mifare.SpnxReaderMf;

import com.zennenia.tc.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpnxReaderMfDictionary
{
    private static final String filename = "/resources/mf_dictionary_utf8.txt";
    
    private static final Map<String, Short> dictionary = new HashMap<>();
    
    public static void load()
    {
        InputStream stream = null;
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        
        try
        {
            stream = SpnxReaderMfDictionary.class.getResourceAsStream(filename);
            streamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(streamReader);
            
            String line;
            
            while ((line = bufferedReader.readLine()) != null)
            {
                // Splits at the first '='. For "KEY=12", i is 3, giving name "KEY" and value 12; a
                // line with no '=' (i is -1) or a leading '=' (i is 0, an empty name) is skipped.
                int i = line.indexOf("=");
                
                if (i > 0)
                {
                    try
                    {
                        String stringKey = line.substring(0, i);
                        // Nothing is trimmed, so " 12", "b=3" or an out-of-range value such as
                        // 40000 throws here; that line is logged and skipped while reading goes
                        // on.
                        Short shortKey = Short.parseShort(line.substring(i + 1));
                        
                        dictionary.put(stringKey, shortKey);
                    }
                    catch (NumberFormatException ex)
                    {
                        Common.logException(ex);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            Common.logException(ex);
        }
        finally
        {
            if (bufferedReader != null)
            {
                try { bufferedReader.close(); } catch (IOException ex) {}
            }
            if (streamReader != null)
            {
                try { streamReader.close(); } catch (IOException ex) {}
            }
            if (stream != null)
            {
                try { stream.close(); } catch (IOException ex) {}
            }
        }
    }
    
    /**
     * Returns null for an unknown name.
     */
    static Short resolve(String key)
    {
        return dictionary.get(key);
    }

    /**
     * The name that stands for the given value, or null when no name does.
     */
    public static String getKeyByValue(short value)
    {
        // Scans every entry, so cost grows with the map's size; if several names share a value,
        // HashMap iteration order decides which one is returned.
        for (Map.Entry<String, Short> entry : dictionary.entrySet())
        {
            if (entry.getValue() == value)
                return entry.getKey();
        }
        return null;
    }
}
