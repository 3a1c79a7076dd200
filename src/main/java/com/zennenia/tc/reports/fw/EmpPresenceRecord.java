/*
 * Holds one employee's presence state: the intervals built so far, the location carried between
 * days, the raw passes buffered for the current day, and the access point of the previous day's
 * last pass.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class EmpPresenceRecord {	
	
	  public static enum EmpLocation {INSIDE, OUTSIDE, UNKNOWN};
	  
	  public LinkedList<EmpPresenceTime> intervals = new LinkedList<EmpPresenceTime>();
	  /**
	   * Starts as UNKNOWN, which the PERIM day-end logic treats like OUTSIDE because it only tests
	   * for INSIDE.
	   */
	  public EmpLocation								location = EmpLocation.UNKNOWN;	 
	  public EmpPresenceTime							lastInterval = null;
	  /**
	   * Inserts the new interval at the iterator's position, before the element next() would
	   * return, so callers can place intervals mid-list while iterating.
	   */
	  public final EmpPresenceTime createInterval(ListIterator<EmpPresenceTime> xIter){
		  EmpPresenceTime xResult = new EmpPresenceTime();
		  xIter.add(xResult);
		  return xResult;
	  }
	  public final EmpPresenceTime createInterval(){
		  EmpPresenceTime xResult = new EmpPresenceTime();
		  intervals.add(xResult);
		  return xResult;
	  }
											  
	  protected long														mark = 0;
	  public static class Pass {			
		  public Date 				time;
		  public LogEventDispatcher.Direction2 		dir;
	      public int				ap;
					
	      public Pass(Date time, LogEventDispatcher.Direction2 dir, int ap) {
	    	this.time=time;
	        this.dir=dir;
	        this.ap=ap;
	      }
	  }
	  
	  /**
	   * Stays null until the manager's getRecord assigns a vector.
	   */
	  public Vector<Pass> 			dayPasses = null;
	  /**
	   * 0 when the previous day had no passes or after a double-entry reset.
	   */
	  public int				prevDayLastPassAp = 0;
	  
	  /**
	   * Prints only the intervals, comma-separated; location and passes are left out.
	   */
	  public String toString(){
		  StringBuilder sb = new StringBuilder(100);
		  sb.append("EmpPresenceRecord[");
		  boolean bFirst = true;
		  for (EmpPresenceTime xEmpPresenceTime: intervals){
			  if (!bFirst)
				  sb.append(",");
			  sb.append(xEmpPresenceTime.toString());
			  bFirst = false;
		  }
		  sb.append("]");
		  return sb.toString();
	  }

}
