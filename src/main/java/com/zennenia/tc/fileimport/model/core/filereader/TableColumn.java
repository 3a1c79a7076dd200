/*
 * Pairs a sheet column index with its header title, shown as "(index) title".
 */
package com.zennenia.tc.fileimport.model.core.filereader;

public record TableColumn(int index, String title) {

    @Override
    public String toString() {
        return "(" + index + ") " + title;
    }
}
