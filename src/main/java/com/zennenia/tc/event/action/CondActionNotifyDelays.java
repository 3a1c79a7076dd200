/*
 * A NOTIFY_DELAYS action stores a notification type, target, text, start time, a set of employee
 * or department ids, and an access-point mask. Loading reads the first four from EVACTION
 * parameter columns and the others from EVACTIONEMP and EVACTIONAP. Saving writes all of them
 * inside one transaction. Lombok generates the getters and setters, and validate checks the target
 * against the notification type.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.validation.ValidationResult;
import com.zennenia.tc.tools.validation.ValidationTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@Getter
@Setter
@NullMarked
public class CondActionNotifyDelays extends CondAction {
	private EmpNotifications.Type notificationType = EmpNotifications.Type.EMAIL;
	private String target = "";
	private String text = "";
	private LocalTime startTime = LocalTime.MIDNIGHT;
	private Vector <Integer> empDepIDs = new Vector<Integer>();
	private ApMask apMask = new ApMask();
	
	public CondActionNotifyDelays() {
		super(CondActionType.NOTIFY_DELAYS);		
	}
	
	@Override
	public void updateFromDb(ResultSet sqlRes) throws SQLException {
		super.updateFromDb(sqlRes);
		// An unrecognised name makes fromName return null, which falls back to EMAIL.
		EmpNotifications.Type type = EmpNotifications.Type.fromName(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
		this.notificationType = type != null ? type : EmpNotifications.Type.EMAIL;
		this.target = Common.bytesToStr(sqlRes.getBytes("PARAM2"));
		this.text = Common.bytesToStr(sqlRes.getBytes("PARAM3"));
		String time = Common.bytesToStr(sqlRes.getBytes("PARAM4"));
		// An empty PARAM4 means midnight; otherwise the text is in the ISO form that updateDb
		// writes with toString, for example "08:30".
		this.startTime = time.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(time);
		ResultSet sqlResult = SqlConnection.staticQuery("SELECT EMP FROM EVACTIONEMP WHERE ACTION = ?", getId());
		while(sqlResult.next()) {
			empDepIDs.add(sqlResult.getInt("EMP"));
		}
		sqlResult.close();
		apMask.loadFromDb("EVACTIONAP", "ACTION", String.valueOf(getId()), "AP", false);
	}
	
	@Override
	public void updateDb() throws SQLException {
		super.updateDb();
		// Commit is reached only if the parameter update and both link-table writes finish without
		// throwing.
		try(SyncTransaction transaction = new SyncTransaction()){
			transaction.update("UPDATE EVACTION SET PARAM1 = ?, PARAM2 = ?, PARAM3 = ?, PARAM4 = ? WHERE ID = ?", 
					Common.strToBytes(this.notificationType.name()),
					Common.strToBytes(target),
					Common.strToBytes(text),
					Common.strToBytes(startTime.toString()),
					getId());
			transaction.execute(xConnection -> updateActionEmp(xConnection, getId(), empDepIDs));
			transaction.execute(xConnection -> apMask.saveToDb(xConnection, "EVACTIONAP", "ACTION", getId(), "AP"));
			transaction.commit();
		}
	}
	
	/**
	 * Writes only the difference between the stored and wanted ids. For example, stored {1,2,3}
	 * and wanted {2,3,4} give one delete for 1 and one insert for 4. Duplicate input ids collapse
	 * in the HashSet.
	 */
	private void updateActionEmp(SqlConnection connection, int actionId, Collection<Integer> empIds) throws SQLException {
        Set<Integer> incoming = new HashSet<>(empIds);
        Set<Integer> current = new HashSet<>();
        
        ResultSet resultSet = connection.query("SELECT EMP FROM EVACTIONEMP WHERE ACTION = ?", actionId);
        while (resultSet.next())
            current.add(resultSet.getInt("EMP"));
        resultSet.close();
        
        Set<Integer> toDelete = new HashSet<>(current);
        toDelete.removeAll(incoming);
        Set<Integer> toInsert = new HashSet<>(incoming);
        toInsert.removeAll(current);

        if(!toDelete.isEmpty()) {
        	// Ids are split into batches of 1000 with PersonalTab.batches, so a single IN list
        	// stays bounded; each batch is one DELETE.
        	List<List<Integer>> batches = PersonalTab.batches(new ArrayList<>(toDelete), 1000).toList();    
			for(List<Integer> batch : batches) {
				connection.update("DELETE FROM EVACTIONEMP WHERE ACTION = ? AND EMP IN " + SqlUtils.toIdString(batch), actionId);
			}
        }
        
        if(!toInsert.isEmpty()) {
        	List<List<Integer>> batches = PersonalTab.batches(new ArrayList<>(toInsert), 1000).toList();
			for(List<Integer> batch : batches) {
				// Each batch becomes one multi-row INSERT with the ids formatted as integers. For
				// example, action 7 with batch [4, 9] gives "(7, 4),(7, 9)".
				connection.update("INSERT INTO EVACTIONEMP (ACTION, EMP) VALUES " + batch.stream()
                .map(id -> String.format("(%d, %d)", actionId, id))
                .collect(Collectors.joining(",")));
			}
        }
        
    }
	
	@Override
	public @Nullable ValidationResult validate() {
		// MAX targets are checked as chat ids and EMAIL targets as addresses; any other type
		// returns null, meaning no check applies.
		if(notificationType == EmpNotifications.Type.MAX)
			return ValidationTools.validateMaxChatId(target);
		
		if(notificationType == EmpNotifications.Type.EMAIL)
			return ValidationTools.validateEmail(target, false);
		
		return null;
	}
}
