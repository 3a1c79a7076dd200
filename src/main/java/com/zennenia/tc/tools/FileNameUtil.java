package com.zennenia.tc.tools;

import java.util.Date;
import java.util.Objects;

import lombok.Generated;

import org.jspecify.annotations.NullMarked;

@NullMarked
/**
 * Utility class for creating report file names
 */
public final class FileNameUtil {

    public static String createPrefixWithPeriod(String name, Date dateBegin, Date dateEnd) {
        dateBegin = DateUtils.truncDate(dateBegin);
        dateEnd = DateUtils.truncDate(dateEnd);

        String fileName;
        if (Objects.equals(dateBegin, dateEnd)) {
            fileName = name.replaceAll(" ", "_")
                    + "_" + DateUtils.dateToStrAsDateDDMMYYYYY(dateBegin)
                    + "_";
        } else {
            fileName = name.replaceAll(" ", "_")
                    + "_" + DateUtils.dateToStrAsDateDDMMYYYYY(dateBegin)
                    + "-" + DateUtils.dateToStrAsDateDDMMYYYYY(dateEnd)
                    + "_";
        }
        return fileName;
    }

    /**
     * create filename
     *
     * @param name      name
     * @param dateCreation date of creation
     * @return file name
     */
    public static String createPrefixWithCreationTime(String name, Date dateCreation) {
        return name.replaceAll(" ", "_")
                + "_" + DateUtils.dateToStrAsDateDDMMYYYYY(dateCreation)
                + "_";
    }

    @Generated
    private FileNameUtil() {
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated");
    }
}
