/*
 * Controls the local agent Windows service through ScmConnection, using the service name from
 * ServiceCommon. start enables auto-start and then starts the service, and stop stops it. State
 * comes from the service manager first; only while the service is running are the agent's own REST
 * status checks consulted, for its overall state and for its per-service states.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.platform.SphinxdService;
import com.zennenia.tc.tools.https.LocalAgentRest;
import com.zennenia.tc.web.WebService;

import java.util.HashMap;
import java.util.Map;

public class LocalAgentWindows implements SphinxdService {

    @Override
    public void start() throws Exception {
        // turn on auto start 
        // ignore exceptions
        try {
            // Failing to enable auto-start does not stop the attempt to start the service.
            ScmConnection.get().turnOnAutoStart(ServiceCommon.getSphinxdServiceName());
        } catch (Exception e) {
            // do nothing
        }

        // The service is started with null arguments.
        String[] args = null;

        ScmConnection.get().startService(ServiceCommon.getSphinxdServiceName(), args);
    }

    @Override
    public void stop() throws Exception {
        ScmConnection.get().stopService(ServiceCommon.getSphinxdServiceName());
    }

    @Override
    public ServiceState getState() {
        ServiceState localAgentServiceState = new ServiceState(ServiceCommon.getSphinxdServiceName());
        // When the service manager reports the service as running, the state is replaced by what
        // the agent's REST check reports; any other state is returned as the service manager gave
        // it.
        if (localAgentServiceState.getState() == ServiceState.State.SERVICE_RUNNING) {
            localAgentServiceState.setState(LocalAgentRest.checkStatus());
        }
        return localAgentServiceState;
    }

    @Override
    public Map<WebService, ServiceState> getServiceStates() {
        ServiceState localAgentServiceState = new ServiceState(ServiceCommon.getSphinxdServiceName());
        // Per-service states are queried only from a running agent; otherwise an empty map is
        // returned and the case is logged.
        if (localAgentServiceState.getState() == ServiceState.State.SERVICE_RUNNING) {
            return LocalAgentRest.checkServicesStatus();
        } else {
            Common.log("getServiceStates() local agent is not running");
            return new HashMap<WebService, ServiceState>();
        }
    }

}
