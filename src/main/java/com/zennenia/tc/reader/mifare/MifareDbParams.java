/*
 * Resolves card-reader settings for each card family: a card class maps to a qualifier and an
 * enable-flag name, which combine with a prefix into keys such as MF_C_ENABLED. A static map
 * caches the settings and is filled from a server announce, from the server (also copied into
 * Globals) or from Globals itself. The getters read Globals while SqlConnectionFactory reports it
 * is ready, and otherwise fall back to the cached map. Until one of the init methods has filled
 * the map, reads made without a database return 0 or "".
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerPublicAnnounce;
import com.dralevel.reader.pcsc.EmMarine.EmMarineCard;
import com.dralevel.reader.pcsc.HID.HIDProxIICard;
import com.dralevel.reader.pcsc.Other.PcscOtherCard;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.emv.EmvCard;
import com.dralevel.reader.pcsc.hce.HCECard;
import com.dralevel.reader.pcsc.lf.LowFrequencyCard;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;
import com.dralevel.reader.pcsc.mifare.SmartMX.MifareSmartMXCard;
import com.dralevel.reader.pcsc.mifare.Ultralight.MifareUltralightCard;

import java.util.HashMap;
import java.util.Map;

public class MifareDbParams {
    
    /**
     * Shared cache of parameter key to value, holding Integer or String values; null means no init
     * method has filled it yet, which is what isInitDone reports.
     */
    private static Map<String, Object> map = null;
    
    /**
     * Of these qualifiers, getDbQualifier only ever returns C, DF, P, EMV_PAN, OTHER, HID, EMM and
     * BLE; the rest are for callers that build keys themselves.
     */
    public static final String CLASSIC_DB_QUALIFIER = "C";
    public static final String DESFIRE_EV1_DB_QUALIFIER = "DF";
    public static final String PLUS_DB_QUALIFIER = "P";
    public static final String PLUS_BY_DB_QUALIFIER = "P_BY";
    public static final String OTHER_DB_QUALIFIER = "OTHER";
    public static final String BLE_DB_QUALIFIER = "BLE";
    public static final String EM_MARINE_DB_QUALIFIER = "EMM";
    public static final String EMV_PAN_DB_QUALIFIER = "EMV_PAN";
    public static final String HID_DB_QUALIFIER = "HID";
    public static final String WIEGAND_DB_QUALIFIER = "WIEGAND";
    public static final String W26_DB_QUALIFIER = "W26";
    
    public static final String SERVER_DB_QUALIFIER = "SERVER";
	
	/**
	 * Matches by exact class identity with ==, so a subclass of a listed card class gets null, as
	 * does any unlisted class; for example MifareSmartMXCard shares "C" with MifareClassicCard.
	 */
	public static String getDbQualifier(Class<? extends PcscCard> cardClass) {
		// Treatment by supported format
		if (cardClass == MifareClassicCard.class || cardClass == MifareSmartMXCard.class) {
			return CLASSIC_DB_QUALIFIER;
		}
		if (cardClass == MifareDesfireEv1Card.class) {
			return DESFIRE_EV1_DB_QUALIFIER;
		}
		if (cardClass == MifarePlusCard.class) {
			return PLUS_DB_QUALIFIER;
		}
		if (cardClass == EmvCard.class) {
			return EMV_PAN_DB_QUALIFIER;
		}
		
		// Treatment by supported interface
		if (cardClass == PcscOtherCard.class || cardClass == MifareUltralightCard.class) {
			return OTHER_DB_QUALIFIER;
		}
		if (cardClass == HIDProxIICard.class) {
			return HID_DB_QUALIFIER;
		}
		if (cardClass == EmMarineCard.class || cardClass == LowFrequencyCard.class) {
			return EM_MARINE_DB_QUALIFIER;
		}
		if (cardClass == HCECard.class) {
			return BLE_DB_QUALIFIER;
		}

		return null;
	}
	
	/**
	 * Gives the flag name that pairs with getDbQualifier's qualifier to form the enable key, for
	 * example "C" with "ENABLED" reading MF_C_ENABLED.
	 */
	public static String getEnabledParamName(Class<? extends PcscCard> cardClass) {
		// Treatment by supported format
		if (cardClass == MifareClassicCard.class || cardClass == MifareSmartMXCard.class) {
			return "ENABLED";
		}
		if (cardClass == MifareDesfireEv1Card.class) {
			return "ENABLED";
		}
		if (cardClass == MifarePlusCard.class) {
			return "ENABLED";
		}
		if (cardClass == EmvCard.class) {
			return "ENABLED";
		}
		
		// Treatment by supported interface
		if (cardClass == PcscOtherCard.class || cardClass == MifareUltralightCard.class) {
			// These two classes share the OTHER qualifier, so their flag key becomes
			// MF_OTHER_READ_UID, which initWithDb also loads.
			return "READ_UID";
		}
		if (cardClass == HIDProxIICard.class) {
			return "ENABLED";
		}
		if (cardClass == EmMarineCard.class || cardClass == LowFrequencyCard.class) {
			return "ENABLED";
		}
		if (cardClass == HCECard.class) {
			return "ENABLED";
		}

		// Unlisted classes still get "ENABLED" here, even though getDbQualifier returns null for
		// them.
		return "ENABLED";
	}
	
	/**
	 * Uses the announce's map directly as the cache and, unlike initWithServer, writes nothing
	 * into Globals.
	 */
	public static void init(ServerPublicAnnounce announce) {
		map = announce.getMifareParams();
	}
    
    public static void initWithServer() {
    	// If the server returns null, the cache stays null and isInitDone stays false.
    	map = Server.get().getMifareParams();
    	// copy the server's params into the local database params
    	if (map != null) {
    		// Only Integer and String values are written to Globals; values of any other type
    		// remain in the cache only.
    		map.forEach((k, v) -> {
    			if (v instanceof Integer) {
    				Globals.get().setInt(k, (Integer) v);
    			} else if (v instanceof String) {
    				Globals.get().setString(k, (String) v);
    			}
    		});
    	}
    }
    
    public static void initWithDb() {
    	// Runs only when no cache exists yet, so after init or initWithServer this call changes
    	// nothing.
    	if (map == null) {
	    	// Building map of Mifare params and values
	    	map = new HashMap<>();
	    	// Each key is read with getInt or getString according to its kind, and the stored type
	    	// decides which getter can find it later in the cache branch, since that branch checks
	    	// instanceof.
	    	map.put("MF_P_MASTER_KEY", Globals.get().getString("MF_P_MASTER_KEY"));
	    	map.put("MF_DF_APP_KEY", Globals.get().getString("MF_DF_APP_KEY"));
	    	map.put("MF_EMV_PAN_ENABLED", Globals.get().getInt("MF_EMV_PAN_ENABLED"));
	    	map.put("MF_P_SL2_KEY", Globals.get().getString("MF_P_SL2_KEY"));
	    	map.put("MF_P_ENABLED", Globals.get().getInt("MF_P_ENABLED"));
	    	map.put("MF_HID_FIXED_FACILITY_ENABLED", Globals.get().getInt("MF_HID_FIXED_FACILITY_ENABLED"));
	    	map.put("MF_BLE_TAG_KEY", Globals.get().getString("MF_BLE_TAG_KEY"));
	    	map.put("MF_C_SOAA_FIRST_BLOCK", Globals.get().getInt("MF_C_SOAA_FIRST_BLOCK"));
	    	map.put("MF_BLE_TAG_POLICY", Globals.get().getInt("MF_BLE_TAG_POLICY"));
	    	map.put("MF_C_OFFSET", Globals.get().getInt("MF_C_OFFSET"));
	    	map.put("MF_P_BY_ID", Globals.get().getString("MF_P_BY_ID"));
	    	map.put("MF_P_DATA_MODE", Globals.get().getString("MF_P_DATA_MODE"));
	    	map.put("MF_P_SL3_KEY", Globals.get().getString("MF_P_SL3_KEY"));
	    	map.put("MF_EMV_PAN_SHA1_OFFSET", Globals.get().getInt("MF_EMV_PAN_SHA1_OFFSET"));
	    	map.put("MF_P_BY_CONFIGURATION_KEY", Globals.get().getString("MF_P_BY_CONFIGURATION_KEY"));
	    	map.put("MF_P_BY_ENABLED", Globals.get().getInt("MF_P_BY_ENABLED"));
	    	map.put("MF_BLE_SERVICE_PASSWORD", Globals.get().getString("MF_BLE_SERVICE_PASSWORD"));
	    	map.put("MF_C_ID_GEN_MODE", Globals.get().getString("MF_C_ID_GEN_MODE"));
	    	map.put("MF_P_BLOCK", Globals.get().getInt("MF_P_BLOCK"));
	    	map.put("MF_P_REVERSE", Globals.get().getInt("MF_P_REVERSE"));
	    	map.put("MF_C_REVERSE", Globals.get().getInt("MF_C_REVERSE"));
	    	map.put("MF_DF_FID", Globals.get().getInt("MF_DF_FID"));
	    	map.put("MF_C_PARITY", Globals.get().getInt("MF_C_PARITY"));
	    	map.put("MF_EMV_PAN_ENCODING", Globals.get().getInt("MF_EMV_PAN_ENCODING"));
	    	map.put("MF_HID_FIXED_FACILITY", Globals.get().getInt("MF_HID_FIXED_FACILITY"));
	    	map.put("MF_BLE_TAG_MODE", Globals.get().getString("MF_BLE_TAG_MODE"));
	    	map.put("MF_C_DATA_MODE", Globals.get().getString("MF_C_DATA_MODE"));
	    	map.put("MF_DF_ID_GEN_MODE", Globals.get().getString("MF_DF_ID_GEN_MODE"));
	    	map.put("MF_DF_ENABLED", Globals.get().getInt("MF_DF_ENABLED"));
	    	map.put("ANVIZ_ENABLED", Globals.get().getInt("ANVIZ_ENABLED"));
	    	map.put("MF_C_KEY", Globals.get().getString("MF_C_KEY"));
	    	map.put("MF_P_CONFIGURATION_KEY", Globals.get().getString("MF_P_CONFIGURATION_KEY"));
	    	map.put("MF_EMM_FIXED_FACILITY", Globals.get().getInt("MF_EMM_FIXED_FACILITY"));
	    	map.put("MF_OTHER_READ_UID", Globals.get().getInt("MF_OTHER_READ_UID"));
	    	map.put("MF_P_ID_GEN_MODE", Globals.get().getString("MF_P_ID_GEN_MODE"));
	    	map.put("MF_P_BY_KEY", Globals.get().getString("MF_P_BY_KEY"));
	    	map.put("MF_DF_PICC_MASTER_KEY_TYPE", Globals.get().getString("MF_DF_PICC_MASTER_KEY_TYPE"));
	    	map.put("MF_P_BY_TYPE", Globals.get().getString("MF_P_BY_TYPE"));
	    	
	    	// the block param is read from the database key MF_C_BLOCK
	    	map.put("MF_C_BLOCK", Globals.get().getInt("MF_C_BLOCK")); 
	    	
	    	map.put("MF_DF_PICC_MASTER_KEY", Globals.get().getString("MF_DF_PICC_MASTER_KEY"));
	    	map.put("MF_BLE_TAG_DISTANCE", Globals.get().getInt("MF_BLE_TAG_DISTANCE"));
	    	map.put("MF_HID_ENABLED", Globals.get().getInt("MF_HID_ENABLED"));
	    	map.put("MF_EMM_ENABLED", Globals.get().getInt("MF_EMM_ENABLED"));
	    	map.put("MF_EMV_PAN_FF3_KEY", Globals.get().getString("MF_EMV_PAN_FF3_KEY"));
	    	map.put("MF_P_TYPE", Globals.get().getString("MF_P_TYPE"));
	    	map.put("MF_W26_FACILITY_ENABLED", Globals.get().getInt("MF_W26_FACILITY_ENABLED"));
	    	map.put("SERVER_UUID", Globals.get().getString("SERVER_UUID"));
	    	map.put("MF_W26_FACILITY", Globals.get().getInt("MF_W26_FACILITY"));
	    	map.put("MF_EMM_FIXED_FACILITY_ENABLED", Globals.get().getInt("MF_EMM_FIXED_FACILITY_ENABLED"));
	    	map.put("MF_P_BY_MASTER_KEY", Globals.get().getString("MF_P_BY_MASTER_KEY"));
	    	map.put("MF_W26_FACILITY_VISIBLE", Globals.get().getInt("MF_W26_FACILITY_VISIBLE"));
	    	map.put("MF_WIEGAND_MODE", Globals.get().getString("MF_WIEGAND_MODE"));
	    	map.put("MF_DF_AID", Globals.get().getString("MF_DF_AID"));
	    	map.put("MF_P_BY_SECTOR", Globals.get().getInt("MF_P_BY_SECTOR"));
	    	map.put("MF_C_SOAA_LAST_BLOCK", Globals.get().getInt("MF_C_SOAA_LAST_BLOCK"));
	    	map.put("MF_DF_APP_KEY_NUMBER", Globals.get().getInt("MF_DF_APP_KEY_NUMBER"));
	    	map.put("MF_DF_DATA_MODE", Globals.get().getString("MF_DF_DATA_MODE"));
	    	map.put("MF_C_SOAA_ENABLED", Globals.get().getInt("MF_C_SOAA_ENABLED"));
	    	map.put("MF_C_SOAA_KEY", Globals.get().getString("MF_C_SOAA_KEY"));
	    	map.put("MF_C_ENABLED", Globals.get().getInt("MF_C_ENABLED"));
	    	map.put("MF_P_KEY", Globals.get().getString("MF_P_KEY"));
	    	map.put("MF_P_BY_SL2_KEY", Globals.get().getString("MF_P_BY_SL2_KEY"));
	    	map.put("MF_C_SOAA_SITE_ID", Globals.get().getString("MF_C_SOAA_SITE_ID"));
	    	map.put("MF_DF_OFFSET", Globals.get().getInt("MF_DF_OFFSET"));
	    	map.put("MF_P_BY_SL3_KEY", Globals.get().getString("MF_P_BY_SL3_KEY"));
	    	map.put("MF_EMV_PAN_SHA1_KEY", Globals.get().getString("MF_EMV_PAN_SHA1_KEY"));
	    	map.put("MF_DF_APP_MASTER_KEY", Globals.get().getString("MF_DF_APP_MASTER_KEY"));
	    	map.put("MF_P_SL1_TREAT_AS_CLASSIC", Globals.get().getInt("MF_P_SL1_TREAT_AS_CLASSIC"));
	    	map.put("MF_DF_REVERSE", Globals.get().getInt("MF_DF_REVERSE"));
        }
    }
    
    /**
     * True once any init method has put a non-null map in place.
     */
    public static boolean isInitDone() {
    	return map != null;
    }

    /**
     * Setters always use the "MF_" prefix and write only to Globals, so values already in the
     * cache are not updated.
     */
    public static void setInt(String qualifier, String name, int value) {
        Globals.get().setInt("MF_" + qualifier + "_" + name, value);
    }

    public static void setString(String qualifier, String name, String value) {
    	Globals.get().setString("MF_" + qualifier + "_" + name, value);
    }
    
    /**
     * The defaultValue passed from here, 0, only matters in the database branch.
     */
    public static int getInt(String qualifier, String name) {
    	return getInt(qualifier, name, 0, "MF_");
    }
    
    public static int getInt(String qualifier, String name, int defaultValue) {
        return getInt(qualifier, name, defaultValue, "MF_");
    }
    
    public static int getInt(String qualifier, String name, int defaultValue, String paramQualifier) {
        // For example, qualifier "C" and name "OFFSET" with prefix "MF_" give the key
        // "MF_C_OFFSET".
        String key = paramQualifier + qualifier + "_" + name;
        if (SqlConnectionFactory.isInitDone()) {
            // database available: read the param, falling back to the default
            return Globals.get(). computeIfAbsentInt(key, () -> defaultValue);
        } else if (map != null) {
        	// no database: use the cached params
        	Object value = map.get(key);
        	// A value stored as a String under an int key is not converted and falls through to 0.
        	if (value instanceof Integer) {
        		return (Integer) value;
        	}
        }
        // Reached when there is no database and either the cache is null or its value is not an
        // Integer.
        return 0;
    }
    
    public static String getString(String qualifier, String name) {
    	return getString(qualifier, name, "MF_");
    }
    
    /**
     * Builds the key the same way as getInt, for example "P_BY" and "KEY" give "MF_P_BY_KEY".
     */
    public static String getString(String qualifier, String name, String paramQualifier) {
        String key = paramQualifier + qualifier + "_" + name;
        if (SqlConnectionFactory.isInitDone()) {
            // database available: read the param, falling back to an empty string
            return Globals.get().computeIfAbsentString(key, () -> "");
        } else if (map != null) {
        	// no database: use the cached params
	    	Object value = map.get(key);
	    	// A missing key or an Integer value under this key falls through to "".
	    	if (value instanceof String) {
	    		return (String) value;
	    	}
        }    	
    	// Reached when there is no database and either the cache is null or its value is not a
    	// String.
    	return "";
    }
}
