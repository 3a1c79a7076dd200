/*
 * Represents one logical line by its number, with a display name read once from the
 * "LogicLine.<n>" resource key. Predicates split lines into outputs and inputs, into the hardware
 * configurations that offer them, and into basic and common groups. getSpecificHwConf reduces the
 * configuration checks to one HwConf, which toString uses as a label prefix. The static
 * availableLines table holds one instance per constant and is sorted by that label during class
 * initialization, so compareTo, toString and the configuration predicates all decide its order.
 */
package com.zennenia.tc.hwtab.confedit.portmap;

import com.zennenia.tc.Common;
import com.zennenia.tc.hw.HwConf;
import com.zennenia.tc.unit1.fw.DevVar;

import java.util.Arrays;

@SuppressWarnings("RedundantIfStatement")
public class LogicLine implements Comparable<LogicLine>{

	/**
	 * The name is looked up once here and kept; getName returns this stored text from then on.
	 * There is no range check, so an unlisted number still gets an instance.
	 */
	public LogicLine(int line) {
		this.line = line;
		this.name = Common.getStr("LogicLine." + line);
	}
	
	/**
	 * Identity depends on the number alone, not on the stored name, and hashCode returns the
	 * number itself.
	 */
	public boolean equals(Object obj){
		if (!(obj instanceof LogicLine))
			return false;
		LogicLine objImpl = (LogicLine) obj;
		return objImpl.line == this.line;
	}
	public int hashCode() {
		return this.line;
	}
	
	/**
	 * Get logic line value
	 */
	public int getLine(){
		return line;
	}
	/**
	 * Returns the shared table, already sorted by displayed label rather than by number.
	 */
	public static LogicLine[] getAvailableLines() {
		return availableLines;
	}

	/**
	 * Get line name for show to user
	 */
	public String getName(){
		return name;
	}

	public String toString(){
		// Example: LO_DOOR_LOCK gets the HwConf.DOOR text as a prefix, giving "<DOOR text>:
		// <name>". A shared line such as LI_DOOR_RTE_A, or a line in no set such as LI_FIRE, shows
		// only its name.
		HwConf specHwConf = getSpecificHwConf();
		if (specHwConf == HwConf.UNKNOWN)
			return getName();
		else
			return specHwConf.toString() + ": " + getName();
	}

	/**
	 * Every LO_ constant is listed here and no LI_ constant is, so all LI_ lines are reported as
	 * inputs by getTypeStr.
	 */
	public boolean isOut() {
		return 
		//Turnstile
			line == LO_TURNSTILE_IND_A		||
			line == LO_TURNSTILE_IND_B		||
			line == LO_TURNSTILE_IND_L		||
			line == LO_TURNSTILE_CNTL_A	||
			line == LO_TURNSTILE_CNTL_B ||
			line == LO_TURNSTILE_CNTL_L ||
		//Door
			line == LO_DOOR_LOCK				||
			line == LO_DOOR_UNLOCK			||
			line == LO_OPR_ALLOWED		  ||
			line == LO_OPR_DENY				  ||
			line == LO_BREAK_ALARM		  ||
			line == LO_IMP_ALLOW_A      ||
			line == LO_IMP_ALLOW_B      ||
			line == LO_IMP_DENY_A       ||
			line == LO_IMP_DENY_B       ||
			line == LO_ALM_NORMAL						||
			line == LO_ALM_ALARM ||
			line == LO_DOOR_HOLD_ALARM  ||
		//Lock
			line == LO_MNGSTATE_LOCK      ||
		//Entrance
			line == LO_ACCEPT_A	||
			line == LO_ACCEPT_B	||
			line == LO_REJECT_A	||
			line == LO_REJECT_B	||
			line == LO_MNGSTATE_UNLOCK ||  
			line == LO_POWER_MAIN ||  
			line == LO_POWER_STANDBY ||  
			line == LO_TRAFLIGHT_A ||  
			line == LO_TRAFLIGHT_B ||  
			line == LO_CARDINPOCKET ||  
			line == LO_LEDC ||  
			line == LO_WAITING_ALKO_A ||
			line == LO_WAITING_ALKO_B ||
			line == LO_WAITING_ESCORT_A ||
			line == LO_WAITING_ESCORT_B ||
		//Gate
			line == LO_GATE_OPEN ||
			line == LO_GATE_CLOSE ||
			line == LO_GATE_STOP ||
			line == LO_GATE_OPEN2 ||
			line == LO_GATE_CLOSE2;
	}

