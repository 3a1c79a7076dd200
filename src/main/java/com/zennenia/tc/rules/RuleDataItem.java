package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.LocaleHacks;
import com.zennenia.tc.tools.customcondition.entity.CustomCondition;
import com.zennenia.tc.tools.rulecondition.CustomRuleCondition;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
 * Represents one row of the ACCESSRULES table
 *
 */

public class RuleDataItem{

	public enum Type {
		/**
		 * Standard rule with beginning/end dates and multiple rule-sets for various day-ranges
		 */
		NORMAL,
		/**
		 *  One of exceptions that can be referred to from "NORMAL" rules type
		 */
		ESCORT_GROUP,
		/**
		 * One of exceptions that can be referred to from "NORMAL" rules type
		 */
		MNGSTATE,
		EXTERNAL;

		@Override public String toString(){
			// The display text comes from a resource key built from the constant name, so renaming
			// a constant needs a matching resource entry. The names also have to match the values
			// stored in the database, because they are parsed with valueOf.
			return Common.getStr("RuleType."+name());
		}
	}

	public static enum WorkTimeMode {
		PERIM, ZONE;

		@Override public String toString(){
			return Common.getStr("RulesTab.Edit.specTab.WorkTimeMode."+name());
		}
	}

	public static enum ExtReaderConf {

		DEFAULT {
			// These codes are sent over the protocol. Reordering the constants is safe, but
			// changing a returned number is not.
			@Override public int getRuleV3ExtReaderCode(){
				return 0;
			}
		},
		GUESTREADER {
			@Override public int getRuleV3ExtReaderCode(){
				return 1;
			}
		},
		REGISTRATOR {
			@Override public int getRuleV3ExtReaderCode(){
				return 2;
			}
		},
		PRIMARYONLY {
			@Override public int getRuleV3ExtReaderCode(){
				return 3;
			}
		};

		@Override public String toString(){
			return Common.getStr("RuleDataItem.ExtReaderConf."+name());
		}

		public abstract int getRuleV3ExtReaderCode();
	}

	public static enum DReadAction {

		NO_ACTION {
			// The protocol codes are fixed per constant and do not depend on ordinal().
			@Override public int getCode(){
				return 0;
			}
		},
		NORMAL_UNLOCKED {
			@Override public int getCode(){
				return 1;
			}
		},
		NORMAL_LOCKED {
			@Override public int getCode(){
				return 2;
			}
		},
		LOCKED_UNLOCKED {
			@Override public int getCode(){
				return 3;
			}
		};

		@Override public String toString(){
			return Common.getStr("RulesTab.Edit.specTab.DReadAction."+name());
		}

		public abstract int getCode();
	}

	public static enum FaceIPolicy {
		OFF, ON;

		@Override public String toString(){
			return Common.getStr("RulesTab.Edit.specTab.FaceIPolicy."+name());
		}
	}

	public static enum FaceVPolicy {
		OFF, SOFT, HARD;

		@Override public String toString(){
			return Common.getStr("RulesTab.Edit.specTab.FaceVPolicy."+name());
		}
	}

	public static enum LprPolicy {
		DISABLED, LP_ONLY, LP_PLUS_CARD;

		@Override public String toString(){
			return Common.getStr("RuleDataItem.LprPolicy."+name());
		}
	}

	public boolean isStdWeek(){
		return m_bStdWeekMode;
	}

	public void setStdWeek(boolean b){
		m_bStdWeekMode = b;
	}

	public int getPowerIdx(){
		return m_iPowerIdx;
	}

	public void setPowerIdx(int idx){
		m_iPowerIdx = idx;
	}

	public int getId(){
		return m_id;
	}

	public void setId(int id){
		m_id = id;
	}

	public Type getType(){
		return m_eType;
	}

	public void setType(Type eType){
		m_eType = eType;
	}

	public String getName(){
		return m_sName;
	}

	public void setName(String s){
		m_sName = s;
	}

	public String getDesc(){
		return m_sDesc;
	}

	public void setDesc(String s){
		m_sDesc = s;
	}

	public Date getDate1(){
		return m_xDate1;
	}

	public Date getDate2(){
		return m_xDate2;
	}

