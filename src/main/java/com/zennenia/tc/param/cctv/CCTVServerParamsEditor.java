/*
 * Base class for the type-specific server parameter editors. Each one holds the server object
 * being edited and shares two listeners that forward edits to change listeners. A static factory
 * picks the concrete editor for a server type. validateData defaults to true, so subclasses
 * without checks always pass.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.param.ParamEditTab;

import java.awt.event.ActionListener;

import javax.swing.event.DocumentListener;

public abstract class CCTVServerParamsEditor extends ParamEditTab {
    /**
     * The server may still carry a different stored type than the editor's, as happens after a
     * type switch in the combo. The Trassir and VideoNet editors then load defaults instead of
     * this server's fields.
     */
    protected CCTVServer server;

    /**
     * Shared by the editors' text fields and combo boxes: any edit tells the change listeners.
     */
    protected final DocumentListener textFieldListener = new Common.DocumentListenerAdapter(e -> notifyChangeListeners());
    protected final ActionListener comboBoxListener = e -> notifyChangeListeners();

    /**
     * Protected: instances come from the factory below through the concrete subclasses.
     */
    protected CCTVServerParamsEditor(CCTVServer server) {
        super();
        this.server = server;
    }


    /**
     * Returns null for a null server, for NOT_SELECTED, and for any type not listed below,
     * including a null type, since every comparison then fails. Callers must check for null. Each
     * listed type maps to one editor class built around the same server object; for example,
     * TRASSIR gives a CCTVTrassirEditor. The editor is not loaded here; callers run cfgToPanel.
     */
    public static CCTVServerParamsEditor buildEditor(CCTVServer server, CCTVServer.CCTVServerType serverType) {
        if (server == null || serverType == CCTVServer.CCTVServerType.NOT_SELECTED) {
            return null;
        }

        if (serverType == CCTVServer.CCTVServerType.DOMINATION_OLD) {
            return new CCTVDominationOldEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.DOMINATION) {
            return new CCTVDominationEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.DOMINATION_AUTO) {
            return new CCTVDominationAutoEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.EWCLID) {
            return new CCTVEwclidEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.INTELLECT) {
            return new CCTVIntellectEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.TRASSIR) {
            return new CCTVTrassirEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.MACROSCOP) {
            return new CCTVMacroscopEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.NTECH) {
            return new CCTVNtechEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.VIDEONET) {
            return new CCTVVideoNetEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.MILESTONE) {
            return new CCTVMilestoneEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.DEVLINE) {
            return new CCTVDevlineEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.ONVIF) {
            return new CCTVOnvifEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.IPCAMERA) {
            return new CCTVIpCameraEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.EXTERNAL) {
            return new CCTVExternalEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.AXXON_NEXT) {
            return new CCTVAxxonEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.NOMEROK) {
            return new CCTVNomerOkEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.EXACQ) {
            return new CCTVExacqEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.PANASONIC) {
            return new CCTVPanasonicEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.ISS) {
            return new CCTVIssEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.PANASONIC_INSIGHT) {
            return new CCTVPanasonicInsightEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.AUTOMARSHAL) {
            return new CCTVAutomarshalEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.REVISOR) {
            return new CCTVRevisorEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.ASF950) {
            return new CCTVASF950Editor(server);
        } else if (serverType == CCTVServer.CCTVServerType.HIK_THERMAL) {
            return new CCTVHikThermalEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.HIK_CENTRAL) {
            return new CCTVHikCentralEditor(server);
        } else if (serverType == CCTVServer.CCTVServerType.BEWARD) {
            return new CCTVBewardEditor(server);
        } else {
            return null;
        }
    }

    /**
     * Default for editors with no field checks; overridden where the form can be incomplete.
     */
    @Override
    public boolean validateData() {
        return true;
    }
}
