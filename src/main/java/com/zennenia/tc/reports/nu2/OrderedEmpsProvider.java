/*
 * Turns a set of employee and department ids into an ordered set of available employee ids, in one
 * of three orders. orderEmps reads matching employees from PERSONAL sorted by name. EMP returns
 * them as they are; DEP_ABC groups them under their departments in name order; DEP_NEST walks the
 * department tree. The private reorder helpers read the fields empSet, depItemsList and
 * reorderedEmpsNest, which orderEmps resets and fills, so they work only inside an orderEmps call.
 * prepareDepPath builds an employee's department path and is independent of that state.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.PersonalDataHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

public class OrderedEmpsProvider {
	
	private final PersonalDataHolder personalDataHolder;
	
	/**
	 * Filled only in DEP_NEST mode: all available departments known to the holder, in descending
	 * name order.
	 */
	private List<PersonalDataItem> depItemsList;
	/**
	 * Accumulates employee ids during the nested walk, before it is reversed.
	 */
	private Set<Integer> reorderedEmpsNest;
	
	public enum OrderType {
		DEP_NEST,
		DEP_ABC,
		EMP
	};
	
	/**
	 * Employees found by the current orderEmps call, in query order. reorderEmpsByDepsAbc removes
	 * entries from it while it runs.
	 */
	private Set<Integer> empSet = new LinkedHashSet<Integer>();
	
	public OrderedEmpsProvider(PersonalDataHolder personalDataHolder) {
		Objects.requireNonNull(personalDataHolder);
		this.personalDataHolder = personalDataHolder;
	}
	
	/**
	 * @param emps - employees and departments
	 * @param order - reorder mode
	 * @return ordered set of employees
	 */
	
	public Set<Integer> orderEmps(Set<Integer> emps, OrderType order) {
    		// Every call starts from fresh collections, so results from an earlier call never leak
    		// into this one.
    		empSet = new LinkedHashSet<Integer>();
    		depItemsList = new ArrayList<PersonalDataItem>();
    		reorderedEmpsNest = new LinkedHashSet<Integer>();
    		
    		// A null or empty input returns an empty set without touching the database.
    		if (emps == null || emps.isEmpty())
    			return empSet;
    		
    		IdFilter xIdFilter = new IdFilter();
        xIdFilter.setActive(true);
        xIdFilter.setIdSet(emps);

        SqlConnection xSqlConnection = null;
        ResultSet xSqlRes = null;
        
        try {
        	xSqlConnection = SqlPool.alloc();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
			// When the filter can be expressed as an ID IN list, the selection is done in SQL.
			// Otherwise every available employee is read and isFiltered below decides.
			if (xIdFilter.canBeOptimized()) {
				sb.append(" AND ID IN (");
				sb.append(xIdFilter.getWhereList());
				sb.append(")");
			}
			sb.append(" ORDER BY NAME");
			// DEP_NEST reads names in descending order because reorderEmpsByDepsNest reverses the
			// collected list at the end, which leaves names ascending.
			if (order == OrderType.DEP_NEST)
				sb.append(" DESC");
			xSqlRes = xSqlConnection.query(sb.toString());
			
			// EMP order is simply name ascending. The return inside try still runs the finally
			// block that releases the connection.
			if (order == OrderType.EMP) {
				while (xSqlRes.next()) {
					int id = xSqlRes.getInt("ID");
					if (xIdFilter.isFiltered(id)) {
						if (personalDataHolder.getById(id) != null) {
							empSet.add(id);
						}
					}
				}
				return empSet;
			}
			
			Set<Integer> xDepAbcHashSet = new HashSet<Integer>();
			while (xSqlRes.next()) {
				int id = xSqlRes.getInt("ID");
	        	PersonalDataItem item = personalDataHolder.getById(id);
				if (xIdFilter.isFiltered(id)) {
					if (item != null ) {
						empSet.add(id);
						if (order == OrderType.DEP_ABC)
							xDepAbcHashSet.add(item.getDepId());
					}
				}
			}
			
			// DEP_ABC reads only the departments of the selected employees, in name order, and
			// hands them to reorderEmpsByDepsAbc.
			if (order == OrderType.DEP_ABC) {
				IdFilter xDepIdFilter = new IdFilter();
				xDepIdFilter.setActive(true);
				xDepIdFilter.setIdSet(xDepAbcHashSet);

				sb = new StringBuilder();
				sb.append("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP'");
				if (xDepIdFilter.canBeOptimized()) {
					sb.append(" AND ID IN (");
					sb.append(xDepIdFilter.getWhereList());
					sb.append(")");
				}
				sb.append(" ORDER BY NAME");
				
				xSqlRes = xSqlConnection.query(sb.toString());
				Set<Integer> xDepLinkedSet = new LinkedHashSet<Integer>();
				while (xSqlRes.next()) {
					int depId = xSqlRes.getInt("ID");
					if (!xDepIdFilter.isFiltered(depId))
						continue;
					xDepLinkedSet.add(depId);
				}
				empSet = reorderEmpsByDepsAbc(xDepLinkedSet);
			}
			
			if (order == OrderType.DEP_NEST) {
				// DEP_NEST reads all available departments, not just those of the selected
				// employees, so the walk can pass through ancestor departments that hold no
				// selected employee.
				String sQuery = "SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' ORDER BY NAME DESC";
				xSqlRes = xSqlConnection.query(sQuery);
				
				while (xSqlRes.next()) {
					int depId = xSqlRes.getInt("ID");
					PersonalDataItem item = personalDataHolder.getById(depId);
					if (item == null)
						continue;
					depItemsList.add(item);
				}
				empSet = reorderEmpsByDepsNest();
			}
        } catch (Exception xE) {
        	Common.logException(xE);
        	return null;
        } finally {
        	if (xSqlConnection != null)
        		SqlPool.release(xSqlConnection);
        	if (xSqlRes != null) {
        		try{xSqlRes.close();}catch (SQLException e){}
        	}
        }

        return empSet;
	}
	
	private Set<Integer> reorderEmpsByDepsAbc(Set<Integer> xDepSet) {
		// Employees with parentId 0 come first. Then, for each department in the given order, its
		// employees follow in empSet's name order. Employees whose parent is not in xDepSet are
		// left out of the result.
		Set<Integer> xReorderedEmps = new LinkedHashSet<Integer>();
		for (int iEmpId: empSet) {
			PersonalDataItem item = personalDataHolder.getById(iEmpId);
			if (item == null)
				continue;
			else if (item.parentId != 0)
				continue;
			xReorderedEmps.add(iEmpId);
		}
		
		for (int iDepId: xDepSet) {
			for (int iEmpId: empSet) {
				PersonalDataItem item = personalDataHolder.getById(iEmpId);
				if (item == null)
					continue;
				else if (item.parentId != iDepId)
					continue;
				xReorderedEmps.add(iEmpId);
			}
			// Removing the already placed employees shrinks empSet, so later departments scan
			// fewer ids.
			empSet.removeAll(xReorderedEmps);
		}
		return xReorderedEmps;
	}
	
	/**
	 * Collects employees of the department, those of its nested departments first.
	 * @param iDepartmentId department whose nested employees are collected
	 */
	private void reorderEmpsByDepsNestImpl(int iDepartmentId) {
		for (PersonalDataItem xDepItem: depItemsList) {
			if (xDepItem.parentId == iDepartmentId)
				reorderEmpsByDepsNestImpl(xDepItem.id);
		}
		
		for (int iEmpId: empSet) {
			PersonalDataItem item = personalDataHolder.getById(iEmpId);
			if (item == null)
				continue;
			else if (item.parentId != iDepartmentId)
				continue;
			reorderedEmpsNest.add(iEmpId);
		}
	}
	
	private Set<Integer> reorderEmpsByDepsNest() {
		// Starts from the root, parentId 0. An employee whose department is not reached through
		// depItemsList is never collected.
		reorderEmpsByDepsNestImpl(0);
		List<Integer> list = new LinkedList<Integer>(reorderedEmpsNest);
		// Before reversal the list reads, per department, child subtrees first and then its own
		// employees, all in descending name order. Reversed, it reads root employees, then each
		// department in ascending name order with its own employees before its subdepartments.
		Collections.reverse(list);
		reorderedEmpsNest = new LinkedHashSet<Integer>(list);
		return reorderedEmpsNest;
	}
	
	/**
	 * Returns only the department path, for example "Root/Sub", without the
	 * employee's own name; an unknown id gives "".
	 */
	public String prepareDepPath(int iEmpId) {
		Vector<String> xDepsPath = new Vector<String>();
		StringBuilder sFullDep = new StringBuilder();
		PersonalDataItem xPDI = personalDataHolder.getById(iEmpId);
		if (xPDI == null)
			return sFullDep.toString();
		
		// Climbs parentId links until the root (0) or an unknown parent, collecting names from
		// nearest to farthest. For example, Sub under Root gives [Sub, Root], and the backward
		// loop joins them as "Root/Sub".
		while (xPDI.parentId != 0) {
			PersonalDataItem parent = personalDataHolder.getById(xPDI.parentId);
			if (parent == null)
				break;
			xDepsPath.add(parent.name);
			xPDI = parent;
		}
		
		for (int i = xDepsPath.size()-1; i >= 0; --i) {
			sFullDep.append(xDepsPath.get(i));
			if (i != 0)
				sFullDep.append("/");
		}
		
		return sFullDep.toString();
	}

}