	/**
	 * The DOOR, TURNSTILE and GATE sets each also include everything in isAvailableForAllHwConf.
	 * REG does not, so shared lines report false for REG. Any other configuration, including
	 * UNKNOWN, always gets false.
	 */
	public boolean isAvailableForHwConf(HwConf conf) {
		// Lines that are in none of the four sets, such as LI_FIRE, LI_OPD, LI_DCIN and LI_BAT,
		// get false for every configuration.
		if (conf == HwConf.DOOR)
			return
				line == LI_DOOR_DET		 ||
				line == LI_DOOR_RTE_X    ||
				line == LI_DOOR_LOCK		 ||
				line == LO_DOOR_LOCK		 ||
				line == LO_DOOR_UNLOCK   ||
				line == LO_DOOR_HOLD_ALARM   ||
				line == LO_ALM_NORMAL				||
				line == LO_ALM_ALARM				||
				line == LO_POWER_MAIN ||
				line == LO_POWER_STANDBY ||
				line == LI_HALLSENSOR ||
					isAvailableForAllHwConf();

		else if (conf == HwConf.TURNSTILE)
			return
				line == LI_TURNSTILE_PANEL_A   ||
				line == LI_TURNSTILE_PANEL_B   ||
				line == LI_TURNSTILE_PANEL_L   ||
				line == LO_TURNSTILE_IND_A		||
				line == LO_TURNSTILE_IND_B		||
				line == LO_TURNSTILE_IND_L    ||
				line == LI_TURNSTILE_DET_A     ||
				line == LI_TURNSTILE_DET_B     ||
				line == LO_TURNSTILE_CNTL_A		||
				line == LO_TURNSTILE_CNTL_B	  ||
				line == LO_TURNSTILE_CNTL_L	  ||
				line == LI_TURNSTILE_DET_X    ||
					isAvailableForAllHwConf();

		else if (conf == HwConf.GATE)
			return
					line == LI_GATE_DET_A   ||
					line == LI_GATE_DET_B   ||
					line == LI_GATE_DET_C   ||
					line == LI_GATE_PANEL_M ||
					line == LI_GATE_PANEL_S ||
          line == LO_GATE_OPEN ||
          line == LO_GATE_CLOSE ||
          line == LO_GATE_STOP ||
					line == LO_GATE_OPEN2 ||
					line == LO_GATE_CLOSE2 ||
					line == LI_GATE_DD ||
					line == LI_GATE_DU ||
					line == LO_TRAFLIGHT_A ||
					line == LO_TRAFLIGHT_B ||
						isAvailableForAllHwConf();

		else if (conf == HwConf.REG)
			return
					line == LI_REG_DET_A ||
					line == LI_REG_DET_B;
		else
			return false;
	}

	/**
	 * getSpecificHwConf tests this first because DOOR, TURNSTILE and GATE also accept these lines,
	 * which would otherwise be labelled DOOR.
	 */
	private boolean isAvailableForAllHwConf() {
		return
			line == LI_DOOR_RTE_A			||
			line == LI_DOOR_RTE_B			||
			line == LO_BREAK_ALARM		||
			line == LO_OPR_ALLOWED		||
			line == LO_OPR_DENY		    ||
			line == LO_IMP_ALLOW_A			||
			line == LO_IMP_ALLOW_B			||
			line == LO_IMP_DENY_A		  ||
			line == LO_IMP_DENY_B		  ||
			line == LI_REQMNGSTATE_NORMAL	 ||
			line == LI_REQMNGSTATE_LOCK		 ||
			line == LI_REQMNGSTATE_UNLOCK	 ||
		//Entrance
			line == LO_ACCEPT_A	||
			line == LO_ACCEPT_B	||
			line == LO_REJECT_A	||
			line == LO_REJECT_B	||
		//Lock
			line == LO_MNGSTATE_LOCK	||
			line == LO_MNGSTATE_UNLOCK ||  
			line == LO_CARDINPOCKET ||  
			line == LO_LEDC ||  
			line == LO_WAITING_ALKO_A ||
			line == LO_WAITING_ALKO_B ||
			line == LO_WAITING_ESCORT_A ||
			line == LO_WAITING_ESCORT_B ||
			line == LI_SUPRESSALKO ||
			line == LI_RESET_PEOPLE_CNT;

	}

