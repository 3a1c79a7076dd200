/*
 * Describes the two spreadsheet formats with their file extensions and row limits. The format for
 * the whole process is fixed from the ReportsFormatIsXLS setting when the class loads.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Configuration;

public class XlCfg {

    public enum Type {
        XLS {
            @Override
            public String getFileExtension() {
                return ".xls";
            }

            @Override
            public String getFileExtensionNoDot() {
                return "xls";
            }

            @Override
            public int getMaxRowsForFormat() {
                return 65000;
            }
        },
        XLSX {
            @Override
            public String getFileExtension() {
                return ".xlsx";
            }

            @Override
            public String getFileExtensionNoDot() {
                return "xlsx";
            }

            @Override
            public int getMaxRowsForFormat() {
                return 1048000;
            }
        };

        public abstract String getFileExtension();

        public abstract String getFileExtensionNoDot();

        public abstract int getMaxRowsForFormat();

        /**
         * Takes the extension without its dot, in any case: "XLSX" gives XLSX, while ".xlsx" or
         * "csv" gives null. A null argument throws NullPointerException.
         */
        public static Type fromFileExtension(String extension) {
            extension = extension.toLowerCase();
            if ("xls".equals(extension)) {
                return XLS;
            }
            if ("xlsx".equals(extension)) {
                return XLSX;
            }
            return null;
        }
    }

    private static final Type type = Configuration.get().getValueBoolean("ReportsFormatIsXLS") ? Type.XLS : Type.XLSX;

    public static Type getType() {
        return type;
    }

}
