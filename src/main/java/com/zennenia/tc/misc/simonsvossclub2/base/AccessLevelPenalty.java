/*
 * Holds a temporary access level and the date it ends, and stores both as one text field of the
 * form LEVEL;date. toString, isActive and getAsSqlField each call expireCond first, so a penalty
 * lapses on the first such call after its date has passed. getAccessLevel does not check expiry.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

import com.zennenia.tc.Common;

import java.util.Date;

public class AccessLevelPenalty {
	private AccessLevel accessLevel;
	private Date expirationDate;
	
	public void setAccessLevel(AccessLevel value) {
		accessLevel = value;
	}
	
	public AccessLevel getAccessLevel() {
		return accessLevel;
	}
	
	public void setExpirationDate(Date value) {
		expirationDate = value;
	}
	
	public Date getExpirationDate() {
		return expirationDate;
	}
	
	/**
	 * Clears only the level and keeps the date. Callers treat a null in either field as inactive.
	 * A date parsed by java.sql.Date.valueOf is midnight, so it expires as that day begins.
	 */
	public void expireCond() {
		if(accessLevel==null || expirationDate==null) {
			return;
		}
		Date now = new Date();
		if(now.after(expirationDate)) {
			accessLevel = null;
		}
	}
	
	public String toString() {
		expireCond();
		if(accessLevel==null || expirationDate==null) {
			return Common.getStr("SimonsVossClub2.AccessLevelPenalty.Inactive");
		}
		return String.format(Common.getStr("SimonsVossClub2.AccessLevelPenalty.Active"), accessLevel.toString(), Common.formatDate(expirationDate));
	}
	
	public boolean isActive() {
		expireCond();
		return accessLevel!=null && expirationDate!=null;
	}	
	
	public String getAsSqlField() {
		expireCond();
		if(accessLevel==null || expirationDate==null) {
			return "";
		}
		return accessLevel.name() + ";" + Common.formatDate(expirationDate);
	}
	
	/**
	 * Both fields are reset first, so null, empty, malformed or unknown input leaves the penalty
	 * inactive. Text after the second semicolon is ignored.
	 */
	public void setBySqlField(String src) {
		accessLevel = null;
		expirationDate = null;
		if(src==null || src.length()<1) {
			return;
		}
		String[] parts = src.split(";");
		if(parts.length < 2) {
			return;
		}
		AccessLevel parsedAccessLevel;
		Date parsedExpirationDate;
		// Parsing into locals means a level is never stored without a valid date.
		try {
			parsedAccessLevel = AccessLevel.valueOf(parts[0]);
			parsedExpirationDate = java.sql.Date.valueOf(parts[1]);
		} catch(Exception e) {
			return;
		}
		accessLevel = parsedAccessLevel;
		expirationDate = parsedExpirationDate;
		expireCond();
	}
	
	/**
	 * Shallow copy: the same Date object is shared with the original.
	 */
	public AccessLevelPenalty copy() {
		AccessLevelPenalty r = new AccessLevelPenalty();
		r.accessLevel = accessLevel;
		r.expirationDate = expirationDate;
		return r;
	}
}
