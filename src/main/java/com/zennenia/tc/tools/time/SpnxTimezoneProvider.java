/*
 * Lazily builds one shared, sorted list of timezones. It reads ID and NAME pairs from the TZ
 * table, keeps only the names that the Java runtime knows as zone IDs, and adds a default entry
 * with ID 0. The list is sorted once using SpnxTimezone ordering, so the default entry comes first
 * and the rest follow by current UTC offset. Callers look entries up by numeric ID or by position.
 */
package com.zennenia.tc.tools.time;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class SpnxTimezoneProvider
{
    
    private static SpnxTimezoneProvider instance = null;
    private ArrayList<SpnxTimezone> tzData;

    private SpnxTimezoneProvider()
    {
        LinkedHashMap<String, Integer> xDbTZsNameToIdMap = new LinkedHashMap<>();
        
        SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM TZ");
            
            while(xSqlRes.next()) {
            	int iID = xSqlRes.getInt("ID");
                String sName = xSqlRes.getString("NAME");
                
                // If a NAME appears more than once, the last ID read wins, because put replaces
                // the earlier value.
                xDbTZsNameToIdMap.put(sName, iID);
            }
		} catch(Exception xE) {
        	// On a database failure the error is logged and shown to the user. Construction then
        	// goes on with an empty map, so the list holds only the default entry.
        	Common.logException(xE);
        	Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        	
        }

        finally {
        	SqlPool.release(xSqlConnection);
	    }
        
        tzData = new ArrayList<>();

        Set<String> xTzIDs = ZoneId.getAvailableZoneIds();

        tzData.add(new SpnxTimezone(0, ""));

        Set<String> xTzIDsTemp = new HashSet<>();
        
        for(String sTzID : xTzIDs) {
        	if(!xTzIDsTemp.contains(sTzID)) {
        		if(xDbTZsNameToIdMap.keySet().contains(sTzID)) {
                    tzData.add(new SpnxTimezone(xDbTZsNameToIdMap.get(sTzID), sTzID));
                    xTzIDsTemp.add(sTzID);
        		}
        	}
        }
        SpnxTimezone[] tzArray = new SpnxTimezone[tzData.size()];
        tzArray = tzData.toArray(tzArray);
        Arrays.sort(tzArray);
        
        tzData.clear();
        tzData.addAll(Arrays.asList(tzArray));
    }

    public static SpnxTimezoneProvider get()
    {
        if(instance == null)
            instance = new SpnxTimezoneProvider();

        return instance;
    }
    
    public SpnxTimezone getByID(int iID) {

        for(SpnxTimezone tz : tzData) {
            if(tz.getID() == iID)
                return tz;
        }

        return null;
    }
    
    public int getTimezonesCount() {
    	return tzData.size();
    }
    
    public SpnxTimezone getTimezoneAt(int index) {
    	// An index at or past the end returns null; a negative index is passed to get, which
    	// throws.
    	if(index < tzData.size()) {
    		return tzData.get(index);
    	}
    	
    	return null;
    }

}
