/*
 * Callbacks for archived-role loading, errors, archiving and archive clearing.
 */
package com.zennenia.tc.param.operatorrights.model;

public interface ArchiveRolesModelListener {

	void onLoadData();

	void onLoadDataError();

	void onArchiveRole();

	void onClearArchiveRoles();

	void onError(String error);

}
