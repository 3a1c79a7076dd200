/*
 * Add and delete buttons for the role list. Adding reopens a creation dialog until the user
 * cancels or enters a name that is non-blank, does not start with '$' and is unique. The accepted
 * role is then flagged new, appended to the model and selected. Deleting reads the current routes
 * from the database and, if any route uses the role, names those routes in the confirmation
 * prompt.
 */
package com.zennenia.tc.param.appl.roles;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.guestappl.GuestApplDataHolder.Role;
import com.zennenia.tc.tools.CreateEntityDialog;
import com.zennenia.tc.tools.editor.SwingAddDeleteListButtons;

import java.util.Set;

import javax.swing.JList;

public class RolesListButtons extends SwingAddDeleteListButtons<Role> {
    public RolesListButtons(JList<Role> list) {
        super(list);
    }


    @Override
    protected void onAddButtonClicked() {
        Role newRole = null;
        while (true) {
            // The result of the previous attempt goes back to the dialog; on the first pass it is
            // null.
            newRole = CreateEntityDialog.getEntity(Common.getStr("ApplEditTab.Role.Create"), new RoleEditor(), newRole);
            // A null result ends the loop without adding anything.
            if (newRole == null) break;
            if (newRole.name.trim().isEmpty()) {
                Common.error(MainWindow.get(), Common.getStr("ApplEditTab.Role.EmptyName"));
            } else if (newRole.name.charAt(0) == '$') {
                Common.error(MainWindow.get(), Common.getStr("ApplEditTab.Role.NameStartWithDollar"));
            } else {
                if (hasUniqueName(newRole)) {
                    newRole.isNewlyCreated = true;
                    model.addElement(newRole);
                    list.setSelectedValue(newRole, true);
                    break;
                } else {
                    Common.error(MainWindow.get(), Common.getStr("ApplEditTab.Role.NotUniqueName"));
                }
            }
        }
    }

    @Override
    protected void onDelButtonClicked() {
        Role role = list.getSelectedValue();
        // A fresh holder loaded from the database, so the route check sees stored routes rather
        // than this list's unsaved edits.
        GuestApplDataHolder guestApplDataHolder = new GuestApplDataHolder();
        guestApplDataHolder.updateFromDb();
        Set<GuestApplDataHolder.Route> routes = guestApplDataHolder.getRoutesByRole(role);
        if (!routes.isEmpty()) {
            // Removes the brackets of the set's text form, turning "[A, B]" into "A, B" for the
            // prompt.
            String routesNames = routes.toString().replaceAll("\\[", "").replaceAll("]", "");
            String text = String.format(Common.getStr("ApplEditTab.Role.Delete2"), routesNames);
            if (Common.askConfirm(MainWindow.get(), text)) {
                model.removeElement(list.getSelectedValue());
            }
        }
        else if (Common.askConfirm(MainWindow.get(), Common.getStr("ApplEditTab.Role.Delete"))) {
            model.removeElement(list.getSelectedValue());
        }

    }
}
