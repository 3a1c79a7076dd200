/*
 * Checks role names for length and for uniqueness across active and archived roles, reporting each
 * failure to every active listener through onError with a localized message.
 */
package com.zennenia.tc.param.operatorrights.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.operatorrights.RoleItem;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class RoleValidator {

	final static String LOCALE_ERROR_LENGTH_NAME = "OperatorRightsEditTab.ErrorLengthName";
	final static String LOCALE_NON_UNIQUE_NAME = "OperatorRightsEditTab.NotUniqueName";

	public boolean validateName(@Nullable String name,
			List<ActiveRolesModelListener> activeListeners,
			List<RoleItem> activeTemplates, List<RoleItem> archiveTemplates) {
		// A null name fails silently, without notifying any listener.
		if (name == null) {
			return false;
		}

		// A blank name or one longer than 255 characters fails; exactly 255 characters passes.
		if (name.isBlank() || name.length() > 255) {
			activeListeners.forEach(l -> l.onError(Common.getStr(LOCALE_ERROR_LENGTH_NAME)));
			return false;
		}

		// Comparison is exact and case-sensitive, against both lists.
		if (activeTemplates.stream().anyMatch(roleItem -> roleItem.getName().equals(name))
				|| archiveTemplates.stream()
						.anyMatch(roleItem -> roleItem.getName().equals(name))) {
			activeListeners.forEach(l -> l.onError(Common.getStr(LOCALE_NON_UNIQUE_NAME)));
			return false;
		}
		return true;
	}

	public boolean validateChangedRole(RoleItem changedRole,
			List<ActiveRolesModelListener> activeListeners,
			List<RoleItem> activeTemplates, List<RoleItem> archiveTemplates) {
		// Unlike validateName, this method has no null check, so the name is used directly.
		if (changedRole.getName().isBlank() || changedRole.getName().length() > 255) {
			activeListeners.forEach(l -> l.onError(Common.getStr(LOCALE_ERROR_LENGTH_NAME)));
			return false;
		}

		// Entries with the changed role's own id are skipped, so a role that keeps its current
		// name passes.
		if (activeTemplates.stream()
				.anyMatch(item -> item.getId() != changedRole.getId()
						&& item.getName().equals(changedRole.getName()))
				|| archiveTemplates.stream()
						.anyMatch(item -> item.getId() != changedRole.getId()
								&& item.getName().equals(changedRole.getName()))) {
			activeListeners.forEach(l -> l.onError(Common.getStr(LOCALE_NON_UNIQUE_NAME)));
			return false;
		}
		return true;
	}

}
