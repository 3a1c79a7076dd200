package com.zennenia.tc.db.orm.provider.jsonEntity;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.Event;
import com.zennenia.tc.db.orm.provider.GateProvider;
import com.zennenia.tc.db.orm.provider.JsonFilter;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Rows of any database entity, read and written through the server's DBJSON gate. An entity
 * travels as {"entityName":name,"key":key,"value":{fields}}; a read names the entity and filters
 * its fields.
 */
public class JsonEntityProvider extends GateProvider<JsonEntity> {

    /**
     * Operation that returns {entityName: {"Fields":[{"Name":..,"Type":..}]}} for every entity.
     */
    private static final int STRUCTURES = 5;

    private static final JsonEntityProvider instance = new JsonEntityProvider();

    /**
     * volatile because getInstance reads it without the lock; init then checks it again under the
     * lock.
     */
    private volatile boolean needInit = true;
    /**
     * Guarded by the synchronized init, so it is only read and written there.
     */
    private boolean subscribedBefore = false;

    /**
     * One listener for the whole life of the provider, so subscribing again does not register a
     * second one.
     */
    private final ServerAsyncListener serverAsyncListener = message -> {
        try {
            JSONObject jsonObject = new JSONObject(message.extractStr());
            // Event.valueOf throws on an unknown event name; the catch below logs it and the
            // message is dropped.
            notifyProviderListeners(
                    Event.valueOf(jsonObject.getString("event")),
                    jsonToData(jsonObject.getJSONObject("object"))
            );
        } catch (Exception e) {
            Common.logException(e);
        }
    };

    private JsonEntityProvider() {
        super(ServerProtocol.GATE_DBJSON_REQUEST);
        // A disconnect only marks the provider stale; the subscription is renewed on the next
        // getInstance call, not at reconnect.
        Server.get().addConnectionStateListener(() -> {
            if (!Server.get().isConnected()) {
                needInit = true;
            }
        });
    }

    /**
     * Subscribes for pushed changes once connected; after a new subscription (reconnect) the
     * listeners reload.
     */
    private synchronized void init() {
        if (Server.get().isConnected() && needInit) {
            try {
                Server.gateProviderSpeakerRequest(getGateCode(), Server.SUBSCRIBE, null, serverAsyncListener);
                // Cleared only after the subscribe request returns, so a failed request leaves it
                // true and the next getInstance tries again.
                needInit = false;
                if (subscribedBefore) {
                    reinitProviderListeners();
                }
                subscribedBefore = true;
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    public static JsonEntityProvider getInstance() {
        // Unlocked fast check; init repeats it under the lock, so concurrent callers subscribe
        // only once.
        if (instance.needInit) {
            instance.init();
        }
        return instance;
    }

    /**
     * A null filter reads every row of the entity.
     */
    public ArrayList<JsonEntity> read(String entityName, JsonFilter filter) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        return readArray(new JSONObject()
                .put("entityName", entityName)
                .put("filter", filter == null ? JSONObject.NULL : filter.toJson()));
    }

    public JSONObject readStructures() throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        // No listener is passed, so this is a one-off request and not a subscription.
        return new JSONObject(Server.gateProviderSpeakerRequest(getGateCode(), STRUCTURES, null, null));
    }

    @Override
    protected JSONObject dataToJson(JsonEntity data) throws JSONException {
        return new JSONObject()
                .put("entityName", data.name)
                .put("key", data.key)
                .put("value", data.value);
    }

    @Override
    protected JsonEntity jsonToData(JSONObject json) throws JSONException {
        // All three keys must be present; a missing one makes org.json throw JSONException.
        return new JsonEntity(json.getString("entityName"), json.getInt("key"), json.getJSONObject("value"));
    }
}
