/*
 * Supplies values for named template variables during a payment action. Employee variables go to
 * an EmpVarsSet loaded lazily for the employee. DATE and TIME are formatted from the current
 * moment, and the account type, account value and bill amount come from the constructor arguments.
 * Any other name yields null.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarDataSource;

import java.util.Date;

public class PayActionVarDataSource implements StringVarDataSource {
	private EmpVarsSet empVarsSetCache = null;
	private int iEmp = -1;
	private Account xAcc = null;
	private double iBillTotal = 0;
	
	public PayActionVarDataSource(int emp, Account acc, double bill) {
		iEmp = emp;
		xAcc = acc;
		iBillTotal = bill;
		empVarsSetCache = null;
	}

	private EmpVarsSet getEmpVarsSet() {
		// A non-positive employee id gets a fresh, never-cached set on each call.
		if (iEmp <= 0) {
			return new EmpVarsSet();
		}
		if (empVarsSetCache == null) {
			empVarsSetCache = new EmpVarsSet(iEmp);
		}
		return empVarsSetCache;
	}
	
	public String getVarValue(String varName) {
		// Employee variables are checked first, so they take precedence over the fixed names
		// below.
		if (EmpVarsSet.isVarSupported(varName)) {
			return getEmpVarsSet().getVarValue(varName);
		} else if ("DATE".equals(varName)) {
			return Common.formatDate(new Date());
		} else if ("TIME".equals(varName)) {
			return Common.formatTime(new Date());
		} else if ("PAYACCTYPE".equals(varName)) {
			return xAcc.getTypeName();
		} else if ("PAYACCVALUE".equals(varName)) {
			return String.valueOf(xAcc.getValue());
		} else if ("PAYAMOUNT".equals(varName)) {
			return String.valueOf(iBillTotal);
		} else {
			return null;
		}
	}
}
