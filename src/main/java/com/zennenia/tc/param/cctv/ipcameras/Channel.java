package com.zennenia.tc.param.cctv.ipcameras;

import java.util.Objects;

/**
 * One stream of an IP camera model (an IPCAMMODELS_CHANNELS row): the model it belongs to, its
 * description and the URL template with $HOST, $PORT, $LOGIN and $PASSWORD placeholders. Shown by
 * its description; equal when model, description and URL match, so a stored channel can be
 * selected among freshly loaded ones.
 */
public class Channel {
    private final int modelId;
    private final String info;
    private final String url;

    public Channel(int modelId, String info, String url) {
        this.modelId = modelId;
        this.info = info;
        this.url = url;
    }

    public int getModelId() {
        return modelId;
    }

    public String getInfo() {
        return info;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        Channel channel = (Channel) o;
        // info and url may be null; Objects.equals treats two nulls as equal.
        return modelId == channel.modelId && Objects.equals(info, channel.info) && Objects.equals(url, channel.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal channels get equal hashes.
        return Objects.hash(modelId, info, url);
    }

    @Override
    public String toString() {
        // This text is what combo boxes and lists display for the channel.
        return info;
    }
}
