/*
 * Builds, for one employee and day, a newline-joined list of OD type labels, each with a time
 * range when begin and end differ. Items first pass through prepareODItems with the day's date.
 * The result is stored in the shared employee-day store.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;

import java.util.Vector;

public class ODItemsDayParser  extends DayParser
{
	public ODItemsDayParser()
	{
		super( new String[]{ "ODITEMS" }, new String[]{ "report.universalWorkTime.Day.ODItems" } );
	}

	private String solve( int iEmpId, int iDay )
	{
		String sValue = "";
		
		Vector<ODItem> xODItems = ODItemsManager.get().prepareODItems( WorkUniversalODCache.get().getODItems( iEmpId, iDay ), WorkUniversalFactory.get().getDayDate( iDay ), false );
		if( xODItems.size() > 0 )
		{
			String sAllOD = "";
			for( ODItem xOD : xODItems )
			{
				if( xOD == null )
					continue;
				if( !sAllOD.equals("") )
					sAllOD += "\n";
				
				ODType xODType = ODTypesManager.get().getODTypeById( xOD.getTypeId() );
				if( xODType != null )
				{
					// The type's code is preferred, and the name is the fallback when the code is
					// null or empty.
					if( xODType.getCode() != null && !xODType.getCode().equals("") )
						sAllOD += xODType.getCode();
					else
						if( xODType.getName() != null )
							sAllOD += xODType.getName();
				
					// An item with different begin and end times becomes "LABEL (begin - end)"
					// using short time formatting, while equal times give the label alone.
					if( !xOD.getBeginTime().equals( xOD.getEndTime() ) )
						sAllOD += " (" + Common.formatTimeShort( xOD.getBeginTime() ) + " - " + Common.formatTimeShort( xOD.getEndTime() ) + ")";
				}
			}
			sValue = sAllOD;
		}
		
		return sValue;		
	}
	
	@Override
	public String getDataByNumber( int iEmpId, int iDay, int iValue ) 
	{
		// A stored value, even an empty one, is returned without recomputing solve.
		if( getEmpDayValue().get( iEmpId, iDay ) != null )
			return getEmpDayValue().get( iEmpId, iDay );
		
		String sValue = solve( iEmpId, iDay );
		
		getEmpDayValue().set( iEmpId, iDay, sValue );
		
		return sValue;
	}
}
