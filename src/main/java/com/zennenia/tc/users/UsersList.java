/*
 * Reads user accounts from the PERSONAL table. An instance caches the id and login of every
 * enabled user, sorted by login, and static helpers resolve one user by id, login, card key or
 * Active Directory domain and DN. updateFromDb must run before the cached accessors return
 * anything. Each query path logs a database error, shows it through Common.fatalErrorNoOwner and
 * returns null or -1, the same values it uses for not found. The static helpers borrow a
 * connection from SqlPool and release it in finally, while updateFromDb opens and closes its own.
 */
package com.zennenia.tc.users;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.EmpTools;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Vector;

public class UsersList
{
    // ------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------
    private Vector<Item> data = new Vector<Item>();

    // ------------------------------------------------------------------------
    // Item class
    // ------------------------------------------------------------------------
    public static class Item
    {
        /**
         * PERSONAL.ID of the user, the same id the static lookups return.
         */
        public int id;
        public String login;

        public int getId()
        {
            return id;
        }

        public String getLogin()
        {
            return login;
        }

        /**
         * Makes an item print as its login.
         */
        public String toString()
        {
            return login;
        }
    }

    // ------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------
    public void updateFromDb()
    {
        // Because the list is cleared first, a failed reload leaves only the rows read before the
        // error.
        data.clear();
        SqlConnection xCommonConnection = null;

        try
        {
            xCommonConnection = SqlConnectionFactory.createSqlConnection();
            // Only enabled users are loaded, ordered by login, which also sets the checkbox order
            // in UserSelDialog.
            ResultSet sqlRes = xCommonConnection.query("SELECT ID,USER_LOGIN FROM PERSONAL WHERE USER_ENABLED=1 ORDER BY USER_LOGIN");
            while (sqlRes.next())
            {
                Item item = new Item();
                item.id = sqlRes.getInt("ID");
                // The login column is read as raw bytes and converted with Common.bytesToStr.
                item.login = Common.bytesToStr(sqlRes.getBytes("USER_LOGIN"));
                data.add(item);
            }
        }
        catch (Exception xE)
        {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return;
        }
        finally
        {
            // Runs even after the return in catch, so the connection is closed on both paths.
            if (xCommonConnection != null)
            {
                xCommonConnection.close();
            }
        }
    }

    public Vector<Item> getData()
    {
        // Returns the internal vector itself, so changes by the caller or a later updateFromDb
        // show through.
        return data;
    }

    public int getCount()
    {
        return data.size();
    }

    public Item getItem(int index)
    {
        return data.get(index);
    }

    public HashSet<Integer> getIdSet()
    {
        // Builds a new set on each call; duplicate ids collapse, so its size can be below
        // getCount().
        HashSet<Integer> r = new HashSet<Integer>();
        for (Item item : data)
        {
            r.add(item.getId());
        }
        return r;
    }

    // ------------------------------------------------------------------------
    // Static Internals
    // ------------------------------------------------------------------------
    public static String getUserLogin(int userId)
    {
        // Returns the login of the enabled user with this id, or null when there is none;
        // ChangePassFrameV2 relies on that null to choose its audit path.
        SqlConnection xCommonConnection = null;

        try
        {
            xCommonConnection = SqlPool.alloc();
            ResultSet sqlRes = xCommonConnection.query("SELECT USER_LOGIN FROM PERSONAL WHERE USER_ENABLED=1 AND ID=" + userId);
            if (!sqlRes.next())
            {
                return null;
            }
            return Common.bytesToStr(sqlRes.getBytes("USER_LOGIN"));
        }
        catch (Exception xE)
        {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return null;
        }
        finally
        {
            if (xCommonConnection != null)
            {
                SqlPool.release(xCommonConnection);
            }
        }
    }

    /**
     * Searches only the cached list, without database access; it returns the first match, or null
     * before updateFromDb or when the id is not among enabled users.
     */
    public String getCachedUserLogin(int userId)
    {
        for (Item item : data)
        {
            if (item.getId() == userId)
            {
                return item.getLogin();
            }
        }
        return null;
    }

    /**
     * Unlike the id lookups, this one also requires STATUS='AVAILABLE'; the login is passed as a
     * query parameter, and -1 means no such user or a database error.
     */
    public static int getUserId(String login)
    {
        SqlConnection xCommonConnection = null;

        try
        {
            xCommonConnection = SqlPool.alloc();
            ResultSet sqlRes = xCommonConnection.query("SELECT ID FROM PERSONAL WHERE USER_ENABLED=1 AND STATUS='AVAILABLE' AND USER_LOGIN=?", login);
            if (!sqlRes.next())
            {
                return -1;  // Not found
            }
            return sqlRes.getInt("ID");
        }
        catch (Exception xE)
        {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return -1;
        }
        finally
        {
            if (xCommonConnection != null)
            {
                SqlPool.release(xCommonConnection);
            }
        }
    }

    /**
     * An employee id of 0 from EmpTools.getEmpIdByKey gives -1 at once; any other id is returned
     * only if it has an enabled user row, e.g. a key for employee 42 gives 42 when PERSONAL row 42
     * has USER_ENABLED=1, otherwise -1.
     */
    public static int getUserByCard(String sKey)
    {
        int empId = EmpTools.getEmpIdByKey(sKey);
        return empId==0 ? -1 : getUserId(empId);
    }

    /**
     * Resolves the domain id by name, then the enabled user with that domain id and DN; a second
     * matching row at either step is logged and gives -1, and no matching user also gives -1.
     */
    public static int getUserByAd(String sSspiDomainName, String sSspiUserDn)
    {
        // Allocated outside the try, so an exception from alloc itself is not caught by this
        // method.
        final SqlConnection xSqlConnection = SqlPool.alloc();
        int idDomain = -1;
        int idEmp = -1;

        try
        {
            ResultSet sqlRes = xSqlConnection.query("SELECT ID FROM ADDOMAINS WHERE DOMAIN_NAME=?", sSspiDomainName);
            if (sqlRes.next())
            {
                idDomain = sqlRes.getInt("ID");
            }
            if (sqlRes.next())
            {
                Common.log("Error: int getUserByAd-> domains > 1 ");
                return -1;
            }

            sqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE USER_ENABLED=1 AND AD_DOMAIN_ID=" + idDomain + " AND AD_USER_DN=?",
                sSspiUserDn);
            if (sqlRes.next())
            {
                idEmp = sqlRes.getInt("ID");
            }
            if (sqlRes.next())
            {
                Common.log("Error: int getUserByAd-> emp > 1");
                return -1;
            }
            return idEmp;
        }
        catch (Exception xE)
        {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return -1;
        }
        finally
        {
            if (xSqlConnection != null)
            {
                SqlPool.release(xSqlConnection);
            }
        }
    }
    
    /**
     * Returns empId itself when an enabled user row has that id, otherwise -1; it confirms the id
     * rather than mapping it to another.
     */
    public static int getUserId(int empId) {
        SqlConnection xSqlConnection=null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            ResultSet sqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE USER_ENABLED=1 AND ID=" + empId);
            if (!sqlRes.next())
            {
                return -1;  // Not found
            }
            return sqlRes.getInt("ID");
        }
        catch (Exception xE)
        {
            Common.logException(xE);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return -1;
        }
        finally
        {
            if (xSqlConnection != null)
            {
                SqlPool.release(xSqlConnection);
            }
        }
    }
}
