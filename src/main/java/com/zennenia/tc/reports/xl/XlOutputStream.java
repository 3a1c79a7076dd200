/*
 * Pairs a destination OutputStream with an XlCfg.Type, taken from XlCfg.getType() unless the
 * package-private constructor supplies one, and closing closes the wrapped stream.
 */
package com.zennenia.tc.reports.xl;

import java.io.IOException;
import java.io.OutputStream;

public class XlOutputStream
{
    private OutputStream output;
    private XlCfg.Type type;

    public XlOutputStream(OutputStream output)
    {
        this.output = output;
        // The type is read once here, so later results of XlCfg.getType() do not change this
        // instance.
        this.type = XlCfg.getType();
    }

    XlOutputStream(OutputStream output, XlCfg.Type type)
    {
        this.output = output;
        this.type = type;
    }

    OutputStream getStream()
    {
        return output;
    }

    XlCfg.Type getType()
    {
        return type;
    }

    public void close() throws IOException
    {
        output.close();
    }
}
