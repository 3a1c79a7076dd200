/*
 * Converts a fixed set of literal strings stored in the database into localized resource text and
 * back, and substitutes localized names for special department IDs. Each table entry pairs a
 * resource key with a literal given as UTF-8 hex. hackDbString turns a stored literal into the
 * resource text for display, and unHackDbString turns that text back into the literal. fixDepName
 * compares a department ID against IDs read from Globals.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;

import java.io.UnsupportedEncodingException;

public class LocaleHacks {
	
	/**
	 * Pairs a resource key with the exact literal expected in the database.
	 */
	static class DbHardCodedString {
		public String hardCodedStr;
		public String targetResourceStr;
		
		/**
		 * UTF-8 is a charset every Java runtime must support, so the catch should not fire; if it
		 * did, hardCodedStr would stay null.
		 */
		private void init(String targetResourceStr, byte[] hardCodedStrUtf8) {
			try {
				this.hardCodedStr = new String(hardCodedStrUtf8, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
			this.targetResourceStr = targetResourceStr;		
		}
		
		public DbHardCodedString(String targetResourceStr, byte[] hardCodedStrUtf8) {
			init(targetResourceStr, hardCodedStrUtf8);
		}
		
		/**
		 * Reads two hex digits per byte: a length of 6 gives 3 bytes from characters 0-1, 2-3 and
		 * 4-5. An odd trailing character is dropped by the integer division, and a pair that fails
		 * to parse becomes byte 0.
		 */
		public DbHardCodedString(String targetResourceStr, String hardCodedStrUtf8Hex) {
			byte[] bytes = new byte[hardCodedStrUtf8Hex.length() / 2];
		
			for (int i = 0; i < hardCodedStrUtf8Hex.length() / 2; i++) {
				byte value = 0;
				try {
					value = (byte)Integer.parseInt(hardCodedStrUtf8Hex.substring(2 * i, 2 * i + 2), 16);
				} catch (Exception e) {		
				}
				bytes[i] = value;
			}
			
			init(targetResourceStr, bytes);
		}
	}
	
	
	/**
	 * Table order matters: both lookups return the first matching entry.
	 */
	private static final DbHardCodedString dbHardCodedStrings[] = {
		new DbHardCodedString("DbStr.Zone.0", "D0B2D0BDD0B5D188D0BDD18FD18F20D182D0B5D180D180D0B8D182D0BED180D0B8D18F"),
		new DbHardCodedString("DbStr.Zone.1", "D0B2D0BDD183D182D180D0B5D0BDD0BDD18FD18F20D182D0B5D180D180D0B8D182D0BED180D0B8D18F"),
		new DbHardCodedString("DbStr.DefaultRule.Name", "D09FD0BE2DD183D0BCD0BED0BBD187D0B0D0BDD0B8D18E"),
		new DbHardCodedString("DbStr.DefaultRule.Desc", "D0A0D0B5D0B6D0B8D0BC20D0BFD0BE2DD183D0BCD0BED0BBD187D0B0D0BDD0B8D18E2E0AD0A1D0B2D0BED0B1D0BED0B4D0BDD18BD0B920D0B4D0BED181D182D183D0BF2E0AD092D181D0B520D0B2D0BDD0BED0B2D18C20D181D0BED0B7D0B4D0B0D0B2D0B0D0B5D0BCD18BD0B520D0BED0B1D18AD0B5D0BAD182D18B20D0B4D0BED181D182D183D0BFD0B00AD0B0D0B2D182D0BED0BCD0B0D182D0B8D187D0B5D181D0BAD0B820D0BFD0BED0BBD183D187D0B0D18ED18220D18DD182D0BED18220D180D0B5D0B6D0B8D0BC2E"),
		new DbHardCodedString("DbStr.DefaultGuestBadge", "D0BFD0BED181D0B5D182D0B8D182D0B5D0BBD18F2028D0BFD0BED181D182D0BED18FD0BDD0BDD18BD0B929"),
		new DbHardCodedString("DbStr.GateSm.Direct", "D09FD180D18FD0BCD0BED0B520D183D0BFD180D0B0D0B2D0BBD0B5D0BDD0B8D0B520D0BFD180D0B8D0B2D0BED0B4D0B0D0BCD0B8"),
		new DbHardCodedString("DbStr.GateSm.25_27", "D09ED182D0BAD180D18BD182D18C2C20D0B7D0B0D0BAD180D18BD182D18C2C20D181D182D0BED0BF2E20D09BD0BED0B3D0B8D0BAD0B020224222"),
		new DbHardCodedString("DbStr.GateSm.37_39_nc", "D09ED182D0BAD180D18BD182D18C2C20D0B7D0B0D0BAD180D18BD182D18C2C20D181D182D0BED0BF2E20D0A0D0B5D0B6D0B8D0BC202243222E20D09DD0BED180D0BCD0B0D0BBD18CD0BDD0BE20D0B7D0B0D0BCD0BAD0BDD183D182D18BD0B520D0B4D0B0D182D187D0B8D0BAD0B82E"),
		new DbHardCodedString("DbStr.GateSm.37_39_no", "D09ED182D0BAD180D18BD182D18C2C20D0B7D0B0D0BAD180D18BD182D18C2C20D181D182D0BED0BF2E20D0A0D0B5D0B6D0B8D0BC202243222E20D09DD0BED180D0BCD0B0D0BBD18CD0BDD0BE20D180D0B0D0B7D0BED0BCD0BAD0BDD183D182D18BD0B520D0B4D0B0D182D187D0B8D0BAD0B82E"),
		new DbHardCodedString("DbStr.GateSm.30_32_nc", "D09ED182D0BAD180D18BD182D18C20D0B820D181D182D0BED0BF2E20D0A0D0B5D0B6D0B8D0BC2022D095222E20D09DD0BED180D0BCD0B0D0BBD18CD0BDD0BE20D0B7D0B0D0BCD0BAD0BDD183D182D18BD0B520D0B4D0B0D182D187D0B8D0BAD0B82E"),
		new DbHardCodedString("DbStr.GateSm.30_32_no", "D09ED182D0BAD180D18BD182D18C20D0B820D181D182D0BED0BF2E20D0A0D0B5D0B6D0B8D0BC2022D095222E20D09DD0BED180D0BCD0B0D0BBD18CD0BDD0BE20D180D0B0D0B7D0BED0BCD0BAD0BDD183D182D18BD0B520D0B4D0B0D182D187D0B8D0BAD0B82E"),
		new DbHardCodedString("DbStr.DefaultMonView", "D09FD0BE20D183D0BCD0BED0BBD187D0B0D0BDD0B8D18E"),
	};

	
	/**
	 * Exact, case-sensitive match; input with no match, including null, comes back unchanged.
	 */
	public static String hackDbString(String s) {
		for (DbHardCodedString x : dbHardCodedStrings) {
			if (x.hardCodedStr.equals(s)) {
				return Common.getStr(x.targetResourceStr);
			}	
		}
		return s;
	}
	
	/**
	 * The resource text is looked up again for each entry on every call, so the comparison follows
	 * the current resource strings.
	 */
	public static String unHackDbString(String s) {		
		for (DbHardCodedString x : dbHardCodedStrings) {
			String str = Common.getStr(x.targetResourceStr);
			if (s.equals(str)) {
				return x.hardCodedStr;			
			}				
		}
		return s;
	}	
	
	/**
	 * Checks the four special IDs in order and returns the first match's resource text; any other
	 * ID keeps the given name.
	 */
	public static String fixDepName(String sDepName, int nDepId) {
		if (nDepId == Globals.get().getInt("ID_AUTOPARK")) {
			return Common.getStr("SpecDep.AUTOPARK");
		}
		else if (nDepId == Globals.get().getInt("ID_OFFICIAL_TRANSPORT")) {
			return Common.getStr("SpecDep.OFFICIAL_TRANSPORT");
		}
		else if (nDepId == Globals.get().getInt("ID_PERSONAL_TRANSPORT")) {
			return Common.getStr("SpecDep.PERSONAL_TRANSPORT");			
		}
		else if (nDepId == Globals.get().getInt("ID_GUESTS")) {
			return  Common.getStr("SpecDep.GUESTS");
		}
		
		return sDepName;
	}
	
}
