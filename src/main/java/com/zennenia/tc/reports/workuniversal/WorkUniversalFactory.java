/*
 * Builds the per-employee, per-day data behind the universal work-time report and hands it to the
 * day and period parsers it registers. reLoadLogsFromDb resets the caches, creates one dated
 * bucket per report day, fills the buckets with pass events and then seeds day 0 with earlier
 * passes. getIntervalsByEmpDay turns a day's passes into presence intervals in minutes from
 * midnight, merged with OD items; getIntervalsRulesByEmpDay clips them to rule working time, and
 * both cache per employee and day. Absence is derived from rule working time minus presence.
 * setEmpsSet must come before reLoadLogsFromDb, which must come before any interval or hash query.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher.Direction2;
import com.zennenia.tc.misc.workuniversal1.WorkDayTimeActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkHolidaysNumberActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkNightTimeActualPeriodParser;
import com.zennenia.tc.misc.workuniversal1.WorkOvertimeActualPeriodParser;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeFloating;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.WaitDialog;
import com.zennenia.tc.tools.bindings.BindingsHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Singleton obtained through get(); the report state it holds is reset by each reLoadLogsFromDb
 * call, while the parser lists built by init stay with the instance.
 */
public class WorkUniversalFactory {
	/**
	 * Resolves rule ids from WorkUniversalRuleIdCache into AccessRule objects; every rule lookup
	 * in this class goes through it.
	 */
	AccessRuleRepo repo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);

	/**
	 * Day index to pass lines. Each bucket starts with a placeholder line (employee 0, no pass
	 * info) dated by adding the index in days to the truncated report start; getDayDate reads it,
	 * and parsing code skips it through its passInfo null checks. Index 0 and the highest index
	 * are the edge days.
	 */
	private HashMap<Integer,Vector<LogLine>> logLinesByDays = new HashMap<>();
	
	/**
	 * Dereferenced by the event callback and by addInitialLogLines, so setEmpsSet must run before
	 * reLoadLogsFromDb.
	 */
	private Set<Integer> empSet = null; // null - not initialized
	/**
	 * Output switches set from outside; isPeriodDataNeeded is true when any of the three period
	 * flags is set.
	 */
	private boolean isEmpPeriodDataNeeded = true;
	private boolean isDepPeriodDataNeeded = true;
	private boolean isTotalPeriodDataNeeded = true;
	private boolean isDaysDataNeeded = true;
	
	/**
	 * Named scratch maps handed out by getHash; recreated by reLoadLogsFromDb, so getHash needs a
	 * reload first.
	 */
	private HashMap<String,HashMap<Integer,Object>> globalHashMap;
	
	// [empId][dayIndex] => Vector<Interval>
	private HashMap<Integer,HashMap<Integer,Vector<Interval>>> intervals;
	/**
	 * Same shape as intervals but holds presence clipped to rule working time, filled by
	 * getIntervalsRulesByEmpDay.
	 */
	private HashMap<Integer,HashMap<Integer,Vector<Interval>>> intervalsRules;
	
	// Minutes intervals from Midnight of arrive and finish timepoints; startM - arrive, finishM - finish, -1 if no leave (for work hour calculations)
	public static class Interval {
		/**
		 * A finishM of -1 marks an interval still open at midnight; merging code reads it as 1439
		 * or 1440 depending on the method.
		 */
		public int startM,finishM;
		
		public Interval(Integer iStartM,Integer xFinishM) {
			startM = iStartM;
			finishM = xFinishM;
		}
	}
	
	/**
	 * Reason an absence interval is reported; getRawAbsenceIntervals sets FIXED and
	 * justifyAbsenceIntervals sets the others.
	 */
	public enum AbsenceIntervalOriginType {
		FIXED, // actual absence within working time
		FLOATING_MAX_LENGTH_EXCED, // duration exceded
		FLOATING_TOTAL_LENGTH_EXCED, // total duration exceded
		FLOATING_COUNT_EXCED, // absence intervals count exceded
		LATE_ARRIVE,
		EARLY_LEAVE,
		ALL_DAY_ABSENCE;
		
		@Override
		public String toString() {
			// Display text is the localized string whose key ends with the constant name.
			return Common.getStr("report.universalWorkTime.AbsenceIntervalOriginType."+name());
		}
	}
	
	public static class AbsenceInterval extends Interval {
		public AbsenceIntervalOriginType originType = null;

		public AbsenceInterval(Integer iStartM,Integer iFinishM,AbsenceIntervalOriginType eOrigin) {
			super(iStartM,iFinishM);
			originType = eOrigin;
		}
		
		/**
		 * Copies the minutes; originType stays null until assigned.
		 */
		public AbsenceInterval(Interval absenceInterval) {
			super(absenceInterval.startM,absenceInterval.finishM);
		}
	}
	
	/**
	 * IDs of devices flagged as controlling the perimeter; in PERIM mode only passes through these
	 * devices count.
	 */
	private Set<Integer> controlsPerimeterDevicesSet = new HashSet<Integer>(); 	
	
	/**
	 * Rule id to its zone ids, read from ZONERULEBINDINGS once per rule on first ZONE-mode use
	 * after a reload.
	 */
	private Map<Integer,Set<Integer>> ruleZonesMap = new HashMap<Integer,Set<Integer>>();
	/**
	 * Zones of the rule last resolved by getIntervalsByEmpDay; the ZONE branches of the parse
	 * methods read this shared field.
	 */
	private Set<Integer> currentZones = new HashSet<Integer>();	
	/**
	 * Device id to the pair [ZONEA, ZONEB]; zone-mode code skips or stops on devices whose entry
	 * is missing or not a pair.
	 */
	private Map<Integer,List<Integer>> deviceZonesMap = new HashMap<Integer,List<Integer>>();
	
	/**
	 * Returns the cached presence intervals for an employee and day, building them on first
	 * request. isOvernightArg says the day starts with the employee still inside; in over-day mode
	 * it is replaced by what the parsed data shows.
	 */
	public Vector<Interval> getIntervalsByEmpDay(Integer empId,Integer day,boolean isOvernightArg) {
		if(intervals.get(empId)==null) {
			intervals.put(empId,new HashMap<Integer,Vector<Interval>>());
		}
		
		// The empty vector is stored before parsing, so later calls for the same day return it
		// directly, even when a null work-time mode leaves it empty.
		if(intervals.get(empId).get(day)==null) {
			intervals.get(empId).put(day,new Vector<Interval>());
		} else {
			return intervals.get(empId).get(day);
		}

		// The rule depends on employee and date; the date comes from the day bucket's placeholder
		// line.
		AccessRule rule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(empId, getDayDate(day)));

		// Without a rule the day is parsed in perimeter mode; a rule whose work-time mode is null
		// yields no intervals.
		AccessRule.WorkTimeMode ruleWorkTimeMode = AccessRule.WorkTimeMode.PERIM;
		if(rule != null) {
			ruleWorkTimeMode = rule.getWorkTimeMode();
			if(ruleWorkTimeMode==null) return intervals.get(empId).get(day);
		}
		
		if(ruleWorkTimeMode == AccessRule.WorkTimeMode.ZONE) {
			// A SQL failure leaves the rule's zone set empty and cached, so it is not read again
			// until the next reload.
			if(ruleZonesMap.get(rule.getId())==null) {
				ruleZonesMap.put(rule.getId(), new HashSet<Integer>());
				
				try {
					Set<Integer> xZones = DbCommonRequests.readSetFromDb("ZONERULEBINDINGS", "RULE_ID", rule.getId(), "ZONE_ID");
					ruleZonesMap.get(rule.getId()).addAll(xZones);
				} catch (SQLException xSQLE) {
					Common.logException(xSQLE);
				}
			}
			
			// currentZones is shared with the parse methods called next, so this assignment has to
			// happen before them.
			currentZones = ruleZonesMap.get(rule.getId());
		}

		// The intervals type picks the pairing strategy; each one appends to the cached vector in
		// place.
		if(ParamsHolder.IntervalsType.ALL.equals(ParamsHolder.get().getIntervalsType())) {
			parseIntervalsByEmpDay(empId,day,intervals.get(empId).get(day),isOvernightArg,ruleWorkTimeMode);
		} else if(ParamsHolder.IntervalsType.SINGLE.equals(ParamsHolder.get().getIntervalsType())) {
			parseIntervalByEmpDay(empId,day,intervals.get(empId).get(day),ruleWorkTimeMode);
		} else if(ParamsHolder.IntervalsType.NEAREST.equals(ParamsHolder.get().getIntervalsType())) {
			parseIntervalsByEmpDay_nearest(empId,day,intervals.get(empId).get(day),isOvernightArg,ruleWorkTimeMode);
		}

		if(ParamsHolder.get().isOverDayUsed()) {
			if(intervals.get(empId).get(day).size()>0) {
				// Over-day mode re-derives the overnight flag: it becomes true only when the last
				// parsed interval is still open, and it is reapplied after merging.
				isOvernightArg = intervals.get(empId).get(day).get(intervals.get(empId).get(day).size()-1).finishM==-1;
			}
		}
		
		// Each interval becomes an IN and an OUT mark so presence and OD intervals can be merged
		// by one sweep; an open finish is treated as 1439 for the sweep.
		Vector<MinuteMark> xMinuteMarks = new Vector<WorkUniversalFactory.MinuteMark>();
		int iEntryM = -1; int iOutM = -1;
		for(Interval interval : intervals.get(empId).get(day)) {
			iOutM = interval.finishM!=-1 ? interval.finishM : (24*60)-1;
			iEntryM = interval.startM;			
			
			xMinuteMarks.add(new MinuteMark(MinuteMarkType.IN,iEntryM));
			xMinuteMarks.add(new MinuteMark(MinuteMarkType.OUT,iOutM));
		}
		
		// parsing OD intervals
		if(ParamsHolder.get().isODUsed()) {
			// Rule working intervals are needed here only for OD types calculated as rules, which
			// get clipped to them.
			DayRule xDayRule = null;
			if(rule!=null) xDayRule = rule.getDayRuleForDate(getDayDate(day));

			Vector<Interval> xMinutesIntervalsRule = new Vector<Interval>();
			
			if(xDayRule!=null&&DayRule.isDayRuleContainsWorkingTime(xDayRule)) {
				iEntryM = -1; iOutM = -1;
				
				// Each work range is split at the breaks inside it; range ends are stored
				// inclusive, so one is added for an exclusive end. Example: work 540..1079 with
				// break 780..839 gives [540,780] and [840,1080].
				for(DayTimeRange dtrWork : xDayRule.getWorkArray()) {
					iEntryM = dtrWork.get1().get();
					
					for(DayTimeRange dtrBreak : xDayRule.getBreakArray()) {
						// A break counts only when it starts at or after the work start and ends
						// no later than the work end.
						if(dtrBreak.get1().get()>=dtrWork.get1().get() && (dtrBreak.get2().get()+1)<=(dtrWork.get2().get()+1)) {
							iOutM = dtrBreak.get1().get();
							xMinutesIntervalsRule.add(new Interval(iEntryM,iOutM));
							
							iEntryM = dtrBreak.get2().get()+1;
						}
					}
					
					iOutM = dtrWork.get2().get()+1;
					
					xMinutesIntervalsRule.add(new Interval(iEntryM,iOutM));
				}
			}

			// OD items for the employee and day come from WorkUniversalODCache and are prepared
			// against the day's date.
			Vector<ODItem> xODItems = ODItemsManager.get().prepareODItems(WorkUniversalODCache.get().getODItems(empId, day), getDayDate(day));
			if(xODItems.size()>0) {
				Calendar xCalODBegin = Common.createCalendar();
				Calendar xCalODEnd = Common.createCalendar();
				for(ODItem xODItem : xODItems) {
					xCalODBegin.setTime(xODItem.getBeginTime());
					xCalODEnd.setTime(xODItem.getEndTime());
					
					// Only the time of day is taken, so each OD item is read as minutes within
					// this day.
					iEntryM = xCalODBegin.get(Calendar.HOUR_OF_DAY)*60+xCalODBegin.get(Calendar.MINUTE);
					iOutM = xCalODEnd.get(Calendar.HOUR_OF_DAY)*60+xCalODEnd.get(Calendar.MINUTE);
					
					// OD types not calculated as rules add their span unchanged; AS_RULES types
					// add one clipped piece per rule working interval they overlap, and nothing
					// when the day has no rule working time.
					if(!ODType.ODCalculationType.AS_RULES.equals(ODTypesManager.get().getODTypeById(xODItem.getTypeId()).getCalculationType())) {
						xMinuteMarks.add(new MinuteMark(MinuteMarkType.IN,iEntryM));
						xMinuteMarks.add(new MinuteMark(MinuteMarkType.OUT,iOutM));
					} else {
						for(Interval intervalRule : xMinutesIntervalsRule) {
							int iEntryTempM = iEntryM;
							int iOutTempM = iOutM;
							// A piece that touches or overlaps the rule interval is snapped to its
							// start when it begins before it or within the deviation minimum span
							// after it, and likewise at the end. Example with 10 minutes: OD
							// 545..1075 against rule 540..1080 becomes 540..1080.
							if(iEntryTempM<=intervalRule.finishM && iOutTempM>=intervalRule.startM) {
								if(iEntryTempM<intervalRule.startM || (iEntryTempM-intervalRule.startM)<ParamsHolder.get().getDeviationMinSpanM())
									iEntryTempM = intervalRule.startM;
								
								if(iOutTempM>intervalRule.finishM || (intervalRule.finishM-iOutTempM)<ParamsHolder.get().getDeviationMinSpanM())
									iOutTempM = intervalRule.finishM;
								
								xMinuteMarks.add(new MinuteMark(MinuteMarkType.IN,iEntryTempM));
								xMinuteMarks.add(new MinuteMark(MinuteMarkType.OUT,iOutTempM));
							}
						}
					}
				}
			}
		}				
		
		MinuteMark[] xMinuteMarksArr = new MinuteMark[xMinuteMarks.size()];
		xMinuteMarksArr = xMinuteMarks.toArray(xMinuteMarksArr);
		// Marks are ordered by minute only; Arrays.sort on objects is stable, so marks at the same
		// minute keep insertion order, which decides whether touching intervals merge.
		Arrays.sort(xMinuteMarksArr);
		
		Vector<Interval> xMinutesIntervals = new Vector<Interval>();
		
		// merge overlapping intervals
		int iInMinutes = -1;
		// Counter of open intervals; an interval is emitted when it falls back to zero. Example:
		// [480,600] and [540,720] give IN480, IN540, OUT600, OUT720, counts 1,2,1,0, so one
		// interval [480,720].
		int iCounter = 0;
		for(MinuteMark xMM : xMinuteMarksArr) {
			if(xMM.minuteMarkType == MinuteMarkType.IN) {
				iCounter++;
				
				if(iInMinutes == -1) iInMinutes = xMM.minuteMark;
			} else if(xMM.minuteMarkType == MinuteMarkType.OUT) {
				// The counter does not go below zero, so an OUT with no open IN is ignored.
				iCounter = iCounter>0 ? iCounter-1 : iCounter;
				
				if(iCounter == 0 && iInMinutes != -1) {
					xMinutesIntervals.add(new Interval(iInMinutes,xMM.minuteMark));
					iInMinutes = -1;
				}
			}
		}
		
		// The merged result replaces the cached vector's contents, so the object returned by
		// earlier calls is the same one.
		intervals.get(empId).get(day).clear();
		intervals.get(empId).get(day).addAll(xMinutesIntervals);	
		// An overnight day ends open: the last interval's finish goes back to -1 after the sweep
		// had set it to 1439.
		if(isOvernightArg && intervals.get(empId).get(day).size()>0)
			intervals.get(empId).get(day).get(intervals.get(empId).get(day).size()-1).finishM = -1;

		return intervals.get(empId).get(day);
	}	

	/**
	 * Returns presence for the day limited to the rule's working intervals, cached per employee
	 * and day. It builds on getIntervalsByEmpDay and appends Interval(0,-1) as the last element
	 * when the day ends open.
	 */
	public Vector<Interval> getIntervalsRulesByEmpDay(Integer iEmpId,Integer iDay,boolean isOvernightArg) {
		Vector<Interval> xIntervalsConst = null;
		
		if(intervalsRules.get(iEmpId)==null) {
			intervalsRules.put(iEmpId,new HashMap<Integer,Vector<Interval>>());
		}
		
		if(intervalsRules.get(iEmpId).get(iDay)==null) {
			xIntervalsConst = getIntervalsByEmpDay(iEmpId,iDay,isOvernightArg);
			
			intervalsRules.get(iEmpId).put(iDay,new Vector<Interval>());
			
			// As in getIntervalsByEmpDay, over-day mode takes the overnight state from whether the
			// last actual interval is open.
			if(ParamsHolder.get().isOverDayUsed()) {
				if(xIntervalsConst.size()>0) {
					isOvernightArg = xIntervalsConst.get(xIntervalsConst.size()-1).finishM==-1;
				}
			}
			
			AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, getDayDate(iDay)));
			if(xRule==null) {
				// With no rule there is nothing to clip to, so the result is empty apart from the
				// overnight marker.
				if(isOvernightArg) intervalsRules.get(iEmpId).get(iDay).add(new Interval(0,-1));
				return intervalsRules.get(iEmpId).get(iDay);
			}
			
			DayRule xDayRule = xRule.getDayRuleForDate(getDayDate(iDay));
			if(xDayRule!=null&&DayRule.isDayRuleContainsWorkingTime(xDayRule)) {
				int iEntryM = -1; int iOutM = -1;
				Vector<Interval> xMinutesIntervalsRule = new Vector<Interval>();
				for(DayTimeRange dtrWork : xDayRule.getWorkArray()) {
					iEntryM = dtrWork.get1().get();
					
					// Breaks are cut out of the working intervals only in FIXED absence mode;
					// otherwise each work range stays one interval.
					if(AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode())) {
						for(DayTimeRange dtrBreak : xDayRule.getBreakArray()) {
							if(dtrBreak.get1().get()>=dtrWork.get1().get() && (dtrBreak.get2().get()+1)<=(dtrWork.get2().get()+1)) {
								iOutM = dtrBreak.get1().get();
								xMinutesIntervalsRule.add(new Interval(iEntryM,iOutM));
								
								iEntryM = dtrBreak.get2().get()+1;
							}
						}
					}
					iOutM = dtrWork.get2().get()+1;
					
					xMinutesIntervalsRule.add(new Interval(iEntryM,iOutM));
				}
				
				for(Interval intervalRule : xMinutesIntervalsRule) {
					for(Interval interval : xIntervalsConst) {
						Interval xInterval = new Interval(interval.startM,interval.finishM);
						// A copy is clipped, so the cached actual intervals are not changed; an
						// open finish counts as 1440 here.
						xInterval.finishM = xInterval.finishM!=-1 ? xInterval.finishM : 24*60;
						
						// Same overlap and snapping rule as for OD items: edges outside the rule
						// interval or within the deviation minimum span of its edges move onto
						// those edges.
						if(xInterval.startM<=intervalRule.finishM && xInterval.finishM>=intervalRule.startM) {
							if(xInterval.startM<intervalRule.startM || (xInterval.startM-intervalRule.startM)<ParamsHolder.get().getDeviationMinSpanM())
								xInterval.startM = intervalRule.startM;
							
							if(xInterval.finishM>intervalRule.finishM || (intervalRule.finishM-xInterval.finishM)<ParamsHolder.get().getDeviationMinSpanM())
								xInterval.finishM = intervalRule.finishM;
							
							intervalsRules.get(iEmpId).get(iDay).add(xInterval);
						}
					}
				}
				
				// Clipped pieces from different actual intervals can overlap, so they go through
				// the same mark sweep as in getIntervalsByEmpDay.
				Vector<MinuteMark> xMinuteMarks = new Vector<WorkUniversalFactory.MinuteMark>();
				for(Interval interval : intervalsRules.get(iEmpId).get(iDay)) {
					xMinuteMarks.add(new MinuteMark(MinuteMarkType.IN,interval.startM));
					xMinuteMarks.add(new MinuteMark(MinuteMarkType.OUT,interval.finishM));
				}
				
				MinuteMark[] xMinuteMarksArr = new MinuteMark[xMinuteMarks.size()];
				xMinuteMarksArr = xMinuteMarks.toArray(xMinuteMarksArr);
				Arrays.sort(xMinuteMarksArr);
				
				Vector<Interval> xMinutesIntervals = new Vector<Interval>();
				
				int iInMinutes = -1;
				int iCounter = 0;
				for(MinuteMark xMM : xMinuteMarksArr) {
					if(xMM.minuteMarkType == MinuteMarkType.IN) {
						iCounter++;
						
						if(iInMinutes == -1) iInMinutes = xMM.minuteMark;
					} else if(xMM.minuteMarkType == MinuteMarkType.OUT) {
						iCounter = iCounter>0 ? iCounter-1 : iCounter;
						
						if(iCounter == 0 && iInMinutes != -1) {
							xMinutesIntervals.add(new Interval(iInMinutes,xMM.minuteMark));
							
							iInMinutes = -1;
						}
					}
				}
				
				intervalsRules.get(iEmpId).get(iDay).clear();
				intervalsRules.get(iEmpId).get(iDay).addAll(xMinutesIntervals);
				
				// The marker is added after merging, so it takes no part in the sweep.
				if(isOvernightArg) intervalsRules.get(iEmpId).get(iDay).add(new Interval(0,-1));
				return intervalsRules.get(iEmpId).get(iDay);
			}
			
			// Rule present but no working time on this date: only the overnight marker, if any.
			if(isOvernightArg) intervalsRules.get(iEmpId).get(iDay).add(new Interval(0,-1));
			
			return intervalsRules.get(iEmpId).get(iDay);
		}

		return intervalsRules.get(iEmpId).get(iDay);
	}	

	/**
	 * ALL mode: pairs arrival and leave passes in log order into intervals, appending to
	 * xIntervals. An arrival opens an interval only when none is open; a leave closes one only
	 * when one is open. An arrival that follows the last leave by less than the absence minimum
	 * span reopens the previous interval instead. Example with 15 minutes: [540,720] then an
	 * arrival at 730 removes [540,720] and restarts from 540.
	 */
	private void parseIntervalsByEmpDay(int iEmpId,int iDay,Vector<Interval> xIntervals,boolean isOvernight,AccessRule.WorkTimeMode eRuleWorkTimeMode) {
			int iInTimeM = -1; int iOutTimeM = -1;
			
			Calendar xCalTemp = Common.createCalendar();
			// An overnight day starts with an interval already open at minute 0.
			if(ParamsHolder.get().isOverDayUsed() && isOvernight) iInTimeM = 0;
			
			if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {			
				for(LogLine xLL : getLogLinesByDays().get(iDay)) {			
					// Only this employee's passes through perimeter devices count; the placeholder
					// line fails the passInfo check.
					if(xLL.passInfo != null&&controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)&&xLL.empId==iEmpId) {
						if(xLL.passInfo.direction == Direction2.IN) {
							if(iInTimeM == -1) {
								xCalTemp.setTime(xLL.date);
								iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
								
								if(iOutTimeM!=-1 && iInTimeM!=-1 && 
									(iInTimeM-iOutTimeM) < ParamsHolder.get().getAbsenceMinSpanM()) {
									if(!xIntervals.isEmpty()) {
										iInTimeM = xIntervals.get(xIntervals.size()-1).startM;
										xIntervals.remove(xIntervals.size()-1);
									}
								}
							}
						} else if(xLL.passInfo.direction == Direction2.OUT) {
							// A leave with no open interval is ignored, and a zero-length interval
							// is dropped.
							if(iInTimeM != -1) {
								xCalTemp.setTime(xLL.date);
								iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
							
								if(iInTimeM!=iOutTimeM) {
									xIntervals.add(new Interval(iInTimeM,iOutTimeM));
								}
								iInTimeM = -1;
							}
						}
					}
				}
			} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {	
				// ZONE mode: a pass is an arrival when its direction is IN and the device's first
				// zone, or OUT and its second zone, is in currentZones; any other pass closes the
				// open interval.
				for(LogLine xLL : getLogLinesByDays().get(iDay)) {								
					if(xLL.passInfo != null&&xLL.empId==iEmpId) {
						// A pass through a device without a two-zone entry ends parsing for the
						// whole day, skipping the end-of-day handling below.
						if(deviceZonesMap.get(xLL.passInfo.dev)==null) {
							return;
						} else if(deviceZonesMap.get(xLL.passInfo.dev).size()!=2) {
							return;
						}

						int iZoneA = deviceZonesMap.get(xLL.passInfo.dev).get(0);
						int iZoneB = deviceZonesMap.get(xLL.passInfo.dev).get(1);
				
						if(xLL.passInfo.direction == Direction2.IN) {
							if(currentZones.contains(iZoneA)) {
								if(iInTimeM == -1) {
									xCalTemp.setTime(xLL.date);
									iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
									
									if(iOutTimeM!=-1 && iInTimeM!=-1 && 
										(iInTimeM-iOutTimeM) < ParamsHolder.get().getAbsenceMinSpanM()) {
										if(!xIntervals.isEmpty()) {
											iInTimeM = xIntervals.get(xIntervals.size()-1).startM;
											xIntervals.remove(xIntervals.size()-1);
										}
									}
								}
							} else {
								if(iInTimeM != -1) {
									xCalTemp.setTime(xLL.date);
									iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
								
									if(iInTimeM!=iOutTimeM) {
										xIntervals.add(new Interval(iInTimeM,iOutTimeM));
									}
									iInTimeM = -1;
								}
							}
						} else if(xLL.passInfo.direction == Direction2.OUT) {
							if(currentZones.contains(iZoneB)) {							
								if(iInTimeM == -1) {
									xCalTemp.setTime(xLL.date);
									iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
									
									if(iOutTimeM!=-1 && iInTimeM!=-1 && 
										(iInTimeM-iOutTimeM) < ParamsHolder.get().getAbsenceMinSpanM()) {
										if(!xIntervals.isEmpty()) {
											iInTimeM = xIntervals.get(xIntervals.size()-1).startM;
											xIntervals.remove(xIntervals.size()-1);
										}
									}
								}	
							} else {
								if(iInTimeM != -1) {
									xCalTemp.setTime(xLL.date);
									iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
								
									if(iInTimeM!=iOutTimeM) {
										xIntervals.add(new Interval(iInTimeM,iOutTimeM));
									}
									iInTimeM = -1;
								}
							}
						}
					}
				}			
			}

			// edge case for overnight intervals
			if(iInTimeM != -1) {
				xIntervals.add(new Interval(iInTimeM,-1));
			} else if(iOutTimeM != -1 && ParamsHolder.get().isOverDayUsed()) { // look ahead into the following days
				// Closed day in over-day mode: the first relevant pass on a later day decides. If
				// it is an arrival and the time away across midnight is below the absence minimum
				// span, the last interval is marked open; a leave or a non-matching zone pass ends
				// the search. Day keys are walked as contiguous from 0, as reLoadLogsFromDb builds
				// them.
				for(int iIndexDay=iDay+1;iIndexDay<getLogLinesByDays().size();iIndexDay++) {
					if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {
						for(LogLine xLL : getLogLinesByDays().get(iIndexDay)) {			
							if(xLL.passInfo != null&&controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)&&xLL.empId==iEmpId) {
								if(xLL.passInfo.direction==Direction2.IN) {
									if(!xIntervals.isEmpty()) {
										xCalTemp.setTime(xLL.date);
										iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);

										// Gap in minutes across midnight plus any whole days in
										// between. Example: leave at 1435 and arrival at 5 on the
										// next day give 1440-1435+5 = 10.
										int iDeltaM = 24*60 - iOutTimeM + iInTimeM + (iIndexDay-iDay-1)*24*60;
										if(iDeltaM < ParamsHolder.get().getAbsenceMinSpanM())
											xIntervals.get(xIntervals.size()-1).finishM = -1;
									}
									return;
								} else if(xLL.passInfo.direction==Direction2.OUT) {
									return;
								}
							}
						}
					} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {	
						for(LogLine xLL : getLogLinesByDays().get(iIndexDay)) {								
							if(xLL.passInfo != null&&xLL.empId==iEmpId) {
								if(deviceZonesMap.get(xLL.passInfo.dev)==null) {
									return;
								} else if(deviceZonesMap.get(xLL.passInfo.dev).size()!=2) {
									return;
								}
								
								int iZoneA = deviceZonesMap.get(xLL.passInfo.dev).get(0);
								int iZoneB = deviceZonesMap.get(xLL.passInfo.dev).get(1);
						
								if(xLL.passInfo.direction==Direction2.IN) {
									if(currentZones.contains(iZoneA)) {
										if(!xIntervals.isEmpty()) {
											xCalTemp.setTime(xLL.date);
											iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
											
											int iDeltaM = 24*60 - iOutTimeM + iInTimeM + (iIndexDay-iDay-1)*24*60;
											if(iDeltaM < ParamsHolder.get().getAbsenceMinSpanM())
												xIntervals.get(xIntervals.size()-1).finishM = -1;
										}
										return;
									} else {
										return;
									}
								} else if(xLL.passInfo.direction==Direction2.OUT) {
									if(currentZones.contains(iZoneB)) {
										if(!xIntervals.isEmpty()) {
											xCalTemp.setTime(xLL.date);
											iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
											
											int iDeltaM = 24*60 - iOutTimeM + iInTimeM + (iIndexDay-iDay-1)*24*60;
											if(iDeltaM < ParamsHolder.get().getAbsenceMinSpanM())
												xIntervals.get(xIntervals.size()-1).finishM = -1;
										}
										return;
									} else {
										return;
									}
								}
							}
						}
					}
				}
			}
	}

	/**
	 * SINGLE mode: the first relevant pass of the day is the start and the last later one the end,
	 * whatever their directions; ZONE mode takes every pass of the employee, without zone checks.
	 * At most one interval results, none with fewer than two passes or when both fall on the same
	 * minute.
	 */
	private void parseIntervalByEmpDay(int iEmpId,int iDay,Vector<Interval> xIntervals,AccessRule.WorkTimeMode eRuleWorkTimeMode) {
		int iInTimeM = -1; int iOutTimeM = -1;

		Calendar xCalTemp = Common.createCalendar();
		
		if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {
			for(LogLine xLL : getLogLinesByDays().get(iDay)) {
				if(xLL.passInfo != null&&controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)&&xLL.empId==iEmpId) {
					if(iInTimeM == -1) {
						xCalTemp.setTime(xLL.date);
						iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
					} else {
						xCalTemp.setTime(xLL.date);
						iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
					}
				}
			}
		} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {
			for(LogLine xLL : getLogLinesByDays().get(iDay)) {
				if(xLL.passInfo != null&&xLL.empId==iEmpId) {
					if(iInTimeM == -1) {
						xCalTemp.setTime(xLL.date);
						iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
					} else {
						xCalTemp.setTime(xLL.date);
						iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
					}
				}
			}
		}

		if(iInTimeM!=-1&&iOutTimeM!=-1&&(iInTimeM!=iOutTimeM)) {
			// check that finish is after report date 1 only for first day
			if(iDay!=1) {
				xIntervals.add(new Interval(iInTimeM,iOutTimeM));
			} else {
				// Day 1 is clipped to the time of day of report date 1. Example: report start 600,
				// passes at 540 and 1000 give [600,1000]; if the last pass is before 600 nothing
				// is added.
				xCalTemp.setTime(ParamsHolder.get().getReportDate1());
				int iReportTimeStartM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
				if(iOutTimeM>=iReportTimeStartM) {
					if(iInTimeM<iReportTimeStartM) iInTimeM = iReportTimeStartM;
					if(iInTimeM!=iOutTimeM) xIntervals.add(new Interval(iInTimeM,iOutTimeM));
				}
			}
		}
	}

	/**
	 * NEAREST mode: the latest arrival before a leave sets the start, so repeated arrivals move it
	 * later, and each leave with an open interval closes it. The merge with the previous interval
	 * is tested at the leave, using that latest arrival. Example with 15 minutes: [540,720],
	 * arrival 725, leave 1080 gives 725-720 = 5, so [540,1080].
	 */
	private void parseIntervalsByEmpDay_nearest(int iEmpId,int iDay,Vector<Interval> xIntervals,boolean isOvernight,AccessRule.WorkTimeMode eRuleWorkTimeMode) {
			int iInTimeM = -1; int iOutTimeM = -1;
			
			Calendar xCalTemp = Common.createCalendar();
			if(ParamsHolder.get().isOverDayUsed() && isOvernight) iInTimeM = 0;
			
			if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {			
				for(LogLine xLL : getLogLinesByDays().get(iDay)) {			
					if(xLL.passInfo != null&&controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)&&xLL.empId==iEmpId) {
						if(xLL.passInfo.direction == Direction2.IN) {
								xCalTemp.setTime(xLL.date);
								iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
						} else if(xLL.passInfo.direction == Direction2.OUT) {
							// The merge test runs before the new leave time is stored, so
							// iOutTimeM here is still the previous leave.
							if(iOutTimeM != -1 && iInTimeM != -1 && 
								(iInTimeM-iOutTimeM) < ParamsHolder.get().getAbsenceMinSpanM()) {
								if(!xIntervals.isEmpty()) { // last outTime for merging cases
									iInTimeM = xIntervals.get(xIntervals.size()-1).startM;
									xIntervals.remove(xIntervals.size()-1);
								}
							}		
						
							if(iInTimeM != -1) {
								xCalTemp.setTime(xLL.date);
								iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
							
								if(iInTimeM!=iOutTimeM) {
									xIntervals.add(new Interval(iInTimeM,iOutTimeM));
								}
								iInTimeM = -1;
							}
						}
					}
				}
			} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {	
				// Zone direction rules as in parseIntervalsByEmpDay, except that each arrival
				// overwrites the start.
				for(LogLine xLL : getLogLinesByDays().get(iDay)) {								
					if(xLL.passInfo != null&&xLL.empId==iEmpId) {
						if(deviceZonesMap.get(xLL.passInfo.dev)==null) {
							return;
						} else if(deviceZonesMap.get(xLL.passInfo.dev).size()!=2) {
							return;
						}

						int iZoneA = deviceZonesMap.get(xLL.passInfo.dev).get(0);
						int iZoneB = deviceZonesMap.get(xLL.passInfo.dev).get(1);
				
						if(xLL.passInfo.direction == Direction2.IN) {
							if(currentZones.contains(iZoneA)) {
									xCalTemp.setTime(xLL.date);
									iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
							} else {
								if(iOutTimeM != -1 && iInTimeM != -1 && 
									(iInTimeM-iOutTimeM) < ParamsHolder.get().getAbsenceMinSpanM()) {
									if(!xIntervals.isEmpty()) { // last outTime for merging cases
										iInTimeM = xIntervals.get(xIntervals.size()-1).startM;
										xIntervals.remove(xIntervals.size()-1);
									}
								}			
								
								if(iInTimeM != -1) {
									xCalTemp.setTime(xLL.date);
									iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
								
									if(iInTimeM!=iOutTimeM) {
										xIntervals.add(new Interval(iInTimeM,iOutTimeM));
									}
									iInTimeM = -1;
								}
							}
						} else if(xLL.passInfo.direction == Direction2.OUT) {
							if(currentZones.contains(iZoneB)) {							
									xCalTemp.setTime(xLL.date);
									iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
							} else {
								if(iOutTimeM != -1 && iInTimeM != -1 && 
									(iInTimeM-iOutTimeM) < ParamsHolder.get().getAbsenceMinSpanM()) {
									if(!xIntervals.isEmpty()) { // last outTime for merging cases
										iInTimeM = xIntervals.get(xIntervals.size()-1).startM;
										xIntervals.remove(xIntervals.size()-1);
									}
								}									
								
								if(iInTimeM != -1) {
									xCalTemp.setTime(xLL.date);
									iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
								
									if(iInTimeM!=iOutTimeM) {
										xIntervals.add(new Interval(iInTimeM,iOutTimeM));
									}
									iInTimeM = -1;
								}
							}
						}
					}
				}	
			}

			if(iInTimeM!=-1) { // no finish pass
				// An interval still open at day end is kept only when the first relevant pass on a
				// later day is a leave; it is then added open (finish -1). A later arrival first,
				// or no later pass, drops it.
				for(int iIndexDay=iDay+1;iIndexDay<getLogLinesByDays().size();iIndexDay++) {					
					if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {
						for(LogLine xLL : getLogLinesByDays().get(iIndexDay)) {			
							if(xLL.passInfo != null&&controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)&&xLL.empId==iEmpId) {
								if(xLL.passInfo.direction==Direction2.IN) {
									return;
								} else if(xLL.passInfo.direction==Direction2.OUT) {
									xIntervals.add(new Interval(iInTimeM,-1));			
									return;
								}
							}
						}
					} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {
						for(LogLine xLL : getLogLinesByDays().get(iIndexDay)) {						
							if(xLL.passInfo != null&&xLL.empId==iEmpId) {
								if(deviceZonesMap.get(xLL.passInfo.dev)==null) {
									return;
								} else if(deviceZonesMap.get(xLL.passInfo.dev).size()!=2) {
									return;
								}

								int iZoneA = deviceZonesMap.get(xLL.passInfo.dev).get(0);
								int iZoneB = deviceZonesMap.get(xLL.passInfo.dev).get(1);
						
								if(xLL.passInfo.direction==Direction2.IN) {
									if(currentZones.contains(iZoneA)) {
										return;
									} else {
										xIntervals.add(new Interval(iInTimeM,-1));
										return;
									}
								} else if(xLL.passInfo.direction==Direction2.OUT) {
									if(currentZones.contains(iZoneB)) {
										return;
									} else {
										xIntervals.add(new Interval(iInTimeM,-1));
										return;
									}
								}
							}
						}
					}
				}
			} else if(iOutTimeM!=-1) { // no arrive pass
				// Closed day: later arrivals update the arrival time, and at the first later leave
				// the gap from this day's last leave decides whether the last interval is marked
				// open.
				for(int iIndexDay=iDay+1;iIndexDay<getLogLinesByDays().size();iIndexDay++) {
					if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {
						for(LogLine xLL : getLogLinesByDays().get(iIndexDay)) {			
							if(xLL.passInfo != null&&controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)&&xLL.empId==iEmpId) {
								if(xLL.passInfo.direction==Direction2.IN) {
									xCalTemp.setTime(xLL.date);
									iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
								} else if(xLL.passInfo.direction==Direction2.OUT) {
									if(!xIntervals.isEmpty()) {
										int iDeltaM = 24*60 - iOutTimeM + iInTimeM + (iIndexDay-iDay-1)*24*60;
										if(iDeltaM < ParamsHolder.get().getAbsenceMinSpanM())
											xIntervals.get(xIntervals.size()-1).finishM = -1;
									}
									return;
								}
							}
						}
					} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {
						for(LogLine xLL : getLogLinesByDays().get(iIndexDay)) {			
							if(xLL.passInfo != null&&xLL.empId==iEmpId) {
								if(deviceZonesMap.get(xLL.passInfo.dev)==null) {
									return;
								} else if(deviceZonesMap.get(xLL.passInfo.dev).size()!=2) {
									return;
								}

								int iZoneA = deviceZonesMap.get(xLL.passInfo.dev).get(0);
								int iZoneB = deviceZonesMap.get(xLL.passInfo.dev).get(1);								
						
								if(xLL.passInfo.direction==Direction2.IN) {
									if(currentZones.contains(iZoneA)) {
										xCalTemp.setTime(xLL.date);
										iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
									} else {
										if(!xIntervals.isEmpty()) {
											int iDeltaM = 24*60 - iOutTimeM + iInTimeM + (iIndexDay-iDay-1)*24*60;
											if(iDeltaM < ParamsHolder.get().getAbsenceMinSpanM())
												xIntervals.get(xIntervals.size()-1).finishM = -1;
										}
										return;
									}
								} else if(xLL.passInfo.direction==Direction2.OUT) {
									if(currentZones.contains(iZoneB)) {
										xCalTemp.setTime(xLL.date);
										iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY)*60+xCalTemp.get(Calendar.MINUTE);
									} else {
										if(!xIntervals.isEmpty()) {
											int iDeltaM = 24*60 - iOutTimeM + iInTimeM + (iIndexDay-iDay-1)*24*60;
											if(iDeltaM < ParamsHolder.get().getAbsenceMinSpanM())
												xIntervals.get(xIntervals.size()-1).finishM = -1;
										}
										return;										
									}
								}
							}
						}						
					}					
				}
			}
	}	
	
	/**
	 * Calendars reused by logEventAdapter for every event to compare calendar dates.
	 */
	Calendar calLog = Common.createCalendar();
	Calendar cal = Common.createCalendar();
	/**
	 * Receives each pass event from DbLogParser during reLoadLogsFromDb and files it by calendar
	 * date: report date 1 goes to day 0, report date 2 to the highest index, other dates to the
	 * inner day whose placeholder date matches. Events for employees outside empSet, or on no
	 * matching date, are dropped.
	 */
	LogEventAdapter logEventAdapter = new LogEventAdapter() {
		public void on2PassDetected2(Date xDate, long frameTs, int iDev, Direction2 eDirection,int eReason,int alkoValue, int iEmp, byte[] bKey) {
			if(!empSet.contains(iEmp)) return;
			
			calLog.setTime(xDate);
			
			// Date 1 is checked first, so when both report dates fall on the same day the event
			// goes to day 0.
			cal.setTime(Common.truncDate(ParamsHolder.get().getReportDate1()));
			
			if(cal.get(Calendar.YEAR)==calLog.get(Calendar.YEAR) && cal.get(Calendar.MONTH)==calLog.get(Calendar.MONTH)
					&& cal.get(Calendar.DATE)==calLog.get(Calendar.DATE)) {
				addLogLine(0,new LogLine(iEmp,xDate,
						new PassInfo(iDev,eDirection,eReason, bKey)));				
			} else {
				cal.setTime(Common.truncDate(ParamsHolder.get().getReportDate2()));
				
				if(cal.get(Calendar.YEAR)==calLog.get(Calendar.YEAR) && cal.get(Calendar.MONTH)==calLog.get(Calendar.MONTH)
						&& cal.get(Calendar.DATE)==calLog.get(Calendar.DATE)) {
					// getDaysIndexes().size()+1 is the highest key when keys run 0..N+1 without
					// gaps.
					addLogLine(getDaysIndexes().size()+1,new LogLine(iEmp,xDate,
							new PassInfo(iDev,eDirection,eReason, bKey)));																			
				} else {
					// Inner buckets are matched by their first line, the placeholder, so
					// placeholders must exist before parsing starts.
					for(int iDayIndex : getDaysIndexes()) {
						cal.setTime(getLogLinesByDays().get(iDayIndex).get(0).date);				
					
						if(cal.get(Calendar.YEAR)==calLog.get(Calendar.YEAR) && cal.get(Calendar.MONTH)==calLog.get(Calendar.MONTH)
								&& cal.get(Calendar.DATE)==calLog.get(Calendar.DATE)) {
							addLogLine(iDayIndex,new LogLine(iEmp,xDate,
									new PassInfo(iDev,eDirection,eReason, bKey)));
							
							break;
						}
					}
				}
			}
		}
	};	
	
	/**
	 * Reloads all pass data for the current employee set and report dates and clears every cache.
	 * A SQL error while reading devices is logged and the method returns before any day bucket is
	 * created.
	 */
	public void reLoadLogsFromDb(final SqlConnection xSqlConnection,final boolean isAutoMode) throws Exception {
		// Interval caches and scratch maps are replaced rather than cleared, so vectors handed out
		// earlier keep their old contents.
		globalHashMap = new HashMap<>();
		intervals = new HashMap<>();
		intervalsRules = new HashMap<>();
		
		logLinesByDays.clear();
		controlsPerimeterDevicesSet.clear();
		
		try {
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM DEVICES WHERE TYPE='DEVICE' AND CONTROLSPERIMETER=1");
			while(xSqlRes.next()) {
				controlsPerimeterDevicesSet.add(xSqlRes.getInt("ID"));
			}
		} catch (SQLException xSQLE) {
			Common.logException(xSQLE);
			return;
		}				
		
		//init zone stuff
		ruleZonesMap.clear();
		currentZones.clear();
		deviceZonesMap.clear();
		
		try {
			// ZONEA is stored at index 0 and ZONEB at index 1; zone-mode parsing depends on that
			// order.
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID,ZONEA,ZONEB FROM DEVICES WHERE TYPE='DEVICE'");
			while(xSqlRes.next()) {
				List<Integer> xList = new ArrayList<Integer>();
				xList.add(xSqlRes.getInt("ZONEA"));
				xList.add(xSqlRes.getInt("ZONEB"));
				deviceZonesMap.put(xSqlRes.getInt("ID"), xList);
			}
		} catch (SQLException xSQLE) {
			Common.logException(xSQLE);
			return;
		}			
		
		Runnable xRunnable = new Runnable() {
			public void run() {
				try {
					// Mask of every device, so the parser fetches passes from all of them;
					// perimeter and zone filtering happen later.
					ApMask apMask = new ApMask();				
					String sQuery = "SELECT ID FROM DEVICES WHERE TYPE='DEVICE'";				
					ResultSet xSqlRes = xSqlConnection.query(sQuery);
					if(xSqlRes==null) return;
					while(xSqlRes.next()) apMask.set(xSqlRes.getInt("ID"));				
							
					int iDaysCount = 0;
					int iAdditionalDays = 0;
					
					Calendar xCal1 = Common.createCalendar();
					Calendar xCal2 = Common.createCalendar();
					
					xCal1.setTime(ParamsHolder.get().getReportDate1());
					xCal2.setTime(ParamsHolder.get().getReportDate2());
					// A report start after midnight makes the first day partial: counting starts
					// at the next midnight and the partial day is added back. The same happens at
					// the end when report date 2 is before 23:59.
					if(xCal1.get(Calendar.HOUR_OF_DAY)>0 || xCal1.get(Calendar.MINUTE)>0) {
						xCal1.set(Calendar.DATE,xCal1.get(Calendar.DATE)+1);
						xCal1.set(Calendar.HOUR_OF_DAY,0);
						xCal1.set(Calendar.MINUTE,0);
						iAdditionalDays++;
						if(Configuration.get().getValueBoolean("WUdebug")) Common.log(": Additional day (1)");
					}
					if(xCal2.get(Calendar.HOUR_OF_DAY)<23 || xCal2.get(Calendar.MINUTE)<59) {
						xCal2.set(Calendar.DATE,xCal2.get(Calendar.DATE)-1);
						xCal2.set(Calendar.HOUR_OF_DAY,23);
						xCal2.set(Calendar.MINUTE,59);
						iAdditionalDays++;
						if(Configuration.get().getValueBoolean("WUdebug")) Common.log("WUdebug: Additional day (2)");
					}
							
					// Whole days between the adjusted bounds, plus one, plus the partial days.
					// Example: 08:00 on day D to 18:00 on day D+2 gives bounds D+1 00:00 and D+1
					// 23:59, 0 whole days, so 0+1+2 = 3 buckets for D, D+1 and D+2.
					iDaysCount = (int) (TimeUnit.DAYS.convert(xCal2.getTime().getTime()-xCal1.getTime().getTime(),TimeUnit.MILLISECONDS)+1+iAdditionalDays);
					if(Configuration.get().getValueBoolean("WUdebug")) Common.log("WUdebug: Days count: "+iDaysCount); 
					
					// Workaround to fix days count on shifted back DST change hour					
					Date xDateCheck = Common.addDaysToDate(ParamsHolder.get().getReportDate1(),iDaysCount>0 ? (iDaysCount-1) : 0);
					// If the last bucket's date would fall after report date 2, the count is one
					// too many and is reduced.
					if(xDateCheck.after(ParamsHolder.get().getReportDate2())) {
						iDaysCount--;
						Common.log("WUdebug: Days count was reduced for one day due to time shift back");
					}
					
					Calendar xCalStart = Common.createCalendar();
					xCalStart.setTime(Common.truncDate(ParamsHolder.get().getReportDate1()));
					
					Calendar xCal = Common.createCalendar(); // helper object, used in cycle; declaring outside to avoid repeating creation on every cycle
					// Creates buckets 0..count-1, each starting with its placeholder line.
					for(int iCurrentDayNumber = 0;iCurrentDayNumber < iDaysCount;iCurrentDayNumber++) {
						xCal.setTime(Common.addDaysToDate(xCalStart.getTime(),iCurrentDayNumber));
						
						addLogLine(iCurrentDayNumber,new LogLine(0,xCal.getTime(),null));
					}							
					
					// The parser is limited to the report range, the employee set and the device
					// mask; employee 0 and access point 0 are not fetched, and events go to
					// logEventAdapter.
					DbLogParser xDbLogParser = new DbLogParser();
					
					xDbLogParser.setDateRange(ParamsHolder.get().getReportDate1(),ParamsHolder.get().getReportDate2());
					if(Configuration.get().getValueBoolean("WUdebug")) Common.log("WUdebug: parser dates, 0-day - "+Common.formatDatetime(ParamsHolder.get().getReportDate1())+", N+1 - "+Common.formatDatetime(ParamsHolder.get().getReportDate2()));
					xDbLogParser.setFetchEmpIdSet(empSet);
					xDbLogParser.setFetchEmpId0(false);
					xDbLogParser.setFetchApIdSet(apMask);
					xDbLogParser.setFetchApId0(false);
					xDbLogParser.setEventDispatcher2(logEventAdapter);
					xDbLogParser.parse();					
				} catch (ReportingException xRE) {
					Common.logException(xRE);
				} catch (DbLogParser.DbLogParserException xDLPE) {
					Common.logException(xDLPE);
				} catch (SQLException xSQLE) {
					Common.logException(xSQLE);
				}
			}
		};
		
		// Interactive runs hand the loader to a wait dialog; auto mode runs it on the calling
		// thread.
		if(!isAutoMode) {
			WaitDialog waitDialog = new WaitDialog(MainWindow.get());
			waitDialog.setText(Common.getStr("report.universalWorkTime.LoadingPassData"));
			waitDialog.setAction(xRunnable);
			waitDialog.execute();
		} else xRunnable.run();
		
		// Runs after the loader so day 0 already holds the passes on report date 1.
		addInitialLogLines();
	}
	
	/**
	 * Adds to day 0 one synthetic pass per employee who has none there, copied from that
	 * employee's latest perimeter pass before report date 1 and dated at report date 1.
	 */
	private void addInitialLogLines() {
		// Null entries are removed from the shared sets before they are joined into the SQL lists.
		empSet.remove(null);
		controlsPerimeterDevicesSet.remove(null);
		
		// Local copy shadows the field; removing employees already present in day 0, including the
		// placeholder's employee 0, leaves the ones to look up.
		HashSet<Integer> empSet = new HashSet<>(this.empSet);
		
		for(LogLine logLine: logLinesByDays.get(0)) {
		   empSet.remove(logLine.empId);
		}
		
		// No lookup when every employee already has a day 0 pass or no perimeter device is known.
		if(empSet.isEmpty() || controlsPerimeterDevicesSet.isEmpty())
			return;

		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlConnectionFactory.createSqlConnectionForLogs();
			
			String emps = empSet.stream().map(String::valueOf)
                    .collect(Collectors.joining(","));
			
			String devs = controlsPerimeterDevicesSet.stream().map(String::valueOf)
	                    .collect(Collectors.joining(","));
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String date = format.format(ParamsHolder.get().getReportDate1());
		    
			String nestedSelect;
			// The inner query picks each employee's latest pass time before the report start on
			// perimeter devices, filtered by a fixed two-byte prefix of LOGDATA; PostgreSQL and
			// the other DBMS need different syntax for that prefix test.
			if(SqlConnectionFactory.getDbmsType().isPostgres())
			{
				nestedSelect = "SELECT MAX(LOGTIME) AS MAXTIME, EMPHINT FROM LOGS WHERE EMPHINT IN ("+emps+
						") AND DEVHINT IN ("+devs+") AND LOGTIME < '"+date+
						"' AND SUBSTRING(LOGDATA FROM 1 FOR 2) = decode('FE06', 'hex') GROUP BY EMPHINT";			
			}
			else
			{
				nestedSelect = "SELECT MAX(LOGTIME) AS MAXTIME, EMPHINT FROM LOGS WHERE EMPHINT IN ("+emps+
						") AND DEVHINT IN ("+devs+") AND LOGTIME<'"+date+ "' AND LEFT(LOGDATA,2)=0xFE06 GROUP BY EMPHINT";
				
			}
			// Joining back on time and employee fetches the full row; two rows with the same
			// latest time for one employee both become lines.
			ResultSet xSqlRes = sqlConnection.query(
					"SELECT LOGDATA, LOGS.EMPHINT, DEVHINT FROM LOGS INNER JOIN ("+nestedSelect+
						") temp on LOGS.LOGTIME = temp.MAXTIME and LOGS.EMPHINT = temp.EMPHINT");

			while(xSqlRes.next()) {
				int emp = xSqlRes.getInt("LOGS.EMPHINT");
				int ap = xSqlRes.getInt("DEVHINT");
				byte[] logData = xSqlRes.getBytes("LOGDATA");
				
				// Direction is decoded from the byte at index 4 of LOGDATA; reason and key are
				// left empty for these lines.
				int dirCode = logData[4] & 0xff;
				Direction2 dir = Direction2.getByCode(dirCode);
				
				addLogLine(0,new LogLine(emp,ParamsHolder.get().getReportDate1(),new PassInfo(ap,dir,0,null)));				
			}				
		} catch (SQLException e) {
			Common.logException(e);
			return;
		} finally {
			// The log connection opened here is closed on every path, including the SQL error
			// return.
			if(sqlConnection!=null) sqlConnection.close();
		}
	}
	
	/**
	 * Creates the bucket on first use and appends, so lines keep arrival order within a day.
	 */
	private void addLogLine(int iDayNumber,LogLine xLogLine) {
		if(logLinesByDays.get(iDayNumber)==null) {
			logLinesByDays.put(iDayNumber, new Vector<LogLine>());
		}
		
		logLinesByDays.get(iDayNumber).add(xLogLine);
	}
	
	/**
	 * Raw buckets with placeholders and every employee's lines; the parsing methods filter them
	 * themselves.
	 */
	HashMap<Integer,Vector<LogLine>> getLogLinesByDays() {
		return logLinesByDays;
	}

	// Should be used instead of direct usage through getLogLinesByDays()
	public Vector<LogLine> getAllowedLogLinesForEmpDay(int iEmpId,int iDay) {
		// Returns the employee's passes for the day that the rule's work-time mode considers:
		// perimeter devices in PERIM mode, also when there is no rule; devices with a two-zone
		// entry in ZONE mode; nothing when the rule has no mode. Rule zones are not checked here.
		AccessRule.WorkTimeMode eRuleWorkTimeMode = null;
		
		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId,getDayDate(iDay)));
		if(xRule!=null) {
			eRuleWorkTimeMode = xRule.getWorkTimeMode();
			if(eRuleWorkTimeMode==null) return new Vector<LogLine>();
		} else eRuleWorkTimeMode = AccessRule.WorkTimeMode.PERIM; 

		Vector<LogLine> xLogLinesForDay = getLogLinesByDays().get(iDay);
		Vector<LogLine> xVector = new Vector<LogLine>();
		for(LogLine xLL : xLogLinesForDay) {
			if(xLL.passInfo != null&&xLL.empId==iEmpId) {
				if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {
					if(controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)) {
						xVector.add(xLL);
					}
				} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {
					if(deviceZonesMap.get(xLL.passInfo.dev)==null) {
						continue;
					} else if(deviceZonesMap.get(xLL.passInfo.dev).size()!=2) {
						continue;
					}

					xVector.add(xLL);
				}
			}
		}
		
		return xVector;
	}

	/**
	 * Keeps lines whose device's first zone is among the given zones; lines without pass info or a
	 * two-zone device entry are dropped.
	 */
	private Vector<LogLine> filterLogLinesByZones(Vector<LogLine> logLines, Collection<Integer> zones) {
		Vector<LogLine> result = new Vector<LogLine>();
		for(LogLine xLL : logLines) {
			if(xLL.passInfo != null && deviceZonesMap.get(xLL.passInfo.dev)!=null && deviceZonesMap.get(xLL.passInfo.dev).size()==2) {
				int zoneA = deviceZonesMap.get(xLL.passInfo.dev).get(0);			
				if(zones.contains(zoneA))
					result.add(xLL);				
			}
		}
		
		return result;
	}
	
	/**
	 * Adds the rule-zone filter in ZONE mode, reading zones from BindingsHolder rather than
	 * ruleZonesMap; returns null if that read fails, so callers must handle null.
	 */
	public Vector<LogLine> getAllowedLogLinesForEmpDayWithZones(int iEmpId,int iDay) {
		Vector<LogLine> result = getAllowedLogLinesForEmpDay(iEmpId, iDay);
		
		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId,getDayDate(iDay)));
		if(xRule!=null && xRule.getWorkTimeMode()==AccessRule.WorkTimeMode.ZONE) {
			Set<Integer> ruleZones = null;
			try {
				ruleZones = BindingsHolder.get(BindingsHolder.Type.RULE_ZONES, xRule.getId());
			} catch (SQLException e) {
				Common.logException(e);
				return null;
			}
			return filterLogLinesByZones(result, ruleZones);
		}
		
		return result;
	}

	/**
	 * Same decision as getAllowedLogLinesForEmpDay for one line, without the employee check; lines
	 * without pass info or with a device id of 0 or below are not applicable.
	 */
	public boolean isLogLineApplicable(int iEmpId,int iDay,LogLine xLL) {
		if(xLL.passInfo != null && xLL.passInfo.dev > 0) {
			AccessRule.WorkTimeMode eRuleWorkTimeMode = null;
			
			AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId,getDayDate(iDay)));
			if(xRule!=null) {
				eRuleWorkTimeMode = xRule.getWorkTimeMode();
				if(eRuleWorkTimeMode==null) return false;
			} else eRuleWorkTimeMode = AccessRule.WorkTimeMode.PERIM; 
	
			if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.PERIM) {
				if(controlsPerimeterDevicesSet.contains(xLL.passInfo.dev)) {
					return true;
				}
			} else if(eRuleWorkTimeMode==AccessRule.WorkTimeMode.ZONE) {
				if(deviceZonesMap.get(xLL.passInfo.dev)==null) {
					return false;
				} else if(deviceZonesMap.get(xLL.passInfo.dev).size()!=2) {
					return false;
				}
				return true;
			}
			return false;
		} 
		return false;
	}

	/**
	 * Date of the bucket's first line, the placeholder added by reLoadLogsFromDb; the bucket must
	 * exist.
	 */
	public Date getDayDate(int iDayIndex) {
		return getLogLinesByDays().get(iDayIndex).get(0).date;
	}
	
	/**
	 * Needs at least two keys, since the smallest and largest are dropped after sorting. Example:
	 * keys {0,1,2,3,4} give {1,2,3}. The result is a HashSet, so callers needing order sort it
	 * again, as getDeviationData does.
	 */
	public Set<Integer> getDaysIndexes() { // days indexes without edge days (index=0,N+1)
		Integer[] xDaysIndexArr = new Integer[getLogLinesByDays().keySet().size()];
		getLogLinesByDays().keySet().toArray(xDaysIndexArr);
		
		Arrays.sort(xDaysIndexArr); // сортировка дней
			
		Integer[] xDaysIndexArrReduced = new Integer[xDaysIndexArr.length-2];
		System.arraycopy(xDaysIndexArr,1,xDaysIndexArrReduced,0,xDaysIndexArr.length-2); // уберем 0 и n+1

		Set<Integer> xSet = new HashSet<Integer>();
		for(int dayIndex : xDaysIndexArrReduced) xSet.add(dayIndex);
		return xSet;
	}
	
	/**
	 * Created lazily by get(), which runs init once on it.
	 */
	private static WorkUniversalFactory instance = null;

	/**
	 * Parsers kept by init, in registration order; loadProfileParsersParamsFromDb toggles their
	 * selection.
	 */
	private Vector<DayParser> dayParsers = new Vector<DayParser>();
	private Vector<PeriodParser> periodParsers = new Vector<PeriodParser>();

	private WorkUniversalFactory() {		
	}

	/**
	 * Registers the candidate parsers and keeps those whose isNeeded() is true, in the listed
	 * order; each kept parser is initialised unless the application runs as CLIENT_EMAIL. The four
	 * Misc1 period parsers are registered only when the WorkUniversalReport.Misc1 setting is on.
	 */
	private void init() {
		Vector<DayParser> xDayParsersTemp = new Vector<DayParser>();

		xDayParsersTemp.add(new ArriveDayParser());
		xDayParsersTemp.add(new ArriveRuleDayParser());
		xDayParsersTemp.add(new ComeInApDayParser());
		xDayParsersTemp.add(new ToDinnerDayParser());
		xDayParsersTemp.add(new FromDinnerDayParser());
		xDayParsersTemp.add(new LeaveDayParser());
		xDayParsersTemp.add(new LeaveRuleDayParser());
		xDayParsersTemp.add(new ComeOutApDayParser());
		
		xDayParsersTemp.add(new AbsenceTimeDayParser());
		xDayParsersTemp.add(new ActualAbsenceAllDayDayParser());
		xDayParsersTemp.add(new RulesAbsenceAllDayDayParser());
		
		xDayParsersTemp.add(new ActualWorkTimeDayParser());
		xDayParsersTemp.add(new ActualWorkTimeWithoutDinnerDayParser());
		xDayParsersTemp.add(new RulesWorkTimeDayParser());
		xDayParsersTemp.add(new RulesBeginDayParser());
		xDayParsersTemp.add(new RulesEndDayParser());
		xDayParsersTemp.add(new RulesBeginBreaksDayParser());
		xDayParsersTemp.add(new RulesEndBreaksDayParser());
		xDayParsersTemp.add(new RulesOfficialWorkTimeDayParser());
		xDayParsersTemp.add(new OvertimeDayParser());
		xDayParsersTemp.add(new UndertimeDayParser());
		xDayParsersTemp.add(new AbsenceIntervalsRulesDayParser());
		xDayParsersTemp.add(new Dev1RPDayParser());
		xDayParsersTemp.add(new Dev2RPDayParser());
		xDayParsersTemp.add(new Dev3RPDayParser());
		xDayParsersTemp.add(new Dev4RPDayParser());
		
		xDayParsersTemp.add(new ODItemsDayParser());
		xDayParsersTemp.add(new ODItemsCommentDayParser());
		xDayParsersTemp.add(new RuleNameDayParser());
		xDayParsersTemp.add(new PassCountDayParser());
		xDayParsersTemp.add(new AbnormalPassesDayParser());
		
		xDayParsersTemp.add(new PassesInfoDayParser());
		xDayParsersTemp.add(new DevsDescDayParser());
				
		for(DayParser xDP : xDayParsersTemp) {
			if(xDP.isNeeded()) {
				dayParsers.add(xDP);
				if(AppTypeHolder.getAppType()!=AppTypeHolder.AppType.CLIENT_EMAIL)
					xDP.init();
			}
		}

		Vector<PeriodParser> xPeriodParsersTemp = new Vector<PeriodParser>();
		
		xPeriodParsersTemp.add(new WorkTimeActualPeriodParser());
		xPeriodParsersTemp.add(new WorkTimeActualWithoutDinnerPeriodParser());
		xPeriodParsersTemp.add(new WorkTimeRulesPeriodParser());
		xPeriodParsersTemp.add(new RulesOfficialWorkTimePeriodParser());
		
		xPeriodParsersTemp.add(new OvertimePeriodParser());
		xPeriodParsersTemp.add(new UndertimePeriodParser());
		
		xPeriodParsersTemp.add(new WorkDaysNumberActualPeriodParser());
		xPeriodParsersTemp.add(new WorkDaysNumberRulesPeriodParser());
		xPeriodParsersTemp.add(new WorkDaysNumberRulesOfficialPeriodParser());
		
		xPeriodParsersTemp.add(new AbsenceTimePeriodParser());
		xPeriodParsersTemp.add(new ActualAbsenceAllDayPeriodParser());
		xPeriodParsersTemp.add(new RulesAbsenceAllDayPeriodParser());
				
		// Misc report 1
		if(Configuration.get().getValueBoolean("WorkUniversalReport.Misc1")) {
			xPeriodParsersTemp.add(new WorkDayTimeActualPeriodParser());
			xPeriodParsersTemp.add(new WorkNightTimeActualPeriodParser());
			xPeriodParsersTemp.add(new WorkOvertimeActualPeriodParser());
			xPeriodParsersTemp.add(new WorkHolidaysNumberActualPeriodParser());
		}
		
		xPeriodParsersTemp.add(new DeviationNumberPeriodParser());
		xPeriodParsersTemp.add(new Dev1RPNumberPeriodParser());
		xPeriodParsersTemp.add(new Dev2RPNumberPeriodParser());
		xPeriodParsersTemp.add(new Dev3RPNumberPeriodParser());
		xPeriodParsersTemp.add(new Dev4RPNumberPeriodParser());
		
		xPeriodParsersTemp.add(new DeviationSpanPeriodParser());
		xPeriodParsersTemp.add(new Dev1RPSpanPeriodParser());
		xPeriodParsersTemp.add(new Dev2RPSpanPeriodParser());
		xPeriodParsersTemp.add(new Dev3RPSpanPeriodParser());
		xPeriodParsersTemp.add(new Dev4RPSpanPeriodParser());
		
		xPeriodParsersTemp.add(new PassCountPeriodParser());
		
		for(PeriodParser xPP : xPeriodParsersTemp) {
			if(xPP.isNeeded()) {
				periodParsers.add(xPP);
				if(AppTypeHolder.getAppType()!=AppTypeHolder.AppType.CLIENT_EMAIL)
					xPP.init();
			}
		}
	}
	
	/**
	 * Lazily creates the single instance and runs init on first access.
	 */
	public static WorkUniversalFactory get() {
		if(instance==null) {
			instance = new WorkUniversalFactory();
			instance.init();
		}

		return instance;
	}

	public Vector<DayParser> getDayParsers() {
		return dayParsers;
	}

	public Vector<PeriodParser> getPeriodParsers() {
		return periodParsers;
	}
	
	/**
	 * Sums early (negative) or late (positive) deviations for an employee over the inner days in
	 * ascending order. From each day's list only positions 0, 2, 4 and so on are read; odd
	 * positions are skipped. A value counts when its magnitude reaches the deviation minimum span,
	 * adding 1 in count mode or its minutes otherwise. Example with 10 minutes, early: [-12, x, 5,
	 * y] adds 12 (or 1); 5 is positive and ignored.
	 */
	protected int getDeviationData(int iEmpId, boolean isEarlyDev, boolean isNumberDev,DayParser xDevDayParser) {
		int iDeviationTotal = 0;
		xDevDayParser.getIntegerDataArr(iEmpId, 0); // do not remove !!!!!
		
		// 1. Should process ordered indexes vector!
		Integer[] xDaysIndexSet = new Integer[getDaysIndexes().size()];
		getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);
		
		for(int xDayIndex : xDaysIndexSet) {
			int iDay = xDayIndex;
		
			Vector<Integer> xDevs = xDevDayParser.getIntegerDataArr(iEmpId, iDay);
			if(xDevs.isEmpty()) continue;
			
			boolean isSpanData = true;
			for(int iDev : xDevs) {
				if(isSpanData) {
					isSpanData = false;
					if(isEarlyDev && iDev<0 || !isEarlyDev && iDev>0) {
						int iDeltaM = Math.abs(iDev);
						
						if(iDeltaM>=ParamsHolder.get().getDeviationMinSpanM()) {
							iDeviationTotal+=isNumberDev ? 1 : iDeltaM;
						}
					}							
				} else isSpanData = true;
			}
		}			

		return iDeviationTotal;
	}	
	
	/**
	 * Finds rule working minutes not covered by presence, using a 1440-entry minute map holding 1
	 * for uncovered working minutes. The result is empty when there is no rule, no day rule or no
	 * working time.
	 */
	protected Vector<AbsenceInterval> getRawAbsenceIntervals(int iEmpID,int iDay,Vector<Interval> actualIntervals) {
		Vector<AbsenceInterval> xAbsenceIntervals = new Vector<AbsenceInterval>();

		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpID, get().getDayDate(iDay)));
		if(xRule==null) return xAbsenceIntervals;

		DayRule xDayRule = xRule.getDayRuleForDate(get().getDayDate(iDay));
		if(xDayRule==null) return xAbsenceIntervals;
		
		if(!DayRule.isDayRuleContainsWorkingTime(xDayRule)) return xAbsenceIntervals;
		
		byte[] xDayMinutesArr = new byte[24*60];
		Arrays.fill(xDayMinutesArr,0,24*60,(byte)0); // interval 0-1439
		
		for(DayTimeRange dtr : xDayRule.getWorkArray()) {
			// Range ends are inclusive, so one is added; an end of 0 is used as is, which leaves
			// that range empty.
			int iWorkEnd = dtr.get2().get()!=0 ? dtr.get2().get()+1 : dtr.get2().get();
			
			for(int i=dtr.get1().get();i<iWorkEnd;i++) {
				xDayMinutesArr[i] = 1;
			}
		}
		
		// Breaks are cleared only in FIXED absence mode; otherwise break minutes stay required and
		// show as absence when not covered.
		if(AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode())) {
			for(DayTimeRange dtr : xDayRule.getBreakArray()) {
				int iBreakEnd = dtr.get2().get()!=0 ? dtr.get2().get()+1 : dtr.get2().get();
				
				for(int i=dtr.get1().get();i<iBreakEnd;i++) {
					xDayMinutesArr[i] = 0;
				}
			}
		}
		
		// Presence clears minutes; an open finish covers to the end of the day, and indexes
		// outside 0..1439 are skipped.
		for(Interval interval : actualIntervals) {
			int iEntryM = interval.startM;
			int iOutM = interval.finishM!=-1 ? interval.finishM : 1440;
			
			for(int i=iEntryM;i<iOutM&&i<=1439&&i>=0;i++) {
				xDayMinutesArr[i] = 0;
			}
		}
		
		// Each run of uncovered working minutes becomes a FIXED absence if it lasts at least the
		// absence minimum span. Example with 15: work 540..1079 and presence [600,1080] leave
		// 540..599, so [540,600], 60 minutes.
		int iBeginM = -1;
		for(int i=0;i<(24*60);i++) {
			if(xDayMinutesArr[i] == 1 && iBeginM == -1) {
				iBeginM = i;
			} else if(xDayMinutesArr[i] == 0 && iBeginM != -1) {
				int iEndM = i;
				if(ParamsHolder.get().getAbsenceMinSpanM() <= (iEndM-iBeginM)) { // short interval check
					xAbsenceIntervals.add(new AbsenceInterval(iBeginM,iEndM,AbsenceIntervalOriginType.FIXED));
				}
				
				iBeginM = iEndM = -1;
			}
		}
		
		// A run still open at the end of the day is closed at 1439 and measured as 1439 minus its
		// start.
		if(iBeginM != -1) {
			if(ParamsHolder.get().getAbsenceMinSpanM() <= (1439-iBeginM)) {
				xAbsenceIntervals.add(new AbsenceInterval(iBeginM,1439,AbsenceIntervalOriginType.FIXED));	
			}
		}
		
		return xAbsenceIntervals;
	}
	
	/**
	 * True when the interval starts exactly at a work range start.
	 */
	private boolean isAbsenceIntervalAtStart(DayRule dayRule, Interval absenceInterval) {
		for(DayTimeRange dtr : dayRule.getWorkArray()) {
			if(dtr.get1().get() == absenceInterval.startM) return true;
		}
		
		return false;
	}
	
	/**
	 * True when the interval ends exactly at a work range end plus one, the exclusive end used by
	 * getRawAbsenceIntervals.
	 */
	private boolean isAbsenceIntervalAtFinish(DayRule dayRule, Interval absenceInterval) {
		for(DayTimeRange dtr : dayRule.getWorkArray()) {
			int iDtrEnd = dtr.get2().get()!=0 ? dtr.get2().get()+1 : dtr.get2().get();
			if(iDtrEnd == absenceInterval.finishM) return true;
		}
		
		return false;
	}
	
	// Special case for BreakDayTimeFloating breaks
	protected Vector<AbsenceInterval> justifyAbsenceIntervals(Vector<AbsenceInterval> rai, DayRule dayRule) {
		// Reclassifies raw absence under floating breaks, which allow up to getNumber() breaks,
		// each up to getDurationMax() minutes and together up to getDurationsTotal(). Intervals
		// touching a work start and/or end are tagged ALL_DAY_ABSENCE, LATE_ARRIVE or EARLY_LEAVE
		// without using a break. Every other interval in the loop uses one break: the allowed part
		// is dropped and only the excess is returned.
		Vector<AbsenceInterval> nai = new Vector<AbsenceInterval>();
		
		int iAbsenceTimeM=0;
		
		int i = 0;
		DayTimeFloating df = dayRule.getBreakDayTimeFloating();
		int raiIndex = 0;
		// Tag for intervals left after the loop: count exceeded, unless the total ran out first.
		AbsenceIntervalOriginType eOrigin = AbsenceIntervalOriginType.FLOATING_COUNT_EXCED;
		// Walks intervals in order until the break count is used up or the intervals run out.
		for(i=0;i<df.getNumber()&&raiIndex<rai.size();i++) {
			if(isAbsenceIntervalAtStart(dayRule, rai.get(raiIndex)) && isAbsenceIntervalAtFinish(dayRule, rai.get(raiIndex))) {
				nai.add(new AbsenceInterval(rai.get(raiIndex).startM,rai.get(raiIndex).finishM,AbsenceIntervalOriginType.ALL_DAY_ABSENCE));	
				
				// Edge intervals step i back so they do not use a break.
				i--;
				raiIndex++;

			} else if(isAbsenceIntervalAtStart(dayRule, rai.get(raiIndex))) {
				nai.add(new AbsenceInterval(rai.get(raiIndex).startM,rai.get(raiIndex).finishM,AbsenceIntervalOriginType.LATE_ARRIVE));	
				
				i--;
				raiIndex++;
				
			} else if(isAbsenceIntervalAtFinish(dayRule, rai.get(raiIndex))) {
				nai.add(new AbsenceInterval(rai.get(raiIndex).startM,rai.get(raiIndex).finishM,AbsenceIntervalOriginType.EARLY_LEAVE));		
				
				i--;
				raiIndex++;
			
			} else {
				// Longer than one break: if a full break would pass the total, only the remaining
				// total is allowed and the loop stops; otherwise one full break is allowed and the
				// rest is tagged as max length exceeded.
				if((rai.get(raiIndex).finishM-rai.get(raiIndex).startM)>df.getDurationMax()) {
					if((iAbsenceTimeM+df.getDurationMax())>df.getDurationsTotal()) {
						nai.add(new AbsenceInterval(rai.get(raiIndex).startM+(df.getDurationsTotal()-iAbsenceTimeM),rai.get(raiIndex).finishM,AbsenceIntervalOriginType.FLOATING_TOTAL_LENGTH_EXCED));
						
						raiIndex++;
						
						eOrigin = AbsenceIntervalOriginType.FLOATING_TOTAL_LENGTH_EXCED;
						break;
						
					} else {
						iAbsenceTimeM += df.getDurationMax();
						
						nai.add(new AbsenceInterval(rai.get(raiIndex).startM+df.getDurationMax(),rai.get(raiIndex).finishM,AbsenceIntervalOriginType.FLOATING_MAX_LENGTH_EXCED));
					}
				} else {
					// Within one break: forgiven entirely while the running total stays within the
					// limit, otherwise the part beyond the remaining total is returned and the
					// loop stops. Example: number 2, max 30, total 45, raw [600,640] and
					// [800,820]: the first gives [630,640] with 30 used; the second needs 20 but
					// 15 remain, so [815,820].
					if((iAbsenceTimeM+(rai.get(raiIndex).finishM-rai.get(raiIndex).startM))>df.getDurationsTotal()) {
						nai.add(new AbsenceInterval(rai.get(raiIndex).startM+(df.getDurationsTotal()-iAbsenceTimeM),rai.get(raiIndex).finishM,AbsenceIntervalOriginType.FLOATING_TOTAL_LENGTH_EXCED));
						
						raiIndex++;
						
						eOrigin = AbsenceIntervalOriginType.FLOATING_TOTAL_LENGTH_EXCED;
						break;
						
					} else {
						iAbsenceTimeM += rai.get(raiIndex).finishM-rai.get(raiIndex).startM;
					}
				}
				
				raiIndex++;
			}
		}
		
		// Remaining intervals are added unchanged with eOrigin, without the start or finish checks
		// above.
		for(;raiIndex<rai.size();raiIndex++) {
			nai.add(new AbsenceInterval(rai.get(raiIndex).startM,rai.get(raiIndex).finishM,eOrigin));
		}
		
		return nai;
	}		

	public void setIsEmpPeriodDataNeeded(boolean isPeriodDataNeeded) {
		isEmpPeriodDataNeeded = isPeriodDataNeeded;
	}

	public void setIsDepPeriodDataNeeded(boolean isPeriodDataNeeded) {
		isDepPeriodDataNeeded = isPeriodDataNeeded;
	}
	
	public void setIsTotalPeriodDataNeeded(boolean isPeriodDataNeeded) {
		isTotalPeriodDataNeeded = isPeriodDataNeeded;
	}

	/**
	 * True when any of the employee, department or total period outputs is requested.
	 */
	public boolean isPeriodDataNeeded() {
		return isEmpPeriodDataNeeded || isDepPeriodDataNeeded || isTotalPeriodDataNeeded;
	}
	
	public boolean isEmpPeriodDataNeeded() {
		return isEmpPeriodDataNeeded;
	}
	
	public boolean isDepPeriodDataNeeded() {
		return isDepPeriodDataNeeded;
	}
	
	public boolean isTotalPeriodDataNeeded() {
		return isTotalPeriodDataNeeded;
	}
	
	public void setIsDaysDataNeeded(boolean isDayDataNeeded) {
		isDaysDataNeeded = isDayDataNeeded;
	}

	public boolean isDaysDataNeeded() {
		return isDaysDataNeeded;
	}
	
	/**
	 * Copies the list into a fresh set, dropping duplicates; addInitialLogLines later removes null
	 * from this set.
	 */
	public void setEmpsSet(List<Integer> xEmpSet) {
		empSet = new HashSet<Integer>();
		for(Integer empId : xEmpSet) empSet.add(empId);
	}

	/**
	 * Returns a copy in the set's iteration order.
	 */
	public Vector<Integer> getEmpsSet() {
		return new Vector<Integer>(empSet);
	}

	/**
	 * Lazily creates a map per key; maps live until the next reLoadLogsFromDb and are shared by
	 * every caller using the same key.
	 */
	public HashMap<Integer,Object> getHash(String hashId) {
		HashMap<Integer,Object> result = globalHashMap.get(hashId);
		if(result==null) {
			result = new HashMap<Integer,Object>();
			globalHashMap.put(hashId,result);
		}
		return result;
	}
	
	/**
	 * A parser is selected when the profile parameter stored under its class name equals 1; any
	 * other value deselects it.
	 */
	public void loadProfileParsersParamsFromDb(int iProfileId) {
		for(DayParser xDP : getDayParsers()) {
			xDP.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, xDP.getClass().getName())==1);
		}
		
		for(PeriodParser xPP : getPeriodParsers()) {
			xPP.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, xPP.getClass().getName())==1);
		}
	}		
	
	public static enum MinuteMarkType {
		IN,
		OUT
	}
	
	/**
	 * Inner class, so instances need an enclosing factory; code outside creates them through
	 * createMinuteMark.
	 */
	public class MinuteMark implements Comparable<MinuteMark> {
		public MinuteMarkType minuteMarkType;
		public int minuteMark;
		
		private MinuteMark(MinuteMarkType eMinuteMarkType,int iMinuteMark) {
			minuteMarkType = eMinuteMarkType;
			minuteMark = iMinuteMark;
		}
	
		/**
		 * Compares minutes only; IN and OUT at the same minute compare equal, so after a stable
		 * sort they stay in insertion order.
		 */
		@Override
		public int compareTo(MinuteMark xObject) {
			if (minuteMark<xObject.minuteMark) return -1;
			if (minuteMark>xObject.minuteMark) return 1;
			return 0;
		}
	}	
	
	public MinuteMark createMinuteMark(MinuteMarkType eMinuteMarkType,int iMinuteMark) {
		return new MinuteMark(eMinuteMarkType,iMinuteMark);
	}
}
