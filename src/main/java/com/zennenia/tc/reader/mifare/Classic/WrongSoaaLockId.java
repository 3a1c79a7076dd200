package com.zennenia.tc.reader.mifare.Classic;

import com.dralevel.reader.pcsc.DescribedPcscException;

/**
 * <b>
 * 
 * The exception, that will be thrown in case of SOAA lock ID invalid.
 * 
 * </b>
 *
 */
public class WrongSoaaLockId extends DescribedPcscException {
	/**
	 * Constructs exception with associated wrong SOAA lock ID.
	 *  
	 * @param 	wrongLockId
	 * 		  	Wrong lock ID.
	 */
	public WrongSoaaLockId(int wrongLockId) {
		// The invalid ID is passed along with the message key.
		super("Mifare.Classic.Error.WrongSoaaLockId", wrongLockId);
	}
}