	public void setDate1(Date date){
		m_xDate1 = date;
	}

	public void setDate2(Date date){
		m_xDate2 = date;
	}

	public boolean getOverrideWT(){
		return m_bOverrideWT;
	}

	public void setOverrideWT(boolean b){
		m_bOverrideWT = b;
	}

	public boolean getApplyingForGuest(){
		return m_bApplyingForGuest;
	}

	public void setApplyingForGuest(boolean b){
		m_bApplyingForGuest = b;
	}

	/**
	 * "Standard" day rules. They are applied cyclically to dates between m_xDate1 and m_xDate2.
	 */
	public Vector<DayRule> getDays(){
		// The live vector is returned, not a copy. Callers that change it change this rule
		// directly.
		return m_xDays;
	}

	/**
	 * Specific day rules. Those who are applied to specific date only.
	 */
	public Vector<DayRule> getSpecDays(){
		return m_xSpecDays;
	}

	public void dropAllDays(){
		m_xDays.clear();
		m_xSpecDays.clear();
	}

	public int getSpecPayItemA(){
		return m_iSpecPayItemA;
	}

	public void setSpecPayItemA(int id){
		m_iSpecPayItemA = id;
	}

	public int getSpecPayItemB(){
		return m_iSpecPayItemB;
	}

	public void setSpecPayItemB(int id){
		m_iSpecPayItemB = id;
	}

	public LprPolicy getLprPolicyA(){
		return m_eLprPolicyA;
	}

	public void setLprPolicyA(LprPolicy value){
		m_eLprPolicyA = value;
	}

	public LprPolicy getLprPolicyB(){
		return m_eLprPolicyB;
	}

	public void setLprPolicyB(LprPolicy value){
		m_eLprPolicyB = value;
	}

	public boolean getSpecAlkoAllowDrugA(){
		return m_isSpecAlkoAllowDrugA;
	}

	public void setSpecAlkoAllowDrugA(boolean b){
		m_isSpecAlkoAllowDrugA = b;
	}

	public boolean getSpecAlkoAllowDrugB(){
		return m_isSpecAlkoAllowDrugB;
	}

	public void setSpecAlkoAllowDrugB(boolean b){
		m_isSpecAlkoAllowDrugB = b;
	}

	public int getSpecAlkoProbA(){
		return m_iSpecAlkoProbA;
	}

	public void setSpecAlkoProbA(int i){
		m_iSpecAlkoProbA = i;
	}

	public int getSpecAlkoProbB(){
		return m_iSpecAlkoProbB;
	}

	public void setSpecAlkoProbB(int i){
		m_iSpecAlkoProbB = i;
	}

	public int getSpecAlkoMax(){
		return m_iSpecAlkoMax;
	}

	public void setSpecAlkoMax(int i){
		m_iSpecAlkoMax = i;
	}

	public int getParkingTariffId(){
		return m_iParkingTariffId;
	}

	public void setParkingTariffId(int iParkingTariffId){
		this.m_iParkingTariffId = iParkingTariffId;
	}

	public FaceIPolicy getSpecFaceIA(){
		return m_eFaceIA;
	}

	public void setSpecFaceIA(FaceIPolicy value){
		m_eFaceIA = value;
	}

	public FaceIPolicy getSpecFaceIB(){
		return m_eFaceIB;
	}

	public void setSpecFaceIB(FaceIPolicy value){
		m_eFaceIB = value;
	}

	public FaceVPolicy getSpecFaceVA(){
		return m_eFaceVA;
	}

	public void setSpecFaceVA(FaceVPolicy value){
		m_eFaceVA = value;
	}

	public FaceVPolicy getSpecFaceVB(){
		return m_eFaceVB;
	}

	public void setSpecFaceVB(FaceVPolicy value){
		m_eFaceVB = value;
	}

	public DisplayCond getCond(){
		return m_xCond;
	}

	public void setCond(DisplayCond value){
		m_xCond = value;
	}

	/**
	 * The condition edited on the rules tab, stored in COND_TYPE and CUSTOM_COND; null when the
	 * row holds none of that form.
	 */
	public CustomRuleCondition getRuleCondition(){
		return m_xRuleCondition;
	}

