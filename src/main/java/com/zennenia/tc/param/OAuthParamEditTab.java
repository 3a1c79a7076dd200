/*
 * A settings tab that embeds an OAuthSettingsEditor and maps its OAuthSettings to and from seven
 * global keys, storing the two flags as 1 or 0. The editor's notifier events are forwarded to this
 * tab's change listeners, and unsaved-change tracking is delegated to the editor's isChanged. Both
 * validateData and panelToCfg call editor.getData. When it throws IncompleteEntityException, the
 * errors are shown and validation returns false, or the save writes nothing.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class OAuthParamEditTab extends ParamEditTab
{
    public static String NAME = Common.getStr("OAuthParamEditTab.Title");

    private final SwingPanelDataEditor<OAuthSettings> editor;

    @Override public boolean containsUnsavedChanges()
    {
        return editor.isChanged();
    }

    public OAuthParamEditTab()
    {
        editor = new OAuthSettingsEditor();
        setLayout(new GridBagLayout());

        editor.addNotifierListener(this::notifyChangeListeners);
        // Weights of 1 with BOTH fill let the editor stretch over the whole tab, with a 10 pixel
        // inset on every side except the bottom.
        add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10,10,0,10), 0, 0));
    }

    @Override public boolean validateData()
    {
        try
        {
            // The result is discarded; the call only checks whether the editor can build a
            // complete OAuthSettings.
            editor.getData();
            return true;
        }
        catch(IncompleteEntityException e)
        {
            e.showErrors();
            return false;
        }
    }

    @Override public void cfgToPanel()
    {
        // Only a stored value of exactly 1 counts as true for the two flags; 0 or any other number
        // gives false.
        OAuthSettings settings = new OAuthSettings(Globals.get().getInt("OAUTH_ENABLED") == 1,
                                                   Globals.get().getString("OAUTH_OIDC_ID"),
                                                   Globals.get().getString("OAUTH_OIDC_CONFIGURATION_URI"),
                                                   Globals.get().getString("OAUTH_OIDC_TOKEN_FIELD"),
                                                   Globals.get().getString("OAUTH_OPENID_SCOPE"),
                                                   Globals.get().getInt("OAUTH_CERTS_ENABLED") == 1,
                                                   Globals.get().getString("OAUTH_OPENID_CLIENT_SECRET"));
        editor.setData(settings);
    }

    @Override public void panelToCfg()
    {
        try
        {
            OAuthSettings settings = editor.getData();
            Globals.get().setInt("OAUTH_ENABLED", settings.isEnabled ? 1 : 0);
            Globals.get().setString("OAUTH_OIDC_ID", settings.id);
            Globals.get().setString("OAUTH_OIDC_CONFIGURATION_URI", settings.uri);
            Globals.get().setString("OAUTH_OIDC_TOKEN_FIELD", settings.token);
            Globals.get().setString("OAUTH_OPENID_SCOPE", settings.scope);
            Globals.get().setInt("OAUTH_CERTS_ENABLED", settings.isCertsEnabled ? 1 : 0);
            Globals.get().setString("OAUTH_OPENID_CLIENT_SECRET", settings.clientSecret);
            // The log entry is written only after all seven keys have been stored, so a failed
            // getData leaves both the globals and the log untouched.
            UserLog.log(Common.getStr("UserLog.badges.globalsChanged"));
        }
        catch(IncompleteEntityException e)
        {
            e.showErrors();
        }
    }
}
