/*
 * An OSDP action that holds only a name, with -1 for both ids; toString shows just that name.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;

public class DummyAction extends IndicationAction {
    public DummyAction(String name) {
        super(-1L, -1, name, ActionType.OSDP);
    }

    @Override
    public String toString() {
        return super.getName();
    }
}
