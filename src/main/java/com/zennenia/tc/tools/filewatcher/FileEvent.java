package com.zennenia.tc.tools.filewatcher;

import java.io.File;
import java.util.EventObject;

/**
 * Event about the watched file; its source is that file.
 */
public class FileEvent extends EventObject {

    public FileEvent(File file) {
        super(file);
    }

    public File getFile() {
        // The cast always holds because the only constructor takes a File as the source.
        return (File) getSource();
    }
}
