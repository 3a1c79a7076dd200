/*
 * Lets the user pick which reader port serves one access point, direction and reader type, and
 * packs that choice into device parameters. Each 16-bit parameter holds two ports, one byte each:
 * ports 0-3 in parameters 36-37 and ports 4-7 in 61-62, with the access point in bits 0-1,
 * direction in bits 2-3 and type in bits 4-5. Loading scans those bytes for a match and otherwise
 * falls back to the panel's temp data. saveToData will not overwrite a nonzero byte, so a save
 * into used slots succeeds only after clearDataLocation has zeroed them, and markFromVector flags
 * ports out of range or shared with another panel.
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
 * Параметры на выбор считывателя определенной точки доступа.
 * Задается номер точки доступа, направление и тип порта.
 */
public class PortReaderParamPanel extends ParamPanel
{
    /**
     * Values for the selector's "JComponent.outline" client property: null clears the outline,
     * "error" marks the choice as invalid in markFromVector.
     */
    private final static Object correctBorder = null;
    private final static Object incorrectBorder = "error";
    /**
     * Port counts scanned by updateValueByData: 4 normally, 8 when the controller branch is E4.
     */
    private final static int maxDefaultPorts = 4;
    private final static int maxExtendedPorts = 8;
    /**
     * Base of the two parameters holding ports 0-3; the same number also prefixes the port name,
     * label and "not selected" resource keys.
     */
    private final static int _startParam = 36; //(0x24) первые четыре порта
    /**
     * Ports 4-7 are stored starting here, with or without OSDP.
     */
    private final static int _extendedPortsParam = 61; //(0x3d) дополнительные четыре порта
    /**
     * Направление считывателя
     */
    public enum ReaderDirection
    {
        /**
         * The constant name is appended to the label resource key, and the id is the two-bit code
         * kept in bits 2-3 of a port byte.
         */
        N(0),
        A(1),
        B(2),
        X(3);

        int dirId;

        ReaderDirection(int id)
        {
            dirId = id;
        }

        /**
         * Maps a stored two-bit code back to a direction; any value other than 1, 2 or 3 gives N.
         */
        public static ReaderDirection getByID(int id)
        {
            if (id == 1)
            {
                return A;
            }
            if (id == 2)
            {
                return B;
            }
            if (id == 3)
            {
                return X;
            }
            return N;
        }

        public int getID()
        {
            return dirId;
        }
    }
    /**
     * Тип считывателя
     */
    public enum Type
    {
        /**
         * Codes 0-2 are stored in bits 4-5 of a port byte; EXT and DINGO also add a suffix to the
         * panel label.
         */
        NORMAL(0),
        EXT(1),
        DINGO(2);

        private int code;

        Type(int _code)
        {
            code = _code;
        }

        public int getCode()
        {
            return code;
        }
    }
    private boolean initialized = false;
    /**
     * Number of ports offered as regular combo entries; a selection index above it is shown
     * through a temporary entry instead.
     */
    private int _correctPorts;
    private int _ap;
    private ReaderDirection _direction;
    private Type _type;

    /*
    Выбор порта считывателя. Мы можем отобразить порт, которого на контроллере нет. В данном случае в список
    временно добавляется строка из ресурсов для этого порта, если она есть.
     */
    private class PortSelector extends FilterableComboBox
    {
        /**
         * Text and global index of the temporary entry added for a port beyond _correctPorts; null
         * and -1 while none is shown.
         */
        private String incorrectValue = null;
        private int incorrectValueIndex = -1;

        public PortSelector()
        {
        }

        /**
         * While the temporary entry is selected, its real combo position is the end of the list,
         * so the remembered global index is returned instead; the match is by identity with the
         * added string.
         */
        public int getGlobalSelectedIndex()
        {
            if (incorrectValue != null && getSelectedItem() == incorrectValue)
            {
                return incorrectValueIndex;
            }
            else
            {
                return super.getSelectedIndex();
            }
        }

        /**
         * Global index 0 means no reader and n means port n-1. Any earlier temporary entry is
         * removed first, so at most one exists. For an index above _correctPorts, e.g. 7 with 4
         * correct ports and OSDP on, the name is looked up under parameter 61 for port 6 and
         * appended; without such a resource the selection falls back to 0.
         */
        public void setGlobalSelectedIndex(int idx)
        {
            if (incorrectValue != null)
            {
                removeItem(incorrectValue);
                incorrectValue = null;
                incorrectValueIndex = -1;
            }
            if (idx <= _correctPorts)
            {
                super.setSelectedIndex(idx);
            }
            else
            {
                int branchId = deviceConf.getStyle().getBranchId();
                String resNameFormat = "DeviceConfEditor.Param.%d.%d.%d";
                if (ControllerInfo.isE2(branchId) || ControllerInfo.isE4(branchId)
                || ControllerInfo.isE310(branchId) || ControllerInfo.isE210(branchId))
                {
                    resNameFormat += ".E2E4";
                }
                String resName = String.format(resNameFormat, deviceConf.isOsdpEnabled() && (idx > 4) ? _extendedPortsParam : _startParam, _ap, idx-1);
                if (Common.isStrAvailable(resName))
                {
                    incorrectValue = Common.getStr(resName);
                    addItem(incorrectValue);
                    setSelectedItem(incorrectValue);
                    incorrectValueIndex = idx;
                }
                else
                {
                    super.setSelectedIndex(0);
                }
            }
        }

