package com.zennenia.tc.hwtab.approfiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.ParkingTariff;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.LimitedTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits one access point profile: the special access rules of its two sides (A is the exit side,
 * B the entry side, as in the audit fields). The escort group and the pay items are kept as
 * loaded; they are assigned elsewhere.
 */
public class APProfileEditor extends SwingPanelDataEditor<AccessPointProfile> {

    /**
     * The name field accepts at most 255 characters.
     */
    private final LimitedTextField nameField = new LimitedTextField(255);
    private final JCheckBox opReqA = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Op.Out"));
    private final JCheckBox opReqB = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Op.In"));
    private final JCheckBox twoPassA = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.TwoPass.Out"));
    private final JCheckBox twoPassB = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.TwoPass.In"));
    private final JCheckBox reqPinA = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ReqPin.Out"));
    private final JCheckBox reqPinB = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ReqPin.In"));
    private final JCheckBox escortA = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Escort.Out"));
    private final JCheckBox escortB = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.Escort.In"));
    private final JCheckBox expTimeCollect = new JCheckBox(Common.getStr("RulesTab.Edit.specTab.ExpTimeCollect"));
    private final JCheckBox alkoAllowDrunkA = new JCheckBox(Common.getStr("Hw.AccessProfile.Editor.AlkoAllowDrunkA"));
    private final JCheckBox alkoAllowDrunkB = new JCheckBox(Common.getStr("Hw.AccessProfile.Editor.AlkoAllowDrunkB"));

    private final JComboBox<AccessRule.ExtReaderConf> extReaderA = new JComboBox<>(AccessRule.ExtReaderConf.values());
    private final JComboBox<AccessRule.ExtReaderConf> extReaderB = new JComboBox<>(AccessRule.ExtReaderConf.values());
    private final JComboBox<AccessRule.DReadAction> dReadAction = new JComboBox<>(AccessRule.DReadAction.values());
    private final JComboBox<AccessRule.FaceIPolicy> faceIA = new JComboBox<>(AccessRule.FaceIPolicy.values());
    private final JComboBox<AccessRule.FaceIPolicy> faceIB = new JComboBox<>(AccessRule.FaceIPolicy.values());
    private final JComboBox<AccessRule.FaceVPolicy> faceVA = new JComboBox<>(AccessRule.FaceVPolicy.values());
    private final JComboBox<AccessRule.FaceVPolicy> faceVB = new JComboBox<>(AccessRule.FaceVPolicy.values());
    private final JComboBox<AccessRule.MaskVPolicy> maskVA = new JComboBox<>(AccessRule.MaskVPolicy.values());
    private final JComboBox<AccessRule.MaskVPolicy> maskVB = new JComboBox<>(AccessRule.MaskVPolicy.values());
    private final JComboBox<AccessRule.LprPolicy> lprPolicyA = new JComboBox<>(AccessRule.LprPolicy.values());
    private final JComboBox<AccessRule.LprPolicy> lprPolicyB = new JComboBox<>(AccessRule.LprPolicy.values());
    private final JComboBox<ParkingTariff> parkingTariff = new JComboBox<>();

