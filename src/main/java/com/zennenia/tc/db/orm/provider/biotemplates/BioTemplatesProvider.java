/*
 * Process-wide provider for biometric templates. As with the OneC8 servers, the first getInstance
 * while connected subscribes to pushed changes and forwards them to provider listeners, and a
 * disconnect re-arms that subscription. Unlike the OneC8 servers, no cache is kept. Lookups go
 * either to the local repository by employee id, or to the server with a JSON filter on employee
 * and type. deleteById and update log failures instead of throwing them.
 */
package com.zennenia.tc.db.orm.provider.biotemplates;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.Event;
import com.zennenia.tc.db.orm.provider.GateProvider;
import com.zennenia.tc.db.orm.provider.JsonFilter;
import com.zennenia.tc.db.orm.repository.BioTemplatesRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class BioTemplatesProvider extends GateProvider<BioTemplate> {


    private final static BioTemplatesProvider instance = new BioTemplatesProvider();
    private boolean needInit = true;

    public BioTemplatesProvider() {
        // Registers no cache listener, so pushed events reach only the listeners added elsewhere.
        super(425);

        Server.get().addConnectionStateListener(() -> {

            if(!Server.get().isConnected()){
                needInit = true;
            }
        });
    }

    private synchronized void init(){
        if(Server.get().isConnected() && needInit){
            try {
                ServerAsyncListener serverAsyncListener = message -> {
                    try {

                        JSONObject jsonObject = new JSONObject(message.extractStr());
                        notifyProviderListeners(
                                Event.valueOf(jsonObject.getString("event")),
                                jsonToData(jsonObject.getJSONObject("object"))
                        );

                    } catch (Exception e) {
                        Common.logException(e);
                    }

                };
                Server.gateProviderSpeakerRequest(getGateCode(), Server.SUBSCRIBE, null, serverAsyncListener);

                // Set only after the subscription call returns without throwing. Otherwise the
                // next getInstance tries again.
                needInit = false;

            } catch (Exception e) {
                Common.logException(e);
            }

        }
    }

    public static BioTemplatesProvider getInstance() {

        if(instance.needInit){
            instance.init();
        }

        return instance;
    }

    public List<BioTemplate> findByEmpIdEquals(int empId) throws SQLException {

        // Reads through the repository layer and not the gate, so SQLException reaches the caller.
        return RepositoryProvider.getInstance().getRepository(BioTemplatesRepository.class).getBioTemplatesForEmp(empId);
    }

    public List<BioTemplate> findByEmpIdAndType(int empId, String type) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        // Sends an AND of two EQ conditions. For example, empId 7 and type "F" give
        // {"type":"AND","filters":[{"fieldName":"empId","type":"EQ","value":7},{"fieldName":"type","type":"EQ","value":"F"}]}.
        return read(new JsonFilter(new JSONObject()
                        .put("type", "AND")
                        .put("filters", new JSONArray()
                                .put(new JSONObject()
                                        .put("fieldName", "empId")
                                        .put("type", "EQ")
                                        .put("value", empId))
                                .put(new JSONObject()
                                        .put("fieldName", "type")
                                        .put("type", "EQ")
                                        .put("value", type))

                            )
                )
        );
    }

    public void deleteById(int id){
        try {
            // Only the id is filled in on the record passed to remove.
            super.remove(new BioTemplate(id));
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    @Override
    public void update(BioTemplate bioTemplate) {
        try {
            super.update(bioTemplate);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    @Override
    protected JSONObject dataToJson(BioTemplate data) throws JSONException {
        return data.toJson();
    }

    @Override
    protected BioTemplate jsonToData(JSONObject json) throws JSONException {
        return new BioTemplate(json);
    }
}
