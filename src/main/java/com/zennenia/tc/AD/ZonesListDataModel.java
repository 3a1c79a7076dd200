/*
 * List model for the zones of an employee editor. setSingle loads the zones one employee already
 * has, each with a null action. setMult lists every zone with NO_ACTION so the user can mark ADD
 * or REMOVE, and in that mode marked rows get a postfix in their display text. apply writes the
 * rows for one employee: multiple mode carries out only the marked actions, and single mode syncs
 * the stored links to exactly the listed zones. Each change fires a contents-changed event over
 * the whole list.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.tools.LazyLoader;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;

import org.jspecify.annotations.NonNull;

public class ZonesListDataModel extends AbstractListModel<String> {
	private final String			addedPostfix	= Common.getStr("EmpActiveDirectoryEditor.addedPostfix");
	private final String			removedPostfix	= Common.getStr("EmpActiveDirectoryEditor.removedPostfix");
	private final ZonesProvider		zonesProvider	= ZonesProvider.getInstance();

	public enum MultipleAction {
		NO_ACTION,
		ADD,
		REMOVE
	}

	public static class Row {
		public Zone				zone			= null;
		/**
		 * setSingle stores null and setMult stores NO_ACTION; the renderer and apply both branch
		 * on this value.
		 */
		public MultipleAction	multipleAction	= null;
	}

	private final Vector<Row>	data			= new Vector<>();

	private boolean				isMultipleMode;

	@Override
	public int getSize() {
		return data.size();
	}

	@Override
	public String getElementAt(int index) {
		// An index out of range returns null instead of throwing.
		if (index < 0 || index >= data.size())
			return null;
		Row r = data.get(index);
		if (isMultipleMode)
			if (r.multipleAction == MultipleAction.ADD)
				return r.zone.name + " " + addedPostfix;
			else
				if (r.multipleAction == MultipleAction.REMOVE)
					return r.zone.name + " " + removedPostfix;
				else
					return r.zone.name;
		else
			return r.zone.name;
	}

	public void fireGlobalUpdate() {
		// On an empty list the reported range is 0 to -1.
		fireContentsChanged(this,0,getSize() - 1);
	}

	/**
	 * Returns the first row whose zone has this id, or -1 if none does.
	 */
	public int getElementPosById(int id) {
		int count = getSize();
		for (int i = 0; i < count; i++)
			if (data.get(i).zone.id == id)
				return i;
		return -1;
	}

	public Row getRow(int row) {
		return data.get(row);
	}

	public void addRow(Row r) {
		data.add(r);
		fireGlobalUpdate();
	}

	public void delRow(int rowIdx) {
		data.remove(rowIdx);
		fireGlobalUpdate();
	}

	public void setSingle(int empId) {
		isMultipleMode = false;
		ObjZoneSet ozs = new ObjZoneSet();
		ozs.loadForEmp(empId);
		data.clear();
		for (int i = 0; i < ozs.getCount(); i++) {
			ObjZone oz = ozs.getItem(i);
			// A link whose zone id the provider cannot resolve is left out of the list.
			Zone zone = zonesProvider.get(oz.getZoneId());
			if (zone != null) {
				Row row = new Row();
				row.zone = zone;
				row.multipleAction = null;
				data.add(row);
			}
		}
		fireGlobalUpdate();
	}

	public void setMult() {
		isMultipleMode = true;
		data.clear();
		List<Zone> zones = zonesProvider.getAll();
		for (Zone z : zones) {
			Row row = new Row();
			row.zone = z;
			row.multipleAction = MultipleAction.NO_ACTION;
			data.add(row);
		}
		fireGlobalUpdate();
	}

	public void apply(@NonNull AuditPoint auditPoint,int empId) throws SQLException {
		// The employee's stored links are loaded only on the first get(). In multiple mode with no
		// ADD or REMOVE rows, the database is never read.
		LazyLoader<ObjZoneSet> objZonesSet = new LazyLoader<>(() -> {
			try {
				ObjZoneSet data = new ObjZoneSet();
				data.loadForEmp(empId);
				return data;
			}
			catch (Exception e) {
				Common.logException(e);
				Common.fatalError(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
				return null;
			}
		});
		// Each insert or delete commits in its own transaction, so a failure partway through
		// leaves the earlier changes saved.
		if (isMultipleMode) {
			for (Row row : data)
				if (row.multipleAction == MultipleAction.ADD) {
					ObjZone oz = objZonesSet.get().findByZoneId(row.zone.id);
					// ADD inserts only when the link is missing, so an existing link is not
					// duplicated.
					if (oz == null) {
						oz = new ObjZone();
						oz.setObjId(empId);
						oz.setZoneId(row.zone.id);
						oz.insertNew(auditPoint);
					}
				}
				else
					if (row.multipleAction == MultipleAction.REMOVE) {
						ObjZone oz = objZonesSet.get().findByZoneId(row.zone.id);
						if (oz != null)
							oz.delete(auditPoint);
					}
		}
		else {
			// Insert missing zones; whatever stays in the loaded set afterwards is deleted
			for (Row row : data) {
				// Example: stored zones {1,2}, listed zones {2,3}. Zone 2 is found and taken out
				// of the loaded set, zone 3 is inserted, and zone 1 stays in the set and is
				// deleted below.
				ObjZone oz = objZonesSet.get().findByZoneId(row.zone.id);
				if (oz == null) {
					ObjZone newOz = new ObjZone();
					newOz.setObjId(empId);
					newOz.setZoneId(row.zone.id);
					newOz.insertNew(auditPoint);
				}
				if (oz != null)
					objZonesSet.get().remove(oz);
			}
			// Deleting changes only the database, not the loaded set, so indexing through it stays
			// stable.
			for (int i = 0; i < objZonesSet.get().getCount(); i++) {
				ObjZone oz = objZonesSet.get().getItem(i);
				oz.delete(auditPoint);
			}
		}
	}
}
