/*
 * Backs a Swing table of port-reader entries, each row a PortReaderData whose fields pack into one
 * byte of a device configuration parameter. Rows arrive through setData, or from the int
 * constructor decoding a stored byte, and writeToConfig ORs each row's byte back into parameter 36
 * or 37. Cell reads and writes convert between the fields and the display strings in
 * PortReaderTableColumnModel. getData returns the live list, so table edits are visible to its
 * caller.
 */
package com.zennenia.tc.hwtab.confedit.portreader;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.paramtypes.PortReaderParamPanel;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class PortReaderTableDataModel extends AbstractTableModel {
    public static class PortReaderData {

        private int ap;

        private PortReaderParamPanel.ReaderDirection direction;

        private int type;

        private int reader;


        /**
         * Default row for addNew: reader 1 maps to the low byte of parameter 36 in writeToConfig.
         */
        public PortReaderData() {
            ap        = 0;
            direction = PortReaderParamPanel.ReaderDirection.A;
            type      = 0;
            reader    = 1;
        }

        /**
         * Only the low six bits of data are read: bits 0-1 give ap, bits 2-3 the direction ID and
         * bits 4-5 the type, so 0b100101 yields ap 1, direction ID 1 and type 2.
         */
        public PortReaderData(int data, int readerNum) {
            ap        = data & 0b0011;
            direction = PortReaderParamPanel.ReaderDirection.getByID((data >> 2) & 0b0011);
            type      = (data >> 4) & 0b0011;
            reader    = readerNum;
        }

        /**
         * Readers 1 and 2 use parameter 36 and readers 3 and 4 use parameter 37, with odd readers
         * in bits 0-7 and even readers in bits 8-15. Any other reader number falls back to
         * parameter 36, bits 0-7. The method refuses to overwrite a slot that already holds a
         * nonzero byte and returns false, leaving the parameter unchanged.
         */
        public boolean writeToConfig(DeviceConf conf) {
            int paramN = 36;
            int offset = 0;
            if (reader == 3 || reader == 4) paramN = 37;
            if (reader == 2 || reader == 4) offset = 8;
            int param = conf.getParam(paramN);
            int currentParam = (param >> offset) & 0xff;
            if (currentParam != 0) return false;

            // Same layout the int constructor decodes. For example, type 1, direction ID 2 and ap
            // 3 give 16 + 8 + 3 = 27. For reader 4 that becomes 27 << 8 = 6912, ORed into
            // parameter 37.
            currentParam = ((type & 0b0011) << 4) |
                    (direction.getID() << 2) |
                    ap;

            // OR is enough here only because the slot was checked to be zero above, so bits of the
            // other reader sharing the parameter are kept.
            param |= (currentParam << offset);
            conf.setParam(paramN, param);

            return true;
        }

        /**
         * Compares ap, type and direction but not reader, so entries for different readers with
         * the same settings count as equal.
         */
        public boolean isEqualsApAndDirection(PortReaderData data) {
            return this.ap == data.ap &&
                   this.type == data.type &&
                   this.direction == data.direction;
        }
    }


    private ArrayList<PortReaderData> data = new ArrayList<>();

    public void setData(ArrayList<PortReaderData> data) {
        this.data = data;
        fireTableDataChanged();
    }

    public ArrayList<PortReaderData> getData() {
        return data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (data == null) return null;
        if (row >= data.size()) return null;

        PortReaderData rowData = data.get(row);

        if (column == PortReaderTableColumnModel.COLUMN_AP) {
            // ap is stored zero-based and shown one-based, and setValueAt subtracts the 1 again.
            return String.valueOf(rowData.ap + 1);
        }
        else if (column == PortReaderTableColumnModel.COLUMN_TYPE) {
            // Combinations not listed below, such as type 1 with direction X or type 3, are shown
            // as READERTYPE_X.
            if      (rowData.type == 0 && rowData.direction == PortReaderParamPanel.ReaderDirection.A) return PortReaderTableColumnModel.READERTYPE_A;
            else if (rowData.type == 0 && rowData.direction == PortReaderParamPanel.ReaderDirection.B) return PortReaderTableColumnModel.READERTYPE_B;
            else if (rowData.type == 0 && rowData.direction == PortReaderParamPanel.ReaderDirection.X) return PortReaderTableColumnModel.READERTYPE_X;
            else if (rowData.type == 1 && rowData.direction == PortReaderParamPanel.ReaderDirection.A) return PortReaderTableColumnModel.READERTYPE_AEXT;
            else if (rowData.type == 1 && rowData.direction == PortReaderParamPanel.ReaderDirection.B) return PortReaderTableColumnModel.READERTYPE_BEXT;
            else if (rowData.type == 2 && rowData.direction == PortReaderParamPanel.ReaderDirection.A) return PortReaderTableColumnModel.READERTYPE_AALKO;
            else if (rowData.type == 2 && rowData.direction == PortReaderParamPanel.ReaderDirection.B) return PortReaderTableColumnModel.READERTYPE_BALKO;
            else return PortReaderTableColumnModel.READERTYPE_X;
        }
        else if (column == PortReaderTableColumnModel.COLUMN_PORTREADER) {
            return String.valueOf(rowData.reader);
        }
        else return "";
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        if (data == null) return;
        if (row >= data.size()) return;

        PortReaderData rowData = data.get(row);
        // Every column is edited as a String, so a non-numeric AP or reader entry makes parseInt
        // throw NumberFormatException.
        String value = (String)aValue;

        if (column == PortReaderTableColumnModel.COLUMN_AP) {
            rowData.ap = Integer.parseInt(value)-1;
        }
        else if (column == PortReaderTableColumnModel.COLUMN_TYPE) {
            // A value that is none of the listed constants leaves type and direction unchanged.
            if (value == PortReaderTableColumnModel.READERTYPE_A) {
                rowData.type = 0;
                rowData.direction = PortReaderParamPanel.ReaderDirection.A;
            }
            else if (value == PortReaderTableColumnModel.READERTYPE_B) {
                rowData.type = 0;
                rowData.direction = PortReaderParamPanel.ReaderDirection.B;
            }
            else if (value == PortReaderTableColumnModel.READERTYPE_X) {
                rowData.type = 0;
                rowData.direction = PortReaderParamPanel.ReaderDirection.X;
            }
            else if (value == PortReaderTableColumnModel.READERTYPE_AEXT) {
                rowData.type = 1;
                rowData.direction = PortReaderParamPanel.ReaderDirection.A;
            }
            else if (value == PortReaderTableColumnModel.READERTYPE_BEXT) {
                rowData.type = 1;
                rowData.direction = PortReaderParamPanel.ReaderDirection.B;
            }
            else if (value == PortReaderTableColumnModel.READERTYPE_AALKO) {
                rowData.type = 2;
                rowData.direction = PortReaderParamPanel.ReaderDirection.A;
            }
            else if (value == PortReaderTableColumnModel.READERTYPE_BALKO) {
                rowData.type = 2;
                rowData.direction = PortReaderParamPanel.ReaderDirection.B;
            }
        }
        else if (column == PortReaderTableColumnModel.COLUMN_PORTREADER) {
            rowData.reader = Integer.parseInt(value);
        }
    }

    public void addNew() {
        data.add(new PortReaderData());
        // The new row is always appended, so its index is size minus one.
        fireTableRowsInserted(data.size()-1, data.size()-1);
    }

    public void delRow(int row) {
        // ArrayList.remove throws for an out-of-range row before any event is fired.
        data.remove(row);
        fireTableRowsDeleted(row, row);
    }
}
