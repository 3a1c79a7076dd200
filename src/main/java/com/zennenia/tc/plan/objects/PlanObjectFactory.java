/*
 * Builds plan objects of a requested kind, either empty or filled from a database row. A single
 * shared factory is created lazily on the first call to get(). The row-based create reads the TYPE
 * column, picks the matching subclass through the type-based create and then lets that object load
 * its own fields from the same row.
 */
package com.zennenia.tc.plan.objects;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PlanObjectFactory {
	private static PlanObjectFactory instance=null;
	
	private PlanObjectFactory() {
		
	}
	
	public static PlanObjectFactory get() {
		if (instance==null) {
			instance=new PlanObjectFactory();
		}
		return instance;
	}

	/**
	 * Every current PlanObjectType constant has a branch, so null comes back only for a null type.
	 */
	public PlanObject create(PlanObjectType type) {
		if (type==PlanObjectType.TEXT) {
			return new TextPlanObject();
		}
		if (type==PlanObjectType.IMAGE) {
			return new ImagePlanObject();
		}
		if (type==PlanObjectType.ACCESS_POINT) {
			return new AccessPointPlanObject();
		}
		if (type==PlanObjectType.POLY) {
			return new PolyPlanObject();
		}
		if (type==PlanObjectType.CAMERA) {
			return new CameraPlanObject();
		}
		if (type==PlanObjectType.ALARM_LINE) {
			return new AlarmLinePlanObject();
		}
		return null;
	}

	public PlanObject create(ResultSet row) throws SQLException {
		// valueOf throws if the stored text is not exactly a constant name, so a row with an
		// unknown type fails here before any object is built.
		PlanObjectType type=PlanObjectType.valueOf(row.getString("TYPE"));
		PlanObject result = create(type);
		result.loadFromDb(row);
		return result;
	}
	
}
