/*
 * Models the state of one alarm line as an integer code whose range picks the device family:
 * 0x00–0xff SPNX, 0x100–0x1ff Bolid, 0x200–0x2ff Rubezh alarm and 0x300–0x3ff Rubezh fire. Rubezh
 * codes carry flag bits that parseRubezhStateCode reduces to one dominant code before most
 * lookups. From the code each object derives a display name resolved through Common, a colour pair
 * with a blink flag drawn by a small square icon, an attention flag, and the commands allowed from
 * that state, which are themselves AlarmLineState objects. createActions groups those commands
 * across many lines loaded from Database. determineGroupState sets a group's code to its most
 * urgent child code using a fixed ranking table.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Objects are mutable: setCode and determineGroupState change the code in place, and icons from
 * getIcon read the code each time they are painted, so a change shows on the next repaint.
 */
public class AlarmLineState {

    /**
     * SPNX codes sit inside 0x00–0xff. For these states the meaning also depends on spnxMode,
     * which names, equality and the SPNX_ALARM colour take into account.
     */
    public static final int SPNX_NOT_AVAILABLE = 0x00;
    public static final int SPNX_INACTIVE = 0x01;
    public static final int SPNX_ACTIVE = 0x02;
    public static final int SPNX_ALARM = 0x03;
    public static final int SPNX_DELAY = 0x04;

    /**
     * Bolid codes lie in 0x100–0x1ff. Names and action labels use the offset from 0x100 as their
     * key suffix, so BOLID_ALARM 0x103 maps to suffix 3.
     */
    public static final int BOLID_NOT_AVAILABLE = 0x100;

    public static final int BOLID_ALARM = 0x103;
    public static final int BOLID_ACT_REM_DEV = 0x109;
    public static final int BOLID_RES_REM_DEV = 0x10A;
    public static final int BOLID_CAPTURE_FAILURE = 0x111;
    public static final int BOLID_CAPTURE_DELAY = 0x117;
    public static final int BOLID_ACTIVE = 0x118;

    public static final int BOLID_FIRE = 0x125;
    public static final int BOLID_FIRE2 = 0x128;
    public static final int BOLID_ATTENTION = 0x12C;
    public static final int BOLID_SILENTALARM = 0x13A;
    public static final int BOLID_IN_ALARM = 0x176;

    public static final int BOLID_LEVEL_LOW = 0x147;
    public static final int BOLID_LEVEL_NORMAL = 0x148;
    public static final int BOLID_LEVEL_HIGH = 0x14A;
    public static final int BOLID_LEVEL_HIGTH_CRITICAL = 0x14B;
    public static final int BOLID_TEMP_HIGH = 0x14C;
    public static final int BOLID_LEVEL_LOW_CRITICAL = 0x14D;
    public static final int BOLID_TEMP_NORMAL = 0x14E;
    public static final int BOLID_FLOODING = 0x14F;

    public static final int BOLID_WATER_SENSOR_NORMAL = 0x150;

    public static final int BOLID_TEMP_FAIL = 0x152;
    public static final int BOLID_TEMP_LOW = 0x1CE;

    public static final int BOLID_VOLTAGE_NORMAL = 0x101;
    public static final int BOLID_VOLTAGE_FAILURE = 0x102;
    public static final int BOLID_TECH_NORMAL = 0x123;
    public static final int BOLID_TECH_BREAK_1 = 0x124;
    public static final int BOLID_TECH_BREAK_2 = 0x126;

    public static final int BOLID_DEVICE_FAULT = 0x129;
    public static final int BOLID_WIRE_BREAK = 0x12D;
    public static final int BOLID_RESTORE_RELAY = 0x17F;
    public static final int BOLID_PUMP_ON = 0x182;
    public static final int BOLID_PUMP_OFF = 0x183;

    public static final int BOLID_POWER_FAILURE = 0x1C6;
    public static final int BOLID_POWER_NORMAL = 0x1C7;
    public static final int BOLID_BATTERY_NORMAL = 0x1C8;
    public static final int BOLID_BATTERY_FAILURE = 0x1CA;
    public static final int BOLID_MAINTENANCE = 0x1CC;
    public static final int BOLID_SHORT_CIRCUIT = 0x1D6;
    public static final int BOLID_SENSOR_TRIGGERED = 0x1D8;
    public static final int BOLID_SENSOR_FIRE_EXT = 0x1DC;

    public static final int BOLID_INACTIVE = 0x16D;

    public static final int BOLID_AUTOMATIC_ON = 0x18E;
    public static final int BOLID_AUTOMATIC_OFF = 0x194;

    public static final int BOLID_AUTOMATIC_FIRE_SUPRESSION_CANCEL = 0x18F;
    public static final int BOLID_AUTOMATIC_FIRE_SUPRESSION_START = 0x192;

    ////////////// Rubezh ALARM /////////////
    public static final int RUBEZH_ALARM_INACTIVE = 0x200;
    /**
     * Apart from the fixed values, Rubezh alarm codes combine flag bits in the low byte over the
     * 0x200 prefix: alarm 0x01, delay 0x02, fault 0x04, no connection 0x10, active 0x20 and wrong
     * configuration 0x40. One reported code can therefore carry several flags at once.
     */
    public static final int RUBEZH_ALARM = 0x201;
    public static final int RUBEZH_ALARM_DELAY = 0x202;
    public static final int RUBEZH_ALARM_FAULT = 0x204;
    public static final int RUBEZH_ALARM_NO_CONNECTION = 0x210;
    public static final int RUBEZH_ALARM_ACTIVE = 0x220;
    public static final int RUBEZH_ALARM_WRONG_CONF = 0x240;

    /**
     * RUBEZH_ALARM_UNKNOWN sets every low bit, so the parser must match it exactly before testing
     * flags, and it does.
     */
    public static final int RUBEZH_ALARM_UNKNOWN = 0x2ff;

    /**
     * These two values are commands rather than reported states and appear as results of
     * getActionsForState. The parser matches them exactly before any bit test because their low
     * bytes also contain the wrong-configuration bit 0x40.
     */
    public static final int RUBEZH_ALARM_SET_ACTIVE = 0x2f1;
    public static final int RUBEZH_ALARM_SET_INACTIVE = 0x2f2;