	public void setRuleCondition(CustomRuleCondition value){
		m_xRuleCondition = value;
	}

	protected boolean m_bStdWeekMode;
	/**
	 * Day rules used for days that matches criteria: between <date1> and <date2>
	 */
	protected Vector<DayRule> m_xDays;
	/**
	 * Specific day rules applied to specific days
	 */
	protected Vector<DayRule> m_xSpecDays;
	protected boolean m_bOverrideWT;
	protected boolean m_bApplyingForGuest;
	/**
	 * Primary key. Unique for each item
	 */
	protected int m_id;
	/**
	 * Type of the rule: NORMAL, ESCORT_GROUP, MNGSTATE or EXTERNAL.
	 */
	protected Type m_eType;
	/**
	 * Starting date of the rules
	 */
	protected Date m_xDate1;
	/**
	 * Ending date of the rules
	 */
	protected Date m_xDate2;
	/**
	 * Rules with different indexes never intersect; below 15 the date range is checked.
	 */
	protected int m_iPowerIdx;
	/**
	 * Short name of the rule set
	 */
	protected String m_sName;
	/**
	 * Description of that rule-set
	 */
	protected String m_sDesc;
	/**
	 * Work time calculation mode
	 */
	protected WorkTimeMode m_eWorkTimeCountMode;
	protected boolean m_bSpecOpReqA;
	protected boolean m_bSpecOpReqB;
	/**
	 * Read from DB only when "AccessRules_SideParam0Bool" is set in the configuration
	 */
	protected boolean m_bSideParam0;
	/**
	 * Two-pass for side A 
	 */
	protected boolean m_bSpecTwoPassA;
	/**
	 * Two-pass for side B 
	 */
	protected boolean m_bSpecTwoPassB;
	/**
	 * True - require PIN for side A
	 */
	protected boolean m_bSpecReqPinA;
	/**
	 * True - require PIN for side B
	 */
	protected boolean m_bSpecReqPinB;
	/**
	 * Use primary only/primary & register/guest reader on A.
	 * Code to be submitted to protocol depends on this field
	 */
	protected ExtReaderConf m_eSpecExtReaderA;
	/**
	 * Use primary only/primary & register/guest reader on B.
	 * Code to be submitted to protocol depends on this field
	 */
	protected ExtReaderConf m_eSpecExtReaderB;
	/**
	 * Door read action
	 */
	protected DReadAction m_eSpecDReadAction;
	/**
	 * Set to "true" if escort is required for side A
	 */
	protected boolean m_bSpecEscortA;
	/**
	 * Set to "true" if escort is required for side B
	 */
	protected boolean m_bSpecEscortB;
	/**
	 * Used to point to escort group/state rulesets
	 */
	protected int m_iSpecEscortRuleId;
	/**
	 * Escort probability
	 */
	protected int m_iSpecEscortProb;
	protected boolean m_bSpecExpTimeCollect;
	/**
	 * Primary key for side A payment item
	 */
	protected int m_iSpecPayItemA;
	/**
	 * Primary key for side B payment item
	 */
	protected int m_iSpecPayItemB;
	/**
	 * Allow drunk on side A
	 */
	protected boolean m_isSpecAlkoAllowDrugA;
	/**
	 * Allow drunk on side B
	 */
	protected boolean m_isSpecAlkoAllowDrugB;
	/**
	 * Probability of sobriety check on side A
	 */
	protected int m_iSpecAlkoProbA;
	/**
	 * Probability of sobriety check on side B
	 */
	protected int m_iSpecAlkoProbB;
	/**
	 * Alko threshold
	 */
	protected int m_iSpecAlkoMax;
	/**
	 * Face recognition policy on side A
	 */
	protected FaceIPolicy m_eFaceIA;
	/**
	 * Face recognition policy on side B
	 */
	protected FaceIPolicy m_eFaceIB;
	/**
	 * Face verification policy on side A
	 */
	protected FaceVPolicy m_eFaceVA;
	/**
	 * Face verification policy on side B
	 */
	protected FaceVPolicy m_eFaceVB;
	/**
	 * Primary key for parking tariff
	 */
	protected int m_iParkingTariffId;
	/**
	 * Display condition
	 */
	protected DisplayCond m_xCond;
	protected CustomRuleCondition m_xRuleCondition = null;
	/**
	 * LPR policy on side A
	 */
	protected LprPolicy m_eLprPolicyA;
	/**
	 * LPR policy on side B
	 */
	protected LprPolicy m_eLprPolicyB;

