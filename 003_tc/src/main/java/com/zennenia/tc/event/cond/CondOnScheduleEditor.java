package com.zennenia.tc.event.cond;

import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.OnScheduleSetEditor;

/**
 * Editor for CondOnSchedule that hands all fields to an OnScheduleSetEditor.
 */
public class CondOnScheduleEditor extends CondEditor<CondOnSchedule> {

    private OnScheduleSetEditor m_xOnScheduleSetEditor;
    
    /**
     * The same listener instance is kept so removeAllListeners can detach exactly what
     * addAllListeners attached.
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
        // Fields are pushed into the inner editor in turn; if it notifies on each setter, the data
        // is written back after each one.
        super.setData(xData);
        m_xOnScheduleSetEditor.setStartValue(m_xData.getStartDate());
        m_xOnScheduleSetEditor.setSkipActionsType(m_xData.getSkipActionsType());
        m_xOnScheduleSetEditor.setSchedule(((CondOnSchedule)m_xData).getSchedule());
    }
    
    @Override
    public void stopEditing() {
        // Lets the inner editor commit any edit still in progress.
        m_xOnScheduleSetEditor.stopEditing();
    }
    
    private void onDataChanged() {
        // Every change copies start date, schedule and skip mode together, not only the field that
        // changed.
        m_xData.setStartDate(m_xOnScheduleSetEditor.getStartValue());
        ((CondOnSchedule)m_xData).setSchedule(m_xOnScheduleSetEditor.getSchedule());
        m_xData.setSkipActionsType(m_xOnScheduleSetEditor.getSkipActionsType());
        notifyListeners();
    }

    @Override
    public void removeAllListeners() {
        m_xOnScheduleSetEditor.removeListener(m_xEditorListener);
    }
    
    @Override
    public void addAllListeners() {
        m_xOnScheduleSetEditor.addListener(m_xEditorListener);
    }
}