    ////////////// Rubezh FIRE /////////////
    public static final int RUBEZH_FIRE_DUTY = 0x300;
    /**
     * Fire flags in the low byte are fire 0x01, attention 0x02, fault 0x04, excluded 0x08, no
     * connection 0x10, wrong configuration 0x40 and second fire 0x80. RUBEZH_FIRE_DUTY 0x300 has
     * none of them set.
     */
    public static final int RUBEZH_FIRE = 0x301;
    public static final int RUBEZH_FIRE_ATTENTION = 0x302;
    public static final int RUBEZH_FIRE_FAULT = 0x304;
    public static final int RUBEZH_FIRE_EXCLUDED = 0x308;
    public static final int RUBEZH_FIRE_NO_CONNECTION = 0x310;
    public static final int RUBEZH_FIRE_WRONG_CONF = 0x340;
    public static final int RUBEZH_FIRE2 = 0x380;

    public static final int RUBEZH_FIRE_UNKNOWN = 0x3ff;

    /**
     * The three fire commands 0x3f3–0x3f5 are also matched exactly, because their low bytes
     * contain the wrong-configuration bit.
     */
    public static final int RUBEZH_FIRE_SET_EXCLUDED = 0x3f3;
    public static final int RUBEZH_FIRE_UNSET_EXCLUDED = 0x3f4;
    public static final int RUBEZH_FIRE_RESET = 0x3f5;

    /**
     * Holds the exact codes for which isAttention is true, including Bolid codes that have no
     * named constant. Lookups use the raw code, so a Rubezh mask combining several flags, such as
     * 0x205, matches only if that exact value is listed.
     */
    private static final List<Integer> alarmStateCodesToAttention = new ArrayList<Integer>();
    static {
        alarmStateCodesToAttention.add(SPNX_ALARM);
        alarmStateCodesToAttention.add(BOLID_VOLTAGE_FAILURE);
        alarmStateCodesToAttention.add(BOLID_ALARM);
        alarmStateCodesToAttention.add(BOLID_CAPTURE_FAILURE);
        alarmStateCodesToAttention.add(BOLID_TECH_BREAK_1);
        alarmStateCodesToAttention.add(BOLID_FIRE);
        alarmStateCodesToAttention.add(BOLID_TECH_BREAK_2);
        alarmStateCodesToAttention.add(BOLID_FIRE2);
        alarmStateCodesToAttention.add(BOLID_DEVICE_FAULT);
        alarmStateCodesToAttention.add(BOLID_ATTENTION);
        alarmStateCodesToAttention.add(BOLID_WIRE_BREAK);
        alarmStateCodesToAttention.add(BOLID_SILENTALARM);
        alarmStateCodesToAttention.add(BOLID_LEVEL_HIGTH_CRITICAL);
        alarmStateCodesToAttention.add(BOLID_LEVEL_LOW_CRITICAL);
        alarmStateCodesToAttention.add(BOLID_TEMP_FAIL);
        alarmStateCodesToAttention.add(BOLID_IN_ALARM);
        alarmStateCodesToAttention.add(0x177);
        alarmStateCodesToAttention.add(0x179);
        alarmStateCodesToAttention.add(0x17A);
        alarmStateCodesToAttention.add(0x187);
        alarmStateCodesToAttention.add(0x18B);
        alarmStateCodesToAttention.add(0x191);
        alarmStateCodesToAttention.add(0x195);
        alarmStateCodesToAttention.add(0x19B);
        alarmStateCodesToAttention.add(0x19C);
        alarmStateCodesToAttention.add(0x1A5);
        alarmStateCodesToAttention.add(0x1BD);
        alarmStateCodesToAttention.add(0x1BE);
        alarmStateCodesToAttention.add(0x1C2);
        alarmStateCodesToAttention.add(0x1C4);
        alarmStateCodesToAttention.add(BOLID_POWER_FAILURE);
        alarmStateCodesToAttention.add(BOLID_BATTERY_FAILURE);
        alarmStateCodesToAttention.add(0x1CD);
        alarmStateCodesToAttention.add(0x1D3);
        alarmStateCodesToAttention.add(BOLID_SHORT_CIRCUIT);
        alarmStateCodesToAttention.add(0x1D7);
        alarmStateCodesToAttention.add(0x1DD);
        alarmStateCodesToAttention.add(0x1DE);
        alarmStateCodesToAttention.add(0x1FA);
        alarmStateCodesToAttention.add(RUBEZH_ALARM);
        alarmStateCodesToAttention.add(RUBEZH_ALARM_DELAY);
        alarmStateCodesToAttention.add(RUBEZH_ALARM_FAULT);
        alarmStateCodesToAttention.add(RUBEZH_ALARM_NO_CONNECTION);
        alarmStateCodesToAttention.add(RUBEZH_ALARM_WRONG_CONF);
        alarmStateCodesToAttention.add(RUBEZH_FIRE);
        alarmStateCodesToAttention.add(RUBEZH_FIRE_ATTENTION);
        alarmStateCodesToAttention.add(RUBEZH_FIRE_FAULT);
        alarmStateCodesToAttention.add(RUBEZH_FIRE_NO_CONNECTION);
        alarmStateCodesToAttention.add(RUBEZH_FIRE_WRONG_CONF);
    }

    /**
     * Lists every named Rubezh alarm, fire and command code; isRubezhStateCode tests the parser's
     * reduced result against it. Set.of rejects duplicate elements, so listing a constant twice
     * would make class initialisation fail.
     */
    private static final Set<Integer> rubezhCodes = Set.of(
        RUBEZH_ALARM_INACTIVE,
        RUBEZH_ALARM,
        RUBEZH_ALARM_DELAY,
        RUBEZH_ALARM_FAULT,
        RUBEZH_ALARM_NO_CONNECTION,
        RUBEZH_ALARM_ACTIVE,
        RUBEZH_ALARM_WRONG_CONF,
        RUBEZH_ALARM_UNKNOWN,
        RUBEZH_ALARM_SET_ACTIVE,
        RUBEZH_ALARM_SET_INACTIVE,
        RUBEZH_FIRE_DUTY,
        RUBEZH_FIRE,
        RUBEZH_FIRE_ATTENTION,
        RUBEZH_FIRE_FAULT,
        RUBEZH_FIRE_EXCLUDED,
        RUBEZH_FIRE_NO_CONNECTION,
        RUBEZH_FIRE_WRONG_CONF,
        RUBEZH_FIRE2,
        RUBEZH_FIRE_UNKNOWN,
        RUBEZH_FIRE_SET_EXCLUDED,
        RUBEZH_FIRE_UNSET_EXCLUDED,
        RUBEZH_FIRE_RESET
    );

