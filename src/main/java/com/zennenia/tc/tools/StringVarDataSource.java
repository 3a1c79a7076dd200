/*
 * Supplies the string value of a variable, looked up by its name.
 */
package com.zennenia.tc.tools;

public interface StringVarDataSource {
    String getVarValue(String varName);
}
