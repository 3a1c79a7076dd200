/*
 * Drives random changes to an access-control database: employees in PERSONAL and access rules in
 * ACCESSRULES are created, changed or deleted, together with their links to rules (RULEBINDINGS)
 * and devices (DEVBINDINGS, DEVRULEBINDINGS). A SimAct holds one action type and a probability,
 * and execute rolls the dice and, on a hit, runs one of six private operations. Each operation
 * borrows connections from SqlPool and gives them back in finally blocks. Simulator-made employees
 * and rules are found again by a full-text match on the name prefix that creation gives them. Rule
 * day plans are 1440-byte arrays, one byte per minute, filled with bit flags by prepareDayInRule
 * and fillFlag.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Only the action type and probability carry over between calls. Every method makes its own Random
 * and takes its own pool connections, so instances share no mutable state with each other.
 */
public class SimAct {

	/**
	 * Chooses which of the six operations execute runs. Any other ActionType value matches no
	 * branch, yet execute still returns true on a hit.
	 */
	private UsrActSim.ActionType actType;
	/**
	 * Fraction of execute calls that run the action, compared against a draw from 0 to 99. With
	 * 0.3 the bound is 29, so 30 of the 100 draws hit. At 0 the bound is -1 and nothing ever runs.
	 * At 1 or more every draw hits.
	 */
	private double probability;
	/**
	 * Single-bit masks OR-ed into the per-minute bytes of a day plan. Because they use distinct
	 * bits, one minute can carry several of them at once.
	 */
	private byte IN_FLAG = (byte)0x01,
             	 OUT_FLAG = (byte)0x02,
             	 WRK_FLAG = (byte)0x04,
             	 BREAK_FLAG = (byte)0x08;
	/**
	 * Looked up once per instance. modifyEmp and deleteEmp use it to clear an employee's device
	 * bindings on the connection they already hold.
	 */
	private final DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
	
	/**
	 * The probability is not range-checked here; execute's comparison decides what out-of-range
	 * values do.
	 */
	public SimAct(UsrActSim.ActionType xActType, double dProbability)	{
		actType = xActType;
		probability = dProbability;
	}
	
	/**
	 * Returns whether the draw hit, not whether the database work succeeded. Each operation
	 * catches and prints its own exceptions, so a failed insert still reports true.
	 */
	public boolean execute()	{
		Random xRandom = new Random();
		int iRandomNum;
		iRandomNum = xRandom.nextInt(100);	
		// The test reads draw <= probability*100-1. With probability 0.255 the bound is 24.5, so
		// draws 0 through 24 hit, which is 25 percent. Fractions finer than one percent are
		// effectively rounded down.
		if(iRandomNum>=0 
				&& iRandomNum<=probability*100-1)	{
			if(actType == UsrActSim.ActionType.EMP_CREATE)	{
				createEmp();
			}	else if(actType == UsrActSim.ActionType.EMP_MODIFY)	{
				modifyEmp();
			}	else if(actType == UsrActSim.ActionType.EMP_DELETE)	{
				deleteEmp();
			}
			// This chain is separate from the employee chain, but actType holds one value, so at
			// most one of the six operations runs per call.
			if(actType == UsrActSim.ActionType.RULE_CREATE)	{
				createRule();
			}	else if(actType == UsrActSim.ActionType.RULE_MODIFY)	{
				modifyRule();
			}	else if(actType == UsrActSim.ActionType.RULE_DELETE)	{
				deleteRule();
			}
			return true;
		}	else	{
			return false;
		}
	}
		
