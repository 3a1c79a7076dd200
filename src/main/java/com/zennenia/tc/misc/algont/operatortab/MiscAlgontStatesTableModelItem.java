package com.zennenia.tc.misc.algont.operatortab;

import java.util.Date;

/** One reached state of a pass with its time. */
public class MiscAlgontStatesTableModelItem {
    /**
     * Both fields are final and set only here; the Date is kept as the caller passed it.
     */
    private final MiscAlgontPass.PASS_STATE state;
    private final Date time;

    /**
     * Neither argument is checked, so a null state or time is stored as given.
     */
    public MiscAlgontStatesTableModelItem(MiscAlgontPass.PASS_STATE state, Date time) {
        this.state = state;
        this.time = time;
    }

    public MiscAlgontPass.PASS_STATE getState() { return state; }
    public Date getTime() { return time; }
}
