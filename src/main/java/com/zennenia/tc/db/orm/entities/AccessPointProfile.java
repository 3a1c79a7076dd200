/*
 * Maps one access-point profile row to a mutable object and back. The ResultSet constructor reads
 * every column: enum columns by constant name, and temperature columns as integer tenths turned
 * into one-decimal BigDecimal values. toUpdateSql writes the same columns back as comma-separated
 * column=value assignments, using the same encodings, so reading a row and writing it back keeps
 * every column except NAME unchanged. An editor can compare a changed copy with equalsWithoutName
 * and check its name against a Swing list model with validateName, which reports problems in an
 * error dialog.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.LocaleHacks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import javax.swing.DefaultListModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok's equals and hashCode cover every instance field, name included, unlike
 * equalsWithoutName; because every field has a setter, the hash code changes whenever a field is
 * changed.
 */
@NoArgsConstructor
@EqualsAndHashCode
public class AccessPointProfile {
    /**
     * Row key; hasUniqueName uses it to skip the profile's own entry in a list model.
     */
    @Getter @Setter protected int id;
    @Getter @Setter protected String name;
    /**
     * Settings ending in A and B come in pairs, each stored in its own column whose name also ends
     * in A or B.
     */
    @Getter @Setter protected boolean specOpReqA;
    @Getter @Setter protected boolean specOpReqB;
    /**
     * These two map to the SPEC_DPASSA and SPEC_DPASSB columns.
     */
    @Getter @Setter protected boolean specTwoPassA;
    @Getter @Setter protected boolean specTwoPassB;
    @Getter @Setter protected boolean specReqPinA;
    @Getter @Setter protected boolean specReqPinB;

    @Getter @Setter protected AccessRule.ExtReaderConf specExtReaderA;
    @Getter @Setter protected AccessRule.ExtReaderConf specExtReaderB;
    @Getter @Setter protected AccessRule.DReadAction specDReadAction;

    @Getter @Setter protected boolean specEscortA;
    @Getter @Setter protected boolean specEscortB;
    /**
     * Stored in the SPEC_ESCORT_RULEID column.
     */
    @Getter @Setter protected int specEscortGroupId;
    @Getter @Setter protected int specEscortProb;
    @Getter @Setter protected boolean specExpTimeCollect;

    @Getter @Setter protected int specPayItemA;
    @Getter @Setter protected int specPayItemB;
    @Getter @Setter protected boolean specAlkoAllowDrunkA;
    @Getter @Setter protected boolean specAlkoAllowDrunkB;
    @Getter @Setter protected int specAlkoProbA;
    @Getter @Setter protected int specAlkoProbB;
    /**
     * Stored in the ALKO_THR column.
     */
    @Getter @Setter protected int specAlkoMax;

    @Getter @Setter protected AccessRule.FaceIPolicy faceIA;
    @Getter @Setter protected AccessRule.FaceIPolicy faceIB;
    @Getter @Setter protected AccessRule.FaceVPolicy faceVA;
    @Getter @Setter protected AccessRule.FaceVPolicy faceVB;
    /**
     * Held at scale 1; the database keeps the value times ten as an integer, so column 375 is held
     * here as 37.5.
     */
    @Getter @Setter protected BigDecimal warnTempA;
    @Getter @Setter protected BigDecimal alertTempA;
    @Getter @Setter protected BigDecimal warnTempB;
    @Getter @Setter protected BigDecimal alertTempB;
    @Getter @Setter protected AccessRule.MaskVPolicy maskVA;
    @Getter @Setter protected AccessRule.MaskVPolicy maskVB;

    @Getter @Setter protected int parkingTariffId;

    @Getter @Setter protected AccessRule.LprPolicy lprPolicyA;
    @Getter @Setter protected AccessRule.LprPolicy lprPolicyB;

