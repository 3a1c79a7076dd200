/*
 * Swing panel that assigns one reader, fixed by access point, direction and type, to one of the
 * controller's reader ports, and packs that choice into controller parameters. Each port takes one
 * byte of a 16-bit parameter: the low byte for even ports, the high byte for odd ones. Ports 0..3
 * live in parameters 36 and 37, and ports 4..7 in 61 and 62. The combo lists a not-selected entry
 * at index 0 and the ports after it, so index = port + 1. Loading looks for a matching stored byte
 * and otherwise uses per-panel temp data; markFromVector flags ports out of range or chosen twice.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.unit1.fw.ControllerInfo;

import java.util.Vector;

import javax.swing.JLabel;

/**
 * Панель настроечного параметра, описывающего подключенные к контроллеру считыватели, их настройки и используемые порты.
 */
public class PortReaderParamPanel extends ParamPanel {
    /**
     * Combo box that can also show a stored port beyond the listed ones. It appends an extra item
     * for that port and reports the port's real index through getGlobalSelectedIndex, not the
     * appended item's combo position.
     */
    private class PortSelector extends FilterableComboBox {
        private String incorrectValue = null;
        private int incorrectValueIndex = -1;

        public PortSelector() {
            super();
        }

        public int getGlobalSelectedIndex() {
            // Identity check against the appended string; any other selection reports its plain
            // combo index.
            if (incorrectValue != null && getSelectedItem() == incorrectValue)
                return incorrectValueIndex;
            else
                return super.getSelectedIndex();
        }

        public void setGlobalSelectedIndex(int idx) {
            // Removes any previously appended item first, so at most one extra item exists.
            if (incorrectValue != null) {
                removeItem(incorrectValue);
                incorrectValue = null;
                incorrectValueIndex = -1;
            }
            if (idx <= _correctPorts)
                super.setSelectedIndex(idx);
            else {
                int branchId = deviceConf.getStyle().getBranchId();

                String resNameFormat = "DeviceConfEditor.Param.%d.%d.%d";
                if (ControllerInfo.isE2(branchId) || ControllerInfo.isE4(branchId)
                        || ControllerInfo.isE310(branchId) || ControllerInfo.isE210(branchId))
                    resNameFormat += ".E2E4";
                // For an out-of-range index the key uses the zero-based port idx - 1, and uses
                // parameter 61 when OSDP is on and idx is above 4. For example, idx 6 with OSDP
                // and ap 1 gives DeviceConfEditor.Param.61.1.5, with .E2E4 added on those
                // branches.
                String resName = String.format(resNameFormat,
                        (deviceConf.isOsdpEnabled() && idx > maxDefaultPorts)
                                ? _extendedPortsParam : _startParam, _ap, idx - 1);
                // With no text for that port the combo falls back to not selected instead of
                // showing an empty item.
                if (Common.isStrAvailable(resName)) {
                    incorrectValue = Common.getStr(resName);
                    addItem(incorrectValue);
                    setSelectedItem(incorrectValue);
                    incorrectValueIndex = idx;
                } else {
                    super.setSelectedIndex(0);
                }
            }
        }

        @Override
        public void setSelectedIndex(int idx) {
            // Selecting a listed index drops the appended item, so getGlobalSelectedIndex stops
            // reporting the old out-of-range index.
            if (idx <= _correctPorts) {
                removeItem(incorrectValue);
                incorrectValue = null;
                incorrectValueIndex = -1;
            }
            super.setSelectedIndex(idx);
        }
    }

    ;

    public enum ReaderDirection {
        N(0), A(1), B(2), X(3);

        int dirId;

        ReaderDirection(int id) {
            dirId = id;
        }

        /**
         * Any id other than 1, 2 or 3, including negatives, maps to N.
         */
        public static ReaderDirection getByID(int id) {
            if (id == 1)
                return A;
            else if (id == 2)
                return B;
            else if (id == 3)
                return X;
            else
                return N;
        }

        public int getID() {
            return dirId;
        }
    }

    ;

    /**
     * Codes 0..2 fit the two type bits of a port byte.
     */
    public enum Type {
        NORMAL(0), EXT(1), DINGO(2);

        private int code;

        private Type(int _code) {
            code = _code;
        }

        public int getCode() {
            return code;
        }
    }

    ;

    /**
     * Values for the JComponent.outline client property: null clears the outline and "error" marks
     * the selector.
     */
    private static final Object correctBorder = null;
    private static final Object incorrectBorder = "error";

    private static final int maxDefaultPorts = 4;
    private static final int maxExtendedPorts = 8;

    private static final int _startParam = 36;
    private static final int _extendedPortsParam = 61;

