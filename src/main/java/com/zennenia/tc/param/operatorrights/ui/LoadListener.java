/*
 * Callbacks that signal a load has started, finished or failed.
 */
package com.zennenia.tc.param.operatorrights.ui;

public interface LoadListener {

    void onProgress();

    void onResult();

    void onError();

}
