/*
 * Wraps a numeric timezone ID and a zone ID string, and builds a display name once, at
 * construction, from the zone's current offset and ID. ID 0 marks the default entry, which takes
 * its name from a localized string instead of a zone. Instances sort with the default entry first,
 * then by current UTC offset in seconds, then by display name. Zones that cannot be resolved sort
 * after all valid ones.
 */
package com.zennenia.tc.tools.time;

import com.zennenia.tc.Common;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneRulesException;

public class SpnxTimezone implements Comparable<SpnxTimezone>{
	
	private int iID;
	private String sTZID;
	private String sName;

	public SpnxTimezone(int iTimeZoneID, String sTimeZoneID) {
		
		iID = iTimeZoneID;
		sTZID = sTimeZoneID;
		
		if(iID == 0) {
			sName = Common.getStr("Timezone.DefaultName");
		}
		else {
			// The pattern gives the localized long GMT offset in parentheses, then the region ID,
			// e.g. "(GMT+01:00) Europe/Berlin" while that zone is one hour ahead of UTC.
			DateTimeFormatter xTimeFormatter = DateTimeFormatter.ofPattern("(OOOO) VV", Common.getLocale());
			
			ZoneId xZoneID = null;
			// An unknown or malformed ID leaves the zone null, so the name becomes empty and
			// construction does not fail.
			try {
				xZoneID = ZoneId.of(sTZID);
			}
			catch (ZoneRulesException e) {
				
			}
			catch (DateTimeException e) {
				
			}

			if(xZoneID != null) {
				sName = ZonedDateTime.now(xZoneID).format(xTimeFormatter);
			}
			else {
				sName = "";
			}
		}
	}
	
	public int getID() {
		return iID;
	}

	public String toString() {
		return sName;
	}
	
	public int getOffsetM() {
		// Returns the total offset in seconds, read at the current local time in that zone. It
		// throws DateTimeException for any ID that ZoneId.of rejects, including the empty ID of
		// the default entry.
		return ZoneId.of(sTZID).getRules().getOffset(LocalDateTime.now(ZoneId.of(sTZID))).getTotalSeconds();
	}
	
	private Integer getOffsetSOrNull() {
		try {
			return getOffsetM();
		}
		catch (DateTimeException e) {
			return null;
		}
	}

	public int compareTo(SpnxTimezone o) {
		
		// The default entry (ID 0) sorts ahead of any entry it is compared with.
		if(iID == 0) {
			return -1;
		}
		if(o.iID == 0) {
			return 1;
		}
		
		// Offsets are taken at the current instant, so the order can change when daylight saving
		// time starts or ends.
		// An unknown or malformed zone ID sorts after every valid zone.
		Integer iThisOffsetS = getOffsetSOrNull();
		Integer iArgumentOffsetS = o.getOffsetSOrNull();
		if(iThisOffsetS == null || iArgumentOffsetS == null) {
			if(iThisOffsetS != null) {
				return -1;
			}
			if(iArgumentOffsetS != null) {
				return 1;
			}
			return sName.compareTo(o.sName);
		}
		
		if(iThisOffsetS < iArgumentOffsetS) {
			return -1;
		}
		else if(iThisOffsetS > iArgumentOffsetS) {
			return 1;
		}		
		
		return sName.compareTo(o.sName);
	}

}