    /**
     * Lists every named Bolid code. isBolidStateCode tests raw codes against it, so an unnamed
     * value in 0x100–0x1ff reports false even when it is in the attention list. The same duplicate
     * rule as for rubezhCodes applies.
     */
    private static final Set<Integer> bolidCodes = Set.of(
        BOLID_NOT_AVAILABLE,
        BOLID_ALARM,
        BOLID_ACT_REM_DEV,
        BOLID_RES_REM_DEV,
        BOLID_CAPTURE_FAILURE,
        BOLID_CAPTURE_DELAY,
        BOLID_ACTIVE,
        BOLID_FIRE,
        BOLID_FIRE2,
        BOLID_ATTENTION,
        BOLID_SILENTALARM,
        BOLID_IN_ALARM,
        BOLID_LEVEL_LOW,
        BOLID_LEVEL_NORMAL,
        BOLID_LEVEL_HIGH,
        BOLID_LEVEL_HIGTH_CRITICAL,
        BOLID_TEMP_HIGH,
        BOLID_LEVEL_LOW_CRITICAL,
        BOLID_TEMP_NORMAL,
        BOLID_FLOODING,
        BOLID_WATER_SENSOR_NORMAL,
        BOLID_TEMP_FAIL,
        BOLID_TEMP_LOW,
        BOLID_VOLTAGE_NORMAL,
        BOLID_VOLTAGE_FAILURE,
        BOLID_TECH_NORMAL,
        BOLID_TECH_BREAK_1,
        BOLID_TECH_BREAK_2,
        BOLID_DEVICE_FAULT,
        BOLID_WIRE_BREAK,
        BOLID_RESTORE_RELAY,
        BOLID_PUMP_ON,
        BOLID_PUMP_OFF,
        BOLID_POWER_FAILURE,
        BOLID_POWER_NORMAL,
        BOLID_BATTERY_NORMAL,
        BOLID_BATTERY_FAILURE,
        BOLID_MAINTENANCE,
        BOLID_SHORT_CIRCUIT,
        BOLID_SENSOR_TRIGGERED,
        BOLID_SENSOR_FIRE_EXT,
        BOLID_INACTIVE,
        BOLID_AUTOMATIC_ON,
        BOLID_AUTOMATIC_OFF,
        BOLID_AUTOMATIC_FIRE_SUPRESSION_CANCEL,
        BOLID_AUTOMATIC_FIRE_SUPRESSION_START
    );

    /**
     * Raw reported code, possibly a Rubezh bit mask. No range check is made, so any int is
     * accepted; values with no rule get a white colour and the "???" name.
     */
    private int stateCode;
    /**
     * Mode of an SPNX line. Null is allowed: it is treated as ALARM when building names, but as a
     * non-ALARM mode for colour and blinking.
     */
    private LineMode spnxMode = null;

    /**
     * Bolid and Rubezh codes need no mode, since their handling never reads spnxMode.
     */
    public AlarmLineState(int code){
        this(code,null);
    }
    /**
     * The mode is stored as given, including null, and copied into every action state this object
     * creates.
     */
    public AlarmLineState(int code,LineMode spnxMode){
        stateCode = code;
        this.spnxMode = spnxMode;
    }
    public int getCode(){
        return stateCode;
    }
    /**
     * Equality and every derived property follow the new value, including icons already handed
     * out.
     */
    public void setCode(int stateCode) {
        this.stateCode = stateCode;
    }    

