/*
 * Queries the local agent's REST API on localhost port 9521 with basic authentication and
 * translates its health strings into ServiceState values. checkStatus reads one overall status,
 * while checkServicesStatus parses a JSON array of per-service entries into the private records.
 * It does this with a shared Jackson mapper and keys the result by matching WebService constants.
 * Both methods map OK to running, STARTING to start pending and anything else to error. Neither
 * throws: failures are logged and become an error state or an empty map.
 */
package com.zennenia.tc.tools.https;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import com.zennenia.tc.web.WebService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ConnectException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 *
 * Local agent REST API connector.
 *
 */

public class LocalAgentRest {

    /**
     * A single mapper serves all calls. Reading with an ObjectMapper is thread-safe once it is
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The compact constructors reject null fields, so a reply entry that lacks id, status or
     * health fails the whole parse instead of producing a partial entry.
     */
    private record ServiceStatusDTO(String health) {
        private ServiceStatusDTO {
            Objects.requireNonNull(health);
        }
    }
    private record ServiceStateDTO(String id, ServiceStatusDTO status) {
        private ServiceStateDTO {
            Objects.requireNonNull(id);
            Objects.requireNonNull(status);
        }
    }
    public static ServiceState.State checkStatus() {
        try {
            HttpURLConnectionEx httpsConnection = new HttpURLConnectionEx(new URL("http://localhost:9521/api/system/status"));
            httpsConnection.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
            httpsConnection.setRequestMethod("GET");
            httpsConnection.setConnectTimeout(20000);
            httpsConnection.setCredentials("admin", "<password>");

            if (httpsConnection.getResponseCode() == 200) {
                String reply = httpsConnection.getFullReply("UTF-8");
                // The body is matched as raw text with its quotes included, so only an exact JSON
                // string literal such as "OK" matches. Any surrounding whitespace turns the result
                // into SERVICE_ERROR.
                return switch (reply) {
                    case "\"OK\"" -> ServiceState.State.SERVICE_RUNNING;
                    case "\"STARTING\"" -> ServiceState.State.SERVICE_START_PENDING;
                    default -> ServiceState.State.SERVICE_ERROR;
                };
            }

            return ServiceState.State.SERVICE_ERROR;
        } catch (ConnectException connectException) {
            Common.logException(connectException);
            return ServiceState.State.SERVICE_START_PENDING;
        } catch (Exception ex) {
            Common.logException(ex);
            return ServiceState.State.SERVICE_ERROR;
        }
    }
    public static Map<WebService, ServiceState> checkServicesStatus() {
        try {
            HttpURLConnectionEx httpsConnection = new HttpURLConnectionEx(new URL("http://localhost:9521/api/services/status"));
            httpsConnection.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
            httpsConnection.setRequestMethod("GET");
            httpsConnection.setConnectTimeout(20000);
            httpsConnection.setCredentials("admin", "<password>");

            if (httpsConnection.getResponseCode() == 200) {
                String responseString = httpsConnection.getFullReply("UTF-8");

                // An element that lacks a required field makes the record constructor throw. With
                // default mapper settings an unrecognised property also fails, and either case
                // returns an empty map through the catch.
                ServiceStateDTO[] responseDto = objectMapper.readValue(responseString, ServiceStateDTO[].class);
                Map<WebService, ServiceState> result = new HashMap<>();
                for (ServiceStateDTO dto : responseDto) {
                    // A linear search over every WebService by name. Entries whose id matches none
                    // are skipped, and a repeated id overwrites the earlier entry in the map.
                    Optional<WebService> service = Arrays.stream(WebService.values())
                            .filter(s -> dto.id.equals(s.getName()))
                            .findFirst();

                    if (service.isPresent()) {
                        ServiceState.State state = switch (dto.status.health) {
                            case "OK" -> ServiceState.State.SERVICE_RUNNING;
                            case "STARTING" -> ServiceState.State.SERVICE_START_PENDING;
                            default -> ServiceState.State.SERVICE_ERROR;
                        };

                        ServiceState serviceState = new ServiceState();
                        serviceState.setState(state);
                        result.put(service.get(), serviceState);
                    }
                }

                return result;
            } else {
                // A non-200 reply is logged and yields an empty map, the same result as a failed
                // request.
                Common.log("checkServicesStatus() response code: " + httpsConnection.getResponseCode());
            }

            return new HashMap<>();
        } catch (Exception connectException) {
            Common.logException(connectException);
            return new HashMap<>();
        }
    }
}
