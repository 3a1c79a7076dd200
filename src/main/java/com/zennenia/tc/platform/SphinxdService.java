/*
 * Contract for a service that can be started and stopped, and that reports its own state and the
 * state of each web service.
 */
package com.zennenia.tc.platform;

import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.web.WebService;

import java.util.Map;

public interface SphinxdService {
    void start() throws Exception;
    void stop() throws Exception;
    ServiceState getState();
    Map<WebService, ServiceState> getServiceStates();
}