	/**
	 * No line is in more than one of the four specific sets, so the DOOR, GATE, TURNSTILE, REG
	 * order matters only for shared lines, and those are filtered out first. Example: LO_GATE_OPEN
	 * fails the shared test and DOOR, then passes GATE; LI_REQMNGSTATE_LOCK is shared and returns
	 * UNKNOWN at the first test.
	 */
	public HwConf getSpecificHwConf() {
		if (isAvailableForAllHwConf())
			return HwConf.UNKNOWN;
		else if (isAvailableForHwConf(HwConf.DOOR))
			return HwConf.DOOR;
		else if (isAvailableForHwConf(HwConf.GATE))
			return HwConf.GATE;
		else if (isAvailableForHwConf(HwConf.TURNSTILE))
			return HwConf.TURNSTILE;
		else if (isAvailableForHwConf(HwConf.REG))
			return HwConf.REG;
		else
			return HwConf.UNKNOWN;
	}

	/**
	 * Includes the shared lines LI_DOOR_RTE_A and LI_DOOR_RTE_B, which getSpecificHwConf labels
	 * UNKNOWN. The door part of this list is therefore not the same as the DOOR-specific set.
	 */
	public boolean isBasic(){
		return
		//Turnstile
			line == LI_TURNSTILE_PANEL_A	 ||
			line == LI_TURNSTILE_PANEL_B	 ||
			line == LI_TURNSTILE_PANEL_L	 ||
			line == LI_TURNSTILE_DET_A		 ||
			line == LI_TURNSTILE_DET_B		 ||
			line == LO_TURNSTILE_CNTL_A		 ||
			line == LO_TURNSTILE_CNTL_B		 ||
	    line == LI_TURNSTILE_DET_X ||
		//Door
			line == LI_DOOR_DET		       ||
			line == LI_DOOR_RTE_A		     ||
			line == LI_DOOR_RTE_B		     ||
			line == LO_DOOR_LOCK		     ||
		//Gate
			line == LI_GATE_DET_C		     ||
			line == LI_GATE_PANEL_M	     ||
			line == LI_GATE_PANEL_S	     ||
            line == LO_GATE_OPEN ||
            line == LO_GATE_CLOSE ||
            line == LO_GATE_STOP;
	}

	/**
	 * This grouping cuts across configurations. LI_FIRE and LI_OPD are in no configuration set,
	 * the alarm and power outputs are DOOR-specific, and LO_LEDC and LI_RESET_PEOPLE_CNT are
	 * shared lines.
	 */
	public boolean isCommon(){
		return
				line == LI_FIRE             ||
						line == LI_OPD              ||
						line == LO_ALM_NORMAL				||
						line == LO_ALM_ALARM				||
						line == LO_POWER_MAIN ||  
						line == LO_POWER_STANDBY ||  
						line == LO_LEDC ||
						line == LI_RESET_PEOPLE_CNT;
	}

	public boolean isAvailableInBranch(int branch) {
	    // Alarm and power outputs exist only on some branches
	    if (line == LO_ALM_NORMAL || line == LO_ALM_ALARM) {
	        return branch == DevVar.NEXT_E_REV_1_0 || branch == DevVar.NEXT_E_REV_1_2;
	    }
	    // The same rule applies here for power outputs: only the single branch E300H_REV_1_2
	    // passes.
	    if (line == LO_POWER_MAIN || line == LO_POWER_STANDBY) {
	        return branch == DevVar.E300H_REV_1_2;
	    }
		// Every other line returns true for any branch number, including negative or unrecognised
		// ids.
		return true;
	}
	public String getTypeStr() {
		// Uses the same two resource keys as Port.getTypeStr.
		return Common.getStr(isOut() ? "PortMapEditor.Type.Out" :
						                       "PortMapEditor.Type.In");
	}

	public static boolean isLineValid(int line) {
		// Each constant from 1 to 69 appears once in availableLines, so this returns true exactly
		// for 1 to 69. The scan is linear, so the sorted order of the table does not affect the
		// result.
		for (LogicLine x : availableLines)
			if (x.getLine() == line)
				return true;
		return false;
	}
	
	public int compareTo(LogicLine o) {
		// Orders lines by displayed label, not by number. The configuration prefix therefore
		// groups lines together, and the order follows the resource texts.
		return toString().compareTo(o.toString());
	}

