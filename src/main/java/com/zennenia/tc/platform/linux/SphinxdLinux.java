/*
 * Starts, stops and reports the sphinxd daemon through whichever init system is present, fixed per
 * object when it is built. If the SysV script exists, that script is run with start, stop or
 * status; otherwise systemctl acts on the systemd unit. Each operation runs a blocking child
 * process. Under SysV the state is the script's exit code passed straight to ServiceState; under
 * systemd it is a 0, 1 or -1 code built from two systemctl show queries.
 */
package com.zennenia.tc.platform.linux;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.platform.SphinxdService;
import com.zennenia.tc.web.WebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SphinxdLinux implements SphinxdService {
    private static final String SYS_V_SCRIPT = "/etc/init.d/sphinxd";
    private static final String SERVICE_NAME = "sphinxd.service";
    /**
     * Checked once, when the object is built; installing or removing the script afterwards is not
     * noticed by this instance.
     */
    private final DaemonStrategy daemonStrategy = Files.exists(Paths.get(SYS_V_SCRIPT)) ? DaemonStrategy.SYS_V : DaemonStrategy.SYSTEMD;

    private enum DaemonStrategy { SYS_V, SYSTEMD }

    @Override
    public void start() throws Exception {
        if (daemonStrategy == DaemonStrategy.SYS_V) {
            executeSphinxdInit("start");
        } else {
            runSystemctlCommand("start");
        }
    }

    @Override
    public void stop() throws Exception {
        if (daemonStrategy == DaemonStrategy.SYS_V) {
            executeSphinxdInit("stop");
        } else {
            runSystemctlCommand("stop");
        }
    }

    @Override
    public ServiceState getState() {
        return daemonStrategy == DaemonStrategy.SYS_V ? getSysVServiceState() : getSystemdServiceState();
    }

    @Override
    public Map<WebService, ServiceState> getServiceStates() {
        // Callers must not ask sphinxd for per-service states, because this always throws.
        throw new UnsupportedOperationException();
    }

    private int executeSphinxdInit(String param) throws IOException, InterruptedException {
        List<String> args = Arrays.asList(SYS_V_SCRIPT, param);
        ProcessBuilder pb = new ProcessBuilder(args);
        Process proc = pb.start();
        proc.waitFor();

        // Only a status call yields a meaningful result, the script's exit code; start and stop
        // return -1, which their callers discard.
        return param.equals("status") ? proc.exitValue() : -1;
    }

    private ServiceState getSysVServiceState() {
        // Stays at the UNKNOWN_ERROR code when the script cannot be launched or the wait is
        // interrupted.
        int exitCode = SystemExitCode.UNKNOWN_ERROR.getExitCode();

        try {
            exitCode = executeSphinxdInit("status");
        } catch (Exception e) {
            Common.logException(e);
        }

        return new ServiceState(exitCode);
    }

    private void runSystemctlCommand(String command) throws IOException, InterruptedException {
        List<String> args = Arrays.asList("systemctl", command, SERVICE_NAME);
        ProcessBuilder pb = new ProcessBuilder(args);
        Process process = pb.start();
        process.waitFor();
    }

    private ServiceState getSystemdServiceState() {
        // Uses the same mapping as the local agent: 0 for active and running, 1 for anything else
        // systemd reports, and -1 if systemctl could not be queried.
        int code = -1;
        try {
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

        // Expects one line of the form Property=value; for example, SubState=running gives
        // running. Output without '=' gives an empty string.
        String[] parts = sb.toString().trim().split("=");
        return parts.length > 1 ? parts[1] : "";
    }
}
