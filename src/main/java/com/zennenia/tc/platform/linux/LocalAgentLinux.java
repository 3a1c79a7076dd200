/*
 * Controls the local agent as a systemd unit by running systemctl as child processes, and reports
 * its health in two layers. The unit state comes from two systemctl show queries. Only when
 * systemd reports the unit as active and running does the class ask the agent itself over
 * LocalAgentRest, either for its own status or for the per-service map. Starting enables the unit
 * after starting it, and stopping disables it before stopping, so whether the unit starts at boot
 * follows the last start or stop.
 */
package com.zennenia.tc.platform.linux;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.platform.SphinxdService;
import com.zennenia.tc.tools.https.LocalAgentRest;
import com.zennenia.tc.web.WebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalAgentLinux implements SphinxdService {
    private static final String SERVICE_NAME = "local-agent.service";

    @Override
    public void start() throws Exception {
        runSystemctlCommand("start");
        runSystemctlCommand("enable");
    }

    @Override
    public void stop() throws Exception {
        runSystemctlCommand("disable");
        runSystemctlCommand("stop");
    }

    @Override
    public ServiceState getState() {
        ServiceState localAgentServiceState = getSystemdServiceState();
        if (localAgentServiceState.getState() == ServiceState.State.SERVICE_RUNNING) {
            // The REST answer replaces the systemd result only when systemd says the unit is
            // running; any other systemd result is returned unchanged, without contacting the
            // agent.
            localAgentServiceState.setState(LocalAgentRest.checkStatus());
        }
        return localAgentServiceState;
    }

    @Override
    public Map<WebService, ServiceState> getServiceStates() {
        ServiceState localAgentServiceState = getSystemdServiceState();
        if (localAgentServiceState.getState() == ServiceState.State.SERVICE_RUNNING) {
            return LocalAgentRest.checkServicesStatus();
        } else {
            Common.log("getServiceStates() local agent is not running");
            // The not-running result is an empty, mutable map rather than null, so callers can
            // iterate it directly.
            return new HashMap<>();
        }
    }

    private void runSystemctlCommand(String command) throws IOException, InterruptedException {
        List<String> args = Arrays.asList("systemctl", command, SERVICE_NAME);
        ProcessBuilder pb = new ProcessBuilder(args);
        Process process = pb.start();
        // The exit status of systemctl is not read; only a failure to launch the process or an
        // interrupt reaches the caller as an exception.
        process.waitFor();
    }

    private ServiceState getSystemdServiceState() {
        int code = -1;
        try {
            // Codes are 1 when ActiveState is anything but active, 0 when it is active with
            // SubState running, and 1 when it is active with another SubState. The -1 is kept only
            // if a query threw.
            if (!getSystemdServiceStatus("ActiveState").equals("active")) {
                code = 1;
            } else {
                code = (getSystemdServiceStatus("SubState").equals("running")) ? 0 : 1;
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        return new ServiceState(code);
    }

    private String getSystemdServiceStatus(String state) throws IOException {
        List<String> args = Arrays.asList("systemctl", "show", "-p", state, SERVICE_NAME);
        ProcessBuilder pb = new ProcessBuilder(args);
        Process process = pb.start();

        StringBuilder sb = new StringBuilder();
        try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = streamReader.readLine()) != null) {
                sb.append(line);
            }
        }

        // Output lines are joined with no separator and the text is split at '='. For example,
        // ActiveState=active gives [ActiveState, active] and returns active. Empty output yields
        // one empty part and returns an empty string, which the caller treats as not active.
        String[] parts = sb.toString().trim().split("=");
        return parts.length > 1 ? parts[1] : "";
    }
}
