/*
 * Keeps an ordered list of column descriptions (name, width, value text) and converts it to and
 * from JSON. The JSON object holds a "d" array of entries with the keys "n", "w" and "v". setJson
 * replaces the list and resolves any name or value that starts with '$' through Common.getStr.
 * getJson writes back the stored strings as they now are. getData returns the live list itself,
 * which CustomTableColumnsEditor clears and refills on OK.
 */
package com.zennenia.tc.tools.customtable;

import com.zennenia.tc.Common;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class CustomTableColumns {
    /**
     * One column entry; JList and getColumnTitles show it through toString, which gives the name,
     * or "?" when the name is null or empty.
     */
    public static class ColumnData {
        public String name;
        public int width;
        public String value;

        @Override
        public String toString() {
            return (name != null && !name.isEmpty() ? name : "?");
        }
    }

    private final ArrayList<ColumnData> data = new ArrayList<>();

    /**
     * A leading '$' marks a key to look up, so "$Col.Title" becomes Common.getStr("Col.Title");
     * null, empty and unprefixed strings come back unchanged.
     */
    private String fixLocalString(String s) {
        if (s != null && !s.isEmpty() && s.charAt(0) == '$') {
            s = s.substring(1);
            s = Common.getStr(s);
        }
        return s;
    }

    /**
     * Returns false on any exception, including a missing "d", "n", "w" or "v" key or a
     * non-integer width.
     */
    public boolean setJson(String value) {
        data.clear();
        try {
            JSONObject jLEs = new JSONObject(value);
            JSONArray jAD = jLEs.getJSONArray("d");
            ColumnData xCD;
            for (int i = 0; i < jAD.length(); i++) {
                jLEs = jAD.getJSONObject(i);
                xCD = new ColumnData();
                xCD.name = fixLocalString(jLEs.getString("n"));
                xCD.width = jLEs.getInt("w");
                xCD.value = fixLocalString(jLEs.getString("v"));
                data.add(xCD);
            }
            return true;
        } catch (Exception e) {
            Common.logException(e);
            e.printStackTrace();
            // Removes the entries added before the failing element, so a failed parse always
            // leaves the list empty rather than partly filled.
            data.clear();
            return false;
        }
    }

    public String getJson() {
        JSONObject jLEs;
        try {
            JSONArray jAD = new JSONArray();
            for (ColumnData xCD : data) {
                jLEs = new JSONObject();
                jLEs.put("n", xCD.name);
                jLEs.put("w", xCD.width);
                jLEs.put("v", xCD.value);
                jAD.put(jLEs);
            }
            jLEs = new JSONObject();
            jLEs.put("d", jAD);
            return jLEs.toString();
        } catch (Exception e) {
            Common.logException(e);
            e.printStackTrace();
            Common.fatalErrorNoOwner("Exception in CustomTableColumns.getJson(): " + e);
        }
        // This return is reached only when building the JSON throws, after fatalErrorNoOwner has
        // been called.
        return null;
    }

    public ArrayList<ColumnData> getData() {
        return data;
    }

    /**
     * With the names "A" and "" this gives "A, ?", because each entry goes through toString.
     */
    public String getColumnTitles() {
        StringBuilder result = new StringBuilder();
        for (ColumnData columnData : data) {
            if (result.length() > 0) result.append(", ");
            result.append(columnData);
        }
        return result.toString();
    }
}
