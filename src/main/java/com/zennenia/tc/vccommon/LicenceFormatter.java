/*
 * Turns a map of licence key/value strings into multi-line display text, using localized labels
 * that Common.getStr returns for fixed keys. getFormattedLicence picks one of two layouts from
 * LicenceType: formatPackage for PACKAGE and FREE, formatOld for anything else. Both layouts walk
 * a fixed list of keys and skip those that are absent, empty or "0". Each line is written through
 * small add/append helpers into one shared StringBuilder, and a "till" suffix is added when a
 * matching expiry key exists. Indentation is an instance counter raised by first-time section
 * headings and nested sub-lines. The builder, counter and heading flags are never cleared, so a
 * second format call appends to the earlier text and repeats no heading already printed.
 */
package com.zennenia.tc.vccommon;

import com.zennenia.tc.Common;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds its output and heading state per instance, so one formatter corresponds to one rendered
 * text.
 */
public class LicenceFormatter {
    /**
     * Every helper appends here, and both format methods return its whole content, including
     * anything written by earlier calls.
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * The caller's map is kept by reference and read only when formatting runs, so entries changed
     * after construction still show up in the output.
     */
    private final Map<String, String> map;
    /**
     * Maps a heading's locale key to whether that heading has already been written; addTitle is
     * the only code that reads or writes it.
     */
    private final Map<String, Boolean> titlePrinted;
    /**
     * Nesting level of the next line, turned into four spaces per level by appendIndent; addTitle
     * raises it and the format methods reset it to 0 before their API sections.
     */
    private Integer indent;

    public LicenceFormatter(Map<String, String> map) {
        this.map = map;
        this.indent = 0;
        titlePrinted = new HashMap<>();
    }

    /**
     * The returned text comes from the shared builder, so it is complete only on the first call
     * for this instance.
     */
    public String getFormattedLicence() {
        String type = map.get("LicenceType");
        // Only the exact strings PACKAGE and FREE select the package layout; a null, empty or
        // unrecognized type falls through to formatOld.
        boolean isPackage = type != null && !type.isEmpty() && ("PACKAGE".equals(type) || "FREE".equals(type));

        // formatOld still receives the raw type, because it prints the type line itself.
        if (isPackage)
            return formatPackage();
        else
            return formatOld(type);
    }

    /**
     * Public and callable directly, so it still checks for FREE below even though
     * getFormattedLicence routes FREE elsewhere.
     */
    public String formatOld(String type) {
        String s;

        // Licence type.
        if ("NORMAL".equals(type)) {
            // A NORMAL licence gets a type line only when legacy module 19 is set to "1";
            // otherwise no type line is written. The module loop below skips 19 for the same
            // reason.
            if ("1".equals(map.get("FuncLegacyModule.19"))) {
                addLine("LicenceData.FormattedOld.Type.School");
            }
        } else if ("SMALL_OFFICE".equals(type)) {
            addLine("LicenceData.FormattedOld.Type.SMALL_OFFICE");
        } else if ("BUILDING_SITE".equals(type)) {
            addLine("LicenceData.FormattedOld.Type.BUILDING_SITE");
        } else if ("DEMO".equals(type)) {
            addLine("LicenceData.FormattedOld.Type.DEMO");
        } else if ("CONSTRUCTION_SITE_NEW".equals(type)) {
            addLine("LicenceData.FormattedOld.Type.CONSTRUCTION_SITE_NEW");
        } else if ("CONSTRUCTION_SITE_NEW_REST".equals(type)) {
            addLine("LicenceData.FormattedOld.Type.CONSTRUCTION_SITE_NEW_REST");
        } else {
            // Any type not matched above, including null, is printed as the Unknown label followed
            // by the raw value.
            addLineWithValue("LicenceData.FormattedOld.Type.Unknown", type);
        }

        // Licence number and version.
        String number = map.get("LicenceNumber");
        // In this layout a "0" number or version counts as absent and the line is dropped, whereas
        // formatPackage prints the NotPresent text instead.
        if (number != null && !number.isEmpty() && !"0".equals(number)) {
            addLineWithValue("LicenceData.Formatted.LicenceNumber", number);
        }
        String version = map.get("LicenceVersion");
        if (version != null && !version.isEmpty() && !"0".equals(version)) {
            addLineWithValue("LicenceData.Formatted.LicenceVersion", version);
        }

        // Expiration time for the whole licence.
        String expTime = map.get("ExpTime");
        if (expTime != null && !expTime.isEmpty()) {
            addLineWithValue("LicenceData.FormattedOld.ExpTime", expTime);
        }

        // Binding to HASP.
        s = map.get("BindHasp");
        // HASP binding takes precedence: when BindHasp is non-empty, BindSysId is not even read.
        if (s != null && !s.isEmpty()) {
            addLineWithValue("LicenceData.FormattedOld.BindHasp", s);
        } else {
            // Binding to System Id.
            s = map.get("BindSysId");
            if (s != null && !s.isEmpty()) {
                addLineWithValue("LicenceData.FormattedOld.BindSysId", s);
            } else if (!"FREE".equals(type) && !"DEMO".equals(type)) {
                addLine("LicenceData.Formatted.NoBind");
            }
        }

        // Empty line.
        if (!sb.isEmpty())
            addLine();

        // Number of employees.
        s = map.get("EmpCount");
        // Always printed, with the raw stored value and no normalizing.
        addLineWithValue("LicenceData.Formatted.EmpCount", s);

        // Number of access points.
        s = map.get("ApCount");
        // Also always printed; normalizeNotLimited replaces only the exact value 65535.
        addLineWithValue("LicenceData.Formatted.ApCount", normalizeNotLimited(s));

        // Number of barrier lock classes.
        s = map.get("LockCount");
        // From here down, every count line is printed at indent 0 with no heading, and only when
        // its value is non-empty and not "0".
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.LockCount", normalizeNotLimited(s), "LockCount.ExpTime");
        }

