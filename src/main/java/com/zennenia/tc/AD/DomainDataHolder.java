/*
 * Keeps one shared, in-memory list of the domains stored in the ADDOMAINS table, along with an
 * index from row ID to item. updateFromDb reads every row into a fresh list and map, replaces both
 * fields only after the whole read succeeds, and then notifies Notifier listeners; a DomainCombo
 * built with its listener enabled registers here and rebuilds its items on that notification.
 * Readers get the live list through getData, or look up single items by ID or by name.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.editor.Notifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DomainDataHolder implements Notifier {
    private Vector<DomainDataItem> data = new Vector<>();
    private Map<Integer, DomainDataItem> idToItemMap = new HashMap<>();
    /**
     * Created eagerly when the class loads, so get never returns null and the private constructor
     * prevents any other instance.
     */
    private static final DomainDataHolder instance = new DomainDataHolder();

    public static DomainDataHolder get(){
        return instance;
    }
    private DomainDataHolder(){
    }
    public void updateFromDb(){
        // Rows go into locals first, so a null result or an SQLException leaves the previous list
        // and map in place, and listeners are not notified.
        Vector<DomainDataItem> data = new Vector<>();
        Map<Integer, DomainDataItem> idToItemMap = new HashMap<>();
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            ResultSet sqlRes = sqlConnection.query("SELECT * FROM ADDOMAINS ORDER BY ID");
            if (sqlRes == null) {
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                return;
            }
            while (sqlRes.next()) {
                int id = sqlRes.getInt("ID");
                String domain = Common.bytesToStr(sqlRes.getBytes("DOMAIN_NAME"));
                String addr = Common.bytesToStr(sqlRes.getBytes("ADDR"));
                String login = Common.bytesToStr(sqlRes.getBytes("LOGIN"));
                String password = Common.bytesToStr(sqlRes.getBytes("PASS"));
                DomainDataItem newDomain = new DomainDataItem(id, domain, addr, login, password);
                data.add(newDomain);
                idToItemMap.put(id, newDomain);
            }
        } catch (SQLException xE) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return;
        } finally {
            // Runs on every exit, including both early returns, so the pooled connection goes back
            // to the pool.
            SqlPool.release(sqlConnection);
        }
        this.data = data;
        this.idToItemMap = idToItemMap;
        notifyNotifierListeners();

    }
    /**
     * Returns the held Vector itself, so a caller that adds or removes elements changes this list;
     * the ID map is not updated by such changes.
     */
    public Vector<DomainDataItem> getData(){
        return data;
    }
    /**
     * Returns null for an ID that was not loaded.
     */
    public DomainDataItem getDomain(int id) {
        return idToItemMap.get(id);
    }

    /**
     * Scans in load order (ascending ID) and returns the first exact name match; null input or no
     * match gives null.
     */
    public DomainDataItem getDomainByName(String domainName) {
        if (domainName == null) return null;
        for (DomainDataItem domain : data)
            if (domainName.equals(domain.getDomainName()))
                return domain;
        return null;
    }
}
