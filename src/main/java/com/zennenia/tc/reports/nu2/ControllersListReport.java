/*
 * Builds a spreadsheet report listing controllers, one row per controller keyed by serial number.
 * generateReport runs a fixed sequence: open a temporary file and writer, switch optional columns
 * on or off, write a head row, then fill a map of rows in stages from the controller, device and
 * security repositories, drop rows that fail the active filters, write the rows and close the
 * file. Each loading stage checks the termination supplier first and reports progress through the
 * optional logger and progress callbacks. The file, stream and writer fields are shared state that
 * exists only between beginReport and endReport.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.DeviceData;
import com.zennenia.tc.db.orm.entities.DeviceSecurityData;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.db.orm.repository.DeviceRepository;
import com.zennenia.tc.db.orm.repository.DeviceSecurityDataRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.misc.controllers.dto.ControllersListReportDTO;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;
import com.zennenia.tc.tools.FileNameUtil;
import com.zennenia.tc.tools.time.SpnxTimezone;
import com.zennenia.tc.tools.time.SpnxTimezoneProvider;
import com.zennenia.tc.unit1.fw.ControllerDetails;
import com.zennenia.tc.unit1.fw.DevVar;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Each instance serves one report run. The rows map is filled during generateReport and never
 * reset between calls, so a second call on the same instance would start from the rows left by the
 * first.
 */
@NullMarked
public class ControllersListReport {

    /**
     * These three are null until beginReport assigns them. endReport sets the writer and stream
     * back to null once they are closed.
     */
    private @Nullable XlFile file = null;
    private @Nullable XlOutputStream outputStream = null;
    private @Nullable XlReportWriter xlsWriter = null;

    /**
     * All three repositories come from the shared RepositoryProvider in the constructor and are
     * then used by the loading stages.
     */
    ControllerInfoRepository controllerInfoRepository;
    DeviceRepository deviceRepository;
    DeviceSecurityDataRepository deviceSecurityDataRepository;

    private final ControllersListReportDTO currentReportParam;

    /**
     * Maps a controller serial number to its row. A later controller with the same serial number
     * replaces the earlier row, so each serial number appears at most once in the report.
     */
    private final Map<String, ControllerDataRow> controllersDataMap;

    /**
     * All four callbacks may be null; the helper methods below turn a null callback into a no-op,
     * or into "not terminated" for the termination check.
     */
    private final @Nullable Consumer<String> logger;
    private final @Nullable Consumer<Integer> progressBar;
    private final @Nullable BooleanSupplier reportTerminatedCheck;
    private final @Nullable Consumer<ReportingException> exceptionConsumer;

    public ControllersListReport(
            final @NonNull ControllersListReportDTO currentReportParam,
            final @Nullable Consumer<String> logger,
            final @Nullable Consumer<Integer> progressBar,
            final @Nullable BooleanSupplier reportTerminatedCheck,
            final @Nullable Consumer<ReportingException> exceptionConsumer
    ) {
        this.currentReportParam = currentReportParam;
        this.logger = logger;
        this.progressBar = progressBar;
        this.reportTerminatedCheck = reportTerminatedCheck;
        this.exceptionConsumer = exceptionConsumer;

        controllerInfoRepository = RepositoryProvider.getInstance().getRepository(ControllerInfoRepository.class);
        deviceRepository = RepositoryProvider.getInstance().getRepository(DeviceRepository.class);
        deviceSecurityDataRepository = RepositoryProvider.getInstance().getRepository(DeviceSecurityDataRepository.class);

        controllersDataMap = new HashMap<>();
    }

    private void addStageInfoToProgressDialog(String log) {
        if (logger != null) {
            logger.accept(log);
        }
    }

    private void updateProgressBar(int value) {
        if (progressBar != null) {
            progressBar.accept(value);
        }
    }

    private boolean toBeTerminated() {
        if (this.reportTerminatedCheck == null) {
            return false;
        }
        return this.reportTerminatedCheck.getAsBoolean();
    }

