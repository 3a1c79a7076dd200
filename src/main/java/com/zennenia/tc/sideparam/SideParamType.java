/*
 * Holds the definition of one side parameter: the table it belongs to, its name, its value type,
 * the option list for ENUM, and read-only, global and PERSONAL-only relation flags. An instance is
 * built either with defaults from a table and a name, or from a JDBC ResultSet row whose TABLE_ID,
 * TYPE and PARAMS columns are decoded through TableId.fromId, Type.valueOf and a JSON array. The
 * options go back to text through joinParamsToStr, and instances sort by order index. equals and
 * hashCode compare every field except isGlobal.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import org.json.JSONArray;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class SideParamType implements Comparable<SideParamType> {

    /**
     * The numeric id is what the TABLE_ID column stores. The declaration order (0, 1, 4, 5, 2, 3)
     * differs from the ids, so lookups go through fromId and never through ordinal().
     */
    public enum TableId {
        PERSONAL(0) {
            @Override
            public String getVarPrefix() {
                return "SIDEPARAM";
            }
        },
        GUEST_APPL(1) {
            @Override
            public String getVarPrefix() {
                return "GASIDEPARAM";
            }
        },
        GUEST_APPLPEOPLE(4){
            @Override
            public String getVarPrefix() {
                return "GAPESIDEPARAM";
            }
        },
        GUEST_APPLCARS(5){
            @Override
            public String getVarPrefix() {
                return "GACASIDEPARAM";
            }
        },
        
        GUEST_BINDING(2){
            @Override
            public String getVarPrefix() {
                return "GBSIDEPARAM";
            }
        },
        DEVICE(3){
            @Override
            public String getVarPrefix() {
                return "APSIDEPARAM";
            }
        }
        
        ;
        
        private final int id;
        
        TableId( int id ) {
            this.id = id;
        }
        
        /**
         * Linear search over all constants; an unknown id returns null, which the ResultSet
         * constructor stores as table_id.
         */
        private static TableId fromId(int id) {
            for ( TableId value : TableId.values() ) {
                if ( value.id==id )
                    return value;
            }
            return null;
        }
        
        public int getId() {
            return id;
        }
        
        @Override
        public String toString() {
            // The display label comes from the resource key "SideParamType.TableId." plus the
            // constant name, for example SideParamType.TableId.DEVICE.
            return Common.getStr("SideParamType.TableId." + name());
        }
        
        public abstract String getVarPrefix();
        
    }
    
    /**
     * The constant names are written to and read from the TYPE column through valueOf, so renaming
     * a constant would make existing rows fail to load.
     */
    public enum Type {
        STRING,
        BOOL,
        ENUM,
        TIME_HHMM,
        DATE,
        REF_TO_DEP,
        DATETIME,
        REF_TO_EMP;
        
        @Override
        public String toString() {
            return Common.getStr("TypeSideParam.Name." + name());
        }
    }
    
    /**
     * Both indexes stay -1 until loaded from a row or set through the protected setters.
     */
    private int param_idx = -1;
    
    private int order_idx = -1;
    
    private TableId table_id;
    
    private String name;
    
    private Type type;
    
    /**
     * Filled from the database only for ENUM types; for other types it stays empty unless
     * setParams is called.
     */
    private ArrayList<String> params = new ArrayList<>();
    
    private boolean readonly;

    private boolean isGlobal;
    
    private boolean empRelated;
    private boolean carRelated;
    private boolean guestRelated;
    
    /**
     * Defaults: STRING type, not read-only, not global, indexes at -1, and all three relation
     * flags true.
     */
    public SideParamType(TableId table_id,String name) {
        this.table_id = table_id;
        this.name = name;
        this.type = Type.STRING;
        this.readonly = false;
        
        this.empRelated = true;
        this.carRelated = true;
        this.guestRelated = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SideParamType that = (SideParamType) o;
        return param_idx == that.param_idx &&
                order_idx == that.order_idx &&
                readonly == that.readonly &&
                empRelated == that.empRelated && carRelated == that.carRelated && guestRelated == that.guestRelated &&
                table_id == that.table_id &&
                name.equals(that.name) &&
                type == that.type &&
                params.equals(that.params);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike; isGlobal is left out of
        // both.
        return Objects.hash(param_idx, order_idx, table_id, name, type, params, readonly,
                empRelated, carRelated, guestRelated);
    }

    public SideParamType(ResultSet res) throws SQLException {
        this.param_idx = res.getInt("PARAM_IDX");
        this.order_idx = res.getInt("ORDER_IDX");
        this.table_id = TableId.fromId(res.getInt("TABLE_ID"));
        // NAME is read as raw bytes and turned into text by Common.bytesToStr.
        this.name = Common.bytesToStr(res.getBytes("NAME"));
        // Type.valueOf throws IllegalArgumentException for a TYPE string that matches no constant.
        this.type = SideParamType.Type.valueOf(res.getString("TYPE"));
        
        this.isGlobal = res.getInt("IS_GLOBAL")==1;
        
        // For example, a PARAMS value of ["a","b"] yields the list [a, b]. Malformed JSON is only
        // logged, which keeps whatever entries were added before the error.
        if ( SideParamType.Type.ENUM.equals(type) ) {
            try {
                JSONArray paramsJSON = new JSONArray(res.getString("PARAMS"));
                for (int i = 0; i < paramsJSON.length(); i++) {
                    this.params.add(paramsJSON.getString(i));
                }
            } catch (JSONException je) {
                Common.logException(je);
            }
        }
        this.readonly = res.getInt("READONLY") == 1;

        // The relation columns are read for every table, but only PERSONAL instances let them be
        // read back.
        this.empRelated = res.getInt("PERSONAL_EMP_RELATED")==1;
        this.carRelated = res.getInt("PERSONAL_CAR_RELATED")==1;
        this.guestRelated = res.getInt("PERSONAL_GUEST_RELATED")==1;
    }
    
    public int getParamIdx() {
        return param_idx;
    }
    public int getOrderIdx() {
        return order_idx;
    }
    public TableId getTableId() {
        return table_id;
    }
    public String getName() {
        return name;
    }
    public Type getType() {
        return type;
    }
    /**
     * Returns the internal list itself, so changes made by callers change this object and its
     * equality.
     */
    public ArrayList<String> getParams() {
        return params;
    }
    public boolean isReadOnly() {
        return readonly;
    }
    
    public boolean isGlobal() {
        return isGlobal;
    }
    
    /**
     * These flags only apply to PERSONAL; for any other table, this getter and its setter throw
     * IllegalStateException.
     */
    public boolean isEmpRelated() {
        if (table_id != TableId.PERSONAL) { throw new IllegalStateException(); }
        return empRelated;
    }

    public boolean isCarRelated() {
        if (table_id != TableId.PERSONAL) { throw new IllegalStateException(); }
        return carRelated;
    }

    public boolean isGuestRelated() {
        if (table_id != TableId.PERSONAL) { throw new IllegalStateException(); }
        return guestRelated;
    }
    
    protected void setParamIdx(int param_idx) {
        this.param_idx = param_idx;
    }
    protected void setOrderIdx(int order_idx) {
        this.order_idx = order_idx;
    }
    protected void setTableId(TableId table_id) {
        this.table_id = table_id;
    }
    
    protected void setName(String name) {
        this.name = name;
    }
    public void setType(Type type) {
        this.type = type;
    }
    /**
     * Copies into the existing list, so a list obtained earlier from getParams stays the same
     * object.
     */
    public void setParams(ArrayList<String> params) {
        this.params.clear();
        this.params.addAll(params);
    }
    protected void setReadOnly(boolean readonly) {
        this.readonly = readonly;
    }

    void setEmpRelated(boolean empRelated) {
        if (table_id != TableId.PERSONAL) { throw new IllegalStateException(); }
        this.empRelated = empRelated;
    }

    void setCarRelated(boolean carRelated) {
        if (table_id != TableId.PERSONAL) { throw new IllegalStateException(); }
        this.carRelated = carRelated;
    }

    void setGuestRelated(boolean guestRelated) {
        if (table_id != TableId.PERSONAL) { throw new IllegalStateException(); }
        this.guestRelated = guestRelated;
    }

    /**
     * Produces the same JSON array text that the ResultSet constructor parses; for example, [a, b]
     * becomes ["a","b"].
     */
    public String joinParamsToStr() {
        return new JSONArray(params).toString();
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    @Override
    public int compareTo(SideParamType o) {
        // Orders by order index alone; for example, 3 against 7 gives -4, so 3 comes first, and
        // two types with equal indexes compare as 0 even if they differ.
        return getOrderIdx()-o.getOrderIdx();
    }
    
}
