/*
 * Resolves named text variables for one employee: basic info, bound access points, the SMS end
 * date, side parameters, pay accounts, today's menu charges and access-rule names. A caller picks
 * the employee with setEmp and then asks getVarValue for names that getVars lists and
 * isVarSupported accepts. Each group of values is loaded from the database on first request and
 * kept in a per-employee cache until setEmp switches to another employee. SMS date and rule values
 * are queried on every call.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.monitoring.templateblocks.BasicEmpInfo;
import com.zennenia.tc.param.personalparam.SideParam;
import com.zennenia.tc.param.personalparam.SideparamHolder;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.LocaleHacks;
import com.zennenia.tc.tools.StringVarDataSource;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class EmpVarsSet implements StringVarDataSource
{
	/**
	 * BasicEmpInfo names come first, so a name they share with the entries below is answered by
	 * BasicEmpInfo.
	 */
	static public Vector<CondVar> getVars()
	{
		Vector<CondVar> r=new Vector<CondVar>();
		for (CondVar cv:BasicEmpInfo.getVars()) r.add(cv);
		r.add(new CondVar("AP_ACCESS"));
		r.add(new CondVar("SMSTILLDATE"));
		for (CondVar cv:SideparamHolder.get().getVars()) r.add(cv);
		r.add(new CondVar("PAYACCOUNTS"));
		r.add(new CondVar("PAYCHARGETODAY"));
		r.add(new CondVar("RULES_MAIN"));
		r.add(new CondVar("RULES_ALL"));
		return r;
	}
	
	/**
	 * Any value of zero or below means no employee is selected, and every lookup then yields null
	 * or an empty string.
	 */
	private int empId=-1;
	private BasicEmpInfo basicEmpInfoCache=null;
	private String apListCache=null;
	private HashMap<Integer,String> sideParamsCache=null;
	private String accountCache=null,chargeCache=null;
	
	@Override
	public String getVarValue(String varName)
	{
		// The checks below run in the same order as getVars, so the first matching group wins.
		if ((empId<=0)||(varName==null)) return null;
		if (BasicEmpInfo.isVarSupported(varName)) return getBasicEmpInfo().getVarValue(varName);
		if ("AP_ACCESS".equals(varName)) return getApList();
		if ("SMSTILLDATE".equals(varName)) return getSmsTillDate();
		if (SideparamHolder.get().isVarSupported(varName)) 
		{
			Integer n=0;
			try
			{
				// The side-parameter number is the text from the tenth character on, counted from
				// 1; a parsed 3 selects index 2. A non-numeric suffix gives null.
				n=Integer.parseInt(varName.substring(9));
			}catch (NumberFormatException xNFE)
			{
				return null;
			}			
			return getSideParam(n-1);
		}
		if ("PAYACCOUNTS".equals(varName)) return getPayAccounts();
		if ("PAYCHARGETODAY".equals(varName)) return getPayChargeToday();
		if ("RULES_MAIN".equals(varName)) return getRuleMain();
		if ("RULES_ALL".equals(varName)) return getRulesAll();
		return null;
	}
	
	static public boolean isVarSupported(String varName)
	{
		// RULES_MAIN and RULES_ALL are resolved by getVarValue and are listed here as well, so callers
		// relying on this check will see them.
		return (BasicEmpInfo.isVarSupported(varName)) || ("AP_ACCESS".equals(varName))||("SMSTILLDATE".equals(varName))||SideparamHolder.get().isVarSupported(varName)||("PAYACCOUNTS".equals(varName))||("PAYCHARGETODAY".equals(varName))||("RULES_MAIN".equals(varName))||("RULES_ALL".equals(varName));
	}
	
	private BasicEmpInfo getBasicEmpInfo() 
	{ 
		// Without an employee a fresh, unbound instance is returned and not cached.
		if (empId<=0) return new BasicEmpInfo();
		if (basicEmpInfoCache==null) 
		{
			basicEmpInfoCache=new BasicEmpInfo();
			basicEmpInfoCache.setEmp(empId);
		}
		return basicEmpInfoCache;
	}

	private String getApList() 
	{
		if (empId<=0) return "";
		if (apListCache==null)
		{
			// The cache is filled even when the query fails, so a failed load is not retried until
			// setEmp picks another employee.
			apListCache="";
			ApMask m=new ApMask();
			SqlConnection xSqlConnection=null;
	    try
	    {
	      xSqlConnection=SqlPool.alloc();
	      // Each bound device id is set in the mask, which Common.getApList then turns into text.
	      ResultSet xSqlRes=xSqlConnection.query("SELECT DEV_ID FROM DEVBINDINGS WHERE EMP_ID="+empId);
	   	  while(xSqlRes.next()) m.set(xSqlRes.getInt("DEV_ID"));
	    }
	    catch (Exception xE)
	    {
	      Common.logException(xE);
	      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
	    }
	    finally
	    {
	      SqlPool.release(xSqlConnection);
	      xSqlConnection=null;
	    }
	    
	    apListCache=Common.getApList(m,true);
		}
		return apListCache;
	}

	/**
	 * Not cached: each call runs its own query, and an employee with no end date, or a failed
	 * query, gives an empty string.
	 */
	private String getSmsTillDate()
	{
		SqlConnection xSqlConnection=null;
		try
    {
      xSqlConnection=SqlPool.alloc();
      ResultSet xSqlRes=xSqlConnection.query(new String("SELECT SMS_ENDDATE FROM PERSONAL WHERE ID="+empId+" AND SMS_ENDDATE IS NOT NULL"));
      if (!xSqlRes.next()) return "";
      return xSqlRes.getDate("SMS_ENDDATE").toString();
    }
    catch (Exception xE)
    {
      Common.logException(xE);
      xE.printStackTrace();
      return "";
    }
    finally
    {
      SqlPool.release(xSqlConnection);
      xSqlConnection=null;
    }
	}
	
	private String getSideParam(Integer number)
	{
		// A null from getParamByIdx, or an exception, leaves nothing cached, so that number is
		// looked up again on the next call.
		if (sideParamsCache==null) sideParamsCache=new HashMap<Integer,String>();
		String result=sideParamsCache.get(number);
		if (result==null)
		{
			try
			{
				SideParam sp=SideparamHolder.get().getParamByIdx(number);
				if (sp==null) return null;
				String value=EmpTools.getSideParamValue(empId,number);
				SideParam.Type type=sp.getType();
				if (type==SideParam.Type.BOOL)
				{
					// Any value other than 1, including an unparseable one, is shown as the
					// localized "no".
					int param=0;
					try{param=Integer.parseInt(value);}catch(Exception x){}
					sideParamsCache.put(number, Common.getStr(param==1?"common.yes":"common.no"));
				}
				else if (type==SideParam.Type.REF_TO_DEP)
				{
					// An unparseable value falls back to -1 before the department path lookup.
					int param=-1;
					try{param=Integer.parseInt(value);}catch(Exception x){}
					sideParamsCache.put(number, Database.getPersonalDataHolder().getPathForDep(param));
				}
				else
				{
					sideParamsCache.put(number, value);
				}
			}
			catch(Exception xE)
			{
	      Common.logException(xE);
	      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
	    }
			result=sideParamsCache.get(number);
		}
		return result;
	}

	private String getPayAccounts()
	{
		if (empId<=0) return "";
		if (accountCache==null)
		{
			accountCache="";
			AccountSet accountSet=new AccountSet();
			accountSet.loadForEmp(empId);	    
	    for (int i=0;i<accountSet.getCount();i++)
	    {
	    	Account account=accountSet.getItem(i);
	    	// Each account becomes one localized line with the account-type name and balance, and
	    	// the lines are joined with newlines.
	    	String s=Common.getStr("PayDeskTab.EmpInfoText.AccountsBalance",
	    			Database.getAccTypesDataHolder().getNameById(account.getTypeId()),
	    			account.getValue());
	    	if (accountCache.length()!=0) accountCache+="\n";
	    	accountCache+=s;
	    }
		}
		return accountCache;
	}

	private String getPayChargeToday()
	{
		if (empId<=0) return "";
		if (chargeCache==null)
		{
			SqlConnection xSqlConnection=null;
			// On a database failure, whatever was summed so far, zero if nothing, is still cached
			// below.
			double charge=0;
			try
			{
				xSqlConnection=SqlPool.alloc();
				
				Calendar xCal=Common.createCalendar();				
				
				Date now=new Date();
				xCal.setTime(now);
				int y1=xCal.get(Calendar.YEAR);
				// Calendar months start at zero, so one is added to get the 1 to 12 month used in
				// the SQL timestamp.
				int m1=xCal.get(Calendar.MONTH)+1;
				int d1=xCal.get(Calendar.DAY_OF_MONTH);
				// The upper bound is midnight of the date one day later, taken from a separate
				// Calendar read so month and year rollover come from the calendar.
				now=Common.addDaysToDate(now, 1);
				xCal.setTime(now);
				int y2=xCal.get(Calendar.YEAR);
				int m2=xCal.get(Calendar.MONTH)+1;
				int d2=xCal.get(Calendar.DAY_OF_MONTH);
				
				ResultSet xSqlRes=xSqlConnection.query("SELECT NEWVALUE,OLDVALUE FROM PAYLOG WHERE "+
      			"ACCID IN (SELECT ID FROM PAYACCS WHERE OBJID="+empId+" ) AND "+
      			"OPTYPE='MENU_PAY' AND "+
            String.format("LOGTIME>='%04d-%02d-%02d 00:00:00' AND LOGTIME<'%04d-%02d-%02d 00:00:00'",y1,m1,d1,y2,m2,d2));
				while(xSqlRes.next())
				{
					// Each menu payment adds the amount taken from the account: a row with
					// OLDVALUE 100 and NEWVALUE 75 adds 25, and the cached text is then "25.0".
					charge+=xSqlRes.getDouble("OLDVALUE")-xSqlRes.getDouble("NEWVALUE");
				}
			}
	    catch (Exception xE)
	    {
	      Common.logException(xE);
	      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
	    }
	    finally
	    {
	      SqlPool.release(xSqlConnection);
	      xSqlConnection=null;
	    }
			
			chargeCache=String.valueOf(charge);
		}
		return chargeCache;
	}

	private String getRuleMain()
	{
		return getRuleMainOrRulesAll(true);
	}

	private String getRulesAll()
	{
		return getRuleMainOrRulesAll(false);
	}
		
	private String getRuleMainOrRulesAll(boolean isMainRuleOnly)
	{
		SqlConnection xSqlConnection=null;
		try
		{
			xSqlConnection=SqlPool.alloc();
			ResultSet xSqlRes=xSqlConnection.query(
				"SELECT NAME FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND ID IN (SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID="+empId+")"
				+(isMainRuleOnly?" AND POWERIDX=15":""));
	   	  StringBuilder xStrBuilder=new StringBuilder();
	   	  while(xSqlRes.next())
	   	  {
	   	  	if (xStrBuilder.length()!=0) xStrBuilder.append("\n");
	   	  	xStrBuilder.append(LocaleHacks.hackDbString(xSqlRes.getString("NAME")));
	   	  }
	   	  return xStrBuilder.toString();
		}
    catch (Exception xE)
    {
      Common.logException(xE);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      // Not cached: each call queries again, and a failure yields null rather than an empty
      // string.
      return null;
    }
    finally
    {
      SqlPool.release(xSqlConnection);
      xSqlConnection=null;
    }
	}

	public void setEmp(int empId)
	{
		// Setting the same id keeps the caches. Any other id clears every cache so the next
		// lookups reload for the new employee.
		if (this.empId==empId) return;
		this.empId=empId;
		basicEmpInfoCache=null;
		apListCache=null;
		sideParamsCache=null;
		accountCache=null;
		chargeCache=null;
	}

}