    /**
     * Mutable holder for one report row. loadControllersData fills most fields, loadDeviceData
     * adds the device names, time zone and connection status, and loadSecurityData adds the
     * encryption profile. Any field left null is written as a placeholder or an empty cell.
     */
    private static class ControllerDataRow {
        private @Nullable String serialNumber;
        private @Nullable String devModel;
        private @Nullable String boardModel;
        private @Nullable String fwVer;
        private @Nullable String hwVer;
        private @Nullable String macAddr;
        private @Nullable String netMask;
        private @Nullable String gateway;
        private @Nullable String ipAddr;
        private int udpPort;
        private @Nullable String host;
        private @Nullable String vendorClass;
        private @Nullable String userClass;
        private @Nullable String connectionStatus;
        private @Nullable Timestamp lastUpdateDateTime;
        private @Nullable String deviceName1;
        private @Nullable String deviceName2;
        private @Nullable String deviceName3;
        private @Nullable String deviceName4;
        private @Nullable SpnxTimezone timezone;
        private @Nullable String currentEncProfile;
        private @Nullable String certSerialNumber;
        private @Nullable String certIssuer;
        private @Nullable Timestamp certValidFrom;
        private @Nullable Timestamp certValidUntil;
    }

    /**
     * The stages must run in this order, because each later stage reads the rows created by
     * loadControllersData. If an enabled filter has an empty selection, no data is loaded and the
     * report holds only the head row. An EndRequest from the writer ends the report early. A
     * ReportingException is logged and passed to the exception consumer, while IOException and
     * SQLException propagate to the caller.
     */
    public void generateReport() throws IOException, SQLException {
        try {
            beginReport();
            addOptionalColumns();
            dumpHead();
            if (checkEmptyFilters()) {
                loadControllersData();
                loadDeviceData();
                loadSecurityData();
                filterData();
            } else {
                controllersDataMap.clear();
            }
            writeReport();
            endReport();
        } catch (XlReportWriter.EndRequest xe) {
            try {
                endReport();
            } catch (ReportingException | IOException xE) {
                Common.logException(xE);
            }
        } catch (ReportingException xE) {
            Common.logException(xE);
            if (exceptionConsumer != null) {
                exceptionConsumer.accept(xE);
            }
        } finally {
            // Clears the writer on every exit path, so a writer left by a failed run is not kept
            // by this instance.
            xlsWriter = null;
        }
    }

    /**
     * The temporary file name is built from a localized report-type string and the current time. A
     * missing file, or an IOException while opening its stream, becomes a ReportingException,
     * which aborts generateReport before any row is written.
     */
    private void beginReport() throws ReportingException {
        file = XlFile.createTmp(FileNameUtil.createPrefixWithCreationTime(
                Common.getStr("ReportsTab.Type.Type78"), new Date()), true, true);
        if (file == null) {
            throw new ReportingException("Failed to create file.");
        }

        try {
            outputStream = file.getOutputStream();
        } catch (IOException xEx) {
            throw new ReportingException(xEx.getMessage());
        }

        xlsWriter = XlReportWriterFactory.createInstance("controllers", outputStream, true);
    }

