/*
 * Single shared holder of the OD types, loaded from ODTYPES sorted by name and created on the
 * first get(). Adding, removing and replacing only change the in-memory lists. saveToDb then
 * applies them on one pooled connection: removals, then saving every remaining type, then
 * replacements, then notifying listeners such as ODTypesCombo. reload rebuilds all three lists,
 * discarding pending changes, and notifies listeners.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.editor.Notifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class ODTypesManager implements Notifier{

	//Singleton
	private static ODTypesManager instance = null;
	
	private Vector<ODType> types;
	/*
	 * removed and replaced ODTypes, applied to the database in saveToDb
	 */
	private Vector<ODType> remTypes;
	/**
	 * Stored in pairs: each even index holds the type being replaced and the next index its
	 * replacement.
	 */
	private Vector<ODType> repTypes;
	
	private ODTypesManager() {
		reload();
	}
	
	public static ODTypesManager get() {
		if (instance == null) {
			instance = new ODTypesManager();
		}
		return instance;
	}
	
	public void reload() {
		types = new Vector<ODType>();
		remTypes = new Vector<ODType>();
		repTypes = new Vector<ODType>();
		
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			
			String query = "SELECT * FROM ODTYPES ORDER BY NAME";
			ResultSet result = xSqlConnection.query(query);
			
			while (result.next()) {
				types.add(new ODType(result));
			}
		} catch (SQLException xE) {
			xE.printStackTrace();
			Common.logException(xE);
			// A read failure is logged and reported as fatal; types keeps whatever rows were read
			// before the error.
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			// Released in finally so the pooled connection is returned on failure too.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		notifyNotifierListeners();
	}
	
	public Vector<ODType> getODTypes() {
		return types;
	}
	
	public ODType addODType(String name) {
		ODType newType = new ODType(name);
		types.add(newType);
		return newType;
	}
	
	public void removeODType(ODType type) {
		remTypes.add(type);
		// Removal uses equals, which for ODType is object identity.
		types.remove(type);
	}
	
	public void replaceODType(ODType replaceableType, ODType replacmentType) {
		repTypes.add(replaceableType);
		repTypes.add(replacmentType);
		types.remove(replaceableType);
	}
	
	public void saveToDb() {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			
			//remove deleted
			for (ODType type: remTypes) {
				type.removeFromSql(xSqlConnection);
			}
			
			// Saving before replacing gives a newly added replacement type its row, which
			// replaceFromSql looks up by name.
			for (ODType type: types) {
				type.saveToDb(xSqlConnection);
			}
			
			//update where to replace
			for (int i = 0; i < repTypes.size(); i += 2) {
				// Steps by two through the pairs, e.g. indices 0 and 1 are the first replaced type
				// and its replacement.
				repTypes.get(i ).replaceFromSql(xSqlConnection, repTypes.get(i + 1));
			}
			notifyNotifierListeners();
			
		} catch (Exception xE){
			xE.printStackTrace();
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	public boolean containsName(String name) {
		for (ODType type: types) {
			// Exact, case-sensitive comparison.
			if (type.getName().equals(name))
				return true;
		}
		return false;
	}

	public ODType getODTypeById(int id) {
		for (ODType type: types) {
			if (type.getId() == id)
				return type;
		}
		return null;
	}

}
