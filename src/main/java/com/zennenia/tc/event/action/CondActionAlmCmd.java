/*
 * Action holding a set of zone ids, kept in EVACTIONZONE rows, and a set of action codes, kept in
 * PARAM1 as comma-separated text. updateFromDb and updateDb first run the base load or save, then
 * handle these two sets.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.DbCommonRequests;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CondActionAlmCmd extends CondAction{
	private Set<Integer> zones = new HashSet<Integer>();
	private Set<Integer> actions = new HashSet<Integer>();

	protected CondActionAlmCmd(){
		super(CondActionType.ALM_CMD);
	}

	Set<Integer> getZones(){
		return zones;
	}

	Set<Integer> getActions(){
		return actions;
	}

	/**
	 * Copies into the existing set rather than keeping the caller's set, so later changes by the
	 * caller do not reach this action.
	 */
	void setZones(Set<Integer> zones){
		this.zones.clear();
		this.zones.addAll(zones);
	}

	void setActions(Set<Integer> actions){
		this.actions.clear();
		this.actions.addAll(actions);
	}

	@Override
	public void updateFromDb(ResultSet sqlRes) throws SQLException{
		super.updateFromDb(sqlRes);

		this.zones.clear();
		this.actions.clear();

		zones.addAll(DbCommonRequests.readSetFromDb("EVACTIONZONE", "ACTION", getId(), "ZONE"));

		String actions = Common.bytesToStr(sqlRes.getBytes("PARAM1"));
		// An empty PARAM1 means no actions; text such as "3,7,x" yields {3, 7} and logs the part
		// that does not parse.
		if(!actions.isEmpty()) {
			String[] asActions = actions.split(",");
			for (String action : asActions) {
				try {
					this.actions.add(Integer.parseInt(action));
				} catch (NumberFormatException ex) {
					Common.logException(ex);
				}
			}
		}
	}

	@Override
	public void updateDb() throws SQLException{
		super.updateDb();

		DbCommonRequests.writeSetToDb("EVACTIONZONE", "ACTION", getId(), "ZONE", (HashSet)zones);

		String actions = "";
		// Joins the ids with commas in HashSet iteration order, so {3, 7} gives "3,7"; an empty
		// set stores an empty string.
		Iterator<Integer> i = this.actions.iterator();
		while(i.hasNext()){
			actions += String.valueOf(i.next());
			if(i.hasNext())
				actions += ",";
		}

		SqlConnection connection = SqlPool.alloc();
		try {
			connection.update("UPDATE EVACTION SET PARAM1=? WHERE ID=" + getId(), new Object[]{Common.strToBytes(actions)});
		} finally {
			SqlPool.release(connection);
		}
	}
}
