/*
 * Collects column names and SQL value text in two lists that grow together, plus a separate list
 * of bound parameters. Numbers, booleans and quoted strings go into the value text directly, while
 * binary data and wildcard strings become a "?" placeholder with their value appended to params.
 * The getters join the lists as comma-separated names, values, or name=value pairs, and getParams
 * returns the bound values in the order they were added.
 */
package com.zennenia.tc.db;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Helper tool to build sql queries */
public class SqlQueryHelper {
    private final List<String> names = new LinkedList<String>();
    private final List<String> values = new LinkedList<String>();
    private final List<Object> params = new LinkedList<Object>();

    /**
     * The value is inserted verbatim, so it has to be ready-made SQL text.
     */
    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public void add(String name, int value) {
        add(name, String.valueOf(value));
    }

    /**
     * Stored as the number text "1" or "0".
     */
    public void add(String name, boolean value) {
        add(name, value ? 1 : 0);
    }

    /**
     * Example: O'Neil becomes 'O''Neil'; null becomes a bare NULL without quotes.
     */
    public void addString(String name, String value) {
        // single quotes are doubled so the value cannot end the SQL literal
        add(name, value == null ? "NULL" : "'" + value.replace("'", "''") + "'");
    }

    /**
     * A null value adds no param, so each "?" these methods add to values is matched by exactly
     * one param.
     */
    public void addBinary(String name, byte[] value) {
        names.add(name);

        if (value == null) {
            values.add("NULL");
        } else {
            values.add("?");
            params.add(value);
        }
    }

    /** Add a string value as a query parameter ("?" placeholder), or NULL when the value is null. */
    public void addWildcardString(String name, String value) {
        names.add(name);

        if (value == null) {
            values.add("NULL");
        } else {
            values.add("?");
            params.add(value);
        }
    }

    /**
     * Example: names a and b give "a,b"; with no names the result is the empty string.
     */
    public String getNames() {
        StringBuilder result = null;
        for (String name : names) {
            if (result == null)
                result = new StringBuilder(name);
            else
                result.append(",").append(name);
        }

        return (result == null) ? "" : result.toString();
    }

    public String getValues() {
        StringBuilder result = null;
        for (String value : values) {
            if (result == null)
                result = new StringBuilder(value);
            else
                result.append(",").append(value);
        }

        return (result == null) ? "" : result.toString();
    }

    /**
     * Example: a with 1 and b with ? give "a=1,b=?"; the add methods grow both lists together, so
     * neither iterator runs out early.
     */
    public String getNameValuePairs() {
        Iterator<String> namesIterator = names.iterator();
        Iterator<String> valuesIterator = values.iterator();
        StringBuilder result = null;

        while (namesIterator.hasNext() && valuesIterator.hasNext()) {
            if (result == null) {
                result = new StringBuilder();
            } else {
                result.append(",");
            }

            result.append(namesIterator.next()).append("=").append(valuesIterator.next());
        }

        return (result == null) ? "" : result.toString();
    }

    /**
     * Adds a param with no name or value, for a "?" the caller writes elsewhere; its position in
     * getParams is its order among all param-adding calls.
     */
    public void addParam(byte[] param) {
        params.add(param);
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
