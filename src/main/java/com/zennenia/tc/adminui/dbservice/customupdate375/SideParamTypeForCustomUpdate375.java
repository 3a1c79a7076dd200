/*
 * Holds one row of SIDEPARAMTYPES: the table a parameter belongs to, its name, value type, ENUM
 * options and flags. The ResultSet constructor maps TABLE_ID through TableId, decodes NAME from
 * bytes and parses PARAMS as a JSON array only for ENUM types. The other constructor builds a
 * STRING parameter with all three relation flags on. Equality covers every field, while ordering
 * uses order_idx alone, and the relation flags may be read or set only when the table is PERSONAL.
 */
package com.zennenia.tc.adminui.dbservice.customupdate375;

import com.zennenia.tc.Common;
import org.json.JSONArray;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class SideParamTypeForCustomUpdate375 implements Comparable<SideParamTypeForCustomUpdate375> {

  /**
   * Maps the numeric TABLE_ID column to a table kind, each with its own variable prefix; the ids
   * do not follow declaration order, so ordinal() cannot replace getId().
   */
  public enum TableId {
    PERSONAL(0) {
      public String getVarPrefix() {
        return "SIDEPARAM";
      }
    },
    GUEST_APPL(1) {
      public String getVarPrefix() {
        return "GASIDEPARAM";
      }
    },
    GUEST_APPLPEOPLE(4) {
      public String getVarPrefix() {
        return "GAPESIDEPARAM";
      }
    },
    GUEST_APPLCARS(5) {
      public String getVarPrefix() {
        return "GACASIDEPARAM";
      }
    },
    GUEST_BINDING(2) {
      public String getVarPrefix() {
        return "GBSIDEPARAM";
      }
    },
    DEVICE(3) {
      public String getVarPrefix() {
        return "APSIDEPARAM";
      }
    };

    private final int id;

    TableId(int id) {
      this.id = id;
    }

    /**
     * Searches the constants one by one; an id with no constant yields null, not an exception.
     */
    private static TableId fromId(int id) {
      for (TableId value : TableId.values()) {
        if (value.id == id) {
          return value;
        }
      }
      return null;
    }

    public int getId() {
      return id;
    }

    @Override
    public String toString() {
      // Passes a key built from the constant name to Common.getStr, e.g.
      // "SideParamType.TableId.PERSONAL" for PERSONAL.
      return Common.getStr("SideParamType.TableId." + this.name());
    }

    public abstract String getVarPrefix();
  }

  public enum Type {
    /**
     * Constant names must match the TYPE column text exactly, because the ResultSet constructor
     * resolves them with valueOf.
     */
    STRING, BOOL, ENUM, TIME_HHMM, DATE, REF_TO_DEP, DATETIME, REF_TO_EMP;

    public String toString() {
      return Common.getStr("TypeSideParam.Name." + this.name());
    }
  }

  /**
   * -1 marks an index that was never set, which is what the name-based constructor leaves.
   */
  private int param_idx = -1;
  private int order_idx = -1;
  private TableId table_id;
  private String name;
  private Type type;
  /**
   * The same list object stays for the life of the instance: setParams copies into it, and
   * getParams returns it, so changes made through the returned list change this object.
   */
  private ArrayList<String> params = new ArrayList<>();
  private boolean readonly;
  private boolean empRelated;
  private boolean carRelated;
  private boolean guestRelated;

  /**
   * Builds a STRING parameter with no options that is not read-only and is related to employees,
   * cars and guests.
   */
  public SideParamTypeForCustomUpdate375(TableId tableId, String name) {
    table_id = tableId;
    this.name = name;
    type = Type.STRING;
    readonly = false;
    empRelated = true;
    carRelated = true;
    guestRelated = true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SideParamTypeForCustomUpdate375 that = (SideParamTypeForCustomUpdate375) o;
    // Calls equals on this object's name, so name must not be null here.
    return param_idx == that.param_idx
        && order_idx == that.order_idx
        && readonly == that.readonly
        && empRelated == that.empRelated
        && carRelated == that.carRelated
        && guestRelated == that.guestRelated
        && table_id == that.table_id
        && name.equals(that.name)
        && type == that.type
        && params.equals(that.params);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal objects get equal hashes.
    return Objects
        .hash(param_idx, order_idx, table_id, name, type, params, readonly, empRelated, carRelated,
            guestRelated);
  }

  public SideParamTypeForCustomUpdate375(ResultSet res) throws SQLException {
    param_idx = res.getInt("PARAM_IDX");
    order_idx = res.getInt("ORDER_IDX");
    // An unknown TABLE_ID leaves table_id null, after which the relation-flag getters and setters
    // throw IllegalStateException.
    table_id = TableId.fromId(res.getInt("TABLE_ID"));
    name = Common.bytesToStr(res.getBytes("NAME"));
    // A TYPE text with no matching constant throws IllegalArgumentException, and a null one throws
    // NullPointerException.
    type = Type.valueOf(res.getString("TYPE"));
    if (Type.ENUM == type) {
      try {
        // PARAMS must be a JSON array of strings, so ["A","B"] gives two options. On a JSON error
        // the exception is logged, construction goes on, and any options added before the error
        // remain.
        JSONArray paramsJSON = new JSONArray(res.getString("PARAMS"));
        for (int i = 0; i < paramsJSON.length(); i++) {
          params.add(paramsJSON.getString(i));
        }
      } catch (JSONException jsonException) {
        Common.logException(jsonException);
      }
    }

    // Only the value 1 counts as true; other numbers, and SQL NULL read as 0, count as false.
    readonly = res.getInt("READONLY") == 1;

    empRelated = res.getInt("PERSONAL_EMP_RELATED") == 1;
    carRelated = res.getInt("PERSONAL_CAR_RELATED") == 1;
    guestRelated = res.getInt("PERSONAL_GUEST_RELATED") == 1;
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

  public ArrayList<String> getParams() {
    return params;
  }

  public boolean isReadOnly() {
    return readonly;
  }

  public boolean isEmpRelated() {
    // Only PERSONAL parameters carry these flags; any other table, or a null table_id, throws.
    if (table_id != TableId.PERSONAL) {
      throw new IllegalStateException();
    }
    return empRelated;
  }

  public boolean isCarRelated() {
    if (table_id != TableId.PERSONAL) {
      throw new IllegalStateException();
    }
    return carRelated;
  }

  public boolean isGuestRelated() {
    if (table_id != TableId.PERSONAL) {
      throw new IllegalStateException();
    }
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

  public void setParams(ArrayList<String> params) {
    // Copies into the existing list rather than keeping the caller's list, so the argument must
    // not be the list from getParams: clear() would empty it before addAll.
    this.params.clear();
    this.params.addAll(params);
  }

  protected void setReadOnly(boolean readonly) {
    this.readonly = readonly;
  }

  void setEmpRelated(boolean empRelated) {
    if (table_id != TableId.PERSONAL) {
      throw new IllegalStateException();
    }
    this.empRelated = empRelated;
  }

  void setCarRelated(boolean carRelated) {
    if (table_id != TableId.PERSONAL) {
      throw new IllegalStateException();
    }
    this.carRelated = carRelated;
  }

  void setGuestRelated(boolean guestRelated) {
    if (table_id != TableId.PERSONAL) {
      throw new IllegalStateException();
    }
    this.guestRelated = guestRelated;
  }

  public String joinParamsToStr() {
    // Writes the options as a JSON array string, the same form the ResultSet constructor parses.
    return (new JSONArray(params)).toString();
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public int compareTo(SideParamTypeForCustomUpdate375 o) {
    // Orders by order_idx ascending, so 3 against 5 gives -2 and 3 sorts first; two objects with
    // equal order_idx compare as 0 even when equals is false.
    return getOrderIdx() - o.getOrderIdx();
  }

}
