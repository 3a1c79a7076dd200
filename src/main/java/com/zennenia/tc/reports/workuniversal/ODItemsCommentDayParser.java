/*
 * Builds, for one employee and day, the descriptions of that day's OD items joined by newlines. It
 * stores the text in the shared employee-day store so later calls skip the OD cache. It reports
 * data only when that text is non-empty.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.od.ODItem;

import java.util.Vector;

public class ODItemsCommentDayParser extends DayParser
{
	public ODItemsCommentDayParser()
	{
		super( new String[]{ "ODITEMSCOMMENT" }, new String[]{ "report.universalWorkTime.Day.ODItemsComment" } );
	}
	
	@Override
	protected boolean hasDataByNumber(int iEmpId, int iDay,	int iValue)
	{
		return !getDataByNumber(iEmpId, iDay, iValue).equals("");
	}
	@Override
	public String getDataByNumber( int iEmpId, int iDay, int iValue ) 
	{
		// A stored empty string also counts as a hit, so days without items are looked up only
		// once.
		if( getEmpDayValue().get( iEmpId, iDay ) != null )
			return getEmpDayValue().get( iEmpId, iDay );
		
		Vector<ODItem> xODItems = WorkUniversalODCache.get().getODItems( iEmpId, iDay );
		String sValue = "";
		if( xODItems.size() > 0 )
		{
			String sAllOD = "";
			for( ODItem xOD : xODItems )
			{
				if( xOD == null )
					continue;
				// The newline goes only between entries, and null items are skipped, so there are
				// no stray separators.
				if( !sAllOD.equals("") )
					sAllOD += "\n";		
				sAllOD += xOD.getDesc();
			}
			sValue = sAllOD;
		}
		
		getEmpDayValue().set( iEmpId, iDay, sValue );
		
		return sValue;
	}

}
