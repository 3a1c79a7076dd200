/*
 * Edits a Color parameter through a NamedColorComboBox. Cell values travel wrapped in
 * NamedColorComboBox.Item: getParamValue wraps the stored Color, and setParamValue unwraps it
 * before writing. The allowNullColor flag goes straight to the combo box. A custom renderer shows
 * the colour as a NamedColorPanel instead of text.
 */
package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.tools.NamedColorComboBox;
import com.zennenia.tc.tools.NamedColorPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Редактор свойств плана цветом
 */
public class ColorObjPropEditor extends ObjPropEditor
{
    /**
     * Конструктор.
     * @param object Объект плана, свойство которого реадктируется
     * @param paramField Поле параметра, который реадктируется
     * @param allowNullColor Разрешается ли null в качестве цвета
     */
    public ColorObjPropEditor(PlanObject object, String paramField, boolean allowNullColor)
    {
        super(object, paramField);
        rendererDelegate = new Renderer();
        editorDelegate = new DefaultCellEditor(new NamedColorComboBox(allowNullColor));
    }

    /**
     * Возвращает значение параметра
     */
    @Override
    public Object getParamValue()
    {
        try
        {
            // If the stored value is not a Color, the cast throws and the cell gets null.
            Color actualValue = (Color)super.getParamValue();
            return new NamedColorComboBox.Item(actualValue);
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
        // Stays null when the value is not an Item, or is null and makes getColor throw. In those
        // cases a null colour is written.
        Color actualValue = null;
        try
        {
            NamedColorComboBox.Item item = (NamedColorComboBox.Item)value;
            actualValue = item.getColor();
        }
        catch(Exception e)
        {
        }
        super.setParamValue(actualValue, Color.class);
    }
    
    
    /**
     * Рисует параметр в ячейке таблицы с выпадающим списком
     */
    private class Renderer implements TableCellRenderer
    {
        public Renderer()
        {
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            NamedColorComboBox.Item item = (NamedColorComboBox.Item)value;
            Color color = item.getColor();
            // A cell that has focus or is selected gets a grey background, otherwise a white one.
            if(hasFocus || isSelected)
                colorPanel.setBackground(Color.LIGHT_GRAY);
            else
                colorPanel.setBackground(Color.WHITE);
            colorPanel.setColor(color);
            return colorPanel;
        }
        
        /**
         * One panel per renderer is reused for every cell. The black it is built with is replaced
         * by setColor on each call.
         */
        private NamedColorPanel colorPanel = new NamedColorPanel(Color.BLACK);
    }
    
    
}
