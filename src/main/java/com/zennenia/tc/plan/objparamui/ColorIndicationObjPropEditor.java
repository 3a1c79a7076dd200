package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Редактор параметра цветовой индикации: 
 * Да, Нет
 */
public class ColorIndicationObjPropEditor extends ObjPropEditor
{
    /**
     * Допустимые значения: 
     * Да, Нет
     */
    public enum ColorIndication
    {
        //Да, Нет.
        YES, NO;
        
        /**
         * The display text is looked up from resources by the constant name, e.g.
         * "PlanObject.ColorIndication.YES".
         */
        @Override
        public String toString()
        {
            return Common.getStr("PlanObject.ColorIndication."+name());
        }
    };
    
    /**
     * Конструктор
     * @param object Объект плана, свойства которого редактируются
     * @param paramField Поле параметра, который реадктируется
     */
    public ColorIndicationObjPropEditor(PlanObject object, String paramField)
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
        // The order of adding sets the order in the list: YES first, then NO.
        r.addItem(ColorIndication.YES);
        r.addItem(ColorIndication.NO);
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
            ColorIndication.YES:ColorIndication.NO;
    }
    
    /**
     * Устанавливает значение параметра
     */
    @Override
    public void setParamValue(Object value)
    {
        // Any value that is not a ColorIndication, including null, is stored as true.
        boolean actualValue = true;
        if(value instanceof ColorIndication)
            actualValue = ((ColorIndication)value)==(ColorIndication.YES);
        super.setParamValue(actualValue, boolean.class);
    }
    
}
