package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Редактор параметра автотекста тревоги: 
 * Да, Нет
 */
public class AutoTextObjPropEditor extends ObjPropEditor
{
    /**
     * Допустимые значения: 
     * Да, Нет
     */
    public enum AlarmAutoText
    {
        //Да, Нет.
        YES, NO;
        
        @Override
        public String toString()
        {
            // The display text is looked up from resources by the constant name, e.g.
            // "PlanObject.AutoText.YES".
            return Common.getStr("PlanObject.AutoText."+name());
        }
    };
    
    /**
     * Конструктор
     * @param object Объект плана, свойства которого редактируются
     * @param paramField Поле параметра, который реадктируется
     */
    public AutoTextObjPropEditor(PlanObject object, String paramField)
    {
        super(object, paramField);
        rendererDelegate = new DefaultTableCellRenderer();
        editorDelegate = new DefaultCellEditor(createComboBox());
    }
    
    /**
     * Создаёт выпадающий список с допустимыми значениями
     * @return Выпадающий список с допустимыми значениями
     */
    private JComboBox<Object> createComboBox()
    {
        JComboBox<Object> r = new JComboBox<Object>();
        // The order of adding sets the order in the drop-down list: YES first, then NO.
        r.addItem(AlarmAutoText.YES);
        r.addItem(AlarmAutoText.NO);
        return r;
    }
    
    /**
     * Возвращает значение параметра
     */
    @Override
    public Object getParamValue()
    {
        // The stored value is a boolean; a null stored value makes the unboxing throw, as it is
        // not caught here.
        return ((Boolean)super.getParamValue())?
            AlarmAutoText.YES:AlarmAutoText.NO;
    }
    
    /**
     * Устанавливает значение параметра
     */
    @Override
    public void setParamValue(Object value)
    {
        // Any value that is not an AlarmAutoText, including null, is stored as true.
        boolean actualValue = true;
        if(value instanceof AlarmAutoText)
            actualValue = ((AlarmAutoText)value)==(AlarmAutoText.YES);
        super.setParamValue(actualValue, boolean.class);
    }
    
}
