/*
 * Provider listener that mirrors pushed OneC8Server changes into an id-keyed map.
 * OneC8ServersProvider also refills that map directly after each reload.
 */
package com.zennenia.tc.db.orm.provider.OneC8Servers;

import com.zennenia.tc.db.orm.provider.Event;
import com.zennenia.tc.db.orm.provider.FilteredCallback;
import com.zennenia.tc.db.orm.provider.JsonFilter;
import com.zennenia.tc.tools.editor.WeakDataHolder;

import java.util.concurrent.ConcurrentHashMap;

public class OneC8ServersProviderCache extends FilteredCallback<OneC8Server> {
    protected OneC8ServersProviderCache() {
        super(new JsonFilter(null));
    }

    public ConcurrentHashMap<Integer, OneC8Server> getCache() {
        // The map is fetched from WeakDataHolder on every call, keyed on this instance, and
        // created empty on first use.
        return WeakDataHolder.computeIfAbsent(this, ConcurrentHashMap::new);
    }

    @Override
    public void call(Event event, OneC8Server oneC8Server) {
        if(event.equals(Event.ADD)){
            // An ADD for an id already present replaces the old entry.
            getCache().put(oneC8Server.id, oneC8Server);
        }
        else if(event.equals(Event.REMOVE)){
            getCache().remove(oneC8Server.id);
        }
        else if(event.equals(Event.UPDATE)){
            // An UPDATE replaces the entry, and also adds it if the id was not cached yet.
            getCache().remove(oneC8Server.id);
            getCache().put(oneC8Server.id, oneC8Server);
        }

    }

    @Override
    public void reinit() {

    }
}
