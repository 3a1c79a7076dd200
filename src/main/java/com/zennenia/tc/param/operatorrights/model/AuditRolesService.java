/*
 * Writes audit log entries for role operations: creating, copying, archiving and updating roles,
 * and clearing the role archive. Each public method derives a child audit point from the injected
 * parent point, builds an AuditDescription and an AuditLog, and passes the log to the caller's
 * SyncTransaction. Entries are therefore written within that transaction, and any SQLException
 * reaches the caller. Add and copy share one helper that records the role name as the new value,
 * while updates record only a changed name and flipped flag grants.
 */
package com.zennenia.tc.param.operatorrights.model;

import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.param.operatorrights.Grant;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.personal.Profile;

import java.sql.SQLException;
import java.util.Vector;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AuditRolesService {

	/**
	 * Resource keys for the button or sub-tab that each child audit point is created with.
	 */
	private final static String LOCALE_ADD_ROLE_BUTTON = "OperatorRightsEditTab.AddToolText";
	private final static String LOCALE_COPY_ROLE_BUTTON = "OperatorRightsEditTab.CopyToolText";

	private final static String LOCALE_ARCHIVE_ROLE_BUTTON = "OperatorRightsEditTab.ArchiveToolText";
	private final static String LOCALE_ROLE_SETTINGS = "OperatorRightsEditTab.RoleSettings";
	private final static String LOCALE_CLEAR_ARCHIVE = "OperatorRightsEditTab.ClearArchiveToolText";

	/**
	 * Parent point for every child point created below; Lombok's generated constructor takes it as
	 * its only argument.
	 */
	private final AuditPoint auditPoint;

	public void saveAddAudit(SyncTransaction transaction, RoleItem role) throws SQLException {
		AuditPoint addAuditPoint = AuditPoint.createNonNull(
				AuditPointType.BUTTON, LOCALE_ADD_ROLE_BUTTON, auditPoint);
		AuditDescription description = AuditDescription.of("Add",
				AuditAction.ROLE_CREATE, role.getName());

		saveCreateAudit(transaction, addAuditPoint, description, role);
	}

	/**
	 * The description carries the role's name followed by copyName, while the logged object and
	 * the ROLE_NAME value both come from role.
	 */
	public void saveCopyAudit(SyncTransaction transaction, RoleItem role, String copyName)
			throws SQLException {
		AuditPoint copyAuditPoint = AuditPoint.createNonNull(
				AuditPointType.BUTTON, LOCALE_COPY_ROLE_BUTTON, auditPoint);
		AuditDescription description = AuditDescription.of("Copy",
				AuditAction.ROLE_CREATE, role.getName(), copyName);

		saveCreateAudit(transaction, copyAuditPoint, description, role);
	}

	private void saveCreateAudit(SyncTransaction transaction, AuditPoint point,
			AuditDescription description, RoleItem role) throws SQLException {
		AuditObject object = AuditObject.of(role);

		AuditValuesMap newValues = new AuditValuesMap();
		newValues.add(AuditField.ROLE_NAME, role.getName());

		AuditLog auditLog = AuditLog.builder(point, description)
				.newValues(newValues)
				.firstObject(object).build();

		transaction.audit(auditLog);
	}

	/**
	 * Archiving is logged as ROLE_UPDATE with no values, only the role as the audited object.
	 */
	public void saveArchiveAudit(SyncTransaction transaction, RoleItem role) throws SQLException {
		AuditPoint archiveAuditPoint = AuditPoint.createNonNull(
				AuditPointType.BUTTON, LOCALE_ARCHIVE_ROLE_BUTTON, auditPoint);
		AuditObject object = AuditObject.of(role);
		AuditDescription description = AuditDescription.of(AuditAction.ROLE_UPDATE,
				role.getName());

		AuditLog auditLog = AuditLog.builder(archiveAuditPoint, description)
				.firstObject(object).build();

		transaction.audit(auditLog);
	}

	public void saveUpdateAudit(SyncTransaction transaction, RoleItem oldRole, RoleItem appliedRole,
			Vector<Profile.FlagField> itemFlagFields) throws SQLException {
		AuditPoint applyAuditPoint = AuditPoint.createNonNull(
				AuditPointType.SUB_TAB, LOCALE_ROLE_SETTINGS, auditPoint);
		AuditObject object = AuditObject.of(oldRole);
		AuditDescription description = AuditDescription.of(AuditAction.ROLE_UPDATE,
				oldRole.getName());

		AuditValuesMap newValues = new AuditValuesMap();
		if (!oldRole.getName().equals(appliedRole.getName())) {
			newValues.add(AuditField.ROLE_NAME, appliedRole.getName());
		}
		// Only grants that flip between the two roles are logged. For example, old ("x", true)
		// with applied ("x", false) logs the flag's text with false. A flag that is unchanged, or
		// absent from either role, adds nothing. Matching goes through contains, so it depends on
		// Grant equality.
		for (Profile.FlagField flag : itemFlagFields) {

			if (oldRole.getGrants().contains(new Grant(flag.fieldName, true))
					&& appliedRole.getGrants().contains(new Grant(flag.fieldName, false))) {
				newValues.add(flag.getText(), false);
			} else if (oldRole.getGrants().contains(new Grant(flag.fieldName, false))
					&& appliedRole.getGrants().contains(new Grant(flag.fieldName, true))) {
				newValues.add(flag.getText(), true);
			}
		}

		AuditLog auditLog = AuditLog.builder(applyAuditPoint, description)
				.newValues(newValues)
				.firstObject(object).build();

		// An update with no changed name or flag writes no entry, although the log is still built
		// beforehand.
		if (!newValues.isEmpty()) {
			transaction.audit(auditLog);
		}
	}

	/**
	 * Clearing the archive records no object and no values.
	 */
	public void saveClearArchiveAudit(SyncTransaction transaction) throws SQLException {
		AuditPoint clearArchiveAuditPoint = AuditPoint.createNonNull(
				AuditPointType.BUTTON, LOCALE_CLEAR_ARCHIVE, auditPoint);
		AuditDescription description = AuditDescription.of(AuditAction.ROLE_CLEAR_ARCHIVE);

		AuditLog auditLog = AuditLog.builder(clearArchiveAuditPoint, description).build();

		transaction.audit(auditLog);
	}

}