    /**
     * escortProb, alkoProbA and alkoProbB range from 0 to 100 in whole steps.
     */
    private final JSpinner escortProb = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
    private final JSpinner alkoProbA = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
    private final JSpinner alkoProbB = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
    /**
     * Stored as a whole number. The audit divides it by 100, so the top value 10000 is recorded as
     * 100.0.
     */
    private final JSpinner alkoMax = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 1));
    private final JSpinner warnTempA = temperatureSpinner();
    private final JSpinner alertTempA = temperatureSpinner();
    private final JSpinner warnTempB = temperatureSpinner();
    private final JSpinner alertTempB = temperatureSpinner();

    /**
     * Next free grid row. addRow increments it, so the call order in the constructor is the
     * display order.
     */
    private int row = 0;

    public APProfileEditor() {
        setLayout(new GridBagLayout());
        // Tariffs must be loaded before setDataImplementation runs at the end of the constructor,
        // because selecting a tariff searches the combo's items.
        loadParkingTariffs();

        addRow("Common.Name", nameField, null);
        // Rows that pair two editors put the B (entry) side in the first column and the A (exit)
        // side in the second.
        addRow(null, opReqB, opReqA);
        addRow(null, twoPassB, twoPassA);
        addRow(null, reqPinB, reqPinA);
        addRow(null, escortB, escortA);
        addRow("RulesTab.Edit.specTab.Escort.Prob", escortProb, null);
        addRow("RulesTab.Edit.specTab.ExtraReaders.In", extReaderB, null);
        addRow("RulesTab.Edit.specTab.ExtraReaders.Out", extReaderA, null);
        addRow("RulesTab.Edit.specTab.DReadAction", dReadAction, null);
        addRow(null, expTimeCollect, null);
        addRow("RulesTab.Edit.specTab.FaceIB", faceIB, null);
        addRow("RulesTab.Edit.specTab.FaceIA", faceIA, null);
        addRow("RulesTab.Edit.specTab.FaceVB", faceVB, null);
        addRow("RulesTab.Edit.specTab.FaceVA", faceVA, null);
        addRow("Hw.AccessProfile.Editor.MaskVB", maskVB, null);
        addRow("Hw.AccessProfile.Editor.MaskVA", maskVA, null);
        addRow("Hw.AccessProfile.Editor.TempB", warnTempB, alertTempB);
        addRow("Hw.AccessProfile.Editor.TempA", warnTempA, alertTempA);
        addRow("RulesTab.Edit.specTab.LprPolicyB", lprPolicyB, null);
        addRow("RulesTab.Edit.specTab.LprPolicyA", lprPolicyA, null);
        addRow(null, alkoAllowDrunkB, alkoAllowDrunkA);
        addRow("Hw.AccessProfile.Editor.AlkoProb", alkoProbB, alkoProbA);
        addRow("Hw.AccessProfile.Editor.AlkoMax", alkoMax, null);
        addRow("RulesTab.Edit.specTab.ParkingTariff", parkingTariff, null);

        // The name field and every spinner notify listeners on each change, so listeners see the
        // name while it is being typed.
        nameField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> notifyNotifierListeners()));
        for (JSpinner spinner : new JSpinner[]{escortProb, alkoProbA, alkoProbB, alkoMax, warnTempA, alertTempA, warnTempB, alertTempB}) {
            spinner.addChangeListener(e -> notifyNotifierListeners());
        }
        fillListeners();
        // Starting with null fills every field from defaultProfile.
        setDataImplementation(null);
    }

    private static JSpinner temperatureSpinner() {
        // Double bounds and step make the model hold Double values, which temperature() reads
        // through Number.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 100.0, 0.1));
        // The editor shows one decimal, matching the 0.1 step.
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.0"));
        return spinner;
    }

    /** A label (string id, or none) and one or two editors on one grid row. */
    private void addRow(String labelId, JComponent first, JComponent second) {
        if (labelId != null) {
            // Labels sit in column 0 with no horizontal weight, so the editors take all extra
            // width.
            add(new JLabel(Common.getStr(labelId)), new GridBagConstraints(0, row, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        }
        // A lone editor spans columns 1 and 2; an editor in a pair takes column 1 only.
        add(first, new GridBagConstraints(1, row, second == null ? 2 : 1, 1, 1.0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        if (second != null) {
            // Only the second column gets a right inset of 5.
            add(second, new GridBagConstraints(2, row, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        }
        row++;
    }

    private void loadParkingTariffs() {
        // The not-specified entry goes first, so it is index 0 and stays available even when the
        // query fails.
        parkingTariff.addItem(ParkingTariff.PARKING_TARIFF_NOT_SPECIFIED);
        try (ResultSet rs = SqlConnection.staticQuery("SELECT ID, NAME FROM PARKING_TARIFFS ORDER BY NAME")) {
            while (rs.next()) {
                // NAME is read as bytes and converted with Common.bytesToStr.
                parkingTariff.addItem(new ParkingTariff(rs.getInt("ID"), Common.bytesToStr(rs.getBytes("NAME"))));
            }
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    @Override
    protected void setDataImplementation(AccessPointProfile profile) {
        AccessPointProfile p = profile != null ? profile : defaultProfile();
        nameField.setText(p.getName());
        opReqA.setSelected(p.isSpecOpReqA());
        opReqB.setSelected(p.isSpecOpReqB());
        twoPassA.setSelected(p.isSpecTwoPassA());
        twoPassB.setSelected(p.isSpecTwoPassB());
        reqPinA.setSelected(p.isSpecReqPinA());
        reqPinB.setSelected(p.isSpecReqPinB());
        escortA.setSelected(p.isSpecEscortA());
        escortB.setSelected(p.isSpecEscortB());
        expTimeCollect.setSelected(p.isSpecExpTimeCollect());
        alkoAllowDrunkA.setSelected(p.isSpecAlkoAllowDrunkA());
        alkoAllowDrunkB.setSelected(p.isSpecAlkoAllowDrunkB());
        extReaderA.setSelectedItem(p.getSpecExtReaderA());
        extReaderB.setSelectedItem(p.getSpecExtReaderB());
        dReadAction.setSelectedItem(p.getSpecDReadAction());
        faceIA.setSelectedItem(p.getFaceIA());
        faceIB.setSelectedItem(p.getFaceIB());
        faceVA.setSelectedItem(p.getFaceVA());
        faceVB.setSelectedItem(p.getFaceVB());
        maskVA.setSelectedItem(p.getMaskVA());
        maskVB.setSelectedItem(p.getMaskVB());
        lprPolicyA.setSelectedItem(p.getLprPolicyA());
        lprPolicyB.setSelectedItem(p.getLprPolicyB());
        escortProb.setValue(p.getSpecEscortProb());
        alkoProbA.setValue(p.getSpecAlkoProbA());
        alkoProbB.setValue(p.getSpecAlkoProbB());
        alkoMax.setValue(p.getSpecAlkoMax());
        // The spinners hold Double, so each BigDecimal is converted before setValue.
        warnTempA.setValue(p.getWarnTempA().doubleValue());
        alertTempA.setValue(p.getAlertTempA().doubleValue());
        warnTempB.setValue(p.getWarnTempB().doubleValue());
        alertTempB.setValue(p.getAlertTempB().doubleValue());
        // Resetting first means an id with no matching tariff shows as not specified. The loop
        // does not stop at a match, so the last matching entry wins.
        parkingTariff.setSelectedItem(ParkingTariff.PARKING_TARIFF_NOT_SPECIFIED);
        for (int i = 0; i < parkingTariff.getItemCount(); i++) {
            if (parkingTariff.getItemAt(i).id() == p.getParkingTariffId()) {
                parkingTariff.setSelectedIndex(i);
            }
        }
    }

    /** Values of a profile that was not loaded: everything off, first choice of each list. */
    private static AccessPointProfile defaultProfile() {
        AccessPointProfile p = new AccessPointProfile();
        p.setName("");
        p.setSpecExtReaderA(AccessRule.ExtReaderConf.DEFAULT);
        p.setSpecExtReaderB(AccessRule.ExtReaderConf.DEFAULT);
        p.setSpecDReadAction(AccessRule.DReadAction.NO_ACTION);
        p.setFaceIA(AccessRule.FaceIPolicy.OFF);
        p.setFaceIB(AccessRule.FaceIPolicy.OFF);
        p.setFaceVA(AccessRule.FaceVPolicy.OFF);
        p.setFaceVB(AccessRule.FaceVPolicy.OFF);
        p.setMaskVA(AccessRule.MaskVPolicy.OFF);
        p.setMaskVB(AccessRule.MaskVPolicy.OFF);
        p.setLprPolicyA(AccessRule.LprPolicy.DISABLED);
        p.setLprPolicyB(AccessRule.LprPolicy.DISABLED);
        // Scale 1 matches what temperature() returns, so an untouched default compares equal to
        // the value read back from the spinner.
        BigDecimal zero = BigDecimal.ZERO.setScale(1);
        p.setWarnTempA(zero);
        p.setAlertTempA(zero);
        p.setWarnTempB(zero);
        p.setAlertTempB(zero);
        return p;
    }

    @Override
    public AccessPointProfile getData() throws IncompleteEntityException {
        // A fresh object is built on each call. Id, escort group and pay items come from the
        // loaded profile; with none loaded they keep AccessPointProfile's own defaults.
        AccessPointProfile p = new AccessPointProfile();
        if (data != null) {
            p.setId(data.getId());
            p.setSpecEscortGroupId(data.getSpecEscortGroupId());
            p.setSpecPayItemA(data.getSpecPayItemA());
            p.setSpecPayItemB(data.getSpecPayItemB());
        }
        // Nothing here throws IncompleteEntityException, and an empty name passes through.
        // APProfileEditorButtons checks the name with validateName.
        p.setName(nameField.getText().trim());
        p.setSpecOpReqA(opReqA.isSelected());
        p.setSpecOpReqB(opReqB.isSelected());
        p.setSpecTwoPassA(twoPassA.isSelected());
        p.setSpecTwoPassB(twoPassB.isSelected());
        p.setSpecReqPinA(reqPinA.isSelected());
        p.setSpecReqPinB(reqPinB.isSelected());
        p.setSpecEscortA(escortA.isSelected());
        p.setSpecEscortB(escortB.isSelected());
        p.setSpecExpTimeCollect(expTimeCollect.isSelected());
        p.setSpecAlkoAllowDrunkA(alkoAllowDrunkA.isSelected());
        p.setSpecAlkoAllowDrunkB(alkoAllowDrunkB.isSelected());
        p.setSpecExtReaderA((AccessRule.ExtReaderConf) extReaderA.getSelectedItem());
        p.setSpecExtReaderB((AccessRule.ExtReaderConf) extReaderB.getSelectedItem());
        p.setSpecDReadAction((AccessRule.DReadAction) dReadAction.getSelectedItem());
        p.setFaceIA((AccessRule.FaceIPolicy) faceIA.getSelectedItem());
        p.setFaceIB((AccessRule.FaceIPolicy) faceIB.getSelectedItem());
        p.setFaceVA((AccessRule.FaceVPolicy) faceVA.getSelectedItem());
        p.setFaceVB((AccessRule.FaceVPolicy) faceVB.getSelectedItem());
        p.setMaskVA((AccessRule.MaskVPolicy) maskVA.getSelectedItem());
        p.setMaskVB((AccessRule.MaskVPolicy) maskVB.getSelectedItem());
        p.setLprPolicyA((AccessRule.LprPolicy) lprPolicyA.getSelectedItem());
        p.setLprPolicyB((AccessRule.LprPolicy) lprPolicyB.getSelectedItem());
        // These casts hold because the models were built from int values and therefore hold
        // Integer. A model built from doubles would make them throw ClassCastException.
        p.setSpecEscortProb((Integer) escortProb.getValue());
        p.setSpecAlkoProbA((Integer) alkoProbA.getValue());
        p.setSpecAlkoProbB((Integer) alkoProbB.getValue());
        p.setSpecAlkoMax((Integer) alkoMax.getValue());
        // stored in tenths of a degree, so the value keeps one decimal
        p.setWarnTempA(temperature(warnTempA));
        p.setAlertTempA(temperature(alertTempA));
        p.setWarnTempB(temperature(warnTempB));
        p.setAlertTempB(temperature(alertTempB));
        ParkingTariff tariff = (ParkingTariff) parkingTariff.getSelectedItem();
        // A null selection is saved as tariff id 0.
        p.setParkingTariffId(tariff == null ? 0 : tariff.id());
        return p;
    }

    private static BigDecimal temperature(JSpinner spinner) {
        // BigDecimal.valueOf goes through the double's shortest decimal string. A stepped value
        // such as 0.30000000000000004 therefore becomes 0.3 after rounding to one place.
        return BigDecimal.valueOf(((Number) spinner.getValue()).doubleValue()).setScale(1, RoundingMode.HALF_UP);
    }
}
