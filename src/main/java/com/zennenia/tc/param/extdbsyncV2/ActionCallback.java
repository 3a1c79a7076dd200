/*
 * Declares a one-method callback that runs an action with no arguments and no result.
 */
package com.zennenia.tc.param.extdbsyncV2;

public interface ActionCallback 
{
    void onAction();
}
