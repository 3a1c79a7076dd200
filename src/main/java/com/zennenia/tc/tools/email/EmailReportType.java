/*
 * Lists the report kinds that can be emailed, pairing each numeric id with a display name looked
 * up through Common.getStr when the enum class is initialised; findById maps a stored id back to
 * its constant.
 */
package com.zennenia.tc.tools.email;

import com.zennenia.tc.Common;

import java.util.Optional;

import lombok.Getter;

import org.jspecify.annotations.NullMarked;

@NullMarked
public enum EmailReportType {
    EMP_LOCATION(16, Common.getStr("ReportsTab.Type.Type16")),
    URV(28, Common.getStr("ReportsTab.Type.Type28")),
    URV_LITE(79, Common.getStr("ReportsTab.Type.Type79")),
    ACCOUNT_HISTORY(18, Common.getStr("ReportsTab.Type.Type18")),
    SYSTEM_LOG(11, Common.getStr("ReportsTab.Type.Type11"));

    @Getter
    private final int id;
    @Getter
    private final String name;

    EmailReportType(int idP, String nameP) {
        this.id = idP;
        this.name = nameP;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Scans every constant in declaration order and returns the first whose id matches, so an id
     * such as 0 gives an empty Optional.
     */
    public static Optional<EmailReportType> findById(int idP) {
        for (EmailReportType r : EmailReportType.values()) {
            if (r.id == idP) {
                return Optional.of(r);
            }
        }
        // Нет отчёта с ожидаемым номером в списке доступных
        return Optional.empty();
    }
}
