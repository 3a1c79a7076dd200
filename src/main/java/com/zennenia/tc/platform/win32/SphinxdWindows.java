/*
 * Runs the sphinxd Windows service through ScmConnection. start opens the firewall for the daemon
 * and for incoming MCU UDP, registers the service with the database service as a dependency when
 * one is named, and then starts it with the argument "adminui". stop and getState work only from
 * the service manager, and getServiceStates is not supported.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.platform.SphinxdService;
import com.zennenia.tc.web.WebService;

import java.util.Map;

public class SphinxdWindows implements SphinxdService {

    @Override
    public void start() throws Exception {
        // Firewall rules are added before the service is created or started.
        WindowsFirewall.allowSphinxd();
        WindowsFirewall.allowIncomingMcuUdp();

        String[] sphinxdDeps = null;

        String dbServiceName = ServiceCommon.get().getDbServiceName();
        // A null database service name gives an empty dependency list; otherwise the list holds
        // just that name.
        if (dbServiceName == null) {
            sphinxdDeps = new String[0];
        } else {
            sphinxdDeps = new String[1];
            sphinxdDeps[0] = dbServiceName;
        }
        // create service
        // ignore exceptions
        try {
            // A failure to create the service is swallowed, so the start below is still attempted,
            // for example on a service that is already registered.
            ScmConnection.get().createService(ServiceCommon.getSphinxdServiceName(),
                    ServiceCommon.getSphinxdBinName(),
                    sphinxdDeps);
        } catch (Exception e) {
            // do nothing
        }
        // start sphinxd
        ScmConnection.get().startService(ServiceCommon.getSphinxdServiceName(), "adminui");
    }

    @Override
    public void stop() throws Exception {
        ScmConnection.get().stopService(ServiceCommon.getSphinxdServiceName());
    }

    @Override
    public ServiceState getState() {
        // The state is the service manager's alone, with no extra status check.
        return new ServiceState(ServiceCommon.getSphinxdServiceName());
    }

    @Override
    public Map<WebService, ServiceState> getServiceStates() {
        // Every call throws, so callers must not ask this implementation for per-service states.
        throw new UnsupportedOperationException();
    }
	
}
