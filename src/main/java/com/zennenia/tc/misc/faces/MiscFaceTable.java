/*
 * Shows face results as a read-only table with one row per Person: a picture, the person's comment
 * text, and the score as a rounded percent. The JTable subclass pairs DataModel, which holds the
 * current list and answers cell queries, with ColumnModel, which defines three visible columns and
 * an image renderer. Callers replace the whole list through setData, which fires a full
 * data-changed event so the table rereads every row.
 */
package com.zennenia.tc.misc.faces;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.faces.MiscFaceResult.Person;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class MiscFaceTable extends JTable {
    private static final int FONT_SIZE = 24;
    private static final int ROW_HEIGHT = 100;

    public static class ColumnModel extends DefaultTableColumnModel {
        /**
         * These are model column indices passed to getValueAt; model column 0 has no TableColumn,
         * so it is never displayed.
         */
        public static final int COLUMN_IMAGE = 1;
        public static final int COLUMN_NAME = 2;
        public static final int COLUMN_SCORE = 3;

        class ImageCellRenderer extends JLabel implements TableCellRenderer {
            
            public ImageCellRenderer() {
                super();
                setHorizontalAlignment(SwingConstants.CENTER);
            }
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {

                // One renderer instance serves every row. On null or a non-Image value it clears
                // the icon it already holds and returns.
                if (!(value instanceof Image)) { setIcon(null); return this; }
                Image image = (Image) value;
                ImageIcon icon = new ImageIcon(image);
                setIcon(icon);
                return this;
            }
        }  
        
        public ColumnModel() {
            super();

            // Initial and preferred widths in pixels for the image, name and score columns, in
            // that order.
            int[] sizes = {70, 200, 50};
            
            // Only the image column gets its own renderer; the null renderer and editor on the
            // others leave the table's defaults in place.
            TableColumn col = new TableColumn(COLUMN_IMAGE, sizes[0], new ImageCellRenderer(), null);
            col.setHeaderValue(Common.getStr("MiscFaceTable.Image"));
            col.setPreferredWidth(sizes[0]);
            
            addColumn(col);

            col = new TableColumn(COLUMN_NAME, sizes[1], null, null);
            col.setHeaderValue(Common.getStr("MiscFaceTable.Name"));
            col.setPreferredWidth(sizes[1]);
            addColumn(col);

            col = new TableColumn(COLUMN_SCORE, sizes[2], null, null);
            col.setHeaderValue(Common.getStr("MiscFaceTable.Score"));
            col.setPreferredWidth(sizes[2]);
            addColumn(col);
        }

    }

    public static class DataModel extends AbstractTableModel {
        /**
         * Each model owns its own MiscFaceLib, which getValueAt uses to look up the picture for a
         * row.
         */
        private MiscFaceLib lib = new MiscFaceLib();
        private ArrayList<Person> data = null;

        @Override
        public int getRowCount() {
            // The field is read once into a local, so a setData that swaps the list during this
            // call cannot slip between the null check and the use.
            ArrayList<Person> dataCopy = data;
            if (dataCopy == null) return 0; 
            return dataCopy.size();
        }

        @Override
        public int getColumnCount() {
            return 108;
        }
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
        @Override
        public Object getValueAt(int row, int column) {
            ArrayList<Person> dataCopy = data;
            if (dataCopy == null) return null;
            // A row past the end of the current list yields an empty cell instead of an index
            // error.
            if (row >= dataCopy.size()) return null;
            Person current = dataCopy.get(row);
            if (column == ColumnModel.COLUMN_IMAGE) {
                // The picture is looked up by the person's comment string, the same text shown in
                // the name column.
                return lib.getByFn(current.comment);
            } else if (column == ColumnModel.COLUMN_NAME) {
                return current.comment;
            } else if (column == ColumnModel.COLUMN_SCORE) {
                // Rounds half up to a whole percent: score 0.876 gives 88.1, which truncates to 88
                // and shows as "88 %"; 0.05 gives 5.5, which truncates to 5 and shows as "05 %".
                int score = (int)(current.score * 100 + 0.5);
                return String.format("%02d %%", score);
            }
            return null;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) { }

        public void fireGlobalUpdate() {
            fireTableDataChanged();
        }
        
        /**
         * Keeps the caller's list reference rather than a copy, so the caller should not change it
         * afterwards; null makes the table show zero rows.
         */
        public void setData(ArrayList<Person> data) {
            this.data = data;
            fireGlobalUpdate();
        }
    }

    /**
     * Enlarges the table font to 24 with a bold header, and sets rows to 100 pixels so the
     * pictures have room.
     */
    public MiscFaceTable() {
        super(new DataModel(), new ColumnModel());
        Font currentFont = getFont();
        Font newFont = currentFont.deriveFont((float)FONT_SIZE);
        Font newHeaderFont = newFont.deriveFont(Font.BOLD);
        setFont(newFont);
        getTableHeader().setFont(newHeaderFont);
        setRowHeight(ROW_HEIGHT);
    }
    
    /**
     * The cast holds because the constructor installs a DataModel; replacing the model with
     * another type would make this throw.
     */
    public void setData(ArrayList<Person> value) {
        DataModel model = (DataModel)getModel();
        model.setData(value);
    }
}