    // Выбор порта считывателя.
    private PortSelector selector;

    private boolean initialized = false;
    private int _correctPorts;
    private int _ap;
    private ReaderDirection _direction;
    private Type _type;

    public PortReaderParamPanel(DeviceConf xDeviceConf,
                                int correctPorts, int ap, ReaderDirection direction, Type type) {
        super(xDeviceConf);
        int branchId = deviceConf.getStyle().getBranchId();

        String resNameFormat;
        String resName;

        // variants[i] stays null where no resource text exists, and null entries are skipped when
        // the combo is filled.
        String[] variants = new String[correctPorts];
        boolean someVariantsAvailable = false;
        for (int i = 0; i < correctPorts; i++) {
            resNameFormat = "DeviceConfEditor.Param.%d.%d.%d";
            if (ControllerInfo.isE2(branchId) || ControllerInfo.isE4(branchId)
                    || ControllerInfo.isE310(branchId) || ControllerInfo.isE210(branchId))
                resNameFormat += ".E2E4";
            // Key per port; for example, ap 1 and port 5 on an E2 branch give
            // DeviceConfEditor.Param.61.1.5.E2E4.
            resName = String.format(resNameFormat, (i < maxDefaultPorts) ? _startParam : _extendedPortsParam, ap, i);

            if (Common.isStrAvailable(resName)) {
                variants[i] = Common.getStr(resName);
                someVariantsAvailable = true;
            }
        }
        // With no text for any port, the constructor returns before creating the label and
        // selector, so the fields assigned below stay unset.
        if (!someVariantsAvailable) {
            initialized = false;
            return;
        }

        _correctPorts = correctPorts;
        _ap = ap;
        _direction = direction;
        _type = type;

        setBounds(0, 0, 550, 50);
        setLayout(null);

        // Heading comes from parameter 36's resource for this ap and direction name; EXT and DINGO
        // add a localized suffix.
        String label = Common.getStr(String.format("DeviceConfEditor.Param.%d.%d." + direction, _startParam, ap), " ");
        if (type == Type.EXT)
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Extend");
        if (type == Type.DINGO)
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Dingo");

        JLabel xLabel = new JLabel(label);
        this.add(xLabel);
        xLabel.setBounds(5, 5, 540, 20);

        selector = new PortSelector();
        this.add(selector);
        selector.setBounds(5, 25, 540, 20);
        selector.addActionListener(onValueChangeListener);

        selector.addItem(Common.getStr(String.format("DeviceConfEditor.Param.%d.notSelected", _startParam)));
        for (String s : variants) {
            if (s != null)
                selector.addItem(s);
        }
        initialized = true;
        // Loads the stored selection only after the combo is filled, because
        // setGlobalSelectedIndex selects by index.
        updateValueByData();
    }

    @Override
    public void updateValueByData() {
        int iParam = _startParam;
        // E4 branches scan all eight ports; other branches scan ports 0..3.
        for (int i = 0; i < (!ControllerInfo.isE4(deviceConf.getStyle().getBranchId()) ? maxDefaultPorts : maxExtendedPorts); i++) {
            // Port i maps to a parameter as follows: 0 and 1 to 36, 2 and 3 to 37, 4 and 5 to 61,
            // 6 and 7 to 62, with even i in the low byte.
            if (i == 4)
                iParam = _extendedPortsParam;

            // Каждый настроечный параметр хранит два порта: младший и старший байт
            if (i != 0 && i != 4 && i % 2 == 0)
                iParam++;
            int portData;
            if (i % 2 == 0)
                portData = deviceConf.getParam(iParam) & 0xFF;
            else
                portData = (deviceConf.getParam(iParam) >> 8) & 0xFF;

            // Port byte layout is bits 0-1 for ap, bits 2-3 for direction id and bits 4-5 for type
            // code. For example, 0x1A decodes to ap 2, direction B, type EXT.
            int apNumber = portData & 0x03;
            int direction = (portData >> 2) & 0x03;
            int type = (portData >> 4) & 0x03;
            if (_ap == apNumber && (direction == _direction.getID()) && type == _type.getCode()) {
                // The first matching port wins; the index is port + 1 because of the not-selected
                // entry.
                selector.setGlobalSelectedIndex(i + 1);
                return;
            }
        }

        // No stored byte matches this reader, so the selection kept in temp data is shown instead.
        updateValueByTempData();
    }

    private void updateValueByTempData() {
        selector.setGlobalSelectedIndex(deviceConf.getTempData(this));
    }

