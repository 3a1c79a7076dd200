package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Base for guest rows. It holds only the comment; subclasses decide validity.
 */
public abstract class GuestApplGuest {
    public static class GuestApplGuestTableModel extends AbstractTableModel {
        /**
         * The list is shared by reference, not copied. Changes made elsewhere show up in the table
         * only after setData or a fire call.
         */
        private ArrayList<GuestApplGuest> guests;

        public GuestApplGuestTableModel(ArrayList<GuestApplGuest> guests) {
            this.guests = guests;
        }

        public void setData(ArrayList<GuestApplGuest> guests) {
            this.guests = guests;
            fireTableDataChanged();
        }

        public ArrayList<GuestApplGuest> getData() {
            return guests;
        }

        @Override
        public int getRowCount() {
            return guests.size();
        }

        @Override
        public int getColumnCount() {
            // There is a single column, and each cell is the whole guest object, so a custom
            // renderer must draw it.
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return guests.get(rowIndex);
        }
    }

    private String comment;

    /**
     * Row id in the database (GSTAPPL_PEOPLE / GSTAPPL_CAR); 0 for a guest not read with its id.
     */
    protected int ID = 0;

    public GuestApplGuest() {
        this.comment = "";
    }

    /**
     * Reads the comment, and the ID column too when isIncludingID is set (rows of the
     * application's own tables; search results grouped from several rows carry no id).
     */
    public GuestApplGuest(ResultSet data, boolean isIncludingID) throws SQLException {
        this(data);
        if (isIncludingID)
            this.ID = data.getInt("ID");
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public GuestApplGuest(ResultSet data) throws SQLException {
        // The COMMENT column is read as raw bytes and converted by Common.bytesToStr.
        this.comment = Common.bytesToStr(data.getBytes("COMMENT"));
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public abstract boolean isValid();
}