	/**
	 * The cache holds a reference to this item and is not rebuilt by makeCopy. Each copy gets its
	 * own cache from this initializer.
	 */
	private RuleDataItemBinCache binCache = new RuleDataItemBinCache(this);

	public RuleDataItem(ResultSet xSqlRes) throws SQLException {
		// Creates rules default = not-applied state
		m_xDays = new Vector<DayRule>();
		m_bStdWeekMode = false;
		m_xSpecDays = new Vector<DayRule>();
		updateFromDb(xSqlRes);
	}

	public RuleDataItem() {
		// Creates rules default = not-applied state
		m_xDays = new Vector<DayRule>();
		m_bStdWeekMode = false;
		m_xSpecDays = new Vector<DayRule>();
	}

	/**
	 * This is a shallow copy. The DayRule objects and the DisplayCond are shared with the source,
	 * so editing a day rule in the copy changes the original as well. On any exception
	 * this returns null, so callers must check for it.
	 */
	public RuleDataItem makeCopy(){
		final RuleDataItem xCurrentItem = new RuleDataItem();
		try {
			xCurrentItem.setId(getId());
			xCurrentItem.m_eType = m_eType;
			xCurrentItem.setName(getName());
			xCurrentItem.setDesc(getDesc());
			xCurrentItem.setDate1(getDate1());
			xCurrentItem.setDate2(getDate2());
			xCurrentItem.setPowerIdx(getPowerIdx());
			xCurrentItem.setOverrideWT(getOverrideWT());
			xCurrentItem.setApplyingForGuest(getApplyingForGuest());
			// The fresh vectors are empty already. The clear only matters if the constructor ever
			// pre-fills them.
			xCurrentItem.getDays().clear();
			xCurrentItem.getDays().addAll(getDays());
			xCurrentItem.setStdWeek(isStdWeek());
			
			xCurrentItem.getSpecDays().clear();
			xCurrentItem.getSpecDays().addAll(getSpecDays());
			xCurrentItem.setWorkTimeMode(getWorkTimeMode());
			xCurrentItem.setSpecOpReqA(getSpecOpReqA());
			xCurrentItem.setSpecOpReqB(getSpecOpReqB());
			xCurrentItem.setSideParam0(getSideParam0());
			xCurrentItem.setSpecTwoPassA(getSpecTwoPassA());
			xCurrentItem.setSpecTwoPassB(getSpecTwoPassB());
			xCurrentItem.setSpecReqPinA(getSpecReqPinA());
			xCurrentItem.setSpecReqPinB(getSpecReqPinB());
			xCurrentItem.setSpecExtReaderA(getSpecExtReaderA());
			xCurrentItem.setSpecExtReaderB(getSpecExtReaderB());
			xCurrentItem.setSpecDReadAction(getSpecDReadAction());
			xCurrentItem.setSpecEscortA(getSpecEscortA());
			xCurrentItem.setSpecEscortB(getSpecEscortB());
			xCurrentItem.setSpecEscortRuleId(getSpecEscortRuleId());
			xCurrentItem.setSpecEscortProb(getSpecEscortProb());
			xCurrentItem.setSpecPayItemA(getSpecPayItemA());
			xCurrentItem.setSpecPayItemB(getSpecPayItemB());
			xCurrentItem.setSpecAlkoAllowDrugA(getSpecAlkoAllowDrugA());
			xCurrentItem.setSpecAlkoAllowDrugB(getSpecAlkoAllowDrugB());
			xCurrentItem.setSpecAlkoProbA(getSpecAlkoProbA());
			xCurrentItem.setSpecAlkoProbB(getSpecAlkoProbB());
			xCurrentItem.setSpecAlkoMax(getSpecAlkoMax());
			xCurrentItem.setSpecExpTimeCollect(getSpecExpTimeCollect());
			xCurrentItem.setParkingTariffId(getParkingTariffId());
			xCurrentItem.setSpecFaceIA(getSpecFaceIA());
			xCurrentItem.setSpecFaceIB(getSpecFaceIB());
			xCurrentItem.setSpecFaceVA(getSpecFaceVA());
			xCurrentItem.setSpecFaceVB(getSpecFaceVB());
			xCurrentItem.setCond(getCond());
			xCurrentItem.setRuleCondition(getRuleCondition());
			xCurrentItem.setLprPolicyA(getLprPolicyA());
			xCurrentItem.setLprPolicyB(getLprPolicyB());
		} catch (final Exception ex) {
			Common.logException(ex);
			ex.printStackTrace();
			return null;
		}
		return xCurrentItem;
	}

