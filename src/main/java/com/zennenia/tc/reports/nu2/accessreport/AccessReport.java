/*
 * Builds the access report workbook for the configured access objects and access points.
 * generateReport checks the side param count, opens the writer, switches optional columns on or
 * off, then calls prepareData, writes the header, calls writeReport and ends the writer.
 * prepareData loads objects and points and puts one row per point and object pair into dataMap.
 * calculateAccess then sets each row's access info from the AccessService, and writeReport writes
 * the rows, so it must run after calculateAccess. Between steps the callback service is asked
 * whether to terminate, and it also receives stage names and progress.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeAssertions;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
@RequiredArgsConstructor
class AccessReport {

    // providers
    private final AccessReportWriter writer;
    private final AccessReportDataLoader dataLoader;
    private final AccessService accessService;
    private final CallbackService callbackService;

    // report config
    private final AccessReportConfiguration reportConfiguration;

    // internal data
    private final Map<RowKey, AccessReportWriter.AccessReportRowData> dataMap = new LinkedHashMap<>();

    /**
     * Upper bound for configured side params; the writer has this many SIDEPARAM columns,
     * SIDEPARAM1 to SIDEPARAM5.
     */
    public final static int MAX_NUMBER_OF_SIDE_PARAM = 5;

    public XlFile generateReport()
            throws IOException, SQLException, DbLogParser.DbLogParserException {
        // Six or more side params are rejected before any file is created.
        RangeAssertions.assertInRangeInclusive(
                reportConfiguration.sideParamIdList().size(),
                0, MAX_NUMBER_OF_SIDE_PARAM, "Wrong side params size");

        // If beginReport throws, file stays null, the exception is logged and forwarded, and the
        // requireNonNull at the end throws.
        XlFile file = null;
        try {
            file = writer.beginReport();
            writer.showOptionalColumns(
                    reportConfiguration.departmentColumn(),
                    reportConfiguration.positionColumn(),
                    reportConfiguration.numberColumn(),
                    reportConfiguration.sideParamIdList().size());

            // The two timestamps cover data loading and access calculation only, not writing; the
            // header shows them as REPORT_START and REPORT_END.
            Date reportStart = new Date();
            prepareData();
            Date reportEnd = new Date();

            List<String> sideParamNames = dataLoader.getSideParamNameList(reportConfiguration.sideParamIdList());
            writer.dumpHead(
                    reportStart, reportEnd,
                    reportConfiguration.reportDate(),
                    sideParamNames);

            writeReport();
            writer.endReport();
        } catch (XlReportWriter.EndRequest e) {
            // An EndRequest from the writer still ends the workbook and closes its stream;
            // failures while doing so are only logged.
            try {
                writer.endReport();
            } catch (ReportingException | IOException xE) {
                Common.logException(xE);
            }
        } catch (ReportingException e) {
            // The ReportingException is logged and passed to the callback service, and the file is
            // still returned.
            Common.logException(e);
            callbackService.consumeException(e);
        }

        return Objects.requireNonNull(file);
    }


    private void prepareData() throws ReportingException, XlReportWriter.EndRequest, SQLException {
        // When terminated here, dataMap stays empty.
        if (callbackService.shouldReportTerminate()) {return;}

        List<PersonalDataItem> accessObjectList = dataLoader.getFilteredAccessObjectList(
                reportConfiguration.accessObjectIdList());
        // Ids come from the filtered items, so unknown or rejected objects get no rows.
        List<Integer> accessObjectIdList = accessObjectList.stream()
                .map(accessObject -> accessObject.id).toList();
        List<HwDataItem> accessPointList = dataLoader.getAccessPointList(reportConfiguration.accessPointIdList());
        List<Integer> accessPointIdList = accessPointList.stream()
                .map(HwDataItem::getId).toList();
        Map<Integer, List<String>> accessObjectIdSideParamValueListMap = null;

        // With no side params the map stays null, each row gets a null value list, and no
        // SIDEPARAM cells are written.
        if (!reportConfiguration.sideParamIdList().isEmpty()) {
            callbackService.addStage(CallbackService.ReportStage.SIDE_PARAM);
            accessObjectIdSideParamValueListMap = dataLoader
                    .getAccessObjectIdSideParamValueListMap(
                            accessObjectIdList,
                            reportConfiguration.sideParamIdList());
        }

        // construct data row map, will be filled in on calculation & report step
        Map<Integer, AccessReportWriter.AccessObjectRowData> accessObjectRowDataCache = new HashMap<>();
        // Row data is built once per object, so department lookups run once per object, not once
        // per point and object pair.
        for (PersonalDataItem accessObject : accessObjectList) {
            List<String> sideParamValueList = null;
            if (accessObjectIdSideParamValueListMap != null) {
                sideParamValueList = accessObjectIdSideParamValueListMap.get(accessObject.id);
            }
            accessObjectRowDataCache.put(
                    accessObject.id, convertToRowData(accessObject, sideParamValueList));
        }
        // LinkedHashMap keeps insertion order, so rows come out grouped by access point, then by
        // object: 5 points and 4 objects give 20 rows.
        for (HwDataItem accessPoint : accessPointList) {
            for (Integer accessObjectId : accessObjectIdList) {
                dataMap.put(
                        new RowKey(accessPoint.getId(), accessObjectId),
                        new AccessReportWriter.AccessReportRowData(
                                accessPoint.getName(),
                                accessObjectRowDataCache.get(accessObjectId)));
            }
        }

        // call access calculator
        calculateAccess(accessObjectIdList, accessPointIdList);
    }

    private void calculateAccess(List<Integer> accessObjectIdList, List<Integer> accessPointIdList) {
        callbackService.addStage(CallbackService.ReportStage.ACCESS);

        int count = 0;
        // One service call per object covers all selected points at once.
        for (Integer empId : accessObjectIdList) {
            // On termination the remaining objects keep a null access info.
            if (callbackService.shouldReportTerminate()) {return;}

            Map<Integer, AccessService.AccessInfo> accessInfoMap = accessService.calculateAccess(
                    reportConfiguration.reportDate(),
                    empId,
                    accessPointIdList);

            for (Integer accessPointId : accessPointIdList) {
                // Every pair was put into dataMap by prepareData; the service must also return an
                // entry for every requested point, or requireNonNull throws.
                AccessReportWriter.AccessReportRowData row = Objects.requireNonNull(dataMap.get(new RowKey(accessPointId, empId)));
                row.setAccessInfo(Objects.requireNonNull(accessInfoMap.get(accessPointId)));
            }

            count++;
            // Integer percent after each object: with 3 objects, 33, 66, 100. An empty list skips
            // the loop, so there is no division by zero.
            callbackService.setProgress(count * 100 / accessObjectIdList.size());
        }
    }

    private void writeReport() throws ReportingException, XlReportWriter.EndRequest {
        if (callbackService.shouldReportTerminate()) {return;}

        callbackService.addStage(CallbackService.ReportStage.WRITING);

        for (AccessReportWriter.AccessReportRowData row : dataMap.values()) {
            // Every row needs its access info here, which calculateAccess sets.
            Objects.requireNonNull(row.getAccessInfo());
            // Only DENY rows are hidden; PARTIAL and ALLOW rows are always written.
            if (reportConfiguration.hideWithoutAccess()
                    && row.getAccessInfo().accessResult() == AccessService.AccessResult.DENY) {
                continue;
            }

            writer.writeRow(row);
        }

        callbackService.setProgress(100);
    }


    private AccessReportWriter.AccessObjectRowData convertToRowData(
            PersonalDataItem accessObject,
            @Nullable List<String> sideParamValueList) {

        String department;
        // Folding shows only the direct parent's name; otherwise the full path down to the object
        // is shown.
        if (reportConfiguration.departmentFolding()) {
            department = dataLoader.getAccessObjectParentName(accessObject);
        } else {
            department = dataLoader.getAccessObjectPath(accessObject);
        }

        return new AccessReportWriter.AccessObjectRowData(
                accessObject.name,
                department,
                accessObject.position,
                accessObject.number,
                sideParamValueList
        );

    }

    /**
     * Record equality on both ids lets a freshly built key find the row; the access point id comes
     * first.
     */
    private record RowKey(int apId, int aoId) {
    }

}
