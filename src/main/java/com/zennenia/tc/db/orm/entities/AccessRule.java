/*
 * Holds one access rule: its identity, validity dates, a cyclic list of day rules, a set of dated
 * override days, and many per-side (A/B) policy settings, each read and written through plain
 * getters and setters. getDayRuleForDate picks the day rule for a date. It checks the type and the
 * date range first, then the dated overrides, then the position in the cycle counted from the
 * start date. intersects compares two rules by power index, date range and, when neither has
 * cyclic days, shared override dates. makeCopy builds a deep copy that keeps the same id, and the
 * nested enums map settings to labels through Common.getStr and, for two of them, to fixed integer
 * codes.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.RuleDataItemBinCache;
import com.zennenia.tc.tools.rulecondition.CustomRuleCondition;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

public class AccessRule {

	public enum Type {
		NORMAL,
		ESCORT_GROUP,
		MNGSTATE,
		EXTERNAL;
		/**
		 * The label comes from Common.getStr with the key "RuleType." plus the constant name, so
		 * renaming a constant also changes which key is looked up; the other enums follow the same
		 * pattern with their own prefixes.
		 */
		@Override public String toString() { return Common.getStr("RuleType." + name()); }
	}

	public enum RedefinitionType {
		INTERVALS_AND_RULES,
		INTERVALS,
		RULES;
		@Override public String toString() { return Common.getStr("RedefinitionType." + name()); }
	}

	public enum WorkTimeMode {
		PERIM,
		ZONE;
		@Override public String toString() { return Common.getStr("RulesTab.Edit.specTab.WorkTimeMode." + name()); }
	}

	public enum AbsenceMode {
		NOT_CHANGE,
		FIXED,
		FLOATING;
		@Override public String toString() { return Common.getStr("RulesTab.Edit.specTab.AbsenceIntervalsMode." + name()); }
		/**
		 * Returns all three modes when hasNotChange is true; otherwise only FIXED and FLOATING, in
		 * that order.
		 */
		public static AbsenceMode[] values(boolean hasNotChange) {
			if (hasNotChange) return AbsenceMode.values();
			else return new AbsenceMode[] { AbsenceMode.FIXED, AbsenceMode.FLOATING };
		}
	}

	public enum ExtReaderConf {
		DEFAULT {
			@Override public int getRuleV3ExtReaderCode() { return 0; }
		},
		GUESTREADER {
			@Override public int getRuleV3ExtReaderCode() { return 1; }
		},
		REGISTRATOR {
			@Override public int getRuleV3ExtReaderCode() { return 2; }
		},
		PRIMARYONLY {
			@Override public int getRuleV3ExtReaderCode() { return 3; }
		};
		@Override public String toString() { return Common.getStr("RuleDataItem.ExtReaderConf." + name()); }
		/**
		 * Each constant returns a fixed code from 0 (DEFAULT) to 3 (PRIMARYONLY); the codes are
		 * bound to the constants, not to ordinal(), so reordering the constants does not change
		 * them.
		 */
		abstract public int getRuleV3ExtReaderCode();
	}

	public enum DReadAction {
		NO_ACTION {
			@Override public int getCode() { return 0; }
		},
		NORMAL_UNLOCKED {
			@Override public int getCode() { return 1; }
		},
		NORMAL_LOCKED {
			@Override public int getCode() { return 2; }
		},
		LOCKED_UNLOCKED {
			@Override public int getCode() { return 3; }
		};
		@Override public String toString() { return Common.getStr("RulesTab.Edit.specTab.DReadAction." + name()); }
		/**
		 * Codes 0 to 3 are hard-coded per constant, so they stay the same if the constants are
		 * reordered.
		 */
		abstract public int getCode();
	}

	public enum FaceIPolicy {
		OFF,
		ON;
		@Override public String toString() { return Common.getStr("RulesTab.Edit.specTab.FaceIPolicy." + name()); }
	}

	public enum FaceVPolicy {
		OFF,
		SOFT,
		HARD,
		SOFT_GROUP,
		HARD_GROUP;
		@Override public String toString() {
			return Common.getStr("RulesTab.Edit.specTab.FaceVPolicy." + name());
		}
	}

	public enum MaskVPolicy {
		OFF,
		HARD,
		/**
		 * HARD is declared before SOFT here, unlike FaceVPolicy, so the ordinal values of the two
		 * enums do not line up.
		 */
		SOFT;
		@Override public String toString() {
			return Common.getStr("RulesTab.Edit.specTab.MaskVPolicy." + name());
		}
	}

	public enum LprPolicy {
		DISABLED,
		LP_ONLY,
		LP_PLUS_CARD;
		@Override public String toString() {
			return Common.getStr("RuleDataItem.LprPolicy." + name());
		}
	}

	/**
	 * makeCopy keeps this value, so a copy has the same id as its source.
	 */
	protected int id;
	protected Type type;
	protected String name;
	protected String desc;
	/**
	 * Values below 15 make toString and getDayRuleForDate use dateStart and dateEnd; at 15 or
	 * above getDayRuleForDate skips the range check and toString shows only the name; intersects
	 * only matches rules with equal values.
	 */
	protected int powerIdx;
	protected java.util.Date dateStart;
	protected java.util.Date dateEnd;
	protected RedefinitionType redefinitionType;
	protected boolean overrideWT;
	protected WorkTimeMode workTimeCountMode;
	protected AbsenceMode absenceMode;
	protected boolean applyingForGuest;
	
	/**
	 * Cyclic day list: getDayRuleForDate picks the entry at the day count from dateStart modulo
	 * the list size, so the size is the cycle length.
	 */
	protected Vector<DayRule> days = new Vector<>();
	protected boolean stdWeekMode = false;
	/**
	 * Dated overrides, consulted before days; an entry is found only when its getTime equals that
	 * of Common.truncDate applied to the query date.
	 */
	protected Vector<DayRule> specDays = new Vector<>();

	protected boolean specOpReqA, specOpReqB;
	protected boolean sideParam0;
	protected boolean specTwoPassA, specTwoPassB;
	protected boolean specReqPinA, specReqPinB;
	protected ExtReaderConf specExtReaderA, specExtReaderB;
	protected DReadAction specDReadAction;

	protected boolean specEscortA, specEscortB;
	/**
	 * makeCopy copies this nested rule recursively when it is non-null.
	 */
	protected AccessRule specEscortRule;
	protected int specEscortProb;

	protected boolean specExpTimeCollect;
	protected int specPayItemA, specPayItemB;
	protected boolean specAlkoAllowDrugA, specAlkoAllowDrugB;
	protected int specAlkoProbA, specAlkoProbB;
	protected int specAlkoMax;

	protected FaceIPolicy faceIA, faceIB;
	protected FaceVPolicy faceVA, faceVB;

	protected BigDecimal warnTempA, alertTempA, warnTempB, alertTempB;

	protected MaskVPolicy maskVA, maskVB;

	protected int parkingTariffId;

	/**
	 * makeCopy hands the same object to the copy, so changes made through one rule show in the
	 * other.
	 */
	protected CustomRuleCondition customCondition;

	protected LprPolicy lprPolicyA, lprPolicyB;

	public boolean isStdWeek() { return stdWeekMode; }

	public void setStdWeek(boolean isStdWeekMode) { stdWeekMode = isStdWeekMode; }

	public int getPowerIdx() { return powerIdx; }

	public void setPowerIdx(int idx) { powerIdx = idx; }

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }

	public Date getStartDate() { return dateStart; }
	public Date getEndDate() { return dateEnd; }
	public RedefinitionType getRedefinitionType() { return redefinitionType; }

	public void setStartDate(java.util.Date date) { dateStart = date; }
	public void setEndDate(java.util.Date date) { dateEnd = date; }
	public void setRedefinitionType(RedefinitionType redefinitionType) { this.redefinitionType = redefinitionType; }

	public boolean getOverrideWT() { return overrideWT; }
	public void setOverrideWT(boolean overrideWT) { this.overrideWT = overrideWT; }

	public boolean getApplyingForGuest() { return applyingForGuest; }
	public void setApplyingForGuest(boolean applyingForGuest) { this.applyingForGuest = applyingForGuest; }

	public Vector<DayRule> getDays() { return days; }
	public Vector<DayRule> getSpecDays() { return specDays; }

	/**
	 * Merges by date. Incoming rules are reversed so that, among incoming duplicates, the first
	 * one wins; existing specDays are then written over them, so a date already present keeps its
	 * current rule and only new dates are added. The result comes from HashMap.values(), so list
	 * order is not kept. Example: existing {d1:X}, incoming [A(d1), B(d2), C(d2)] gives d1:X and
	 * d2:B.
	 */
	public void addSpecDays(Vector<DayRule> dayRules) {
		// The copy is taken before specDays is emptied, which matters when dayRules is specDays
		// itself, as in fixSpecDays.
		Vector<DayRule> copy = new Vector<>(dayRules);
		Map<Date, DayRule> days = new HashMap<>();
		Collections.reverse(copy);
		copy.forEach(day -> days.put(day.getDate(), day));
		specDays.forEach(day -> days.put(day.getDate(), day));
		specDays.removeAllElements();
		specDays.addAll(days.values());
	}

	public void delSpecDays(Vector<DayRule> dayRules) {
		// Removes every override whose date equals the date of any rule in dayRules; only dates
		// are compared, so the passed rules need not be the same objects.
		specDays.removeIf(day -> dayRules.stream().anyMatch(delDay -> delDay.getDate().equals(day.getDate())));
	}

	/**
	 * Running specDays through addSpecDays removes duplicate dates; the second pass goes forward,
	 * so the last entry per date is kept. Example: [A(d1), B(d1), C(d2)] becomes B and C.
	 */
	public void fixSpecDays() { addSpecDays(specDays); }

	public void dropAllDays() {
		days.clear();
		specDays.clear();
	}

	public int getSpecPayItemA() { return specPayItemA; }
	public void setSpecPayItemA(int id) { specPayItemA = id; }
	public int getSpecPayItemB() { return specPayItemB; }
	public void setSpecPayItemB(int id) { specPayItemB = id; }

	public LprPolicy getLprPolicyA() { return lprPolicyA; }
	public void setLprPolicyA(LprPolicy lprPolicy) { lprPolicyA = lprPolicy; }
	public LprPolicy getLprPolicyB() { return lprPolicyB; }
	public void setLprPolicyB(LprPolicy lprPolicy) { lprPolicyB = lprPolicy; }

	public boolean getSpecAlkoAllowDrugA() { return specAlkoAllowDrugA; }
	public void setSpecAlkoAllowDrugA(boolean alkoAllowDrug) { specAlkoAllowDrugA = alkoAllowDrug; }
	public boolean getSpecAlkoAllowDrugB() { return specAlkoAllowDrugB; }
	public void setSpecAlkoAllowDrugB(boolean alkoAllowDrug) { specAlkoAllowDrugB = alkoAllowDrug; }

	public int getSpecAlkoProbA() { return specAlkoProbA; }
	public void setSpecAlkoProbA(int alkoProb) { specAlkoProbA = alkoProb; }
	public int getSpecAlkoProbB() { return specAlkoProbB; }
	public void setSpecAlkoProbB(int alkoProb) { specAlkoProbB = alkoProb; }

	public int getSpecAlkoMax() { return specAlkoMax; }
	public void setSpecAlkoMax(int max) { specAlkoMax = max; }

	public int getParkingTariffId() { return parkingTariffId; }
	public void setParkingTariffId(int parkingTariffId) { this.parkingTariffId = parkingTariffId; }


	public FaceIPolicy getSpecFaceIA() { return faceIA; }
	public void setSpecFaceIA(FaceIPolicy faceIPolicy) { faceIA = faceIPolicy; }
	public FaceIPolicy getSpecFaceIB() { return faceIB; }
	public void setSpecFaceIB(FaceIPolicy faceIPolicy) { faceIB = faceIPolicy; }
	public FaceVPolicy getSpecFaceVA() { return faceVA; }
	public void setSpecFaceVA(FaceVPolicy faceVPolicy) { faceVA = faceVPolicy; }
	public FaceVPolicy getSpecFaceVB() { return faceVB; }
	public void setSpecFaceVB(FaceVPolicy faceVPolicy) { faceVB = faceVPolicy; }

	public BigDecimal getSpecWarnTempA() { return warnTempA; }
	public void setSpecWarnTempA(BigDecimal warnTemp) { warnTempA = warnTemp; }
	public BigDecimal getSpecAlertTempA() { return alertTempA; }
	public void setSpecAlertTempA(BigDecimal alertTemp) { alertTempA = alertTemp; }
	public BigDecimal getSpecWarnTempB() { return warnTempB; }
	public void setSpecWarnTempB(BigDecimal warnTemp) { warnTempB = warnTemp; }
	public BigDecimal getSpecAlertTempB() { return alertTempB; }

	public MaskVPolicy getSpecMaskVA() { return maskVA; }
	public void setSpecMaskVA(MaskVPolicy maskVPolicy) { maskVA = maskVPolicy; }
	public MaskVPolicy getSpecMaskVB() { return maskVB; }
	public void setSpecMaskVB(MaskVPolicy maskVPolicy) { maskVB = maskVPolicy; }

	public void setSpecAlertTempB(BigDecimal alertTemp) { alertTempB = alertTemp; }

	public CustomRuleCondition getCustomCondition() { return customCondition; }
	public void setCustomCondition(CustomRuleCondition customCondition) { this.customCondition = customCondition; }

	/**
	 * Make a copy of the AR
	 * keep original AR ID
	 * 
	 * @return AccessRule or null
	 */
	public AccessRule makeCopy() {
		AccessRule accessRuleCopy = new AccessRule();
		try {
			accessRuleCopy.setId(this.getId());
			accessRuleCopy.type = type;
			accessRuleCopy.redefinitionType = this.redefinitionType;
			accessRuleCopy.setName(this.getName());
			accessRuleCopy.setDesc(this.getDesc());
			// Dates are cloned, so changing the copy's Date objects does not alter this rule.
			accessRuleCopy.setStartDate(this.getStartDate() == null ? null : (java.util.Date) this.getStartDate().clone());
			accessRuleCopy.setEndDate(this.getEndDate() == null ? null : (java.util.Date) this.getEndDate().clone());
			accessRuleCopy.setPowerIdx(this.getPowerIdx());
			accessRuleCopy.setOverrideWT(this.getOverrideWT());
			// Filled with DayRule.makeCopy results, so the copy holds its own DayRule objects.
			accessRuleCopy.getDays().clear();
			this.getDays().forEach(dayRule -> accessRuleCopy.getDays().add(dayRule.makeCopy()));
			accessRuleCopy.setStdWeek(this.isStdWeek());
			accessRuleCopy.setWorkTimeMode(this.getWorkTimeMode());
			accessRuleCopy.setAbsenceMode(this.getAbsenceMode());
			accessRuleCopy.getSpecDays().clear();
			this.getSpecDays().forEach(dayRule -> accessRuleCopy.getSpecDays().add(dayRule.makeCopy()));
			accessRuleCopy.setApplyingForGuest(this.getApplyingForGuest());
			accessRuleCopy.setSpecOpReqA(this.getSpecOpReqA());
			accessRuleCopy.setSpecOpReqB(this.getSpecOpReqB());
			accessRuleCopy.setSideParam0(this.getSideParam0());
			accessRuleCopy.setSpecTwoPassA(this.getSpecTwoPassA());
			accessRuleCopy.setSpecTwoPassB(this.getSpecTwoPassB());
			accessRuleCopy.setSpecReqPinA(this.getSpecReqPinA());
			accessRuleCopy.setSpecReqPinB(this.getSpecReqPinB());
			accessRuleCopy.setSpecExtReaderA(this.getSpecExtReaderA());
			accessRuleCopy.setSpecExtReaderB(this.getSpecExtReaderB());
			accessRuleCopy.setSpecEscortA(this.getSpecEscortA());
			accessRuleCopy.setSpecEscortB(this.getSpecEscortB());
			// A null escort rule stays null; otherwise it is copied recursively with the same
			// method.
			accessRuleCopy.setSpecEscortRule(
				Optional.ofNullable(this.getSpecEscortRule()).map(er -> er.makeCopy()).orElse(null)
			);
			accessRuleCopy.setSpecEscortProb(this.getSpecEscortProb());
			accessRuleCopy.setSpecPayItemA(this.getSpecPayItemA());
			accessRuleCopy.setSpecPayItemB(this.getSpecPayItemB());
			accessRuleCopy.setSpecAlkoAllowDrugA(this.getSpecAlkoAllowDrugA());
			accessRuleCopy.setSpecAlkoAllowDrugB(this.getSpecAlkoAllowDrugB());
			accessRuleCopy.setSpecAlkoProbA(this.getSpecAlkoProbA());
			accessRuleCopy.setSpecAlkoProbB(this.getSpecAlkoProbB());
			accessRuleCopy.setSpecAlkoMax(this.getSpecAlkoMax());
			accessRuleCopy.setSpecExpTimeCollect(this.getSpecExpTimeCollect());
			accessRuleCopy.setParkingTariffId(this.getParkingTariffId());
			accessRuleCopy.setSpecFaceIA(this.getSpecFaceIA());
			accessRuleCopy.setSpecFaceIB(this.getSpecFaceIB());
			accessRuleCopy.setSpecFaceVA(this.getSpecFaceVA());
			accessRuleCopy.setSpecFaceVB(this.getSpecFaceVB());
			accessRuleCopy.setSpecWarnTempA(this.getSpecWarnTempA());
			accessRuleCopy.setSpecAlertTempA(this.getSpecAlertTempA());
			accessRuleCopy.setSpecWarnTempB(this.getSpecWarnTempB());
			accessRuleCopy.setSpecAlertTempB(this.getSpecAlertTempB());
			accessRuleCopy.setSpecMaskVA(this.getSpecMaskVA());
			accessRuleCopy.setSpecMaskVB(this.getSpecMaskVB());
			accessRuleCopy.setCustomCondition(this.getCustomCondition());
			accessRuleCopy.setLprPolicyA(this.getLprPolicyA());
			accessRuleCopy.setLprPolicyB(this.getLprPolicyB());
			accessRuleCopy.setSpecDReadAction(this.getSpecDReadAction());
			return accessRuleCopy;
		} catch (Exception ex) {
			Common.logException(ex);
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		// Below 15 both dates are dereferenced, so they must be non-null in that case.
		return powerIdx < 15 ? dateStart.toString() + " - " + dateEnd.toString() + " (" + name + ")" : name;
	}

	/**
	 * Rules intersect only with equal powerIdx and overlapping date ranges, ends included, and all
	 * four dates must be non-null. When both lack cyclic days, at least one override date must
	 * also appear in both; if either has cyclic days, range overlap alone is enough.
	 */
	public boolean intersects(AccessRule accessRule) {
		if (accessRule.getPowerIdx() != this.getPowerIdx()) return false;
		long startA = this.getStartDate().getTime();
		long endA = this.getEndDate().getTime();
		long startB = accessRule.getStartDate().getTime();
		long endB = accessRule.getEndDate().getTime();
		// Closed-interval test: [10,20] and [20,30] overlap because startB 20 lies in [10,20];
		// [10,19] and [20,30] do not.
		boolean bIntervalInt = startA >= startB && startA <= endB || startB >= startA && startB <= endA;
		if (!bIntervalInt) return false;
		if (this.getDays().isEmpty() && accessRule.getDays().isEmpty()) {
			// Compared as getTime values, so overrides at the same instant match even when they
			// are different Date objects.
			Set<Long> specDayTimes = new HashSet<>();
			for (DayRule dayRule : this.getSpecDays()) {
				specDayTimes.add(dayRule.getDate().getTime());
			}
			for (DayRule dayRule : accessRule.getSpecDays()) {
				if(specDayTimes.contains(dayRule.getDate().getTime())) return true;
			}
			return false;
		}
		return true;
	}

	public WorkTimeMode getWorkTimeMode() { return workTimeCountMode; }
	public void setWorkTimeMode(WorkTimeMode workTimeMode) { workTimeCountMode = workTimeMode; }
	public AbsenceMode getAbsenceMode() { return absenceMode; }
	public void setAbsenceMode(AbsenceMode absenceMode) { this.absenceMode = absenceMode; }

	public boolean getSpecOpReqA() { return specOpReqA; }
	public void setSpecOpReqA(boolean opReq) { specOpReqA = opReq; }
	public boolean getSpecOpReqB() { return specOpReqB; }
	public void setSpecOpReqB(boolean opReq) { specOpReqB = opReq; }
	public boolean getSideParam0() { return sideParam0; }
	public void setSideParam0(boolean sideParam0) { this.sideParam0 = sideParam0; }
	public boolean getSpecTwoPassA() { return specTwoPassA; }
	public void setSpecTwoPassA(boolean twoPass) { specTwoPassA = twoPass; }
	public boolean getSpecTwoPassB() { return specTwoPassB; }
	public void setSpecTwoPassB(boolean twoPass) { specTwoPassB = twoPass; }
	public boolean getSpecReqPinA() { return specReqPinA; }
	public void setSpecReqPinA(boolean reqPin) { specReqPinA = reqPin; }
	public boolean getSpecReqPinB() { return specReqPinB; }
	public void setSpecReqPinB(boolean reqPin) { specReqPinB = reqPin; }
	public ExtReaderConf getSpecExtReaderA() { return specExtReaderA; }
	public void setSpecExtReaderA(ExtReaderConf extReaderConf) { specExtReaderA = extReaderConf; }
	public ExtReaderConf getSpecExtReaderB() { return specExtReaderB; }
	public void setSpecExtReaderB(ExtReaderConf extReaderConf) { specExtReaderB = extReaderConf; }
	public DReadAction getSpecDReadAction() { return specDReadAction; }
	public void setSpecDReadAction(DReadAction dReadAction) { specDReadAction = dReadAction; }
	public boolean getSpecEscortA() { return specEscortA; }
	public void setSpecEscortA(boolean escort) { specEscortA = escort; }
	public boolean getSpecEscortB() { return specEscortB; }
	public void setSpecEscortB(boolean escort) { specEscortB = escort; }
	public AccessRule getSpecEscortRule() { return specEscortRule; }
	public void setSpecEscortRule(AccessRule escortRule) { specEscortRule = escortRule; }
	public int getSpecEscortProb() { return specEscortProb; }
	public void setSpecEscortProb(int escortProb) { specEscortProb = escortProb; }

	public void setSpecExpTimeCollect(boolean expTimeCollect) { specExpTimeCollect = expTimeCollect; }
	public boolean getSpecExpTimeCollect() { return specExpTimeCollect; }

	/**
	 * Built per instance with this rule passed in, so every copy from makeCopy gets its own cache
	 * instead of sharing one.
	 */
	private final RuleDataItemBinCache binCache = new RuleDataItemBinCache(this);
	public RuleDataItemBinCache getCache() { return binCache; }

	/**
	 * Returns null for any type other than NORMAL. It also returns null when powerIdx is below 15
	 * and the date falls outside dateStart to dateEnd (inclusive), and when no override matches
	 * and days is empty. Otherwise a matching override wins over the cyclic list.
	 */
	public DayRule getDayRuleForDate(java.util.Date date) {
		if (type != Type.NORMAL) {
			return null;
		}
		if (powerIdx < 15) {
			if (dateStart.after(date)) {
				return null;
			}
			if (dateEnd.before(date)) {
				return null;

			}
		}
		// Overrides are matched against Common.truncDate(date), not date itself, by exact
		// millisecond value.
		long expTime = Common.truncDate(date).getTime();
		for (DayRule dayRule : specDays) {
			if (dayRule.getDate().getTime() == expTime) {
				return dayRule;
			}
		}
		if (days.isEmpty()) return null;
		// dayNum can be negative when date is before dateStart, which the range check lets through
		// only when powerIdx is 15 or more; dateStart must be non-null here.
		int dayNum = Common.daysBetweenDates(dateStart, date);
		// Java's % keeps the dividend's sign, so negatives are moved into range by hand. With 7
		// days and dayNum -10, -10/7 is -1, which gives -10+7 = -3, then +7 = 4, and 4 % 7 = 4.
		if (dayNum < 0) {
			dayNum -= days.size() * (dayNum / days.size());
			dayNum += days.size();
		}
		// For non-negative counts this is the plain cycle position, e.g. dayNum 9 with 7 days
		// gives index 2.
		dayNum %= days.size();
		return (dayNum >= 0 && dayNum < days.size()) ? days.get(dayNum) : null;
	}

}
