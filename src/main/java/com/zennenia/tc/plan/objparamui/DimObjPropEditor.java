/*
 * Edits a double dimension parameter as text. getParamValue formats the stored Double with
 * MetricTools.valueToString and no unit. A plain JTextField edits the string, and setParamValue
 * parses it back with metres as the given unit.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.tools.MetricTools;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Редактор параметров размеров
 */
public class DimObjPropEditor extends ObjPropEditor
{
    /**
     * Конструктор
     * @param object Объект плана, свойство которого реадктируется
     * @param paramField Поле параметра, который реадктируется
     */
    public DimObjPropEditor(PlanObject object, String paramField)
    {
        super(object, paramField);
        rendererDelegate = new DefaultTableCellRenderer();
        editorDelegate = new DefaultCellEditor(new JTextField());
    }

    /**
     * Возвращает значение параметра
     */
    @Override
    public Object getParamValue()
    {
        try
        {
            Double actualValue = (Double)super.getParamValue();
            return MetricTools.valueToString(actualValue, null);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Устанавливает значение параместра
     */
    @Override
    public void setParamValue(Object value)
    {
        // Stays 0.0 when value is null or toString or stringToValue throws, so 0.0 is stored in
        // those cases.
        Double actualValue = 0.0;
        try
        {
            // Trimming drops surrounding blanks before parsing, so " 2.5 " is read as "2.5".
            String s = value.toString().trim();
            actualValue = MetricTools.stringToValue(s, MetricTools.Unit.M);
        }
        catch(Exception e)
        {
        }
        // The primitive double.class is given as the parameter type, with the Double unboxed.
        super.setParamValue(actualValue, double.class);
    }
}
