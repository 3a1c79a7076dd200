/*
 * Renders every cell of the employee rules table and marks rows that carry a multi-mode action.
 * ADD and REMOVE rows are bold; REMOVE rows use the error color and NO_ACTION rows gray, while the
 * rest use the look-and-feel table foreground. The selection foreground is used only when the row
 * is selected and the table has focus.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class EmpRulesEditorCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

    /**
     * Read once when the class loads, so later look-and-feel changes do not affect these two
     * colors.
     */
    private static final Color foreground = UIManager.getLookAndFeelDefaults().getColor("Table.foreground");
    private static final Color selectionForeground = UIManager.getLookAndFeelDefaults().getColor("Table.selectionForeground");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Both fonts come from the table's font, which super also applies to the component.
        Font normalFont = table.getFont();
        Font actionFont = normalFont.deriveFont(Font.BOLD);

        // super sets the text and default colors first; the code below then overrides the font and
        // foreground.
        JLabel xObj = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        //--- override font
        EmpRuleTableDataModel dm = (EmpRuleTableDataModel) table.getModel();
        // The row index passed in is used directly as the model row.
        EmpRuleTableDataModel.MultAction multAction = dm.getRow(row).multAction;
        if (multAction == EmpRuleTableDataModel.MultAction.ADD || multAction == EmpRuleTableDataModel.MultAction.REMOVE) {
            xObj.setFont(actionFont);
        } else {
            xObj.setFont(normalFont);
        }

        //--- override foreground
        if (multAction == null) {
            // Rows with no action are drawn like ordinary table cells.
            xObj.setForeground(isSelected && table.hasFocus() ? selectionForeground : foreground);
        } else {
            if (isSelected && table.hasFocus()) {
                xObj.setForeground(selectionForeground);
            } else if (multAction == EmpRuleTableDataModel.MultAction.ADD) {
                xObj.setForeground(foreground);
            } else if (multAction == EmpRuleTableDataModel.MultAction.REMOVE) {
                xObj.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            } else if (multAction == EmpRuleTableDataModel.MultAction.NO_ACTION) {
                xObj.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
            }
        }
        return xObj;
    }
}
