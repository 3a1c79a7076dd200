/*
 * Gives IndicationSound a factory that opens a new stream from one fixed, non-null URL on each
 * request.
 */
package com.zennenia.tc.param.ind.utils;

import com.zennenia.tc.param.ind.repos.rows.IndicationSound;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

public class UrlInputStreamFactory implements IndicationSound.InputStreamFactory {

    private final URL mUrl;

    public UrlInputStreamFactory(URL url) {
        // A null URL fails here, at construction, rather than later in openStream.
        mUrl = Objects.requireNonNull(url);
    }

    @Override
    public InputStream openStream() throws IOException {
        return mUrl.openStream();
    }
}
