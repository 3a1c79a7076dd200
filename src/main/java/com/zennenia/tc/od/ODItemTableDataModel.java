/*
 * Feeds a six-column table of OD items fetched through ODItemsManager for a date range and a set
 * of employees. Callers set the filters first, with setActiveFilter before setEmpFilter, and then
 * rebuild the rows with one of two loaders. setOdItems merges consecutive equal items into one row
 * listing several employees and applies the text filter. setODItemsSimple makes one row per item.
 * getValueAt reads the built rows and, for column 0, picks the merged name list or the single
 * employee name according to isOdTab.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.EmpTools;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**	Table model */

public class ODItemTableDataModel extends AbstractTableModel
{
	/**
	 * One table line; empIdsAndODIds maps each employee id in the line to that employee's item id,
	 * so a merged row keeps every underlying item.
	 */
	public static class Row
	{
		public HashMap<Integer,Integer> empIdsAndODIds = new HashMap<>();
		public String empsName = "";
		public String empName = "";
		public Date   beginTime;
		public Date   endTime;
		public String number = "";
		public String desc = "";
		public int typeId = -1;
		public String typeName = "";
		public String typeCode = "";

		@Override
		public String toString()
		{
			// Each field is followed by ';', so the string ends with one; type name, type code and
			// empsName are left out.
			StringBuffer sb = new StringBuffer();
			sb.append(empIdsAndODIds.toString()); sb.append(";");
			sb.append(typeId); sb.append(";");
			sb.append(Common.dateToStrNoSec(beginTime)); sb.append(";");
			sb.append(Common.dateToStrNoSec(endTime)); sb.append(";");
			sb.append(number); sb.append(";");
			sb.append(desc);   sb.append(";");
			sb.append(empName); sb.append(";");
			return sb.toString();
		}
	} // class Row

	private Vector<Row> data = new Vector<>();
    private Date beginTime, endTime;
    private Set<Integer> empsId;
	private String numOrTypeOrCode;
    private boolean isOdTab = true;
    Vector<ODItem> odItems;
    private boolean filterIsActive = false;

	@Override
	public int getColumnCount()
	{
		return 6;
	}
	
	@Override
	public synchronized int getRowCount()
	{
		return data.size();
	}
	
	@Override
	public synchronized Object getValueAt(int row, int column)
	{
		// Out-of-range rows give null rather than throwing, unlike getRow.
		if ((row < 0) || (row >= data.size())) return null;
		Row r = data.get(row);

		if (column == 0)
        {
            if (this.isOdTab)
            {
                return (r.empsName == null) ? "" : r.empsName;
            }
            return (r.empName == null) ? "" : r.empName;
        }
		if (column == 1) // OD begin
			return (r.beginTime == null) ? "" : Common.dateToStrNoSec(r.beginTime);
		if (column == 2) // OD end
			return (r.endTime == null) ? "" : Common.dateToStrNoSec(r.endTime);
		if (column == 3) // OD number
			return (r.number == null) ? "" : r.number;
		if (column == 4) // OD type name
			return (r.typeName == null) ? "" : r.typeName;
		if (column == 5) // OD type code
			return (r.typeCode == null) ? "" : r.typeCode;
		return null;
	}
	
	public synchronized Row getRow(int row)
	{
		return data.get(row);
	}