	/**
	 * The numbers run from 1 to 69 without gaps; LI_DCIN and LI_BAT are in the table but in no
	 * predicate except isLineValid.
	 */
	public static final int LI_TURNSTILE_PANEL_A = 1;
	public static final int LI_TURNSTILE_PANEL_B = 2;
	public static final int LI_TURNSTILE_PANEL_L = 3;
	public static final int LO_TURNSTILE_IND_A = 4;
	public static final int LO_TURNSTILE_IND_B = 5;
	public static final int LO_TURNSTILE_IND_L = 6;
	public static final int LI_TURNSTILE_DET_A = 7;
	public static final int LI_TURNSTILE_DET_B = 8;
	public static final int LO_TURNSTILE_CNTL_A = 9;
	public static final int LO_TURNSTILE_CNTL_B = 10;
	public static final int LO_TURNSTILE_CNTL_L = 11;
	public static final int LI_DOOR_DET = 12;
	public static final int LI_DOOR_RTE_A = 13;
	public static final int LI_DOOR_RTE_B = 14;
	public static final int LI_DOOR_RTE_X = 15;
	public static final int LI_DOOR_LOCK = 16;
	public static final int LO_DOOR_LOCK = 17;
	public static final int LO_DOOR_UNLOCK = 18;
	public static final int LI_GATE_DET_A = 19;
	public static final int LI_GATE_DET_B = 20;
	public static final int LI_GATE_DET_C = 21;
	public static final int LI_GATE_PANEL_M = 22;
	public static final int LI_GATE_PANEL_S = 23;
	public static final int LO_OPR_ALLOWED = 24;
	public static final int LO_OPR_DENY = 25;
	public static final int LI_FIRE = 26;
	public static final int LI_OPD = 27;
	public static final int LO_BREAK_ALARM = 28;
	public static final int LI_REG_DET_A = 29;
	public static final int LI_REG_DET_B = 30;
	public static final int LI_TURNSTILE_DET_X = 31;
	public static final int LO_IMP_ALLOW_A = 32;
	public static final int LO_IMP_ALLOW_B = 33;
	public static final int LO_IMP_DENY_A = 34;
	public static final int LO_IMP_DENY_B = 35;
	public static final int LI_REQMNGSTATE_NORMAL = 36;
	public static final int LI_REQMNGSTATE_LOCK = 37;
	public static final int LI_REQMNGSTATE_UNLOCK = 38;
	public static final int LO_ALM_NORMAL = 39;
	public static final int LO_ALM_ALARM = 40;
	public static final int LO_DOOR_HOLD_ALARM = 41;
	public static final int LI_DCIN = 42;
	public static final int LO_MNGSTATE_LOCK = 43;
	public static final int LO_ACCEPT_A = 44;
	public static final int LO_ACCEPT_B = 45;
	public static final int LO_REJECT_A = 46;
	public static final int LO_REJECT_B = 47;
	public static final int LO_MNGSTATE_UNLOCK = 48;
	public static final int LO_POWER_MAIN = 49;
	public static final int LO_POWER_STANDBY = 50;
	public static final int LO_TRAFLIGHT_A =  51;
	public static final int LO_TRAFLIGHT_B =  52;
	public static final int LO_CARDINPOCKET = 53;
	public static final int LO_LEDC = 54;
	public static final int LO_WAITING_ALKO_A = 55;
	public static final int LO_WAITING_ALKO_B = 56;
	public static final int LI_SUPRESSALKO = 57;
	public static final int LI_HALLSENSOR = 58;
	public static final int LO_WAITING_ESCORT_A = 59;
	public static final int LO_WAITING_ESCORT_B = 60;
	public static final int LO_GATE_OPEN = 61;
	public static final int LO_GATE_CLOSE = 62;
	public static final int LO_GATE_STOP = 63;

	public static final int LO_GATE_OPEN2 = 64;
	public static final int LO_GATE_CLOSE2 = 65;
	public static final int LI_GATE_DD = 66;
	public static final int LI_GATE_DU = 67;
	public static final int LI_RESET_PEOPLE_CNT = 68;
	public static final int LI_BAT = 69;

