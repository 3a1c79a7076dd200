/*
 * Abstract base for a report column group whose values are computed per employee and day. It holds
 * the field keys, localized column titles and a setting name. It also keeps enabled and selected
 * flags mirrored into a checkbox that is created lazily. A single-slot cache stores the last
 * computed employee/day value, and a map holds per-employee overnight flags. Subclasses supply
 * getDataByNumber, and the base supplies defaults for the value count (1), the settings panels
 * (null) and integer data; reset() clears the cache and the overnight flags.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JCheckBox;

public abstract class DayParser{
	protected String[] fieldsName;
	protected String[] columnsName;
	protected String settingName;
	protected HashMap<Integer, Boolean> empOvernightMap = new HashMap<Integer, Boolean>();

	/**
	 * One employee/day key is shared by the string and the array value, so a call to set or setArr
	 * replaces the key for both.
	 */
	protected class EmpDayValue {
		private int empId = -1;
		private int day = -1;
		private String value = "";
		private Vector<Integer> valueArr = new Vector<Integer>();
		
		protected void set(int iEmpId, int iDay, String sValue) {
			this.empId = iEmpId;
			this.day = iDay;
			this.value = sValue;
		}
        protected void setArr(int iEmpId, int iDay, Vector<Integer> xValueArr) {
    		this.empId = iEmpId;
    		this.day = iDay;
    		this.valueArr = xValueArr;
    	}
		/**
		 * A key mismatch returns null, which subclasses read as a cache miss.
		 */
		protected String get(int iEmpId, int iDay) {
			String result = null;
			if (this.empId==iEmpId && this.day==iDay) {
				result = this.value;
			}
			return result;
		}
        protected Vector<Integer> getArr(int iEmpId, int iDay) {
    		Vector<Integer> result = null;
    		if (this.empId==iEmpId && this.day==iDay) {
    			result = this.valueArr;
    		}
    		return result;
    	}
	}
	
	private EmpDayValue value = new EmpDayValue();
	
	protected EmpDayValue getEmpDayValue() {
		return this.value;
	}
	
	/**
	 * New objects replace the cache and overnight map, so values cached for an earlier report run
	 * cannot leak into the next one.
	 */
	public void reset() {
		empOvernightMap = new HashMap<Integer, Boolean>();
		value = new EmpDayValue();
	}
	
	protected AccessRuleRepo repo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);

	public DayParser(String[] sFieldsName, String[] sColumnsName) {
		// With null or empty column names, init is skipped and the name arrays and setting name
		// stay null.
		if (sColumnsName==null || sColumnsName.length<1) return;
		
		// One column uses its own localized title as the setting name; several use the first key
		// plus ".COMMON_SETTING_NAME", for example "a.b" becomes "a.b.COMMON_SETTING_NAME".
		if (sColumnsName.length==1) {
			init(sFieldsName, sColumnsName, Common.getStr(sColumnsName[0]));
		} else {
			init(sFieldsName, sColumnsName, Common.getStr(sColumnsName[0] + ".COMMON_SETTING_NAME"));
		}
	}

	private void init(String[] sFieldsName, String[] sColumnsName, String sSettingName) {
		fieldsName = sFieldsName;
		columnsName = new String[sColumnsName.length];
		for(int i = 0; i < sColumnsName.length; i++) columnsName[i] = Common.getStr(sColumnsName[i]);
		settingName = sSettingName;
	}

	public void init() {}
	
	protected JCheckBox checkBox = null;
	/**
	 * The checkbox is created lazily and starts with the flags stored by setEnabled and setSelected.
	 */
	public JCheckBox getCheck() {
		if (checkBox == null) {
			checkBox = new JCheckBox(settingName);
			checkBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A user click writes the field directly rather than calling setSelected,
					// since the box already shows the new state.
					isSelected = ((JCheckBox) e.getSource()).isSelected();
				}
			});
			checkBox.setSelected(isSelected);
			checkBox.setEnabled(isEnabled);
		}
		return checkBox;
	}
	protected boolean isEnabled;
	/**
	 * The flag is stored even before the checkbox exists, so getCheck can apply it on creation.
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
		if (checkBox != null) checkBox.setEnabled(this.isEnabled);
	}
	public boolean isEnabled() {
		return isEnabled;
	}
	protected boolean isSelected;
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		if (checkBox != null) checkBox.setSelected(this.isSelected);
	}
	public boolean isSelected() {
		return isSelected;
	}


	

	public String getFieldNameByNumber(int iValueNumber) {
        return fieldsName[iValueNumber];
	};

	protected abstract String getDataByNumber(int iEmpId, int iDay, int iValue);
	
	protected boolean hasDataByNumber(int iEmpId, int iDay, int iValueNumber) {
		String sData = getDataByNumber(iEmpId, iDay, iValueNumber);
		// Empty text, "0", "0:00", "00:00" and the localized not-applicable text all count as no
		// data.
		return !sData.equals("") && !sData.equals("0") && !sData.equals("0:00") && !sData.equals("00:00") && !sData.equals(Common.getStr("report.universalWorkTime.NotApplicable"));
	};

	public int getIntegerData(int iEmpId, int iDay) { return 0; };
	public Vector<Integer> getIntegerDataArr(int iEmpId, int iDay) {
		return new Vector<Integer>();
		}

	public boolean isSelectedByNumber(int iValueNumber) {
		return isSelected;
	}

	/**
	 * This returns the field key, not the title; an out-of-range index reports a fatal error and
	 * yields "".
	 */
	public String getColumnNameByNumber(int iValueNumber) {
		try
		{
			return fieldsName[iValueNumber];
		}
		catch( ArrayIndexOutOfBoundsException xE )
		{
			Common.fatalErrorNoOwner("Error, workuniversal - index out of array.");
			return "";
		}
	};
	public String getTitleByNumber(int iValueNumber) {
		try
		{
			return columnsName[iValueNumber];
		}
		catch( ArrayIndexOutOfBoundsException xE )
		{
			Common.fatalErrorNoOwner("Error, workuniversal - index out of array.");
			return "";
		}
	};
	public int getValuesNumber() {
		return 1;
	}

	public String getSettingName() {
		return settingName;
	}

	public boolean isNeeded() {
		return true;
	}

	public SettingsPanel[] getSettingsPanels() {
		return null;
	}
	
	public int getShift() {
		return 0;
	}

    /**
     * Prefixes the name with the concrete class, so two parsers using the same hash name get
     * distinct ids, e.g. "pkg.Cls|name".
     */
    protected String getUniqueHashId(String hashName) {
        return getClass().getCanonicalName() +"|"+ hashName;
    }

	public boolean isEnableForTabel() {
		return false;
	};
	public boolean isDeviation() {
		return false;
	}

	public boolean isSelectedByNumberOnPanel(int iValueNumber) {
		return true;
	}

	public boolean getEmpOvernight(int iEmpId) {
		// An employee with no stored flag is treated as not overnight.
		Boolean b = empOvernightMap.get(iEmpId); 
		return b==null ? false : b;
	};
	public void setEmpOvernight(int iEmpId, boolean value) {
		empOvernightMap.put(iEmpId, value);
	};
}
