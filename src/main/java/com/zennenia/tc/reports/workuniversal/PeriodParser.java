/*
 * Base class for report columns whose values are worked out per employee over the whole period.
 * Each parser carries a setting name and enabled and selected flags that are mirrored into a
 * checkbox made on demand. It also keeps a small cache of string values for the last employee
 * asked for. Subclasses supply getDataByNumber and may override the single-value defaults, such as
 * getValuesNumber returning 1.
 */
package com.zennenia.tc.reports.workuniversal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public abstract class PeriodParser
{
	protected String settingName;
	private EmpNumberValues values = new EmpNumberValues();

	protected boolean			isEnabled;
	protected boolean			isSelected;

	// Caches computed values for the most recently requested employee
	protected class EmpNumberValues
	{
		private int empId = -1;
		private String[] values;
		
		protected EmpNumberValues()
		{
			// This runs from PeriodParser's field initialiser, before subclass fields are set, and
			// getValuesNumber can be overridden; reset() rebuilds the cache with whatever count it
			// returns at that later point.
			values = new String[getValuesNumber()];
			for (int i = 0; i < getValuesNumber(); i++) values[i] = null;
		}
		
		protected void set(int iEmpId, int iNumber, String sValue)
		{
			if (empId != iEmpId)
				for (int i = iNumber; i < getValuesNumber(); i++) values[i] = null;
			
			empId = iEmpId;
			values[iNumber] = sValue;			
		}

		protected String get(int iEmpId, int iNumber)
		{
			// Any other employee reads as null, meaning nothing is cached for them.
			if (empId == iEmpId)
				return values[iNumber];
			else
				return null;
		}
	}

	protected EmpNumberValues getEmpNumberValues()
	{
		return values;
	}

	public void reset()
	{
		values = new EmpNumberValues();
	}

	public PeriodParser(String sSettingName)
	{
		settingName = sSettingName;
	}
	
	public void init()
	{
		;
	}

	protected JCheckBox	checkBox	= null;

	public JCheckBox getCheck()
	{
		// Each call builds a new box and replaces the one that setEnabled and setSelected update.
		// The new box starts from the stored flags, and user clicks write back into isSelected.
		checkBox = new JCheckBox(settingName);
		checkBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				isSelected = ((JCheckBox) e.getSource()).isSelected();
			}
		});
		checkBox.setSelected(isSelected);
		checkBox.setEnabled(isEnabled);
		return checkBox;
	}

	public void setEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
		if (checkBox != null)
		{
			checkBox.setEnabled(this.isEnabled);
		}
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		if (checkBox != null)
		{
			checkBox.setSelected(this.isSelected);
		}
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	public abstract String getDataByNumber(int iEmpId, int iValueNumber);

	protected boolean hasDataByNumber(int iEmpId, int iValueNumber)
	{
		// getDataByNumber must not return null here. Empty text, 0 and zero durations such as 0:00
		// or 00:00 all count as no data.
		String sData = getDataByNumber(iEmpId, iValueNumber);
		return !sData.equals("") && !sData.equals("0") && !sData.equals("0:00") && !sData.equals("00:00");
	}

	public int getIntegerDataByNumber(int iEmpId, int iValueNumber)
	{
		return 0;
	}

	public String getColumnNameByNumber(int iValueNumber)
	{
		return "";
	}

	public int getValuesNumber()
	{
		return 1;
	}

	public String getSettingName()
	{
		return settingName;
	}

	public boolean isNeeded()
	{
		return true;
	};

	public String getNameByNumber(int iValueNumber)
	{
		return getSettingName();
	}

	public SettingsPanel[] getSettingsPanels()
	{
		return null;
	}

	public boolean isSelectedByNumber(int iValueNumber)
	{
		return isSelected();
	}

	public boolean isSelectedOnSettingsPanelByNumber(int iValueNumber)
	{
		return false;
	}

	public int getShift()
	{
		return 0;
	}
	protected String getUniqueHashId(String hashName)
	{
		// For example, hashName "sum" in class a.B gives "a.B|sum", so the same name used in
		// different parser classes produces different ids.
		return this.getClass().getCanonicalName() + "|" + hashName;
	}

}
