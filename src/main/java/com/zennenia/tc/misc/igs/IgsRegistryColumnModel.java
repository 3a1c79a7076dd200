/*
 * Builds the registry table's column model: three columns, each 100 wide, whose model indices 1 to
 * 3 are the ones IgsRegistry.getValueAt answers. Headers come from the localized CardField labels,
 * and the null renderer and editor leave both to the table's defaults.
 */
package com.zennenia.tc.misc.igs;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class IgsRegistryColumnModel extends DefaultTableColumnModel
{
    public static final int COLUMN_MF_UID = 1;
    public static final int COLUMN_MF_DATA = 2;
    public static final int COLUMN_MS_DATA = 3;

    public IgsRegistryColumnModel()
    {
        super();

        TableColumn xColumn;

        xColumn = new TableColumn( COLUMN_MF_UID, 100, null, null );
        xColumn.setHeaderValue(IgsRegistry.CardField.MF_UID.toString());
        addColumn( xColumn );

        xColumn = new TableColumn( COLUMN_MF_DATA, 100, null, null );
        xColumn.setHeaderValue(IgsRegistry.CardField.MF_DATA.toString());
        addColumn( xColumn );

        xColumn = new TableColumn( COLUMN_MS_DATA, 100, null, null );
        xColumn.setHeaderValue(IgsRegistry.CardField.MS_DATA.toString());
        addColumn( xColumn );
    }

}