	/**
	 * Adds one employee named "Simulator N" under a random department or parent 0. It gets a
	 * random key, maybe an expiry date, a random set of rules, and about three quarters of all
	 * devices.
	 */
	private void createEmp()	{
		System.out.println("createEmp()");

		SqlConnection xSqlConnection = null;
		SqlConnection xSqlConnectionDevs = null;
		try {
			Random xRandom = new Random();
			String sQuery = "SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP'";
			Vector<Integer> xDepsID = new Vector<Integer>();
			// Seeding the list with 0 keeps it non-empty, so nextInt below never receives a zero
			// bound. With three available departments the parent is 0 one time in four.
			xDepsID.add(0);
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while(xSqlRes.next())	{
				xDepsID.add(xSqlRes.getInt("ID"));
			}
			int iDepId = xDepsID.get(xRandom.nextInt(xDepsID.size()));
			// The "Simulator " prefix is what the later full-text queries match to find these rows
			// again.
			String sName = "Simulator " + String.format("%d", xRandom.nextInt(100000));
			String sDatetime = Common.formatDatetime(new Date());
			
			// Half of the new employees get no EXPTIME. The rest get an expiry of 0 to 7 whole
			// days from now, either forward or back. 7*24*60*60*1000 = 604,800,000 still fits in
			// an int.
			if(xRandom.nextInt(2)==0)	{
				sQuery = "INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,TABID,STATUS,CREATEDTIME,CODEKEYTIME,BADGE,CODEKEY) VALUES ("+iDepId+",'EMP',?,?,'AVAILABLE','"+sDatetime+"','"+sDatetime+"',1,?)";				
			}	else	{
				GregorianCalendar xCal = Common.createCalendar();
				if(xRandom.nextInt(2)==0)	{
					xCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(8)*24*60*60*1000); 
				}	else	{
					xCal.setTimeInMillis(new Date().getTime()-xRandom.nextInt(8)*24*60*60*1000); 	
				}
				String sExpDatetime = Common.formatDatetime(xCal.getTime()); 
				sQuery = "INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,TABID,STATUS,CREATEDTIME,CODEKEYTIME,BADGE,CODEKEY,EXPTIME) VALUES ("+iDepId+",'EMP',?,?,'AVAILABLE','"+sDatetime+"','"+sDatetime+"',1,?,'"+sExpDatetime+"')";				
			}
			// The three placeholders take, in order, the name, a fixed tab id text, and a key. The
			// key is null about 2 percent of the time.
			xSqlConnection.update(sQuery,sName,"Simulator tab id",generateRandomKey(2));
			
			
			// The new employee's ID is read right after the insert. Both the rule bindings and the
			// device bindings below are keyed on it.
			int iEmpId = xSqlConnection.queryLastAutoId("PERSONAL");			
			// Rule selection and its inserts use their own pool connection, not xSqlConnection.
			setRandomRulesForEmpId(iEmpId);
			
			// Devices are read on a second connection while the inserts go through the first, so
			// the device cursor stays apart from the update statements.
			xSqlConnectionDevs = SqlPool.alloc();
			xSqlRes = xSqlConnectionDevs.query("SELECT ID FROM DEVICES");
			int iRnd;
			while(xSqlRes.next())	{
				iRnd = xRandom.nextInt(100);
				// Draws 0 through 74 cover 75 of 100 values, so each device is bound with a chance
				// of three in four.
				if(iRnd>=0&&iRnd<=74)	{
					sQuery = "INSERT INTO DEVBINDINGS (EMP_ID,DEV_ID) VALUES ("+iEmpId+","+xSqlRes.getInt("ID")+")";
					xSqlConnection.update(sQuery);
				}
			}			
			xSqlRes.close();			
		}	catch (Exception xE)	{
			xE.printStackTrace();
		}	finally	{
			// Both connections are handed back on every path. That includes the device connection,
			// which is still null when an exception came before its allocation.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
			SqlPool.release(xSqlConnectionDevs);
			xSqlConnectionDevs = null;
		}
	}

	/**
	 * Picks one simulator employee at random. It may then change the key and expiry, redraw the
	 * employee's rules (80 percent), and redraw the device bindings (10 percent).
	 */
	private void modifyEmp()	{
		System.out.println("modifyEmp()");

		SqlConnection xSqlConnection = null;
		SqlConnection xSqlConnectionDevs = null;
		try {
			Random xRandom = new Random();
			String sQuery = "SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND MATCH(NAME) AGAINST ('Simulator *' IN BOOLEAN MODE)";
			Vector<Integer> xEmpsID = new Vector<Integer>();
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while(xSqlRes.next())	{
				xEmpsID.add(xSqlRes.getInt("ID"));
			}	
			// The variable is nulled after the early release so the finally block does not hand
			// the same connection back a second time.
			if(xEmpsID.size()==0)	{
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
				return;
			}
			int iEmpId = xEmpsID.get(xRandom.nextInt(xEmpsID.size()));
			
			// The first clause added opens with " SET" and later clauses with a comma. The flag
			// records which form comes next, and whether any UPDATE is needed at all.
			boolean isSomethingSet = false;
			Vector<Object> xQueryParams = new Vector<Object>();
			sQuery = "UPDATE PERSONAL";
			if(xRandom.nextInt(20)==0)	{
				if(isSomethingSet==false)	{
					sQuery+=" SET CODEKEY=?";
					xQueryParams.add(generateRandomKey(2));
					isSomethingSet = true;
				}	else	{
					sQuery+=", CODEKEY=?";
					xQueryParams.add(generateRandomKey(2));
				}
			}
			// The expiry changes one time in 20, and then half the time it moves to 0 to 7 days
			// ahead and half the time it is cleared to NULL. When neither draw picks a clause,
			// about 361 times in 400, no UPDATE is sent.
			if(xRandom.nextInt(20)==0)	{
				if(xRandom.nextInt(2)==0)	{
					GregorianCalendar xCal = Common.createCalendar();
					xCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(8)*24*60*60*1000); 
					String sExpDatetime = Common.formatDatetime(xCal.getTime());
					if(isSomethingSet==false)	{
						sQuery+=" SET EXPTIME='"+sExpDatetime+"'";
						isSomethingSet = true;
					}	else	{
						sQuery+=", EXPTIME='"+sExpDatetime+"'";
					}
				}	else	{
					if(isSomethingSet==false)	{
						sQuery+=" SET EXPTIME=NULL";
						isSomethingSet = true;
					}	else	{
						sQuery+=", EXPTIME=NULL";
					}
				}
			}					
			if(isSomethingSet==true)	{
				sQuery+= " WHERE ID="+iEmpId;
				// Only the key, if chosen, travels as a parameter. The expiry value is written
				// into the text directly.
				xSqlConnection.update(sQuery,xQueryParams.toArray());
			}

			// The old rule bindings are removed before new ones are drawn, so the employee ends up
			// with only the fresh set rather than both.
			int iRnd = xRandom.nextInt(100);
			if(iRnd>=0&&iRnd<=79)	{				
				String sRulesQuery = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+iEmpId;
				xSqlConnection.update(sRulesQuery);
				setRandomRulesForEmpId(iEmpId);
			}

			// One time in ten, the device bindings are wiped through the repository on the same
			// connection and then redrawn with the same three-in-four chance per device as in
			// createEmp.
			if(xRandom.nextInt(10)==0)	{
				devbindingsRepo.deleteAllDevbindingsForEmployee(xSqlConnection, iEmpId);
				xSqlConnectionDevs = SqlPool.alloc();
				xSqlRes = xSqlConnectionDevs.query("SELECT ID FROM DEVICES");
				while(xSqlRes.next())	{
					iRnd = xRandom.nextInt(100);
					if(iRnd>=0&&iRnd<=74)	{
						sQuery = "INSERT INTO DEVBINDINGS (EMP_ID,DEV_ID) VALUES ("+iEmpId+","+xSqlRes.getInt("ID")+")";
						xSqlConnection.update(sQuery);
					}
				}			
			}
			xSqlRes.close();			
		}	catch (Exception xE)	{
			xE.printStackTrace();
		}	finally	{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
			SqlPool.release(xSqlConnectionDevs);
			xSqlConnectionDevs = null;
		}
	}

	/**
	 * Removes a random simulator employee. Rule bindings and device bindings go first and the
	 * PERSONAL row last, so no binding row is left naming the removed ID.
	 */
	private void deleteEmp()	{
		System.out.println("deleteEmp()");

		SqlConnection xSqlConnection = null;
		try {
			Vector<Integer> xSimEmpsID = new Vector<Integer>();
			xSqlConnection = SqlPool.alloc();
			String sQuery = "SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND MATCH(NAME) AGAINST ('Simulator *' IN BOOLEAN MODE)";			
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while(xSqlRes.next())	{
				xSimEmpsID.add(xSqlRes.getInt("ID"));
			} 
			Random xRandom = new Random();
			// With no simulator employees nothing is deleted and the method only releases its
			// connection.
			if(xSimEmpsID.size()>0)	{
				int iEmpId = xSimEmpsID.get(xRandom.nextInt(xSimEmpsID.size()));
				sQuery = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+iEmpId;
				xSqlConnection.update(sQuery);
				devbindingsRepo.deleteAllDevbindingsForEmployee(xSqlConnection, iEmpId);
				sQuery = "DELETE FROM PERSONAL WHERE ID="+iEmpId;
				xSqlConnection.update(sQuery);
			}			
		}	catch (Exception xE)	{
			xE.printStackTrace();
		}	finally	{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
		
	// Returns null with a chance of about iProbability percent.
	private byte[] generateRandomKey(int iProbability)	{
		// The bound is 100 divided by iProbability in integer arithmetic, and a draw of 0 returns
		// null. For 2 that is nextInt(50), exactly one in 50. For 3 it is nextInt(33), about 3.03
		// percent. A value of 0 makes the division throw, and values above 100 give a zero bound,
		// which nextInt rejects.
		Random xRandom = new Random();
		if(xRandom.nextInt(100/iProbability)==0)	{
			return null;
		}	else	{
			// The three key bytes come from f1 (0 to 255) and from the high and low bytes of f2.
			// Because f2 runs from 1 to 65535, k2 and k3 are never both zero.
			int f1 = xRandom.nextInt(256);
			int f2 = xRandom.nextInt(65535)+1;
			int k1 = f1;
			int k2 = f2 >> 8;
			int k3 = f2 & 0xFF;
			// The string is 16 hex digits: the fixed "18", six digits for k1, k2 and k3, and eight
			// zeros. With f1=10 and f2=4660 (0x1234) it is "180A123400000000", which
			// Common.strToKey then converts.
			String sResult = "18";
			// %H formats an Integer's hash code, which is its value, in upper-case hex. Values up
			// to 15 get a leading 0 so each byte takes exactly two digits.
			sResult += (k1 > 15 ? String.format("%H", k1) : (String.format("0%H", k1)));
			sResult += (k2 > 15 ? String.format("%H", k2) : (String.format("0%H", k2)));
			sResult += (k3 > 15 ? String.format("%H", k3) : (String.format("0%H", k3)));
			sResult += "00000000";
			return Common.strToKey(sResult);
		}
	}
	
	/**
	 * Binds exactly one POWERIDX 15 rule plus zero to 19 distinct other rules. Rules with POWERIDX
	 * 0, the value createRule gives escort groups, are never picked.
	 */
	private void setRandomRulesForEmpId(int iEmpId)	{
		List<AccessRule> xAllRules = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAllAccessRules();
		Vector<AccessRule> xAllBasicRules = new Vector<AccessRule>();
		Vector<AccessRule> xAllNonBasicRules = new Vector<AccessRule>();
		for(int i=0;i<xAllRules.size();i++)	{			
			if(xAllRules.get(i).getPowerIdx()==15)	{
				xAllBasicRules.add(xAllRules.get(i));
			}	else if(xAllRules.get(i).getPowerIdx()!=0)	{
				xAllNonBasicRules.add(xAllRules.get(i));
			}			
		}
		// Without any POWERIDX 15 rule the employee gets no rules at all.
		if(xAllBasicRules.size()==0)	{
			return;
		}
		
		Random xRandom = new Random();
		int iNumberOfRules = 0;
		int iRandomNumber = xRandom.nextInt(100);
		// Draws 0 through 21 fix the count at one rule, 22 percent of the time.
		if(iRandomNumber>=0&&iRandomNumber<=21)	{
			iNumberOfRules = 1;
		}	
		if(iNumberOfRules==0)	{
			int iMaxRulesCount = 1;
			// The cap is 1 + min(non-basic count, 19). It never asks for more non-basic picks than
			// exist, so the picking loop below never draws from an empty vector.
			iMaxRulesCount+=(xAllNonBasicRules.size()<19 ? xAllNonBasicRules.size() : 19);
			for(int iRulesNum=2;iRulesNum<=iMaxRulesCount;iRulesNum++)	{
				// Each count from 2 upward is tried in turn with bound round(100/(20*0.8^(n-1))),
				// and the first success wins. For n=2 that is 100/16=6.25, rounded to 6 (one in
				// 6). n=3 gives 7.8125, rounded to 8. n=4 gives about 9.77, rounded to 10. Larger
				// counts grow steadily rarer.
				if(xRandom.nextInt((int)Math.round(100/(20*Math.pow(0.8, iRulesNum-1))))==0)	{
					iNumberOfRules = iRulesNum;
					break;
				}
			}
		}
		// If every try failed, the count falls back to one, the basic rule only.
		if(iNumberOfRules==0)	{
			iNumberOfRules = 1;
		}
		Vector<AccessRule> xRulesForEmp = new Vector<AccessRule>();
		// Slot 0 always holds the basic rule, so the i-th non-basic pick sits at index i+1.
		// Removing it from the candidates keeps it from being drawn again.
		xRulesForEmp.add(xAllBasicRules.get(xRandom.nextInt(xAllBasicRules.size())));
		for(int i=0;i<iNumberOfRules-1;i++)	{
			xRulesForEmp.add(xAllNonBasicRules.get(xRandom.nextInt(xAllNonBasicRules.size())));
			xAllNonBasicRules.remove(xRulesForEmp.get(i+1));
		}
				
		// Only SQLException is caught here, and it is both printed and logged.
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			for(int i=0;i<xRulesForEmp.size();i++)	{
				String sRulesQuery = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ("+iEmpId+","+xRulesForEmp.get(i).getId()+")";
				xSqlConnection.update(sRulesQuery);
			}
		}	catch (SQLException xE)	{
			xE.printStackTrace();
			Common.logException(xE);
		}	finally	{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	/**
	 * Replaces every employee binding of the rule with one to 20 distinct simulator employees,
	 * using the same count odds as setRandomRulesForEmpId. Exceptions from the insert phase are
	 * not caught here and go up to the caller.
	 */
	private void setRandomEmpsForRuleId(int iRuleId) throws Exception	{
		SqlConnection xSqlConnection = null;
		Vector<Integer> xAllEmpsID = new Vector<Integer>();
		try {
			xSqlConnection = SqlPool.alloc();
			// The old bindings are deleted first. If no simulator employee exists, the method
			// returns after this and the rule is left with no bindings.
			String sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID="+iRuleId;
			xSqlConnection.update(sQuery);
			sQuery = "SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND MATCH(NAME) AGAINST ('Simulator *' IN BOOLEAN MODE)";
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			
			while(xSqlRes.next())	{
				xAllEmpsID.add(xSqlRes.getInt("ID"));
			}	
			if(xAllEmpsID.size()==0)	{
				return;
			}						
		}	catch (SQLException xE)	{
			xE.printStackTrace();
			Common.logException(xE);
			return;
		}	finally	{
			// The finally block also runs on both early returns, so the first connection is always
			// handed back before the picking starts.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		Random xRandom = new Random();
		int iNumberOfEmps = 0;
		int iRandomNumber = xRandom.nextInt(100);
		if(iRandomNumber>=0&&iRandomNumber<=21)	{
			iNumberOfEmps = 1;
		}	
		if(iNumberOfEmps==0)	{
			// The cap is min(employee count, 20), so every pick below has a candidate left.
			int iMaxEmpsCount = (xAllEmpsID.size()<20 ? xAllEmpsID.size() : 20);
			for(int iEmpsNum=2;iEmpsNum<=iMaxEmpsCount;iEmpsNum++)	{
				if(xRandom.nextInt((int)Math.round(100/(20*Math.pow(0.8, iEmpsNum-1))))==0)	{
					iNumberOfEmps = iEmpsNum;
					break;
				}
			}
		}
		if(iNumberOfEmps==0)	{
			iNumberOfEmps = 1;
		}
		
		Vector<Integer> xEmpsForRule = new Vector<Integer>();
		// xEmpsForRule.get(i) is an Integer, so Vector.remove(Object) is chosen. It removes the
		// picked ID by value, not by index, and that keeps the picks distinct.
		for(int i=0;i<iNumberOfEmps;i++)	{
			xEmpsForRule.add(xAllEmpsID.get(xRandom.nextInt(xAllEmpsID.size())));
			xAllEmpsID.remove(xEmpsForRule.get(i));
		}
		// A fresh connection is needed because the first one was released in the finally block
		// above.
		xSqlConnection = SqlPool.alloc();
		for(int i=0;i<xEmpsForRule.size();i++)	{
			String sRulesQuery = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ("+xEmpsForRule.get(i)+","+iRuleId+")";
			xSqlConnection.update(sRulesQuery);
		}
		SqlPool.release(xSqlConnection);
		xSqlConnection = null;
	}
	
	/**
	 * Inserts a rule named "Simulator rule N" with a random power index and date range. It then
	 * binds devices to non-basic rules, sometimes adds an escort group, writes random flags and
	 * day plans, and finally binds random employees.
	 */
	private void createRule()	{
		System.out.println("createRule()");

		Random xRandom = new Random();
		String sQuery = "INSERT INTO ACCESSRULES (NAME,POWERIDX,STARTDATE,ENDDATE) VALUES (";
		String sName = "Simulator rule " + String.format("%d", xRandom.nextInt(100000));
		sQuery+="'"+sName+"',";
		int iRandomNum = xRandom.nextInt(100);
		int iPowerIdx = 15;
		// Power index 15, 14, 13 or 12 with chances of 40, 30, 20 and 10 percent, split by ranges
		// of the draw.
		if(iRandomNum>=0
				&&iRandomNum<=39)	{
			iPowerIdx = 15;
		}	else if(iRandomNum>=40
				&&iRandomNum<=69)	{
			iPowerIdx = 14;
		}	else if(iRandomNum>=70
				&&iRandomNum<=89)	{
			iPowerIdx = 13;
		}	else if(iRandomNum>=90
				&&iRandomNum<=99)	{
			iPowerIdx = 12;
		}
		sQuery+=iPowerIdx+",";
		
		GregorianCalendar xBeginCal = Common.createCalendar();
		GregorianCalendar xEndCal = Common.createCalendar();
		// Each end of the range gets a random whole-day offset from the current time. The loop
		// repeats only while both ends land on the same instant, so the range always has a
		// positive length.
		do {
			if(xRandom.nextInt(2)==0)	{
				xBeginCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(31)*24*60*60*1000); 
			}	else	{
				xBeginCal.setTimeInMillis(new Date().getTime()-xRandom.nextInt(31)*24*60*60*1000); 				
			}
			if(xRandom.nextInt(2)==0)	{
				xEndCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(31)*24*60*60*1000); 
			}	else	{
				xEndCal.setTimeInMillis(new Date().getTime()-xRandom.nextInt(31)*24*60*60*1000); 
			}
		}	while(xBeginCal.getTime().equals(xEndCal.getTime()));
		// The earlier instant becomes STARTDATE and the later one ENDDATE, whichever calendar
		// produced them.
		Date xBeginDate = xBeginCal.getTime().before(xEndCal.getTime()) ? xBeginCal.getTime() : xEndCal.getTime();
		Date xEndDate = xBeginCal.getTime().before(xEndCal.getTime()) ? xEndCal.getTime() : xBeginCal.getTime();		
		sQuery+="'"+Common.formatDatetime(xBeginDate)+"',";
		sQuery+="'"+Common.formatDatetime(xEndDate)+"')";
						
		SqlConnection xSqlConnection = null;
		// The value stays -1 when the insert or the ID lookup failed, and the check below then
		// ends the method before anything refers to the rule.
		int iRuleId = -1;
		try {
			xSqlConnection = SqlPool.alloc();
			xSqlConnection.update(sQuery);
			iRuleId = xSqlConnection.queryLastAutoId("ACCESSRULES");
		}	catch (Exception xE)	{
			xE.printStackTrace();
			Common.logException(xE);
		}	finally	{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		if(iRuleId==-1)	{
			return;
		}
		
		// Only non-basic rules get device bindings. Each device is chosen with a chance of one in
		// two.
		if(iPowerIdx!=15)	{
			SqlConnection xSqlConnectionDevs = null;
			try {
				xSqlConnection = SqlPool.alloc();
				xSqlConnectionDevs = SqlPool.alloc();
				boolean isAnyApBindedToRule = false;
				ResultSet xSqlRes = xSqlConnectionDevs.query("SELECT ID FROM DEVICES");
				while(xSqlRes.next())	{
					if(xRandom.nextInt(2)==0)	{
						sQuery = "INSERT INTO DEVRULEBINDINGS (DEV_ID,RULE_ID) VALUES ("+xSqlRes.getInt("ID")+","+iRuleId+")";
						xSqlConnection.update(sQuery);
						isAnyApBindedToRule = true;
					}
				}
				// When no device was chosen, first() rewinds to the first device row and binds it,
				// so a non-basic rule gets at least one device whenever the table has any. On an
				// empty table first() is false and nothing is inserted.
				if(isAnyApBindedToRule==false && xSqlRes.first())	{
					sQuery = "INSERT INTO DEVRULEBINDINGS (DEV_ID,RULE_ID) VALUES ("+xSqlRes.getInt("ID")+","+iRuleId+")";
					xSqlConnection.update(sQuery);
				}
				xSqlRes.close();						
			}	catch (Exception xE)	{
				xE.printStackTrace();
				Common.logException(xE);
				// A failure while binding devices ends createRule here, skipping the escort, flag,
				// plan and employee steps.
				return;
			}	finally	{
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
				SqlPool.release(xSqlConnectionDevs);
				xSqlConnectionDevs = null;
			}
		}
		
		// One time in 50 the rule gets escort flag A, B or both (one in three each). A companion
		// ESCORT_GROUP rule with POWERIDX 0 is linked through SPEC_ESCORT_RULEID, and one to 20
		// distinct available employees are bound to that group.
		if(xRandom.nextInt(50)==0)	{
			try	{
				xSqlConnection = SqlPool.alloc();
				int iEscortMode = xRandom.nextInt(3);
				if(iEscortMode==0)	{
					sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORTA=1 WHERE ID="+iRuleId;
				}	else if(iEscortMode==1)	{
					sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORTB=1 WHERE ID="+iRuleId;
				}	else	{
					sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORTA=1,SPEC_ESCORTB=1 WHERE ID="+iRuleId;
				}
				xSqlConnection.update(sQuery);
				
				sQuery = "INSERT INTO ACCESSRULES (NAME,POWERIDX,RULETYPE) VALUES ('Simulator rule escort',0,'ESCORT_GROUP')";
				xSqlConnection.update(sQuery);
				int iEscortRuleId = xSqlConnection.queryLastAutoId("ACCESSRULES");
				sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORT_RULEID="+iEscortRuleId+" WHERE ID="+iRuleId;
				xSqlConnection.update(sQuery);
				
				Vector<Integer> xEmps = new Vector<Integer>();
				ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
				while(xSqlRes.next())	{
					xEmps.add(xSqlRes.getInt("ID"));
				}	
				int iNumberOfEmpsToEscort = xRandom.nextInt(20)+1;
				// The count is capped at the number of available employees, so an empty list means
				// no insert at all.
				iNumberOfEmpsToEscort = (xEmps.size()<iNumberOfEmpsToEscort ? xEmps.size() : iNumberOfEmpsToEscort);
				for(int i=0;i<iNumberOfEmpsToEscort;i++)	{
					// Declaring iEmpId as Integer makes remove take the by-value overload, so the
					// picked employee leaves the list and is not bound twice.
					Integer iEmpId = xEmps.get(xRandom.nextInt(xEmps.size()));
					xEmps.remove(iEmpId);
					sQuery = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ("+iEmpId+","+iEscortRuleId+")";
					xSqlConnection.update(sQuery);
				}
			}	catch (Exception xE)	{
				xE.printStackTrace();
			}
		}
		
		try	{
			// The escort block does not release its connection, so it may still be held here and
			// is reused. Otherwise the earlier finally blocks left the variable null and a new one
			// is taken.
			if(xSqlConnection==null)	{
				xSqlConnection = SqlPool.alloc();
			}
			// For each A/B pair the choice is A only, B only or both, one in three each. The
			// statement gets its WHERE only at the end, after every clause has been appended.
			int iCheckMode = xRandom.nextInt(3);
			if(iCheckMode==0)	{
				sQuery = "UPDATE ACCESSRULES SET SPEC_OPREQA=1";
			}	else if(iCheckMode==1)	{
				sQuery = "UPDATE ACCESSRULES SET SPEC_OPREQB=1";
			}	else	{
				sQuery = "UPDATE ACCESSRULES SET SPEC_OPREQA=1,SPEC_OPREQB=1";
			}
			iCheckMode = xRandom.nextInt(3);
			if(iCheckMode==0)	{
				sQuery+= ",SPEC_EXTREADERA=1";
			}	else if(iCheckMode==1)	{
				sQuery+= ",SPEC_EXTREADERB=1";
			}	else	{
				sQuery+= ",SPEC_EXTREADERA=1,SPEC_EXTREADERB=1";
			}
			iCheckMode = xRandom.nextInt(3);
			if(iCheckMode==0)	{
				sQuery+= ",SPEC_DPASSA=1";
			}	else if(iCheckMode==1)	{
				sQuery+= ",SPEC_DPASSB=1";
			}	else	{
				sQuery+= ",SPEC_DPASSA=1,SPEC_DPASSB=1";
			}
			iCheckMode = xRandom.nextInt(3);
			if(iCheckMode==0)	{
				sQuery+= ",SPEC_REQPINA=1";
			}	else if(iCheckMode==1)	{
				sQuery+= ",SPEC_REQPINB=1";
			}	else	{
				sQuery+= ",SPEC_REQPINA=1,SPEC_REQPINB=1";
			}
			// Then, for side A and again for side B, one of four quoted values is chosen, each
			// equally likely.
			iCheckMode = xRandom.nextInt(4);
			sQuery+= ",SPEC_EXTREADERA=";
			switch (iCheckMode)	{
				case 0:
					sQuery+= "'DEFAULT'";
					break;
				case 1:
					sQuery+= "'GUESTREADER'";
					break;
				case 2:
					sQuery+= "'REGISTRATOR'";
					break;
				case 3:
					sQuery+= "'PRIMARYONLY'";
					break;
			}
			iCheckMode = xRandom.nextInt(4);
			sQuery+= ",SPEC_EXTREADERB=";
			switch (iCheckMode)	{
				case 0:
					sQuery+= "'DEFAULT'";
					break;
				case 1:
					sQuery+= "'GUESTREADER'";
					break;
				case 2:
					sQuery+= "'REGISTRATOR'";
					break;
				case 3:
					sQuery+= "'PRIMARYONLY'";
					break;
			}
			// Half the time the plan count is 7 and STDWEEKMODE=1 is set. Otherwise the count is 0
			// to 32. NRULES stores the count, and RULE0 up to RULE(count-1) each receive a
			// byte-array parameter.
			boolean isOverridedWT = false;
			int iDaysNumber;
			if(xRandom.nextInt(2)==0)	{
				sQuery+= ",STDWEEKMODE=1";
				iDaysNumber = 7;
			}	else	{
				iDaysNumber = xRandom.nextInt(33);
			}
			sQuery+= ",NRULES="+iDaysNumber;
			
			Vector<Object> xQueryParams = new Vector<Object>();
			for(int i=0;i<iDaysNumber;i++)	{
				// One byte per minute of the day: 24*60 = 1440.
				byte[] bData = new byte[1440];
				Arrays.fill(bData, (byte) 0x00);
				if(prepareDayInRule(bData)==true)	{
					if(isOverridedWT==false)	{
						sQuery+= ",OVERRIDE_WT=1";
						isOverridedWT = true;
					}
				}
				sQuery+= ",RULE"+i+"=?";
				xQueryParams.add(bData);
			}
			
			// Special plans are counted separately, 0 to 32 of them. Each also gets a SPECDATE,
			// formatted as a date only, at a random day offset from now.
			iDaysNumber = xRandom.nextInt(33);
			sQuery+= ",NSPECRULES="+iDaysNumber;
			for(int i=0;i<iDaysNumber;i++)	{
				byte[] bData = new byte[1440];
				Arrays.fill(bData, (byte) 0x00);
				if(prepareDayInRule(bData)==true)	{
					if(isOverridedWT==false)	{
						sQuery+= ",OVERRIDE_WT=1";
						isOverridedWT = true;
					}
				}
				sQuery+= ",SPECRULE"+i+"=?";
				xQueryParams.add(bData);
				
				GregorianCalendar xCal = Common.createCalendar();
				if(xRandom.nextInt(2)==0)	{
					xCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(31)*24*60*60*1000); 
				}	else	{
					xCal.setTimeInMillis(new Date().getTime()-xRandom.nextInt(31)*24*60*60*1000);
				}
				sQuery+= ",SPECDATE"+i+"='"+Common.formatDate(xCal.getTime())+"'";
			}
			
			// Every "?" was appended at the same step as its add, so the parameter vector lines up
			// with the placeholders in order.
			sQuery+= " WHERE ID="+iRuleId;
			xSqlConnection.update(sQuery,xQueryParams.toArray());			
			
			// Employees are bound only after the rule row is complete. An exception thrown inside
			// is printed by the catch below.
			setRandomEmpsForRuleId(iRuleId);			
		}	catch (Exception xE)	{
			xE.printStackTrace();
		}	finally	{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	/**
	 * Changes one random simulator rule of type NORMAL. The steps are: a new date range (one in
	 * 20), flag and plan changes (65 percent), new device bindings for non-basic rules (one in
	 * 10), and a new employee set (one in four).
	 */
	private void modifyRule()	{
		System.out.println("modifyRule()");

		Random xRandom = new Random();
		String sQuery = "";
		boolean isSomethingSet = false;
		SqlConnection xSqlConnection = null;
		SqlConnection xSqlConnectionDevs = null;
		try {
			xSqlConnection = SqlPool.alloc();
			sQuery = "SELECT ID FROM ACCESSRULES WHERE RULETYPE='NORMAL' AND MATCH(NAME) AGAINST ('Simulator rule *' IN BOOLEAN MODE)";
			Vector<Integer> xRulesID = new Vector<Integer>();
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while(xSqlRes.next())	{
				xRulesID.add(xSqlRes.getInt("ID"));
			}
			// The connection is released and nulled before returning, so the finally block does
			// not release it again.
			if(xRulesID.size()==0)	{
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
				xSqlRes.close();
				return;
			}
			int iRuleId = xRulesID.get(xRandom.nextInt(xRulesID.size()));
			sQuery = "SELECT POWERIDX,SPEC_ESCORT_RULEID,NRULES,NSPECRULES FROM ACCESSRULES WHERE ID="+iRuleId;
			xSqlRes = xSqlConnection.query(sQuery);
			int iPowerIdx = 0;
			int iSpecEscortRuleId = 0;
			int iNRules = 0;
			int iNSpecRules = 0;
			// If the row is missing, every value stays 0. A NULL SPEC_ESCORT_RULEID also reads as
			// 0 through JDBC getInt, which is why 0 means "no escort group" below.
			if(xSqlRes.next())	{
				iPowerIdx = xSqlRes.getInt("POWERIDX");
				iSpecEscortRuleId = xSqlRes.getInt("SPEC_ESCORT_RULEID");
				iNRules = xSqlRes.getInt("NRULES");
				iNSpecRules = xSqlRes.getInt("NSPECRULES");
			}
						
			sQuery = "UPDATE ACCESSRULES SET ";
			//startDate, endDate
			if(xRandom.nextInt(20)==0)	{
				GregorianCalendar xBeginCal = Common.createCalendar();
				GregorianCalendar xEndCal = Common.createCalendar();
				do {
					if(xRandom.nextInt(2)==0)	{
						xBeginCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(31)*24*60*60*1000); 
					}	else	{
						xBeginCal.setTimeInMillis(new Date().getTime()-xRandom.nextInt(31)*24*60*60*1000); 				
					}
					if(xRandom.nextInt(2)==0)	{
						xEndCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(31)*24*60*60*1000); 
					}	else	{
						xEndCal.setTimeInMillis(new Date().getTime()-xRandom.nextInt(31)*24*60*60*1000); 
					}
				}	while(xBeginCal.getTime().equals(xEndCal.getTime()));
				Date xBeginDate = xBeginCal.getTime().before(xEndCal.getTime()) ? xBeginCal.getTime() : xEndCal.getTime();
				Date xEndDate = xBeginCal.getTime().before(xEndCal.getTime()) ? xEndCal.getTime() : xBeginCal.getTime();		
				sQuery+="STARTDATE='"+Common.formatDatetime(xBeginDate)+"'";
				sQuery+=",ENDDATE='"+Common.formatDatetime(xEndDate)+"'";
				xSqlConnection.update(sQuery+" WHERE ID="+iRuleId);
			}
			
			//specs
			int iRandomNumber = xRandom.nextInt(100);
			// With 65% chance the spec flags and plans change. The date change above is already
			// written, so this branch can restart the query text.
			if(iRandomNumber>=0
					&&iRandomNumber<=64)	{
				//escort A or B
				if(xRandom.nextInt(10)==0)	{
					// Modes 0 to 2 turn on A, B or both, and mode 3 turns both off.
					int iEscortMode = xRandom.nextInt(4);
					if(iEscortMode==0)	{
						sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORTA=1,SPEC_ESCORTB=0 WHERE ID="+iRuleId;
					}	else if(iEscortMode==1)	{
						sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORTA=0,SPEC_ESCORTB=1 WHERE ID="+iRuleId;
					}	else if(iEscortMode==2)	{
						sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORTA=1,SPEC_ESCORTB=1 WHERE ID="+iRuleId;
					}	else	{
						sQuery = "UPDATE ACCESSRULES SET SPEC_ESCORTA=0,SPEC_ESCORTB=0 WHERE ID="+iRuleId;
					}
					xSqlConnection.update(sQuery);			
					// An existing escort group loses all its bindings, even in mode 3, and is kept
					// for reuse. Only when no group exists and escorting stays on is a new group
					// created and linked.
					if(iSpecEscortRuleId!=0)	{
						xSqlConnection.update("DELETE FROM RULEBINDINGS WHERE RULE_ID="+iSpecEscortRuleId);
					}	else if(iEscortMode!=3)	{
						xSqlConnection.update("INSERT INTO ACCESSRULES (NAME,POWERIDX,RULETYPE) VALUES ('Simulator rule escort',0,'ESCORT_GROUP')");
						iSpecEscortRuleId = xSqlConnection.queryLastAutoId("ACCESSRULES");
						xSqlConnection.update("UPDATE ACCESSRULES SET SPEC_ESCORT_RULEID="+iSpecEscortRuleId+" WHERE ID="+iRuleId);
					}

					// Except in mode 3, one to 20 distinct available employees are then bound to
					// the group.
					if(iEscortMode!=3)	{
						Vector<Integer> xEmps = new Vector<Integer>();
						xSqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
						while(xSqlRes.next())	{
							xEmps.add(xSqlRes.getInt("ID"));
						}	
						int iNumberOfEmpsToEscort = xRandom.nextInt(20)+1;
						iNumberOfEmpsToEscort = (xEmps.size()<iNumberOfEmpsToEscort ? xEmps.size() : iNumberOfEmpsToEscort);
						for(int i=0;i<iNumberOfEmpsToEscort;i++)	{
							Integer iEmpId = xEmps.get(xRandom.nextInt(xEmps.size()));
							xEmps.remove(iEmpId);
							sQuery = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ("+iEmpId+","+iSpecEscortRuleId+")";
							xSqlConnection.update(sQuery);
						}
					}
				}
				
				//opreqA or B
				sQuery = "UPDATE ACCESSRULES SET ";
				// This restarts the combined statement for the flags and plans. Each clause below
				// adds a leading comma only once something has already been written.
				isSomethingSet = false;
				// Each of the following groups changes with a chance of one in ten, choosing among
				// four A/B combinations, with both off as the last.
				if(xRandom.nextInt(10)==0)	{
					int iCheckMode = xRandom.nextInt(4);
					if(isSomethingSet)	{
						sQuery+= ",";
					}
					if(iCheckMode==0)	{
						sQuery+= "SPEC_OPREQA=1,SPEC_OPREQB=0";
					}	else if(iCheckMode==1)	{
						sQuery+= "SPEC_OPREQA=0,SPEC_OPREQB=1";
					}	else if(iCheckMode==2)	{
						sQuery+= "SPEC_OPREQA=1,SPEC_OPREQB=1";
					}	else	{
						sQuery+= "SPEC_OPREQA=0,SPEC_OPREQB=0";
					}
					isSomethingSet = true;
				}
				
				//dpassA or B
				if(xRandom.nextInt(10)==0)	{
					int iCheckMode = xRandom.nextInt(4);
					if(isSomethingSet)	{
						sQuery+= ",";
					}
					if(iCheckMode==0)	{
						sQuery+= "SPEC_DPASSA=1,SPEC_DPASSB=0";
					}	else if(iCheckMode==1)	{
						sQuery+= "SPEC_DPASSA=0,SPEC_DPASSB=1";
					}	else if(iCheckMode==2)	{
						sQuery+= "SPEC_DPASSA=1,SPEC_DPASSB=1";
					}	else	{
						sQuery+= "SPEC_DPASSA=0,SPEC_DPASSB=0";
					}
					isSomethingSet = true;
				}
				
				//reqpinA or B
				if(xRandom.nextInt(10)==0)	{
					int iCheckMode = xRandom.nextInt(4);
					if(isSomethingSet)	{
						sQuery+= ",";
					}
					if(iCheckMode==0)	{
						sQuery+= "SPEC_REQPINA=1,SPEC_REQPINB=0";
					}	else if(iCheckMode==1)	{
						sQuery+= "SPEC_REQPINA=0,SPEC_REQPINB=1";
					}	else if(iCheckMode==2)	{
						sQuery+= "SPEC_REQPINA=1,SPEC_REQPINB=1";
					}	else	{
						sQuery+= "SPEC_REQPINA=0,SPEC_REQPINB=0";
					}
					isSomethingSet = true;
				}
				
				//extreaderA or B
				if(xRandom.nextInt(10)==0)	{
					// Both readers are reassigned together, each with one of the four values.
					int iCheckMode = xRandom.nextInt(4);
					if(isSomethingSet)	{
						sQuery+= ",";
					}
					sQuery+= "SPEC_EXTREADERA=";
					switch (iCheckMode)	{
						case 0:
							sQuery+= "'DEFAULT'";
							break;
						case 1:
							sQuery+= "'GUESTREADER'";
							break;
						case 2:
							sQuery+= "'REGISTRATOR'";
							break;
						case 3:
							sQuery+= "'PRIMARYONLY'";
							break;
					}
					isSomethingSet = true;
					
					iCheckMode = xRandom.nextInt(4);
					if(isSomethingSet)	{
						sQuery+= ",";
					}
					sQuery+= "SPEC_EXTREADERB=";
					switch (iCheckMode)	{
						case 0:
							sQuery+= "'DEFAULT'";
							break;
						case 1:
							sQuery+= "'GUESTREADER'";
							break;
						case 2:
							sQuery+= "'REGISTRATOR'";
							break;
						case 3:
							sQuery+= "'PRIMARYONLY'";
							break;
					}
					isSomethingSet = true;
				}
				
				// isOverridedWT keeps OVERRIDE_WT=1 from appearing twice in one statement.
				// xQueryParams gathers the plan arrays in placeholder order.
				boolean isOverridedWT = false;
				Vector<Object> xQueryParams = new Vector<Object>();
				//plans
				//nrules
				if(xRandom.nextInt(10)==0)	{
					// Grows the plan count by one, up to 32, and fills the new last slot. For
					// example, 6 becomes 7 with NRULES=7 and RULE6=?. The shrink branch is tried
					// only when the grow draw failed, so shrinking happens about 9 percent of the
					// time.
					if(iNRules<32)	{
						iNRules++;
						if(isSomethingSet)	{
							sQuery+= ",";
						}
						sQuery+= "NRULES="+iNRules;
						byte[] bData = new byte[1440];
						Arrays.fill(bData, (byte) 0x00);
						if(prepareDayInRule(bData)==true)	{
							if(isOverridedWT==false)	{
								sQuery+= ",OVERRIDE_WT=1";
								isOverridedWT = true;
							}
						}
						sQuery+= ",RULE"+String.format("%d", iNRules-1)+"=?";
						xQueryParams.add(bData);
						// STDWEEKMODE is redrawn only when the count lands on exactly 7.
						if(iNRules==7)	{
							if(xRandom.nextInt(2)==0)	{
								sQuery+= ",STDWEEKMODE=1";								
							}	else	{
								sQuery+= ",STDWEEKMODE=0";
							}
						}
						isSomethingSet = true;
					}
				}	else if(xRandom.nextInt(10)==0)	{
					// Shrinks by one and clears the slot that falls out of range. For example, 8
					// becomes 7 with NRULES=7 and RULE7=NULL. A count of 0 stays unchanged.
					if(iNRules>0)	{
						iNRules--;
						if(isSomethingSet)	{
							sQuery+= ",";
						}
						sQuery+= "NRULES="+iNRules;
						sQuery+= ",RULE"+iNRules+"=NULL";
						if(iNRules==7)	{
							if(xRandom.nextInt(2)==0)	{
								sQuery+= ",STDWEEKMODE=1";								
							}	else	{
								sQuery+= ",STDWEEKMODE=0";
							}
						}
						isSomethingSet = true;
					}
				}
			
				//rules
				for(int i=0;i<iNRules;i++)	{
					// Every plan within the possibly updated count is regenerated with a chance of
					// one in 33.
					if(xRandom.nextInt(33)==0)	{
						byte[] bData = new byte[1440];
						Arrays.fill(bData, (byte) 0x00);
						if(prepareDayInRule(bData)==true)	{
							if(isOverridedWT==false)	{
								if(isSomethingSet)	{
									sQuery+= ",";
								}
								sQuery+= "OVERRIDE_WT=1";
								isOverridedWT = true;
								isSomethingSet = true;
							}
						}
						if(isSomethingSet)	{
							sQuery+= ",";
						}
						sQuery+= "RULE"+i+"=?";
						xQueryParams.add(bData);
						isSomethingSet = true;
					}
				}
				
				//specplans
				//nspecrules
				if(xRandom.nextInt(10)==0)	{
					// Same growth step for special plans. The new slot also gets a SPECDATE at a
					// random day offset.
					if(iNSpecRules<32)	{
						iNSpecRules++;
						if(isSomethingSet)	{
							sQuery+= ",";
						}
						sQuery+= "NSPECRULES="+iNSpecRules;
						byte[] bData = new byte[1440];
						Arrays.fill(bData, (byte) 0x00);
						if(prepareDayInRule(bData)==true)	{
							if(isOverridedWT==false)	{
								sQuery+= ",OVERRIDE_WT=1";
								isOverridedWT = true;
								isSomethingSet = true;
							}
						}												
						sQuery+= ",SPECRULE"+String.format("%d", iNSpecRules-1)+"=?";
						xQueryParams.add(bData);
						
						GregorianCalendar xCal = Common.createCalendar();
						if(xRandom.nextInt(2)==0)	{
							xCal.setTimeInMillis(new Date().getTime()+xRandom.nextInt(31)*24*60*60*1000); 
						}	else	{
							xCal.setTimeInMillis(new Date().getTime()-xRandom.nextInt(31)*24*60*60*1000);
						}
						sQuery+= ",SPECDATE"+String.format("%d", iNSpecRules-1)+"='"+Common.formatDate(xCal.getTime())+"'";
						isSomethingSet = true;
					}
				}	else if(xRandom.nextInt(10)==0)	{
					// Shrinking clears only the SPECRULE slot that falls out of range.
					if(iNSpecRules>0)	{
						iNSpecRules--;
						if(isSomethingSet)	{
							sQuery+= ",";
						}
						sQuery+= "NSPECRULES="+iNSpecRules;
						sQuery+= ",SPECRULE"+iNSpecRules+"=NULL";
						isSomethingSet = true;
					}
				}
			
				//specrules
				for(int i=0;i<iNSpecRules;i++)	{
					if(xRandom.nextInt(33)==0)	{
						byte[] bData = new byte[1440];
						Arrays.fill(bData, (byte) 0x00);
						if(prepareDayInRule(bData)==true)	{
							if(isOverridedWT==false)	{
								if(isSomethingSet)	{
									sQuery+= ",";
								}
								sQuery+= "OVERRIDE_WT=1";
								isOverridedWT = true;
								isSomethingSet = true;
							}
						}
						if(isSomethingSet)	{
							sQuery+= ",";
						}
						sQuery+= "SPECRULE"+i+"=?";
						xQueryParams.add(bData);
						isSomethingSet = true;
					}
				}

				// When no clause was chosen, the prepared "UPDATE ACCESSRULES SET " text is simply
				// never sent.
				if(isSomethingSet==true)	{
					sQuery+= " WHERE ID="+iRuleId;
					xSqlConnection.update(sQuery,xQueryParams.toArray());			
				}
			}
			
			// For non-basic rules, one time in ten, the device bindings are deleted and redrawn
			// the same way as in createRule, including the fallback to the first device.
			if(iPowerIdx!=15)	{
				if(xRandom.nextInt(10)==0)	{
					sQuery = "DELETE FROM DEVRULEBINDINGS WHERE RULE_ID="+iRuleId;
					xSqlConnection.update(sQuery);
					boolean isAnyApBindedToRule = false;
					xSqlConnectionDevs = SqlPool.alloc();
					xSqlRes = xSqlConnectionDevs.query("SELECT ID FROM DEVICES");
					while(xSqlRes.next())	{
						if(xRandom.nextInt(2)==0)	{
							sQuery = "INSERT INTO DEVRULEBINDINGS (DEV_ID,RULE_ID) VALUES ("+xSqlRes.getInt("ID")+","+iRuleId+")";
							xSqlConnection.update(sQuery);
							isAnyApBindedToRule = true;
						}
					}
					if(isAnyApBindedToRule==false && xSqlRes.first())	{
						sQuery = "INSERT INTO DEVRULEBINDINGS (DEV_ID,RULE_ID) VALUES ("+xSqlRes.getInt("ID")+","+iRuleId+")";
						xSqlConnection.update(sQuery);
					}
				}
			}
			
			// One time in four the rule's employee bindings are replaced wholesale.
			if(xRandom.nextInt(4)==0)	{
				setRandomEmpsForRuleId(iRuleId);
			}
			
			if(xSqlRes!=null)	{
				xSqlRes.close();
			}
		}	catch (Exception xE)	{
			xE.printStackTrace();
		}	finally	{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
			SqlPool.release(xSqlConnectionDevs);
			xSqlConnectionDevs = null;
		}
	}
		
	/**
	 * Deletes a random simulator rule of type NORMAL together with its escort group. Bindings go
	 * first, then the rule row, then the escort group's row.
	 */
	private void deleteRule()	{
		System.out.println("deleteRule()");

		SqlConnection xSqlConnection = null;
		Random xRandom = new Random();
		String sQuery = "SELECT ID FROM ACCESSRULES WHERE RULETYPE='NORMAL' AND MATCH(NAME) AGAINST ('Simulator rule *' IN BOOLEAN MODE)";
		Vector<Integer> xRulesId = new Vector<Integer>();
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while(xSqlRes.next())	{
				xRulesId.add(xSqlRes.getInt("ID"));
			}
			if(xRulesId.size()==0)	{
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
				return;
			}
			int iRuleId = xRulesId.get(xRandom.nextInt(xRulesId.size()));
			// -1 marks "rule row not read". A read row with a NULL escort column yields 0 instead.
			int iEscortRuleId = -1;
			sQuery = "SELECT SPEC_ESCORT_RULEID FROM ACCESSRULES WHERE ID="+iRuleId;
			xSqlRes = xSqlConnection.query(sQuery);
			if(xSqlRes.next())	{
				iEscortRuleId = xSqlRes.getInt("SPEC_ESCORT_RULEID");
			}
			// This delete runs whenever the row was read, including for an escort ID of 0.
			if(iEscortRuleId!=-1)	{
				sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID="+iEscortRuleId;
				xSqlConnection.update(sQuery);				
			}
			xSqlRes.close();
			
			sQuery = "DELETE FROM RULEBINDINGS WHERE RULE_ID="+iRuleId;
			xSqlConnection.update(sQuery);
			xSqlConnection.update("DELETE FROM DEVRULEBINDINGS WHERE RULE_ID="+iRuleId);
			
			sQuery = "DELETE FROM ACCESSRULES WHERE ID="+iRuleId;
			xSqlConnection.update(sQuery);
			// The escort group row is removed only for a positive ID, after the rule that referred
			// to it.
			if(iEscortRuleId>0)	{
				xSqlConnection.update("DELETE FROM ACCESSRULES WHERE ID="+iEscortRuleId);
			}
		}	catch (Exception xE)	{
			xE.printStackTrace();
		}	finally	{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}	

	/**
	 * ORs bFlag into every minute from start to end inclusive, with the bounds first clamped to 0
	 * and 1439. For a start of -5 and an end of 10, minutes 0 to 10 get the flag. After clamping,
	 * a 1440-byte array is skipped only when the start is 1440 or more.
	 */
	private void fillFlag(byte[] bData,int timePeriodStart,int timePeriodEnd,byte bFlag){
		if (timePeriodStart < 0)
			  timePeriodStart = 0;
		  if (timePeriodEnd > 1439)
		    timePeriodEnd = 1439;
		  if (timePeriodStart >= bData.length || timePeriodEnd >= bData.length)
		    return;
		  // OR-ing leaves flags set by earlier intervals in place, so overlapping intervals
		  // combine in the same byte.
		  for (int i = timePeriodStart; i <= timePeriodEnd; i++) {
		    bData[i] |= bFlag;
		  }
	};
	
	/**
	 * Fills one day plan in place. 80 percent of the time it marks a work interval, and if that is
	 * longer than one minute, 80 percent of the time a break inside it. Then one to five IN
	 * intervals and OUT intervals are placed anywhere in the day.
	 */
	private boolean prepareDayInRule(byte[] bData)	{
		int iTimePeriod1,iTimePeriod2,iIntervalsNumber,j;
		boolean isWorkOrWorkAndBreakFilled = false;
		
		Random xRandom = new Random();
		int iRandomNum = xRandom.nextInt(100);
		int iTimePeriodStart,iTimePeriodEnd;
		if(iRandomNum>=0
				&&iRandomNum<=79)	{
			// Two independent minute draws, ordered, give an inclusive interval. Equal draws give
			// a single minute.
			iTimePeriod1 = xRandom.nextInt(1440);
			iTimePeriod2 = xRandom.nextInt(1440);
			iTimePeriodStart = Math.min(iTimePeriod1,iTimePeriod2);
			iTimePeriodEnd = Math.max(iTimePeriod1,iTimePeriod2);
			fillFlag(bData, iTimePeriodStart, iTimePeriodEnd, WRK_FLAG);
			isWorkOrWorkAndBreakFilled = true;
			iRandomNum = xRandom.nextInt(100);
			// The length check matters because nextInt(0) throws IllegalArgumentException.
			if(iRandomNum>=0
					&&iRandomNum<=79
					&&iTimePeriodEnd-iTimePeriodStart>0)	{
				// Break endpoints fall between start and end-1. For a work interval 600..900, the
				// break lies within 600..899, inside the work interval.
				iTimePeriod1 = xRandom.nextInt(iTimePeriodEnd-iTimePeriodStart)+iTimePeriodStart;
				iTimePeriod2 = xRandom.nextInt(iTimePeriodEnd-iTimePeriodStart)+iTimePeriodStart;
				iTimePeriodStart = Math.min(iTimePeriod1,iTimePeriod2);
				iTimePeriodEnd = Math.max(iTimePeriod1,iTimePeriod2);
				fillFlag(bData, iTimePeriodStart, iTimePeriodEnd, BREAK_FLAG);
				isWorkOrWorkAndBreakFilled = true;
			}
		}
		// Each pass marks one IN interval and one OUT interval independently, so they can overlap
		// each other and the work interval.
		iIntervalsNumber = xRandom.nextInt(5)+1;
		for(j=0;j<iIntervalsNumber;j++)	{
			iTimePeriod1 = xRandom.nextInt(1440);
			iTimePeriod2 = xRandom.nextInt(1440);
			iTimePeriodStart = Math.min(iTimePeriod1,iTimePeriod2);
			iTimePeriodEnd = Math.max(iTimePeriod1,iTimePeriod2);
			fillFlag(bData, iTimePeriodStart, iTimePeriodEnd, IN_FLAG);
			iTimePeriod1 = xRandom.nextInt(1440);
			iTimePeriod2 = xRandom.nextInt(1440);
			iTimePeriodStart = Math.min(iTimePeriod1,iTimePeriod2);
			iTimePeriodEnd = Math.max(iTimePeriod1,iTimePeriod2);
			fillFlag(bData, iTimePeriodStart, iTimePeriodEnd, OUT_FLAG);
		}
		
		// True exactly when a work interval was marked. The callers then add OVERRIDE_WT=1.
		return isWorkOrWorkAndBreakFilled;
	}
}
