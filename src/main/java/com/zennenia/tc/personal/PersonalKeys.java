package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyType;
import com.zennenia.tc.personaltab.pincode.PinCodeGenerator;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Contains a set of static util methods to operate on personal and personalkeys
 */
public class PersonalKeys {
	/**
	 * Try to find a keycode in PERSONAL and PERSONAL_KEYS
	 * 
	 * @param bKey is a key to search for
	 * @param ignoreId assumes, that keyCode already exists and we are editing its record owner. So all of 'its' keyCodes must be ignored
	 * @return >0 if found. -1 if not found
	 */
	public static int searchForKey(byte[] bKey, int ignoreId) {		
		if(!Common.isKeyOk(bKey))
			return -1;

		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			
			List<byte[]> similarKeysList = generateAllSimilarKeys(bKey);
			
			String keysPlaceHolders;
			// Postgres gets one "?" per similar key with the byte arrays bound as parameters;
			// other DBMS types get the keys inlined as hex literals, so both queries must be built
			// and run with the same branch.
			SqlConnection.DbmsType dbmsType = SqlConnectionFactory.getDbmsType();
		    if(dbmsType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
		        // Form '?,?,?,?'
		        keysPlaceHolders = similarKeysList.stream().map(key -> "?").collect(Collectors.joining(","));
		    } else {
		        // Form 'x'xxx', x'aaa', x'123''
		        keysPlaceHolders = similarKeysList.stream().map(key -> "x'" + Common.keyToStr(key) + "'").collect(Collectors.joining(", "));
		    }
			// Search in employees codekeys
			String query = String.format("SELECT ID FROM PERSONAL WHERE CODEKEY IN (%s) AND STATUS='AVAILABLE' AND TYPE='EMP'",
					keysPlaceHolders);
			// ignoreId of 0 or less disables the exclusion, so callers pass -1 when checking a
			// brand new key.
			if(ignoreId > 0) { query += " AND ID != " + ignoreId; }
			ResultSet xSqlRes;
			if(dbmsType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
				xSqlRes = xSqlConnection.query(query, similarKeysList.toArray());
			} else {
				xSqlRes = xSqlConnection.query(query);
			}
			// Only the first matching row is used; when several employees share a key, which ID
			// comes back is up to the database.
			if(xSqlRes.next())
				return xSqlRes.getInt("ID");
			
			// Search in additional keys
			query = String.format("SELECT PERSONAL_KEYS.EMP_ID AS PERSONAL_ID FROM PERSONAL_KEYS "
					+ "LEFT JOIN PERSONAL ON PERSONAL_KEYS.EMP_ID=PERSONAL.ID "
					+ "WHERE PERSONAL_KEYS.CODEKEY IN (%s) "
					+ "AND PERSONAL.STATUS='AVAILABLE' AND PERSONAL.TYPE='EMP'",
					keysPlaceHolders);
			if(ignoreId > 0) { query += " AND PERSONAL.ID != " + ignoreId; }
			if(dbmsType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
				xSqlRes = xSqlConnection.query(query, similarKeysList.toArray());
			} else {
				xSqlRes = xSqlConnection.query(query);
			}
			if(xSqlRes.next())
				return xSqlRes.getInt("PERSONAL_ID");
			
			// Keycode not found
			return -1;			
		} catch(Exception xE) {
			// Any failure, including a failed connection, is reported as -1, so callers cannot
			// tell "not found" from "search failed".
			Common.logException(xE);
			xE.printStackTrace();
			return -1;
		} finally {
			// Runs even when alloc threw, so release is given null in that case.
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 *
	 * @param bKey initial key
	 * @return all codes of 'initial' key written in different formats
	 */
	private static List<byte[]> generateAllSimilarKeys(byte[] bKey) {
		List<byte[]> similarKeys = new ArrayList<byte[]>();
		CodeKeyDispFormat type;
		for(int t = 0; t < CodeKeyDispFormat.values().length; t++) {
			type = CodeKeyDispFormat.values()[t];
			// PIN_LEGACY and W58DEC are never offered as equivalent formats of a card key, so keys
			// in those formats are not matched across formats.
			if(type == CodeKeyDispFormat.PIN_LEGACY || type == CodeKeyDispFormat.W58DEC) {
				continue;
			}
			byte[] key = generateSameKeyAnotherType(bKey, type);
			// A null result means the key's significant bits do not fit the target format; that
			// format is simply left out of the search list.
			if(key != null) {
				similarKeys.add(key);
			}
		}
		return similarKeys;
	}

	/**
	 * Counts zero bits starting at bit 8, right after the length byte, with bits taken low-to-high
	 * inside each byte. It stops at the first set bit, so an all-zero value returns length*8-8.
	 */
	private static int calcLeadingZeroBits(byte[] bKey) {
		int leadingZeroBits = 0;
		for(int i = 8; i < bKey.length * 8; i++) {
			if((bKey[i/8] & (1 << (i%8))) != 0) {
				break;
			} else {
				leadingZeroBits++;
			}
		}

		return leadingZeroBits;
	}


	/**
	 * For the given key converts it to the different key which contains same codekey but in another format <br>
	 * Example: <br>
	 * originalKey -> key (Similar key)<br>
	 * 8 bit 00001101 -> 26 bit 0000000000000000000001 1010<br>
	 *  &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;  8 bit 0000000 1101<br>
	 *  
	 * @param originalKey init key
	 * @param anotherType to be converted to
	 * @return new format key. smth like above or null if converting fails
	 */
	public static byte[] generateSameKeyAnotherType(byte[] originalKey, CodeKeyDispFormat anotherType) {
		if (!Common.isKeyOk(originalKey)) {
			return null;
		}
		CodeKeyDispFormat originalType = CodeKeyDispFormat.detect(originalKey);
		if (originalType == anotherType) {
			// Same type
			return originalKey.clone();
		}
		int originalLzb = calcLeadingZeroBits(originalKey);
		// Significant bits of the code. Example: a 26-bit key with 18 leading zero bits has
		// keyLength 8 and fits any format of 8 bits or more.
		int keyLength = originalType.getBitCount() - originalLzb;
		if (keyLength > anotherType.getBitCount()) {
			// Couldn't be stored in another format
			return null;
		}

		// Always 8 bytes: a length byte followed by up to 56 value bits, so every format must have
		// a bit count of 56 or less.
		byte[] key = new byte[8];
		key[0] = (byte) anotherType.getBitCount();
		// The target is padded with anotherLzb leading zero bits, so the significant bits end at
		// the same place relative to the format's end. Example: keyLength 8 into 26 bits gives 18
		// padding bits.
		int anotherLzb = anotherType.getBitCount() - keyLength;
		// Copy codekey from origin to another type
		for(int i = 8 + originalLzb; i < 8 + originalType.getBitCount(); i++) {
			if((originalKey[i/8] & (1 << (i%8))) != 0) {
				// Here is bit 1, we should set bit "to the right" in newKey
				int j = i - originalLzb + anotherLzb;
				key[j/8] |= (1 << (j%8));
			}
		}

		return key;
	}

	/**
	 * CODEKEY as a datatype is a fixed-length array: lengthbyte + value<br>
	 * So to generate codekey having only bitcount we need to set length byte and generate random value
	 * @param type - format of codekey, gives its bitcount
	 * @return generated key, not used by any employee
	 */
	public static byte[] generateAutoCodekey(CodeKeyDispFormat type) {
		int bitCount = type.getBitCount();
		// Integer division, so a bit count that is not a multiple of 8 leaves the top partial byte
		// zero.
		int byteCount = bitCount / 8;
		
		// Lengthbyte + value
		byte[] codekey = new byte[8];
		codekey[0] = (byte) bitCount;
		
		byte[] bytes = new byte[byteCount];
		boolean codekeyExists = false;
		do {			
			// Loops until the key is not in use. Because searchForKey also returns -1 on error, a
			// database failure ends the loop with an unchecked key.
			new SecureRandom().nextBytes(bytes);
			System.arraycopy(bytes, 0, codekey, 1, byteCount);
			
			// Check generated codekey for uniqueness
			codekeyExists = (searchForKey(codekey, -1) > 0);
		} while(codekeyExists);

		return codekey;
	}

	/**
	 * Set the same time to the PERSONAL/PERSONAL_KEYS records
	 */
	public static void setExpTime(int empId, Date value) throws SQLException {
		// The date is inlined as a quoted literal; a null value writes SQL NULL, which clears the
		// expiry.
		String expTimeStr = (value != null) ? (String.format("'%s'", Common.formatDatetime(value))) : "NULL";
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// The two updates are separate statements; if the second fails, PERSONAL keeps the new
			// value and the exception propagates.
			xSqlConnection.update(String.format("UPDATE PERSONAL SET EXPTIME=%s WHERE ID=%d", expTimeStr, empId));
			xSqlConnection.update(String.format("UPDATE PERSONAL_KEYS SET EXPTIME=%s WHERE EMP_ID=%d", expTimeStr, empId));
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}
	
	/**
	 * Try to find a pin in PERSONAL and PERSONAL_KEYS
	 * 
	 * @param pin 
	 * @param ignoreId assumes, that the pin already exists and we are editing its record. So all of 'its' pins must be ignored
	 * @return >0 if found. -1 if not found
	 */
	public static int searchForPin(Integer pin, int ignoreId) {
		if(pin == null) {
			return -1;
		}
		// Generate possible values in legacy and non-legacy format
		List<byte[]> pinsRepresents = List.of(PinCodeGenerator.pinToBytes(pin), PinCodeGenerator.pinToLegacyBytes(pin));
		
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// Search in employees codekeys
			StringBuilder query = new StringBuilder("SELECT ID FROM PERSONAL WHERE CODEKEY=? AND STATUS='AVAILABLE' AND TYPE='EMP' AND "
					+ "(KEY_TYPE='PIN' OR KEY_TYPE='PIN_LEGACY')");
			if(ignoreId > 0) { query.append(" AND ID != ").append(ignoreId); }
			for(byte[] code : pinsRepresents) {
				if(code == null) {
					Common.log("Warning! Found null byte[] representation of pin!");
					continue;
				}

				// Each byte form is queried separately; the first hit in PERSONAL wins over any
				// match in PERSONAL_KEYS.
				try (ResultSet sqlRes = xSqlConnection.query(query.toString(), new Object[]{code})) {
					if (sqlRes.next()) {
						return sqlRes.getInt("ID");
					}
				}
			}
			
			// Search in additional keys
			query = new StringBuilder("SELECT PERSONAL_KEYS.EMP_ID AS PERSONAL_ID FROM PERSONAL_KEYS "
					+ "LEFT JOIN PERSONAL ON PERSONAL_KEYS.EMP_ID=PERSONAL.ID "
					+ "WHERE PERSONAL_KEYS.CODEKEY=? "
					+ "AND PERSONAL.STATUS='AVAILABLE' AND PERSONAL.TYPE='EMP' AND "
					+ "(PERSONAL_KEYS.KEY_TYPE='PIN' OR "
					+ "PERSONAL_KEYS.KEY_TYPE='PIN_LEGACY')");
			if(ignoreId > 0) { query.append(" AND PERSONAL.ID != ").append(ignoreId); }
			// A null form is not skipped here; it is passed as the parameter, and whatever the
			// query does with it ends up in the catch below.
			for(byte[] code : pinsRepresents) {

				try (ResultSet sqlRes = xSqlConnection.query(query.toString(), new Object[]{code})) {
					if (sqlRes.next()) {
						return sqlRes.getInt("PERSONAL_ID");
					}
				}
			}
		} catch(Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
			return -1;
		} finally {
			SqlPool.release(xSqlConnection);
		}
		return -1;
	}
	
	/**
	 * Overloaded {@link PersonalKeys#searchForPin(Integer, int)}
	 */
	public static int searchForPin(byte[] key, KeyType pinType, int ignoreId) {
		int pin;
		try {
			// Any KeyType other than PIN_LEGACY is decoded as a plain PIN. Text that does not
			// parse as an int is logged and returns -1.
			if (pinType == KeyType.PIN_LEGACY) {
				pin = Integer.parseInt(CodeKeyDispFormat.PIN_LEGACY.keyToString(key));
			} else {
				pin = Integer.parseInt(CodeKeyDispFormat.PIN.keyToString(key));
			}
		} catch(Exception ex) {
			Common.logException(ex);
			return -1;
		}
		return searchForPin(pin, ignoreId);
	}
}
