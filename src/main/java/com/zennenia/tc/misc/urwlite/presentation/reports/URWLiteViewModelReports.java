/*
 * Stores the report panel's choices in the application Configuration, with one key per setting.
 * Each write stores the value and flushes at once, and each read falls back to a default when the
 * key is missing or empty. Integer sets are saved as comma-separated text and parsed back on read;
 * personnel ids are also checked against loaded personal data and the active user's department
 * rights.
 */
package com.zennenia.tc.misc.urwlite.presentation.reports;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.misc.urwlite.model.PeriodTypeURW;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.users.ActiveUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class URWLiteViewModelReports {
    private final String periodKey = "Report.WorkUniversalLite.Period";
    private final String personalKey = "Report.WorkUniversalLite.Personal";
    private final String departmentKey = "Report.WorkUniversalLite.Department";
    private final String positionKey = "Report.WorkUniversalLite.Position";
    private final String persNumberKey = "Report.WorkUniversalLite.PersNumber";
    private final String emailKey = "Report.WorkUniversalLite.Email";
    private final String phoneKey = "Report.WorkUniversalLite.Phone";
    private final String telegramKey = "Report.WorkUniversalLite.Telegram";
    private final String maxKey = "Report.WorkUniversalLite.Max";
    private final String sideParamKey = "Report.WorkUniversalLite.SideParam";

    /**
     * Stores the enum constant's name, which getPeriodValue turns back into the constant with
     * valueOf.
     */
    void writePeriodValue(PeriodTypeURW periodType) {
        Configuration.get().setValue(periodKey, periodType.name());
        Configuration.get().flush();
    }

    /**
     * A missing or empty value gives TODAY; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    PeriodTypeURW getPeriodValue() {
        String value = Configuration.get().getValue(periodKey);
        if (value == null || value.isEmpty()) {
            return PeriodTypeURW.TODAY;
        }
        return PeriodTypeURW.valueOf(value);
    }

    void writePersonalValue(Set<Integer> personalSelection) {
        Configuration.get().setValue(personalKey, convertSetIntToString(personalSelection));
        Configuration.get().flush();
    }

    /**
     * Returns set of personal if user have appropriate rights
     */
    Set<Integer> getPersonalValue() {
        // Drops ids that PersonalDataHolder does not find and ids whose department the active user
        // cannot see. For example, stored "4,9" with 9 unknown yields {4}. The result is a new set
        // that the caller may change.
        String value = Configuration.get().getValue(personalKey);
        if (value == null || value.isEmpty()) {
            return new HashSet<>();
        }

        Set<Integer> ids = convertStringToSetInt(value);

        return ids.stream()
                .map(id -> PersonalDataHolder.getInstance().getById(id)) // get by id
                .filter(Objects::nonNull) // filter null
                .filter(item -> ActiveUser.getUser().canSeePersonalDataItem(item.getDepId()))
                .map(item -> item.id) // collect to set of id
                .collect(Collectors.toSet());
    }

    void writeDepartmentValue(boolean isDepartmentSelected) {
        Configuration.get().setValueBoolean(departmentKey, isDepartmentSelected);
        Configuration.get().flush();
    }

    boolean getDepartmentValue() {
        return Configuration.get().getValueBoolean(departmentKey);
    }

    void writePositionValue(boolean isPositionSelected) {
        Configuration.get().setValueBoolean(positionKey, isPositionSelected);
        Configuration.get().flush();
    }

    boolean getPositionValue() {
        return Configuration.get().getValueBoolean(positionKey);
    }

    void writePersNumberValue(boolean isPersNumberSelected) {
        Configuration.get().setValueBoolean(persNumberKey, isPersNumberSelected);
        Configuration.get().flush();
    }

    boolean getPersNumberValue() {
        return Configuration.get().getValueBoolean(persNumberKey);
    }

    void writeEmailValue(boolean isEmailSelected) {
        Configuration.get().setValueBoolean(emailKey, isEmailSelected);
        Configuration.get().flush();
    }

    boolean getEmailValue() {
        return Configuration.get().getValueBoolean(emailKey);
    }

    void writePhoneValue(boolean isPhoneSelected) {
        Configuration.get().setValueBoolean(phoneKey, isPhoneSelected);
        Configuration.get().flush();
    }

    boolean getPhoneValue() {
        return Configuration.get().getValueBoolean(phoneKey);
    }

    void writeTelegramValue(boolean isTelegramSelected) {
        Configuration.get().setValueBoolean(telegramKey, isTelegramSelected);
        Configuration.get().flush();
    }

    boolean getTelegramValue() {
        return Configuration.get().getValueBoolean(telegramKey);
    }

    void writeMaxValue(boolean isMaxSelected) {
        Configuration.get().setValueBoolean(maxKey, isMaxSelected);
        Configuration.get().flush();
    }

    boolean getMaxValue() {
        return Configuration.get().getValueBoolean(maxKey);
    }

    void writeSideParamValue(Set<Integer> sideParamSelection) {
        Configuration.get().setValue(sideParamKey, convertSetIntToString(sideParamSelection));
        Configuration.get().flush();
    }

    /**
     * Returns a new empty LinkedHashSet when nothing is stored, which matches the type the view's
     * setSelectedSideParams casts to.
     */
    LinkedHashSet<Integer> getSideParamValue() {
        String value = Configuration.get().getValue(sideParamKey);
        if (value == null || value.isEmpty()) {
            return new LinkedHashSet<>();
        } else {
            return new LinkedHashSet<>(convertStringToSetInt(value));
        }
    }

    /**
     * Example: {3, 12} becomes "3,12". An empty set becomes "", which the getters read back as an
     * empty selection.
     */
    private String convertSetIntToString(Set<Integer> selection) {
        return selection.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * Must not receive an empty string: "".split(",") yields one empty part and parseInt would
     * throw NumberFormatException, which is why every caller checks isEmpty first. Repeated ids
     * such as "5,5" collapse to one entry.
     */
    private Set<Integer> convertStringToSetInt(String configValue) {
        return Arrays.stream(configValue.split(","))
                .map(Integer::parseInt)
                .collect(Collectors.toSet());
    }
}
