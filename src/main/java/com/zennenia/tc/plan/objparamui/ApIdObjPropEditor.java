package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.plan.objects.PlanObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class ApIdObjPropEditor extends ObjPropEditor
{    
    /**
     * Значение, содержащее в себе ID и имя хардвейра точки доступа
     */
    public static class Value
    {
        /**
         * Конструктор
         * @param id ID устройства
         * @param name Имя устройства
         */
        public Value(int id, String name)
        {
            // An id of 0 means no access point is set: the name argument is ignored and a
            // localized placeholder is shown, so null may be passed for it.
            this.id = id;
            if (id == 0)
                dispName = Common.getStr("PlanObject.param.apIdNotSet");
            else
                dispName = name + " (" + id + ")";
        }
        
        /**
         * Возвращает ID точки доступа
         * @return ID точки доступа
         */
        public int getId()
        {
            return id;
        }
        
        /**
         * Возвращает отображаемое имя точки доступа
         * @return Отображаемое имя точки доступа
         */
        @Override
        public String toString()
        {
            return dispName;
        }
        
        /**
         * Посчитывает хэш-код.
         * @return Хэш-код
         */
        @Override
        public int hashCode()
        {
            // Equality and hash use only the id, so two values with the same id but different
            // display names are equal; this keeps hashCode consistent with equals.
            return id;
        }

        /**
         * Сравнивает текущее значение с переданным
         * @param obj Переданное значение
         * @return true, если значения одинаковы, false в противном случае
         */
        @Override
        public boolean equals(Object obj)
        {
            // The null check is redundant with instanceof but harmless; any non-Value object
            // compares unequal.
            if(obj == null)
                return false;
            if(!(obj instanceof Value))
                return false;
            Value objImpl = (Value)obj;
            return id == objImpl.id;
        }
        
        private int id;
        private String dispName;
    }
    
    
    /**
     * Конструктор
     * @param object Объект плана, свойства которого редактируются
     * @param paramField Поле параметра, который реадктируется
     */
    public ApIdObjPropEditor(PlanObject object, String paramField)
    {
        super(object, paramField);
        rendererDelegate = new Renderer();
        editorDelegate = new Editor();
        // The editor listens to the shared panel so that choosing or resetting an access point in
        // the panel ends cell editing at once.
        apPanel.addListener((ActionListener)editorDelegate);
    }

    /**
     * Возвращает значение параметра
     */
    @Override
    public Object getParamValue()
    {
        try
        {
            // The stored parameter is an int id; a missing or wrongly typed value makes the cast
            // or unboxing throw, and the cell then shows null.
            Integer actualValue = (Integer)super.getParamValue();
            Value r;
            // Id 0 skips the name lookup, since it means no access point is selected.
            if(actualValue==0)
                r = new Value(actualValue, null);
            else
                r = new Value(actualValue, TurnStateData.get().getApName(actualValue));
            return r;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Устанавливает значение параметра
     */
    @Override
    public void setParamValue(Object value)
    {
        // Anything that is not a Value, including null, is stored as id 0, which clears the access
        // point.
        Integer actualValue = 0;
        try
        {
            Value valueImpl = (Value)value;
            actualValue = valueImpl.getId();
        }
        catch(Exception e)
        {
        }
        super.setParamValue(actualValue, int.class);
    }
    
    
    /**
     * Рисует параметр в ячейке таблицы
     */
    private class Renderer extends DefaultTableCellRenderer
    {
        /**
         * Конструктор
         */
        public Renderer()
        {
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The renderer and editor share one panel instance, so its background and label are
            // reset on every call to avoid carrying over state from another cell.
            if(isSelected)
                apPanel.setBackground(Color.LIGHT_GRAY);
            else
                apPanel.setBackground(Color.WHITE);
            // Assumes the value is a non-null Value; a null value from getParamValue would throw
            // here.
            Value v = (Value)value;
            apPanel.setApName(v.toString());
            return apPanel;
        }
    }
    
    
    /**
     * Редактор параметра в ячейке таблицы
     */
    private class Editor extends AbstractCellEditor implements TableCellEditor, ActionListener
    {
        /**
         * Конструктор
         */
        public Editor()
        {
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            apPanel.setBackground(Color.LIGHT_GRAY);
            Value v = (Value)value;
            // The panel must hold the current value before editing starts, so that
            // getCellEditorValue returns it if the user leaves the cell unchanged.
            apPanel.setAp(v);
            apPanel.setApName(v.toString());
            return apPanel;
        }

        @Override
        public Object getCellEditorValue()
        {
            return apPanel.getAp();
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Any panel action commits the edit immediately, so getCellEditorValue is read
            // straight after a choice or reset.
            stopCellEditing();
        }
    }
    
    
    // Панель с элементом выбора хардвейра ТД в ячейке таблицы
    private ApPanel apPanel = new ApPanel();
}
