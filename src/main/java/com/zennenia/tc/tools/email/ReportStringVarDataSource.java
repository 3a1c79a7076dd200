package com.zennenia.tc.tools.email;

import com.zennenia.tc.tools.StringVarDataSource;

import java.util.HashMap;

public class ReportStringVarDataSource implements StringVarDataSource {

    //Перечень переменных и их значений
    HashMap<String, String> data = new HashMap<>();

    @Override
    public String getVarValue(final String varName) {
        // Returns null for a variable that was never added.
        return data.get(varName);
    }

    /**
     * Вызов этого метода добавляет данные о переменной в перечень
     */
    public void addDataPair(final String sKey, final String sValue) {
        // Adding the same key again replaces its earlier value.
        data.put(sKey, sValue);
    }

}
