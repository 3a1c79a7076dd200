/*
 * A Swing panel that edits one DayRule through a column of sub-editors chosen by the current rule
 * type and absence mode. The constructor places every editor with absolute bounds and forwards
 * each one's change notifications to this panel's own listeners. setRuleType records the type and
 * mode and picks which editors are visible. setDay then gives the rule's live lists to the
 * matching editors, so the type has to be set before the day for the right lists to load.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.JPanel;

public class DayRuleEditor extends JPanel implements Notifier {
    protected DayRule dayRule;

    protected JPanel rangesPanel;
    protected RangesSetEditor inEditor;
    protected RangesSetEditor outEditor;
    protected RangesSetEditor unlockedEditor, lockedEditor, normalEditor;
    protected RangesSetEditor workEditor, breakEditor;
    protected FloatingSetEditor floatingBreakSetEditor;

    /**
     * Read by setDay to choose which lists to load, and changed only through setRuleType.
     */
    protected AccessRule.Type ruleType = AccessRule.Type.NORMAL;
    protected AccessRule.AbsenceMode absenceMode = AccessRule.AbsenceMode.FIXED;

    public DayRuleEditor() {
        setLayout(null);
        setOpaque(false);

        // With a null layout every child is placed with setBounds: each editor is 110 pixels tall
        // and they are stacked 115 apart, so the fourth NORMAL editor ends at 455 of the 505-pixel
        // height.
        setSize(195, 505);
        int y = 0;
        // Each sub-editor's notification is passed on to this panel's listeners, so outside code
        // subscribes once, here.
        Notifier.Callback cl = this::notifyNotifierListeners;

        rangesPanel = new JPanel(null);
        rangesPanel.setOpaque(false);

        inEditor = new RangesSetEditor(Common.getStr("rules.in"));
        inEditor.addNotifierListener(cl);
        inEditor.setOpaque(false);
        inEditor.setBounds(0, y, 195, 110);
        y += 115;
        rangesPanel.add(inEditor);

        outEditor = new RangesSetEditor(Common.getStr("rules.out"));
        outEditor.addNotifierListener(cl);
        outEditor.setOpaque(false);
        outEditor.setBounds(0, y, 195, 110);
        y += 115;
        rangesPanel.add(outEditor);

        workEditor = new RangesSetEditor(Common.getStr("rules.work"));
        workEditor.addNotifierListener(cl);
        workEditor.setOpaque(false);
        workEditor.setBounds(0, y, 195, 110);
        y += 115;
        rangesPanel.add(workEditor);

        breakEditor = new RangesSetEditor(Common.getStr("rules.break"));
        breakEditor.addNotifierListener(cl);
        breakEditor.setOpaque(false);
        breakEditor.setBounds(0, y, 195, 110);
        int iBreakY = y; // the floating break editor takes the place of the fixed one
        rangesPanel.add(breakEditor);

        unlockedEditor = new RangesSetEditor(Common.getStr("MngState.Unlocked"));
        unlockedEditor.addNotifierListener(cl);
        unlockedEditor.setOpaque(false);
        // The MNGSTATE editors take the top three slots of the NORMAL editors; setRuleType shows
        // only one group at a time.
        y = 0;
        unlockedEditor.setBounds(0, y, 195, 110);

        lockedEditor = new RangesSetEditor(Common.getStr("MngState.Locked"));
        lockedEditor.addNotifierListener(cl);
        lockedEditor.setOpaque(false);
        y += 115;
        lockedEditor.setBounds(0, y, 195, 110);

        normalEditor = new RangesSetEditor(Common.getStr("MngState.Normal"));
        normalEditor.addNotifierListener(cl);
        normalEditor.setOpaque(false);
        y += 115;
        normalEditor.setBounds(0, y, 195, 110);

        unlockedEditor.setVisible(false);
        lockedEditor.setVisible(false);
        normalEditor.setVisible(false);

        rangesPanel.add(unlockedEditor);
        rangesPanel.add(lockedEditor);
        rangesPanel.add(normalEditor);

        floatingBreakSetEditor = new FloatingSetEditor(Common.getStr("rules.break"));
        floatingBreakSetEditor.addNotifierListener(cl);
        floatingBreakSetEditor.setOpaque(false);
        // Only the location is set here; this class never sets the editor's size.
        floatingBreakSetEditor.setLocation(0, iBreakY);
        floatingBreakSetEditor.setVisible(false);
        rangesPanel.add(floatingBreakSetEditor);

        rangesPanel.setBounds(0, 0, 195, 505);
        add(rangesPanel);
    }

    public void setDay(DayRule xDayRule) {
        dayRule = xDayRule;

        // A null rule, or a type other than NORMAL and MNGSTATE, clears every editor.
        if (dayRule == null || (!AccessRule.Type.NORMAL.equals(ruleType) && !AccessRule.Type.MNGSTATE.equals(ruleType))) {
            inEditor.setData(null);
            outEditor.setData(null);
            workEditor.setData(null);
            breakEditor.setData(null);
            floatingBreakSetEditor.setData(null);
            unlockedEditor.setData(null);
            lockedEditor.setData(null);
            normalEditor.setData(null);
        } else {
            // Only the editors for the current type and absence mode are loaded; the others keep
            // whatever they held before.
            if (AccessRule.Type.NORMAL.equals(ruleType)) {
                // The rule's own vectors are passed, not copies.
                inEditor.setData(dayRule.getIn());
                outEditor.setData(dayRule.getOut());
                workEditor.setData(dayRule.getWorkArray());
                if (AccessRule.AbsenceMode.FIXED.equals(absenceMode))
                    breakEditor.setData(dayRule.getBreakArray());
                else if (AccessRule.AbsenceMode.FLOATING.equals(absenceMode))
                    floatingBreakSetEditor.setData(dayRule.getBreakDayTimeFloating());
            } else if (AccessRule.Type.MNGSTATE.equals(ruleType)) {
                unlockedEditor.setData(dayRule.unlocked);
                lockedEditor.setData(dayRule.locked);
                normalEditor.setData(dayRule.normal);
            }
        }
    }

    /**
     * Asks each RangesSetEditor to end any edit in progress.
     */
    public void stopEditing() {
        inEditor.stopEditing();
        outEditor.stopEditing();
        workEditor.stopEditing();
        breakEditor.stopEditing();
        unlockedEditor.stopEditing();
        lockedEditor.stopEditing();
        normalEditor.stopEditing();
    }

    // For the rules tab's RuleDataItem, whose days keep fixed breaks.
    public void setRuleType(RuleDataItem.Type eRuleType, boolean isShowWrkTime) {
        // valueOf throws IllegalArgumentException for a name that AccessRule.Type lacks.
        setRuleType(AccessRule.Type.valueOf(eRuleType.name()), isShowWrkTime, AccessRule.AbsenceMode.FIXED);
    }

    public void setRuleType(AccessRule.Type eRuleType, boolean isShowWrkTime, AccessRule.AbsenceMode eAbsenceMode) {
        // MNGSTATE never shows work time, so the flag is forced off for it.
        isShowWrkTime = (AccessRule.Type.MNGSTATE.equals(eRuleType)) ? false : isShowWrkTime;

        ruleType = eRuleType;
        absenceMode = eAbsenceMode;
        switch (ruleType) {
            case MNGSTATE:
                inEditor.setVisible(false);
                outEditor.setVisible(false);
                workEditor.setVisible(false);
                breakEditor.setVisible(false);
                floatingBreakSetEditor.setVisible(false);
                unlockedEditor.setVisible(true);
                lockedEditor.setVisible(true);
                normalEditor.setVisible(true);
                break;
            // Every type other than MNGSTATE gets the NORMAL layout. Breaks appear only together
            // with work time, and then only the editor for the absence mode: FLOATING with work
            // time shows floatingBreakSetEditor in breakEditor's place.
            default:
                inEditor.setVisible(true);
                outEditor.setVisible(true);
                workEditor.setVisible(isShowWrkTime);
                if (isShowWrkTime) {
                    breakEditor.setVisible(AccessRule.AbsenceMode.FIXED.equals(eAbsenceMode));
                    floatingBreakSetEditor.setVisible(AccessRule.AbsenceMode.FLOATING.equals(eAbsenceMode));
                } else {
                    breakEditor.setVisible(false);
                    floatingBreakSetEditor.setVisible(false);
                }
                unlockedEditor.setVisible(false);
                lockedEditor.setVisible(false);
                normalEditor.setVisible(false);
                break;
        } // switch
    }

    /**
     * Passes the enabled state to every sub-editor, hidden ones included, so an editor shown later
     * already has the right state.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        inEditor.setEnabled(isEnabled);
        outEditor.setEnabled(isEnabled);
        workEditor.setEnabled(isEnabled);
        breakEditor.setEnabled(isEnabled);
        unlockedEditor.setEnabled(isEnabled);
        lockedEditor.setEnabled(isEnabled);
        normalEditor.setEnabled(isEnabled);
        floatingBreakSetEditor.setEnabled(isEnabled);
    }
}