    /**
     * Two states are equal when their codes match. The mode is compared by reference only for SPNX
     * codes 0x00–0xff, so BOLID_ACTIVE with two different modes is equal, while SPNX_ALARM in
     * ALARM mode differs from SPNX_ALARM with a null mode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof AlarmLineState))
        {
            return false;
        }
        AlarmLineState other = (AlarmLineState)obj;
        if (stateCode != other.stateCode)
        {
            return false;
        }
        if (stateCode>=0x0 && stateCode<=0xff)
        {
            if (spnxMode != other.spnxMode)
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Builds a resource key from the code's range and resolves it through Common; when the key is
     * not available, the key itself is returned. Only codes outside all four ranges, or Rubezh
     * masks the parser cannot reduce, get "??? (state=N)". Example: SPNX_ALARM with a null mode
     * gives AlarmLineState.State.Spnx.ALARM.3, and 0x205 reduces to 0x201, giving
     * AlarmLineState.State.Rubezh.ALARM.1.
     */
    public String getStateName() {
        String s = null;
        if (0x00 <= stateCode && stateCode <= 0xff)
        {
          LineMode lm = spnxMode;
          if (lm == null)
          {
            lm = LineMode.ALARM;
          }
          s = "AlarmLineState.State.Spnx." + lm.name() + "." + stateCode;
        }
        else if (0x100 <= stateCode && stateCode <= 0x1ff)
        {
          s = "AlarmLineState.State.Bolid."+(stateCode-BOLID_NOT_AVAILABLE);
        } else if (RUBEZH_ALARM_INACTIVE <= stateCode && stateCode <= RUBEZH_ALARM_UNKNOWN){
            // Reduction collapses combined flags, so a code carrying several flags shows the name
            // of whichever flag the parser checks first.
            int rubezhCode = parseRubezhStateCode(stateCode);
            if (rubezhCode!=-1) s = "AlarmLineState.State.Rubezh.ALARM."+(rubezhCode-RUBEZH_ALARM_INACTIVE);
        }
        else if (RUBEZH_FIRE_DUTY <= stateCode && stateCode <= RUBEZH_FIRE_UNKNOWN){
          int rubezhCode = parseRubezhStateCode(stateCode);
          if (rubezhCode!=-1) s = "AlarmLineState.State.Rubezh.FIRE."+(rubezhCode-RUBEZH_FIRE_DUTY);
        }
        
        // The null test comes first so Common is never asked about a missing key.
        if ((s != null) && (Common.isStrAvailable(s))){
            s = Common.getStr(s);
        }
        if (s == null) {
          s = "??? (state=" + stateCode + ")";
        }
        return s;
  }
    /**
     * Only command codes have icons: take-on for the three activate commands, take-off for the
     * three deactivate commands, and one icon for each Rubezh fire command. All other codes return
     * null. SPNX and Bolid activate codes are also states, so a line currently in BOLID_ACTIVE
     * yields the take-on icon as well.
     */
    public Icon getActionIcon() {
    if ((this.stateCode == BOLID_ACTIVE) || (this.stateCode == SPNX_ACTIVE) || (this.stateCode == RUBEZH_ALARM_SET_ACTIVE) ){
      return Common.createImageIcon("icon-tab-alarm-takeon.gif" );
    }if ((this.stateCode == BOLID_INACTIVE) || (this.stateCode == SPNX_INACTIVE) || (this.stateCode == RUBEZH_ALARM_SET_INACTIVE) ){
      return Common.createImageIcon("icon-tab-alarm-takeoff.gif" );
    }if ((this.stateCode == RUBEZH_FIRE_RESET) ){
      return Common.createImageIcon("icon-tab-alarm-rubezh-fire-reset.gif" );
    }if ((this.stateCode == RUBEZH_FIRE_SET_EXCLUDED) ){
      return Common.createImageIcon("icon-tab-alarm-rubezh-fire-excluded-set.gif" );
    }if ((this.stateCode == RUBEZH_FIRE_UNSET_EXCLUDED) ){
      return Common.createImageIcon("icon-tab-alarm-rubezh-fire-excluded-unset.gif" );
    }  
    return null;
  }
    /**
     * Uses the same range dispatch and fallback as getStateName but under the
     * AlarmLineState.Action prefix, so a command's label can differ from the name of the state
     * with the same code.
     */
    public String getActionName() {
    String s = null;
    if (0x00 <= this.stateCode && this.stateCode <= 0xff)
    {
      LineMode lm = spnxMode;
      if (lm == null)
      {
        lm = LineMode.ALARM;
      }
      s = "AlarmLineState.Action.Spnx." + lm.name() + "." + this.stateCode;
    }
    else if (0x100 <= this.stateCode && this.stateCode <= 0x1ff)
    {
      s = "AlarmLineState.Action.Bolid."+(this.stateCode-BOLID_NOT_AVAILABLE);
    } else if (RUBEZH_ALARM_INACTIVE <= stateCode && stateCode <= RUBEZH_ALARM_UNKNOWN){
      int rubezhCode = parseRubezhStateCode(stateCode);
      if (rubezhCode!=-1) s = "AlarmLineState.Action.Rubezh.ALARM."+(rubezhCode-RUBEZH_ALARM_INACTIVE);
    }
    else if (RUBEZH_FIRE_DUTY <= stateCode && stateCode <= RUBEZH_FIRE_UNKNOWN){
      int rubezhCode = parseRubezhStateCode(stateCode);
      if (rubezhCode!=-1) s = "AlarmLineState.Action.Rubezh.FIRE."+(rubezhCode-RUBEZH_FIRE_DUTY);
    }
    if ((s != null) && (Common.isStrAvailable(s)))
    {
      s = Common.getStr(s);
    }
    if (s == null) {
      s = "??? (state=" + this.stateCode + ")";
    }
    return s;
  }
    /**
     * Lists the commands that may be issued from the current state, each carrying this object's
     * spnxMode. SPNX and Bolid codes are matched exactly, while Rubezh masks are reduced first:
     * 0x305 (fire plus fault) counts as RUBEZH_FIRE and offers reset and exclusion. A code with no
     * rule yields an empty array, never null.
     */
    public AlarmLineState[] getActionsForState() {
    if (stateCode == SPNX_INACTIVE) {
      return new AlarmLineState[]{new AlarmLineState(SPNX_ACTIVE, spnxMode)};
    }
    if (stateCode == SPNX_ACTIVE) {
      return new AlarmLineState[]{new AlarmLineState(SPNX_INACTIVE, spnxMode)};
    }
    if (stateCode == SPNX_ALARM) {
      return new AlarmLineState[]{new AlarmLineState(SPNX_INACTIVE, spnxMode)};
    }
    if (stateCode == BOLID_CAPTURE_DELAY) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_INACTIVE, spnxMode)};
    }
    // The three Bolid alarm states offer deactivation first and reactivation second; the capture
    // states offer only deactivation.
    if (stateCode == BOLID_ALARM) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_INACTIVE, spnxMode),new AlarmLineState(BOLID_ACTIVE, spnxMode)};
    }
    if (stateCode == BOLID_IN_ALARM) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_INACTIVE, spnxMode),new AlarmLineState(BOLID_ACTIVE, spnxMode)};
    }
    if (stateCode == BOLID_SILENTALARM) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_INACTIVE, spnxMode),new AlarmLineState(BOLID_ACTIVE, spnxMode)};
    }
    if (stateCode == BOLID_CAPTURE_FAILURE) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_INACTIVE, spnxMode)};
    }
    if (stateCode == BOLID_ACTIVE) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_INACTIVE, spnxMode)};
    }
    if (stateCode == BOLID_INACTIVE) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_ACTIVE, spnxMode)};
    }
    // Automatic mode and automatic fire suppression each toggle to their paired code.
    if (stateCode == BOLID_AUTOMATIC_ON) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_AUTOMATIC_OFF, spnxMode)};
    }
    if (stateCode == BOLID_AUTOMATIC_OFF) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_AUTOMATIC_ON, spnxMode)};
    }
    if (stateCode == BOLID_AUTOMATIC_FIRE_SUPRESSION_CANCEL) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_AUTOMATIC_FIRE_SUPRESSION_START, spnxMode)};
    }
    if (stateCode == BOLID_AUTOMATIC_FIRE_SUPRESSION_START) {
      return new AlarmLineState[]{new AlarmLineState(BOLID_AUTOMATIC_FIRE_SUPRESSION_CANCEL, spnxMode)};
    }
    
    // Reached only by codes without an SPNX or Bolid rule. The parser returns -1 for anything
    // outside the Rubezh ranges, and that ends at the next line.
    int rubezhCode = parseRubezhStateCode(stateCode);
    if (rubezhCode==-1){
        return new AlarmLineState[0];
    }    
    if (rubezhCode == RUBEZH_FIRE) {
      return new AlarmLineState[]{new AlarmLineState(RUBEZH_FIRE_RESET, spnxMode),new AlarmLineState(RUBEZH_FIRE_SET_EXCLUDED, spnxMode)};
    }
    if (rubezhCode == RUBEZH_FIRE2) {
      return new AlarmLineState[]{new AlarmLineState(RUBEZH_FIRE_RESET, spnxMode),new AlarmLineState(RUBEZH_FIRE_SET_EXCLUDED, spnxMode)};
    }
    // An excluded fire line can only be re-included; duty, attention and fault lines below can
    // only be excluded.
    if (rubezhCode == RUBEZH_FIRE_EXCLUDED) {
      return new AlarmLineState[]{new AlarmLineState(RUBEZH_FIRE_UNSET_EXCLUDED, spnxMode)};
    }
    if (rubezhCode == RUBEZH_FIRE_DUTY || rubezhCode == RUBEZH_FIRE_ATTENTION || rubezhCode == RUBEZH_FIRE_FAULT) {
      return new AlarmLineState[]{new AlarmLineState(RUBEZH_FIRE_SET_EXCLUDED, spnxMode)};
    }
    // Rubezh alarm lines in alarm, delay or fault offer both deactivate and activate.
    // NO_CONNECTION, WRONG_CONF and the unknown codes fall through to the empty result.
    if (rubezhCode == RUBEZH_ALARM || rubezhCode == RUBEZH_ALARM_DELAY || rubezhCode == RUBEZH_ALARM_FAULT) {
      return new AlarmLineState[]{new AlarmLineState(RUBEZH_ALARM_SET_INACTIVE, spnxMode),new AlarmLineState(RUBEZH_ALARM_SET_ACTIVE, spnxMode)};
    }
    if (rubezhCode == RUBEZH_ALARM_INACTIVE) {
      return new AlarmLineState[]{new AlarmLineState(RUBEZH_ALARM_SET_ACTIVE, spnxMode)};
    }
    if (rubezhCode == RUBEZH_ALARM_ACTIVE) {
      return new AlarmLineState[]{new AlarmLineState(RUBEZH_ALARM_SET_INACTIVE, spnxMode)};
    }
    
    
    return new AlarmLineState[0];
  }
    /**
     * When this returns true, the icon alternates getColor and getSecondColor. SPNX_ALARM blinks
     * only when spnxMode is ALARM, so a null mode stays steady. Rubezh codes are tested after
     * reduction, so any mask whose dominant flag is alarm, delay, fault, fire, second fire or
     * attention blinks.
     */
    public boolean isColorBlinks(){
        if ((stateCode == SPNX_ALARM) && (spnxMode == LineMode.ALARM)) return true;
        if ((stateCode == SPNX_DELAY)) return true;
        if ((stateCode == BOLID_ALARM)) return true;
        if ((stateCode == BOLID_IN_ALARM)) return true;
        if ((stateCode == BOLID_CAPTURE_FAILURE)) return true;
        if ((stateCode == BOLID_ATTENTION)) return true;
        if ((stateCode == BOLID_FIRE)) return true;
        if ((stateCode == BOLID_FIRE2)) return true;
        if ((stateCode == BOLID_SILENTALARM)) return true;
        if ((stateCode == BOLID_WIRE_BREAK)) return true;
        if ((stateCode == BOLID_SHORT_CIRCUIT)) return true;
        if ((stateCode == BOLID_TECH_BREAK_1)) return true;
        if ((stateCode == BOLID_TECH_BREAK_2)) return true;
        if ((stateCode == BOLID_DEVICE_FAULT)) return true;
        if ((stateCode == BOLID_MAINTENANCE)) return true;
        if ((stateCode == BOLID_ACT_REM_DEV)) return true;
        if ((stateCode == BOLID_SENSOR_TRIGGERED)) return true;
        if ((stateCode == BOLID_POWER_FAILURE)) return true;
        if ((stateCode == BOLID_VOLTAGE_FAILURE)) return true;
        if ((stateCode == BOLID_LEVEL_HIGTH_CRITICAL)) return true;
        if ((stateCode == BOLID_LEVEL_LOW_CRITICAL)) return true;
        if ((stateCode == BOLID_FLOODING)) return true;
        if ((stateCode == BOLID_BATTERY_FAILURE)) return true;
        if ((stateCode == BOLID_SENSOR_FIRE_EXT)) return true;
        
        int rubezhCode = parseRubezhStateCode(stateCode);
        if (rubezhCode==-1) return false;
        if ((rubezhCode == RUBEZH_ALARM)) return true;
        if ((rubezhCode == RUBEZH_ALARM_DELAY)) return true;
        if ((rubezhCode == RUBEZH_ALARM_FAULT)) return true;
        if ((rubezhCode == RUBEZH_FIRE)) return true;
        if ((rubezhCode == RUBEZH_FIRE2)) return true;
        if ((rubezhCode == RUBEZH_FIRE_ATTENTION)) return true;
        if ((rubezhCode == RUBEZH_FIRE_FAULT)) return true;
        return false;
    }
    /**
     * Primary colour. Green (0,180,0) marks active and normal states, grey (110,110,110) marks
     * inactive and duty states, and red, orange or yellow mark alarms and faults. SPNX_ALARM is
     * red only in ALARM mode and yellow otherwise, including with a null mode. Rubezh masks are
     * reduced first; codes with no rule, such as RUBEZH_ALARM_NO_CONNECTION or
     * BOLID_NOT_AVAILABLE, are white.
     */
    public Color getColor(){
        if ((stateCode == SPNX_INACTIVE)) return new Color(110,110,110);
        if ((stateCode == SPNX_ACTIVE)) return new Color(0,180,0);
        if ((stateCode == SPNX_ALARM)) return spnxMode == LineMode.ALARM ? Color.RED : Color.YELLOW;
        if ((stateCode == SPNX_DELAY)) return Color.ORANGE;
        if ((stateCode == BOLID_ALARM)) return Color.RED;
        if ((stateCode == BOLID_IN_ALARM)) return Color.RED;
        if ((stateCode == BOLID_CAPTURE_FAILURE)) return Color.ORANGE;
        if ((stateCode == BOLID_CAPTURE_DELAY)) return Color.ORANGE;
        if ((stateCode == BOLID_ACTIVE)) return new Color(0,180,0);
        if ((stateCode == BOLID_INACTIVE)) return new Color(110,110,110);
        if ((stateCode == BOLID_ATTENTION)) return Color.RED;
        if ((stateCode == BOLID_FIRE)) return Color.RED;
        if ((stateCode == BOLID_FIRE2)) return Color.RED;
        if ((stateCode == BOLID_SILENTALARM)) return Color.RED;
        if ((stateCode == BOLID_LEVEL_LOW)) return Color.RED;
        if ((stateCode == BOLID_LEVEL_NORMAL)) return new Color(0,180,0);
        if ((stateCode == BOLID_LEVEL_HIGH)) return Color.RED;
        if ((stateCode == BOLID_TEMP_HIGH)) return Color.RED;
        if ((stateCode == BOLID_TEMP_NORMAL)) return new Color(0,180,0);
        if ((stateCode == BOLID_TEMP_FAIL)) return Color.RED;
        if ((stateCode == BOLID_TEMP_LOW)) return Color.RED;
        if ((stateCode == BOLID_WIRE_BREAK)) return Color.ORANGE;
        if ((stateCode == BOLID_SHORT_CIRCUIT)) return Color.ORANGE;
        if ((stateCode == BOLID_TECH_NORMAL)) return new Color(0,180,0);
        if ((stateCode == BOLID_TECH_BREAK_1)) return Color.RED;
        if ((stateCode == BOLID_TECH_BREAK_2)) return Color.RED;
        if ((stateCode == BOLID_DEVICE_FAULT)) return Color.ORANGE;
        if ((stateCode == BOLID_MAINTENANCE)) return Color.ORANGE;
        if ((stateCode == BOLID_RES_REM_DEV)) return new Color(0,180,0);
        if ((stateCode == BOLID_ACT_REM_DEV)) return Color.RED;
        if ((stateCode == BOLID_RESTORE_RELAY)) return new Color(0,180,0);
        if ((stateCode == BOLID_SENSOR_TRIGGERED)) return Color.ORANGE;
        if ((stateCode == BOLID_VOLTAGE_NORMAL)) return new Color(0,180,0);
        if ((stateCode == BOLID_POWER_FAILURE)) return Color.ORANGE;
        if ((stateCode == BOLID_VOLTAGE_FAILURE)) return Color.ORANGE;
        if ((stateCode == BOLID_BATTERY_FAILURE)) return Color.ORANGE;
        if ((stateCode == BOLID_LEVEL_HIGTH_CRITICAL)) return Color.RED;
        if ((stateCode == BOLID_LEVEL_LOW_CRITICAL)) return Color.RED;
        if ((stateCode == BOLID_FLOODING)) return Color.RED;
        if ((stateCode == BOLID_WATER_SENSOR_NORMAL)) return new Color(0,180,0);
        if ((stateCode == BOLID_PUMP_ON)) return Color.ORANGE;
        if ((stateCode == BOLID_PUMP_OFF)) return new Color(0,180,0);
        if ((stateCode == BOLID_POWER_NORMAL)) return new Color(0,180,0);
        if ((stateCode == BOLID_BATTERY_NORMAL)) return new Color(0,180,0);
        if ((stateCode == BOLID_SENSOR_FIRE_EXT)) return Color.ORANGE;
        
        int rubezhCode = parseRubezhStateCode(stateCode);
        if (rubezhCode==-1) return Color.WHITE;
        if ((rubezhCode == RUBEZH_ALARM)) return Color.RED;
        if ((rubezhCode == RUBEZH_ALARM_DELAY)) return Color.YELLOW;
        if ((rubezhCode == RUBEZH_ALARM_FAULT)) return Color.ORANGE;
        if ((rubezhCode == RUBEZH_ALARM_ACTIVE)) return new Color(0,180,0);
        if ((rubezhCode == RUBEZH_ALARM_INACTIVE)) return new Color(110,110,110);
        if ((rubezhCode == RUBEZH_ALARM_WRONG_CONF)) return Color.RED;
        if ((rubezhCode == RUBEZH_FIRE)) return Color.RED;
        if ((rubezhCode == RUBEZH_FIRE2)) return Color.RED;
        if ((rubezhCode == RUBEZH_FIRE_ATTENTION)) return Color.YELLOW;
        if ((rubezhCode == RUBEZH_FIRE_FAULT)) return Color.ORANGE;
        if ((rubezhCode == RUBEZH_FIRE_DUTY)) return new Color(110,110,110);
        if ((rubezhCode == RUBEZH_FIRE_WRONG_CONF)) return Color.RED;
        return Color.WHITE;
    }
    /**
     * Alternate colour used while blinking. Codes without an entry fall back to getColor, so
     * painting them through this method looks unchanged. SPNX_ALARM returns yellow whatever the
     * mode, but it only blinks in ALARM mode, where red alternates with yellow.
     */
    public Color getSecondColor(){
        if ((stateCode == SPNX_ALARM)) return Color.YELLOW;
        if ((stateCode == SPNX_DELAY)) return Color.WHITE;
        if ((stateCode == BOLID_ALARM)) return Color.ORANGE;
        if ((stateCode == BOLID_IN_ALARM)) return Color.ORANGE;
        if ((stateCode == BOLID_CAPTURE_FAILURE)) return new Color(110,110,110);
        if ((stateCode == BOLID_ATTENTION)) return Color.ORANGE;
        if ((stateCode == BOLID_FIRE)) return Color.ORANGE;
        if ((stateCode == BOLID_FIRE2)) return Color.ORANGE;
        if ((stateCode == BOLID_SILENTALARM)) return Color.ORANGE;
        if ((stateCode == BOLID_WIRE_BREAK)) return new Color(110,110,110);
        if ((stateCode == BOLID_SHORT_CIRCUIT)) return new Color(110,110,110);
        if ((stateCode == BOLID_TECH_BREAK_1)) return Color.ORANGE;
        if ((stateCode == BOLID_TECH_BREAK_2)) return Color.ORANGE;
        if ((stateCode == BOLID_DEVICE_FAULT)) return new Color(110,110,110);
        if ((stateCode == BOLID_MAINTENANCE)) return new Color(110,110,110);
        if ((stateCode == BOLID_ACT_REM_DEV)) return Color.ORANGE;
        if ((stateCode == BOLID_SENSOR_TRIGGERED)) return new Color(110,110,110);
        if ((stateCode == BOLID_POWER_FAILURE)) return new Color(110,110,110);
        if ((stateCode == BOLID_VOLTAGE_FAILURE)) return new Color(110,110,110);
        if ((stateCode == BOLID_BATTERY_FAILURE)) return new Color(110,110,110);
        if ((stateCode == BOLID_FLOODING)) return new Color(110,110,110);
        if ((stateCode == BOLID_SENSOR_FIRE_EXT)) return new Color(110,110,110);
        
        int rubezhStateCode = parseRubezhStateCode(stateCode);
        // Non-Rubezh codes that matched no entry above reuse the primary colour.
        if (rubezhStateCode==-1) return getColor();
        if ((rubezhStateCode == RUBEZH_ALARM)) return Color.ORANGE;
        if ((rubezhStateCode == RUBEZH_ALARM_DELAY)) return Color.ORANGE;
        if ((rubezhStateCode == RUBEZH_ALARM_FAULT)) return new Color(110,110,110);
        if ((rubezhStateCode == RUBEZH_FIRE)) return Color.ORANGE;
        if ((rubezhStateCode == RUBEZH_FIRE2)) return Color.ORANGE;
        if ((rubezhStateCode == RUBEZH_FIRE_ATTENTION)) return Color.ORANGE;
        if ((rubezhStateCode == RUBEZH_FIRE_FAULT)) return new Color(110,110,110);
        return getColor();
    }
    
    
    /**
     * A non-static inner class: it holds the enclosing state and reads its code at every paint, so
     * one icon reflects later setCode or determineGroupState calls. Its size is fixed at 16 by 16
     * pixels.
     */
    class AlarmIcon implements Icon
    {
      private int width = 16;
      private int height = 16;

      public void paintIcon(Component c, Graphics g, int x, int y)
      {
        // Draws on a copy of the Graphics so colour changes do not leak to the caller; the copy is
        // disposed after drawing.
        Graphics2D g2d = (Graphics2D)g.create();
        g2d.setColor(Color.BLACK);
        // Fills a black 15x15 square, then a 13x13 square inset by one pixel, which leaves a
        // one-pixel black frame. The outer square stops one pixel short of the reported 16x16
        // size.
        g2d.fillRect(x, y, this.width - 1, this.height - 1);

        if(AlarmLineState.this.isColorBlinks()){
            // Switches once per wall-clock second: even seconds show getColor, odd seconds
            // getSecondColor. The icon schedules no repaint itself, so blinking is visible only
            // while something repaints the component.
            g2d.setColor(((System.currentTimeMillis() / 1000L) % 2 == 0) ? AlarmLineState.this.getColor() : AlarmLineState.this.getSecondColor());
        } else {
            g2d.setColor(AlarmLineState.this.getColor());
        }
        g2d.fillRect(x + 1, y + 1, this.width - 3, this.height - 3);
        g2d.dispose();
      }

      public int getIconWidth()
      {
        return this.width;
      }

      public int getIconHeight()
      {
        return this.height;
      }
  }
    /**
     * Returns a new icon on each call; each icon is bound to this state object, not to a copy of
     * its code.
     */
    public Icon getIcon(){
        return new AlarmIcon();
    }
    
    // Lower index means higher priority when aggregating the state of a group
    private static final int [] StatePriority = {
      BOLID_FIRE2,
      BOLID_FIRE,
      RUBEZH_FIRE2,
      RUBEZH_FIRE,
      BOLID_ATTENTION,
      RUBEZH_FIRE_ATTENTION,
      BOLID_SILENTALARM,
      SPNX_ALARM,
      BOLID_ALARM,
      RUBEZH_ALARM,
      BOLID_IN_ALARM,
      BOLID_FLOODING,
      BOLID_WIRE_BREAK,
      BOLID_SHORT_CIRCUIT,
      BOLID_DEVICE_FAULT,
      BOLID_TEMP_FAIL,
      BOLID_MAINTENANCE,
      BOLID_LEVEL_HIGTH_CRITICAL,
      BOLID_LEVEL_LOW_CRITICAL,
      BOLID_CAPTURE_FAILURE,
      RUBEZH_ALARM_DELAY,
      BOLID_POWER_FAILURE,
      BOLID_VOLTAGE_FAILURE,
      BOLID_BATTERY_FAILURE,
      SPNX_INACTIVE,
      BOLID_INACTIVE,
      RUBEZH_ALARM_INACTIVE,
      SPNX_DELAY,
      BOLID_CAPTURE_DELAY,
      BOLID_SENSOR_FIRE_EXT,
      BOLID_PUMP_ON,
      BOLID_TECH_BREAK_1,
      BOLID_TECH_BREAK_2,
      BOLID_LEVEL_HIGH,
      BOLID_TEMP_HIGH,
      BOLID_ACT_REM_DEV,
      BOLID_LEVEL_LOW,
      BOLID_TEMP_LOW,
      BOLID_WATER_SENSOR_NORMAL,
      SPNX_ACTIVE,
      RUBEZH_FIRE_DUTY,
      BOLID_ACTIVE,
      RUBEZH_ALARM_ACTIVE,
      BOLID_PUMP_OFF,
      BOLID_TECH_NORMAL,
      BOLID_RES_REM_DEV,
      BOLID_POWER_NORMAL,
      BOLID_VOLTAGE_NORMAL,
      BOLID_BATTERY_NORMAL,
      BOLID_NOT_AVAILABLE,
      SPNX_NOT_AVAILABLE,
      RUBEZH_ALARM_UNKNOWN,
      RUBEZH_FIRE_UNKNOWN
    };
    /**
     * Linear search of StatePriority that returns the index, where 0 is most urgent: BOLID_FIRE2
     * ranks 0 and BOLID_ALARM ranks 8. Unlisted codes return 0xff (255), below all 53 entries;
     * this includes Rubezh masks such as 0x205, which are not reduced here.
     */
    private int statePriority(int code){
        for (int i=0;i<StatePriority.length;i++){
            if (code==StatePriority[i]) return i;
        }
        return 0xff;
    }
    
    
    /**
     * One command shown to the user, together with the lines it applies to. mainState is the first
     * action state seen under that name, and actionMap maps each command code sharing the name to
     * the ids of the lines it targets.
     */
    public static class AlarmActionGroup {
      public AlarmLineState mainState;
      public HashMap<Integer, Vector<Integer>> actionMap = new HashMap<>();
    }
    /**
     * A line id adds its own line, any other id adds its child lines from the database holder, and
     * unknown ids are skipped. The lines are deduplicated in a HashSet, and each line's state is
     * asked for its commands. Commands are grouped by their state name, so codes whose names
     * resolve to the same text share one group. The order of the returned array follows HashMap
     * iteration and is unspecified.
     */
    public static AlarmActionGroup[] createActions(Vector<Integer> alarmIds){
        HashMap<String, AlarmActionGroup> actionGroupMap = new HashMap<String, AlarmActionGroup>();
        HashSet<Alarm> alarms = new HashSet<Alarm>();
        for(int alarmId:alarmIds)
        {
          Alarm alarm = Database.getAlarmDataHolder().getById(alarmId);
          if (alarm == null)
          {
            continue;
          }
          if (alarm.isLine())
          {
            alarms.add(alarm);
          }
          else
          {
            ArrayList<Alarm> childs = Database.getAlarmDataHolder().getChildLinesById(alarmId);
            if (childs != null) alarms.addAll(childs);
          }
        }
        for(Alarm alarm:alarms)
        {
          int alarmId = alarm.getId();
          // Lines with id 0 are skipped before any actions are computed.
          if (alarmId == 0)
          {
            continue;
          }
          // A line whose state has no applicable command gets an empty array and contributes
          // nothing.
          AlarmLineState[] states = alarm.getState().getActionsForState();
          for (AlarmLineState alarmLineState : states)
          {
            // Grouping uses getStateName, not getActionName. Codes without resource keys keep
            // distinct raw keys and therefore stay in separate groups.
            String actionName = alarmLineState.getStateName();
            AlarmActionGroup alarmActionGroup = actionGroupMap.get(actionName);
            if (alarmActionGroup == null)
            {
              // The first command seen under a name becomes the group's mainState; later commands
              // with another code only add entries to actionMap.
              actionGroupMap.put(actionName, new AlarmActionGroup());
              alarmActionGroup = actionGroupMap.get(actionName);
              alarmActionGroup.mainState = alarmLineState;
            }
            // Ids are kept per code, so one group can address lines of different systems, each
            // through its own command code.
            Vector<Integer> codes = alarmActionGroup.actionMap.get(alarmLineState.getCode());
            if (codes == null){
              alarmActionGroup.actionMap.put(alarmLineState.getCode(), new Vector<Integer>());
            }
            codes = alarmActionGroup.actionMap.get(alarmLineState.getCode());
            codes.add(alarmId);

          }
        }
        // Copies the groups into an array sized from the map.
        AlarmActionGroup r[] = new AlarmActionGroup[actionGroupMap.values().size()];
        int i=0;
        for (AlarmActionGroup group: actionGroupMap.values()){
            r[i] = group;
            i++;
        }
        return r;
    }
    
    // Reduces a Rubezh bit-mask state to its dominant single state code, or -1
    private int parseRubezhStateCode(int code){
      // Fixed values are returned first because their low bytes overlap the flags; without that,
      // RUBEZH_ALARM_UNKNOWN 0x2ff would read as wrong configuration. Flags are then tested in a
      // fixed order: 0x212 has both delay 0x02 and no connection 0x10 and returns NO_CONNECTION,
      // because that test comes first.
      if (RUBEZH_ALARM_INACTIVE<=code && code<=RUBEZH_ALARM_UNKNOWN){
          if (code==RUBEZH_ALARM_SET_ACTIVE || code==RUBEZH_ALARM_SET_INACTIVE) return code;
          if (code==RUBEZH_ALARM_UNKNOWN) return code;
          if (code==RUBEZH_ALARM_INACTIVE) return code;
          // Masking with 0xFF leaves 0x40. Without it, the shared 0x200 prefix would make the test
          // non-zero for every alarm code.
          if ((code&RUBEZH_ALARM_WRONG_CONF&0xFF)!=0) return RUBEZH_ALARM_WRONG_CONF;
          if ((code&RUBEZH_ALARM_NO_CONNECTION&0xFF)!=0) return RUBEZH_ALARM_NO_CONNECTION;
          if ((code&RUBEZH_ALARM&0xFF)!=0) return RUBEZH_ALARM;
          if ((code&RUBEZH_ALARM_DELAY&0xFF)!=0) return RUBEZH_ALARM_DELAY;
          if ((code&RUBEZH_ALARM_FAULT&0xFF)!=0) return RUBEZH_ALARM_FAULT;
          if ((code&RUBEZH_ALARM_ACTIVE&0xFF)!=0) return RUBEZH_ALARM_ACTIVE;
      } else if (RUBEZH_FIRE_DUTY<=code && code<=RUBEZH_FIRE_UNKNOWN){
          if (code==RUBEZH_FIRE_SET_EXCLUDED || code==RUBEZH_FIRE_UNSET_EXCLUDED || code==RUBEZH_FIRE_RESET ) return code;
          if (code==RUBEZH_FIRE_UNKNOWN) return code;
          if (code==RUBEZH_FIRE_DUTY) return code;
          if ((code&RUBEZH_FIRE_WRONG_CONF&0xFF)!=0) return RUBEZH_FIRE_WRONG_CONF;
          if ((code&RUBEZH_FIRE_NO_CONNECTION&0xFF)!=0) return RUBEZH_FIRE_NO_CONNECTION;
          if ((code&RUBEZH_FIRE_EXCLUDED&0xFF)!=0) return RUBEZH_FIRE_EXCLUDED;
          if ((code&RUBEZH_FIRE&0xFF)!=0) return RUBEZH_FIRE;
          if ((code&RUBEZH_FIRE_ATTENTION&0xFF)!=0) return RUBEZH_FIRE_ATTENTION;
          if ((code&RUBEZH_FIRE_FAULT&0xFF)!=0) return RUBEZH_FIRE_FAULT;
          if ((code&RUBEZH_FIRE2&0xFF)!=0) return RUBEZH_FIRE2;
      }
      // Reached for codes outside 0x200–0x3ff, and for alarm masks whose only set bits are not
      // tested, such as 0x280.
      return -1;
    }

    /**
     * Replaces this state's code with the most urgent code among the alarm's child lines, skipping
     * children of type NOT_SET. A null alarm leaves the code untouched. Otherwise the code is
     * first reset to 0, so a null child list or no usable children leave it at 0. Ties keep the
     * earlier child. Example: children BOLID_ACTIVE (rank 41) then BOLID_ALARM (rank 8) give
     * 0x103. spnxMode is not updated.
     */
    public void determineGroupState(Alarm alarm){
        if (alarm==null) return;
        this.stateCode = 0;
        ArrayList<Alarm> childs = Database.getAlarmDataHolder().getChildLinesById(alarm.getId());
        if (childs==null) return;
        for(Alarm child:childs){
            if (child.getType() == LineType.NOT_SET) continue;
            int childStateCode = child.getState().getCode();
            // A current code of 0 is always replaced, so a child in SPNX_NOT_AVAILABLE (code 0)
            // never holds out against a later child, whatever that child's rank.
            if (this.stateCode==0 || (statePriority(this.stateCode)>statePriority(childStateCode))){
                this.stateCode = childStateCode;
            }
        }
    }
    
    /**
     * Exact-code lookup that returns false for any code not listed, including unreduced Rubezh
     * combinations.
     */
    public boolean isAttention() {
      return alarmStateCodesToAttention.contains(Integer.valueOf(this.stateCode));
    }

    /**
     * Reduces first, so any mask the parser accepts counts, for example 0x205. A rejected code
     * gives -1, which is never in the set.
     */
    public boolean isRubezhStateCode(int code){
        int rubezhStateCode = parseRubezhStateCode(code);
        return rubezhCodes.contains(rubezhStateCode);        
    }

    /**
     * Raw lookup with no range logic: only the named Bolid constants return true.
     */
    public boolean isBolidStateCode(int code){
        return bolidCodes.contains(code);
    }
    
}
