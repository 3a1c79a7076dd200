/*
 * Renders cells of the account editor table so that the pending multiple-mode action of each row
 * can be seen. The row's action is read from the table's model, which is cast to the editor's data
 * model. ADD and REMOVE rows are drawn in bold, and the foreground color follows the action unless
 * the row is selected while the table has focus.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class EmpAccEditorCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer
{
  /**
   * Both colors are read once from the look and feel defaults, when the class is loaded.
   */
  private static final Color foreground = UIManager.getLookAndFeelDefaults().getColor("Table.foreground");
  private static final Color selectionForeground = UIManager.getLookAndFeelDefaults().getColor("Table.selectionForeground");

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    Font actionFont = table.getFont().deriveFont(Font.BOLD);
    Font normalFont = table.getFont();

    JLabel xObj = (JLabel) super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
    // Uses the row index passed in as a model row, so view and model row order are taken to match.
    EmpAccEditorDataModel dm = (EmpAccEditorDataModel) table.getModel();
    EmpAccEditorDataModel.MultAction multAction = dm.getRow(row).multAction;

    if((multAction == EmpAccEditorDataModel.MultAction.ADD) || (multAction == EmpAccEditorDataModel.MultAction.REMOVE))
      xObj.setFont(actionFont);
    else
      xObj.setFont(normalFont);

    // Without an action, the selection color is used only when the row is selected and the table
    // has focus; a selected row in an unfocused table keeps the normal color.
    if(multAction == null)
    {
      xObj.setForeground(isSelected ? (table.hasFocus() ? selectionForeground : foreground) : foreground);
    }
    else
    {
      // Selection with focus takes priority, then REMOVE rows use the error color and NO_ACTION
      // rows the gray theme color.
      if(isSelected && table.hasFocus())
        xObj.setForeground(selectionForeground);
      else if(multAction == EmpAccEditorDataModel.MultAction.ADD)
        xObj.setForeground(foreground);
      else if(multAction == EmpAccEditorDataModel.MultAction.REMOVE)
        xObj.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
      else if(multAction == EmpAccEditorDataModel.MultAction.NO_ACTION)
        xObj.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
    }

    return xObj;
  }
}
