package com.zennenia.tc.logdb;

/**
 * Event codes of the Front End firmware.
 */

public class EventCodes
{
	/** Custom event	 */	public final static int FD_CUSTOM_EVENT		= 0xFD;
	/** Base code of the firmware events */
							public final static int FE_EVENT_BASE                   = 0xFE;
							/**
							 * Sub-codes below are paired with FE_EVENT_BASE; their values must
							 * match the firmware exactly.
							 */
							public final static int FE_EVENT_TRACE_1				= 0x01;
							/** old style access has been granted */
							public final static int FE_EVENT_PASS_DETECTED_OLD      = 0x03;
							/** old style access has been denied */
							public final static int FE_EVENT_PASS_DENY_OLD          = 0x04;
							/**
							 * Values 0x02 and 0x14 are not assigned in this list.
							 */
							public final static int FE_EVENT_TRACE_12               = 0x05;
							/** access has been granted */
							public final static int FE_EVENT_PASS_DETECTED          = 0x06;
							/** access has been denied */
							public final static int FE_EVENT_PASS_DENY              = 0x07;
							/** unlock fire lines begin */
							public final static int FE_EVENT_FIRE_UNLOCK_BEGIN      = 0x08;
							/** unlock fire lines end */
							public final static int FE_EVENT_FIRE_UNLOCK_END        = 0x09;
							/** box was opened */
							public final static int FE_EVENT_BOX_OPENED             = 0x0a;
							/** box was closed */
							public final static int FE_EVENT_BOX_CLOSED             = 0x0b;
							/** backend's online status has changed */
							public final static int FE_EVENT_AP_ONLINE_STATUS       = 0x0c;
							/** debugging purposes */
							public final static int FE_EVENT_DEV_ACTION             = 0x0d;
							/** access has been allowed (permitted) */
							public final static int FE_EVENT_PASS_ALLOWED           = 0x0e;
							/** supply voltage status changed */
							public final static int FE_EVENT_VOLTAGE_STATUS         = 0x0f;
							/** door opening awaiting has begun */
							public final static int FE_EVENT_DOOR_HOLD_BEGIN        = 0x10;
							/** license plate has been recognized */
							public final static int FE_EVENT_LPR_NUMBER             = 0x11;
							/** manager state has been changed */
							public final static int FE_EVENT_MNG_STATE_CHANGED      = 0x12;
							/** various textual log messages */
							public final static int FE_EVENT_TEXT                   = 0x13;
							/** door opening awaiting has finished */
							public final static int FE_EVENT_DOOR_HOLD_END          = 0x15;
							/** another textual log messages */
							public final static int FE_EVENT_TEXT2                  = 0x16;
							/** alkotector has received new data */
							public final static int FE_EVENT_ALCO_DINGO_RAW_REPORT  = 0x17;
							/** access process has been aborted */
							public final static int FE_EVENT_ACCESS_ABORTED         = 0x18;
							/** waiting rule stage updated */
							public final static int FE_EVENT_WAINING_RULE_STAGE     = 0x19;
							/** lock opening has failed */
							public final static int FE_EVENT_LOCK_FAIL              = 0x1a;
							/** face verification failed */
							public final static int FE_EVENT_FACE_VERIFICATION_FAILED = 0x1b;
							/** face recognized successfully */
							public final static int FE_EVENT_FACE_RECOGNIZED		= 0x1c;
							/** voltage value */
							public final static int FE_EVENT_VOLTAGE_VALUE			= 0x1d;
							/** temperature is high */
							public final static int FE_EVENT_TEMPERATURE_WARNING	= 0x1e;
							/** temperature is too high */
							public final static int FE_EVENT_TEMPERATURE_ALERT		= 0x1f;
							/** temperature is fine now, exiting warning/alert state */
							public final static int FE_EVENT_TEMPERATURE_FINE		= 0x20;
							/** mask check negative */
							public final static int FE_EVENT_MASK_VERIFICATION_FAILED	= 0x21;
							/** mask check success */
							public final static int FE_EVENT_MASK_VERIFICATION_SUCCESS	= 0x22;
							/** temperature check negative */
							public final static int FE_EVENT_TEMP_VERIFICATION_FAILED = 0x23;
							/** equipment start */
							public final static int FE_EVENT_BOOT_UP				= 0x24;
							/** card presented */
							public final static int FE_EVENT_CARD_PRESENTED			= 0x25;
							/**
							 * BioSmart events; their descriptions come from BioSmartEvents.
							 */
							public final static int FE_EVENT_BIOSMART               = 0x26;
							/**
							 * ZKTeco device event.
							 */
							public final static int FE_EVENT_ZKTECO                 = 0x27;
							/** Detector reports to TC values of clear point and point voltage level.*/
							public final static int FE_EVENT_DCD_STATUS				= 0x28;
							/** Report to TC values of electricity parameters values.*/
							public final static int FE_EVENT_BAT_STATUS				= 0x29;
							/** Status of alarm line was changed. */
							public final static int FE_EVENT_ALARM_LINE_STATUS		= 0x2a;
							/** Access denied by alarm line. */
							public final static int FE_EVENT_ALARM_LINE_DENY		= 0x2c;
							/** Access denied in AP mode. */
							public final static int FE_EVENT_AP_MODE_DENY			= 0x2d;
							/** QR code presented. */
							public final static int FE_EVENT_QR_PRESENTED			= 0x2e;

	/** cool down after alcotest required */
	public final static int RULE_STAGE_ESCORT               = 0x00;
	/** waiting pin code */
	public final static int RULE_STAGE_PIN                  = 0x01;
	/** waiting alcotest */
	public final static int RULE_STAGE_ALCO                 = 0x02;
	/** waiting second key press */
	public final static int RULE_STAGE_OPR_ALLOWED          = 0x03;
	/** waiting time passed, no second key */
	public final static int RULE_STAGE_OPR_DENIED           = 0x04;
	/** blocked after second key detected */
	public final static int RULE_STAGE_SECOND_OBJECT        = 0x05;
	/** tried waiting keys excessively */
	public final static int RULE_STAGE_ALARM_WAITING        = 0x06;
	/** waiting key in AP mode */
	public final static int WAITING_KEY_AP_MODE		        = 0x07;

	/** mask checking failed */
	public final static int RULE_STAGE_MASKVER              = 0xFC;
	/** temperature checking failed */
	public final static int RULE_STAGE_TEMPVER              = 0xFD;
	/** face checking failed */
	public final static int RULE_STAGE_FACEVER              = 0xFE;

	/** alarm line not configured */
	public final static int ALARM_LINE_NOT_CONFIGURED       = 0x01;

	/**
	 * Alarm reasons are grouped by high nibble: 0x0_ configuration, 0x1_ credential or key, 0x2_
	 * line and door state.
	 */
	public final static int ALARM_READER_CHANNEL_NOT_IDLE   = 0x02;

	/**
	 * Credential-related alarm reasons.
	 */
	public final static int ALARM_WRONG_PIN                 = 0x10;
	public final static int ALARM_WAITING_KEY_TIMEOUT       = 0x11;
	public final static int ALARM_KEY_NOT_ALLOWED           = 0x12;

	/**
	 * Alarm line and door state reasons.
	 */
	public final static int ALARM_ALARM_LINE_STATE_FIRED    = 0x20;
	public final static int ALARM_ALREADY_ARMING            = 0x21;
	public final static int ALARM_BAD_DETECTOR_STATE        = 0x22;
	public final static int ALARM_DOOR_OPEN                 = 0x23;
	public final static int ALARM_GATE_OPEN                 = 0x24;
}
