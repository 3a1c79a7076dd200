/*
 * Callbacks for an active-roles model covering data loading, errors, and role add, archive, change
 * and discard events.
 */
package com.zennenia.tc.param.operatorrights.model;

import com.zennenia.tc.param.operatorrights.RoleItem;

public interface ActiveRolesModelListener {

	void onLoadData();

	void onLoadDataError();

	void onError(String error);

	void onAddRole(RoleItem roleItem);

	void onArchiveRole();

	void onChangeRole();

	void onDiscardChangeRole();

}
