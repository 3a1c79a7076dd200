package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation.PalmJetReaderValidator;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.biometric.BiometricsHwPanelContainer;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.TemperatureFormattedField;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.jspecify.annotations.NonNull;

public class HwTabV2 extends MainWindowTab {
    private final @NonNull AuditPoint commonAuditPoint;
    private final @NonNull AuditPoint cctvAAuditPoint;
    private final @NonNull AuditPoint cctvBAuditPoint;

    private final ZonesProvider zonesProvider = ZonesProvider.getInstance();
    private JComboBox<Zone> zoneSelectorA;
    private JComboBox<Zone> zoneSelectorB;
    private FilterableComboBox busAddrSelector;
    private VChannelSelector videoChannelEditorA;
    private VChannelSelector videoChannelEditorB;
    private final NumberFormat temperatureFormat;
    private JCheckBox frVerificationACheck;
    private JCheckBox frIdentificationACheck;
    private final JCheckBox thermalMonACheck;
    private final TemperatureFormattedField thermalMonAWarnThresholdTF;
    private final TemperatureFormattedField thermalMonAAlertThresholdTF;
    private JCheckBox frVerificationBCheck;
    private JCheckBox frIdentificationBCheck;
    private final TemperatureFormattedField thermalMonBWarnThresholdTF;
    private final TemperatureFormattedField thermalMonBAlertThresholdTF;
    private BiometricsHwPanelContainer biometricsHwTabA = new BiometricsHwPanelContainer();
    private BiometricsHwPanelContainer biometricsHwTabB = new BiometricsHwPanelContainer();
    private PalmJetReaderValidator palmJetReaderValidator;

    /**
     * Both sides with a PalmJet reader are checked together as a pair. Side A alone is checked
     * only when side B is not a PalmJet. Side B alone is checked when side A is not one. Returning
     * false stops the save after a warning.
     */
    private boolean checkBeforeSave(int devId) {
        try {
            if (biometricsHwTabA.getType() == BiometricsType.BS_PJ && biometricsHwTabB.getType() == BiometricsType.BS_PJ) {
                String readerA = biometricsHwTabA.getDataHolder().getValue("PARAM2");
                String readerB = biometricsHwTabB.getDataHolder().getValue("PARAM2");
                if (!palmJetReaderValidator.validateTwoDirection(readerA, readerB, devId)) {
                    Common.warning(MainWindow.get(), palmJetReaderValidator.getTextInfo());
                    return false;
                }
                return true;
            } else if (biometricsHwTabA.getType() == BiometricsType.BS_PJ && biometricsHwTabB.getType() != BiometricsType.BS_PJ) {
                String reader = biometricsHwTabA.getDataHolder().getValue("PARAM2");
                if (!palmJetReaderValidator.validateOneDirection(reader, "A", devId)) {
                    Common.warning(MainWindow.get(), palmJetReaderValidator.getTextInfo());
                    return false;
                }
                return true;
            } else if (biometricsHwTabA.getType() == BiometricsType.BS_PJ) {
                return true;
            } else if (biometricsHwTabB.getType() == BiometricsType.BS_PJ) {
                String reader = biometricsHwTabB.getDataHolder().getValue("PARAM2");
                if (!palmJetReaderValidator.validateOneDirection(reader, "B", devId)) {
                    Common.warning(MainWindow.get(), palmJetReaderValidator.getTextInfo());
                    return false;
                }
                return true;
            }

            return true;
        } catch (IncompleteEntityException e) {
            Common.logException(e);
            // A missing PARAM2 value is treated as a programming error, not a validation failure.
            throw new RuntimeException(e);
        }
    }

    public enum Side {A, B}

