/*
 * Keeps a tariff part's time intervals for each day of the week as minutes after midnight, with
 * one `DaytimeList` per day indexed 1 to 7. `Daytime` compares, checks and formats an interval as
 * HH:mm. `DaytimeList.merge` repeatedly replaces the first pair of intervals that intersect or
 * touch with their union, until no such pair is left. The editor relies on this to validate that
 * each day is covered exactly once.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TariffPartDaytimeHolder {

	// NESTED CLASSES
	
	public static class Daytime {
		
		private int begin, end;
		
		/**
		 * Creation of daytime interval with minutes.
		 * @param begin number of minutes after 0:00 (e.g. 9:00 am -> 540)
		 * @param end number of minutes after 0:00 (e.g. 9:30 pm -> 1290)
		 */
		public Daytime(int begin, int end)
		{
			this.begin = begin;
			this.end = end;
		}
		
		public int getBegin() {
			return begin;
		}

		public void setBegin(int begin) {
			this.begin = begin;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}
		
		public boolean isCorrect()
		{
			// Zero-length intervals count as incorrect as well as reversed ones: 600-600 fails.
			return begin < end;
		}
		
		public String getBeginString()
		{
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(0);
			// Shift to local 0:00
			c.add(Calendar.MILLISECOND, -c.getTimeZone().getOffset(c.getTimeInMillis()));
			c.add(Calendar.MINUTE, begin);
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			return sdf.format(c.getTime());
		}
		
		public String getEndString()
		{
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(0);
			// Shift to local 0:00
			c.add(Calendar.MILLISECOND, -c.getTimeZone().getOffset(c.getTimeInMillis()));
			c.add(Calendar.MINUTE, end);
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			return sdf.format(c.getTime());
		}
		
		public boolean intersects(Daytime interval)
		{
			// Both bounds are inclusive, so intervals that only touch count: 0-720 and 720-1439
			// intersect because 0 <= 720 and 720 >= 720.
			return (begin <= interval.begin && end >= interval.begin) ||
					(begin >= interval.begin && interval.end >= begin); 
					
		}
	}
	
	public static class DaytimeList extends ArrayList<Daytime> {
		
		public void merge()
		{
			// Empty and single-interval lists end at once, either through the size test or through
			// the "no intersections" return.
			while(size() != 1)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Merging: ");
				for(Daytime dt : this)
				{
					sb.append(dt.getBeginString() + "-" + dt.getEndString());
					if(dt != get(size()-1))
						sb.append(", ");
				}
				ParkingTariffTab.debugLog(sb.toString());
				
				Daytime dt1 = null;
				Daytime dt2 = null;
				Daytime dt = null;
				// Only the first intersecting pair found is merged in each pass, and the search
				// then starts again from the beginning.
				for(int i = 0; i < size(); i++)
				{
					if(i == size()-1) break;
					dt1 = get(i);
					ParkingTariffTab.debugLog("dt1: " + dt1.getBeginString() + "-" + dt1.getEndString());
					for (int j = i+1; j < size(); j++)
					{
						dt2 = get(j);
						ParkingTariffTab.debugLog("dt2: " + dt2.getBeginString() + "-" + dt2.getEndString());
						if(dt1.intersects(dt2))
						{
							dt = new Daytime(Math.min(dt1.getBegin(), dt2.getBegin()),
										Math.max(dt1.getEnd(), dt2.getEnd()));
							ParkingTariffTab.debugLog("Intersection. "
									+ "dt: " + dt.getBeginString() + "-" + dt.getEndString());
							break;
						}
					}
					if(dt != null) break;
				}
				
				if(dt == null)
				{
					ParkingTariffTab.debugLog("No intersections");
					return;
				}
				
				// Daytime does not override equals, so these calls remove the exact objects found.
				// The union is appended at the end, e.g. [0-600, 900-1439, 500-1000] becomes
				// [900-1439, 0-1000] and then [0-1439].
				remove(dt1);
				remove(dt2);
				add(dt);
				
			}
		}
	}
	
	// PRIVATE VARIABLES
	
	private DaytimeList [] data = new DaytimeList[7]; // days of week
	
	// CONSTRUCTOR
	
	public TariffPartDaytimeHolder()
	{
		for(int i = 0; i < 7; i++)
			data[i] = new DaytimeList();
	}
	
	// PUBLIC METHODS

	public DaytimeList getDaytimelList(int day) 
	{
		// Days outside 1 to 7 return null instead of throwing, and callers check for it.
		if(day <= 0 || day >= 8) return null;
		return data[day-1];
	}
	
	public static String intToDay(int day)
	{
		if(day <= 0 || day >= 8) return Common.getStr("Parking.Days.Unknown");
		return Common.getStr("Parking.Days." + day);
	}
}
