/*
 * Produces the all-events spreadsheet report through the Reporter base class. generateReport turns
 * the DbLogsSettings selection into parser and filter settings, preloads personnel and chains
 * LogFilter into LogFormatter, with this object as the final dispatcher. It then writes the head
 * row and parses the period's logs, and onFormattedLog turns each delivered LogItem into one sheet
 * row. Entries are skipped when termination is requested, when the access point is masked for the
 * active user, or when the employee's department is hidden from that user.
 */
package com.zennenia.tc.reportstab.reports.allevents;

import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatter;
import com.zennenia.tc.logdb.LogFormatterEventDispatcher;
import com.zennenia.tc.logdb.LogItem;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reportstab.DbLogsSettings;
import com.zennenia.tc.users.ActiveUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class AllEventsReporter extends Reporter implements LogFormatterEventDispatcher {

    private final AllEventsSettings settings;
    private final DbLogsSettings dbLogsSettings;

    /**
     * Replaced at the start of each generateReport; onFormattedLog reads it for access point
     * names, so a call made before generateReport would dereference null for any access point of 1
     * or more.
     */
    private DeviceOverviewData deviceOverviewData = null;

    public AllEventsReporter(AllEventsSettings settings, DbLogsSettings dbLogsSettings)
    {
        this.settings = settings;
        this.dbLogsSettings = dbLogsSettings;
        setPeriod(dbLogsSettings.periodDates.beginDateTime.getTime(), dbLogsSettings.periodDates.endDateTime.getTime());
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest
    {
        // Создает фильтр событий и передает ему как выходной форматер
        // Установить  фильтр событий в парсер

        long generationStartTime = System.currentTimeMillis();
        
        // !!! remove 0 and -1 personal ID
        Set<Integer> personalSelectionCopy = new HashSet<Integer>(dbLogsSettings.personalSelection);
        // The copy keeps dbLogsSettings unchanged. Placeholders 0 and -1 are dropped, so {-1, 7}
        // becomes {7} and {0} becomes empty, which means all employees.
        personalSelectionCopy.remove(0);
        personalSelectionCopy.remove(-1);

        deviceOverviewData = new DeviceOverviewData();


        // setFetchEmpId0 is true only in the all-employees case. The selected case instead passes
        // the id set to the parser and loads only those personnel records.
        if(personalSelectionCopy.isEmpty()) {
            // отчет по всем сотрудникам [все]
            dbLogParser.setFetchEmpId0(true);

            // Only the load time is used; the returned data is discarded.
            long startTime = System.currentTimeMillis();
            // загружаем номера карт всех сотрудников
            RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getAll();
            long endTime = System.currentTimeMillis();

            Common.log("AllEventsReporter::generateReport() cache loading time: " + (endTime - startTime) + "ms ");
        } else {
            // отчет по выбранным сотрудникам

            dbLogParser.setFetchEmpIdSet(personalSelectionCopy);
            dbLogParser.setFetchEmpId0(false);

            long startTime = System.currentTimeMillis();
            // загружаем номера карт выбранных сотрудников
            RepositoryProvider.getInstance().getRepository(PersonalRepo.class).get(personalSelectionCopy);
            long endTime = System.currentTimeMillis();

            Common.log("AllEventsReporter::generateReport() cache loading time: " + (endTime - startTime) + "ms ");
        }
        
        LogFormatter xLogFormatter = new LogFormatter();
        xLogFormatter.setDispatcher(this);

        LogFilter xLogFilter = new LogFilter();
        xLogFilter.setLogEventDispatcher(xLogFormatter);
        // null stands for all employees instead of the empty copy.
        xLogFilter.setEmpIdSet(personalSelectionCopy.isEmpty() ? null : personalSelectionCopy);
        xLogFilter.setDateBegin(dateBeg);
        xLogFilter.setDateEnd(dateEnd);

        // Each repository event type gets an explicit on or off flag below; a type that appears
        // only in settings gets none.
        ArrayList<EventType> allEventTypes = RepositoryProvider.getInstance()
                .getRepository(EventsTypeRepo.class).getAllEventsTypes();

        // поиск событию для фильтрации
        Set<String> settingsTypeNames = new HashSet<String>();
        // Names, not object identity, decide the match, so equal names from separately built
        // objects still select a type.
        for(EventType eventType : this.settings.eventTypes)
            settingsTypeNames.add(eventType.name);

        // применение фильтров
        for(EventType eventType : allEventTypes)
            if(settingsTypeNames.contains(eventType.name))
                xLogFilter.applyFilter(eventType, true);
            else
                xLogFilter.applyFilter(eventType, false);

        // The filter becomes the entry point that the parser's log events reach first.
        setLogEventDispatcher(xLogFilter);

        // An existing writer is reused; otherwise an XL report named allevents is started, which
        // the column and head-row calls below need.
        if (xlWriter == null)
            beginReport(Destination.DEST_XL, "allevents");

        setAdditionalColumnsVisibility();

        dumpReportHead();

        // Both paths close the report with endReport, but openReport follows only a true result
        // from parsing.
        if(parseLogsForDateRange()) {
            endReport();
            openReport();
        } else {
            endReport();
        }

        long generationEndTime = System.currentTimeMillis();

        Common.log("AllEventsReporter::generateReport() report generation time: " +
                (generationEndTime - generationStartTime) + "ms ");
    }

    protected void setAdditionalColumnsVisibility() throws ReportingException {
        xlWriter.setColumnState("POS", this.settings.display.positionColumn);
        xlWriter.setColumnState("CODEKEY", this.settings.display.codeKeyColumn);
        xlWriter.setColumnState("CODEKEYDESC", this.settings.display.codeKeyDescColumn);
    }

    protected void dumpReportHead() throws ReportingException, XlReportWriter.EndRequest{
        xlWriter.beginRow("HEAD");
        xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
        xlWriter.setValue("DATEBEG", Common.dateToStr(dbLogsSettings.periodDates.beginDateTime.getTime()));
        xlWriter.setValue("DATEEND", Common.dateToStr(dbLogsSettings.periodDates.endDateTime.getTime()));
        xlWriter.endRow();
    }

    @Override
    public void onFormattedLog(LogItem logItem) throws ReportingException, XlReportWriter.EndRequest {
        // Once termination is requested, every remaining entry is dropped here without writing a
        // row.
        if(toBeTerminated())
            return;

        if (!Main.isActionReportMode) {
            // Outside action-report mode, a restricted user's entries at an access point whose
            // mask bit is clear are skipped, e.g. ap 3 with bit 3 clear; access points of 0 or
            // below bypass the mask.
            if (ActiveUser.getUser().isApRestriction() && (logItem.getAp() > 0) && (!ActiveUser.getUser().getApMask().get(logItem.getAp()))) return;
        }

        if(logItem.getEmp() > 0) {
            String s = "??? (id=" + logItem.getEmp() + ")";
            String sName = s;
            String sTabNumber = s;
            String sPos = s;

            PersonalDataItem xEmployeeData = EntityCache.get(PersonalDataItem.class, logItem.getEmp());
            if(xEmployeeData != null) {

                // A cached employee in a department the user may not see produces no row at all;
                // an id missing from the cache skips this check and prints with placeholders.
                if (!ActiveUser.getUser().canSeePersonalDataItem(xEmployeeData.getDepId()))
                    return;

                sName = xEmployeeData.name;
                sTabNumber = xEmployeeData.number;
                sPos = xEmployeeData.position;
            }

            // The row starts only after the visibility check, so a hidden employee leaves no
            // half-written row.
            xlWriter.beginRow("REGULAR");

            xlWriter.setValue("NUMBER", sTabNumber);
            xlWriter.setValue("FIO", !settings.shortFIO ? sName : Common.shortFIO(sName));

            if(settings.display.positionColumn) {
                xlWriter.setValue("POS", sPos);
            }

            if (settings.display.codeKeyColumn && logItem.getKey() != null) {
                xlWriter.setValue("CODEKEY",
                        CodeKeyDispFormat.detect(logItem.getKey()).keyToString(logItem.getKey()));
            }

            // Written only when the description column is enabled and both a key and a cached
            // record exist. Keys match by byte content, the first match wins, and no match writes
            // an empty string.
            if (settings.display.codeKeyDescColumn && logItem.getKey() != null && xEmployeeData != null) {
                // Можно отобрать ключи по номеру сотудника а не через поиск дескрипшена по ключу!?
                Optional<PersonalDataItem.CodeKey> codeKey = xEmployeeData.keys.stream()
                        .filter(e -> Arrays.equals(e.key, logItem.getKey()))
                        .findFirst();

                xlWriter.setValue("CODEKEYDESC", codeKey.isPresent() ?
                        codeKey.get().description : "");
            }
        } else {
            xlWriter.beginRow("NOEMP");
        }

        xlWriter.setValue("DATE", Common.formatDate(logItem.getDate()));
        xlWriter.setValue("TIME", Common.formatTime(logItem.getDate()));

        // Access point numbers below 1 print the empty-field text instead of a device name.
        if (logItem.getAp() < 1)
            xlWriter.setValue("AP", Common.getStr("report.allevents.emptyField"));
        else
            xlWriter.setValue("AP", deviceOverviewData.getReportApName(logItem.getAp()));

        xlWriter.setValue("DIR", logItem.getDir().toReportStr());
        xlWriter.setValue("EVENT", logItem.getArchiveEventStr());

        xlWriter.endRow();
    }

    @Override
    public String toString()
    {
        return Common.getStr("ReportTemplate.AllEvents.Title");
    }
}
