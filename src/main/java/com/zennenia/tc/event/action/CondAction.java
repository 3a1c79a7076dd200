/*
 * Base model for one action row of the EVACTION table: it holds the row id, the action type and,
 * when the subtype enables it, an ApMask stored in EVACTIONAP rows, plus an employee list stored
 * in EVACTIONEMP. Subclasses call updateFromDb and updateDb through super, then read or write
 * their own PARAM columns. Every write is keyed by the id, so it must be loaded or set before
 * saving. loadEmpSet and saveEmpSet report database errors to the user instead of throwing.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.validation.ValidationResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

public class CondAction implements Cloneable{
	// для нового экшэна, который еще не даже не добавлен в БД
	private int id = -1;
	private CondActionType type;
    // true, если данное действие поддерживает работу с списоком аппаратов
    private boolean bindsToApSet;
    // список упр. эл. (для всех действий, для которых bindsToApSet==true, иначе данный список пуст)
    private ApMask apSet;
    // true, если данное действие поддерживает работу со списоком сотрудников
    private boolean bindsToEmpSet;

	protected CondAction(CondActionType eType){
        this(eType, false, false);
	}

    protected CondAction(CondActionType eType, boolean bBindsToApSet, boolean bBindsToEmpSet){
        type = eType;
        bindsToApSet = bBindsToApSet;
        // apSet is created even when bindsToApSet is false, so getApSet returns null only after
        // setApSet(null).
        apSet = new ApMask();
        bindsToEmpSet = bBindsToEmpSet;
    }

    public boolean bindsToApSet(){
        return bindsToApSet;
    }

    public boolean bindsToEmpSet(){
        return bindsToEmpSet;
    }

	@Override
	public CondAction clone(){
		CondAction r = null;
		try{
			// super.clone copies fields one by one, so the clone shares the same ApMask object
			// with the original; the catch cannot run because the class implements Cloneable.
			r = (CondAction)super.clone();
		}catch (CloneNotSupportedException e){
			//nop
		}
		return r;
	}

	/* загрузить поле id и список аппаратов */
	public void updateFromDb(ResultSet sqlRes) throws SQLException{
        // The id is read before the device set is loaded, because that set is looked up by this
        // id.
        id = sqlRes.getInt("ID");
        if (bindsToApSet){
            apSet.loadFromDb("EVACTIONAP", "ACTION", String.valueOf(id),
                    "AP", false);
        }
    }

	/* записать в БД поля id, type, apSet(DataOwner), params */
	public void updateDb(String params) throws SQLException{
        // Device rows are written before the EVACTION row; both are keyed by id, which must
        // already hold the row's id.
        if (bindsToApSet){
            apSet.saveToDb("EVACTIONAP", "ACTION", id, "AP");
        }
		SqlConnection sqlConnection = null;
		try{
			sqlConnection = SqlPool.alloc();
			String query = "UPDATE EVACTION SET TYPE='" + type.name() + "'";
			// params is an SQL fragment appended after TYPE; for example "PARAM1='X'" with id 5
			// gives UPDATE EVACTION SET TYPE='...',PARAM1='X' WHERE ID=5, while null or empty adds
			// nothing.
			if (params != null && params.length() > 0)
				query += "," + params;
			query += " WHERE ID=" + id;
			sqlConnection.update(query);
		} finally{
			SqlPool.release(sqlConnection);
		}
	}

	/* записать в БД поля id, type, apSet(DataOwner) */
	public void updateDb() throws SQLException{
		updateDb(null);
	}

    public CondActionType getType(){
        return type;
    }

    public int getId(){
        return id;
    }

    public void setId(int value){
		id = value;
	}

    public ApMask getApSet(){
        return apSet;
    }

    public void setApSet(ApMask apMask){
        apSet = apMask;
    }

    /**
     * Returns the employee ids linked to this action; on any error it logs, shows an error dialog
     * and returns the ids read before the failure, possibly none.
     */
    public ArrayList<Integer> loadEmpSet(){
        ArrayList<Integer> r = new ArrayList<Integer>();
        SqlConnection sqlConnection = null;
        try{
            sqlConnection = SqlPool.alloc();
            ResultSet sqlResult = sqlConnection.query("SELECT EMP FROM EVACTIONEMP WHERE ACTION=" + getId());
            while (sqlResult.next()){
                r.add(sqlResult.getInt("EMP"));
            }
        } catch(Exception xE){
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return r;
        } finally{
            SqlPool.release(sqlConnection);
        }
        return r;
    }

    public void saveEmpSet(Collection<Integer> set){
        SqlConnection sqlConnection = null;
        try{
            sqlConnection = SqlPool.alloc();
            // Replaces the stored list by deleting every row for this action, then inserting one
            // row per id in the given collection.
            sqlConnection.update("DELETE FROM EVACTIONEMP WHERE ACTION=" + getId());
            for (int iEmpID : set){
                sqlConnection.update("INSERT INTO EVACTIONEMP (ACTION,EMP) VALUES (" + getId() + "," + iEmpID + ")");
            }
        } catch(Exception e){
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally{
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * Base actions have nothing to check and return null, which the annotation allows callers to
     * receive.
     */
    public @Nullable ValidationResult validate(){
        return null;
    }

}