    /**
     * Must run after beginReport, since it needs the writer. The single AP name flag controls all
     * four device name columns, and the validity period flag controls both certificate date
     * columns. Columns not set here keep the writer's default state.
     */
    private void addOptionalColumns() throws ReportingException {
        Objects.requireNonNull(xlsWriter);
        xlsWriter.setColumnState("DEVICE_NAME1", currentReportParam.isApNameColumnInclude());
        xlsWriter.setColumnState("DEVICE_NAME2", currentReportParam.isApNameColumnInclude());
        xlsWriter.setColumnState("DEVICE_NAME3", currentReportParam.isApNameColumnInclude());
        xlsWriter.setColumnState("DEVICE_NAME4", currentReportParam.isApNameColumnInclude());
        xlsWriter.setColumnState("HOSTNAME", currentReportParam.isHostNameColumnInclude());
        xlsWriter.setColumnState("VENDOR_CLS_ID", currentReportParam.isVendorClassIdentifierColumnInclude());
        xlsWriter.setColumnState("USR_CLS_INFO", currentReportParam.isUserInformationAboutClassColumnInclude());
        xlsWriter.setColumnState("TIME_ZONE", currentReportParam.isTimeZoneColumnInclude());
        xlsWriter.setColumnState("CURRENT_ENC_PROFILE", currentReportParam.isCurrentSecurityProfileColumnInclude());
        xlsWriter.setColumnState("CERT_SERIAL_NUMBER", currentReportParam.isCertificateSerialNumberColumnInclude());
        xlsWriter.setColumnState("CERT_VALID_FROM", currentReportParam.isCertificateValidityPeriodColumnInclude());
        xlsWriter.setColumnState("CERT_VALID_UNTIL", currentReportParam.isCertificateValidityPeriodColumnInclude());
        xlsWriter.setColumnState("CERT_ISSUER", currentReportParam.isCertificateIssuerColumnInclude());

    }

