/*
 * Models an action that sends a text message to a target over one of the EmpNotifications
 * channels. The target, text and channel name are stored in the PARAM1, PARAM2 and PARAM3 columns
 * of the EVACTION table as bytes converted through Common. Loading and saving first run the base
 * class steps and then handle these three fields.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.validation.ValidationResult;
import com.zennenia.tc.tools.validation.ValidationTools;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jspecify.annotations.Nullable;

public class CondActionGsmSms extends CondAction
{
    String target;
    String text;
    EmpNotifications.Type notificationType;

    public CondActionGsmSms()
    {
        super(CondActionType.GSM_SMS);
        target = ""; text = "";
        // A new action starts with an empty target and empty text on the SMS channel.
        notificationType = EmpNotifications.Type.SMS;
    }

    @Override public void updateFromDb(ResultSet sqlRes) throws SQLException
    {
        // super
        super.updateFromDb(sqlRes);
        // my data
        target = Common.bytesToStr(sqlRes.getBytes("PARAM1"));
        text =  Common.bytesToStr(sqlRes.getBytes("PARAM2"));
        // The channel is read back by its enum name, which is the same name that updateDb writes.
        notificationType = EmpNotifications.Type.fromName(Common.bytesToStr(sqlRes.getBytes("PARAM3")));
    }

    @Override public void updateDb() throws SQLException
    {
        // super
        super.updateDb();
        // my data
        SqlConnection sqlConnection = null;
        try
        {
            sqlConnection = SqlPool.alloc();
            String query = "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=? WHERE ID="+getId();
            // A missing channel is saved as SMS. The field itself is also changed, so name() below
            // never runs on null.
            if (notificationType == null) notificationType = EmpNotifications.Type.SMS;
            sqlConnection.update(query,
                    Common.strToBytes(target),
                    Common.strToBytes(text),
                    Common.strToBytes(notificationType.name()));
        }
        finally
        {
        	// Because the release is in finally, the connection goes back to the pool even when
        	// the update throws.
        	SqlPool.release(sqlConnection);
        }
    }

    /**
     * Only the MAX channel has a check: its target must pass validateMaxChatId. Every other
     * channel returns null.
     */
    @Override public @Nullable ValidationResult validate()
    {
        if (notificationType == EmpNotifications.Type.MAX)
            return ValidationTools.validateMaxChatId(target);
        return null;
    }

    ///////////////////////////////
    // ACCESSORS
    ///////////////////////////////

    public void setTarget(String value) { target = value;}
    public String getTarget() { return target; }

    public void setText(String value) { text = value; }
    public String getText() { return text; }

    public void setNotificationType(EmpNotifications.Type type) { notificationType = type; }
    public EmpNotifications.Type getNotificationType() { return notificationType; }
}