        /**
         * A selection within range drops the temporary entry so it does not linger in the list.
         */
        @Override
        public void setSelectedIndex(int idx)
        {
            if (idx <= _correctPorts)
            {
                removeItem(incorrectValue);
                incorrectValue = null;
                incorrectValueIndex = -1;
            }
            super.setSelectedIndex(idx);
        }
    }
    private PortSelector selector;

    /**
     * Конструктор панели
     * @param correctPorts количество портов. После этого значения, мы можем увидеть сообщение об ошибке.
     */
    public PortReaderParamPanel(DeviceConf xDeviceConf, int correctPorts, int ap, ReaderDirection direction, Type type)
    {
        super(xDeviceConf);
        // Составляем массив полученных строк
        int branchId = deviceConf.getStyle().getBranchId();
        // Collects a name per port from resources keyed by parameter base (36 for ports 0-3, 61
        // above), access point and port index, with an .E2E4 suffix for E2, E4, E310 and E210
        // branches; ports without a resource stay null and are skipped when the combo is filled.
        String[] variants = new String[correctPorts];
        boolean someVariantsAvailable = false;
        for (int i = 0; i < correctPorts; i++)
        {
            String resNameFormat = "DeviceConfEditor.Param.%d.%d.%d";
            if (ControllerInfo.isE2(branchId) || ControllerInfo.isE4(branchId)
                    || ControllerInfo.isE310(branchId) || ControllerInfo.isE210(branchId))
            {
                resNameFormat += ".E2E4";
            }
            String resName = String.format(resNameFormat, i < 4 ? _startParam : _extendedPortsParam, ap, i);
            if (Common.isStrAvailable(resName))
            {
                variants[i] = Common.getStr(resName);
                someVariantsAvailable = true;
            }
        }
        // With no port names at all the panel returns before its fields, layout and selector are
        // set.
        if (!someVariantsAvailable)
        { // Если ничего не нашли, то не инициализируем данную панель
            initialized = false;
            return;
        }
        _correctPorts = correctPorts;
        _ap = ap;
        _direction = direction;
        _type = type;
        setBounds(0, 0, 550, 50);
        setLayout(null);
        // The direction's constant name completes the key, e.g. DeviceConfEditor.Param.36.2.A for
        // access point 2 and direction A.
        String label = Common.getStr(String.format("DeviceConfEditor.Param.%d.%d." + direction, _startParam, ap), " ");
        if (type == Type.EXT)
        {
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Extend");
        }
        if (type == Type.DINGO)
        {
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Dingo");
        }
        JLabel xLabel = new JLabel(label);
        add(xLabel);
        xLabel.setBounds(5, 5, 540, 20);
        selector = new PortSelector();
        add(selector);
        selector.setBounds(5, 25, 540, 20);
        selector.addActionListener(onValueChangeListener);
        // Entry 0 is "not selected", so combo index i+1 stands for port i as long as every port up
        // to i has a name.
        selector.addItem(Common.getStr(String.format("DeviceConfEditor.Param.%d.notSelected", _startParam)));
        for (String s : variants)
        {
            if (s != null)
            {
                selector.addItem(s);
            }
        }
        initialized = true;
        updateValueByData();
    }

    @Override
    public void updateValueByData()
    {
        // Walks port bytes in order: ports 0-1 in parameter 36, 2-3 in 37, then 4-5 in 61 and 6-7
        // in 62; iParam switches at port 4 and steps at the other even ports.
        int iParam=_startParam;
        for (int i = 0;i<(!ControllerInfo.isE4(deviceConf.getStyle().getBranchId())?maxDefaultPorts:maxExtendedPorts);i++)
        {
            if (i == maxDefaultPorts)
            {
                iParam = _extendedPortsParam;
            }
            if ((i!=0) && (i != maxDefaultPorts) && (i % 2 == 0))
            {
                iParam++;
            }
            int portData = 0;
            // Even ports use the low byte, odd ports the high byte.
            if (i % 2 == 0)
            {
                portData = deviceConf.getParam(iParam) & 0xFF;
            } else
            {
                portData = (deviceConf.getParam(iParam)>>8) & 0xFF;
            }
            // Example: byte 0x16 decodes to access point 2, direction 1 (A) and type 1 (EXT).
            int apNumber = portData & 3;
            int direction = (portData >> 2) & 3;
            int type = (portData >> 4) & 3;
            if (_ap == apNumber && direction == _direction.getID() && type == _type.getCode())
            {//нашли порт с этой точкой доступа, направлением и типом
                // The combo index is one past the port because entry 0 means none; the first
                // matching byte wins.
                selector.setGlobalSelectedIndex(i + 1);
                return;
            }
        }
        // No byte matches this access point, direction and type, so the selection comes from the
        // temp data stored for this panel by saveToTempData.
        updateValueByTempData();
    }