	/**
	 * The valueOf calls throw IllegalArgumentException for an unknown name and
	 * NullPointerException for a NULL column. The item is then left partly updated, because fields
	 * are assigned as they are read.
	 */
	public void updateFromDb(ResultSet xSqlRes) throws SQLException {
		this.m_id = xSqlRes.getInt("ID");
		this.m_eType = Type.valueOf(xSqlRes.getString("RULETYPE"));
		byte[] b = xSqlRes.getBytes("NAME");
		// A NULL name or description becomes an empty string, so these two fields are never null
		// after a load.
		if (b != null)
			m_sName = LocaleHacks.hackDbString(Common.bytesToStr(b));
		else
			m_sName = "";
		b = xSqlRes.getBytes("DESCRIPTION");
		if (b != null)
			m_sDesc = LocaleHacks.hackDbString(Common.bytesToStr(b));
		else
			m_sDesc = "";
		this.m_iPowerIdx = xSqlRes.getInt("POWERIDX");
		m_xDate1 = xSqlRes.getDate("STARTDATE");
		m_xDate2 = xSqlRes.getDate("ENDDATE");
		
		this.m_bOverrideWT = xSqlRes.getBoolean("OVERRIDE_WT");
		this.m_bApplyingForGuest = xSqlRes.getBoolean("GUEST");
		
		m_bStdWeekMode = xSqlRes.getBoolean("STDWEEKMODE");
		final int iDays = xSqlRes.getInt("NRULES");
		// The vectors are cleared before refilling, so reloading the same item does not duplicate
		// day rules. Columns RULE0..RULE(n-1) must exist for the NRULES count that was read.
		m_xDays.clear();
		for (int i = 0; i < iDays; i++) {
			b = xSqlRes.getBytes("RULE" + i);
			final DayRule xDayRule = new DayRule();
			// Day rules are parsed with the type that was just read, so RULETYPE must be read
			// before this loop.
			xDayRule.parseBinData(b, m_eType);
			m_xDays.add(xDayRule);
		}

		final int iSpecDays = xSqlRes.getInt("NSPECRULES");
		m_xSpecDays.clear();
		for (int i = 0; i < iSpecDays; i++) {
			b = xSqlRes.getBytes("SPECRULE" + i);
			final DayRule xDayRule = new DayRule();
			xDayRule.parseBinData(b, m_eType);
			// Each specific rule takes its date from the matching SPECDATE column.
			// getDayRuleForDate and intersects dereference this date without a null check.
			xDayRule.setDate(xSqlRes.getDate("SPECDATE" + i));
			m_xSpecDays.add(xDayRule);
		}
		
		this.m_eWorkTimeCountMode = WorkTimeMode.valueOf(xSqlRes.getString("WTMODE"));
		this.m_bSpecOpReqA = xSqlRes.getBoolean("SPEC_OPREQA");
		this.m_bSpecOpReqB = xSqlRes.getBoolean("SPEC_OPREQB");
		// An empty config value is treated as not set
		String sideParam0Value = Configuration.get().getValue("AccessRules_SideParam0Bool");
		// An empty value is folded into null so that both mean the option is off.
		if (sideParam0Value != null && sideParam0Value.length()<1) sideParam0Value = null;
		// When the option is off, m_bSideParam0 keeps its previous value instead of being reset.
		// On a new item that value is false.
		if (sideParam0Value != null) {
			b = xSqlRes.getBytes("SIDEPARAM0");
			if (b != null)
				this.m_bSideParam0 = Common.bytesToStr(b).equals("1");
			else
				this.m_bSideParam0 = false;
		}
		this.m_eSpecExtReaderA = ExtReaderConf.valueOf(xSqlRes.getString("SPEC_EXTREADERA"));
		this.m_eSpecExtReaderB = ExtReaderConf.valueOf(xSqlRes.getString("SPEC_EXTREADERB"));
		this.m_eSpecDReadAction = DReadAction.valueOf(xSqlRes.getString("SPEC_DREAD_ACTION"));
		// Only the value 1 counts as true for these integer flags, whereas SPEC_EXPTIMECOLLECT
		// below accepts any positive value.
		this.m_bSpecTwoPassA = xSqlRes.getInt("SPEC_DPASSA")==1;
		this.m_bSpecTwoPassB = xSqlRes.getInt("SPEC_DPASSB")==1;
		this.m_bSpecReqPinA = xSqlRes.getInt("SPEC_REQPINA")==1;
		this.m_bSpecReqPinB = xSqlRes.getInt("SPEC_REQPINB")==1;
		this.m_bSpecEscortA = xSqlRes.getInt("SPEC_ESCORTA")==1;
		this.m_bSpecEscortB = xSqlRes.getInt("SPEC_ESCORTB")==1;
		this.m_iSpecEscortRuleId = xSqlRes.getInt("SPEC_ESCORT_RULEID");
		this.m_iSpecEscortProb = xSqlRes.getInt("SPEC_ESCORT_PROB");		

		this.m_iSpecPayItemA = xSqlRes.getInt("SPEC_PAYITEMA");
		this.m_iSpecPayItemB = xSqlRes.getInt("SPEC_PAYITEMB");

		this.m_isSpecAlkoAllowDrugA = xSqlRes.getBoolean("ALKO_ALLOWDRUNKA");
		this.m_isSpecAlkoAllowDrugB = xSqlRes.getBoolean("ALKO_ALLOWDRUNKB");
		this.m_iSpecAlkoProbA = xSqlRes.getInt("ALKO_PROBA");
		this.m_iSpecAlkoProbB = xSqlRes.getInt("ALKO_PROBB");
		this.m_iSpecAlkoMax = xSqlRes.getInt("ALKO_THR");
		this.m_iParkingTariffId = xSqlRes.getInt("PARKING_TARIFF_ID");
		
		this.m_bSpecExpTimeCollect = xSqlRes.getInt("SPEC_EXPTIMECOLLECT")>0;
		
		this.m_eFaceIA = FaceIPolicy.valueOf(xSqlRes.getString("FACEI_A"));
		this.m_eFaceIB = FaceIPolicy.valueOf(xSqlRes.getString("FACEI_B"));
		this.m_eFaceVA = FaceVPolicy.valueOf(xSqlRes.getString("FACEV_A"));
		this.m_eFaceVB = FaceVPolicy.valueOf(xSqlRes.getString("FACEV_B"));

		this.m_xRuleCondition = readRuleCondition(xSqlRes);
		this.m_xCond = new DisplayCond(
				xSqlRes.getString("COND_TYPE"),
				Common.bytesToStr(xSqlRes.getBytes("COND_SEARCH_FOR")),
				Common.bytesToStr(xSqlRes.getBytes("COND_SEARCH_WHERE"))
				);
		
		this.m_eLprPolicyA = LprPolicy.valueOf(xSqlRes.getString("LPRPOLICY_A"));
		this.m_eLprPolicyB = LprPolicy.valueOf(xSqlRes.getString("LPRPOLICY_B"));
	}

