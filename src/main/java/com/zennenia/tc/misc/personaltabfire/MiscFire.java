/*
 * Moves selected employees into a parallel department branch, whose top department is named by a
 * localized string, and marks them with an optional side parameter. onFireButtonClicked gathers
 * employee ids from the selection, builds each employee's target path as that top name followed by
 * its current department names, and resolves the path through getOrCreateDep with a per-call
 * cache. Each move rewrites the employee's parent, clears its code key and deletes its key rows,
 * and afterwards the personal data is reloaded, a global change is fired and the server is
 * notified. filterObjectsToDelete uses the same top-department test to keep moved items out of a
 * deletion set.
 */
package com.zennenia.tc.misc.personaltabfire;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalDataItemAction;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MiscFire {
	/**
	 * Returns false for an empty or null selection, no server connection, a declined confirmation
	 * or the first database failure. Returns true only after every employee has been processed and
	 * the tree reloaded.
	 */
	public static boolean onFireButtonClicked(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
		if (currentItems == null || currentItems.length < 1 || selectionKind.isNothing()) {
			return false;
		}

		if (Server.get().showErrorIfNotConnected()) {
			return false;
		}

		if (!Common.askConfirm(MainWindow.get(), Common.getStr("misc.PersonalTabFire.Confirm"), Common.getStr("Common.confirmTitle"))) {
			return false;
		}

		Set<Integer> emps = new HashSet<>();
		// For a selection of plain objects only the employees themselves count, and selected
		// department items add nothing.
		if (selectionKind.isOnlyObjs()) {
			for (PersonalDataItem item : currentItems) {
				if (item.isEmp()) {
					emps.add(item.id);
				}
			}
		} else if (selectionKind.isOnlyDeps() || selectionKind.isOthers()) {
			// Each selected item is passed to doActionForItem with this callback, which keeps only
			// employees; the set drops ids that are reached twice.
			class CollectIdAction implements PersonalDataItemAction {
				@Override
				public void doAction(PersonalDataItem xTarget) {
					if (xTarget.isEmp()) {
						emps.add(xTarget.id);
					}
				}
			}

			CollectIdAction action = new CollectIdAction();
			for (PersonalDataItem item : currentItems) {
				Database.getPersonalDataHolder().doActionForItem(item, action);
			}
		}

		final String firedDepName = Common.getStr("misc.PersonalTabFire.DepName");
		String spName = Common.getStr("misc.PersonalTabFire.SpName");
		// A negative index means no personal side parameter has that name, and marking is then
		// skipped at the store step.
		int spIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, spName);
		// Keyed by the full list of names, since ArrayList compares by content, so employees from
		// the same department share one database lookup.
		HashMap<ArrayList<String>, Integer> depPathToId = new HashMap<>();

		PersonalDataFiltered personalDataFiltered = new PersonalDataFiltered();
		for (int empId : emps) {
			PersonalDataItem path[] = personalDataFiltered.getTreePath(empId);
			if (path == null || path.length < 2)
				continue;

			// Only paths that start at the root item with id 0 and end at an employee are handled.
			if (!path[path.length - 1].isEmp()) {
				continue;
			}
			if (path[0].id != 0) {
				continue;
			}
			// Employees whose first level below the root is already the target department are left
			// alone. Otherwise, for root > Sales > East > Emp the target becomes [target name,
			// Sales, East]. The root is dropped because its id is 0, and the employee is dropped
			// by isEmp.
			if (path[1].isEmp() || !path[1].name.equals(firedDepName)) {
				ArrayList<String> targetDep = new ArrayList<>();
				targetDep.add(firedDepName);
				for (PersonalDataItem x : path) {
					if (x.id != 0 && !x.isEmp()) {
						targetDep.add(x.name);
					}
				}

				Integer targetDepId = depPathToId.get(targetDep);
				if (targetDepId == null) {
					targetDepId = getOrCreateDep(targetDep);
					// -1 comes from getOrCreateDep after it has already shown the database error.
					if (targetDepId == -1) {
						return false;
					}
					depPathToId.put(targetDep, targetDepId);
				}

				SqlConnection sqlConnection = null;
				try {
					sqlConnection = SqlPool.alloc();
					// Both ids are ints formatted with %d, so only numbers reach the SQL text.
					sqlConnection.update(String.format("UPDATE PERSONAL SET PARENT_ID=%d,CODEKEY=NULL WHERE ID=%d", targetDepId, empId));
					sqlConnection.update(String.format("DELETE FROM PERSONAL_KEYS WHERE EMP_ID=%d", empId));
					if (spIdx >= 0) {
						// The value "1" is written through the same connection as the move.
						SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, empId, spIdx, "1");
					}
				} catch (Exception e) {
					Common.logException(e);
					Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
					return false;
				} finally {
					// Runs on success and on failure, so the pooled connection is handed back
					// before the next employee.
					SqlPool.release(sqlConnection);
					sqlConnection = null;
				}
			}
		}

		// Reload first so the broadcast change and the server notice reflect the moved employees.
		Database.getPersonalDataHolder().updateFromDb();
		Database.getPersonalDataHolder().fireGlobalChange();
		Server.get().notifyServerAboutCondRelatedChanges();

		return true;
	}

	/**
	 * Edits the given set in place. Ids to keep are gathered into a separate list and removed
	 * after the loop, because removing from the set while iterating it would fail.
	 */
	public static void filterObjectsToDelete(Set<Integer> objs) {
		ArrayList<Integer> dontDelete = new ArrayList<>();
		String firedDepName = Common.getStr("misc.PersonalTabFire.DepName");
		PersonalDataFiltered personalDataFiltered = new PersonalDataFiltered();
		for (int objId : objs) {
			PersonalDataItem path[] = personalDataFiltered.getTreePath(objId);
			// As in the fire path, a null path is skipped here.
			if (path == null || path.length < 2)
				continue;
			// Unlike the fire path, this test does not require path[0] to be the root with id 0.
			if (!path[1].isEmp() && path[1].name.equals(firedDepName))
				dontDelete.add(objId);
		}

		objs.removeAll(dontDelete);
	}

	/**
	 * Walks the names from parent id 0 downward, reusing an available DEP child with the same name
	 * or inserting one, and using each result as the parent for the next name. For [top, Sales],
	 * where top has id 12 and Sales is missing under it, a new Sales row is inserted and its id is
	 * returned. An empty list returns 0, and any exception returns -1 after an error dialog.
	 */
	private static int getOrCreateDep(ArrayList<String> path) {
		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();
			int depId = 0;
			for (String name : path) {
				// The name is bound as a parameter, and only the first matching row is used when
				// several exist.
				ResultSet sqlRes = sqlConnection.query(String.format("SELECT ID FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE' AND PARENT_ID=%d AND NAME=?", depId), name);
				if (sqlRes.next()) {
					depId = sqlRes.getInt("ID");
				} else {
					sqlConnection.update(String.format("INSERT INTO PERSONAL (TYPE,PARENT_ID,NAME,STATUS,PIN_CODE) VALUES ('DEP',%d,?,'AVAILABLE',NULL)", depId), name);
					depId = sqlConnection.queryLastAutoId("PERSONAL");
				}
			}
			return depId;
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return -1;
		} finally {
			SqlPool.release(sqlConnection);
			sqlConnection = null;
		}
	}
}
