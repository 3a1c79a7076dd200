/*
 * Loads a wagon job's extra data: one WagonDataAct per MISCMES_WAGON row, with its materials from
 * MISCMES_WAGON_WD, and one WagonNextActionAct per MISCMES_WAGONACTION row, both selected by the
 * job id. Once both lists are filled, load hands off to the base class. Each load clears and
 * refills the two lists held here. The getters return those same list objects, so a caller holding
 * one sees its contents change after the next load.
 */
package com.zennenia.tc.misc.mes.workstations.wagontab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.mes.workstations.MiscMesJob;
import com.zennenia.tc.misc.mes.workstations.MiscMesMaterialsHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class MiscMesWagonJob extends MiscMesJob {
	/**
	 * One wagon row with the materials listed for it; nothing changes its fields after
	 * construction.
	 */
	public static class WagonDataAct {
		private Date date;
		private String deliveryNoteNo;
		private Date shipmentDate;
		private Date arrivalDate;
		
		private ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials;
		
		public WagonDataAct(Date date, String deliveryNoteNo, Date shipmentDate, Date arrivalDate, ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials) {
			this.date = date;
			this.deliveryNoteNo = deliveryNoteNo;
			this.shipmentDate = shipmentDate;
			this.arrivalDate = arrivalDate;
			this.materials = materials;
		}
		
		public Date getDate() {
			return date;
		}
		
		public String getDeliveryNoteNo() {
			return deliveryNoteNo;
		}
		
		public Date getShipmentDate() {
			return shipmentDate;
		}
		
		public Date getArrivalDate() {
			return arrivalDate;
		}
		
		public ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> getMaterials() {
			return materials;
		}
	}
	
	/**
	 * One next-action row: when it was recorded and the operation name.
	 */
	public static class WagonNextActionAct {
		private Date date;
		
		private String operationName;
		
		public WagonNextActionAct(Date date, String operationName) {
			this.date = date;
			this.operationName = operationName;
		}
		
		public Date getDate() {
			return date;
		}
		
		public String getOperationName() {
			return operationName;
		}
	}
	
	private ArrayList<WagonDataAct> wagonDataActs = new ArrayList<WagonDataAct>();
	private ArrayList<WagonNextActionAct> wagonNextActionActs = new ArrayList<WagonNextActionAct>();
	
	public ArrayList<WagonDataAct> getWagonDataActs() {
		return wagonDataActs;
	}
	
	public ArrayList<WagonNextActionAct> getWagonNextActionActs() {
		return wagonNextActionActs;
	}

	public MiscMesWagonJob(MiscMesWagonJobOverviewData data) throws SQLException {
		super(data);
	}
	
	@Override
	public void load(SqlConnection db) throws SQLException {
		// Load wagon data:
		String query;
		query = "SELECT * FROM MISCMES_WAGON WHERE JOB_ID = '"+id+"'";
		
		ResultSet rs = db.query(query);
		wagonDataActs.clear();
		
		// A second pooled connection runs the per-wagon material query, so the outer result set
		// from db is not used for another query while it is still being read.
		SqlConnection con = SqlPool.alloc();
		try {
			while(rs.next()) {
				int wagonId = rs.getInt("ID");
				Date date = rs.getTimestamp("TIME");
				String deliveryNoteNo = Common.bytesToStr(rs.getBytes("DELIVERY_NOTE_NO"));
				Date shipmentDate = rs.getTimestamp("SHIPMENT_DATE");
				Date arrivalDate = rs.getTimestamp("ARRIVAL_DATE");
				ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial> materials = new ArrayList<MiscMesMaterialsHolder.MiscMesTypeMaterial>();
				
				query = "SELECT * FROM MISCMES_WAGON_WD WHERE WAGON_ID = '"+wagonId+"'";
				ResultSet r = con.query(query);
				while(r.next()) {
					String code = Common.bytesToStr(r.getBytes("TYPE"));
					int weight = r.getInt("WEIGHT");
					int pieces = r.getInt("PIECES");
					
					// Use the known material name, or the code itself if the material is unknown
					int i;
					// Linear search of the known materials by code; a match copies its name into a
					// new material object.
					for(i = 0; i < MiscMesMaterialsHolder.get().getMaterials().size(); i++) {
						MiscMesMaterialsHolder.MiscMesMaterial m = MiscMesMaterialsHolder.get().getMaterials().get(i);
						if(m.getCode().equals(code)) {
							materials.add(new MiscMesMaterialsHolder.MiscMesTypeMaterial(new MiscMesMaterialsHolder.MiscMesMaterial(code, m.getName()), weight, pieces));
							break;
						}
					}
					// The loop ends without a match only when i reaches the list size. For
					// example, code X9 checked against 3 known materials ends with i at 3, so X9
					// becomes both the code and the name.
					if(i == MiscMesMaterialsHolder.get().getMaterials().size()) {
						materials.add(new MiscMesMaterialsHolder.MiscMesTypeMaterial(new MiscMesMaterialsHolder.MiscMesMaterial(code, code), weight, pieces));
					}
				}
				
				wagonDataActs.add(new WagonDataAct(date, deliveryNoteNo, shipmentDate, arrivalDate, materials));
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			// Released whether the wagon loop completes or throws, since the SQLException is
			// passed on to the caller.
			SqlPool.release(con);
			con = null;
		}
		
		// Load wagon next action data:
		query = "SELECT * FROM MISCMES_WAGONACTION WHERE JOB_ID = '"+id+"'";
		
		rs = db.query(query);
		wagonNextActionActs.clear();
		
		while (rs.next()) {
			Date date = rs.getTimestamp("TIME");
			String operationName = Common.bytesToStr(rs.getBytes("OPERATION_NAME"));
			
			wagonNextActionActs.add(new WagonNextActionAct(date, operationName));
		}
		
		// Base data is loaded after both wagon lists, on the same db connection.
		super.load(db);
	}
}
