/*
 * Holds an in-memory, read-only list of IGS cards loaded from the MISC_IGS_REGISTRY table and
 * exposes it as a Swing table model. CardField names the three card values. For each it gives the
 * SQL expression used for filtering and ordering, and the conversion between a long and the stored
 * text. load builds a query from one CardField and optional bounds, keeps at most MAX_COUNT rows,
 * records the parameters it was given and notifies listeners. loadWithWaitDialog runs the same
 * load inside a wait dialog, and getValueAt serves the column indices defined in
 * IgsRegistryColumnModel.
 */
package com.zennenia.tc.misc.igs;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.WaitDialogWithPicture;

import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;

class IgsRegistry extends AbstractTableModel
{
    /**
     * Cap on rows kept per load; the query asks for one more row so that truncation can be
     * detected.
     */
    public static final int MAX_COUNT = 100000;

    enum CardField
    {
        MF_UID
        {
            public String getTableColumn()
            {
                return "MFUID";
            }
            public String valueToDbString(long value)
            {
                // Values up to 32 bits become 8 hex digits and wider values 14, so 0x1A gives
                // "0000001A" and 0x123456789 gives "00000123456789".
                return String.format((value<=0xFFFFFFFFL) ? "%08X" : "%014X", value);
            }
            public long dbStringToValue(String s)
            {
                // Prefixing '#' makes Long.decode read the text as hexadecimal, so "0000001A"
                // gives 26.
                return Long.decode("#"+s);
            }
        },
        MF_DATA
        {
            public String getTableColumn()
            {
                return "MFDATA";
            }
            public String valueToDbString(long value)
            {
                return String.format("%08X", value);
            }
            public long dbStringToValue(String s)
            {
                return Long.decode("#"+s);
            }
        },
        MS_DATA
        {
            public String getTableColumn()
            {
                // Filtered and sorted as a number: the text is plain decimal with no padding, so a
                // text comparison would put "9" after "10".
                return "CAST(MAGSTRIPE AS SIGNED)";
            }
            public String valueToDbString(long value)
            {
                // Stored as plain decimal with no padding.
                return Long.toString(value);
            }
            public long dbStringToValue(String s)
            {
                // Long.decode also reads a leading 0 as octal and a 0x prefix as hex, so this
                // relies on the unpadded decimal text that valueToDbString writes.
                return Long.decode(s);
            }
        };

        @Override
        public String toString(){
            // A localized label looked up by constant name, also used as the column header text.
            return Common.getStr("MiscIgs.CardField."+name());
        }

        public abstract String getTableColumn();
        public abstract String valueToDbString(long value);
        public abstract long dbStringToValue(String s);
    }

    private ArrayList<IgsCard> data = new ArrayList<IgsCard>();
    private boolean notAllLoaded = false;

    /**
     * Parameters of the last load, reset to null and -1 when each load starts and set again at its
     * end, even when the query failed.
     */
    private CardField loadedOrder = null;
    private long loadedRange1, loadedRange2;

    /**
     * Sentinel for an absent bound; a real bound equal to Long.MIN_VALUE cannot be expressed.
     */
    public static final long DO_NOT_RESTRICT = Long.MIN_VALUE;

    public IgsRegistry()
    {
        super();
    }

    public int getCount()
    {
        return data.size();
    }

    public IgsCard getCard(int idx)
    {
        return data.get(idx);
    }

    public boolean isNotAllLoaded()
    {
        return notAllLoaded;
    }

