/*
 * Defines the three columns of the port map table, each edited through a FilterableComboBox filled
 * with fixed choices: the available logic lines, access points 1 to 4, and the available ports.
 * Header texts are looked up by key through Common.getStr.
 */
package com.zennenia.tc.hwtab.confedit.portmap;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.unit1.fw.DevVar;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PortMapTableColumnModel extends DefaultTableColumnModel
{
    /**
     * Data model indices that the TableColumns below read their values from.
     */
    public static final int COLUMN_LINE     = 1;
    public static final int COLUMN_AP       = 2;
    public static final int COLUMN_PORT     = 3;
    
    /**
     * Shows a cell as a centered check box, reusing one panel and one check box for every cell it
     * paints.
     */
    class InvertCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer
    {
        JPanel panel;
        JCheckBox checkBox;

        public InvertCellRenderer()
        {
            super();
            panel = new JPanel();
            panel.setLayout(new BorderLayout());
            checkBox = new JCheckBox();
            checkBox.setOpaque(false);
            panel.add(checkBox, BorderLayout.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The superclass call is used only for its selection and focus colors, which are
            // copied onto the panel and check box. The box is ticked only for a Boolean true; null
            // or any other value shows it unticked.
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            checkBox.setSelected((value!=null) && (value instanceof Boolean) && ((Boolean) value).booleanValue());
            panel.setBackground(component.getBackground());
            checkBox.setForeground(component.getForeground());
            return panel;
        }
    }

    public PortMapTableColumnModel(DevVar.ConfigurationStyle style)
    {
        // Preferred widths in pixels for the line, access point and port columns, in that order.
        int[] w = new int[] {400, 100, 300};

        TableColumn column;

        FilterableComboBox lineSelector = new FilterableComboBox();
        for (LogicLine logicLine : LogicLine.getAvailableLines())
            lineSelector.addItem(logicLine);
        // A null renderer lets the JTable choose its default renderer for the column's value
        // class.
        column = new TableColumn( COLUMN_LINE, w[0], null, new DefaultCellEditor(lineSelector) );
        column.setHeaderValue(Common.getStr("PortMapTableColumnModel.Line"));
        column.setPreferredWidth( w[0] );
        addColumn(column);

        FilterableComboBox apSelector = new FilterableComboBox();
        for (int ap=0; ap<4; ap++)
            apSelector.addItem(ap+1);
        column = new TableColumn( COLUMN_AP, w[1], null, new DefaultCellEditor(apSelector) );
        column.setHeaderValue(Common.getStr("PortMapTableColumnModel.Ap"));
        column.setPreferredWidth( w[1] );
        addColumn(column);

        FilterableComboBox portSelector = new FilterableComboBox();
        for (Port port : Port.getAvailablePorts())
            portSelector.addItem(port);
        column = new TableColumn( COLUMN_PORT, w[2], null, new DefaultCellEditor(portSelector) );
        column.setHeaderValue(Common.getStr("PortMapTableColumnModel.Port"));
        column.setPreferredWidth( w[2] );
        addColumn(column);
    }
}
