package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.pay.MenuItemSelectPanel;
import com.zennenia.tc.rules.DayListEditor;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayRuleEditor;
import com.zennenia.tc.rules.RuleDataItem;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.DisplayCondPanel;
import com.zennenia.tc.tools.FormattedField;
import com.zennenia.tc.tools.ItemsSelectLine;
import com.toedter.calendar.JDateChooser;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RulesTab extends MainWindowTab
{
	
	protected static class ParkingTariff 
	{
		int id;
		String name;
		protected ParkingTariff(int id,String name) 
		{
			this.id=id;
			this.name=name;
		}
		@Override
		public String toString() 
		{
			return name;
		}
	};
		
	protected JComboBox<RuleDataItem.Type>		m_xRuleTypeCombo;
	protected JLabel							m_xRuleExternalLabel;
	protected RestrictedField					m_xNameField;
	protected RestrictedArea 					m_xDescArea;
	protected JDateChooser						m_xDate1;
	protected JDateChooser						m_xDate2;
	protected JCheckBox							m_xApplyingForGuestCheck;
	protected JCheckBox							m_xOverrideWTCheck;
	protected DayListEditor						m_xDaysEditor;
	protected DayRuleEditor						m_xDayEditor;
	protected JComboBox<RuleDataItem.WorkTimeMode>	m_xWorkTimeCombo;
	protected ItemsSelectLine					m_xZonesItemsSelectLine;
	protected JCheckBox							m_xOutOpCheck;
	protected JCheckBox							m_xInOpCheck;
	protected JCheckBox							m_xOutTwoPassCheck;
	protected JCheckBox							m_xInTwoPassCheck;
	protected JCheckBox							m_xOutReqPinCheck;
	protected JCheckBox							m_xInReqPinCheck;
	protected JComboBox<RuleDataItem.ExtReaderConf>	m_xOutExtraCombo;
	protected JComboBox<RuleDataItem.ExtReaderConf>	m_xInExtraCombo;
	protected JComboBox<RuleDataItem.DReadAction>	m_xDReadActionCombo;
	protected JCheckBox							m_xSpecExpTimeCollectCheck;
	protected JCheckBox							m_xSideParam0Check;
	protected JCheckBox							m_xOutEscortCheck;
	protected JCheckBox							m_xInEscortCheck;
	protected JTextField						m_xEscortProbField;
	protected JCheckBox							m_xSpecPayItemACheck;
	protected JCheckBox							m_xSpecPayItemBCheck;
	protected MenuItemSelectPanel				m_xSpecPayMenuItemSelectA;
	protected MenuItemSelectPanel				m_xSpecPayMenuItemSelectB;
	protected JComboBox<RuleDataItem.LprPolicy>	m_xLprPolicyACombo;
	protected JComboBox<RuleDataItem.LprPolicy>	m_xLprPolicyBCombo;
	protected JComboBox<RuleDataItem.FaceIPolicy> m_xInFaceICombo;
	protected JComboBox<RuleDataItem.FaceIPolicy> m_xOutFaceICombo;
	protected JComboBox<RuleDataItem.FaceVPolicy> m_xInFaceVCombo;
	protected JComboBox<RuleDataItem.FaceVPolicy> m_xOutFaceVCombo;
	
	protected JCheckBox							m_xAlkoPassWhenExcessCheckB;
	protected JCheckBox							m_xAlkoPassWhenExcessCheckA;
	protected FormattedField					m_xAlkoTestFieldB;
	protected FormattedField					m_xAlkoTestFieldA;
	protected FormattedField					m_xAlkoMaxConcField;
	protected JComboBox<ParkingTariff>			m_xParkingTariffCombo;
	
	protected DisplayCondPanel					m_xCondEditor;
		
	protected RuleDataItem						m_xCurrentItem=null;
	protected Set<Integer>						m_xWorkTimeZonesSet=null;
	
	/**
	 * Copies every editor control into the current rule and writes it to ACCESSRULES, its zone
	 * bindings and, when needed, a new escort group. It then tells the server the rule changed.
	 * Nothing is saved when no rule is selected or the server is not connected.
	 */
	protected void currentItemToDb() 
	{
		if (m_xCurrentItem == null) 
		{
			return;
		}
		if (!Server.get().isConnected()) 
		{
			Common.info(MainWindow.get(),Common.getStr("Common.noSphinxd"));
			return;
		}
		// Editing in the day editor is stopped first so a cell still being edited is committed
		// into the item's days before they are serialized.
		m_xDayEditor.stopEditing();
		RuleDataItem.ExtReaderConf eExtReaderA=RuleDataItem.ExtReaderConf.DEFAULT;
		// The combo index maps to the enum by position: 0 is DEFAULT, 1 is GUESTREADER, 2 is
		// REGISTRATOR and 3 is PRIMARYONLY. Reordering the combo items changes what gets saved.
		if (m_xOutExtraCombo.getSelectedIndex()==1)
			eExtReaderA=RuleDataItem.ExtReaderConf.GUESTREADER;
		if (m_xOutExtraCombo.getSelectedIndex()==2)
			eExtReaderA=RuleDataItem.ExtReaderConf.REGISTRATOR;
		if (m_xOutExtraCombo.getSelectedIndex()==3)
			eExtReaderA=RuleDataItem.ExtReaderConf.PRIMARYONLY;
		RuleDataItem.ExtReaderConf eExtReaderB=RuleDataItem.ExtReaderConf.DEFAULT;
		if (m_xInExtraCombo.getSelectedIndex()==1)
			eExtReaderB=RuleDataItem.ExtReaderConf.GUESTREADER;
		if (m_xInExtraCombo.getSelectedIndex()==2)
			eExtReaderB=RuleDataItem.ExtReaderConf.REGISTRATOR;
		if (m_xInExtraCombo.getSelectedIndex()==3)
			eExtReaderB=RuleDataItem.ExtReaderConf.PRIMARYONLY;
		RuleDataItem.DReadAction eDReadAction=RuleDataItem.DReadAction.NO_ACTION;
		// The index maps by position: 0 is NO_ACTION, 1 is NORMAL_UNLOCKED, 2 is NORMAL_LOCKED and
		// 3 is LOCKED_UNLOCKED.
		if (m_xDReadActionCombo.getSelectedIndex()==1)
			eDReadAction=RuleDataItem.DReadAction.NORMAL_UNLOCKED;
		if (m_xDReadActionCombo.getSelectedIndex()==2)
			eDReadAction=RuleDataItem.DReadAction.NORMAL_LOCKED;
		if (m_xDReadActionCombo.getSelectedIndex()==3)
			eDReadAction=RuleDataItem.DReadAction.LOCKED_UNLOCKED;
//set main items
		if (m_xRuleTypeCombo.isVisible()) 
		{
			RuleDataItem.Type eSelectedRuleType=(RuleDataItem.Type)m_xRuleTypeCombo.getSelectedItem();
			m_xCurrentItem.setType(eSelectedRuleType);
//if type is MNGSTATE - clear the rule bindings of this rule
			if (RuleDataItem.Type.MNGSTATE.equals(eSelectedRuleType)) 
			{
				try 
				{
					DbCommonRequests.deleteByIdFromDb("RULEBINDINGS","RULE_ID",m_xCurrentItem.getId());
				} 
				catch (SQLException xSQLE) 
				{
					Common.logException(xSQLE);
				}
			}
		} 
		else if (m_xRuleExternalLabel.isVisible()) 
		{
			m_xCurrentItem.setType(RuleDataItem.Type.EXTERNAL);
		}
		m_xCurrentItem.setName(m_xNameField.getText());
		m_xCurrentItem.setDesc(m_xDescArea.getText());
		m_xCurrentItem.getDate1().setTime(m_xDate1.getDate().getTime());
		m_xCurrentItem.getDate2().setTime(m_xDate2.getDate().getTime());
		m_xCurrentItem.setOverrideWT(m_xOverrideWTCheck.isSelected());
		// The guest flag is only kept for rules whose power index is below 15. For any other rule
		// it is saved as false even when the box is checked.
		m_xCurrentItem.setApplyingForGuest(m_xApplyingForGuestCheck.isSelected()&&(m_xCurrentItem.getPowerIdx()<15));
		m_xCurrentItem.setStdWeek(m_xDaysEditor.isStdWeek());
		m_xCurrentItem.setSpecExtReaderA(eExtReaderA);
		m_xCurrentItem.setSpecExtReaderB(eExtReaderB);
		m_xCurrentItem.setSpecDReadAction(eDReadAction);
		m_xCurrentItem.setWorkTimeMode((RuleDataItem.WorkTimeMode)m_xWorkTimeCombo.getSelectedItem());
//work time zones
		HashSet<Integer> zones=new HashSet<Integer>();
		for (Integer i: m_xZonesItemsSelectLine.getSelectedIDs()) 
		{
			zones.add(i);
		}
		m_xWorkTimeZonesSet=zones;
		try 
		{
			// Zone bindings are written separately from the rule row. A failure here is reported,
			// but the rule itself is still saved afterwards.
			DbCommonRequests.writeSetToDb("ZONERULEBINDINGS","RULE_ID",m_xCurrentItem.getId(),"ZONE_ID",zones);
		} 
		catch (SQLException xSQLE) 
		{
			Common.logException(xSQLE);
			Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb")+": "+xSQLE);
		}
//set special items
		m_xCurrentItem.setSpecOpReqA(m_xOutOpCheck.isSelected());
		m_xCurrentItem.setSpecOpReqB(m_xInOpCheck.isSelected());
//side param 0 - used only when set in Configuration
		String sideParam0Value=Configuration.get().getValue("AccessRules_SideParam0Bool");
		// An empty configuration value counts as unset. In that case the side parameter is neither
		// copied to the item nor written to the database.
		if ((sideParam0Value!=null)&&(sideParam0Value.length()<1)) 
		{
			sideParam0Value=null;
		}
		if (sideParam0Value!=null) 
		{
			m_xCurrentItem.setSideParam0(m_xSideParam0Check.isSelected());
		}
		m_xCurrentItem.setSpecTwoPassA(m_xOutTwoPassCheck.isSelected());
		m_xCurrentItem.setSpecTwoPassB(m_xInTwoPassCheck.isSelected());
		m_xCurrentItem.setSpecReqPinA(m_xOutReqPinCheck.isSelected());
		m_xCurrentItem.setSpecReqPinB(m_xInReqPinCheck.isSelected());
		m_xCurrentItem.setSpecEscortA(m_xOutEscortCheck.isSelected());
		m_xCurrentItem.setSpecEscortB(m_xInEscortCheck.isSelected());
		int escortProb=100;
		try 
		{
			escortProb=Integer.parseInt(m_xEscortProbField.getText());
		} 
		catch (Exception xE) 
		{
		}
		// An empty or non-numeric probability falls back to 100. Parsed values are clamped to
		// 1..100, so 0 is saved as 1 and 250 as 100.
		if (escortProb<1) 
		{
			escortProb=1;
		}
		if (escortProb>100) 
		{
			escortProb=100;
		}
		m_xCurrentItem.setSpecEscortProb(escortProb);
		m_xCurrentItem.setLprPolicyA((RuleDataItem.LprPolicy)m_xLprPolicyACombo.getSelectedItem());
		m_xCurrentItem.setLprPolicyB((RuleDataItem.LprPolicy)m_xLprPolicyBCombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceIA((RuleDataItem.FaceIPolicy)m_xOutFaceICombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceIB((RuleDataItem.FaceIPolicy)m_xInFaceICombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceVA((RuleDataItem.FaceVPolicy)m_xOutFaceVCombo.getSelectedItem());
		m_xCurrentItem.setSpecFaceVB((RuleDataItem.FaceVPolicy)m_xInFaceVCombo.getSelectedItem());
		m_xCurrentItem.setSpecAlkoAllowDrugA(m_xAlkoPassWhenExcessCheckA.isSelected());
		m_xCurrentItem.setSpecAlkoAllowDrugB(m_xAlkoPassWhenExcessCheckB.isSelected());
		int iSpecAlkoTestA=0,iSpecAlkoTestB=0,iSpecAlkoMax=0;
		try 
		{
			iSpecAlkoTestA=Integer.parseInt(m_xAlkoTestFieldA.getText());
			iSpecAlkoTestB=Integer.parseInt(m_xAlkoTestFieldB.getText());
			// The concentration is stored as an integer in hundredths, for example "0.35" becomes
			// 35. Any unparsable field leaves this and all later fields at 0, including ones that
			// parsed before the failure.
			iSpecAlkoMax=(int)Math.round(Double.parseDouble(m_xAlkoMaxConcField.getText())*100);
		} 
		catch (NumberFormatException xE) 
		{
		}
		m_xCurrentItem.setSpecAlkoProbA(iSpecAlkoTestA);
		m_xCurrentItem.setSpecAlkoProbB(iSpecAlkoTestB);
		m_xCurrentItem.setSpecAlkoMax(iSpecAlkoMax);
		// The parking tariff combo must always have a selected item. An empty selection would make
		// this line fail before anything is written to the database.
		m_xCurrentItem.setParkingTariffId(((ParkingTariff)m_xParkingTariffCombo.getSelectedItem()).id);
		m_xCurrentItem.setSpecExpTimeCollect(m_xSpecExpTimeCollectCheck.isSelected());
		m_xCurrentItem.setCond(m_xCondEditor.getValue());
//modify rule in the db
		SqlConnection xSqlConnection=null;
		int iRuleId=m_xCurrentItem.getId();
		try 
		{
			xSqlConnection=SqlPool.alloc();
			if ((m_xCurrentItem.getSpecEscortRuleId()==0)&&(m_xCurrentItem.getSpecEscortA()||m_xCurrentItem.getSpecEscortB())) 
			{
				// Escort rules are linked through a separate ESCORT_GROUP row. One is created only
				// the first time escort is turned on for this rule (escort rule id still 0). The
				// id read back from the row is stored on the item so the main UPDATE below writes
				// it again instead of writing 0.
				String sQuery="INSERT INTO ACCESSRULES (RULETYPE,POWERIDX) VALUES ('ESCORT_GROUP',0)";
				xSqlConnection.update(sQuery);
				int escortId=xSqlConnection.queryLastAutoId("ACCESSRULES");
				sQuery="UPDATE ACCESSRULES SET SPEC_ESCORT_RULEID="+escortId+" WHERE ID="+m_xCurrentItem.getId();
				xSqlConnection.update(sQuery);
				sQuery="SELECT SPEC_ESCORT_RULEID FROM ACCESSRULES WHERE ID ="+m_xCurrentItem.getId();
				ResultSet xSqlRes=xSqlConnection.query(sQuery);
				if ((xSqlRes!=null)&&xSqlRes.next()) 
				{
					m_xCurrentItem.setSpecEscortRuleId(xSqlRes.getInt("SPEC_ESCORT_RULEID"));
				}
			}
			// Name, description and the condition search strings are passed as bound byte
			// parameters. Enum names, flags and numbers are inlined. The parameters must be added
			// in the same order as their "?" placeholders appear.
			StringBuilder sb=new StringBuilder();
			sb.append("UPDATE ACCESSRULES SET RULETYPE='")
				.append(m_xCurrentItem.getType().name()).append("',NAME=?,DESCRIPTION=?");
			sb.append(",STARTDATE='").append(m_xCurrentItem.getDate1());
			sb.append("',ENDDATE='").append(m_xCurrentItem.getDate2());
			sb.append("',OVERRIDE_WT=").append(m_xCurrentItem.getOverrideWT()?"1":"0");
			sb.append(",GUEST=").append(m_xCurrentItem.getApplyingForGuest()?"1":"0");
			Vector<Object> xQueryParams=new Vector<Object>();
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getName()));
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getDesc()));
			sb.append(",STDWEEKMODE=").append(m_xCurrentItem.isStdWeek()?"1":"0");
//write current week.
			int i;
			Vector<DayRule> xDays=new Vector<DayRule>();
			xDays=m_xCurrentItem.getDays();
			// Each day is stored in its own numbered column (RULE0, RULE1, ...) and NRULES holds
			// the count. The day data is encoded according to the rule type, so the type must be
			// set on the item before this point.
			sb.append(",NRULES=").append(xDays.size());
			for (i=0;i<xDays.size();i++) 
			{
				sb.append(",RULE").append(i).append("=?");
				xQueryParams.add(DayRule.removeIncorrectBreaks(xDays.get(i).getBinData(m_xCurrentItem.getType())));
			}
//write special days
			xDays=m_xCurrentItem.getSpecDays();
			sb.append(",NSPECRULES=").append(xDays.size());
			for (i=0;i<xDays.size();i++) 
			{
				// Special days pair SPECRULEn with SPECDATEn, and NSPECRULES holds how many of
				// these pairs are valid.
				sb.append(",SPECRULE").append(i).append("=?,SPECDATE").append(i)
						.append("='").append(Common.formatDate(xDays.get(i).getDate())).append("'");
				xQueryParams.add(DayRule.removeIncorrectBreaks(xDays.get(i).getBinData(m_xCurrentItem.getType())));
			}
			sb.append(",WTMODE='").append(m_xCurrentItem.getWorkTimeMode().name()).append("'");
			sb.append(",SPEC_OPREQA=").append((m_xCurrentItem.getSpecOpReqA()?1:0));
			sb.append(",SPEC_OPREQB=").append((m_xCurrentItem.getSpecOpReqB()?1:0));
			if ((sideParam0Value!=null)&&(sideParam0Value.length()<1)) 
			{
				sideParam0Value=null;
			}
			if (sideParam0Value!=null) 
			{
				sb.append(",SIDEPARAM0=").append(m_xCurrentItem.getSideParam0()?"1":"0");
			}
			sb.append(",SPEC_EXTREADERA='").append(m_xCurrentItem.getSpecExtReaderA().name()).append("'");
			sb.append(",SPEC_EXTREADERB='").append(m_xCurrentItem.getSpecExtReaderB().name()).append("'");
			sb.append(",SPEC_DREAD_ACTION='").append(m_xCurrentItem.getSpecDReadAction().name()).append("'");
			sb.append(",SPEC_DPASSA=").append((m_xCurrentItem.getSpecTwoPassA()?"1":"0"));
			sb.append(",SPEC_DPASSB=").append((m_xCurrentItem.getSpecTwoPassB()?"1":"0"));
			sb.append(",SPEC_REQPINA=").append((m_xCurrentItem.getSpecReqPinA()?"1":"0"));
			sb.append(",SPEC_REQPINB=").append((m_xCurrentItem.getSpecReqPinB()?"1":"0"));
			sb.append(",SPEC_ESCORTA=").append((m_xCurrentItem.getSpecEscortA()?"1":"0"));
			sb.append(",SPEC_ESCORTB=").append((m_xCurrentItem.getSpecEscortB()?"1":"0"));
			sb.append(",SPEC_ESCORT_RULEID=").append(m_xCurrentItem.getSpecEscortRuleId());
			sb.append(",SPEC_ESCORT_PROB=").append(m_xCurrentItem.getSpecEscortProb());
			// Pay item columns are only written when the rule pay module is enabled. If they are
			// written and the box is unchecked, the item is stored as 0.
			if (ModuleManager.get().isRulePayEnabled()) 
			{
				if (m_xSpecPayItemACheck.isSelected()) 
				{
					sb.append(",SPEC_PAYITEMA=").append(m_xSpecPayMenuItemSelectA.getMenuItemId());
				} 
				else 
				{
					sb.append(",SPEC_PAYITEMA=").append(0);
				}
				if (m_xSpecPayItemBCheck.isSelected()) 
				{
					sb.append(",SPEC_PAYITEMB=").append(m_xSpecPayMenuItemSelectB.getMenuItemId());
				} 
				else 
				{
					sb.append(",SPEC_PAYITEMB=").append(0);
				}
			}
			sb.append(",LPRPOLICY_A='").append(m_xCurrentItem.getLprPolicyA().name()).append("'");
			sb.append(",LPRPOLICY_B='").append(m_xCurrentItem.getLprPolicyB().name()).append("'");
			sb.append(",FACEI_A='").append(m_xCurrentItem.getSpecFaceIA().name()).append("'");
			sb.append(",FACEI_B='").append(m_xCurrentItem.getSpecFaceIB().name()).append("'");
			sb.append(",FACEV_A='").append(m_xCurrentItem.getSpecFaceVA().name()).append("'");
			sb.append(",FACEV_B='").append(m_xCurrentItem.getSpecFaceVB().name()).append("'");
			sb.append(",ALKO_ALLOWDRUNKA=").append(m_xCurrentItem.getSpecAlkoAllowDrugA()?"1":"0");
			sb.append(",ALKO_ALLOWDRUNKB=").append(m_xCurrentItem.getSpecAlkoAllowDrugB()?"1":"0");
			sb.append(",ALKO_PROBA=").append(m_xCurrentItem.getSpecAlkoProbA());
			sb.append(",ALKO_PROBB=").append(m_xCurrentItem.getSpecAlkoProbB());
			sb.append(",ALKO_THR=").append(m_xCurrentItem.getSpecAlkoMax());
			sb.append(",PARKING_TARIFF_ID=").append(m_xCurrentItem.getParkingTariffId());
			sb.append(",SPEC_EXPTIMECOLLECT=").append(m_xCurrentItem.getSpecExpTimeCollect()?"1":"0");
			sb.append(",COND_TYPE=?,COND_SEARCH_FOR=?,COND_SEARCH_WHERE=?");
			xQueryParams.add(m_xCurrentItem.getCond().getDisplayCondType().name());
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getCond().getCondSearchFor()));
			xQueryParams.add(Common.strToBytes(m_xCurrentItem.getCond().getCondSearchWhere()));
			sb.append(" WHERE ID=").append(iRuleId);
			xSqlConnection.update(sb.toString(),xQueryParams.toArray());
			// Both notifications are sent only after the update succeeds. On any database error
			// the method returns early, so neither the server message nor the user log entry is
			// produced.
			MainWindow.get().notifyDbModified();
			MainWindow.get().notifyNeedWriteDb();
		} 
		catch (Exception xE) 
		{
			Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb")+": "+xE);
			return;
		} 
		finally 
		{
			// The pooled connection is released on every path, including the early return on
			// error.
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
//notify the server about the changed rule
		try 
		{
			Message xMessage=new Message();
			// The asynchronous message carries a count of 1 followed by the rule id. A send
			// failure is ignored because the database already holds the change.
			xMessage.putAsyncHeader(65);
			xMessage.putInt(1);
			xMessage.putInt(iRuleId);
			Server.get().sendAsync(xMessage);
		} 
		catch (Exception xE) 
		{
		}
		if (m_xCurrentItem!=null) 
		{
			UserLog.log(Common.getStr("UserLog.rules.cha",m_xCurrentItem.getName()));
		}
	}

	protected void enableCurrentItemEdition() 
	{
		enableCurrentItemEditionImpl(false);
	}
}