    public AccessPointProfile(ResultSet rs) throws SQLException {
        id = rs.getInt("ID");
        // A NULL name becomes an empty string, so validateName reports it as empty instead of
        // failing; a non-null name first goes through LocaleHacks.hackDbString.
        name = Optional.ofNullable(rs.getString("NAME")).map(LocaleHacks::hackDbString).orElse("");
        specOpReqA = rs.getBoolean("SPEC_OPREQA");
        specOpReqB = rs.getBoolean("SPEC_OPREQB");
        specTwoPassA = rs.getBoolean("SPEC_DPASSA");
        specTwoPassB = rs.getBoolean("SPEC_DPASSB");
        specReqPinA = rs.getBoolean("SPEC_REQPINA");
        specReqPinB = rs.getBoolean("SPEC_REQPINB");
        // Enum.valueOf needs the column text to match a constant name exactly and fails on NULL,
        // so such a row makes the constructor throw.
        specExtReaderA = AccessRule.ExtReaderConf.valueOf(rs.getString("SPEC_EXTREADERA"));
        specExtReaderB = AccessRule.ExtReaderConf.valueOf(rs.getString("SPEC_EXTREADERB"));
        specDReadAction = AccessRule.DReadAction.valueOf(rs.getString("SPEC_DREAD_ACTION"));
        specEscortA = rs.getBoolean("SPEC_ESCORTA");
        specEscortB = rs.getBoolean("SPEC_ESCORTB");
        specEscortGroupId = rs.getInt("SPEC_ESCORT_RULEID");
        specEscortProb = rs.getInt("SPEC_ESCORT_PROB");
        specExpTimeCollect = rs.getBoolean("SPEC_EXPTIMECOLLECT");
        specPayItemA = rs.getInt("SPEC_PAYITEMA");
        specPayItemB = rs.getInt("SPEC_PAYITEMB");
        specAlkoAllowDrunkA = rs.getBoolean("ALKO_ALLOWDRUNKA");
        specAlkoAllowDrunkB = rs.getBoolean("ALKO_ALLOWDRUNKB");
        specAlkoProbA = rs.getInt("ALKO_PROBA");
        specAlkoProbB = rs.getInt("ALKO_PROBB");
        specAlkoMax = rs.getInt("ALKO_THR");
        faceIA = AccessRule.FaceIPolicy.valueOf(rs.getString("FACEI_A"));
        faceIB = AccessRule.FaceIPolicy.valueOf(rs.getString("FACEI_B"));
        faceVA = AccessRule.FaceVPolicy.valueOf(rs.getString("FACEV_A"));
        faceVB = AccessRule.FaceVPolicy.valueOf(rs.getString("FACEV_B"));
        // Any int divided by 10 is exact at scale 1, so UNNECESSARY rounding cannot throw here:
        // 375 gives 37.5 and -5 gives -0.5.
        warnTempA = new BigDecimal(rs.getInt("WARN_TEMP_A"))
                .divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY);
        alertTempA = new BigDecimal(rs.getInt("ALERT_TEMP_A"))
                .divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY);
        warnTempB = new BigDecimal(rs.getInt("WARN_TEMP_B"))
                .divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY);
        alertTempB = new BigDecimal(rs.getInt("ALERT_TEMP_B"))
                .divide(new BigDecimal(10), 1, RoundingMode.UNNECESSARY);
        maskVA = AccessRule.MaskVPolicy.valueOf(rs.getString("MASKV_A"));
        maskVB = AccessRule.MaskVPolicy.valueOf(rs.getString("MASKV_B"));
        parkingTariffId = rs.getInt("PARKING_TARIFF_ID");
        lprPolicyA = AccessRule.LprPolicy.valueOf(rs.getString("LPRPOLICY_A"));
        lprPolicyB = AccessRule.LprPolicy.valueOf(rs.getString("LPRPOLICY_B"));
    }

    /**
     * Builds the assignment list for an UPDATE. Booleans are written as 1 or 0 and enums as their
     * quoted constant names, matching how the constructor reads them. Temperatures are multiplied
     * by ten and converted with intValueExact, which throws ArithmeticException if a setter stored
     * a finer value: 37.55 gives 375.5. A null enum or temperature field throws
     * NullPointerException.
     */
    public String toUpdateSql() {
        // single quotes in the name are doubled so the SQL literal stays intact
        return "NAME='" + String.valueOf(name).replace("'", "''") + "'" +
                ",SPEC_OPREQA=" + (specOpReqA ? 1 : 0) +
                ",SPEC_OPREQB=" + (specOpReqB ? 1 : 0) +
                ",SPEC_DPASSA=" + (specTwoPassA ? 1 : 0) +
                ",SPEC_DPASSB=" + (specTwoPassB ? 1 : 0) +
                ",SPEC_REQPINA=" + (specReqPinA ? 1 : 0) +
                ",SPEC_REQPINB=" + (specReqPinB ? 1 : 0) +
                ",SPEC_EXTREADERA='" + specExtReaderA.name() + "'" +
                ",SPEC_EXTREADERB='" + specExtReaderB.name() + "'" +
                ",SPEC_DREAD_ACTION='" + specDReadAction.name() + "'" +
                ",SPEC_ESCORTA=" + (specEscortA ? 1 : 0) +
                ",SPEC_ESCORTB=" + (specEscortB ? 1 : 0) +
                ",SPEC_ESCORT_RULEID=" + specEscortGroupId +
                ",SPEC_ESCORT_PROB=" + specEscortProb +
                ",SPEC_EXPTIMECOLLECT=" + (specExpTimeCollect ? 1 : 0) +
                ",SPEC_PAYITEMA=" + specPayItemA +
                ",SPEC_PAYITEMB=" + specPayItemB +
                ",ALKO_ALLOWDRUNKA=" + (specAlkoAllowDrunkA ? 1 : 0) +
                ",ALKO_ALLOWDRUNKB=" + (specAlkoAllowDrunkB ? 1 : 0) +
                ",ALKO_PROBA=" + specAlkoProbA +
                ",ALKO_PROBB=" + specAlkoProbB +
                ",ALKO_THR=" + specAlkoMax +
                ",FACEI_A='" + faceIA.name() + "'" +
                ",FACEI_B='" + faceIB.name() + "'" +
                ",FACEV_A='" + faceVA.name() + "'" +
                ",FACEV_B='" + faceVB.name() + "'" +
                ",WARN_TEMP_A=" + warnTempA.multiply(new BigDecimal(10)).intValueExact() +
                ",ALERT_TEMP_A=" + alertTempA.multiply(new BigDecimal(10)).intValueExact() +
                ",WARN_TEMP_B=" + warnTempB.multiply(new BigDecimal(10)).intValueExact() +
                ",ALERT_TEMP_B=" + alertTempB.multiply(new BigDecimal(10)).intValueExact() +
                ",MASKV_A='" + maskVA.name() + "'" +
                ",MASKV_B='" + maskVB.name() + "'" +
                ",PARKING_TARIFF_ID=" + parkingTariffId +
                ",LPRPOLICY_A='" + lprPolicyA.name() + "'" +
                ",LPRPOLICY_B='" + lprPolicyB.name() + "'";
    }

    @Override
    public String toString() {
        // The name doubles as the display text in Swing lists, and hasUniqueName compares against
        // other entries through this method.
        return name;
    }

    /**
     * Compares every field except name, so a caller can tell whether a profile differs only by
     * name. The argument must not be null. Enums are compared by identity. The temperatures use
     * BigDecimal.equals, which also compares scale, so 37.5 and 37.50 count as different.
     */
    public boolean equalsWithoutName(AccessPointProfile that) {
        return id == that.id
                && specOpReqA == that.specOpReqA
                && specOpReqB == that.specOpReqB
                && specTwoPassA == that.specTwoPassA
                && specTwoPassB == that.specTwoPassB
                && specReqPinA == that.specReqPinA
                && specReqPinB == that.specReqPinB
                && specEscortA == that.specEscortA
                && specEscortB == that.specEscortB
                && specEscortGroupId == that.specEscortGroupId
                && specEscortProb == that.specEscortProb
                && specExpTimeCollect == that.specExpTimeCollect
                && specPayItemA == that.specPayItemA
                && specPayItemB == that.specPayItemB
                && specAlkoAllowDrunkA == that.specAlkoAllowDrunkA
                && specAlkoAllowDrunkB == that.specAlkoAllowDrunkB
                && specAlkoProbA == that.specAlkoProbA
                && specAlkoProbB == that.specAlkoProbB
                && specAlkoMax == that.specAlkoMax
                && parkingTariffId == that.parkingTariffId
                && specExtReaderA == that.specExtReaderA
                && specExtReaderB == that.specExtReaderB
                && specDReadAction == that.specDReadAction
                && faceIA == that.faceIA
                && faceIB == that.faceIB
                && faceVA == that.faceVA
                && faceVB == that.faceVB
                && Objects.equals(warnTempA, that.warnTempA)
                && Objects.equals(alertTempA, that.alertTempA)
                && Objects.equals(warnTempB, that.warnTempB)
                && Objects.equals(alertTempB, that.alertTempB)
                && maskVA == that.maskVA
                && maskVB == that.maskVB
                && lprPolicyA == that.lprPolicyA
                && lprPolicyB == that.lprPolicyB;
    }

    /**
     * Checks for an empty name first, then for uniqueness, and shows the matching error only for
     * the first failure. It returns true only when both checks pass.
     */
    public boolean validateName(DefaultListModel<AccessPointProfile> listModel) {
        if (name.isEmpty()) {
            Common.error(MainWindow.get(), Common.getStr("Hw.AccessProfile.Editor.EmptyName"));
            return false;
        } else if (!hasUniqueName(listModel)) {
            Common.error(MainWindow.get(), Common.getStr("Hw.AccessProfile.Editor.NotUniqueName"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scans the list model in order and skips entries with this profile's id, so an edited profile
     * does not clash with its own stored copy. Names must match exactly, including case, to count
     * as a duplicate. An empty model always gives true.
     */
    private boolean hasUniqueName(DefaultListModel<AccessPointProfile> listModel) {
        for (int i = 0; i < listModel.getSize(); i++) {
            if (id != listModel.get(i).id
                    && name.equals(listModel.get(i).toString())) {
                return false;
            }
        }
        return true;
    }
}
