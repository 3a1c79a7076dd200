/*
 * Process-wide provider for OneC8Server records, backed by a shared id-keyed cache. The first
 * getInstance call made while the server is connected subscribes to pushed change messages and
 * then reloads the full list into the cache. Each later push is parsed into an Event and a record
 * and passed to the provider listeners, the cache among them. A disconnect sets needInit again, so
 * the next getInstance subscribes and reloads once more. get and getAll read only the cache.
 */
package com.zennenia.tc.db.orm.provider.OneC8Servers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.Event;
import com.zennenia.tc.db.orm.provider.GateProvider;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

public class OneC8ServersProvider extends GateProvider<OneC8Server> {

    /**
     * Stays true until both the subscription and the reload succeed, and is set back to true on
     * disconnect.
     */
    private boolean needInit = true;

    /**
     * It is declared before instance, so it is already initialized when the static instance's
     * constructor registers it as a listener.
     */
    public final static OneC8ServersProviderCache providerCache = new OneC8ServersProviderCache();


    public OneC8ServersProvider(){
        super(416);
        addProviderListener(providerCache);

        // Only raises the flag. The resubscribe and reload happen lazily in the next getInstance.
        Server.get().addConnectionStateListener(() -> {

            if(!Server.get().isConnected()){
                needInit = true;
            }

        });

    }



    /**
     * Being synchronized and re-checking needInit means a caller that waited for the lock does
     * nothing once the first caller has succeeded.
     */
    private synchronized void init(){
        if(Server.get().isConnected() && needInit){
            try {
                // Each pushed message is JSON with an "event" name that must match an Event
                // constant, plus an "object". An unknown name or a bad payload throws, and the
                // error is logged and that message dropped.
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
                // Registers the push listener for this provider's gate code before the snapshot is
                // read.
                Server.gateProviderSpeakerRequest(getGateCode(), Server.SUBSCRIBE, null, serverAsyncListener);

                // The cache is cleared first so that records removed on the server while
                // disconnected do not remain. It is then refilled from a read with a null filter.
                providerCache.getCache().clear();
                ArrayList<OneC8Server> result = read(null);
                for (OneC8Server oneC8Server : result) {
                    providerCache.getCache().put(oneC8Server.id, oneC8Server);
                }

                // Reached only if nothing above threw. After a failure the flag stays true, so the
                // next getInstance retries.
                needInit = false;

            } catch (Exception e) {
                Common.logException(e);
            }

        }
    }

    private static final OneC8ServersProvider instance = new OneC8ServersProvider();

    public static OneC8ServersProvider getInstance() {

        // Unsynchronized fast check. init itself re-checks the flag and the connection under its
        // lock.
        if(instance.needInit){
            instance.init();
        }

        return instance;
    }




    /**
     * Reads only from the cache and returns null for an unknown id or before a successful init.
     */
    public OneC8Server get(int id){

        return providerCache.getCache().get(id);
    }

    /**
     * ConcurrentHashMap values() is a live view, so the returned collection reflects later cache
     * changes.
     */
    public Collection<OneC8Server> getAll(){
        return providerCache.getCache().values();
    }


    /**
     * Builds the record and sends it with update. Failures are logged and not rethrown, so the
     * caller gets no failure signal.
     */
    public void set(int id, String name, String connectionString, String platformVersion, String zupVersion, String componentType, int useComConnector) {
        try {
            OneC8Server oneC8Server = new OneC8Server(id, name, connectionString, platformVersion, zupVersion, componentType, useComConnector);
            update(oneC8Server);
        } catch (Message.EndOfBufferException | ExecutionException | InterruptedException | JSONException e) {
            Common.logException(e);
        }

    }


    @Override
    public JSONObject dataToJson(OneC8Server data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", data.id);
        result.put("name", data.name);
        result.put("connectionString", data.connectionString);
        result.put("platformVersion", data.platformVersion);
        result.put("zupVersion", data.zupVersion);
        result.put("componentType", data.componentType);
        result.put("useComConnector", data.useComConnector);
        return result;
    }

    @Override
    public OneC8Server jsonToData(JSONObject json) throws JSONException {
        return new OneC8Server(
                json.getInt("id"),
                json.getString("name"),
                json.getString("connectionString"),
                json.getString("platformVersion"),
                json.getString("zupVersion"),
                json.getString("componentType"),
                json.getInt("useComConnector")
        );
    }
}
