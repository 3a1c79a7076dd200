/*
 * Reply record whose device list the view model uses only when responseCode is 0.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.response;

import java.util.List;

public record PalmJetResponse(
        int responseCode,
        List<PalmJetDeviceDTO> devices
) {
}