        // Number of offline Nfc fiscal terminals.
        s = map.get("NfcTerminal.OfflineCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.NfcTerminal_OfflineCount", s, "NfcTerminal.OfflineCount.ExpTime");
        }

        // Number of paydesk online Nfc fiscal terminals.
        s = map.get("NfcTerminal.PaydeskOnlineCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.NfcTerminal_PaydeskCount", s, "NfcTerminal.PaydeskOnlineCount.ExpTime");
        }

        // Number of Anviz terminals.
        s = map.get("AnvizCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.AnvizCount", normalizeNotLimited(s), "AnvizCount.ExpTime");
        }

        // Number of access control panels.
        s = map.get("BasIpCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.BasIpCount", normalizeNotLimited(s), "BasIpCount.ExpTime");
        }

        // Number of TrueIp access control panel.
        s = map.get("TrueIpCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.TrueIpCount", normalizeNotLimited(s), "TrueIpCount.ExpTime");
        }

        // Number of Hikvision terminals.
        s = map.get("Hikvision.TerminalCount");
        // Unlike the other device counts, this line takes no expiry key and never gets a "till"
        // suffix.
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Hikvision.TerminalCount",
                normalizeNotLimited(s));
        }

        // Number of MO lockers units.
        s = map.get("LockersCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.MOLockers.LockersCount", normalizeNotLimited(s), "LockersCount.ExpTime");
        }

        // Number of KeyGuard / WH keyholders.
        s = map.get("KeyGuard.KeyCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.KeyGuard.KeyCount", normalizeNotLimited(s), "KeyGuard.KeyCount.ExpTime");
        }

        // Number of ECOS / KeyBox keyholders.
        s = map.get("ECOS.KeyCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.ECOS.KeyCount", normalizeNotLimited(s), "ECOS.KeyCount.ExpTime");
        }

        // Number of ECOS / KeyBox drawers.
        s = map.get("ECOS.LockerCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.ECOS.LockerCount", normalizeNotLimited(s), "ECOS.LockerCount.ExpTime");
        }

        // Number of Hikvision Thermal Cams.
        s = map.get("HikThermal.CamCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.HikThermal.CamCount", normalizeNotLimited(s), "HikThermal.CamCount.ExpTime");
        }

        // Number of Hikvision Cameras Fr Only
        s = map.get("Hikvision.Terminals.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Hikvision.Terminals.FrOnly.Count", normalizeNotLimited(s), "Hikvision.Terminals.FrOnly.ExpTime");
        }

        // Number of Hikvision Cameras Fr + Temp
        s = map.get("Hikvision.Terminals.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Hikvision.Terminals.FrAndTemp.Count", normalizeNotLimited(s), "Hikvision.Terminals.FrAndTemp.ExpTime");
        }

        // Number of HikCentral Cameras Fr Only
        s = map.get("HikCentral.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.HikCentral.FrOnly.Count", normalizeNotLimited(s), "HikCentral.FrOnly.ExpTime");
        }

        // Number of HikCentral Cameras Fr + Temp
        s = map.get("HikCentral.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.HikCentral.FrAndTemp.Count", normalizeNotLimited(s), "HikCentral.FrAndTemp.ExpTime");
        }

        // Number of HikCentral Cameras Lpr
        s = map.get("HikCentral.Lpr.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.HikCentral.Lpr.Count", normalizeNotLimited(s), "HikCentral.Lpr.ExpTime");
        }

        // Number of Barcode readers.
        s = map.get("Barcode.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            // Barcode counts are printed as stored, so 65535 is not replaced by the not-limited
            // text. The expiry key is spelled with a lower-case "t" and must match the map key
            // exactly.
            addLineWithValue("LicenceData.Formatted.Barcode.Count", s, "Barcode.Count.Exptime");
        }

        // Smart MX cards
        s = map.get("Cards.SmartMX");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            // Smart MX is treated as an on/off feature, so only the label and an optional expiry
            // are printed, not the stored value.
            addLine("LicenceData.Formatted.Cards.SmartMX", "Cards.SmartMX.ExpTime");
        }

        // Number of Beward terminals.
        s = map.get("Beward.Terminals.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Beward.Terminals.Count", normalizeNotLimited(s), "Beward.Terminals.Count.Exptime");
        }

        // Number of Beward readers.
        s = map.get("Beward.Readers.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Beward.Readers.Count", normalizeNotLimited(s), "Beward.Readers.Count.Exptime");
        }

        // Number of BioSmart Quasar Fr Only terminals.
        s = map.get("Biosmart.Quasar.Readers.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Biosmart.Quasar.Readers.FrOnly.Count", normalizeNotLimited(s), "Biosmart.Quasar.Readers.FrOnly.Count.Exptime");
        }

        // Number of BioSmart Quasar Fr + Temp terminals.
        s = map.get("Biosmart.Quasar.Readers.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Biosmart.Quasar.Readers.FrAndTemp.Count", normalizeNotLimited(s), "Biosmart.Quasar.Readers.FrAndTemp.Count.Exptime");
        }

        // Number of BioSmart Palm Jet palm only readers.
        s = map.get("Biometric.Readers.BiosmartPalmJet.PalmOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.Biometric.Readers.BiosmartPalmJet.PalmOnly.Count",
                normalizeNotLimited(s), "Biometric.Readers.BiosmartPalmJet.PalmOnly.Count.ExpTime");
        }

        // Number of ZkTeco Fr Only terminals.
        s = map.get("ZkTeco.Readers.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.ZkTeco.Readers.FrOnly.Count", normalizeNotLimited(s), "ZkTeco.Readers.FrOnly.Count.Exptime");
        }

        // Number of ZkTeco Fr + Temp terminals.
        s = map.get("ZkTeco.Readers.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLineWithValue("LicenceData.Formatted.ZkTeco.Readers.FrAndTemp.Count", normalizeNotLimited(s), "ZkTeco.Readers.FrAndTemp.Count.Exptime");
        }

        // Number of Esmart usb readers
        s = map.get("Esmart.UsbReaders");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLine("LicenceData.Formatted.Esmart.UsbReaders", "Esmart.UsbReaders.ExpTime");
        }

        // Number of Biometric devices.
        int partCount = "Biometric.{device-type}.{manufacturer-device-name}.{mode}.Count".split("\\.").length;
        // The PalmJet key has five parts too, so without this exclusion it would match the pattern
        // and be printed a second time after its dedicated line above.
        Set<String> keyExclusions = Set.of("BiosmartPalmJet");
        // Lines come out in the order the supplied map iterates its keys, which for a HashMap is
        // unspecified.
        List<String> biometricKeys = map.keySet().stream()
            .filter(s1 -> s1.startsWith("Biometric.") && s1.endsWith(".Count") && s1.split("\\.").length == partCount
                && keyExclusions.stream().noneMatch(s1::contains)).toList();

        // Example: "Biometric.Readers.Foo.FrOnly.Count" gives deviceType "Readers", name "Foo" and
        // mode "FrOnly", and its expiry is read from "Biometric.Readers.Foo.FrOnly.Exptime".
        for (String key : biometricKeys) {
            s = map.get(key);
            if (s != null && !s.isEmpty() && !"0".equals(s)) {
                String[] parsedKey = key.split("\\.");
                String deviceType = parsedKey[1];
                String manufacturerDeviceName = parsedKey[2];
                String mode = parsedKey[3];
                addBiometricsLine("LicenceData.Formatted.Biometric.Count", normalizeNotLimited(s), manufacturerDeviceName, deviceType, mode);
            }
        }

        // OAuth2.0.
        s = map.get("OAuth2.0 enabled");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            // The old layout labels OAuth with the OAuthParamEditTab.Title key, while
            // formatPackage uses LicenceData.Formatted.Oauth2.0.
            addLine("OAuthParamEditTab.Title");
        }

        // Doma.ai.
        s = map.get("Doma.ai enabled");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLine("LicenceData.Formatted.Doma.ai");
        }

        // Modules.
        for (int i = 8; i <= 21; ++i) {
            // Module 19 is shown as the licence type above, skip it here.
            if (i == 19)
                continue;

            // Modules 8 to 21 are enabled only by the exact value "1". The first enabled module
            // prints the heading once and leaves indent one level deeper for every module line
            // after it.
            if ("1".equals(map.get("FuncLegacyModule." + i))) {
                addTitle("LicenceData.FormattedOld.ModuleTitle");

                addLine("Common.ModuleName." + i, "FuncLegacyModule." + i + ".ExpTime");

                // Module 12 carries VR sub-options one level under its own line. With the heading
                // already at level 1, VR.Guest lands at level 2 and the terminal count at level 3.
                if (i == 12) {
                    indent++;
                    if ("1".equals(map.get("VR.Guest")))
                        addLine("VR.Guest");
                    if ("1".equals(map.get("VR.Terminal"))) {
                        addLine("VR.Terminal");

                        // The count line is printed whenever the key exists, even when its value
                        // is empty or "0".
                        String terminalCount = map.get("VR.Terminal.Count");
                        if (terminalCount != null) {
                            indent++;
                            addLineWithValue("VR.Terminal.Count", terminalCount);
                            indent--;
                        }
                    }
                    // Each increment inside the module-12 block has a matching decrement, so later
                    // modules return to the heading's level.
                    indent--;
                }
            }
        }

        // Fiscal NFC via QR code.
        s = map.get("NfcTerminalQR");
        // These feature lines share the same heading key as the legacy modules, so the heading
        // appears at most once even if no numbered module is enabled.
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.FormattedOld.ModuleTitle");
            addLine("LicenceData.Formatted.NfcTerminalQR", "NfcTerminalQR.ExpTime");
        }

        // Parking. This key is binary.
        s = map.get("FuncParking");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.FormattedOld.ModuleTitle");
            addLine("LicenceData.Formatted.FuncParking");
        }

        // Quarantine. This key is binary.
        s = map.get("Misc.Quar");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.FormattedOld.ModuleTitle");
            addLine("LicenceData.Formatted.Quarantine", "Misc.Quar.ExpTime");
        }

        // Patrol. This key is binary.
        s = map.get("FuncPatrol");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.FormattedOld.ModuleTitle");
            addLine("LicenceData.Formatted.Patrol", "FuncPatrol.ExpTime");
        }

        // Face Recognition.
        String frVC = map.get("FR.V.ChannelsCount");
        String frIC = map.get("FR.I.ChannelsCount");
        String frIP = map.get("FR.I.PhotosCount");
        // The block runs when either channel count is set; the photo count alone does not enable
        // it.
        if ((frVC != null && !frVC.isEmpty() && !"0".equals(frVC)) ||
            (frIC != null && !frIC.isEmpty() && !"0".equals(frIC))) {
            addTitle("LicenceData.FormattedOld.ModuleTitle");

            // Prints the label and adds a "till" suffix only for a parseable date before the year
            // 2100.
            addFaceRecognitionLine("LicenceData.Formatted.Fr", "FR.ActiveTill");
            indent++;
            // normalizeNotNull makes all three sub-lines appear once the block is entered. For
            // example, frVC "4" with frIC missing prints Fr.VC 4 and Fr.IC 0.
            addLineWithValue("LicenceData.Formatted.Fr.VC", normalizeNotNull(frVC), "FR.V.ChannelsCount.ExpTime");
            addLineWithValue("LicenceData.Formatted.Fr.IC", normalizeNotNull(frIC), "FR.I.ChannelsCount.ExpTime");
            addLineWithValue("LicenceData.Formatted.Fr.IP", normalizeNotNull(frIP), "FR.I.PhotosCount.ExpTime");
            indent--;
        }

        // Multiserver
        s = map.get("MultiServer");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.FormattedOld.ModuleTitle");
            addLine("LicenceData.Formatted.MultiServer", "MultiServer.ExpTime");
        }

        // API module.
        indent = 0;
        s = map.get("Web");
        // The blank line and the API heading appear only when Web is enabled, so no empty API
        // section is ever shown.
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addLine();
            addLine("LicenceData.FormattedOld.LicenceWeb.Title");
            indent++;
            addLine("LicenceData.FormattedOld.LicenceWeb.RestApi", "Web.ExpTime");
            // SystemsCount is printed whenever the key exists, one level under the REST line.
            s = map.get("Web.REST.API.SystemsCount");
            if (s != null) {
                indent++;
                addLineWithValue("LicenceData.FormattedOld.LicenceWeb.RestApi.SystemsCount", s);
                indent--;
            }
            indent--;
        }

        return sb.toString();
    }

    /**
     * Header lines always appear here, with missing, empty or "0" values shown as the NotPresent
     * text. Module lines then go under a single heading, and API lines go under their own heading.
     */
    public String formatPackage() {
        String s;

        // Set when BindHasp is present, so a missing BindSysId is not reported.
        boolean isHaspPresent = false;

        // License Name, Serial Number, Version, Expiration Time, Binding.
        s = map.get("LicenceName");
        // normalizeNotPresent turns null, empty or "0" into the localized NotPresent text; any
        // other value passes through unchanged.
        addLineWithValue("LicenceData.Formatted.LicenceName", normalizeNotPresent(s));

        s = map.get("LicenceNumber");
        addLineWithValue("LicenceData.Formatted.LicenceNumber", normalizeNotPresent(s));

        s = map.get("LicenceVersion");
        addLineWithValue("LicenceData.Formatted.LicenceVersion", normalizeNotPresent(s));

        // Bindings.
        s = map.get("BindHasp");
        // Remembering the HASP binding lets the System Id fallback below be skipped, so a
        // HASP-bound licence never shows "System Id: not present".
        if (s != null && !s.isEmpty()) {
            addLineWithValue("LicenceData.Formatted.BindHasp", s);
            isHaspPresent = true;
        }

        // Both bindings are printed when both exist; NotPresent is printed only when neither
        // exists.
        s = map.get("BindSysId");
        if (s != null && !s.isEmpty()) {
            addLineWithValue("LicenceData.Formatted.BindSysId", s);
        } else if (!isHaspPresent) {
            addLineWithValue("LicenceData.Formatted.BindSysId", Common.getStr("LicenceData.Formatted.NotPresent"));
        }

        s = map.get("ExpTime");
        // Unlike formatOld, the expiry is always printed here, even when it is absent.
        addLineWithValue("LicenceData.Formatted.ExpTime", normalizeNotPresent(s));

        // Empty line.
        addLine();

        // Number of employees and access points.
        s = map.get("EmpCount");
        addLineWithValue("LicenceData.Formatted.EmpCount", s);

        s = map.get("ApCount");
        // The blank lines before and after this pair split the header, the counts and the module
        // list.
        addLineWithValue("LicenceData.Formatted.ApCount", normalizeNotLimited(s));

        // Space for the modules.
        addLine();

        // Number of barrier lock classes.
        s = map.get("LockCount");
        // From here down, each enabled item first calls addTitle with the ModuleTitle key. The
        // first call prints the heading and indents everything after it one level; later calls do
        // nothing.
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.LockCount", normalizeNotLimited(s), "LockCount.ExpTime");
        }

        // VR operator terminals.
        s = map.get("VR.Terminal");
        // VR terminals are shown only when VR.Terminal is set and its count exists and is not "0".
        // An empty count string still passes the check and prints an empty value.
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            String terminalCount = map.get("VR.Terminal.Count");
            if (terminalCount != null && !"0".equals(terminalCount)) {
                addTitle("LicenceData.Formatted.ModuleTitle");
                addLineWithValue("LicenceData.Formatted.VR.Terminal.Count", terminalCount);
            }
        }

        // Number of offline Nfc fiscal terminals.
        s = map.get("NfcTerminal.OfflineCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.NfcTerminal_OfflineCount", s, "NfcTerminal.OfflineCount.ExpTime");
        }

        // Number of paydesk online Nfc fiscal terminals.
        s = map.get("NfcTerminal.PaydeskOnlineCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.NfcTerminal_PaydeskCount", s, "NfcTerminal.PaydeskOnlineCount.ExpTime");
        }

        // Fiscal NFC via QR code.
        s = map.get("NfcTerminalQR");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.NfcTerminalQR", "NfcTerminalQR.ExpTime");
        }

        // Number of Anviz terminals.
        s = map.get("AnvizCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.AnvizCount", normalizeNotLimited(s), "AnvizCount.ExpTime");
        }

        // Number of Hikvision terminals.
        s = map.get("Hikvision.TerminalCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Hikvision.TerminalCount",
                normalizeNotLimited(s));
        }

        // Number of Hikvision Cameras FrOnly
        s = map.get("Hikvision.Terminals.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Hikvision.Terminals.FrOnly.Count", normalizeNotLimited(s), "Hikvision.Terminals.FrOnly.ExpTime");
        }

        // Number of Hikvision Cameras FrAndTemp
        s = map.get("Hikvision.Terminals.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Hikvision.Terminals.FrAndTemp.Count", normalizeNotLimited(s), "Hikvision.Terminals.FrAndTemp.ExpTime");
        }

        // Number of Hikvision Thermal Cams.
        s = map.get("HikThermal.CamCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.HikThermal.CamCount", normalizeNotLimited(s), "HikThermal.CamCount.ExpTime");
        }

        // Number of BioSmart Quasar Fr Only terminals.
        s = map.get("Biosmart.Quasar.Readers.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Biosmart.Quasar.Readers.FrOnly.Count", normalizeNotLimited(s), "Biosmart.Quasar.Readers.FrOnly.Count.Exptime");
        }

        // Number of BioSmart Quasar Fr + Temp terminals.
        s = map.get("Biosmart.Quasar.Readers.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Biosmart.Quasar.Readers.FrAndTemp.Count", normalizeNotLimited(s), "Biosmart.Quasar.Readers.FrAndTemp.Count.Exptime");
        }

        // Number of BioSmart Palm Jet palm only readers.
        s = map.get("Biometric.Readers.BiosmartPalmJet.PalmOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Biometric.Readers.BiosmartPalmJet.PalmOnly.Count",
                normalizeNotLimited(s), "Biometric.Readers.BiosmartPalmJet.PalmOnly.Count.ExpTime");
        }

        // Number of Beward terminals.
        s = map.get("Beward.Terminals.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Beward.Terminals.Count", normalizeNotLimited(s), "Beward.Terminals.Count.Exptime");
        }

        // Number of Beward readers.
        s = map.get("Beward.Readers.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Beward.Readers.Count", normalizeNotLimited(s), "Beward.Readers.Count.Exptime");
        }

        // Number of ZkTeco Fr Only terminals.
        s = map.get("ZkTeco.Readers.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.ZkTeco.Readers.FrOnly.Count", normalizeNotLimited(s), "ZkTeco.Readers.FrOnly.Count.Exptime");
        }

        // Number of ZkTeco Fr + Temp terminals.
        s = map.get("ZkTeco.Readers.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.ZkTeco.Readers.FrAndTemp.Count", normalizeNotLimited(s), "ZkTeco.Readers.FrAndTemp.Count.Exptime");
        }

        // Number of Biometric devices.
        int partCount = "Biometric.{device-type}.{manufacturer-device-name}.{mode}.Count".split("\\.").length;
        // Same key filter as in formatOld, for the same reason: the PalmJet line above already
        // covers that key.
        Set<String> keyExclusions = Set.of("BiosmartPalmJet");
        List<String> biometricKeys = map.keySet().stream()
            .filter(s1 -> s1.startsWith("Biometric.") && s1.endsWith(".Count") && s1.split("\\.").length == partCount
                && keyExclusions.stream().noneMatch(s1::contains)).toList();

        for (String key : biometricKeys) {
            s = map.get(key);
            if (s != null && !s.isEmpty() && !"0".equals(s)) {
                // The heading is requested only for keys whose value passes the check, so excluded
                // or zero keys never trigger it.
                addTitle("LicenceData.Formatted.ModuleTitle");
                String[] parsedKey = key.split("\\.");
                String deviceType = parsedKey[1];
                String manufacturerDeviceName = parsedKey[2];
                String mode = parsedKey[3];
                addBiometricsLine("LicenceData.Formatted.Biometric.Count", normalizeNotLimited(s), manufacturerDeviceName, deviceType, mode);
            }
        }

        // Number of HikCentral Cameras FrOnly
        s = map.get("HikCentral.FrOnly.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.HikCentral.FrOnly.Count", normalizeNotLimited(s), "HikCentral.FrOnly.ExpTime");
        }

        // Number of HikCentral Cameras FrAndTemp
        s = map.get("HikCentral.FrAndTemp.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.HikCentral.FrAndTemp.Count", normalizeNotLimited(s), "HikCentral.FrAndTemp.ExpTime");
        }

        // Number of HikCentral Cameras Lpr
        s = map.get("HikCentral.Lpr.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.HikCentral.Lpr.Count", normalizeNotLimited(s), "HikCentral.Lpr.ExpTime");
        }

        // Face Recognition.
        String frVC = map.get("FR.V.ChannelsCount");
        String frIC = map.get("FR.I.ChannelsCount");
        String frIP = map.get("FR.I.PhotosCount");
        // Same rule as formatOld: either channel count enables the block, and the three sub-lines
        // sit one level below the FR line.
        if ((frVC != null && !frVC.isEmpty() && !"0".equals(frVC)) ||
            (frIC != null && !frIC.isEmpty() && !"0".equals(frIC))) {
            addTitle("LicenceData.Formatted.ModuleTitle");

            addFaceRecognitionLine("LicenceData.Formatted.Fr", "FR.ActiveTill");
            indent++;
            addLineWithValue("LicenceData.Formatted.Fr.VC", normalizeNotNull(frVC), "FR.V.ChannelsCount.ExpTime");
            addLineWithValue("LicenceData.Formatted.Fr.IC", normalizeNotNull(frIC), "FR.I.ChannelsCount.ExpTime");
            addLineWithValue("LicenceData.Formatted.Fr.IP", normalizeNotNull(frIP), "FR.I.PhotosCount.ExpTime");
            indent--;
        }

        // Number of access control panels.
        s = map.get("BasIpCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.BasIpCount", normalizeNotLimited(s), "BasIpCount.ExpTime");
        }

        // Number of TrueIp access control panels.
        s = map.get("TrueIpCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.TrueIpCount", normalizeNotLimited(s), "TrueIpCount.ExpTime");
        }

        // Number of MO lockers units.
        s = map.get("LockersCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.MOLockers.LockersCount", normalizeNotLimited(s), "LockersCount.ExpTime");
        }

        // Number of KeyGuard / WH keyholders.
        s = map.get("KeyGuard.KeyCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.KeyGuard.KeyCount", normalizeNotLimited(s), "KeyGuard.KeyCount.ExpTime");
        }

        // Number of ECOS / KeyBox keyholders.
        s = map.get("ECOS.KeyCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.ECOS.KeyCount", normalizeNotLimited(s), "ECOS.KeyCount.ExpTime");
        }

        // Number of ECOS / KeyBox drawers.
        s = map.get("ECOS.LockerCount");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.ECOS.LockerCount", normalizeNotLimited(s), "ECOS.LockerCount.ExpTime");
        }

        // Number of Barcode readers.
        s = map.get("Barcode.Count");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLineWithValue("LicenceData.Formatted.Barcode.Count", s, "Barcode.Count.Exptime");
        }

        // Smart MX cards.
        s = map.get("Cards.SmartMX");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.Cards.SmartMX", "Cards.SmartMX.ExpTime");
        }

        // Esmart usb readers
        s = map.get("Esmart.UsbReaders");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.Esmart.UsbReaders", "Esmart.UsbReaders.ExpTime");
        }

        // Quarantine. This key is binary.
        s = map.get("Misc.Quar");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.Quarantine", "Misc.Quar.ExpTime");
        }

        // Patrol. This key is binary.
        s = map.get("FuncPatrol");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.Patrol", "FuncPatrol.ExpTime");
        }

        // Parking. This key is binary.
        s = map.get("FuncParking");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.FuncParking");
        }

        // Oauth2.0 enabled
        s = map.get("OAuth2.0 enabled");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.Oauth2.0");
        }

        // Doma.ai
        s = map.get("Doma.ai enabled");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.Doma.ai");
        }

        // Multiserver
        s = map.get("MultiServer");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.ModuleTitle");
            addLine("LicenceData.Formatted.MultiServer", "MultiServer.ExpTime");
        }

        // The blank line and the reset separate the module list from the API section. The reset
        // also undoes the level added by the module heading.
        addLine();
        indent = 0;

        // API module.
        s = map.get("Web");
        // Each of the four API items requests the APITitle heading. That flag is tracked apart
        // from ModuleTitle, so the API heading prints once, above the first enabled item, and
        // indents the items after it.
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.APITitle");
            addLine("LicenceData.Formatted.LicenceWeb.API.REST", "Web.ExpTime");
        }

        s = map.get("API.SS");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.APITitle");
            addLine("LicenceData.Formatted.LicenceWeb.API.SS");
        }

        s = map.get("API.WebDel");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.APITitle");
            addLine("LicenceData.Formatted.LicenceWeb.API.WebDel");
        }

        s = map.get("API.OIF");
        if (s != null && !s.isEmpty() && !"0".equals(s)) {
            addTitle("LicenceData.Formatted.APITitle");
            addLine("LicenceData.Formatted.LicenceWeb.API.OIF");
        }

        // Returns the accumulated builder text, which ends with a line break whenever any line was
        // written.
        return sb.toString();
    }

    /* Helpful private functions. */

    private void addLine() {
        // Writes only a line break, with no indentation, so blank lines carry no trailing spaces.
        appendLineBreak();
    }

    private void addLine(String localeKey) {
        appendIndent();
        appendLocalizedString(localeKey);
        appendLineBreak();
    }

    /**
     * The expiry suffix sits between the label and the line break, so it stays on the same line as
     * the label.
     */
    private void addLine(String localeKey, String expKey) {
        appendIndent();
        appendLocalizedString(localeKey);
        appendExpTime(expKey);
        appendLineBreak();
    }

    /**
     * A null value is appended as the text "null" by StringBuilder; callers normalize only the
     * values they choose to.
     */
    private void addLineWithValue(String localeKey, String value) {
        appendIndent();
        appendLocalizedString(localeKey);
        appendValue(value);
        appendLineBreak();
    }

    /**
     * Output shape: indent, label, a space and the value, an optional " (till X)" where X is the
     * raw expiry string, then a line break.
     */
    private void addLineWithValue(String localeKey, String value, String expKey) {
        appendIndent();
        appendLocalizedString(localeKey);
        appendValue(value);
        appendExpTime(expKey);
        appendLineBreak();
    }

    /**
     * The label text has {name}, {type} and {mode} placeholders. The device name is inserted as
     * is, while type and mode are looked up as localized strings under Biometric.Type.<type> and
     * Biometric.Mode.<mode>.
     */
    private void addBiometricsLine(String localeKey, String value, String manufacturerDeviceName,
        String deviceType, String mode) {
        appendIndent();

        // Replace the {name}, {type} and {mode} placeholders with actual values
        sb.append(Common.getStr(localeKey)
            .replaceAll("\\{name}", manufacturerDeviceName)
            .replaceAll("\\{type}", Common.getStr(String.format("LicenceData.Formatted.Biometric.Type.%s", deviceType)))
            .replaceAll("\\{mode}", Common.getStr(String.format("LicenceData.Formatted.Biometric.Mode.%s", mode))));

        // The count goes after the substituted label, followed by the expiry.
        appendValue(value);
        // The expiry key is rebuilt from the parsed parts without the ".Count" suffix and ends in
        // "Exptime" with a lower-case "t".
        appendExpTime(String.format("Biometric.%s.%s.%s.Exptime", deviceType, manufacturerDeviceName, mode));
        appendLineBreak();
    }

    /**
     * Differs from addLine(localeKey, expKey) only in hiding the expiry when the date is far in
     * the future or cannot be parsed.
     */
    private void addFaceRecognitionLine(String localeKey, String expKey) {
        appendIndent();
        appendLocalizedString(localeKey);

        // The same raw string is read again later by appendExpTime and printed as stored, not
        // reformatted from the parsed date.
        String s = map.get(expKey);
        Date frTill;
        try {
            // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form; anything
            // else throws and leaves frTill null, so no suffix is printed.
            frTill = Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            frTill = null;
        }

        // The year is read through a GregorianCalendar in the default time zone.
        if (frTill != null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(frTill);
            int frTillYear = calendar.get(Calendar.YEAR);

            // Example: "2099-12-31 00:00:00" gets a till suffix, while "2100-01-01 00:00:00"
            // prints the label alone.
            if (frTillYear < 2100) {
                appendExpTime(expKey);
            }
        }

        appendLineBreak();
    }

    /**
     * Prints each heading key at most once per instance and raises indent only on that first
     * print. The level stays raised until a format method resets indent to 0.
     */
    private void addTitle(String localeKey) {
        // Seeding false lets the check below treat unseen and unprinted keys the same way.
        titlePrinted.putIfAbsent(localeKey, false);
        if (Boolean.FALSE.equals(titlePrinted.get(localeKey))) {
            addLine(localeKey);
            // The increment comes after the heading is written, so the heading itself stays at the
            // outer level and only the lines that follow are nested.
            indent++;
            titlePrinted.put(localeKey, true);
        }
    }

    /**
     * Used for header fields, where "0" means absent just like null or empty.
     */
    private String normalizeNotPresent(String s) {
        if (s == null || s.isEmpty() || "0".equals(s))
            return Common.getStr("LicenceData.Formatted.NotPresent");
        else
            return s;
    }

    /**
     * Only the exact string 65535 becomes the localized not-limited text. Null and every other
     * value, including "65536", are returned unchanged.
     */
    private String normalizeNotLimited(String s) {
        if ("65535".equals(s))
            return Common.getStr("LicenceData.Formatted.NotLimited");
        else
            return s;
    }

    /**
     * Used for the face recognition sub-lines so a missing count prints as "0"; "0" itself is
     * returned unchanged.
     */
    private String normalizeNotNull(String s) {
        if (s == null || s.isEmpty())
            return "0";
        else
            return s;
    }

    private void appendIndent() {
        // Four spaces per level, with Math.max preventing a negative repeat count. For example,
        // indent 2 gives eight spaces.
        sb.append("    ".repeat(Math.max(0, indent)));
    }

    private void appendLocalizedString(String localeKey) {
        sb.append(Common.getStr(localeKey));
    }

    /**
     * The single leading space separates the value from the label it follows.
     */
    private void appendValue(String value) {
        sb.append(" ").append(value);
    }

    private void appendExpTime(String expKey) {
        String s = map.get(expKey);
        // The suffix depends only on whether the key exists, so an empty expiry value still prints
        // " (till )".
        if (s != null) {
            sb.append(" (").append(Common.getStr("LicenceData.Formatted.till")).append(" ").append(s).append(")");
        }
    }

    /**
     * Line breaks are always a bare "\n", whatever the platform's line separator is.
     */
    private void appendLineBreak() {
        sb.append("\n");
    }
}
