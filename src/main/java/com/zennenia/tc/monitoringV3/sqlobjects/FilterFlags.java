/*
 * Defines the monitoring filter options as single-bit int masks, so several options can be ORed
 * into one int and each tested with AND. Each constant's toString returns a localized label
 * fetched by key through Common.getStr.
 */
package com.zennenia.tc.monitoringV3.sqlobjects;

import com.zennenia.tc.Common;

public enum FilterFlags {

	/**
	 * The bit number is passed explicitly, so reordering constants does not change a constant's
	 * mask. Here each value equals the ordinal, so each mask is 1 << ordinal().
	 */
	PASS_ALLOWED (0) {
		@Override
		public String toString () {
			// The label is looked up on every toString call rather than stored.
			return Common.getStr("MonitoringViewParamPanel.KeepPassAllowed");
		}
	},
	PASS_DETECTED (1) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepPassDetected");
		}
	},
	PANEL_PASS_DETECTED (2) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepPanelPassDetected");
		}
	},
	PASS_DENY (3) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepPassDeny");
		}
	},
	BREAKING_PASS (4) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepBreakingPass");
		}			
	},
	AP_ONLINE_STATUS (5) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepApOnlineStatus");
		}
	},
	FIRE_UNLOCK (6) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepFireUnlock");
		}
	},
	LPR_NUMBER_DETECTED (7) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepLprNumberDetected");
		}
	},
	TRACE_LOGS (8) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepTrace");
		}
	},
	BOX_OPEN (9) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepBoxOpen");
		}
	},
	DOOR_HOLD (10) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepDoorHold");
		}
	},	
	STATE_CHANGED (11) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepStateChanged");
		}
	},
	ALARM_EVENT (12) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepAlarmEvents");
		}
	},		
	OPR_BEGIN (13) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepOprBeginEvents");
		}
	},
	ALKORAWREPORTS(14) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepAlkoRawEvents");
		}
	},
	VOLTAGESTATUS(15) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepVoltageStatus");
		}
	},
	PASS_ABORTED(16) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepPassAborted");
		}
	},
	WAITING_RULESTAGE(17) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepWaitingRuleStage");
		}
	},
	LOCK_FAIL(18) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepLockFail");
		}
	},
	FACEV_FAILED(19) {
		@Override
		public String toString () {
			return Common.getStr("MonitoringViewParamPanel.KeepFaceVFailed");
		}
	},
	;
	
	/**
	 * Starts at 1 because field initializers run before the constructor body, which then shifts
	 * it.
	 */
	private int mask = 1;
	
	/**
	 * The mask becomes 1 shifted left by bit, e.g. BOX_OPEN(9) gives 512 and FACEV_FAILED(19)
	 * gives 524288. Java uses only the low five bits of an int shift distance, so bit must stay
	 * within 0..31 for masks to stay distinct.
	 */
	private FilterFlags (int bit) {
		mask <<= bit;
	}
	
	/**
	 * No two constants share a bit, so masks never overlap when combined.
	 */
	public int getMask () {
		return mask;
	}
	
	/**
	 * Declared abstract so that each constant has to supply its own label body, or the enum fails
	 * to compile.
	 */
	abstract public String toString ();
}