    private void updateValueByTempData()
    {
        selector.setGlobalSelectedIndex(deviceConf.getTempData(this));
    }

    /**
     * Zeroes parameters 36 and 37, plus 61 and 62 when OSDP is enabled or the branch is E4, so
     * that saveToData, which rejects occupied bytes, can fill them.
     */
    public void clearDataLocation()
    {
        for (int i = 0;i<2;i++)
        {
            deviceConf.setParam(_startParam + i, 0);
        }
        if (deviceConf.isOsdpEnabled() || ControllerInfo.isE4(deviceConf.getStyle().getBranchId()))
        {
            for (int i = 0;i<2;i++)
            {
                deviceConf.setParam(_extendedPortsParam + i, 0);
            }
        }
    }

    public boolean saveToData()
    {
        // No port chosen: nothing is written and the save counts as successful.
        if (selector.getGlobalSelectedIndex() == 0)
        {
            return true;
        }
        int iParamNumber = (getSelectedPortValue() > 3) ? _extendedPortsParam : _startParam;
        // Picks the parameter within the pair: ports 0-1 and 4-5 give bucket 0, ports 2-3 and 6-7
        // give 1; e.g. port 6 gives 6/6 = 1, so parameter 62.
        int bucket = getSelectedPortValue()/((getSelectedPortValue() > 3) ? 6 : 2);
        int param = deviceConf.getParam(iParamNumber + bucket);
        int twinParam; // данные второго порта
        // The port's own byte goes into param and the other port's byte into twinParam, which is
        // written back unchanged.
        if (getSelectedPortValue() % 2 == 0)
        {
            twinParam = ((param >> 8) & 0xFF);
            param &= 0xFF;
        } else
        {
            twinParam = param & 0xFF;
            param = ((param >> 8) & 0xFF);
        }
        // A nonzero byte means the slot is already occupied, so the save reports false and writes
        // nothing.
        if (param != 0)
        {
            return false;
        }
        int newParam = 0;
        // Example: access point 2, direction B (2) and type DINGO (2) give 2 + 8 + 32 = 42.
        newParam = _ap + (_direction.getID() << 2) + (_type.getCode() << 4);
        if (getSelectedPortValue() % 2 == 0)
        {
            deviceConf.setParam(iParamNumber + bucket, newParam | (twinParam << 8));
        } else
        {
            deviceConf.setParam(iParamNumber + bucket, twinParam | (newParam << 8));
        }
        return true;
    }

    public void saveToTempData()
    {
        // Keeps the global index, not the port, which updateValueByTempData feeds back into
        // setGlobalSelectedIndex.
        deviceConf.addTempData(this, selector.getGlobalSelectedIndex());
    }

    /**
     * Помечаем ошибочный выбор: порт, которого нет, или порт, уже выбранный в другой панели.
     */
    public void markFromVector(Vector<PortReaderParamPanel> paramPanels)
    {
        // No selection or a unique in-range port gets a cleared outline; a port at or above
        // _correctPorts, or one equal to another panel's port, gets the error value.
        if (selector.getGlobalSelectedIndex() == 0)
        {//считыватель не выбран
            selector.putClientProperty("JComponent.outline", correctBorder);
            return;
        }
        if (getSelectedPortValue() >= _correctPorts)
        {//выбран порт, которого нет среди допустимых
            selector.putClientProperty("JComponent.outline", incorrectBorder);
            return;
        }
        for (PortReaderParamPanel p : paramPanels)
        {
            if (p == this)
            {
                continue;
            }
            // Panels with no selection report -1, so they never collide with a chosen port.
            if (p.getSelectedPortValue() != getSelectedPortValue())
            {
                continue;
            }
            selector.putClientProperty("JComponent.outline", incorrectBorder);
            return;
        }
        selector.putClientProperty("JComponent.outline", correctBorder);
    }

    /**
     * Zero-based port number, or -1 when no reader is selected.
     */
    public int getSelectedPortValue()
    {
        return selector.getGlobalSelectedIndex() - 1;
    }

    @Override
    public void onValueChange()
    {
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest
    {
        // Unselected readers produce no report row; otherwise the row repeats the constructor's
        // label with the chosen port text.
        if (selector.getGlobalSelectedIndex() == 0)
        {
            return;
        }
        String label = Common.getStr(String.format("DeviceConfEditor.Param.%d.%d." + _direction, _startParam, _ap), " ");
        if (_type == Type.EXT)
        {
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Extend");
        }
        if (_type == Type.DINGO)
        {
            label = label.trim() + " - " + Common.getStr("DeviceConfEditor.Dingo");
        }
        writer.beginRow("ROW-PARAMVALUE");
        writer.setValue("PARAM", label);
        writer.setValue("VALUE", selector.getSelectedItem().toString());
        writer.endRow();
    }

    public int getAp()
    {
        return _ap;
    }
}
