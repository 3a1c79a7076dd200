package com.zennenia.tc.param.ind.ui;

import com.zennenia.tc.param.ind.repos.rows.Row;

/**
 * Interface of an entity resolving and validating conflicts of applying changes
 * This entity is supposed to be managed by a caller of an editor of an object
 * and is aimed to be passed into such an editor if it is reasonable to ask a
 * user for the application of those changes to be sure or in any form
 * @param <T> type of objects be resolved conflicts for
 */
public interface ApplyingConflictsValidator<T extends Row> {
	/**
	 * Validate applying of changes to the object
	 * All conflicts found should be handled inside of this method,
	 *  also all required resolving activities should be performed
	 * @param old old object state
	 * @param updated updated object state
	 * @return true if a user agreed to perform the applying or applying doesnot
	 *  make any conflicts, otherwise it should return false
	 */
	boolean validateConflicts(T old, T updated);
}
