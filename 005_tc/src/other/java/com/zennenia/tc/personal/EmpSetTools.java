/*
 * Static helpers that edit or measure sets of PERSONAL record ids. Some read the PERSONAL table
 * through a pooled connection that is released in finally; others pass an action callback to the
 * personal data holder. The SQL helpers log exceptions and carry on with whatever rows they had
 * read. addParents, removeAllParents and the add/remove helpers change the caller's set in place,
 * so callers must pass a mutable set.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class EmpSetTools {

	/**
	 * Tally filled by getSetCounts: rows whose TYPE is "EMP" go to empCount, and rows of any other
	 * type go to depCount.
	 */
	public static class SetCounts {
		public int depCount = 0;
		public int empCount = 0;
	}

	/**
	 * Adds the ids of all ancestors of the given ids to the set
	 *
	 * @param set ids to extend with their parents
	 */
	public static void addParents(Set<Integer> set) {
		// The whole id-to-parent table is loaded once, so ancestor walks need no further queries.
		// If the query fails, the map stays empty or partial and fewer parents get added.
		Hashtable<Integer, Integer> idToParentId = new Hashtable<>();

		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT ID,PARENT_ID FROM PERSONAL");
			while (xSqlRes.next()) {
				int id = xSqlRes.getInt("ID");
				int parentId = xSqlRes.getInt("PARENT_ID");
				idToParentId.put(id, parentId);
			}
		} catch (Exception xE) {
			Common.logException(xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// Only direct parents of the given ids seed the walk. The given ids themselves are added
		// again only if they also appear as ancestors.
		HashSet<Integer> closeParents = new HashSet<>();

		for (Integer id : set) {
			Integer parentId = idToParentId.get(id);
			if (parentId != null)
				closeParents.add(parentId);
		}

		HashSet<Integer> allParents = new HashSet<>();

		for (Integer xId : closeParents) {
			int id = xId;

			do {
				// A false result means this ancestor and its whole chain were already walked, so
				// the loop stops. Example: ids 5 and 6 both sit under 3, whose parent is 0. The
				// walk from 5 adds 3 and then 0, and the walk from 6 stops at 3.
				if (!allParents.add(id)) break;

				// Id 0 is added but its parent is never looked up. -1 ends the loop, as does a
				// parent missing from the map.
				if (id == 0) {
					id = -1;
				} else {
					Integer xParentId = idToParentId.get(id);
					id = (xParentId == null) ? -1 : xParentId.intValue();
				}
			} while (id != -1);
		}

		set.addAll(allParents);
	}

	public static SetCounts getSetCounts(Set<Integer> set) {
		SetCounts r = new SetCounts();

		IdFilter idFilter = new IdFilter();
		idFilter.setActive(true);
		idFilter.setIdSet(set);

		String query = "SELECT ID,TYPE FROM PERSONAL";
		// Without the IN clause every row is scanned. The set.contains check below makes both
		// paths count only ids in the set.
		if (idFilter.canBeOptimized()) {
			query += " WHERE ID IN (" + idFilter.getWhereList() + ")";
		}

		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(query);
			while (xSqlRes.next()) {
				int id = xSqlRes.getInt("ID");
				if (set.contains(id)) {
					boolean isEmp = "EMP".equals(xSqlRes.getString("TYPE"));
					if (isEmp) r.empCount++;
					else r.depCount++;
				}
			}
		} catch (Exception xE) {
			Common.logException(xE);
			// On failure the counts gathered so far are returned.
			return r;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return r;
	}


	public static Set<Integer> removeAllParents(Set<Integer> setId) {
		// A null or empty set is returned unchanged without querying.
		if (setId == null || setId.isEmpty()) return setId;

		// The fixed ids -3 to 0 are removed along with every DEP id. If the query fails, only the
		// fixed ids are removed.
		HashSet<Integer> remId = new HashSet<>();
		remId.add(-3);
		remId.add(-2);
		remId.add(-1);
		remId.add(0);

		String query = "SELECT ID FROM PERSONAL WHERE TYPE='DEP'";
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(query);
			while (xSqlRes.next()) {
				remId.add(xSqlRes.getInt("ID"));
			}
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		setId.removeAll(remId);

		return setId;
	}

	public static void addAllChildrenRecursive(Set<Integer> emps) {
		PersonalDataItemAction action = new PersonalDataItemAction() {
			@Override
			public void doAction(PersonalDataItem xTarget) {
				emps.add(xTarget.id);
			}
		};
		// The ids added are whatever items the holder visits for this id set.
		doActionRecursive(emps, action);
	}

	public static void removeAllCars(Set<Integer> emps) {
		PersonalDataItemAction action = new PersonalDataItemAction() {
			@Override
			public void doAction(PersonalDataItem xTarget) {
				if (xTarget.isAuto()) {
					emps.remove(xTarget.id);
				}
			}
		};
		doActionRecursive(emps, action);
	}

	public static void removeAllGuests(Set<Integer> emps) {
		PersonalDataItemAction action = new PersonalDataItemAction() {
			@Override
			public void doAction(PersonalDataItem xTarget) {
				if (xTarget.isGuest()) {
					emps.remove(xTarget.id);
				}
			}
		};
		doActionRecursive(emps, action);
	}

	public static void removeAllDeps(Set<Integer> emps) {
		PersonalDataItemAction action = new PersonalDataItemAction() {
			@Override
			public void doAction(PersonalDataItem xTarget) {
				if (!xTarget.isEmp()) {
					emps.remove(xTarget.id);
				}
			}
		};
		doActionRecursive(emps, action);
	}

	private static void doActionRecursive(Set<Integer> emps, PersonalDataItemAction xAction) {
		// A null set is ignored, so none of the add/remove helpers fail on null.
		if (emps == null) {
			return;
		}
		// The holder receives a copy, so the action can add to or remove from emps without
		// changing the set being walked.
		Database.getPersonalDataHolder().doActionForIdSet(new HashSet<>(emps), xAction);
	}

	/**
	 * Поулчаем имеющихся сотрудников с учетом доступа оператора
	 */
	public static Set<Integer> getAllEmpIdsWithDepRestriction() {
		HashSet<Integer> empIds = new HashSet<>();
		StringBuffer sb = new StringBuffer();
		// For a restricted operator with an empty accessible set no employees are returned.
		if (ActiveUser.getUser().isDepRestriction()) {
			// Accessible ids are joined with commas, for example {3,7} gives "3,7".
			for (Iterator itr = ActiveUser.getUser().getAccessableDepSet().iterator(); itr.hasNext(); ) {
				sb.append(itr.next());
				if (itr.hasNext()) {
					sb.append(",");
				}
			}
		}
		String query = "SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'";
		// A restricted operator with an empty accessible set gets an empty result. An unrestricted
		// operator gets every available employee.
		if (sb.length() != 0) {
			query += " AND PARENT_ID IN (" + sb.toString() + ")";
		} else if (ActiveUser.getUser().isDepRestriction()) {
			return empIds;
		}
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(query);
			while (xSqlRes.next()) {
				empIds.add(xSqlRes.getInt("ID"));
			}
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		return empIds;
	}

	public static String setToString(Set<Integer> set) {
		// Ids are sorted ascending, so {7,2,5} gives "2,5,7" and an empty set gives "".
		Object[] sa = set.toArray();
		Arrays.sort(sa);
		StringBuffer sb = new StringBuffer();
		for (Object x : sa) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(x);
		}
		return sb.toString();
	}
}
