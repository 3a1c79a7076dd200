/*
 * Callbacks for whole-data refreshes and for state changes of a single entity.
 */
package com.zennenia.tc.ServerStatus;

import com.zennenia.tc.hw.ServerStatusDataHolder.StatusEntity;

public interface ServerStatusChangeListener {
    public void onGlobalDataChange();
    public void onModuleStateChanged(StatusEntity se);
}
