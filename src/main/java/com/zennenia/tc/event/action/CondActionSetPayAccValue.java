/*
 * Persisted event action that stores an account type id, a number, whether that number replaces
 * the account value or is added to it, and whether it targets the event's employee or a custom
 * selection. updateFromDb reads these from the EVACTION row's PARAM1 to PARAM5 byte columns, each
 * decoded as a string and then parsed. updateDb first saves the selection data and then writes all
 * five parameters back, with the selection's id going into PARAM5. Editors change the state
 * between these two calls through the setters and the PersonalFilterSelectionDataOwner methods.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.filtertree.PersonalFilterTreeSelectionData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements event action that sets or changes a pay account value.
 */
public class CondActionSetPayAccValue extends CondAction implements PersonalFilterSelectionDataOwner {

    //--------------------------------------------------------------------------------------------
    // Embedded types.
    
    /** Defines possible actions. */
    public enum ActionType {
        /** Set specified value into specified account. */
        SET_FIXED,
        /** Apply delta value (+ or -) into specified account. */
        APPLY_DELTA
    }
    
    /** Defines possible targets. */
    public enum TargetType {
        /** Event target employee. */
        EVENT_EMP,
        /** Custom selected employee. */
        CUSTOM_EMP
    }
        
    //--------------------------------------------------------------------------------------------
    // Fields.
    
    /** Action type. */
    private ActionType actionType = ActionType.SET_FIXED;
    
    /** Pay account type id. */
    private int accType;
    
    /** Action value. */
    private double value;

    /** Action target type. */
    private TargetType targetType = TargetType.EVENT_EMP;
    
    /** Custom target selection. */
    private PersonalFilterTreeSelectionData selectionData = new PersonalFilterTreeSelectionData();
    
    //--------------------------------------------------------------------------------------------
    // Lifecycle.
    
    /** Create default new object. */
    public CondActionSetPayAccValue() {
        super(CondActionType.SET_PAYACCVALUE);
    }

    @Override
    public void updateFromDb(ResultSet sqlRes) throws SQLException {
        super.updateFromDb(sqlRes);

        // A failure at any step below resets actionType, accType and value and logs the error.
        // targetType and selectionData keep whatever they held when the failure happened.
        try {
            try {
                // The target is stored as the enum constant's name, e.g. "CUSTOM_EMP". Its own
                // catch means a bad target does not stop the other parameters from loading.
                targetType = TargetType.valueOf(Common.bytesToStr(sqlRes.getBytes("PARAM4")));
            } catch (Exception e) {
                // Missing or invalid target - set default.
                targetType = TargetType.EVENT_EMP;
            }
            actionType = ActionType.valueOf(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
            accType = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM2")));
            value = Double.parseDouble(Common.bytesToStr(sqlRes.getBytes("PARAM3")));
            // Get selection data from db.
            int treeId = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM5")));
            selectionData = PersonalFilterTreeSelectionData.loadFromDatabase(treeId);
        } catch (Exception xIAE) {
            // Possibly error in action config.
            Common.logException(xIAE);
            // Set default params.
            actionType = ActionType.SET_FIXED;
            accType = 0;
            value = 0;
        }
    }
    
    @Override
    public void updateDb() throws SQLException {
        super.updateDb();
        SqlConnection sqlConnection = null;
        try {
            // Save custom selection data.
            Objects.requireNonNull(selectionData);
            // The owner name ties the selection to this action's id: id 42 gives
            // "CondAction.SetPayAccountValue.42".
            selectionData.setOwnerName("CondAction.SetPayAccountValue." + getId());
            // The selection is saved before the UPDATE so that its id can be stored in PARAM5.
            selectionData.saveToDb();
            // Save action parameters.
            sqlConnection = SqlPool.alloc();
            // The null locale keeps %d unlocalised. The five values are bound as parameters, and
            // only the id is formatted into the SQL text.
            String sQuery = String.format((Locale) null, "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=?,PARAM4=?,PARAM5=? WHERE ID=%d", getId());
            // Every value is written as text bytes: the enum names, the account id in decimal, and
            // the value as Double.toString gives it (2.5 becomes "2.5"), which updateFromDb parses
            // back.
            sqlConnection.update(sQuery, 
                    Common.strToBytes(actionType.name()), 
                    Common.strToBytes(String.valueOf(accType)), 
                    Common.strToBytes(Double.toString(value)),
                    Common.strToBytes(targetType.name()),
                    Common.strToBytes(String.valueOf(selectionData.getId())));
        } finally {
            // Runs even when saving fails; sqlConnection is still null if the failure came before
            // alloc.
            SqlPool.release(sqlConnection);
        }
    }
    
    //--------------------------------------------------------------------------------------------
    // PersonalFilterSelectionDataOwner.
    
    @Override
    public PersonalFilterTreeSelectionData getSelectionData() {
        return selectionData;
    }

    @Override
    public void setSelectionData(PersonalFilterTreeSelectionData selectionData) {
        this.selectionData = selectionData;
    }
    
    //--------------------------------------------------------------------------------------------
    // Properties.
    
    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType value) {
        this.actionType = value;
    }
    
    public int getAccType() {
        return accType;
    }

    public void setAccType(int value) {
        this.accType = value;
    }
    
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }
}