    /**
     * Zeroes both default-port parameters, and both extended ones when OSDP is on or the branch is
     * E4. After this, a nonzero port byte can only come from a later saveToData.
     */
    public void clearDataLocation() {
        for (int i = 0; i < 2; i++)
            deviceConf.setParam(_startParam + i, 0);

        if (deviceConf.isOsdpEnabled() || ControllerInfo.isE4(deviceConf.getStyle().getBranchId()))
            for (int i = 0; i < 2; i++)
                deviceConf.setParam(_extendedPortsParam + i, 0);
    }

    public boolean saveToData() {
        int iParamNumber;
        // Nothing selected leaves the parameters untouched and counts as success.
        if (this.selector.getGlobalSelectedIndex() == 0)
            return true;
        iParamNumber = (getSelectedPortValue() > (maxDefaultPorts - 1))
                ? _extendedPortsParam : _startParam;
        // Selects the parameter holding the port: port 5 gives 5 / 6 = 0, so parameter
        // 61, and port 3 gives 3 / 2 = 1, so parameter 37.
        int bucket = getSelectedPortValue() / (getSelectedPortValue() > (maxDefaultPorts - 1) ? 6 : 2);

        int param = deviceConf.getParam(iParamNumber + bucket);
        int twinParam;
        // Even ports use the low byte and odd ports the high byte. twinParam is the neighbouring
        // port's half, and it is written back unchanged.
        if (getSelectedPortValue() % 2 == 0) {
            twinParam = (param >> 8) & 0xFF;
            param = param & 0xFF;
        } else {
            twinParam = param & 0xFF;
            param = (param >> 8) & 0xFF;
        }
        // A nonzero byte means another reader already holds this port; the method reports false
        // without writing.
        if (param != 0)
            return false;

        int newParam = 0;
        // Same layout that updateValueByData decodes. For example, ap 2, direction B and type EXT
        // give 2 + 8 + 16 = 26.
        newParam = _ap + (_direction.getID() << 2) + (_type.getCode() << 4);
        if (getSelectedPortValue() % 2 == 0)
            deviceConf.setParam(iParamNumber + bucket, newParam | (twinParam << 8));
        else
            deviceConf.setParam(iParamNumber + bucket, twinParam | (newParam << 8));

        return true;
    }

    public void saveToTempData() {
        // Keyed by this panel; updateValueByTempData reads it back when no stored parameter byte
        // matches this reader.
        deviceConf.addTempData(this, selector.getGlobalSelectedIndex());
    }

    public void markFromVector(Vector<PortReaderParamPanel> paramPanels) {
        if (this.selector.getGlobalSelectedIndex() == 0) {
            selector.putClientProperty("JComponent.outline", correctBorder);
            return;
        }
        // A port at or past correctPorts lies outside the controller's range and is marked.
        if (getSelectedPortValue() >= _correctPorts) {
            selector.putClientProperty("JComponent.outline", incorrectBorder);
            return;
        }
        // Any other panel with the same port marks this one. Unselected panels report -1, and this
        // panel's port is at least 0 here, so they cannot match.
        for (PortReaderParamPanel p : paramPanels)
            if (p != this && p.getSelectedPortValue() == getSelectedPortValue()) {
                selector.putClientProperty("JComponent.outline", incorrectBorder);
                return;
            }
        selector.putClientProperty("JComponent.outline", correctBorder);
    }

    public int getSelectedPortValue() {
        // -1 when nothing is selected.
        return selector.getGlobalSelectedIndex() - 1;
    }

    @Override
    public void onValueChange() {
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
        // Unassigned readers produce no row.
        if (this.selector.getGlobalSelectedIndex() == 0)
            return;

        String label = Common.getStr(String.format("DeviceConfEditor.Param.%d.%d." + this._direction, _startParam, this._ap), " ");
        if (this._type == Type.EXT)
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Extend");
        if (this._type == Type.DINGO)
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Dingo");

        writer.beginRow("ROW-PARAMVALUE");
        writer.setValue("PARAM", label);
        // Displayed text, which for an out-of-range port is the appended item.
        writer.setValue("VALUE", selector.getSelectedItem().toString());
        writer.endRow();
    }

    public int getAp() {
        return _ap;
    }

    @Override
    public PortReaderParamPanel setCommon() {
        // Covariant override keeps the concrete type, so setup calls can be chained.
        return (PortReaderParamPanel) super.setCommon();
    }

    @Override
    public PortReaderParamPanel setBasic() {
        return (PortReaderParamPanel) super.setBasic();
    }

    @Override
    public PortReaderParamPanel setAPFilter(int filter) {
        return (PortReaderParamPanel) super.setAPFilter(filter);
    }
}
