/*
 * Builds the access report workbook. generateReport checks the side-parameter count, opens the
 * writer, times data preparation, writes the header, then writes rows sorted by point and name.
 * prepareData loads the filtered access objects and points, optionally loads side-parameter
 * values, and has AccessReportDataSetBuilder build rows keyed by object/point pair.
 * AccessCalculationService then fills each row's access info through an accumulator. The row map
 * is the shared state: the accumulator's callback mutates its rows and writeReport reads them. The
 * callback service is polled for termination before each phase and during calculation, where a
 * termination request becomes AccessReportCancelledException.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeAssertions;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessCalculationService;
import com.zennenia.tc.reports.nu2.accessreport.calculation.AccessServiceException;
import com.zennenia.tc.reports.nu2.accessreport.configuration.AccessReportConfiguration;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessCalculationRequest;
import com.zennenia.tc.reports.nu2.accessreport.domain.AccessReportRowKey;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NullMarked;

@SuppressWarnings("java:S6813")
@RequiredArgsConstructor
@NullMarked
class AccessReport {

    /**
     * Inclusive upper bound on configured side parameters, checked against 0 to 5 at the start of
     * generateReport before the writer is opened.
     */
    public static final int MAX_NUMBER_OF_SIDE_PARAM = 5;
    private final AccessReportWriter writer;
    private final AccessReportDataLoader dataLoader;
    private final CallbackService callbackService;
    private final AccessReportConfiguration reportConfiguration;
    private final AccessReportClock clock;
    private final AccessReportLocalization localization;
    private final AccessCalculationService accessCalculationService;
    private final Collator collator;

    /**
     * Only XlReportWriter.EndRequest is caught: the report is then closed early and the file is
     * still returned. Every other exception propagates without endReport being called.
     */
    public XlFile generateReport() throws IOException, SQLException, RuntimeException, ReportingException, AccessReportException, AccessReportCancelledException {
        RangeAssertions.assertInRangeInclusive(reportConfiguration.sideParamIdOrderedSet().size(), 0, MAX_NUMBER_OF_SIDE_PARAM, "Wrong side params size");

        XlFile file = writer.beginReport();
        try {
            // Passes the three optional column flags and the side-parameter count to the writer
            // before the header and rows are written.
            writer.showOptionalColumns(reportConfiguration.departmentColumn(), reportConfiguration.positionColumn(), reportConfiguration.numberColumn(), reportConfiguration.sideParamIdOrderedSet().size());

            // подготавливаем все данные
            Date reportStart = clock.nowAsDate();
            //noinspection DataFlowIssue
            Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> dataMap = prepareData();
            // The two timestamps bracket data preparation, including the access calculation, and
            // both go into the header, so the header can only be written after this point.
            Date reportEnd = clock.nowAsDate();

            // вывод шапки
            List<String> sideParamNames = dataLoader.getSideParamNameList(reportConfiguration.sideParamIdOrderedSet());
            // Names come in the configured set order, with an empty string for unknown ids, so
            // they line up with each row's value list.
            writer.dumpHead(reportStart, reportEnd, reportConfiguration.reportDate(), sideParamNames);

            // вывод данных
            writeReport(dataMap);
            writer.endReport();
        } catch (XlReportWriter.EndRequest e) {
            try {
                // The writer asked to stop, so the partial report is still closed. A failure while
                // closing is only logged, and the file is returned anyway.
                writer.endReport();
            } catch (ReportingException | IOException xE) {
                Common.logException(xE);
            }
        }

        return file;
    }

    /**
     * Returns an insertion-ordered map of all rows with their access info filled in. It returns an
     * empty map if termination was already requested, and generateReport then still writes the
     * header.
     */
    @SuppressWarnings("java:S6804")
    private Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> prepareData() throws SQLException, AccessReportException, AccessReportCancelledException {
        //мапа для тех, кто в итоге считался
        Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> dataMap = new LinkedHashMap<>(); // ключ - пара объект доступа / точка доступа

        // если обратный вызов сообщает, что нужно завершать
        if (callbackService.shouldReportTerminate()) {
            return dataMap;
        }

        // объекты доступа
        Set<PersonalDataItem> accessObjectSet = dataLoader.getFilteredAccessObjectList(reportConfiguration.accessObjectIdSet());
        // The loader returns unordered sets; sorting the ids gives the calculation request a fixed
        // ascending order.
        List<Integer> accessObjectIdList = accessObjectSet.stream().map(accessObject -> accessObject.id).sorted().toList();

        // точки доступа
        Set<HwDataItem> accessPointSet = dataLoader.getAccessPointList(reportConfiguration.accessPointIdSet());
        List<Integer> accessPointIdList = accessPointSet.stream().map(HwDataItem::getId).sorted().toList();

        // допполя
        Map<Integer, List<String>> accessObjectIdSideParamValueListMap = null;
        if (!reportConfiguration.sideParamIdOrderedSet().isEmpty()) {
            // The SIDE_PARAM stage is reported only when there are values to load.
            callbackService.addStage(CallbackService.ReportStage.SIDE_PARAM);
            accessObjectIdSideParamValueListMap = dataLoader.getAccessObjectIdSideParamValueListMap(accessObjectIdList, reportConfiguration.sideParamIdOrderedSet());
        }

        // разложить доп поля на строки
        Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> buildedDataMap = new AccessReportDataSetBuilder(localization)
                .build(
                        new AccessReportDataSetBuilder.DataSetRequest(
                                reportConfiguration.departmentFolding(),
                                accessObjectSet.stream().map(accessObject -> toAccessObjectData(accessObject, reportConfiguration.departmentFolding())).collect(Collectors.toSet()),
                                accessPointSet.stream().map(accessPoint -> new AccessReportDataSetBuilder.AccessPointData(accessPoint.getId(), accessPoint.getName())).collect(Collectors.toSet()),
                                accessObjectIdSideParamValueListMap
                        ));

        // dataMap is the map the accumulator later fills and writeReport reads, so rows must be in
        // it before calculateAccess runs.
        dataMap.putAll(buildedDataMap);

        // расчитать для каждой пары объект-доступ разрешение
        callbackService.addStage(CallbackService.ReportStage.ACCESS);

        // Rows are updated in place; nothing is returned.
        calculateAccess(accessObjectIdList, accessPointIdList, dataMap);

        //noinspection DataFlowIssue
        return dataMap;
    }


    private void calculateAccess(List<Integer> accessObjectIdList, List<Integer> accessPointIdList, Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> dataMap) throws AccessReportException, AccessReportCancelledException {
        // With no objects or no points there are no pairs, so the service is skipped and progress
        // is set straight to 100.
        if (accessObjectIdList.isEmpty() || accessPointIdList.isEmpty()) {
            callbackService.setProgress(100);
            return;
        }

        AccessReportResultAccumulator accumulator = getAccessReportResultAccumulator(accessObjectIdList, accessPointIdList, dataMap);

        try {
            // Unchecked exceptions from the request's null and duplicate checks are not wrapped
            // below; only AccessServiceException is.
            AccessCalculationRequest request = new AccessCalculationRequest(
                    reportConfiguration.reportDate(),
                    accessObjectIdList,
                    accessPointIdList
            );

            accessCalculationService.calculate(request, accumulator);
        } catch (AccessServiceException exception) {
            // Service failures become AccessReportException, while AccessReportCancelledException
            // from the cancellation callback passes through unchanged.
            throw new AccessReportException("Failed to calculate access report", exception);
        }
    }

    /**
     * Builds the accumulator from immutable sets of the expected ids and three callbacks: a sink
     * that stores each pair's access info in its row, a cancellation check, and progress
     * reporting.
     */
    private AccessReportResultAccumulator getAccessReportResultAccumulator(List<Integer> accessObjectIdList, List<Integer> accessPointIdList, Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> dataMap) {
        Set<Integer> expectedAccessObjectIds = Set.copyOf(accessObjectIdList);
        Set<Integer> expectedAccessPointIds = Set.copyOf(accessPointIdList);

        return new AccessReportResultAccumulator(
                expectedAccessObjectIds,
                expectedAccessPointIds,
                (accessObjectId, accessPointId, accessInfo) -> {
                    AccessReportWriter.AccessReportRowData row = dataMap.get(
                            new AccessReportRowKey(accessObjectId, accessPointId)
                    );

                    // A result for a pair with no prepared row is treated as an error and stops
                    // the calculation rather than being dropped.
                    if (row == null) {
                        throw new AccessReportException(
                                "Row not found for accessObjectId=" + accessObjectId
                                        + ", accessPointId=" + accessPointId
                        );
                    }

                    // Mutating the row object updates the entry in dataMap, which writeReport
                    // reads afterwards.
                    row.setAccessInfo(accessInfo);
                },
                () -> {
                    // Turns the termination poll into an exception so that the calculation unwinds
                    // out of calculate().
                    if (callbackService.shouldReportTerminate()) {
                        throw new AccessReportCancelledException();
                    }
                },
                callbackService::setProgress
        );
    }

    private void writeReport(Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> dataMap) throws ReportingException, XlReportWriter.EndRequest {
        // Returns without writing rows or setting progress if termination was requested;
        // generateReport still ends the report.
        if (callbackService.shouldReportTerminate()) {
            return;
        }

        callbackService.addStage(CallbackService.ReportStage.WRITING);

        // Итерируем по результирующим данным и пишем в файл
        List<AccessReportWriter.AccessReportRowData> sortedAccessReportRowData = dataMap.entrySet()
                .stream()
                .sorted((o1, o2) -> {
                    // Orders by access point id ascending, then by access object name using the
                    // collator. For example, rows for point 2 come before rows for point 5, and
                    // within point 2 names follow the collator's language order. Stream.sorted is
                    // stable here, so rows with equal names keep the map order.
                    if (o1.getKey().accessPointId() > o2.getKey().accessPointId()) {
                        return 1;
                    }
                    if (o1.getKey().accessPointId() < o2.getKey().accessPointId()) {
                        return -1;
                    }

                    return collator.compare(
                            o1.getValue().getAccessObjectRowData().name(),
                            o2.getValue().getAccessObjectRowData().name()
                    );
                })
                .map(Map.Entry::getValue)
                .toList();

        for (AccessReportWriter.AccessReportRowData row : sortedAccessReportRowData) {
            writer.writeRow(row);
        }

        // Set only after every row has been written.
        callbackService.setProgress(100);
    }

    private AccessReportDataSetBuilder.AccessObjectData toAccessObjectData(
            PersonalDataItem accessObject,
            boolean departmentFolding
    ) {
        // Department folding picks one representation. With folding, the row gets the full path
        // from the loader and no parent name; without it, the row gets the parent name and no
        // path.
        return new AccessReportDataSetBuilder.AccessObjectData(
                accessObject.id,
                accessObject.name,
                departmentFolding ? null : dataLoader.getAccessObjectParentName(accessObject),
                departmentFolding ? dataLoader.getAccessObjectPath(accessObject) : null,
                normalizePosition(accessObject),
                accessObject.number
        );
    }

    private static String normalizePosition(PersonalDataItem accessObject) {
        // Guests and QR codes show their type label in the position column. The other types show
        // the stored position, with null turned into an empty string. The switch has no default,
        // so a new type constant must be handled here before this compiles.
        return switch (accessObject.getEmpType()) {
            case GUEST, QR_CODE -> accessObject.getEmpType().toEmpString();
            case EMP, AUTO_OFFICIAL, AUTO_PERSONAL -> Objects.requireNonNullElse(accessObject.position, "");
        };
    }

}
