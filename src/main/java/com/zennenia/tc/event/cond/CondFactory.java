/*
 * Maps a condition type to a new condition object and to its matching editor panel, so the two
 * methods must cover the same types. For example, ON_DENY yields a CondDeny and a CondDenyEditor.
 */
package com.zennenia.tc.event.cond;

public class CondFactory
{
	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private CondFactory()
	{
	}
	
	public static Cond createCond(CondType eType)
	{
		if (eType==CondType.NEVER) return new CondNever();
		else if (eType==CondType.ON_PASS) return new CondPass();
		else if (eType==CondType.ON_DENY) return new CondDeny();		
		else if (eType==CondType.ON_BREAK) return new CondBreak();
		else if (eType==CondType.ON_APSTATECHA) return new CondApStateCha();
		else if (eType==CondType.ON_SCHEDULE) return new CondOnSchedule();
		else if (eType==CondType.ON_FIREALARM) return new CondFireAlarm();
		else if (eType==CondType.ON_MNGSTATECHANGE) return new CondMngStateChange();
		else if (eType==CondType.ON_DOORHOLD) return new CondOnDoorHold();
		else if (eType==CondType.ON_CE) return new CondCE();
		else if (eType==CondType.ON_PAYBALANCECHANGE) return new CondOnPayBalanceChange();
		else if (eType==CondType.ON_MONBUTTON) return new CondOnMonButton();		
		
		// A null or unlisted type falls through to null, so callers must check the result before
		// using it.
		return null;
	}
	
	/**
	 * Editors that read their condition, such as CondFireAlarmEditor, throw ClassCastException in
	 * setData if they are given a condition of another type. Each editor therefore needs the
	 * condition created for the same CondType.
	 */
	public static CondEditor createCondEditor(CondType eType)	
	{
		if (eType==CondType.NEVER) return new CondNeverEditor();
		else if (eType==CondType.ON_PASS) return new CondPassEditor();
		else if (eType==CondType.ON_DENY) return new CondDenyEditor();		
		else if (eType==CondType.ON_BREAK) return new CondBreakEditor();
		else if (eType==CondType.ON_APSTATECHA) return new CondApStateChaEditor();
		else if (eType==CondType.ON_SCHEDULE) return new CondOnScheduleEditor();
		else if (eType==CondType.ON_FIREALARM) return new CondFireAlarmEditor();
		else if (eType==CondType.ON_MNGSTATECHANGE) return new CondMngStateChangeEditor();
		else if (eType==CondType.ON_DOORHOLD) return new CondOnDoorHoldEditor();
		else if (eType==CondType.ON_CE) return new CondCEEditor();
		else if (eType==CondType.ON_PAYBALANCECHANGE) return new CondOnPayBalanceChangeEditor();
		else if (eType==CondType.ON_MONBUTTON) return new CondOnMonButtonEditor();		
		
		return null;
	}
}