    /**
     * Writes the HEAD row, holding only the creation date, before any data row.
     */
    protected void dumpHead() throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);
        xlsWriter.beginRow("HEAD");
        xlsWriter.setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter.endRow();
    }

    /**
     * When the model filter or the software version filter is on with an empty selection, the list
     * stays empty without querying the repository. Otherwise the repository receives the whole
     * parameter object, so the filtering it applies depends on those parameters. Every returned
     * controller becomes a row keyed by its serial number, which must not be null.
     */
    private void loadControllersData() throws ReportingException, SQLException {
        if (toBeTerminated()) return;
        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.Controllers.ProgressTracker.GettingControllers"));
        List<Controller> controllerList;

        if ((currentReportParam.isFilterModelsOn() && currentReportParam.selectedModels().isEmpty())
                || (currentReportParam.isFilterSwVersionsOn() && currentReportParam.selectedSwVersions().isEmpty()))
        {
            controllerList = new ArrayList<>();
        } else {
           controllerList = controllerInfoRepository.getFilteredControllers(currentReportParam);
        }

        for(Controller controller : controllerList) {
            ControllerDataRow controllerDataRow = controllerToControllerDataRow(controller);
            controllersDataMap.put(Objects.requireNonNull(controllerDataRow.serialNumber), controllerDataRow);
        }

        // The IP filter is applied after the map is built. Every row needs a non-null IP address
        // here, because filterIpByMask parses it.
        if (currentReportParam.ipFilterValue() != null) {
            controllersDataMap.values().removeIf(controllerDataRow -> filterIpByMask(Objects.requireNonNull(controllerDataRow.ipAddr)));
        }
        // Progress goes 20, 40, 60, 80 and 100 as the stages finish. The early returns for an
        // empty map still post their stage's value.
        updateProgressBar(20);
    }

    private void loadDeviceData() throws ReportingException, SQLException {
        if (toBeTerminated()) return;
        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.Controllers.ProgressTracker.GettingEncProfiles"));

        // With no rows there is nothing to match, so the query is skipped and the bar still
        // advances.
        if (controllersDataMap.isEmpty()) {
            updateProgressBar(40);
            return;
        }

        Set<String> serialNumbers = controllersDataMap.values().stream()
                .map(controllerDataRow -> controllerDataRow.serialNumber)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        
        // Only device records whose serial number is already in the map are used. Records for
        // serial numbers the map does not hold are ignored in the loop below.
        List<DeviceData> deviceDataList = deviceRepository.getFilteredDeviceBySerialNumber(currentReportParam, serialNumbers);

        for (DeviceData deviceData : deviceDataList) {
            ControllerDataRow currentControllerDataRow = controllersDataMap.get(deviceData.serialNumber());
            if (currentControllerDataRow != null) {
                // Device numbers 0 to 3 fill device name columns 1 to 4. Any other device number
                // leaves the names unchanged, but can still supply the time zone and status below.
                if (deviceData.deviceNumber() == 0) {
                    currentControllerDataRow.deviceName1 = deviceData.deviceName();
                } else if (deviceData.deviceNumber() == 1) {
                    currentControllerDataRow.deviceName2 = deviceData.deviceName();
                } else if (deviceData.deviceNumber() == 2) {
                    currentControllerDataRow.deviceName3 = deviceData.deviceName();
                } else if (deviceData.deviceNumber() == 3) {
                    currentControllerDataRow.deviceName4 = deviceData.deviceName();
                }

                // The time zone and connection status are taken from the first record for the
                // controller that gives a non-null value. Later records for the same controller do
                // not overwrite them.
                if (currentControllerDataRow.timezone == null) {
                    currentControllerDataRow.timezone = SpnxTimezoneProvider.get().getByID(deviceData.timezoneId());
                }

                if (currentControllerDataRow.connectionStatus == null) {
                    currentControllerDataRow.connectionStatus = getLocalizedConnectionStatus(deviceData.deviceId());
                }
            }
        }
        updateProgressBar(40);
    }

    /**
     * The security query is not restricted to the current serial numbers. Records whose serial
     * number is not in the map are skipped, and when several records match one row, the last one
     * wins.
     */
    private void loadSecurityData() throws ReportingException, SQLException {
        if (toBeTerminated()) return;
        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.Controllers.ProgressTracker.ProgressFilterDataController"));

        if (controllersDataMap.isEmpty()) {
            updateProgressBar(60);
            return;
        }

        List<DeviceSecurityData> deviceSecurityDataList =
                deviceSecurityDataRepository.getFilteredDeviceSecurityData(currentReportParam);
        for (DeviceSecurityData deviceSecurityData : deviceSecurityDataList) {
            ControllerDataRow currentControllerDataRow = controllersDataMap.get(deviceSecurityData.serialNumber());
            if (currentControllerDataRow != null) {
                currentControllerDataRow.currentEncProfile = deviceSecurityData.name();
            }
        }

        updateProgressBar(60);
    }

    /**
     * Each enabled filter drops rows that received no value for that column in the earlier stages.
     * For the AP filter this means the device number 0 name, so a controller whose only device
     * names came from numbers 1 to 3 is dropped too.
     */
    private void filterData() {
        if (toBeTerminated()) return;
        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.Controllers.ProgressTracker.DataFiltering"));

        if (currentReportParam.isFilterTimeZonesOn()) {

            controllersDataMap.values().removeIf(controllerDataRow -> controllerDataRow.timezone == null);
        }

        if (currentReportParam.isFilterApOn()) {
            controllersDataMap.values().removeIf(controllerDataRow -> controllerDataRow.deviceName1 == null);
        }

        if (currentReportParam.isFilterSecurityProfilesOn()) {
            controllersDataMap.values().removeIf(controllerDataRow -> controllerDataRow.currentEncProfile == null);
        }

        updateProgressBar(80);
    }

    /**
     * Missing values are written as localized placeholders, except for the two certificate dates,
     * which are written as empty (null) values. Rows come out in HashMap iteration order, not
     * sorted by serial number. A termination request makes this method return before any row is
     * written, leaving only the head row.
     */
    private void writeReport() throws ReportingException, XlReportWriter.EndRequest {
        Objects.requireNonNull(xlsWriter);
        if (toBeTerminated()) return;
        addStageInfoToProgressDialog(Common.getStr("ReportTemplate.Controllers.ProgressTracker.ReportWriting"));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (ControllerDataRow controller : controllersDataMap.values()) {
            xlsWriter.beginRow("ROW");
            xlsWriter.setValue("SERIAL_NUMBER", controller.serialNumber);
            xlsWriter.setValue("DEV_MODEL", controller.devModel);
            xlsWriter.setValue("BOARD_MODEL", controller.boardModel);
            xlsWriter.setValue("FW_VER", controller.fwVer);
            xlsWriter.setValue("HW_VER", controller.hwVer);
            xlsWriter.setValue("MAC_ADDR", controller.macAddr);
            xlsWriter.setValue("NET_MASK", controller.netMask);
            xlsWriter.setValue("GATEWAY", controller.gateway);
            xlsWriter.setValue("IP_ADDR", controller.ipAddr);
            // The port is a primitive int, so it is always written, as 0 when nothing set it.
            xlsWriter.setValue("UDP_PORT", Integer.toString(controller.udpPort));
            xlsWriter.setValue("HOSTNAME", controller.host);
            xlsWriter.setValue("VENDOR_CLS_ID", controller.vendorClass);
            xlsWriter.setValue("USR_CLS_INFO", controller.userClass);
            xlsWriter.setValue("CONNECTION_STATUS", controller.connectionStatus == null ?
                    Common.getStr("ReportTemplate.Controllers.StatusNotFound")
                    : controller.connectionStatus);
            // Unlike the certificate dates, this value is formatted without a null check, so every
            // row needs a last update time.
            xlsWriter.setValue("LAST_UPDATE_DATETIME", formatter.format(controller.lastUpdateDateTime));
            xlsWriter.setValue("DEVICE_NAME1", controller.deviceName1);
            xlsWriter.setValue("DEVICE_NAME2", controller.deviceName2);
            xlsWriter.setValue("DEVICE_NAME3", controller.deviceName3);
            xlsWriter.setValue("DEVICE_NAME4", controller.deviceName4);
            xlsWriter.setValue("TIME_ZONE", controller.timezone == null ?
                    Common.getStr("ReportTemplate.Controllers.ParamNotFound")
                    : controller.timezone.toString());
            xlsWriter.setValue("CURRENT_ENC_PROFILE", controller.currentEncProfile == null ?
                    Common.getStr("ReportTemplate.Controllers.EncProfileNotFound")
                    : controller.currentEncProfile);
            xlsWriter.setValue("CERT_SERIAL_NUMBER", controller.certSerialNumber == null ?
                    Common.getStr("ReportTemplate.Controllers.ParamNotFound")
                    : controller.certSerialNumber);
            xlsWriter.setValue("CERT_VALID_FROM", controller.certValidFrom == null ?
                    null
                    : formatter.format(controller.certValidFrom));
            xlsWriter.setValue("CERT_VALID_UNTIL", controller.certValidUntil == null ?
                    null
                    : formatter.format(controller.certValidUntil));
            xlsWriter.setValue("CERT_ISSUER", controller.certIssuer == null ?
                    Common.getStr("ReportTemplate.Controllers.ParamNotFound")
                    : controller.certIssuer);
            xlsWriter.endRow();
        }
        updateProgressBar(100);
    }

    /**
     * Ends the writer and closes the stream in that order, clearing each field as it goes. The
     * finished file is opened only when no termination was requested, so a cancelled run still
     * closes its file but does not display it.
     */
    private void endReport() throws ReportingException, IOException {
        Objects.requireNonNull(xlsWriter).end();
        xlsWriter = null;

        Objects.requireNonNull(outputStream).close();
        outputStream = null;

        if(!toBeTerminated()) {
            Objects.requireNonNull(file).open();
        }
    }

    /**
     * The model names and hardware version come from the controller's branch id through DevVar.
     * Every other field is copied directly from the controller record.
     */
    private ControllerDataRow controllerToControllerDataRow(Controller controller) {
        ControllerDetails currentControllerDetails = DevVar.branchIdToDeviceDetails(controller.branchId());
        ControllerDataRow controllerDataRow = new ControllerDataRow();
        controllerDataRow.serialNumber = controller.serialNumber();
        controllerDataRow.devModel = currentControllerDetails.devModel().toString();
        controllerDataRow.boardModel = currentControllerDetails.boardModel().toString();
        controllerDataRow.fwVer = controller.fwVer();
        controllerDataRow.hwVer = currentControllerDetails.hwVer();
        controllerDataRow.macAddr = controller.macAddr();
        controllerDataRow.netMask = controller.netMask();
        controllerDataRow.gateway = controller.gateway();
        controllerDataRow.ipAddr = controller.ipAddr();
        controllerDataRow.udpPort = controller.udpPort();
        controllerDataRow.host = controller.host();
        controllerDataRow.vendorClass = controller.vendorClass();
        controllerDataRow.userClass = controller.userClass();
        controllerDataRow.lastUpdateDateTime = controller.lastUpdateDateTime();
        controllerDataRow.certSerialNumber = controller.certSerialNumber();
        controllerDataRow.certIssuer = controller.certIssuer();
        controllerDataRow.certValidFrom = controller.certValidFrom();
        controllerDataRow.certValidUntil = controller.certValidUntil();
        return controllerDataRow;
    }

    private boolean filterIpByMask(String ip) {
        String filter = currentReportParam.ipFilterValue();
        String[] splitFilter = Objects.requireNonNull(filter).split("/");

        int subnetMask = Integer.parseInt(splitFilter[1]);
        // Prefix 0 is handled apart from the others because Java uses only the low five bits of an
        // int shift count. A shift by 32 would therefore leave 0xffffffff, which matches nothing,
        // instead of 0, which matches every address.
        subnetMask = (subnetMask == 0) ? 0 : (0xffffffff << (32 - subnetMask));

        int controllerIp = ipToInt(ip);
        int filterIp = ipToInt(splitFilter[0]);

        return (controllerIp & subnetMask) != (filterIp & subnetMask);
    }

    private int ipToInt(String ip) {
        String[] filterStringOctets = ip.split("\\.");
        int[] filterIntOctets = new int[4];
        for (int i = 0; i < 4; i++) {
            filterIntOctets[i] = Integer.parseInt(filterStringOctets[i]);
        }
        return (filterIntOctets[0] << 24 | filterIntOctets[1] << 16 | filterIntOctets[2] << 8 | filterIntOctets[3]);
    }

    /**
     * A device with no data reports "no data". An offline device reports "offline". Otherwise the
     * management state picks one of the online texts, and the UNKNOWN state falls back to "no
     * data".
     */
    private String getLocalizedConnectionStatus(int deviceId) {
        if (!TurnStateData.get().isDataAvailable(deviceId)) {
            return Common.getStr("DevTab.DevState.NoData");
        } else if (!TurnStateData.get().isApOnline(deviceId)) {
            return Common.getStr("DevTab.DevState.Offline");
        } else {
            MngState eMngState = TurnStateData.get().getApMngState(deviceId);
            String str;
            switch (eMngState)
            {
                case NORMAL   -> str = Common.getStr("DevTab.DevState.OnlineNormal");
                case LOCKED   -> str = Common.getStr("DevTab.DevState.OnlineLocked");
                case UNLOCKED -> str = Common.getStr("DevTab.DevState.OnlineUnlocked");
                case UNKNOWN  -> str = Common.getStr("DevTab.DevState.NoData");
                // Any MngState constant other than the four listed throws
                // IncompatibleClassChangeError rather than returning a text.
                default       -> throw new IncompatibleClassChangeError();
            }
            return str;
        }
    }

    /**
     * Returns false as soon as an enabled filter has an empty selection, meaning no controller
     * could pass it. In that case generateReport clears the map and writes the head row only.
     * Filters that are switched off never cause a false result.
     */
    private boolean checkEmptyFilters() {
        if (currentReportParam.isFilterTimeZonesOn()) {
            if (currentReportParam.selectedTimeZones().isEmpty()) {
                return false;
            }
        }

        if (currentReportParam.isFilterApOn()) {
            if (currentReportParam.hwDataItemSet().isEmpty()) {
                return false;
            }
        }

        if (currentReportParam.isFilterModelsOn()) {
            if (currentReportParam.selectedModels().isEmpty()) {
                return false;
            }
        }

        if (currentReportParam.isFilterSecurityProfilesOn()) {
            if (currentReportParam.selectedSecurityProfiles().isEmpty()) {
                return false;
            }
        }

        if (currentReportParam.isFilterSwVersionsOn()) {
            if (currentReportParam.selectedSwVersions().isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
