/*
 * Turns a day-by-day stream of employee passes into presence intervals for each employee. Callers
 * run onParseBegin, then for each day onDayBegin, onPassDetected once per pass, and onDayEnd.
 * onDayEnd turns the buffered dayPasses into EmpPresenceTime intervals in one of two ways: PERIM
 * pairs entries with exits at perimeter access points, and FIRST_TO_LAST spans the first to the
 * last pass. Each record carries its location and its last access point from one day to the next.
 * When OD use is on, the day's intervals are merged with OD items from the shared
 * WorkUniversalODCache.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.reports.workuniversal.WorkUniversalODCache;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.server.ApMask;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class EmpPresenceManager2 implements EmpPresenceManager {

	public static enum Mode {PERIM, FIRST_TO_LAST};	//perimiter based, otherwise - first-to-last-in-date
	

	/**
	 * In DAY_BASED mode onDayBegin clears every record's intervals, so results cover one day; in
	 * any other mode intervals pile up over the whole run.
	 */
	private EmpPresenceManagerMode	empPresenceManagerMode = EmpPresenceManagerMode.NORMAL;

	private Mode		mode = Mode.PERIM; 
	
	// specs
	private boolean		specIgnorePresenceWithNoExit		= Configuration.get().getValueBoolean("PresenceManager2.SpecIgnorePresenceWithNoExit");
	/**
	 * When true, onDayEnd_PERIM does not store the location it computed, so the next day starts
	 * from whatever location the record already held.
	 */
	private boolean 	specNoOvernight						= Configuration.get().getValueBoolean("PresenceManager2.SpecNoOvernight");
	/**
	 * When true, a repeated IN restarts the current interval, and an inside state carried over
	 * from yesterday is dropped unless today's first pass is an OUT.
	 */
	private boolean 	specNoDoubleEntry					= Configuration.get().getValueBoolean("PresenceManager2.SpecNoDoubleEntry");		
	
	private EmpPresenceRecordFactory			customRecordFactory 		= null;
	private boolean 									useOD				= true;
	private Reporter.TimeCountMode 				timeCountMode;
	
	/**
	 * null selects every employee; otherwise onPassDetected discards passes of anyone not in the
	 * set.
	 */
	private HashSet<Integer> 					empSet = null;
	/**
	 * Records keyed by employee id, created lazily by getRecord and kept for the whole run.
	 */
	private HashMap<Integer, EmpPresenceRecord> data = new HashMap<Integer, EmpPresenceRecord>();
	
	/**
	 * The day given to onDayBegin; it is the start mark for presence carried over from yesterday
	 * and the date used for OD lookups.
	 */
	private Date						curDay = null;
	
 
	/**
	 * Filled only by onParseBegin in PERIM mode, and read by onPassDetected in that mode, so
	 * onParseBegin must run before any pass arrives.
	 */
	private ApMask											perimApMask; //Mode.PERIM		
	private Reporter 								reporter;

	
	public EmpPresenceManager2(EmpPresenceManagerMode eMode1, Mode eMode2) {
		empPresenceManagerMode = eMode1;
		mode = eMode2;
	}

	public void setRecordFactory(EmpPresenceRecordFactory xFactory) {
		customRecordFactory = xFactory;
	}
	
	public void setPeriod(Date lDateBeg, Date lDateEnd, Date lLogBeg, Date lLogEnd) {
	}
	
	public void setPersonalSelection(HashSet<Integer> xEmpSet) {
		empSet = xEmpSet;
	}
	
	/**
	 * Creates the record on first request, through the custom factory when one is set, and assigns
	 * the empty dayPasses vector that EmpPresenceRecord leaves null.
	 */
	public EmpPresenceRecord getRecord(int id) {
		EmpPresenceRecord r = data.get(id);
		if (r == null) {      
	      r = (customRecordFactory==null)?new EmpPresenceRecord():customRecordFactory.createRecord();
	      r.dayPasses = new Vector<EmpPresenceRecord.Pass>();
	      data.put(id, r);
	    }
	    return r;
	}
	
	public void onParseBegin() {
		if (mode == Mode.PERIM){
			DeviceOverviewData xDeviceOverviewData = new DeviceOverviewData();
			perimApMask = xDeviceOverviewData.getPerimiterApMask();
		}
	}
	
	public void onParseEnd() {
	}

	
	/**
	 * Saves the access point of yesterday's last pass (0 if there was none) before clearing
	 * dayPasses, so PERIM can use it as the start device of an interval carried over.
	 */
	public void onDayBegin(Date lDay) {
	    for (EmpPresenceRecord r: data.values()) {
	      r.prevDayLastPassAp = r.dayPasses.size()>=1?r.dayPasses.lastElement().ap:0;
	      r.dayPasses.clear();
	      if (empPresenceManagerMode == EmpPresenceManagerMode.DAY_BASED)
	    	  r.intervals.clear();
	    }
	    
	    curDay = lDay;
	}
	
	/**
	 * Runs for every record in data, including employees added by setEmps who had no passes today,
	 * so their carried-over presence still yields an interval.
	 */
	public void onDayEnd() {
		if (mode == Mode.PERIM){
		    for (int iEmp: data.keySet()) 	    
		      onDayEnd_PERIM(data.get(iEmp), iEmp);
		} else if (mode == Mode.FIRST_TO_LAST) {
			for (int iEmp: data.keySet())
				onDayEnd_FIRST_TO_LAST(data.get(iEmp), iEmp);
		}
	}

	
	private void onDayEnd_PERIM(EmpPresenceRecord r, int iEmp) {
    	// An employee still inside from yesterday is treated as outside unless today opens with an
    	// OUT. Yesterday's open interval ends at yesterday plus one day, which equals curDay when
    	// days are consecutive, so that interval is removed.
    	if (specNoDoubleEntry && r.location == EmpPresenceRecord.EmpLocation.INSIDE && !(r.dayPasses.size()>=1 && r.dayPasses.get(0).dir == LogEventDispatcher.Direction2.OUT)) {
      		
    		if (r.intervals.size() > 0){
      			EmpPresenceTime lastEmpPresenceTime = r.intervals.get(r.intervals.size()-1);
      			if ((lastEmpPresenceTime.devEnd == 0) && (lastEmpPresenceTime.end == curDay.getTime())) {
      				r.intervals.remove(r.intervals.size()-1); 		//drop the open interval carried over up to the start of this day
      			}
      		}
    		
    		r.location = EmpPresenceRecord.EmpLocation.OUTSIDE;
    	
    		r.prevDayLastPassAp = 0;
      
    	}
    	
	    // The walk starts at curDay. Example: an employee inside since yesterday whose first pass
	    // is an OUT at 08:00 gets an interval from the day start to 08:00, with devBeg set to
	    // yesterday's last access point.
	    Date lastMark = curDay;
	    boolean lastMarkIsInside = r.location == EmpPresenceRecord.EmpLocation.INSIDE;	
	    int lastMarkAp = r.prevDayLastPassAp;

	    for (EmpPresenceRecord.Pass pass: r.dayPasses) {
	      Date curMark = pass.time;
	      boolean curMarkIsInside = (pass.dir==LogEventDispatcher.Direction2.IN);
	      int curMarkAp = pass.ap;
	      
	      // Example starting outside: IN 09:00 at ap 3, OUT 12:00 at ap 4, IN 13:00 gives the
	      // interval 09:00-12:00 (devices 3 to 4) and leaves the 13:00 entry open for the step
	      // after the loop.
	      if (!lastMarkIsInside && !curMarkIsInside) {
	        // repeated exit: nothing to do
	      } else if (!lastMarkIsInside && curMarkIsInside) {
	        lastMark = curMark;
	        lastMarkIsInside = curMarkIsInside;
	        lastMarkAp = curMarkAp;
	      } else if (lastMarkIsInside && !curMarkIsInside) {
	        EmpPresenceTime pt = new EmpPresenceTime();
	        pt.beg = lastMark.getTime();
	        pt.end = curMark.getTime();
	        pt.devBeg = lastMarkAp;
	        pt.devEnd = curMarkAp;
	        r.intervals.add(pt);
	        lastMark = curMark;
	        lastMarkIsInside = curMarkIsInside;	      
	        lastMarkAp = curMarkAp;
	      } else if (lastMarkIsInside && curMarkIsInside && specNoDoubleEntry) {    	  
	        lastMark = curMark;
	        lastMarkIsInside = curMarkIsInside;
	        lastMarkAp = curMarkAp;
	      }
	    }

	    // An interval still open at day end runs to the start of the next day with devEnd 0; the
	    // next day's double-entry check finds it by exactly that end and devEnd.
	    if (lastMarkIsInside && !specIgnorePresenceWithNoExit) {
	      EmpPresenceTime pt = new EmpPresenceTime();
	      pt.beg = lastMark.getTime();
	      pt.end = Common.addDaysToDate(curDay, 1).getTime();
	      pt.devBeg = lastMarkAp;
	      pt.devEnd = 0;
	      r.intervals.add(pt);
	    }
	    
	    if (!specNoOvernight)
	    	r.location = lastMarkIsInside?EmpPresenceRecord.EmpLocation.INSIDE:EmpPresenceRecord.EmpLocation.OUTSIDE;
	
	    // mergeWithODs replaces the intervals on the record itself; an exception is printed, and
	    // the loop in onDayEnd goes on with the next employee.
	    if (useOD) {
			try {
				r = mergeWithODs(r, iEmp);
			} catch (Exception xE) {
				xE.printStackTrace();
			}
		}
	}

	
	private void onDayEnd_FIRST_TO_LAST(EmpPresenceRecord r, int iEmp) {
		// Needs at least two passes; a single interval spans the first to the last pass whatever
		// their directions, and takes their access points as devBeg and devEnd.
		if (r.dayPasses.size()>=2) {	
			EmpPresenceTime pt = new EmpPresenceTime();
			pt.beg = r.dayPasses.firstElement().time.getTime();
			pt.end = r.dayPasses.lastElement().time.getTime();
			pt.devBeg = r.dayPasses.firstElement().ap;
			pt.devEnd = r.dayPasses.lastElement().ap;
			
			r.intervals.add(pt);
		}
		// Location follows only the direction of the last pass; a day with no passes keeps the
		// previous location.
		if (r.dayPasses.size()>=1) {
			r.location = (r.dayPasses.lastElement().dir==LogEventDispatcher.Direction2.IN)?EmpPresenceRecord.EmpLocation.INSIDE:EmpPresenceRecord.EmpLocation.OUTSIDE;
		}
		// Unlike the PERIM path, an exception from mergeWithODs is not caught here and ends the
		// onDayEnd loop.
		if (useOD)
			r = mergeWithODs(r, iEmp);
	}
	
	
	/**
	 * Returns the record unchanged when no reporter is set. Otherwise it sets the mode and
	 * processing date on the shared WorkUniversalODCache, then reads this employee's OD items for
	 * the day of the year of curDay.
	 */
	private EmpPresenceRecord mergeWithODs(EmpPresenceRecord r, int iEmp){
	    if (reporter == null)
	    	return r;
	    Calendar		xCal = Common.createCalendar();
	    xCal.setTime(curDay);
	    WorkUniversalODCache.get().setMode(WorkUniversalODCache.Mode.T13);
	    WorkUniversalODCache.get().setProcessingDate(curDay);
		Vector<ODItem> xODItems = new Vector<ODItem>();
		// A timeCountMode other than the three handled here, null included, leaves the list empty,
		// but the existing intervals still go through mergeIntervals.
		if (timeCountMode == Reporter.TimeCountMode.BY_SCHEDULE) 
			xODItems = ODItemsManager.get().prepareODItems(WorkUniversalODCache.get().getODItems(iEmp, xCal.get(Calendar.DAY_OF_YEAR)), curDay);
		else if (timeCountMode == Reporter.TimeCountMode.BY_FACT || timeCountMode == Reporter.TimeCountMode.BY_FACT_EXCEPT_BREAK) {
			DayRule xDayRule 		= reporter.findApplDayRule(iEmp, curDay);
			xODItems = ODItemsManager.get().prepareODItemsEx(WorkUniversalODCache.get().getODItems(iEmp, xCal.get(Calendar.DAY_OF_YEAR)), xDayRule, curDay);
		}
		// Intervals built from OD items keep devBeg and devEnd at 0.
		for (ODItem od: xODItems) {		
			EmpPresenceTime t 		= new EmpPresenceTime();
			t.beg 					= od.getBeginTime().getTime();
			t.end 					= od.getEndTime().getTime();
			r.intervals.add(t);
		}
		r.intervals = ODItemsManager.get().mergeIntervals(r.intervals, curDay);
		return r;
	}
	
	
	/**
	 * A pass is stored only for a selected employee, only at a perimeter device in PERIM mode, and
	 * only for IN or OUT; any other direction creates no record.
	 */
	public void onPassDetected(Date lDate, int iEmp, LogEventDispatcher.Direction2 eDir, int iDev) {
	    if (empSet!=null && !empSet.contains(iEmp))
	      return;
		if (mode == Mode.PERIM){
			if (!perimApMask.get(iDev))
			  return;
		}
	    if ((eDir == LogEventDispatcher.Direction2.IN)||(eDir==LogEventDispatcher.Direction2.OUT)){
	    	EmpPresenceRecord r = getRecord(iEmp);
	    	r.dayPasses.add(new EmpPresenceRecord.Pass(lDate, eDir, iDev));	    	
	    }
	}

	public void setUseOD(boolean bValue) {
		useOD				= bValue;
	}
	
	public void setTimeCountMode(Reporter.TimeCountMode mode) {
		timeCountMode 		= mode;
	}
	
	/**
	 * Creates a record for each employee up front, so onDayEnd covers them even on days with no
	 * passes.
	 */
	public void setEmps(Iterator<PersonalDataItem> emps){
		while(emps.hasNext()){
			getRecord(emps.next().id);
		}
	}

	public void setReporter(Reporter reporter){
		this.reporter = reporter;
	}

}