	/**
	 * Reads COND_TYPE and the CUSTOM_COND JSON; an older condition type or unreadable JSON gives
	 * null.
	 */
	private static CustomRuleCondition readRuleCondition(ResultSet xSqlRes) {
		try {
			CustomRuleCondition.Type type = CustomRuleCondition.Type.valueOf(xSqlRes.getString("COND_TYPE"));
			String sJson = xSqlRes.getString("CUSTOM_COND");
			return new CustomRuleCondition(type, sJson == null ? null : new ObjectMapper().readValue(sJson, CustomCondition.class));
		} catch (Exception xE) {
			return null;
		}
	}

	/**
	 * A missing row, or one whose status is not AVAILABLE, leaves every field unchanged without
	 * any error. A database error is logged and shown to the user, not thrown.
	 */
	public void updateFromDb() {
		// Open connection to the SQL-server
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// m_id is an int, so concatenating it into the query cannot inject text.
			final ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND ID=" + m_id);
			if ( xSqlRes != null && xSqlRes.next()) {
				updateFromDb(xSqlRes);
			}
		} catch (final Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
			Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			// The connection is released on every path, including the early return and the failed
			// allocation, where it is still null.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	@Override
	public String toString() {
		// This must stay in step with the 15 threshold used in getDayRuleForDate. Below it the
		// dates are shown and must be non-null.
		if (m_iPowerIdx < 15)
			return (m_xDate1.toString() + " - " + m_xDate2.toString() + " (" + m_sName + ")");
		else
			return m_sName;

	}

	/**
	 * Checks if two rules intersect for the same day. I. e. for the same device and one rule's interval [date1..date2]
	 * intersects with other one's.
	 * 
	 * @param xOtherItem - Other item to check
	 * @return true if intersection found
	 */
	public boolean intersects(RuleDataItem xOtherItem) {
		// Rules with different power indexes never conflict. The date-range test below does not
		// look at the 15 threshold, so both items need non-null dates even for high indexes.
		if (xOtherItem.getPowerIdx() != getPowerIdx())
			return false;
		final long a1 = getDate1().getTime();
		final long a2 = getDate2().getTime();
		final long b1 = xOtherItem.getDate1().getTime();
		final long b2 = xOtherItem.getDate2().getTime();

		// The intervals are closed at both ends, so rules where one ends on the same instant the
		// other starts do intersect.
		final boolean bIntervalInt = (a1 >= b1 && a1 <= b2) || (b1 >= a1 && b1 <= a2);

		if (!bIntervalInt)
			return false;

		// Now check for intersect of specdays if they are present 
		if (getDays().isEmpty() && xOtherItem.getDays().isEmpty()) {
			// The set of times makes the check linear, and duplicate dates inside one rule are
			// harmless here.
			final HashSet<Long> tmp = new HashSet<Long>();
			for (final DayRule x : getSpecDays()) {
				tmp.add(x.getDate().getTime());
			}
			for (final DayRule x : xOtherItem.getSpecDays()) {
				if (tmp.contains(x.getDate().getTime()))
					return true;
			}
			return false;
		}
		
		return true;
	}

	public WorkTimeMode getWorkTimeMode() {
		return m_eWorkTimeCountMode;
	}

	public void setWorkTimeMode(WorkTimeMode eWTMode) {
		m_eWorkTimeCountMode = eWTMode;
	}

	public boolean getSpecOpReqA() {
		return m_bSpecOpReqA;
	}

	public void setSpecOpReqA(boolean bValue) {
		m_bSpecOpReqA = bValue;
	}

	public boolean getSpecOpReqB() {
		return m_bSpecOpReqB;
	}

	public void setSpecOpReqB(boolean bValue) {
		m_bSpecOpReqB = bValue;
	}

	public boolean getSideParam0() {
		return m_bSideParam0;
	}

	public void setSideParam0(boolean bValue) {
		m_bSideParam0 = bValue;
	}

	public boolean getSpecTwoPassA(){
		return m_bSpecTwoPassA;
	}

	public void setSpecTwoPassA(boolean bValue){
		this.m_bSpecTwoPassA = bValue;
	}

	public boolean getSpecTwoPassB(){
		return m_bSpecTwoPassB;
	}

	public void setSpecTwoPassB(boolean bValue){
		this.m_bSpecTwoPassB = bValue;
	}
	
	public boolean getSpecReqPinA(){
		return this.m_bSpecReqPinA;
	}
	
	public void setSpecReqPinA(boolean bValue){
		this.m_bSpecReqPinA = bValue;
	}
	
	public boolean getSpecReqPinB(){
		return this.m_bSpecReqPinB;
	}
	
	public void setSpecReqPinB(boolean bValue){
		this.m_bSpecReqPinB = bValue;
	}

	public ExtReaderConf getSpecExtReaderA(){
		return m_eSpecExtReaderA;
	}
	
	public void setSpecExtReaderA(ExtReaderConf eValue){
		m_eSpecExtReaderA = eValue;
	}
	
	public ExtReaderConf getSpecExtReaderB(){
		return m_eSpecExtReaderB;
	}
	
	public void setSpecExtReaderB(ExtReaderConf eValue){
		m_eSpecExtReaderB = eValue;
	}

	public DReadAction getSpecDReadAction(){
		return m_eSpecDReadAction;
	}
	
	public void setSpecDReadAction(DReadAction eValue){
		m_eSpecDReadAction = eValue;
	}

	public boolean getSpecEscortA(){
		return m_bSpecEscortA;
	}

	public void setSpecEscortA(boolean bValue){
		m_bSpecEscortA = bValue;
	}

	public boolean getSpecEscortB(){
		return m_bSpecEscortB;
	}

	public void setSpecEscortB(boolean bValue){
		m_bSpecEscortB = bValue;
	}
	
	public int getSpecEscortRuleId(){
		return m_iSpecEscortRuleId;
	}
	
	public void setSpecEscortRuleId(int id){
		m_iSpecEscortRuleId = id;
	}
	
	public int getSpecEscortProb(){
		return m_iSpecEscortProb;
	}
	
	public void setSpecEscortProb(int value){
		m_iSpecEscortProb = value;
	}
	
	public void setSpecExpTimeCollect(boolean bValue){
		m_bSpecExpTimeCollect = bValue;
	}
	
	public boolean getSpecExpTimeCollect(){
		return m_bSpecExpTimeCollect;
	}

	public RuleDataItemBinCache getCache(){
		return binCache;
	}
	
	/**
	 * Returns day rule for particular date or null.
	 * This method takes into account the day range from date1 to date2 if any and specrules if any.
	 */
	public DayRule getDayRuleForDate(Date xDate){
		
		// Only NORMAL rules have day rules
		if (m_eType != Type.NORMAL) 
			return null;
		
		// Indexes of 15 and above ignore date1 and date2 entirely. The day cycle below still
		// counts from m_xDate1, so it must not be null even then.
		if (m_iPowerIdx < 15){
			// if rule is not yet valid - return null
			if (m_xDate1.after(xDate))
				return null;
			
			// if the rule has expired - return null
			if (m_xDate2.before(xDate))
				return null;
		}
		
		// Dates of specific-day rules are compared by exact millisecond value. They must be stored
		// truncated in the same way as Common.truncDate, or they never match.
		final long lExpTime = Common.truncDate(xDate).getTime();
		
		// Check for specific days at first
		for (int i=0;i<m_xSpecDays.size();i++){
			DayRule x = m_xSpecDays.get(i);
			
			if (x.getDate().getTime() == lExpTime)
				return x;
		}
		
		// Spec days rules not found.
		// Try standard ranges...
		if (m_xDays.isEmpty())
			return null;
		
		// The cyclic index is the day count from date1 reduced modulo the number of day rules.
		// Negative counts are moved into range first, because Java's % keeps the sign of the
		// dividend. With 7 rules and dayNum -10, the subtraction gives -10 - 7*(-1) = -3 and the
		// addition gives 4, so rule 4 is chosen. A count of exactly -7 becomes 7 and then 0.
		int dayNum = Common.daysBetweenDates(m_xDate1, xDate);
		if (dayNum < 0){
			dayNum -= m_xDays.size() * (dayNum/m_xDays.size());
			dayNum += m_xDays.size();
		}
		
		dayNum %= m_xDays.size();
		
		// The reduced index is always within range once the list is non-empty, so this test only
		// guards the index.
		if (dayNum>=0 && dayNum<m_xDays.size()){
			return m_xDays.get(dayNum);
		}
		// this means date is out of rules range
		return null;
	}
	
}
