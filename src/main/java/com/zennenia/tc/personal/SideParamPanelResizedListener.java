/*
 * Single no-argument callback contract; implementers receive no size or source details when
 * invoked.
 */
package com.zennenia.tc.personal;

public interface SideParamPanelResizedListener {
    public void onSideParamPanelResized();
}
