package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.users.UsersList;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * States of the selected pass: state, time, and the operator who confirmed it (for the states an
 * operator sets: check good, check bad, guest entered main area).
 */
@SuppressWarnings("serial")
public class MiscAlgontStatesTableModel extends AbstractTableModel {
    private static final String[] COLUMNS = {
        "MiscAlgontPasses.StatesTable.Column.State",
        "MiscAlgontPasses.StatesTable.Column.Time",
        "MiscAlgontPasses.StatesTable.Column.Operator"
    };

    private final ArrayList<MiscAlgontStatesTableModelItem> data;
    // operator logins, looked up once when the operator id is set
    private String checkGoodOp = "";
    private String checkBadOp = "";
    private String enteredMainAreaOp = "";

    public MiscAlgontStatesTableModel(ArrayList<MiscAlgontStatesTableModelItem> data) {
        this.data = data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return Common.getStr(COLUMNS[column]);
    }

    @Override
    public Object getValueAt(int row, int column) {
        MiscAlgontStatesTableModelItem item = data.get(row);
        switch (column) {
            case 0: return item.getState();
            case 1: return item.getTime() == null ? "" : Common.formatDatetime(item.getTime());
            // The login comes from the model's fields, not the row, so every row with the same
            // state shows the same operator.
            case 2: return operatorOf(item.getState());
            default: return null;
        }
    }

    /**
     * Only these three states carry an operator; any other state gets an empty cell.
     */
    private String operatorOf(MiscAlgontPass.PASS_STATE state) {
        if (state == MiscAlgontPass.PASS_STATE.S_CHECK_GOOD) {
            return checkGoodOp;
        } else if (state == MiscAlgontPass.PASS_STATE.S_CHECK_BAD) {
            return checkBadOp;
        } else if (state == MiscAlgontPass.PASS_STATE.G_ENTERED_MAIN_AREA) {
            return enteredMainAreaOp;
        }
        return "";
    }

    private static String loginOf(int opId) {
        // An id of zero or below means no operator and skips the lookup. An unknown id yields an
        // empty string, so the cell is never null.
        String login = opId > 0 ? UsersList.getUserLogin(opId) : null;
        return login == null ? "" : login;
    }

    public void setCheckGoodOpId(int checkGoodOpId) {
        this.checkGoodOp = loginOf(checkGoodOpId);
        // This is a full refresh because any row's operator cell may change. Each setter fires its
        // own refresh, so setting all three repaints three times.
        fireTableDataChanged();
    }

    public void setCheckBadOpId(int checkBadOpId) {
        this.checkBadOp = loginOf(checkBadOpId);
        fireTableDataChanged();
    }

    public void setEnteredMainAreaOpId(int enteredMainAreaOpId) {
        this.enteredMainAreaOp = loginOf(enteredMainAreaOpId);
        fireTableDataChanged();
    }
}
