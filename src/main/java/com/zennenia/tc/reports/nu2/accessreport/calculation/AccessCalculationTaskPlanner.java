package com.zennenia.tc.reports.nu2.accessreport.calculation;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationRequest;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationTask;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Планировщик задач accesscalculation для одного отчёта.
 * <p>
 * Класс создаёт задачи по cross-product пар. Одна задача содержит один {@code accessObjectId} и полный список
 * {@code accessPointIds}.
 * </p>
 */
public final class AccessCalculationTaskPlanner {

    private final LocalDate reportDate;
    private final List<Integer> accessObjectIds;
    private final List<Integer> accessPointIds;

    /**
     * Position of the next access object; it only moves forward.
     */
    private int index;

    public AccessCalculationTaskPlanner(AccessCalculationRequest request) {
        Objects.requireNonNull(request);
        this.reportDate = request.reportDate();
        this.accessObjectIds = request.accessObjectIds();
        // The lists are kept as given, without copying, so the request must not change them during
        // planning.
        this.accessPointIds = request.accessPointIds();
    }

    /**
     * Returns one task per access object, each with the full access point list, then null once
     * every object is used; repeat calls after that keep returning null.
     */
    public @Nullable AccessCalculationTask next() {
        if (index >= accessObjectIds.size()) {
            return null;
        }

        final int accessObjectId = accessObjectIds.get(index++);
        return new AccessCalculationTask(reportDate, accessObjectId, accessPointIds);
    }
}
