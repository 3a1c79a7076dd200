/*
 * Minimal HTTP client for the ISS REST API. executeHttpRequest builds a plain http URL from host,
 * port and path, adds Basic authorization when a login is set, requires status 200 with reason
 * phrase OK and returns the body read as UTF-8. executeRestRequest parses that body as a JSON
 * envelope whose "status" must be "success"; the two public helpers then extract its "data" member
 * as an object or an array. Every failure leaves as an IssException with a localized message: JSON
 * problems as ISS.BadResponse and I/O problems as ISS.BadIo.
 */
package com.zennenia.tc.Integration.ISS;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ISS.exceptions.IssException;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class IssWebClient
{
    private String host;
    private String port;
    private String login;
    private String password;

    /**
     * Only stores the parameters; no connection is opened until a request method runs.
     */
    public IssWebClient(String host, String port, String login, String password)
    {
        DebugTrace.trace("called. host=[" + host + "]. port=[" + port
                + "]. login=[" + login + "]. password=[***]");

        this.host =  host;
        this.port =  port;
        this.login = login;
        this.password = password;
    }

    /**
     * Expects a body such as {"status":"success","data":{...}}; a missing or non-object "data"
     * becomes the bad-response error.
     */
    public JSONObject executeRestRequestAndGetDataAsObject(String path, String method) throws IssException
    {
        try {
            return executeRestRequest(path, method).getJSONObject("data");
        } catch (JSONException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new IssException(Common.getStr("ISS.BadResponse"));
        }
    }

    /**
     * Same as the object variant, but "data" must be a JSON array.
     */
    public JSONArray executeRestRequestAndGetDataAsArray(String path, String method) throws IssException
    {
        try {
            return executeRestRequest(path, method).getJSONArray("data");
        } catch (JSONException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new IssException(Common.getStr("ISS.BadResponse"));
        }
    }

    public String executeHttpRequest(String path, String method) throws IssException
    {
        DebugTrace.trace("called. path=[" + path + "]. method=[" + method + "]");

        String url = "http://" + host + ":" + port + "/" + path;
        DebugTrace.trace("URL=[" + url + "]");

        try {
            HttpURLConnectionEx connection = new HttpURLConnectionEx(new URL(url));

            connection.setRequestMethod(method);

            // Only an empty login skips authorization; a null login is not equal to "" and still
            // sets Basic credentials.
            if (false == "".equals(login)) {
                connection.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
                connection.setCredentials(login, password);
            }

            DebugTrace.trace("going to execute HTTP request");

            // Reading the response code is what sends the request.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            DebugTrace.trace("status = [" + responseCode + " " + responseMessage + "]");

            // Both checks must pass, with the reason phrase compared case-insensitively: "200 Ok"
            // is accepted, while "204 No Content" or "200 Success" is rejected.
            if (HttpURLConnection.HTTP_OK != responseCode || false == "OK".equals(responseMessage.toUpperCase())) {
                DebugTrace.trace("going to throw exception due to bad status");
                throw new IssException(Common.getStr("ISS.BadHttpStatus", responseCode + " " + responseMessage));
            }

            String line = null;
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try
            {
                // Lines are joined without separators, which leaves a JSON body parseable.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                while ( (line = reader.readLine()) != null )
                    sb.append(line);
            }
            finally
            {
                // A close failure is only logged, so it neither discards the body already read nor
                // replaces an exception from reading.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        DebugTrace.trace(ex);
                        Common.logException(ex);
                    }
                }
            }

            return sb.toString();
        } catch (IOException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new IssException(Common.getStr("ISS.BadIo"));
        }
    }

    private JSONObject executeRestRequest(String path, String method) throws IssException
    {
        DebugTrace.trace("called. path=[" + path + "]. method=[" + method + "]");

        try {
            DebugTrace.trace("going to execute HTTP request");
            String stringResponse = executeHttpRequest(path, method);

            JSONObject response = new JSONObject(stringResponse);
            DebugTrace.trace("response=[" + response.toString() + "]");

            // The envelope's status string decides the outcome: "fail" and any value other than
            // "success" both throw.
            String status = response.getString("status");
            if (status == null) {
                DebugTrace.trace("going to throw exception due to bad response: 'status' is NULL");
                throw new IssException(Common.getStr("ISS.BadResponse"));
            }
            DebugTrace.trace("status=[" + status + "]");

            if ("fail".equals(status)) {
                String message = response.getString("message");
                DebugTrace.trace("going to throw exception due to request failed. message=[" + (message == null? "": message) + "]");
                // The server's message is passed into the localized ISS.RequestFailed text.
                throw new IssException(Common.getStr("ISS.RequestFailed", message));
            }
            else if ("success".equals(status)) {
                // do nothing
            } else {
                DebugTrace.trace("going to throw exception due to unknown status");
                throw new IssException(Common.getStr("ISS.UnknownRequestStatus", status));
            }

            return response;
        } catch (JSONException ex) {
            DebugTrace.trace(ex);
            Common.logException(ex);
            throw new IssException(Common.getStr("ISS.BadResponse"));
        }
    }
}
