/*
 * Holds the settings of one report request: chosen employee IDs, a period, a set of boolean
 * selection flags and the chosen side-parameter IDs. Jackson builds it through the annotated
 * constructor, which trims the side parameters. The nested PeriodDTO checks whether its dates fit
 * the chosen period type.
 */
package com.zennenia.tc.misc.urwlite.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public record URWLiteReportDTO(
        //выбранные сотрудники
        Set<Integer> personalIds,
        //параметры периода
        PeriodDTO periodDTO,
        boolean isDepartmentSelected,
        boolean isPositionSelected,
        boolean isPersNumberSelected,
        boolean isEmailSelected,
        boolean isPhoneSelected,
        boolean isTelegramSelected,
        boolean isMaxSelected,
        //выбранные боковые параметры
        LinkedHashSet<Integer> selectedSideParams
) {

    /**
     * This is an explicit canonical constructor, so every instance, whether from JSON or from
     * code, gets its side parameters sorted ascending and cut to the first 5; for example {9, 2,
     * 7, 4, 1, 3} becomes {1, 2, 3, 4, 7}. A null set stays null, and the LinkedHashSet keeps the
     * sorted order.
     */
    public URWLiteReportDTO (
            @JsonProperty("personalIds") Set<Integer> personalIds,
            @JsonProperty("periodDTO") PeriodDTO periodDTO,
            @JsonProperty("isDepartmentSelected") boolean isDepartmentSelected,
            @JsonProperty("isPositionSelected") boolean isPositionSelected,
            @JsonProperty("isPersNumberSelected") boolean isPersNumberSelected,
            @JsonProperty("isEmailSelected") boolean isEmailSelected,
            @JsonProperty("isPhoneSelected") boolean isPhoneSelected,
            @JsonProperty("isTelegramSelected") boolean isTelegramSelected,
            @JsonProperty("isMaxSelected") boolean isMaxSelected,
            @JsonProperty("selectedSideParams") LinkedHashSet<Integer> selectedSideParams
    ){
        this.personalIds = personalIds;
        this.periodDTO = periodDTO;
        this.isDepartmentSelected = isDepartmentSelected;
        this.isPositionSelected = isPositionSelected;
        this.isPersNumberSelected = isPersNumberSelected;
        this.isEmailSelected = isEmailSelected;
        this.isPhoneSelected = isPhoneSelected;
        this.isTelegramSelected = isTelegramSelected;
        this.isMaxSelected = isMaxSelected;
        //Пересортировываем список выбранных боковых параметров и берем только первых 5 параметров
        this.selectedSideParams = selectedSideParams == null ? null : selectedSideParams.stream()
                .sorted() // Cортировка по ID
                .limit(5L)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }


    public record PeriodDTO
    (
        PeriodTypeURW periodType ,
        @Nullable
        Date dateFrom,
        @Nullable
        Date dateTo
    ){

        /**
         * Определить, является ли период формирования отчета корректным
         *
         * @return false, если для ARBITRARY_PERIOD dateFrom либо dateTo не определены или
         * dateFrom позже dateTo, иначе true
         */
    @JsonIgnore
        public boolean isValidPeriod() {

                // Other period types never look at the dates, so stale or missing dates there
                // never make the period invalid.
                if(this.periodType != PeriodTypeURW.ARBITRARY_PERIOD) return true;
                else{
                    if(dateFrom == null || dateTo == null){
                        return false;
                    }
                    else {
                        // Equal dates pass, since only a dateTo strictly before dateFrom fails.
                        return !dateTo.before(dateFrom);
                    }
                }

            }
        }

}
