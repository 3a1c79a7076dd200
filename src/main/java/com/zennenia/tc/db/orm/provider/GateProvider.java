package com.zennenia.tc.db.orm.provider;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Client side of a server data provider reached through one gate code. Objects travel as JSON
 * (dataToJson / jsonToData): READ sends {"filter":...} and gets an array of objects back;
 * CREATE, UPDATE and REMOVE send {"object":...}. Changes pushed by the server after SUBSCRIBE are
 * handed to notifyProviderListeners by the subclass.
 */
public abstract class GateProvider<T> {

    private final int gateCode;
    /**
     * Copy-on-write lets listeners be added while a pushed change is being delivered, without a
     * ConcurrentModificationException.
     */
    private final List<FilteredCallback<T>> providerListeners = new CopyOnWriteArrayList<>();

    protected GateProvider(int gateCode) {
        this.gateCode = gateCode;
    }

    public int getGateCode() {
        return gateCode;
    }

    public void addProviderListener(FilteredCallback<T> listener) {
        providerListeners.add(listener);
    }

    /**
     * Each listener gets the change only when the object's JSON passes the listener's filter.
     */
    protected void notifyProviderListeners(Event event, T data) throws JSONException {
        // The object is converted once, and the same JSON is tested against every listener's
        // filter.
        JSONObject json = dataToJson(data);
        for (FilteredCallback<T> listener : providerListeners) {
            if (listener.getFilter().accept(json)) {
                listener.call(event, data);
            }
        }
    }

    /**
     * Asks every listener to reload, after the provider subscribed again.
     */
    protected void reinitProviderListeners() {
        providerListeners.forEach(FilteredCallback::reinit);
    }

    /**
     * A null filter reads every object.
     */
    public ArrayList<T> read(JsonFilter filter) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        // The "filter" key is always sent. A null filter goes as JSON null, not left out.
        return readArray(new JSONObject().put("filter", filter == null ? JSONObject.NULL : filter.toJson()));
    }

    protected ArrayList<T> readArray(JSONObject request) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        // The READ reply must be a JSON array. Each element becomes one object through jsonToData,
        // in the order the server sent them.
        JSONArray array = new JSONArray(Server.gateProviderSpeakerRequest(gateCode, Server.READ, request, null));
        ArrayList<T> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(jsonToData(array.getJSONObject(i)));
        }
        return result;
    }

    public void create(T data) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        send(Server.CREATE, data);
    }

    public void update(T data) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        send(Server.UPDATE, data);
    }

    public void remove(T data) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        send(Server.REMOVE, data);
    }

    private void send(int operation, T data) throws JSONException, Message.EndOfBufferException, ExecutionException, InterruptedException {
        // CREATE, UPDATE and REMOVE all send the whole object and ignore the reply.
        Server.gateProviderSpeakerRequest(gateCode, operation, new JSONObject().put("object", dataToJson(data)), null);
    }

    protected abstract JSONObject dataToJson(T data) throws JSONException;

    protected abstract T jsonToData(JSONObject json) throws JSONException;
}
