/*
 * Holds an ONVIF channel's url, token, name and type in final fields, with annotations for the
 * generated editor; toString returns the name, so default Swing renderers show the channel name.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.Locale;

@Locale("CCTVFGEditor.OnvifChannel")
@ComponentEditor("SwingPanelOnvifChanelEditor")
public class OnvifChanel {
    public final String url;
    public final String token;
    public final String name;
    public final String type;

    public OnvifChanel(String url, String token, String name, String type) {
        this.url = url;
        this.token = token;
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }
}
