/*
 * Adapts a single Consumer into a FileListener by passing created, modified and deleted events to
 * it alike, so the consumer cannot tell from the call which kind occurred.
 */
package com.zennenia.tc.tools.filewatcher;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FileListenerAdapter implements FileListener {
    private final Consumer<FileEvent> fileEventConsumer;
    @Override
    public void onCreated(final FileEvent event) {
        fileEventConsumer.accept(event);
    }

    @Override
    public void onModified(final FileEvent event) {
        fileEventConsumer.accept(event);
    }

    @Override
    public void onDeleted(final FileEvent event) {
        fileEventConsumer.accept(event);
    }
}
