package com.zennenia.tc.users;

import com.zennenia.tc.Common;
import com.zennenia.tc.personal.Profile;

import java.sql.SQLException;

/**
 * Class featuring static helper methods used to access the profile
 * of the active user.
 */
public class ActiveUser {
	/**
	 * Hidden constructor for utility class.
	 */
	private ActiveUser () {}
	
	/*
	 * Profile of the active user.
	 */
	private static Profile profile=null;
	/**
	 * Get current user's entry.
	 */
	public static Profile getUser() {
		return profile;
	}
	
	/**
	 * <em>Explicitly set</em> the current active user's id. Otherwise would be NULL profile.
	 * @param id
	 */
	public static void setUserId(int id) {
		try {
			// If loading the profile fails, the error is logged and no profile stays
			// active.
			profile=new Profile(id);
		}
		catch (SQLException xSQLE) {
			profile=null;
			Common.logException(xSQLE);
		}
	}

	/**
	 * Checks if there is a flag set.
	 * @param flagField the field for which to check
	 * @return true is the flag entry is checked
	 */
	public static boolean getFlag(String flagField) {
		// With no profile set, every flag reads as false and getId below returns -1.
		if (profile==null) return false;
		return profile.getFlag(flagField);
	}

	public static int getId() {
		if (profile==null) return -1;
		return profile.getId();
	}
}
