/*
 * Holds one object-to-zone link from the ADOBJZONES table, filled from a result row or through
 * setters. insertNew and delete each open their own transaction, change that link, write an audit
 * record in the same transaction and then commit.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.transaction.SyncTransaction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jspecify.annotations.NonNull;

public class ObjZone {
	/**
	 * A value of -1 means unset. insertNew and delete return without doing anything while objId is
	 * still -1; zoneId is not checked.
	 */
	private int	objId	= -1;
	private int	zoneId	= -1;

	public ObjZone() {
	}

	public ObjZone(ResultSet row) throws SQLException {
		objId = row.getInt("OBJID");
		zoneId = row.getInt("ZONEID");
	}

	public int getObjId() {
		return objId;
	}

	public void setObjId(int id) {
		objId = id;
	}

	public int getZoneId() {
		return zoneId;
	}

	public void setZoneId(int id) {
		zoneId = id;
	}

	public void insertNew(@NonNull AuditPoint auditPoint) throws SQLException {
		if (objId == -1)
			return;
		try (SyncTransaction transaction = new SyncTransaction()) {
			String query = String.format("INSERT INTO ADOBJZONES (OBJID,ZONEID) VALUES (%d,%d)",objId,zoneId);
			transaction.update(query);
			// commit is only reached after both the statement and the audit succeed; an exception
			// skips it and leaves the transaction to be closed by try-with-resources.
			saveAudit(transaction,auditPoint,objId,zoneId,AuditAction.EMP_AD_ZONE_ADD);
			transaction.commit();
		}
	}

	public void delete(@NonNull AuditPoint auditPoint) throws SQLException {
		if (objId == -1)
			return;
		try (SyncTransaction transaction = new SyncTransaction()) {
			String query = String.format("DELETE FROM ADOBJZONES WHERE OBJID=%d AND ZONEID=%d",objId,zoneId);
			transaction.update(query);
			saveAudit(transaction,auditPoint,objId,zoneId,AuditAction.EMP_AD_ZONE_REMOVE);
			transaction.commit();
		}
	}

	/**
	 * empId looks up the personal data item and zoneId looks up the zone. Their names go into the
	 * description, and item.id becomes the audit's object link.
	 */
	private void saveAudit(SyncTransaction transaction,@NonNull AuditPoint point,int empId,int zoneId,AuditAction action) throws SQLException {
		PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
		AuditObject firstObject = AuditObject.of(item);
		Zone zone = Database.getZoneDataHolder().getById(zoneId);
		AuditObject secondObject = AuditObject.of(zone);
		// The zone name is passed first, then the person's name.
		AuditDescription description = AuditDescription.of(action,zone.name,item.name);
		AuditLog auditLog = AuditLog.builder(point,description)
				.firstObject(firstObject)
				.secondObject(secondObject)
				.objLink(item.id)
				.build();
		transaction.audit(auditLog);
	}
}
