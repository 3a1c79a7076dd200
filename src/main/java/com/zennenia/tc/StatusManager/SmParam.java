/*
 * Holds one parameter of an entity: the entity's type, the parameter's own type key and its log
 * list, whose last entry is the current value. Equality and hashing use the parameter type and the
 * logs but not the entity type.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;

import java.util.List;

public class SmParam {
  private final String entityType;
  private final String paramType;
  private final List<SmParamLog> logs;
  private String typeNameWithColon;

  SmParam(String entityType,String paramType, List<SmParamLog> logs) {
    this.entityType = entityType;
    this.paramType = paramType;
    this.logs = logs;
    typeNameWithColon = null;
  }

  public String getType() {
    return paramType;
  }

  public String getTypeNameWithColon() {
    // Built once from the resource key "SM.Types.<entityType>.<paramType>" with a colon appended,
    // then reused.
    if (typeNameWithColon==null) {
      typeNameWithColon = Common.getStr("SM.Types."+entityType+"."+paramType) + ":";
    }
    return typeNameWithColon;
  }

  public boolean isLogged() {
    // A parameter counts as logged when its type key starts with a lowercase "l".
    return paramType.startsWith("l");
  }

  public int getLogsCount() {
    return logs==null?0:logs.size();
  }

  public SmParamLog getLog(int idx) {
    // Returns null only when there is no list; an index outside the list makes List.get throw.
    return logs==null?null:logs.get(idx);
  }

  public SmParamLog getLastLog() {
    // Both a null list and an empty list yield null.
    if (logs==null || logs.size()<=0) return null;
    return logs.get(logs.size()-1);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj==null) return false;
    if (!(obj instanceof SmParam)) return false;
    SmParam objImpl = (SmParam) obj;
    // A null list equals only another null list; two non-null lists are compared element by
    // element through SmParamLog.equals.
    if (logs==null && objImpl.logs!=null) return false;
    if (logs!=null && objImpl.logs==null) return false;
    if (logs!=null && objImpl.logs!=null && !logs.equals(objImpl.logs)) return false;
    return this.paramType.equals(objImpl.paramType);
  }

  @Override
  public int hashCode() {
    int r = paramType.hashCode();
    // XOR folds in the logs' hash only when a list exists, matching the null handling in equals.
    if (logs!=null) r=r^logs.hashCode();
    return r;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SmParam[");
    sb.append("paramType=").append(paramType);
    if (logs!=null) {
      sb.append(",logs=[");
      for (int i=0;i<logs.size();i++) {
        if (i!=0) sb.append(",");
        sb.append(logs.get(i).toString());
      }
      sb.append("]");
    }
    sb.append("]");
    return sb.toString();
  }

}
