package com.zennenia.tc.hwtab.confedit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.StandInControllers;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.DeviceParam;
import com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper.DeviceConfToControllerConfigMapper;
import com.zennenia.tc.hwtab.jsonconf.mapper.dtomapper.ControllerConfigToDeviceConfMapper;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;
import com.zennenia.tc.unit1.fw.UnitMemory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings… of a controller, the steps of ConfEdit without its dialogs: the controller shows
 * online, the variables it reports give the universal editor's style, its memory head reads, and
 * a setting changed and written as ConfWriteDialog writes it is there when the configuration is
 * read again as ConfEdit reads it. The stand-in server stands in for the controller, with the
 * model the CONTROLLERS table holds for its serial number: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class ControllerSettingsTest {

    /**
     * The same DEV and SERIAL pair is registered in the test and removed after all tests, so the
     * two must stay in step.
     */
    private static final int DEV = 64300;
    private static final String SERIAL = "0A0B0C0D";

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    @AfterAll
    static void removeTheController() throws Exception {
        StandInControllers.remove(DEV, SERIAL);
    }

    @Test
    void aChangedSettingIsWrittenAndReadBack() throws Exception {
        // Must come before updateFromDevice, which reads the variables from the controller
        // registered here under DEV.
        StandInControllers.addOnline(DEV, "Settings test", SERIAL, DevVar.E4_REV_1_0);

        DevVarGroup vars = new DevVarGroup();
        // Only 4 and 10 are used below: 4 for the master check and 10 for the configuration style.
        for (int var : new int[] {4, 9, 10, 26})
            vars.add(var);
        assertTrue(vars.updateFromDevice(DEV));
        assertTrue(Database.getDeviceLinkDataHolder().isMaster(DEV, vars.getVarValue(4)));
        DevVar.ConfigurationStyle style = DevVar.getConfigurationStyle(vars.getVarValue(10));
        assertEquals(DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, style.getType());
        assertEquals(UnitMemory.EXTMEM_OK, new UnitMemory(0, 668).readFromDevice(DEV, true, null, 0, 0));

        // Built from the style the controller reported, so the write and the read-back use the
        // same layout.
        DeviceConf conf = new DeviceConf(style);
        conf.setBitsInParam(DeviceParam.ACCESS_POINT_TYPE.getParam(), 4, 4, 2);      // access point 2: turnstile
        ControllerConfigAsyncClient client = new ControllerConfigAsyncClient();
        ObjectMapper mapper = new ObjectMapper();
        // Serialised with a plain ObjectMapper, as ConfWriteDialog does; the read-back means
        // nothing unless this write succeeded.
        assertTrue(client.write(DEV, mapper.writeValueAsString(DeviceConfToControllerConfigMapper.map(conf))).isSuccess());

        ControllerConfigAsyncClient.Reply reply = client.read(DEV);
        // The payload is the failure message, so a failed read shows what came back.
        assertTrue(reply.isSuccess(), String.valueOf(reply.getJsonPayload()));
        // A fresh DeviceConf, so the asserted value can only come from the reply and not from
        // conf.
        DeviceConf read = new DeviceConf(style);
        ControllerConfigToDeviceConfMapper.map(read, mapper.readValue(reply.getJsonPayload(), ControllerConfig.class));
        assertEquals(2, read.getBitsFromParam(DeviceParam.ACCESS_POINT_TYPE.getParam(), 4, 4));
    }
}
