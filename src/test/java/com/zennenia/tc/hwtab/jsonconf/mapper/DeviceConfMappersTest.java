package com.zennenia.tc.hwtab.jsonconf.mapper;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.confedit.paramtypes.PortReaderParamPanel;
import com.zennenia.tc.hwtab.confedit.portmap.LogicLine;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessPointType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControlType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.DigitalInput;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ReadersDirection;
import com.zennenia.tc.hwtab.jsonconf.dto.records.InputLine;
import com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper.DeviceConfToControllerConfigMapper;
import com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper.ControllerConfigToDeviceConfMapper;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.unit1.fw.DevVar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mappers between the raw device configuration (DeviceConf parameters and port map) and the
 * JSON ControllerConfig. Needs MariaDB with the program's schema and the stand-in server
 * (scripts/ci-services.sh): DeviceConf loads the saved configurations from the database when its
 * class is loaded, so the test logs in first as the client does.
 */
class DeviceConfMappersTest {

    /**
     * The logic line of the normal-mode request input. setPortMapEntry takes it first, but
     * getPortMapEntry takes it second, after the 0.
     */
    private static final int LINE_REQUEST_NORMAL_MODE = 36;

    /**
     * Must run before the first DeviceConf is created, because its class loading reads the
     * database.
     */
    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    /**
     * Each call gives a new universal-controller conf, so no test sees another's bits or port map.
     */
    private static DeviceConf newConf() {
        return new DeviceConf(new DevVar.ConfigurationStyle(
                DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, 4, 4));
    }

    /**
     * Version and branch ids are left out; only the four configuration parts must match.
     */
    private static void assertSameConfig(ControllerConfig expected, ControllerConfig actual) {
        assertEquals(expected.readers(), actual.readers());
        assertEquals(expected.common(), actual.common());
        assertEquals(expected.accessPointsCommon(), actual.accessPointsCommon());
        assertEquals(expected.accessPoints(), actual.accessPoints());
    }

    @Test
    void deviceValuesAreReadAsEnumsAndWrittenBackToTheSameBits() {
        DeviceConf conf = newConf();
        conf.setBitsInParam(DeviceParam.ACCESS_POINT_TYPE.getParam(), 4, 4, 2);           // ap 2: turnstile
        conf.setBitInParam(DeviceParam.CONTROL_TYPE.getParam(), DeviceParam.CONTROL_TYPE.getBit(), true); // ap 1: pulse
        conf.setPortMapEntry(LINE_REQUEST_NORMAL_MODE, 0, new Port(2, true));               // DET3, inverted

        ControllerConfig config = DeviceConfToControllerConfigMapper.map(conf);

        assertEquals(AccessPointType.TURNSTILE, config.accessPoints().ap2().accessPointMode());
        assertEquals(ControlType.PULSE, config.accessPoints().ap1().doorConfiguration().doorControlType());
        // An inverted port is read as normally opened: Port(2, true) becomes
        // InputLine(NORMALLY_OPENED, PORT_DET3).
        assertEquals(new InputLine(InputState.NORMALLY_OPENED, DigitalInput.PORT_DET3),
                config.accessPoints().ap1().normalModeRequestInput());

        // A fresh conf, so every value asserted below can only come from config.
        DeviceConf written = newConf();
        ControllerConfigToDeviceConfMapper.map(written, config);

        assertEquals(2, written.getBitsFromParam(DeviceParam.ACCESS_POINT_TYPE.getParam(), 4, 4));
        assertTrue(written.getBitFromParam(DeviceParam.CONTROL_TYPE.getParam(), DeviceParam.CONTROL_TYPE.getBit()));
        assertEquals(new Port(2, true), written.getPortMapEntry(0, LINE_REQUEST_NORMAL_MODE).getTargetPort());
        // Mapping the written conf again must give the same config, so nothing is lost in either
        // direction.
        assertSameConfig(config, DeviceConfToControllerConfigMapper.map(written));
    }

    @Test
    void anUnsetInputRemovesItsPortMapEntry() {
        DeviceConf conf = newConf();
        conf.setPortMapEntry(LINE_REQUEST_NORMAL_MODE, 0, new Port(2, false));
        // Mapped from an empty conf, so its request input is unset. Mapping it onto conf must
        // delete the existing entry, not leave it.
        ControllerConfig withoutInput = DeviceConfToControllerConfigMapper.map(newConf());

        ControllerConfigToDeviceConfMapper.map(conf, withoutInput);

        assertNull(conf.getPortMapEntry(0, LINE_REQUEST_NORMAL_MODE));
    }

    @Test
    void theBatterySensorIsWrittenFromItsOwnSetting() {
        DeviceConf conf = newConf();
        DeviceParam.BATTERY_STATUS_SENSOR.setBit(conf, true);
        conf.setPortMapEntry(LogicLine.LI_BAT, 0, new Port(38, false));
        ControllerConfig config = DeviceConfToControllerConfigMapper.map(conf);

        // written starts without the sensor bit, so the bit can only come from the config's own
        // setting.
        DeviceConf written = newConf();
        ControllerConfigToDeviceConfMapper.map(written, config);

        assertTrue(DeviceParam.BATTERY_STATUS_SENSOR.getBit(written));
    }

    @Test
    void branchIdsAreTheIndexesOfAvailableBranches() {
        // The array index is the branch id: {true, false, true} gives ids 0 and 2, and false
        // entries are skipped.
        ControllerConfig config = DeviceConfToControllerConfigMapper.map(newConf(), new boolean[]{true, false, true});

        assertArrayEquals(new int[]{0, 2}, config.branchIds());
    }

    @Test
    void aReaderOnPortSixOfAnE4WithoutOsdpIsWrittenAsReaderSix() {
        // Unlike newConf, this uses 4, 8 and the E4_REV_1_0 revision, the case the test name
        // describes.
        DeviceConf conf = new DeviceConf(new DevVar.ConfigurationStyle(
                DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, 4, 8, DevVar.E4_REV_1_0));
        DeviceParam.DO_NOT_CLOSE_GATE_AFTER_PASS.setBit(conf, true);
        PortReaderParamPanel reader = new PortReaderParamPanel(conf, 8, 0,
                PortReaderParamPanel.ReaderDirection.B, PortReaderParamPanel.Type.NORMAL);
        // Data location 6 is the reader port.
        conf.addTempData(reader, 6);                                                         // "Reader port 6"
        reader.updateValueByData();

        // saveToData must still succeed after the location is cleared, and the reader must still
        // come out as reader 6.
        reader.clearDataLocation();
        assertTrue(reader.saveToData());

        ControllerConfig config = DeviceConfToControllerConfigMapper.map(conf);
        assertEquals(0, config.readers().reader6().referenceAp());
        // Direction B of the panel is read back as ENTRY.
        assertEquals(ReadersDirection.ENTRY, config.readers().reader6().direction());
        // The gate bit set before the reader was saved must survive the save.
        assertTrue(DeviceParam.DO_NOT_CLOSE_GATE_AFTER_PASS.getBit(conf));
    }
}
