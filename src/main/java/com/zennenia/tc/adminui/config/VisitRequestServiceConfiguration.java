/*
 * Names the keys of "visit-request-service.cfg", such as the enable flag, port, terminal and guest
 * credentials, guest approval notification and a personal-data text. It adds no typed accessors,
 * so callers read and write these keys through the base class. Loading is passed straight to the
 * base class, and clone only narrows the return type.
 */
package com.zennenia.tc.adminui.config;

import java.io.IOException;

public class VisitRequestServiceConfiguration extends AbstractServerConfiguration {

    public static final String VISIT_REQUEST_SERVICE_ENABLED = "visit-request-service.enabled";
    public static final String VISIT_REQUEST_SERVICE_PORT = "visit-request-service.port";
    public static final String TERMINAL_LOGIN = "terminal.login";
    public static final String TERMINAL_PASSWORD = "terminal.password";
    public static final String ANONYMOUS_AUTH_ENABLED = "anonymous.auth.enabled";
    public static final String GUEST_LOGIN = "guest.login";
    public static final String GUEST_PASSWORD = "guest.password";
    public static final String VISIT_REQUEST_APPROVAL_NOTIFY_GUEST = "visit-request.approval.notify-guest";
    public static final String PERSONAL_DATA_PROCESSING_EXPLANATION = "personal.data.processing.explanation";

    @Override
    public String getConfigFileName() {
        return "visit-request-service.cfg";
    }

    @Override
    public void loadConfiguration() throws IOException {
        super.loadConfiguration();
    }

    @Override
    public VisitRequestServiceConfiguration clone() {
        return (VisitRequestServiceConfiguration) super.clone();
    }

}