    /**
     * Appends the ZONEA or ZONEB assignment to queryList and returns an audit log only when the
     * zone differs from the old one. Returns null with no query change when the selector is empty
     * or blank.
     */
    private AuditLog processZoneChanges(Side side,
                                        Zone oldZoneA,
                                        HwDataItem item,
                                        AuditObject auditObject,
                                        List<String> queryList,
                                        Set<Integer> modifiedDevs) throws SQLException {
        AuditLog zoneAuditLog = null;
        // The selector may be editable, so its item may be typed text rather than a Zone; toString
        // covers both.
        var selectedZoneObject = switch (side) {
            case A -> zoneSelectorA.getSelectedItem();
            case B -> zoneSelectorB.getSelectedItem();
        };
        if (selectedZoneObject == null) {
            return null;
        }
        String zoneName = selectedZoneObject.toString().trim();
        if (zoneName.isEmpty()) {
            return null;
        }

        // Typing a new name in the selector creates the zone, so this may insert a row.
        Zone zone = zonesProvider.getOrCreateZone(zoneName);
        int zoneId = zone.id;
        String zoneColumn = switch (side) {
            case A -> "ZONEA";
            case B -> "ZONEB";
        };
        // The zone id is an int formatted directly into the SQL fragment, not bound as a
        // parameter.
        queryList.add("%s=%d".formatted(zoneColumn, zoneId));

        if (!Objects.equals(zone, oldZoneA)) {
            AuditValuesMap zoneNewValues = new AuditValuesMap();
            zoneNewValues.add(AuditField.AP_ZONE_A, zone.name);

            AuditObject zoneAuditObject = AuditObject.of(zone);

            AuditDescription description = AuditDescription.of(side.name(), AuditAction.AP_ZONE_UPDATE, item.getName(), zone.name);
            zoneAuditLog = AuditLog.builder(commonAuditPoint, description)
                    .newValues(zoneNewValues)
                    .firstObject(auditObject)
                    .secondObject(zoneAuditObject)
                    .apLink((item.getId()))
                    .build();
        }

        // The device is marked modified and a database write requested even when the zone is
        // unchanged.
        modifiedDevs.add(item.getId());
        MainWindow.get().notifyNeedWriteDb();
        return zoneAuditLog;
    }

