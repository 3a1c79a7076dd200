/*
 * Builds the three columns of the port reader table, each edited through a FilterableComboBox. The
 * access point and port columns are sized from the configuration style's minimum counts, and the
 * type column offers a fixed list of reader types. Header and type texts are looked up by key
 * through Common.getStr.
 */
package com.zennenia.tc.hwtab.confedit.portreader;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.unit1.fw.DevVar;

import javax.swing.DefaultCellEditor;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class PortReaderTableColumnModel extends DefaultTableColumnModel
{
    /**
     * Looked up once when the class loads, and offered by the type selector in this order.
     */
    final static String READERTYPE_A = Common.getStr("PortReader.Type.A");
    final static String READERTYPE_B = Common.getStr("PortReader.Type.B");
    final static String READERTYPE_X = Common.getStr("PortReader.Type.X");
    final static String READERTYPE_AEXT = Common.getStr("PortReader.Type.AExtend");
    final static String READERTYPE_BEXT = Common.getStr("PortReader.Type.BExtend");
    final static String READERTYPE_AALKO = Common.getStr("PortReader.Type.AAlko");
    final static String READERTYPE_BALKO = Common.getStr("PortReader.Type.BAlko");

    public static final int COLUMN_AP         = 1;
    public static final int COLUMN_TYPE       = 2;
    public static final int COLUMN_PORTREADER = 3;

    public PortReaderTableColumnModel(DevVar.ConfigurationStyle style)
    {
        // Preferred widths for the access point, type and port columns.
        int[] w = new int[] {150, 350, 200};

        TableColumn column;
        FilterableComboBox apSelector, typeSelector, readerSelector;

        apSelector = new FilterableComboBox();
        // Items are strings from "1" up to getMinApCount(). A count of 4 gives "1" to "4", and a
        // count of 0 leaves the list empty.
        for (int i=0; i<(style.getMinApCount()); i++)
            apSelector.addItem(String.valueOf(i+1));
        column = new TableColumn( COLUMN_AP, w[0], null, new DefaultCellEditor(apSelector) );
        column.setHeaderValue(Common.getStr("PortReader.AccessPoint"));
        column.setPreferredWidth( w[0] );
        addColumn(column);

        typeSelector = new FilterableComboBox();
        typeSelector.addItem(READERTYPE_A);
        typeSelector.addItem(READERTYPE_B);
        typeSelector.addItem(READERTYPE_X);
        typeSelector.addItem(READERTYPE_AEXT);
        typeSelector.addItem(READERTYPE_BEXT);
        typeSelector.addItem(READERTYPE_AALKO);
        typeSelector.addItem(READERTYPE_BALKO);
        column = new TableColumn( COLUMN_TYPE, w[1], null, new DefaultCellEditor(typeSelector) );
        column.setHeaderValue(Common.getStr("PortReader.Type"));
        column.setPreferredWidth( w[1] );
        addColumn(column);

        readerSelector = new FilterableComboBox();
        // Port numbers follow the same 1-based string pattern, bounded by getMinPortCount().
        for (int i=0; i<(style.getMinPortCount()); i++)
            readerSelector.addItem(String.valueOf(i+1));
        column = new TableColumn( COLUMN_PORTREADER, w[2], null, new DefaultCellEditor(readerSelector) );
        column.setHeaderValue(Common.getStr("PortReader.NPort"));
        column.setPreferredWidth( w[2] );
        addColumn(column);
    }
}
