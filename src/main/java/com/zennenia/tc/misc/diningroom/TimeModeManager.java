/*
 * Holds the dining-room time mode as a lazily created singleton, loading it from Configuration on
 * first use and writing each change back. The stored code 1 means shift 1 and 2 means shift 2; any
 * other value, including the 3 written for NOT_DINNER, reads back as not dinner time.
 */
package com.zennenia.tc.misc.diningroom;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

public class TimeModeManager{
	public enum TimeMode{
		NOT_DINNER,
		DINNER_SHIFT1,
		DINNER_SHIFT2;

		@Override
		public String toString(){
			// Labels come from DiningRoomTab.<name> keys; DiningRoomTab reuses the NOT_DINNER key
			// as a denial reason.
			return Common.getStr("DiningRoomTab." + this.name());
		}
	};

	private static TimeModeManager instance = null;

	private TimeMode timeMode;

	private TimeModeManager(){
		int iTimeCode = Configuration.get().getValueInt("DiningRoomTimeMode");
		if(iTimeCode == 1)
			timeMode = TimeMode.DINNER_SHIFT1;
		else if((iTimeCode == 2))
			timeMode = TimeMode.DINNER_SHIFT2;
		else timeMode = TimeMode.NOT_DINNER;
	}
	//------------------------------------------------------------------------------
	public static TimeModeManager get(){
		if(instance == null) instance = new TimeModeManager();
		return instance;
	}
	//------------------------------------------------------------------------------
	public void setTimeMode(TimeMode eTimeMode){
		timeMode = eTimeMode;
		int iTimeCode;
		if(eTimeMode == TimeMode.DINNER_SHIFT1)
			iTimeCode = 1;
		else if(eTimeMode == TimeMode.DINNER_SHIFT2)
			iTimeCode = 2;
		else iTimeCode = 3;
		Configuration.get().setValueInt("DiningRoomTimeMode", iTimeCode);
	}
	//------------------------------------------------------------------------------
	public TimeMode getTimeMode(){
		return timeMode;
	}
	//------------------------------------------------------------------------------
}