	/**
	 * Needs numOrTypeOrCode set, since it is trimmed and lowercased here, and, outside the OD tab,
	 * a non-null empsId.
	 */
	public synchronized void setOdItems()
	{
		odItems = ODItemsManager.get().getOdItemsByEmpsId(empsId,beginTime,endTime);
		data.clear();
		numOrTypeOrCode = numOrTypeOrCode.trim().toLowerCase();
		int lastIndex = 0;
		boolean isLastRow = true;
		Row row = new Row();

		// equal neighbouring items are merged into one row with several employees
        for (int i = 0; i < odItems.size() - 1; i++)
        {
	        row.empIdsAndODIds.put(odItems.get(i).getEmpId(), odItems.get(i).getId());
	        row.beginTime = odItems.get(i).getBeginTime();
	        row.endTime = odItems.get(i).getEndTime();
	        row.number = odItems.get(i).getNumber();
	        row.typeId = odItems.get(i).getTypeId();
	        row.desc = odItems.get(i).getDesc();
	        if (odItems.get(i).equals(odItems.get(i + 1)))
	        {
		        row.empIdsAndODIds.put(odItems.get(i + 1).getEmpId(), odItems.get(i + 1).getId());
		        // When the equal pair ends the list, the pair is emitted in this pass and
		        // isLastRow stops the tail block from adding the last item again; for A, B, B2, at
		        // i=1 lastIndex becomes 2 and {B, B2} is emitted.
		        if (odItems.size() - 1 == i + 1)
		        {
			        lastIndex = i + 1;
			        isLastRow = false;
		        }
		        else
			        lastIndex = i;
	        }
            else lastIndex = i + 1;

	        if (i != lastIndex)
	        {
		        // Unknown type ids show as ???.
		        ODType odType = ODTypesManager.get().getODTypeById(row.typeId);
		        row.typeName = (odType == null ? "???" : odType.getName());
		        row.typeCode = (odType == null ? "???" : odType.getCode());
		        row.empsName = EmpTools.getEmpsNameByIds(row.empIdsAndODIds.keySet(), 5);
		        if (this.isOdTab) // OD table
		        {
			        if (!numOrTypeOrCode.equals(""))
			        {
				        // lastIndexOf != -1 is a case-insensitive containment test on the number,
				        // the type name or the type code.
				        if (row.number.toLowerCase().lastIndexOf(numOrTypeOrCode) != -1 ||
						        row.typeName.toLowerCase().lastIndexOf(numOrTypeOrCode) != -1 ||
						        row.typeCode.toLowerCase().lastIndexOf(numOrTypeOrCode) != -1)
					        data.add(row);
			        } else data.add(row);
			        row = new Row();
		        }
		        // check emp
                else
		        {
		        	// Outside the OD tab a row is kept only when it covers as many employees as
		        	// the filter holds.
		        	if (row.empIdsAndODIds.keySet().size()==empsId.size())
					{
						data.add(row);
						row = new Row();
					}
		        }
	        }
        }
        // Handles the final item, which the loop never emits on its own: it is added when it was
        // not merged and either the OD tab is active or exactly one employee is filtered. With one
        // item the loop doesn't run and lastIndex 0 equals size-1, so it is added here; with an
        // empty list size-1 is -1 and nothing is added.
        if (lastIndex == odItems.size() - 1
		        &&
		        (isOdTab || empsId.size() == 1)
		        &&
		        isLastRow)
        {
	        ODType odType = ODTypesManager.get().getODTypeById(odItems.get(lastIndex).getTypeId());
	        row.empIdsAndODIds.put(odItems.get(lastIndex).getEmpId(), odItems.get(lastIndex).getId());
	        row.beginTime = odItems.get(lastIndex).getBeginTime();
	        row.endTime = odItems.get(lastIndex).getEndTime();
	        row.number = odItems.get(lastIndex).getNumber();
	        row.typeId = odItems.get(lastIndex).getTypeId();
	        row.desc = odItems.get(lastIndex).getDesc();
	        row.typeName = (odType == null ? "???" : odType.getName());
	        row.typeCode = (odType == null ? "???" : odType.getCode());
	        row.empsName = EmpTools.getEmpsNameByIds(row.empIdsAndODIds.keySet(),5);
	        if (!numOrTypeOrCode.equals(""))
	        {
		        if (row.number.toLowerCase().lastIndexOf(numOrTypeOrCode) != -1 ||
				        row.typeName.toLowerCase().lastIndexOf(numOrTypeOrCode) != -1 ||
				        row.typeCode.toLowerCase().lastIndexOf(numOrTypeOrCode) != -1)
			        data.add(row);
	        } else data.add(row);
        }
    }

    /**
     * Makes one row per item with the employee's own name for column 0, with no merging and no
     * text filter; unlike setOdItems it is not synchronized.
     */
    public void setODItemsSimple()
    {
        data.clear();
        odItems = ODItemsManager.get().getOdItemsByEmpsId(empsId, beginTime, endTime);
        for (ODItem od : odItems)
        {
            ODType odType = ODTypesManager.get().getODTypeById(od.getTypeId());
            PersonalDataItem emp = Database.getPersonalDataHolder().getById(od.getEmpId());
            Row row = new Row();
            row.empName = (emp == null ? "???" : emp.name);
            row.beginTime = od.getBeginTime();
            row.endTime = od.getEndTime();
            row.number = od.getNumber();
            row.desc = od.getDesc();
            row.typeName = (odType == null ? "???" : odType.getName());
            row.typeCode = (odType == null ? "???" : odType.getCode());
	        row.empIdsAndODIds.put(od.getEmpId(),od.getId());
	        row.typeId = od.getTypeId();
            data.add(row);
        }
    }

    public void setDateFilter(Date beginTime, Date endTime)
    {
        // Copies the dates so later changes to the caller's objects don't alter the filter; null
        // arguments throw.
        this.beginTime = (Date) beginTime.clone();
        this.endTime = (Date) endTime.clone();
    }

    public void setEmpFilter(Set<Integer> empsId)
    {
	    // Reads filterIsActive, so setActiveFilter must be called first; when the filter is
	    // active, a null or empty set becomes the set {-2}, and when it is inactive empsId is
	    // null.
	    if (filterIsActive)
		    if (empsId != null && !empsId.isEmpty())
			    this.empsId = empsId;
	        else
		    {
		        this.empsId = new HashSet<>();
		        this.empsId.add(-2);
		    }
	    else
		    this.empsId = null;
    }

	public void setNumOrTypeOrCode(String numOrTypeOrCode)
    {
        this.numOrTypeOrCode = numOrTypeOrCode;
    }

    public void setIsOdTab(boolean isOdTab)
    {
        this.isOdTab = isOdTab;
    }

	public void setActiveFilter(boolean isActive)
	{
		this.filterIsActive = isActive;
	}
}
