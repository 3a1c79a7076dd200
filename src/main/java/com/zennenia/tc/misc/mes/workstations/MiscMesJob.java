/*
 * Holds one transport job (its id, transport type and transport identifier) together with the tare
 * weighing acts and load acts recorded for it, and fills those act lists from the database. A job
 * is created either new, with id -1, or from overview data, and load must then be called to
 * populate the lists; until then they are empty. Each load act carries its own list of material
 * loads, read by a nested query per act. Every act gets the job's transport type rather than a
 * value read from its row.
 */
package com.zennenia.tc.misc.mes.workstations;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.mes.MiscMesTypeLoad;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public abstract class MiscMesJob {

    /**
     * Read-only record of one tare weighing: the transport type, the time from the TIME column and
     * the WEIGHT value; it has no setters.
     */
    public static class TransportTareWeighingAct {

        private Type transportType;
        private Date date;
        private int weight;

        public TransportTareWeighingAct(Type transportType, Date date, int weight) {
            this.transportType = transportType;
            this.date = date;
            this.weight = weight;
        }

        public Type getTransportType() {
            return transportType;
        }

        public Date getDate() {
            return date;
        }

        public int getWeight() {
            return weight;
        }
    }

    /**
     * Like the tare act but also carries the material loads; getMaterials returns the stored list
     * itself, so a caller that changes that list changes the act.
     */
    public static class TransportLoadAct {

        private Type transportType;
        private Date date;
        private int weight;
        private ArrayList<MiscMesTypeLoad> materials;

        public TransportLoadAct(Type transportType, Date date, int weight, ArrayList<MiscMesTypeLoad> materials) {
            this.transportType = transportType;
            this.date = date;
            this.weight = weight;
            this.materials = materials;
        }

        public Type getTransportType() {
            return transportType;
        }

        public Date getDate() {
            return date;
        }

        public int getWeight() {
            return weight;
        }

        public ArrayList<MiscMesTypeLoad> getMaterials() {
            return materials;
        }
    }

    /**
     * name() stays the raw constant, which is what MiscMesJobOverviewData parses and MiscMesLogger
     * stores, while toString gives display text only.
     */
    public static enum Type {

        AUTO,
        WAGON,
        UNKNOWN;

        @Override
        public String toString() {
            // Looks up display text by key; for example, WAGON reads the key
            // MiscMes.TransportType.WAGON.
            return Common.getStr("MiscMes.TransportType." + name());
        }
    }    

    protected int id;
    protected Type transportType;
    protected String transportId;
    protected ArrayList<TransportTareWeighingAct> transportTareWeighingActs = new ArrayList<>();
    protected ArrayList<TransportLoadAct> transportLoadActs = new ArrayList<>();

    public ArrayList<TransportTareWeighingAct> getTransportTareWeighingActs() {
        return transportTareWeighingActs;
    }

    public ArrayList<TransportLoadAct> getTransportLoadActs() {
        return transportLoadActs;
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return transportType;
    }

    public String getTransportId() {
        return transportId;
    }

    public MiscMesJob(Type transportType, String transportId) {
        // -1 marks a job that has no database row yet; calling load on it would query JOB_ID -1.
        this.id = -1;
        this.transportType = transportType;
        this.transportId = transportId;
    }

    public MiscMesJob(MiscMesJobOverviewData data) {
        this.id = data.getId();
        this.transportType = data.getTransportType();
        this.transportId = data.getTransportId();
    }

    public void load(SqlConnection connection) throws SQLException {
        String query;
        ResultSet r, r2;

        // Get transport tare weighing acts
        query = "SELECT * FROM MISCMES_JOB_TW WHERE JOB_ID = '" + id + "'";
        r = connection.query(query);
        // Clearing first lets load be called again without duplicating acts.
        transportTareWeighingActs.clear();
        while (r.next()) {
            final Date date = r.getTimestamp("TIME");
            final int weight = r.getInt("WEIGHT");
            // Add the act
            transportTareWeighingActs.add(
                new TransportTareWeighingAct(transportType, date, weight));
        }

        // Get transport load acts
        query = "SELECT * FROM MISCMES_JOB_TL WHERE JOB_ID = '" + id + "'";
        r = connection.query(query);
        transportLoadActs.clear();
        // The material query for each act runs on a second pooled connection, so the outer result
        // r keeps being read from the caller's connection while the inner result is consumed.
        SqlConnection con = SqlPool.alloc();
        try {
            while (r.next()) {
                final int tlId = r.getInt("ID");
                final Date date = r.getTimestamp("TIME");
                final int weight = r.getInt("WEIGHT");
                ArrayList<MiscMesTypeLoad> materials = new ArrayList<MiscMesTypeLoad>();
                // Materials belong to a load act through JOB_TL_ID, the ID of its MISCMES_JOB_TL
                // row; an act with no material rows gets an empty list.
                query = "SELECT * FROM MISCMES_JOB_TL_MT WHERE JOB_TL_ID = '" + tlId + "'";
                r2 = con.query(query);
                while (r2.next()) {
                    final String materialName = Common.bytesToStr(r2.getBytes("MATERIAL_NAME"));
                    final String orderNo = Common.bytesToStr(r2.getBytes("ORDER_NO"));
                    final int w = r2.getInt("WEIGHT");
                    materials.add(new MiscMesTypeLoad(materialName, orderNo, w));
                }
                // Add the act
                transportLoadActs.add(
                    new TransportLoadAct(transportType, date, weight, materials));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            // Runs whether the loop finishes or throws, so the pooled connection goes back to the
            // pool; the caller's own connection is left to the caller.
            SqlPool.release(con);
            con = null;
        }
    }
}
