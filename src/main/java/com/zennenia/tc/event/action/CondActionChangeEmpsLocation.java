/*
 * Action storing an employee selection, a set of zone ids used as a filter, and a target zone id.
 * The selection is saved as its own object, whose id goes into PARAM1; the filter ids go into
 * PARAM2 as comma-separated text, and the zone goes into PARAM3. On load the selection is fetched
 * by that id. On save it is first stored under an owner name built from this action's id, then the
 * three columns are written.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.filtertree.PersonalFilterTreeSelectionData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CondActionChangeEmpsLocation extends CondAction implements PersonalFilterSelectionDataOwner{
	private PersonalFilterTreeSelectionData selectionData = new PersonalFilterTreeSelectionData();
	private Set<Integer> filterZoneId = new HashSet<>();
	private int zone = 0;

	public CondActionChangeEmpsLocation(){
		super(CondActionType.CHANGE_EMP_LOCATION);
	}

	@Override
	public void updateFromDb(ResultSet sqlRes) throws SQLException{
		super.updateFromDb(sqlRes);
		int treeId = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
		selectionData = PersonalFilterTreeSelectionData.loadFromDatabase(treeId);

		String zoneFilter = Common.bytesToStr(sqlRes.getBytes("PARAM2"));
		// An empty PARAM2 leaves the current filter set as it was; otherwise "2,5" becomes {2, 5}.
		if (!zoneFilter.isEmpty()){
			filterZoneId = Arrays.stream(zoneFilter.split(",")).map(Integer::parseInt).collect(Collectors.toSet());
		}

		zone = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM3")));
	}

	@Override
	public void updateDb() throws SQLException {
		super.updateDb();
		SqlConnection xSqlConnection = null;
		try{
			Objects.requireNonNull(selectionData);
			// The owner name ties the selection to this action, for example action 12 gives
			// "CondAction.ChangeEmployeeLocation.12", so the id must be final before saving.
			selectionData.setOwnerName("CondAction.ChangeEmployeeLocation." + getId());
			selectionData.saveToDb();

			xSqlConnection = SqlPool.alloc();
			String sQuery = "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=? WHERE ID=" + getId();
			// getId is read after saveToDb, so PARAM1 holds the selection's id as it stands after
			// saving.
			xSqlConnection.update(sQuery, Common.strToBytes(String.valueOf(selectionData.getId())), Common.strToBytes(filterZoneId.stream().map(String::valueOf).collect(Collectors.joining(","))),Common.strToBytes(String.valueOf(zone)));
		} finally{
			SqlPool.release(xSqlConnection);
		}
	}

	@Override
	public PersonalFilterTreeSelectionData getSelectionData(){
		return selectionData;
	}

	@Override
	public void setSelectionData(PersonalFilterTreeSelectionData value){
		selectionData = value;
	}

	/**
	 * Keeps the caller's set itself, so later changes by the caller show up in the next save.
	 */
	public void setFilterZoneId(Set<Integer> filterZoneId){
		this.filterZoneId = filterZoneId;
	}

	public Set<Integer> getFilterZoneId(){
		return filterZoneId;
	}

	public void setZone(int zone){
		this.zone = zone;
	}

	public int getZone(){
		return zone;
	}
}
