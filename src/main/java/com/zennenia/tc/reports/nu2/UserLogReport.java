/*
 * Builds a spreadsheet of user audit-log records for a chosen period. execute checks the panel
 * type and calls start(). generateReport loads device and user data, turns columns on or off from
 * the panel, sets up the parser's filters, and runs the parser with this object as its dispatcher.
 * The parser calls onUserLog for each record, which writes one REGULAR row. It decodes the JSON
 * audit data when present and otherwise resolves user, employee and device ids for older records.
 * writeObject and parseValues format the decoded objects and values, and parsingError fills any
 * missing piece.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.dto.AuditDTO;
import com.zennenia.tc.audit.dto.AuditObjectDTO;
import com.zennenia.tc.audit.dto.AuditPointDTO;
import com.zennenia.tc.audit.dto.AuditValueDTO;
import com.zennenia.tc.audit.dto.OperatorDTO;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditObjectType;
import com.zennenia.tc.audit.entity.AuditSource;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.FiredPersonalDataHolder;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.userlogdb.UserDbLogParser;
import com.zennenia.tc.userlogdb.UserLogEventDispatcher;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class UserLogReport extends Report
        implements UserLogEventDispatcher {
    /**
     * Loaded by updatePersonalDataHolder on the first record. Old-format records look up user and
     * employee ids in it.
     */
    private PersonalDataHolder personalDataHolder = null;
    /**
     * Caches user id to display name for old-format records. An id is stored once it has been
     * looked up, even when the name found is null, so it is never looked up again.
     */
    private HashMap<Integer, String> usersData = new HashMap<>();
    /**
     * Names that old-format records may carry in createdBy when no real user made the entry;
     * toString gives the localized label shown in the USER column.
     */
    enum ApplicationOwner {
        TERMINAL, GUEST;

        @Override
        public String toString() {
            return switch (this) {
                case TERMINAL -> Common.getStr("UserLog.GuestApplsService.Terminal");
                case GUEST -> Common.getStr("UserLog.GuestApplsService.Guest");
                default -> null;
            };
        }
    }

    private UserLogReportParamPanel reportParamPanel = null;
    /**
     * Placeholder written into any cell whose source data is missing or unreadable; it is read
     * once, when the class loads.
     */
    private final static String parsingError = Common.getStr("Common.ParsingError");
    String noStr = Common.getStr("common.noInBrackets");

    private DeviceOverviewData deviceOverviewData = null;
    private UsersList usersList = null;

    @Override
    public ReportParamPanel createReportParamPanel() {
        return new UserLogReportParamPanel();
    }

    @Override
    public void execute(ReportParamPanel                xReportParamPanel) {
        if (!(xReportParamPanel instanceof UserLogReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        reportParamPanel = (UserLogReportParamPanel)xReportParamPanel;

        setProgressValue(0);
        setCancelable(true, null);
        setTextFieldVisible(true);
        clearLog();
        setCloseAfterCompletion(true);
        start();

        // generateReport reads this field, so it is cleared only after start() has returned.
        reportParamPanel = null;

        xlsFree();
    }

    @Override
    protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, UserDbLogParser.UserDbLogParserException, IOException {
        // Rebuilt on each run; onUserLog reads both for old-format records.
        deviceOverviewData = new DeviceOverviewData();
        usersList = new UsersList();
        usersList.updateFromDb();

        xlsBegin("userlog");
        xlsWriter().setColumnState("CLIENTIP", reportParamPanel.isClientIpColumnOn());
        xlsWriter().setColumnState("USER", reportParamPanel.isUserColumnOn());
        xlsWriter().setColumnState("ROLE", reportParamPanel.isUserColumnOn()); // ROLE follows the USER column setting
        xlsWriter().setColumnState("SOURCE", reportParamPanel.isSourceColumnOn());
        xlsWriter().setColumnState("POINT", reportParamPanel.isSourceColumnOn()); // POINT follows the SOURCE column setting
        xlsWriter().setColumnState("FIRST_TYPE", reportParamPanel.isObjectColumnOn());
        xlsWriter().setColumnState("FIRST_INFO", reportParamPanel.isObjectColumnOn());
        xlsWriter().setColumnState("SECOND_TYPE", reportParamPanel.isObjectColumnOn());
        xlsWriter().setColumnState("SECOND_INFO", reportParamPanel.isObjectColumnOn());
        xlsWriter().setColumnState("NEW", reportParamPanel.isNewColumnOn());

        xlsWriter().beginRow("HEAD");
        xlsWriter().endRow();

        UserDbLogParser logParser = new UserDbLogParser();
        logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());

        // When the panel has no active access-point filter but the operator is restricted by an
        // access-point mask, a filter is built from that mask instead, limiting the parser to the
        // mask's ids. The set is handed to the mask's orToSet and then stored back on the filter,
        // and the panel filter's FilterId0 is carried over.
        if (!reportParamPanel.getApFilter().isActive() && ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
            IdFilter xApFilter = new IdFilter();
            xApFilter.setIdSet(new HashSet<>());
            xApFilter.setActive(true);
            xApFilter.setFilterId0(reportParamPanel.getApFilter().getFilterId0());
            Set<Integer> set = xApFilter.getIdSet();
            ActiveUser.getUser().getApMask().orToSet(set);
            xApFilter.setIdSet(set);
            logParser.setApFilter(xApFilter);
        }
        else {
            logParser.setApFilter(reportParamPanel.getApFilter());
        }
        // In the same way, when there is no active user filter and the operator is restricted by
        // department, the filter holds the people in the operator's accessible departments.
        if (!reportParamPanel.getUserFilter().isActive() && ActiveUser.getUser().isDepRestriction()) {
            IdFilter xUserFilter = new IdFilter();
            xUserFilter.setIdSet(new HashSet<>());
            xUserFilter.setActive(true);
            Set<Integer> accessibleUsersSet = new HashSet<>();
            Set<Integer> accessibleDepSet = ActiveUser.getUser().getAccessableDepSet();

            Database
                    .getPersonalDataHolder()
                    .doActionForIdSet(accessibleDepSet, (pdi) -> {
                        accessibleUsersSet.add(pdi.id);
                    });
            // onUserLog treats 0 and -1 as entries without a real user. These ids and the
            // operator's own id are added so those records stay in the report.
            accessibleUsersSet.add(0);
            accessibleUsersSet.add(-1);
            accessibleUsersSet.add(ActiveUser.getId());
            xUserFilter.setIdSet(accessibleUsersSet);
            logParser.setUserFilter(xUserFilter);
        }
        else {
            logParser.setUserFilter(reportParamPanel.getUserFilter());
        }
        logParser.setEmpFilter(reportParamPanel.getEmpFilter());
        logParser.setActionFilter(reportParamPanel.getActionFilter());
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, 0, 100);
        // When parsing reports failure, xlsEnd is skipped and the workbook is not finished.
        if (!logParser.parse())
            return;

        xlsEnd(true);
    }


    @Override
    protected void rowCallbackTitleUpdate(long row, String title) {

    }

    @Override
    public void onUserLog(Date   logDatetime, int apId, int empId, int userId, String clientIp,
                          String sourceRawString, String actionRawString, String text, String createdBy, String dataRawString) throws ReportingException, XlReportWriter.EndRequest {
        // The first record loads the personal data, and later records reuse it.
        if (personalDataHolder == null)
            updatePersonalDataHolder();

        xlsWriter().beginRow("REGULAR");
        xlsWriter().setValue("DATETIME", Common.formatDatetime(logDatetime));
        // IP
        if (reportParamPanel.isClientIpColumnOn())
            xlsWriter().setValue("CLIENTIP", clientIp);

        xlsWriter().setValue("TEXT", text);

        AuditDTO extraData = null;
        // Records with no data string take the old-format branch below.
        if ((dataRawString != null) // might be null for older records
                && !dataRawString.isBlank()) {
            try {
                extraData =
                        new ObjectMapper()
                                .readValue(dataRawString, AuditDTO.class);
            } catch (JsonProcessingException e) {
                Common.logException(e);
                // Unreadable JSON still takes the new-format branch, with an empty DTO, so its
                // cells get parsingError placeholders instead of the old-format id lookups.
                extraData = AuditDTO.builder().build();
            }
        }

        if (extraData != null) { // New record version
            if (reportParamPanel.isUserColumnOn()) {
                // User and role start as parsingError and are replaced only by non-null operator
                // fields; each missing part is logged.
                String user = parsingError;
                String role = parsingError;
                OperatorDTO operatorDTO = extraData.getOperator();
                if (operatorDTO != null) {
                    if (operatorDTO.getLogin() != null) user = operatorDTO.getLogin();
                    else Common.log("UserLogReport::onUserLog: extraData.getOperator().getLogin() is null");
                    if (operatorDTO.getRole() != null) role = operatorDTO.getRole();
                    else Common.log("UserLogReport::onUserLog: extraData.getOperator().getRole() is null");
                } else Common.log("UserLogReport::onUserLog: extraData.getOperator() is null");

                xlsWriter().setValue("USER", user);
                xlsWriter().setValue("ROLE", role);
            }

            String action;
            // Turns the stored enum constant name into its display text. An unknown name gives
            // parsingError followed by the raw key, so "FOO" ends in " (FOO)". The ACTION cell is
            // written without checking any column setting.
            if (actionRawString != null) {
                try {
                    action = AuditAction.valueOf(actionRawString).toString();
                } catch (IllegalArgumentException ignored) {
                    action = parsingError + " (%s)".formatted(actionRawString);
                    Common.log("UserLogReport::onUserLog: AuditAction parsing fail. Found %s key".formatted(actionRawString));
                }
            } else {
                action = parsingError;
                Common.log("UserLogReport::onUserLog: actionRawString is null");
            }
            xlsWriter().setValue("ACTION", action);
            if (reportParamPanel.isSourceColumnOn()) {
                String source;
                if (sourceRawString != null) {
                    try {
                        source = AuditSource.valueOf(sourceRawString).toString();
                    } catch (IllegalArgumentException ignored) {
                        source = parsingError + " (%s)".formatted(sourceRawString);
                        Common.log("UserLogReport::onUserLog: AuditSource parsing fail. Found %s key".formatted(sourceRawString));
                    }
                } else {
                    source = parsingError;
                    Common.log("UserLogReport::onUserLog: sourceRawString is null");
                }
                xlsWriter().setValue("SOURCE", source);
                List<AuditPointDTO> pointDTOList = extraData.getPath();
                String point;
                // Joins the path as type and quoted-name pairs: points (ROOM, Lobby) and (DOOR,
                // Main) give ROOM "Lobby" -> DOOR "Main".
                if (pointDTOList != null && !pointDTOList.isEmpty()) {
                    point = pointDTOList.stream()
                            .map(p -> "%s \"%s\"".formatted(p.getType(), p.getName()))
                            .collect(Collectors.joining(" -> "));
                } else {
                    point = parsingError;
                    if (pointDTOList == null) Common.log("UserLogReport::onUserLog: pointDTOList is null");
                    else Common.log("UserLogReport::onUserLog: pointDTOList is empty");
                }
                xlsWriter().setValue("POINT", point);
            }

            if (reportParamPanel.isObjectColumnOn()) {
                List<AuditObjectDTO> objectDTOList = extraData.getObjects();
                if (objectDTOList != null) {
                    // The first two non-null objects fill the FIRST and SECOND cells. Null entries
                    // are skipped without being counted, and each further object only writes a log
                    // message.
                    int count = 0;
                    for (AuditObjectDTO object : extraData.getObjects()) {
                        if (object != null) {
                            if (count == 0) {
                                writeObject(object, "FIRST");
                                count++;
                            } else if (count == 1) {
                                writeObject(object, "SECOND");
                                count++;
                            } else {
                                Common.log("UserLogReport::onUserLog Illegal objects size. Expected 2 objects but found "
                                        + objectDTOList.size() + ".");
                            }
                        }
                    }
                }
            }

            if (reportParamPanel.isNewColumnOn()) {
                List<AuditValueDTO> valueDTOList = extraData.getNewValues();
                // A null list leaves NEW unset, while an empty list writes parsingError through
                // parseValues.
                if (valueDTOList != null) {
                    String newValues = parseValues(valueDTOList);
                    xlsWriter().setValue("NEW", newValues);
                }
            }
        }
        else { // old record version (version without new data)
            // For records without a real user, createdBy may hold an ApplicationOwner name (terminal or guest)
            if (reportParamPanel.isUserColumnOn()) {
                String user;
                // Ids 0 and -1 mark entries without a real user, so createdBy is shown. It is
                // translated when it names an ApplicationOwner constant and kept as is otherwise.
                if (userId == 0 || userId == -1) {
                    user = createdBy;
                    if (user != null) {
                        try {
                            user = ApplicationOwner.valueOf(user).toString();
                        } catch (IllegalArgumentException ignored) {}
                    }
                } else {
                    user = usersList.getCachedUserLogin(userId);
                }

                // Fallbacks when no login was found: first the cached name, then the personal data
                // holder, so an unknown id 17 gives ???(id=17). The result is cached so that each
                // id is looked up once.
                if (user == null)
                    user = usersData.get(userId);
                if (user == null && !usersData.containsKey(userId)) {
                    PersonalDataItem person = personalDataHolder.getById(userId);
                    if (person != null) user = person.name;
                    else user = String.format("???(id=%d)", userId);
                    usersData.put(userId, user);
                }
                xlsWriter().setValue("USER", user);
            }

            if (reportParamPanel.isObjectColumnOn()) {
                boolean firstFilled = false;
                // An employee id other than 0 or -1 fills the FIRST cells with the name and tab
                // number, using noStr when the number is empty; an unknown id shows ???(id).
                if (empId != 0 && empId != -1) {
                    PersonalDataItem emp = personalDataHolder.getById(empId);
                    String info;
                    if (emp == null) {
                        info = "???(%d)".formatted(empId);
                    } else {
                        String number = emp.number;
                        if (number == null || number.isEmpty()) number = noStr;
                        info = "%s, %s: %s".formatted(
                                emp.name,
                                Common.getStr("ReportTemplate.Common.TabId"),
                                number);
                    }
                    xlsWriter().setValue("FIRST_TYPE", AuditObjectType.EMP.toString());
                    xlsWriter().setValue("FIRST_INFO", info);
                    firstFilled = true;
                }

                // The access point takes the FIRST cells when no employee was written, and SECOND
                // otherwise: empId 0 with a known apId puts the device name in FIRST_INFO.
                DeviceOverviewData.InfoRecord deviceInfo = deviceOverviewData.getDeviceInfo(apId);
                if (deviceInfo != null) {
                    String prefix = firstFilled ? "SECOND" : "FIRST";
                    xlsWriter().setValue(prefix + "_TYPE", AuditObjectType.AP.toString());
                    xlsWriter().setValue(prefix + "_INFO", deviceInfo.name);
                }
            }
        }

        xlsWriter().endRow();
    }

    /**
     * Writes one audit object into the prefix_TYPE and prefix_INFO cells, using parsingError for a
     * missing type.
     */
    private void writeObject(@NonNull AuditObjectDTO object, @NonNull String prefix) throws ReportingException {
        String type = object.getType();
        if (type == null) {
            type = parsingError;
            Common.log("UserLogReport::writeObject: type is null");
        }

        List<AuditValueDTO> valueDTOList = object.getInfo();
        String info = parseValues(valueDTOList);

        xlsWriter().setValue(prefix + "_TYPE", type);
        xlsWriter().setValue(prefix + "_INFO", info);
    }

    /**
     * Formats values as "key": value lines joined by CRLF, quoting the values marked as quoted:
     * key name with quoted value Ann gives "name": "Ann". A null value becomes parsingError, and a
     * null or empty list returns parsingError alone.
     */
    private static String parseValues(List<AuditValueDTO> valueDTOList) {
        if (valueDTOList != null && !valueDTOList.isEmpty()) {
            return valueDTOList.stream()
                    .map(v -> {
                        String value;
                        if (v.getValue() != null) {
                            if (v.isQuoted()) value = "\"%s\"".formatted(v.getValue());
                            else value = v.getValue();
                        } else {
                            value = parsingError;
                            Common.log("UserLogReport::writeObject: v.getValue() is null");
                        }
                        return "\"%s\": %s".formatted(v.getKey(), value);
                    })
                    .collect(Collectors.joining(",\r\n"));
        } else {
            if (valueDTOList == null) Common.log("UserLogReport::onUserLog: valueDTOList is null");
            else Common.log("UserLogReport::onUserLog: valueDTOList is empty");
            return parsingError;
        }
    }

    /**
     * Gets the FiredPersonalDataHolder instance and refreshes it from the database. onUserLog
     * calls this only while the field is null, so the refresh happens once for each report object.
     */
    private void updatePersonalDataHolder() {
        if (personalDataHolder == null)
            personalDataHolder = FiredPersonalDataHolder.getInstance();
        personalDataHolder.updateFromDb();
    }
}
