/*
 * Callback contract for changes to a watched file: creation, modification and deletion.
 */
package com.zennenia.tc.tools.filewatcher;

import java.util.EventListener;

public interface FileListener extends EventListener {

    void onCreated(FileEvent event);

    void onModified(FileEvent event);

    void onDeleted(FileEvent event);

}
