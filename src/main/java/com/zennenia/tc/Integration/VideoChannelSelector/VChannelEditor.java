/*
 * Builds the Swing panel used to add or edit one video channel record for a CCTV server, and picks
 * the server-specific subclass in buildEditor from the server's type. Each subclass places its own
 * controls at fixed coordinates on the null layout set here. It moves values between those
 * controls and a VideoChannel through fillFromChannel and toChannel. Subclasses share the
 * deltaTimeField spinner and the notifier listeners, and an edit in the spinner or in a subclass
 * control calls notifyNotifierListeners so the caller can react.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.ui.VChannelHikCentralEditor;
import com.zennenia.tc.param.cctv.CCTVDominationAutoEditor;
import com.zennenia.tc.tools.editor.Notifier;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public abstract class VChannelEditor extends JPanel implements Notifier {
    //Панель предназначена для добавления/редактирования записи о канале
    protected CCTVServer server=null;
    /**
     * Time difference spinner shared by subclasses. It is created here, but each subclass decides
     * whether and where to place it, and the subclasses here that place it store its value in
     * param4 as a string.
     */
    protected JSpinner deltaTimeField;

    protected VChannelEditor(CCTVServer server) {
        super();
        this.server=server;
        // A null layout means absolute positioning. Subclasses must call setBounds on every
        // control and setSize on the panel, or a control keeps a zero size and does not show.
        this.setLayout(null);
        // Starts at 5, ranges from 0 to 300 in steps of 1. The 5 matches the fallback the
        // subclasses use when param4 does not parse as a number.
        deltaTimeField =new JSpinner(new SpinnerNumberModel(5,0,300,1));
        // Any change to the spinner value notifies listeners, including one made by setValue
        // inside fillFromChannel.
        deltaTimeField.addChangeListener(e->notifyNotifierListeners());
}
    /**
     * The subclasses here always return true from this method.
     */
    public abstract boolean fillFromChannel(VideoChannel channel);    //заполнить форму из канала
    /**
     * The combo-based subclasses here return false and leave the channel untouched when nothing is
     * selected, and return true otherwise.
     */
    public abstract boolean toChannel(VideoChannel channel);          //заполнить канал из формы

    /**
     * Returns null when server is null, when its type is NOT_SELECTED, or when no branch matches.
     * Only PANASONIC_INSIGHT receives showTimeShift, and BEWARD receives neither flag.
     */
    public static VChannelEditor buildEditor(CCTVServer server,boolean showLpr,boolean showTimeShift)
    {
        if(server==null)
            return null;
        if(server.getServerType()== CCTVServer.CCTVServerType.NOT_SELECTED)
            return null;

        if(server.getServerType()== CCTVServer.CCTVServerType.DOMINATION_OLD)
            return new VChannelDominationOldEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.DOMINATION)
            return new VChannelDominationEditor(server,showLpr);

        // A DOMINATION_AUTO server gets an editor only when param1 equals the HTTP_REST protocol
        // name. Any other value falls past every later check, none of which matches
        // DOMINATION_AUTO, so the method reaches the final null.
        if(server.getServerType()== CCTVServer.CCTVServerType.DOMINATION_AUTO)
            if(server.getParam1().equals(CCTVDominationAutoEditor.Protocol.HTTP_REST.name()))
                return new VChannelDominationAutoEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.EWCLID)
            return new VChannelEwclidEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.INTELLECT)
            return new VChannelIntellectEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.TRASSIR)
            return new VChannelTrassirEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.MACROSCOP)
            return new VChannelMacroscopEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.NTECH)
            return new VChannelNtechEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.VIDEONET)
            return new VChannelVideonetEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.MILESTONE)
            return new VChannelMilestoneEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.DEVLINE)
            return new VChannelDevlineEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.ONVIF)
            return new VChannelOnvifEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.IPCAMERA)
            return new VChannelIpCamEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.EXTERNAL)
            return new VChannelExternalEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.AXXON_NEXT)
            return new VChannelAxxonEditor(server,showLpr);
        if(server.getServerType()== CCTVServer.CCTVServerType.NOMEROK)
            return new VChannelNomerOkEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.EXACQ)
            return new VChannelExacqEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.PANASONIC)
            return new VChannelPanasonicEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.ISS)
            return new VChannelIssEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.PANASONIC_INSIGHT)
            return new VChannelPanasonicInsightEditor(server,showLpr,showTimeShift);

        if(server.getServerType()== CCTVServer.CCTVServerType.AUTOMARSHAL)
            return new VChannelAutomarshalEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.REVISOR)
            return new VChannelRevisorEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.ASF950)
            return new VChannelASF950Editor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.HIK_THERMAL)
            return new VChannelHikThermalEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.HIK_CENTRAL)
            return new VChannelHikCentralEditor(server,showLpr);

        if(server.getServerType()== CCTVServer.CCTVServerType.BEWARD)
            return new VChannelBewardEditor(server);

        // Reached for any server type that has no branch above, so callers must handle a null
        // editor.
        return null;
    }

}
