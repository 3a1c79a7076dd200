package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Container for overview data on all badges
 */
public class BadgesOverviewData {
	/**
	 * Placeholder entry with id -1 and a null type, unlike database rows, whose type falls back to
	 * REGULAR.
	 */
	public static final BadgeOverviewData EMPTY_BADGE_ITEM= new BadgeOverviewData(-1, "", null);
	
	public static class BadgeOverviewData {
		protected int id=-1;
		protected String name="";
		protected BadgeType type=BadgeType.REGULAR;
		private boolean isSystemDefault;
		/**
		 * Creates a new object with the specified parameters
		 * @param _id ID in the database
		 * @param _name Caption name of the badge in the table
		 * @param _type Badge type
		 */
		public BadgeOverviewData(int _id, String _name, BadgeType _type) {
			super();
			this.id = _id;
			this.name = _name;
			this.type = _type;
		}
		
		/**
		 * Creates a new object and loads the data from the SQL result set
		 * @param xSqlRes SQL result set
		 * @throws SQLException 
		 */
		public BadgeOverviewData(ResultSet xSqlRes) throws SQLException {
			id=xSqlRes.getInt("ID");
			// System default templates store a localization key in NAME, which is translated here;
			// user templates store the display text itself.
			isSystemDefault=xSqlRes.getBoolean("SYSTEM_DEFAULT");
			name=isSystemDefault 
					? Common.getStr(xSqlRes.getString("NAME"))
					: xSqlRes.getString("NAME");
			// A null or empty TYPE column falls back to REGULAR; any other unknown value makes
			// valueOf throw IllegalArgumentException.
			type=(xSqlRes.getString("TYPE")==null || xSqlRes.getString("TYPE").equals("")) 
					? BadgeType.REGULAR 
					: BadgeType.valueOf(xSqlRes.getString("TYPE"));
		}

		/**
		 * The name of the badge.
		 * @return Badge name
		 */
		public final String getName() {
			return name;
		}
		/**
		 * The identifier of the badge.
		 * @return Badge identifier
		 */
		public final int getId() {
			return id;
		}
		
		/**
		 * The type of the badge.
		 * @return Badge type
		 */
		public final BadgeType getType() {
			return type;
		}
		
		@Override
		public final String toString() {
			return getName();
		}

		public boolean isSystemDefault() {
			return isSystemDefault;
		}
	}

	protected Vector<BadgeOverviewData> data=new Vector<BadgeOverviewData>();
	
	/**
	 * Downloads the badges overview data from the database.
	 */
	public void downloadFromDb() {
		// Clearing first means a reload never mixes old and new rows. On an SQL error the list is
		// left empty rather than partly filled.
		data.clear();
		SqlConnection xSql=null;
		try {
			xSql=SqlPool.alloc();
			ResultSet xSqlRes=xSql.query("SELECT ID,NAME,TYPE,SYSTEM_DEFAULT FROM BADGES2 ORDER BY ID");
			if(xSqlRes!=null) while(xSqlRes.next()) {
				BadgeOverviewData xItem = new BadgeOverviewData(xSqlRes);
				data.add(xItem);
			}
		} catch (SQLException e) {
			Common.logException(e);
			data.clear();
		} finally {
			// The pooled connection is returned on every path, including after an error.
			SqlPool.release(xSql);
		}
	}
	
	/**
	 * Creates a badges overview data and loads it.
	 */
	public BadgesOverviewData() {
		downloadFromDb();
	}
	
	/**
	 * The size of the badges overview data.
	 * @return Number of the badges.
	 */
	public int size() {
		return data.size();
	}
	
	/**
	 * Returns an item from the badges overview data by index.
	 * @param idx Index of the item.
	 * @return The badge overview item.
	 */
	public BadgeOverviewData get(int idx) {
		return data.get(idx);
	}
	
	/**
	 * Returns an item from the badges overview data by identifier.
	 * @param id Identifier of the item.
	 * @return The badge overview item or <code>null</code> if not found.
	 */
	public BadgeOverviewData getById(int id) {
		for(BadgeOverviewData x : data) if(x.getId()==id) return x;
		return null;		
	}
	
	/**
	 * Returns an item from the badges overview data by name.
	 * @param name Name of the item.
	 * @return The badge overview item or <code>null</code> if not found.
	 */
	public BadgeOverviewData getByName(String name) {
		// getName is the localized name for system defaults, so lookup by name depends on the
		// current language.
		for(BadgeOverviewData x : data) if(x.getName().equals(name)) return x;
		return null;
	}
	
	/**
	 * Returns the system default badge of the specified badge type or throws if not found.
	 * @param badgeType Badge type of the template.
	 * @return The system default badge.
	 */
	public BadgeOverviewData getSystemDefaultBadgeByType(BadgeType badgeType) {
		// Returns the first matching entry in ID order; callers must handle the exception when no
		// default exists for the type.
		for(BadgeOverviewData x : data) if(x.getType()==badgeType && x.isSystemDefault) return x;
		throw new IllegalStateException("The default template for "+badgeType+" is not found");
	}
}
