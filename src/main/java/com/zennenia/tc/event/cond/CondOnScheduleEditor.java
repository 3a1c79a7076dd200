/*
 * A Swing editor for CondOnSchedule that hands the work to an OnScheduleSetEditor. It converts
 * between the condition's start date string and schedule map and the Scheduler object that editor
 * uses. Changes reported by the inner editor are copied back into the condition before this editor
 * notifies its own listeners. addAllListeners and removeAllListeners attach and detach that single
 * listener.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.Scheduler;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.OnScheduleSetEditor;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

public class CondOnScheduleEditor extends CondEditor<CondOnSchedule> {

    private OnScheduleSetEditor m_xOnScheduleSetEditor;
    
    /**
     * A single stored instance, so removeNotifierListener detaches exactly the object that
     * addNotifierListener attached.
     */
    private EditorListener m_xEditorListener = new EditorListener() {
        public void onDataChanged() {
            CondOnScheduleEditor.this.onDataChanged();
        }
    };
    
    public CondOnScheduleEditor() {
        
        m_xOnScheduleSetEditor = new OnScheduleSetEditor();
        add(m_xOnScheduleSetEditor);
        m_xOnScheduleSetEditor.setLocation(0, 10);
        
        addAllListeners();
        
        setSize(580, 220);
    }
    
    @Override
    public void setData(Object xData) {
        super.setData(xData);
        // The inner editor edits a Scheduler (start date and schedule); it has no field for the
        // skip mode, which keeps its loaded value.
        m_xOnScheduleSetEditor.setData(new Scheduler(Common.strToDateNoTime(m_xData.getStartDate()), false,
                m_xData.getSchedule()));
    }
    
    @Override
    public void stopEditing() {
        m_xOnScheduleSetEditor.stopEditing();
    }
    
    /**
     * If the inner editor holds incomplete data, getData throws IncompleteEntityException, and the
     * condition is left unchanged with no notification. A null start date is saved as an empty
     * string.
     */
    private void onDataChanged() {
        try {
            Scheduler xScheduler = m_xOnScheduleSetEditor.getData();
            m_xData.setStartDate(xScheduler.startDate == null ? "" : Common.dateToStrNoTime(xScheduler.startDate));
            m_xData.setSchedule(xScheduler.schedule);
        } catch (IncompleteEntityException xE) {
            return;
        }
        notifyListeners();
    }

    @Override
    public void removeAllListeners() {
        m_xOnScheduleSetEditor.removeNotifierListener(m_xEditorListener);
    }
    
    @Override
    public void addAllListeners() {
        m_xOnScheduleSetEditor.addNotifierListener(m_xEditorListener);
    }
}
