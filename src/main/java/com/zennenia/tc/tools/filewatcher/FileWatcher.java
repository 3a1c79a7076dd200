/*
 * Watches one file or directory and forwards create, modify and delete events to registered
 * listeners, running on whatever thread calls run. run opens a WatchService, registers the parent
 * directory for a plain file or the directory itself, then loops in pollEvents until the watch key
 * becomes invalid. The listener list is shared between the threads that add listeners and the
 * watching thread.
 */
package com.zennenia.tc.tools.filewatcher;

import com.zennenia.tc.Common;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class FileWatcher implements Runnable {

    @Getter
    private final List<FileListener> listeners = new ArrayList<>();

    @Getter
    private final File file;

    public FileWatcher(final File fileP) {
        this.file = fileP;
    }

    public void addListener(final FileListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final FileListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(final WatchEvent.Kind<?> kind) {
        // A single event object is shared by every listener in one notification; any kind other
        // than the three entry kinds calls no listener method.
        FileEvent event = new FileEvent(file);
        listeners.forEach(l -> {
            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                l.onCreated(event);
            } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                l.onModified(event);
            } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                l.onDeleted(event);
            }
        });
    }

    /**
     * Method for capturing events
     *
     * @return - false if the watch key is no longer valid
     */
    protected boolean pollEvents(final WatchService watchService) throws InterruptedException {
        // take blocks until a key has events; an interrupt raises InterruptedException, which ends
        // run through its catch block.
        WatchKey key = watchService.take();
        Path path = (Path) key.watchable();
        for (WatchEvent<?> event : key.pollEvents()) {
            // A directory watch reports entries relative to the directory, so the full path is
            // rebuilt and only events for the watched file itself go to listeners; when the watched
            // path is the directory, every entry event goes to listeners.
            if (path.toFile().equals(file) || path.resolve((Path) event.context()).toFile().equals(file)) {
                notifyListeners(event.kind());
            }
        }
        // Reset makes the key ready to queue later events; it returns false once the key is
        // invalid, for example after the watched directory is deleted, and that ends the loop in
        // run.
        return key.reset();
    }

    @Override
    public void run() {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            //Normal File
            if (file.isFile()) {
                // A plain file cannot be registered itself, so its parent directory is watched and
                // pollEvents filters the entries by path.
                file.getParentFile()
                        .toPath()
                        .register(watchService,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_MODIFY,
                                StandardWatchEventKinds.ENTRY_DELETE);
            }
            //Directory
            else if (file.isDirectory()) {
                file.toPath()
                        .register(watchService,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_MODIFY,
                                StandardWatchEventKinds.ENTRY_DELETE);
            }
            boolean poll = true;
            while (poll) {
                poll = pollEvents(watchService);
            }
        } catch (Exception e) {
            // Any failure, including an interrupt, is logged and the thread's interrupt flag is
            // set before run returns.
            Common.logException(e);
            Thread.currentThread().interrupt();
        }
    }
}
