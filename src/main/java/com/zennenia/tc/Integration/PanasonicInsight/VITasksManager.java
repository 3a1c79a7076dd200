/*
 * Fetches the task list from the actions endpoint of a PANASONIC_INSIGHT server and delivers it to
 * a listener on a background thread. Managers are cached per server, and get reuses one whose
 * server equalsParameters the argument. Each update is a single GET with no token, serialized per
 * manager by a semaphore. Parsing keeps only enabled tasks whose condition types meet the rule set
 * by ConditionLogic.
 */
package com.zennenia.tc.Integration.PanasonicInsight;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class VITasksManager {
    /**
     * Cache searched by get; entries are removed only through removeVITaskManager.
     */
    private static HashSet<VITasksManager> viTMs = new HashSet<>();
    private CCTVServer server = null;
    /**
     * One permit, so concurrent updates on the same manager make their GETs one at a time.
     */
    private java.util.concurrent.Semaphore semaphore = new Semaphore(1);

    /**
     * A task reported by one server; equality uses server ID and task ID only, ignoring the name.
     */
    public static class VITask {
        private int vIServerID;
        private String vITaskID;
        private String vITaskName;

        public VITask(int iVIServerID, String sVITaskID, String sVITaskName) {
            vIServerID = iVIServerID;
            vITaskID = sVITaskID;
            vITaskName = sVITaskName;
        }

        public String toString() {
            return vITaskName;
        }

        public boolean equals(Object obj) {
            VITask xTaskArg = (VITask) obj;
            if ((this == null) != (xTaskArg == null)) {
                return false;
            }
            if ((this == null) && (xTaskArg == null)) {
                return true;
            }
            return vIServerID == xTaskArg.vIServerID && vITaskID.equals(xTaskArg.vITaskID);
        }

        public int getVIServerID() {
            return vIServerID;
        }

        public String getVITaskID() {
            return vITaskID;
        }

        public String getVITaskName() {
            return vITaskName;
        }
    }

    public interface VITasksListener {
        public void onVITasksReceived(List<VITask> xTasksList);
    }

    private VITasksManager(CCTVServer server) {
        this.server = server;
    }

    /**
     * Takes the server directly rather than looking it up, and calls getServerType on it first, so
     * the argument must be non-null. A match by equalsParameters returns the cached manager, which
     * keeps its original server object.
     */
    public static VITasksManager get(CCTVServer server) {
        if (server.getServerType() != CCTVServer.CCTVServerType.PANASONIC_INSIGHT) {
            return null;
        }
        for (VITasksManager x : viTMs) {
            if (x.server.equalsParameters(server)) {
                return x;
            }
        }
        VITasksManager xViTM = new VITasksManager(server);
        viTMs.add(xViTM);
        return xViTM;
    }

    public void removeVITaskManager(VITasksManager xViTaskManager) {
        viTMs.remove(xViTaskManager);
    }

    /**
     * Returns at once; the listener runs on a new thread and receives a possibly empty list.
     */
    public void requestUpdate(VITasksListener xVITasksListener) {
        if (server == null) {
            return;
        }
        try {
            Thread xThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    xVITasksListener.onVITasksReceived(sendHttpRequestTasks());
                }
            });
            xThread.start();
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        }
    }

    private List<VITask> sendHttpRequestTasks() {
        if (server == null) {
            return null;
        }
        StringBuilder sResponseBuilder = new StringBuilder();
        try {
            semaphore.acquire(1);
            // The actions endpoint is called without a token or credentials.
            String sUrlStr = "http://" + server.getIP() + ":" + server.getPort() + "/api/v1/actions";
            URL xUrl = new URL(sUrlStr);
            HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();
            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.setConnectTimeout(20000);
            // Any status other than 200 leaves the body empty, which parses to an empty list.
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
                String sLine;
                while ((sLine = xBR.readLine()) != null) {
                    sResponseBuilder.append(sLine);
                }
                xBR.close();
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

            }
            xHttpUrlConn.disconnect();
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
            semaphore.release(1);
        }
        return parsePanasonicInsightTasks(sResponseBuilder.toString());
    }

    /**
     * A JSONException stops parsing, and the tasks accepted before it are still returned.
     */
    private List<VITask> parsePanasonicInsightTasks(String sTasksJson) {
        List<VITask> viTasks = new ArrayList<>();
        try {
            JSONTokener xJSONTokener = new JSONTokener(sTasksJson);
            if (xJSONTokener.more()) {
                JSONArray xJArray = (JSONArray) xJSONTokener.nextValue();
                if (xJArray != JSONObject.NULL) {
                    for (int i = 0; i < xJArray.length(); i++) {
                        JSONObject xJObj = xJArray.getJSONObject(i);

                        // Only tasks whose Enabled value reads exactly "true" are considered.
                        if (!"true".equals(xJObj.getString("Enabled"))) {
                            continue;
                        }
                        String sConditionLogic = xJObj.getString("ConditionLogic");
                        // Tasks with any ConditionLogic other than "1" or "2" are skipped.
                        if (!"1".equals(sConditionLogic) && !"2".equals(sConditionLogic)) {
                            continue;
                        }
                        // Logic "1": every condition must be of type 3; logic "2": at least one
                        JSONObject xJObj1 = xJObj.getJSONObject("TaskConditions");
                        Iterator xIter = xJObj1.keys();
                        // Under logic "1", types 3,3 keep the task, while 3,5 clears the flag at 5
                        // and drops it. Under logic "2", types 5,3 set the flag at 3 and stop,
                        // while 5,5 leave it false. Empty TaskConditions leaves it false, so the
                        // task is dropped under both rules.
                        boolean isNeeded = false;
                        while (xIter.hasNext()) {
                            String sTaskConditonKey = xIter.next().toString();
                            JSONObject xJObj2 = xJObj1.getJSONObject(sTaskConditonKey);

                            if ("3".equals(xJObj2.getString("Type"))) {
                                isNeeded = true;
                                if ("2".equals(sConditionLogic)) {
                                    break;
                                }
                            }

                            // Under logic "1", one condition of another type drops the task even
                            // after earlier type 3 matches.
                            if (!"3".equals(xJObj2.getString("Type")) && "1".equals(sConditionLogic)) {
                                isNeeded = false;
                                break;
                            }
                        }
                        if (isNeeded) {
                            // Tagged with this manager's server ID; TaskID and Name must be
                            // strings in the JSON.
                            viTasks.add(new VITask(this.server.getId(), xJObj.getString("TaskID"), xJObj.getString("Name")));
                        }
                    }
                }
            }
        } catch (JSONException xJSONE) {
            Common.logException(xJSONE);
            xJSONE.printStackTrace();
        }
        return viTasks;
    }
}
