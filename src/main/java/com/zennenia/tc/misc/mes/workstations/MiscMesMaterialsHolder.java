/*
 * Caches the material directory read from MISCMES_MATDIR in one lazily created shared instance.
 * get creates the instance on first use and reloads the list whenever it is marked stale. update
 * only sets the mark, so the reload happens on the next get. A failed load reports the error and
 * leaves the mark set, so the following get tries again.
 */
package com.zennenia.tc.misc.mes.workstations;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MiscMesMaterialsHolder {

    /**
     * Directory entry pairing a material code with its name.
     */
    public static class MiscMesMaterial {

        private String code, name;

        public MiscMesMaterial(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return this.code;
        }

        public String getName() {
            return this.name;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * A material together with a weight and a piece count.
     */
    public static class MiscMesTypeMaterial {

        private MiscMesMaterial material;
        private int weight;
        private int pieces;

        public MiscMesTypeMaterial(MiscMesMaterial material, int weight, int pieces) {
            this.material = material;
            this.weight = weight;
            this.pieces = pieces;
        }

        public MiscMesMaterial getMaterial() {
            return this.material;
        }

        public int getWeight() {
            return this.weight;
        }

        public int getPieces() {
            return this.pieces;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public void setPieces(int pieces) {
            this.pieces = pieces;
        }

        public void setMaterial(MiscMesMaterial material) {
            this.material = material;
        }
    }

    /**
     * True until a load completes, and set again by update.
     */
    private boolean needLoading = true;
    private ArrayList<MiscMesMaterial> materials = new ArrayList<MiscMesMaterial>();
    private static MiscMesMaterialsHolder instance = null;

    public static MiscMesMaterialsHolder get() {
        if (instance == null) {
            instance = new MiscMesMaterialsHolder();
        }
        if (instance.needLoading) {
            // Cleared before reading so a reload replaces the list rather than adding to it; if
            // the query fails part-way, the list keeps only the rows read so far.
            instance.materials.clear();
            SqlConnection connection = SqlPool.alloc();
            try {
                String query = "SELECT * FROM MISCMES_MATDIR";
                ResultSet result = connection.query(query);
                while (result.next()) {
                    instance.materials.add(
                        new MiscMesMaterial(Common.bytesToStr(result.getBytes("CODE")),
                        Common.bytesToStr(result.getBytes("NAME"))));
                }
                // Set only after every row was read.
                instance.needLoading = false;
            } catch (SQLException ex) {
                Common.logException(ex);
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            } finally {
                SqlPool.release(connection);
                connection = null;
            }
        }
        return instance;
    }

    public ArrayList<MiscMesMaterial> getMaterials() {
        return materials;
    }

    public void update() {
        needLoading = true;
    }

}
