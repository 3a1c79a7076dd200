/*
 * Declares a single no-argument notification hook for changes to a query.
 */
package com.zennenia.tc.param.extdbsyncV2;

public interface SingleQueryListener {
    void onQueryChanged();
}
