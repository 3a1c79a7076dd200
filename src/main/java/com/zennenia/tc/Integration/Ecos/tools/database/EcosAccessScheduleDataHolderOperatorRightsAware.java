/*
 * Lazily created singleton over the access schedule holder obtained from Database. Reads pass
 * straight through. Create, update and delete each check an ActiveUser flag on every call and
 * silently skip the delegate when the flag is missing.
 */
package com.zennenia.tc.Integration.Ecos.tools.database;

import com.zennenia.tc.Integration.Ecos.AccessSchedule;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.users.ActiveUser;

import java.util.Collection;

public class EcosAccessScheduleDataHolderOperatorRightsAware {
  private static EcosAccessScheduleDataHolderOperatorRightsAware instance = null;
  private final EcosAccessScheduleDataHolder delegate;

  private EcosAccessScheduleDataHolderOperatorRightsAware() {
    delegate = Database.getEcosAccessScheduleDataHolder();
  }

  public static EcosAccessScheduleDataHolderOperatorRightsAware getInstance() {
    // Created on the first call and reused afterwards; the delegate is fetched from Database only
    // once.
    if (instance == null) instance = new EcosAccessScheduleDataHolderOperatorRightsAware();
    return instance;
  }

  public Collection<AccessSchedule> findAllWithoutDefaultNoAccess() {
    return delegate.findAllWithoutDefaultNoAccess();
  }

  public AccessSchedule create(AccessSchedule accessSchedule) {
    // Returns null rather than throwing when the user lacks the add flag, so callers must check
    // for null.
    if (!ActiveUser.getFlag("USER_T_ECOS_ADD_ELEMENT")) return null;

    return delegate.create(accessSchedule);
  }

  public void update(AccessSchedule accessSchedule) {
    // Without the edit flag, neither the repository nor the cache is touched, and the caller gets
    // no signal.
    if (!ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT")) return;

    delegate.update(accessSchedule);
  }

  public void delete(AccessSchedule accessSchedule) {
    // Without the delete flag, the schedule stays in both the repository and the cache.
    if (!ActiveUser.getFlag("USER_T_ECOS_DELETE_ELEMENT")) return;

    delegate.delete(accessSchedule);
  }
}
