package com.zennenia.tc.event.action;

/**
 * Do nothing event editor
 */
public class CondActionDoNothingEditor
        extends CondActionEditor<CondActionDoNothing> {

    public CondActionDoNothingEditor() {
        super();
        // Zero size overrides the base 430x50, since this action has no fields of its own to show.
        setSize(0, 0);
    }

    /**
     * Set data for editor
     * @param xData
     */
    @Override
    public void setData(CondActionDoNothing xData) {
        super.setData(xData);
    }
}
