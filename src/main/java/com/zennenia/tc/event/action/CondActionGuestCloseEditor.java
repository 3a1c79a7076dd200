/*
 * Editor panel for CondActionGuestClose that adds no controls, so it is sized to zero and only
 * hands data to the base editor.
 */
package com.zennenia.tc.event.action;

public class CondActionGuestCloseEditor extends CondActionEditor<CondActionGuestClose> {
    public CondActionGuestCloseEditor() {
        super();
        setSize(0,0);
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
    }
}
