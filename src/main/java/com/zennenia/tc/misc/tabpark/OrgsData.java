/*
 * Holds, as a single shared instance, the list of organizations read from MISC_TABPARK_ORGS, each
 * mapped to a list of park zones. reload() replaces all keys from the database and gives every
 * organization an empty zone list. Lookups scan the map's keys by id, or take an Org key and
 * search its zones by zoneID.
 */
package com.zennenia.tc.misc.tabpark;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OrgsData {
    /**
     * Org does not override equals or hashCode, so the map finds an Org only by identity;
     * getParkZone needs the exact instance stored as a key, not a clone or a new Org with the same
     * id.
     */
    public static class Org {
        public boolean isModified = false;
        public boolean isNewlyCreated = false;
        public int id = 0;
        public String name = "";
        public String tabName = "";

        @Override
        public String toString() {
            return name;
        }

        public Org(int id, String name, String tabName) {
            isModified = false;
            isNewlyCreated = false;
            this.id = id;
            this.name = name;
            this.tabName = tabName;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // Copies every field, but the copy is a separate instance and will not match the
            // original as a map key.
            Org clonedOrg = new Org(id, name, tabName);
            clonedOrg.isModified = isModified;
            clonedOrg.isNewlyCreated = isNewlyCreated;
            return clonedOrg;
        }
    }

    /**
     * A LinkedHashMap keeps the query's NAME, ID order when iterating keys.
     */
    public LinkedHashMap<Org, ArrayList<TabParkOrgsEditTab.ParkZone>> orgsZonesMap = new LinkedHashMap<Org, ArrayList<TabParkOrgsEditTab.ParkZone>>();
    private static OrgsData instance = new OrgsData();

    private OrgsData() {
    }

    public static OrgsData get() {
        return instance;
    }

    public void reload() {
        // The map is cleared before querying, so on an SQL error it holds only the rows read
        // before the failure, or none.
        orgsZonesMap.clear();
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            ResultSet result = xSqlConnection.query("SELECT * FROM MISC_TABPARK_ORGS ORDER BY NAME,ID");
            while (result.next()) {
                Org org = new Org(result.getInt("ID"), result.getString("NAME"), result.getString("TABNAME"));
                orgsZonesMap.put(org, new ArrayList<TabParkOrgsEditTab.ParkZone>());
            }
        } catch (SQLException xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Linear scan over the keys; returns the first Org with a matching id, or null when none
     * matches.
     */
    public Org getOrgByID(int iOrgID) {
        for (Org org : orgsZonesMap.keySet()) {
            if (org.id == iOrgID)
                return org;
        }
        return null;
    }

    public TabParkOrgsEditTab.ParkZone getParkZone(Org xOrg, int iZoneID) {
        TabParkOrgsEditTab.ParkZone xPZ = null;
        ArrayList<TabParkOrgsEditTab.ParkZone> xParkZoneList = orgsZonesMap.get(xOrg);
        if (xParkZoneList != null) {
            for (TabParkOrgsEditTab.ParkZone pz : xParkZoneList) {
                // Null entries are skipped; the result is null when the Org is not a key or no
                // zone has the given id.
                if (pz != null && pz.zoneID == iZoneID) {
                    xPZ = pz;
                    break;
                }
            }
        }
        return xPZ;
    }
}
