package com.zennenia.tc.param.cctv.ipcameras;

import java.util.List;

/**
 * An IP camera model with its channels; the model name is stored in the server's first parameter.
 */
public class Preset {
    private final String name;
    private final List<Channel> channels;

    public Preset(String name, List<Channel> channels) {
        this.name = name;
        // The list is stored as given, and getChannels returns that same list.
        this.channels = channels;
    }

    public String getName() {
        return name;
    }

    public List<Channel> getChannels() {
        return channels;
    }
}
