package com.zennenia.tc.hwtab.jsonconf;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.AccessPointType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.InputState;
import com.zennenia.tc.hwtab.jsonconf.templates.E4TemplatesStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The controller configuration as JSON, the form in which it goes to and comes from the server
 * (ConfWriteDialog / ConfEdit use a plain ObjectMapper): records with enums written as lowercase
 * names. No database or server needed.
 */
class ControllerConfigJsonTest {

    /**
     * This is a plain ObjectMapper with no modules, as the dialogs use, so the test fails if a
     * record needs extra setup to map.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void templateSurvivesJsonRoundTrip() throws Exception {
        ControllerConfig template = E4TemplatesStorage.get2DoorsP();

        String json = mapper.writeValueAsString(template);
        ControllerConfig read = mapper.readValue(json, ControllerConfig.class);

        // These check the wire form: lowercase enum names, with underscores kept, as in
        // normally_closed.
        assertTrue(json.contains("\"accessPointMode\":\"door\""), json);
        assertTrue(json.contains("\"normalState\":\"normally_closed\""), json);
        assertEquals(template.version(), read.version());
        assertEquals(template.readers(), read.readers());
        assertEquals(template.common(), read.common());
        assertEquals(template.accessPointsCommon(), read.accessPointsCommon());
        assertEquals(template.accessPoints(), read.accessPoints());
    }

    @Test
    void enumNamesAreReadInAnyCaseAndUnknownNamesAreRejected() {
        // fromJson ignores case, so "Turnstile" is read the same as "turnstile".
        assertEquals(AccessPointType.TURNSTILE, AccessPointType.fromJson("Turnstile"));
        assertEquals(InputState.NORMALLY_OPENED, InputState.fromJson("normally_opened"));

        // revolving_door is not an access point mode, so deserialisation must throw rather than
        // yield a record.
        String badMode = "{\"referenceAp\":1,\"accessPointMode\":\"revolving_door\"}";
        assertThrows(JsonMappingException.class, () -> mapper.readValue(badMode,
                com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointConfig.class));
    }
}