    /**
     * Appends all CAMA_ or CAMB_ columns for one side to queryList, and matching byte parameters
     * to queryParams. Returns an audit log of the fields that changed for this server type, or
     * null.
     */
    private AuditLog processCctvChanges(SyncTransaction transaction,
                                        Side side,
                                        CctvServerDto oldCctvServerDto,
                                        HwDataItem item,
                                        AuditObject auditObject,
                                        boolean multiSelect,
                                        List<String> queryList,
                                        List<Object> queryParams,
                                        Set<Integer> modifiedDevs) throws SQLException {
        AuditLog cctvAuditLog = null;
        VideoChannel channel = switch (side) {
            case A -> videoChannelEditorA.getSelectedChannel();
            case B -> videoChannelEditorB.getSelectedChannel();
        };

        // The selected channel and its server are used without a null check, so the editor must
        // always hold a channel.
        CCTVServer cctvServer = channel.getServer();
        CCTVServer.CCTVServerType serverType = cctvServer.getServerType();

        // Updates run when one device is edited, or in multi-select when a server was picked;
        // NOT_CHANGED in multi-select leaves every CAM column out of the query and the device out
        // of modifiedDevs.
        if (!multiSelect || (serverType != CCTVServer.CCTVServerType.NOT_CHANGED)) {
            boolean facevEnabled = false;
            boolean faceiEnabled = false;

            // Face recognition flags are only taken from the checkboxes when the global
            // FACE_TVA_ON setting is positive; otherwise both are written as 0.
            if (Globals.get().getInt("FACE_TVA_ON") > 0) {
                boolean frVerificationCheckSelected = switch (side) {
                    case A -> frVerificationACheck.isSelected();
                    case B -> frVerificationBCheck.isSelected();
                };
                boolean frIdentificationCheckSelected = switch (side) {
                    case A -> frIdentificationACheck.isSelected();
                    case B -> frIdentificationBCheck.isSelected();
                };
                // These server types accept the checkbox values as they are, with no check of
                // other servers.
                if (serverType == CCTVServer.CCTVServerType.IPCAMERA ||
                        serverType == CCTVServer.CCTVServerType.HIK_THERMAL ||
                        serverType == CCTVServer.CCTVServerType.HIK_CENTRAL ||
                        serverType == CCTVServer.CCTVServerType.EXTERNAL ||
                        serverType == CCTVServer.CCTVServerType.NTECH ||
                        serverType == CCTVServer.CCTVServerType.INTELLECT ||
                        serverType == CCTVServer.CCTVServerType.ASF950 ||
                        serverType == CCTVServer.CCTVServerType.ISS ||
                        serverType == CCTVServer.CCTVServerType.BEWARD) {
                    facevEnabled = frVerificationCheckSelected;
                    faceiEnabled = frIdentificationCheckSelected;
                } else if (serverType == CCTVServer.CCTVServerType.MACROSCOP) {
                    // The counts cover the whole CCTVSERVERS table, not the selected server, so
                    // face options stay on if any MACROSCOP server has PARAM1 '1'.
                    try (var resultSet = transaction.compute(connection ->
                            connection.query("""
                                    SELECT COUNT(*) AS HAVE_MACROSCOP_FR FROM CCTVSERVERS WHERE TYPE='MACROSCOP' AND PARAM1='1'"""))) {
                        if (resultSet.next()) {
                            boolean haveMacroscopFr = resultSet.getInt("HAVE_MACROSCOP_FR") > 0;
                            facevEnabled = haveMacroscopFr && frVerificationCheckSelected;
                            faceiEnabled = haveMacroscopFr && frIdentificationCheckSelected;
                        }
                    }
                } else if (serverType == CCTVServer.CCTVServerType.TRASSIR) {
                    // Same rule for TRASSIR: face recognition is allowed when any TRASSIR server
                    // has PARAM2 '3.x'; an empty result leaves both flags false.
                    try (var resultSet = transaction.compute(connection ->
                            connection.query("""
                                    SELECT COUNT(*) AS HAVE_TRASSIR_FR FROM CCTVSERVERS WHERE TYPE='TRASSIR' AND PARAM2='3.x'"""))) {
                        if (resultSet.next()) {
                            boolean haveTrassirFr = resultSet.getInt("HAVE_TRASSIR_FR") > 0;
                            facevEnabled = haveTrassirFr && frVerificationCheckSelected;
                            faceiEnabled = haveTrassirFr && frIdentificationCheckSelected;
                        }
                    }
                }
            }

            boolean thermEnabled = channel.getServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL && thermalMonACheck.isSelected();

            String columnPrefix = switch (side) {
                case A -> "CAMA_";
                case B -> "CAMB_";
            };
            boolean cctvServerChanged = false;
            AuditValuesMap newValues = new AuditValuesMap();

            // Every column is written on each save, but an audit value is only added when it
            // differs from oldCctvServerDto or the server itself changed.
            queryList.add(columnPrefix + "SERVER_ID=%d".formatted(channel.getServerId()));
            if (oldCctvServerDto.id != channel.getServerId()) {
                newValues.add(AuditField.AP_CCTV_SYSTEM, cctvServer.toString());
                cctvServerChanged = true;
            }

            // PARAM columns are bound as byte parameters, so queryParams must stay in the same
            // order as the "?" placeholders added to queryList.
            queryList.add(columnPrefix + "PARAM1=?");
            byte[] param1 = Common.strToBytes(channel.getParam1());
            queryParams.add(param1);
            // Only NOMEROK reports PARAM1 as the camera; for other types the column is still
            // written but not audited.
            if ((cctvServerChanged || !Arrays.equals(oldCctvServerDto.param1, param1))
                    && serverType == CCTVServer.CCTVServerType.NOMEROK) {
                newValues.add(AuditField.AP_CCTV_CAMERA, channel.getParam1());
            }

            queryList.add(columnPrefix + "PARAM2=?");
            byte[] param2 = Common.strToBytes(channel.getParam2());
            queryParams.add(param2);
            if (cctvServerChanged || !Arrays.equals(oldCctvServerDto.param2, param2)) {
                switch (serverType) {
                    case TRASSIR, DOMINATION, DOMINATION_AUTO, INTELLECT, EWCLID, MACROSCOP, NTECH,
                         MILESTONE, DEVLINE, ONVIF, EXTERNAL, AXXON_NEXT, EXACQ, ISS, PANASONIC_INSIGHT, ASF950,
                         REVISOR, HIK_THERMAL, HIK_CENTRAL, BEWARD -> newValues.add(AuditField.AP_CCTV_CAMERA, channel.getParam2());
                }
            }

            queryList.add(columnPrefix + "PARAM3=?");
            byte[] param3 = Common.strToBytes(channel.getParam3());
            queryParams.add(param3);
            if (cctvServerChanged || !Arrays.equals(oldCctvServerDto.param3, param3)) {
                switch (serverType) {
                    case DEVLINE -> {
                        // Devline archive channel "0" is the main stream; any other value is
                        // logged as the additional one.
                        String channelName = channel.getParam3().equals("0") ?
                                Common.getStr("VChannelEditor.Devline.ArchiveChannel.Main") :
                                Common.getStr("VChannelEditor.Devline.ArchiveChannel.Additional");
                        newValues.add(AuditField.AP_CCTV_CHANNEL, channelName);
                    }
                    // HIK_CENTRAL keeps a DeviceMode constant name in PARAM3; any other text makes
                    // valueOf throw IllegalArgumentException.
                    case HIK_CENTRAL -> newValues.add(AuditField.AP_CCTV_TYPE, DeviceMode.valueOf(channel.getParam3()).toString());
                    case DOMINATION_OLD, VIDEONET, PANASONIC -> newValues.add(
                            AuditField.AP_CCTV_CAMERA,
                            String.valueOf(Integer.parseInt(channel.getParam3()) + 1));
                }
            }

            queryList.add(columnPrefix + "PARAM4=?");
            byte[] param4 = Common.strToBytes(channel.getParam4());
            queryParams.add(param4);
            if (cctvServerChanged || !Arrays.equals(oldCctvServerDto.param4, param4)) {
                switch (serverType) {
                    case TRASSIR, DOMINATION, INTELLECT, EWCLID, MACROSCOP, MILESTONE,
                         DEVLINE, ONVIF, EXTERNAL, AXXON_NEXT, EXACQ, ISS,
                         PANASONIC_INSIGHT, REVISOR, HIK_CENTRAL, DOMINATION_OLD, VIDEONET, PANASONIC ->
                            newValues.add(AuditField.AP_CCTV_DELTA_TIME, channel.getParam4());
                }
            }

            boolean lpr = channel.getLpr();
            queryList.add(columnPrefix + "LPR=%s".formatted(lpr ? "1" : "0"));
            if (cctvServerChanged || (oldCctvServerDto.lpr != lpr)) {
                switch (serverType) {
                    case TRASSIR, INTELLECT, EWCLID, MACROSCOP, EXTERNAL, ISS,
                         HIK_CENTRAL, DOMINATION_OLD ->
                            newValues.add(AuditField.AP_CCTV_LPR, lpr);
                }
            }

            queryList.add(columnPrefix + "FACEV_ENABLED=%s".formatted(facevEnabled ? "1" : "0"));
            if (cctvServerChanged || (oldCctvServerDto.facevEnabled != facevEnabled)) {
                switch (serverType) {
                    case TRASSIR, INTELLECT, NTECH, EXTERNAL, ISS, ASF950,
                         HIK_THERMAL, HIK_CENTRAL, BEWARD, IPCAMERA ->
                            newValues.add(AuditField.AP_CCTV_FACEV_ENABLED, facevEnabled);
                }
            }

            queryList.add(columnPrefix + "FACEI_ENABLED=%s".formatted(faceiEnabled ? "1" : "0"));
            if (cctvServerChanged || (oldCctvServerDto.faceiEnabled != faceiEnabled)) {
                switch (serverType) {
                    case TRASSIR, INTELLECT, NTECH, EXTERNAL, ISS, ASF950,
                         HIK_THERMAL, HIK_CENTRAL, BEWARD, IPCAMERA ->
                            newValues.add(AuditField.AP_CCTV_FACEI_ENABLED, faceiEnabled);
                }
            }

            queryList.add(columnPrefix + "THERM_ENABLED=%s".formatted(thermEnabled ? "1" : "0"));
            if ((cctvServerChanged || (oldCctvServerDto.thermEnabled != thermEnabled)) &&
                    (serverType == CCTVServer.CCTVServerType.HIK_THERMAL)) {
                newValues.add(AuditField.AP_CCTV_THERM_ENABLED, thermEnabled);
            }


            try {
                String thermalMonWarnThresholdText = switch (side) {
                    case A -> thermalMonAWarnThresholdTF.getText();
                    case B -> thermalMonBWarnThresholdTF.getText();
                };
                String thermalMonAlertThresholdText = switch (side) {
                    case A -> thermalMonAAlertThresholdTF.getText();
                    case B -> thermalMonBAlertThresholdTF.getText();
                };

                // Thresholds are stored in tenths of a degree
                int thermWarn = (int) (temperatureFormat.parse(thermalMonWarnThresholdText).floatValue() * 10.0f);
                // Casting truncates toward zero, so 37.25 becomes 372 and -0.05 becomes 0.
                int thermAlert = (int) (temperatureFormat.parse(thermalMonAlertThresholdText).floatValue() * 10.0f);

                queryList.add(columnPrefix + "THERM_WARN=%d".formatted(thermWarn));
                if ((cctvServerChanged || (oldCctvServerDto.thermWarn != thermWarn)) &&
                        (serverType == CCTVServer.CCTVServerType.HIK_THERMAL)) {
                    newValues.add(AuditField.AP_CCTV_THERM_WARN, thermWarn);
                }

                queryList.add(columnPrefix + "THERM_ALERT=%d".formatted(thermAlert));
                if ((cctvServerChanged || (oldCctvServerDto.thermAlert != thermAlert)) &&
                        (serverType == CCTVServer.CCTVServerType.HIK_THERMAL)) {
                    newValues.add(AuditField.AP_CCTV_THERM_ALERT, thermAlert);
                }
            } catch (ParseException ex) {
                Common.logException(ex);
                // An unparseable threshold aborts the whole save instead of writing a partial
                // update for this side.
                throw new IllegalStateException(ex);
            }

            // An audit record is produced only when some audited field changed; the caller gets
            // null otherwise, though the update columns are still queued.
            if (!newValues.isEmpty()) {
                AuditPoint cctvAuditPoint = switch (side) {
                    case A -> cctvAAuditPoint;
                    case B -> cctvBAuditPoint;
                };
                AuditDescription description = AuditDescription.of(side.name(), AuditAction.AP_CCTV_UPDATE, item.getName());
                cctvAuditLog = AuditLog.builder(cctvAuditPoint, description)
                        .newValues(newValues)
                        .firstObject(auditObject)
                        .apLink((item.getId()))
                        .build();
            }

            modifiedDevs.add(item.getId());
        }
        return cctvAuditLog;
    }


    /**
     * The previous stored CCTV values of one side, used only to detect changes for auditing; PARAM
     * arrays are compared by content with Arrays.equals.
     */
    private record CctvServerDto(int id,
                                 byte[] param1,
                                 byte[] param2,
                                 byte[] param3,
                                 byte[] param4,
                                 boolean lpr,
                                 boolean facevEnabled,
                                 boolean faceiEnabled,
                                 boolean thermEnabled,
                                 int thermWarn,
                                 int thermAlert) {
    }

    public record BiometricsDto(String type, String ip, String port, String param1, String param2, String param3, String param4) {
    }

    /**
     * Returns the one-based bus address for the current selection.
     */
    private int getSelectedBusAddressId() {
        // Bus addresses are one-based while combo indexes are zero-based, so index 0 maps to
        // address 1; with nothing selected (-1) this gives 0.
        return busAddrSelector.getSelectedIndex() + 1;
    }


}