    public void load(CardField order, long range1, long range2)
    {
        // Earlier results are dropped before querying, so after a database error the list holds
        // only the rows read before the failure.
        data.clear();
        notAllLoaded = false;
        loadedOrder = null;
        loadedRange2 = loadedRange1 = -1;

        data.ensureCapacity(MAX_COUNT);

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ID,MFUID,MAGSTRIPE,MFDATA FROM MISC_IGS_REGISTRY ");
            // The bounds are formatted the same way the column is stored, so comparisons happen on
            // the stored text, or on its number where getTableColumn casts it.
            if(range1!=DO_NOT_RESTRICT){
                // For example, order MF_DATA with range1 16 adds WHERE MFDATA>='00000010'; a
                // range2 alone starts its own WHERE, and both together are joined with AND.
                sb.append(
                    String.format(
                        "WHERE %s>='%s' ",
                        order.getTableColumn(),
                        order.valueToDbString(range1)
                    )
                );
            }
            if(range2!=DO_NOT_RESTRICT){
                if(range1!=DO_NOT_RESTRICT){
                    sb.append("AND ");
                }else{
                    sb.append("WHERE ");
                }
                sb.append(
                    String.format(
                        "%s<='%s' ",
                        order.getTableColumn(),
                        order.valueToDbString(range2)
                    )
                );
            }
            sb.append(
                String.format(
                    "ORDER BY %s LIMIT %d",
                    order.getTableColumn(),
                    MAX_COUNT+1
                )
            );

            ResultSet sqlRes = xSqlConnection.query(sb.toString());

            while(sqlRes.next()) {
                // Rows past the cap only set the flag, so with 100001 results the first 100000 are
                // kept and notAllLoaded becomes true.
                if(data.size()>=MAX_COUNT) notAllLoaded = true;
                else {
                    IgsCard c = new IgsCard();
                    c.id = sqlRes.getInt("ID");
                    c.mfUid = CardField.MF_UID.dbStringToValue(sqlRes.getString("MFUID"));
                    c.mfData = CardField.MF_DATA.dbStringToValue(sqlRes.getString("MFDATA"));
                    c.msData = CardField.MS_DATA.dbStringToValue(sqlRes.getString("MAGSTRIPE"));
                    data.add(c);
                }
            }

        } catch (Exception e) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
            Common.logException(e);

        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        // Reached after the finally block even when an exception was caught, so the recorded
        // parameters and the change event follow every call.
        loadedOrder = order;
        loadedRange1 = range1;
        loadedRange2 = range2;

        fireGlobalUpdate();
    }

    public void loadWithWaitDialog(JFrame dialogOwner, CardField order, long range1, long range2)
    {
        class WaitDialog extends WaitDialogWithPicture
        {
            public WaitDialog()
            {
                super( dialogOwner, "" );
            }

            protected void progressProcess()
            {
                // The local class captures this method's parameters and calls the enclosing
                // registry's load from the dialog's progressProcess hook.
                IgsRegistry.this.load(order, range1, range2);
            }
        } // class WaitDialog

        WaitDialog d = new WaitDialog();
        d.start();
    }

    @Override
    public int getRowCount()
    {
        return data.size();
    }

    @Override
    public int getColumnCount()
    {
        return 108;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // MF_UID is shown in its stored hex form and the other two values in decimal; a row past
        // the end or any other column index yields null.
        if(row>=data.size())return null;
        IgsCard c = data.get(row);
        if(column==IgsRegistryColumnModel.COLUMN_MF_UID) return IgsRegistry.CardField.MF_UID.valueToDbString(c.mfUid);
        if(column==IgsRegistryColumnModel.COLUMN_MF_DATA) return Long.toString(c.mfData);
        if(column==IgsRegistryColumnModel.COLUMN_MS_DATA) return Long.toString(c.msData);
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column)
    {
        // empty
    }

    private void fireGlobalUpdate()
    {
        fireTableDataChanged();
    }

    public CardField getLoadedOrder()
    {
        return loadedOrder;
    }

    public long getLoadedRange1()
    {
        return loadedRange1;
    }

    public long getLoadedRange2()
    {
        return loadedRange2;
    }

    public void updateCard(int idx, IgsCard newValue)
    {
        // Replaces the card in place and signals a change to that single row; an index outside the
        // list makes ArrayList.set throw.
        data.set(idx, newValue);
        fireTableRowsUpdated(idx, idx);
    }

} // class IgsRegistry
