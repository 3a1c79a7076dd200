/*
 * Builds a table model whose columns, in the order they are added, each pair a name with a
 * function that derives a cell value from a row object.
 */
package com.zennenia.tc.ui_tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class RowTableModelBuilder<T> {
    private record ColumnInfo<T>(String columnName, Function<? super T, ?> columnMapper) {
    }

    private final List<ColumnInfo<T>> columns = new ArrayList<>();

    public RowTableModelBuilder<T> addColumn(String name, Function<? super T, ?> mapper) {
        final ColumnInfo<T> columnInfo = new ColumnInfo<>(name, mapper);

        this.columns.add(columnInfo);

        return this;
    }

    public RowTableModel<T> build() {
        // Names are copied when build runs, while getValueAt looks up the builder's list by index,
        // so column i uses the mapper from the i-th addColumn call.
        final List<String> columnNames = this.columns.stream().map(ColumnInfo::columnName).toList();

        return new RowTableModel<>(columnNames) {
            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                final ColumnInfo<T> column = RowTableModelBuilder.this.columns.get(columnIndex);
                final T row = this.getRow(rowIndex);

                return column.columnMapper.apply(row);
            }
        };
    }
}
