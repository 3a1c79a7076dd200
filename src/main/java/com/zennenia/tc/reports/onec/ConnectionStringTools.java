/*
 * Converts between a semicolon-separated name=value connection string and a map of its parameters.
 * parse lowercases every value and format emits entries in HashMap order, so format(parse(s)) need
 * not reproduce s.
 */
package com.zennenia.tc.reports.onec;

import java.util.HashMap;

public class ConnectionStringTools
{
  /**
   * Pieces without '=' are skipped, and only the first '=' splits, so a=b=c yields name a with
   * value b=c; a null string gives an empty map.
   */
  public static HashMap<String, String> parse(String connStr)
  {
    HashMap<String, String> data = new HashMap<String, String>();
    if(connStr == null) return data;
    String[] params = connStr.split(";");
    for(String param : params) {
      int eqIdx = param.indexOf('=');
      if(eqIdx == -1) continue;
      String paramName = param.substring(0, eqIdx);
      String paramValue = param.substring(eqIdx + 1, param.length());
      if(paramValue.startsWith("\"") && paramValue.endsWith("\"")) {
        paramValue = paramValue.substring(1, paramValue.length() - 1);
      }
      paramValue = paramValue.toLowerCase();
      data.put(paramName, paramValue);
    }
    return data;
  }
  public static String format(HashMap<String, String> data)
  {
    if(data == null) return "";
    StringBuffer sb = new StringBuffer();
    for(String paramName : data.keySet()) {
      String paramValue = data.get(paramName);
      if(sb.length() > 0) sb.append(";");
      sb.append(paramName).append("=");
      // Values with '=' or a space are quoted, which parse later strips again.
      if(paramValue.contains("=") || paramValue.contains(" ")) {
        sb.append("\"").append(paramValue).append("\"");
      } else {
        sb.append(paramValue);
      }
    }
    return sb.toString();
  }
}
