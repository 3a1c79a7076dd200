/*
 * One presence interval: beg and end are epoch milliseconds, and devBeg and devEnd are the access
 * points at each end, left at 0 when none applies, as for an interval left open or one built from
 * an OD item.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;

import java.util.Date;

public class EmpPresenceTime {
	public long 						beg = 0, end = 0;		
	public int							devBeg = 0;
	public int							devEnd = 0;
											  
	public AbnormalSituation			sitBeg;
	public AbnormalSituation			sitEnd;
	
	/**
	 * Writes n/a for a missing situation at either end.
	 */
	public final String toString(){
		StringBuffer sb = new StringBuffer(100);
		sb.append(Common.dateToStr(new Date(beg)));
		sb.append("(");
		sb.append(sitBeg==null?"n/a":sitBeg.toString());
		sb.append(")");
		sb.append("-");
		sb.append(Common.dateToStr(new Date(end)));
		sb.append("(");
		sb.append(sitEnd==null?"n/a":sitEnd.toString());
		sb.append(")");
		return sb.toString();
	}
}