	/**
	 * Holds one instance per constant, and each construction calls Common.getStr. The array is
	 * left unsorted here; the static block below reorders it in place.
	 */
	private static LogicLine[] availableLines = new LogicLine[] {
		new LogicLine(LI_TURNSTILE_PANEL_A),
		new LogicLine(LI_TURNSTILE_PANEL_B),
		new LogicLine(LI_TURNSTILE_PANEL_L),
		new LogicLine(LO_TURNSTILE_IND_A),
		new LogicLine(LO_TURNSTILE_IND_B),
		new LogicLine(LO_TURNSTILE_IND_L),
		new LogicLine(LI_TURNSTILE_DET_A),
		new LogicLine(LI_TURNSTILE_DET_B),
		new LogicLine(LO_TURNSTILE_CNTL_A),
		new LogicLine(LO_TURNSTILE_CNTL_B),
		new LogicLine(LO_TURNSTILE_CNTL_L),
		new LogicLine(LI_DOOR_DET),
		new LogicLine(LI_DOOR_RTE_A),		
		new LogicLine(LI_DOOR_RTE_B),		
		new LogicLine(LI_DOOR_RTE_X),
		new LogicLine(LI_DOOR_LOCK),
		new LogicLine(LO_DOOR_LOCK),
		new LogicLine(LO_DOOR_UNLOCK),
		new LogicLine(LI_GATE_DET_A),
		new LogicLine(LI_GATE_DET_B),
		new LogicLine(LI_GATE_DET_C),
		new LogicLine(LI_GATE_PANEL_M),
		new LogicLine(LI_GATE_PANEL_S),
		new LogicLine(LO_OPR_ALLOWED),
		new LogicLine(LO_OPR_DENY),
		new LogicLine(LI_FIRE),
		new LogicLine(LI_OPD),
		new LogicLine(LO_BREAK_ALARM),
		new LogicLine(LI_REG_DET_A),
		new LogicLine(LI_REG_DET_B),
		new LogicLine(LI_TURNSTILE_DET_X),
		new LogicLine(LO_IMP_ALLOW_A),
		new LogicLine(LO_IMP_ALLOW_B),
		new LogicLine(LO_IMP_DENY_A),
		new LogicLine(LO_IMP_DENY_B),
		new LogicLine(LI_REQMNGSTATE_NORMAL),
		new LogicLine(LI_REQMNGSTATE_LOCK),
		new LogicLine(LI_REQMNGSTATE_UNLOCK),
		new LogicLine(LO_ALM_NORMAL),
		new LogicLine(LO_ALM_ALARM),
		new LogicLine(LO_DOOR_HOLD_ALARM),
		new LogicLine(LO_MNGSTATE_LOCK),
		new LogicLine(LO_ACCEPT_A), 
		new LogicLine(LO_ACCEPT_B), 
		new LogicLine(LO_REJECT_A), 
		new LogicLine(LO_REJECT_B),
		new LogicLine(LO_MNGSTATE_UNLOCK),
		new LogicLine(LO_POWER_MAIN),
		new LogicLine(LO_POWER_STANDBY),
		new LogicLine(LO_TRAFLIGHT_A),
		new LogicLine(LO_TRAFLIGHT_B),
		new LogicLine(LO_CARDINPOCKET),
		new LogicLine(LO_LEDC),
		new LogicLine(LO_WAITING_ALKO_A),
		new LogicLine(LO_WAITING_ALKO_B),
		new LogicLine(LI_SUPRESSALKO),
		new LogicLine(LI_HALLSENSOR),
		new LogicLine(LO_WAITING_ESCORT_A),
		new LogicLine(LO_WAITING_ESCORT_B),
		new LogicLine(LO_GATE_OPEN),
		new LogicLine(LO_GATE_CLOSE),
		new LogicLine(LO_GATE_STOP),
		new LogicLine(LO_GATE_OPEN2),
		new LogicLine(LO_GATE_CLOSE2),
		new LogicLine(LI_GATE_DD),
		new LogicLine(LI_GATE_DU),  
		new LogicLine(LI_RESET_PEOPLE_CNT),  
		new LogicLine(LI_DCIN),  
		new LogicLine(LI_BAT),  
	};


	/**
	 * The line number. It alone decides equals, hashCode and all the predicates.
	 */
	private int line;
	/**
	 * The localized text fetched in the constructor. toString adds the configuration prefix to it.
	 */
	private String name;
	static {
		// This block must stay after the availableLines initializer in the source, because static
		// initializers run in source order and the field is null before it, so sorting earlier
		// would throw NullPointerException. Sorting calls compareTo, and through it toString and
		// getSpecificHwConf, on every entry.
		Arrays.sort(availableLines);
	}
}
