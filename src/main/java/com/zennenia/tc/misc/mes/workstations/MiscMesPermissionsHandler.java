/*
 * Decides whether a named action may be run, using rules loaded from the MISCMES_ACTIONS and
 * MISCMES_USERACTIONS tables. get returns one shared handler and reloads every rule each time it
 * is called. isActionAllowedForUser answers from the loaded rules alone. askForCard first settles
 * the modes that need no card and otherwise opens a modal dialog while subscribed to the desktop
 * card reader. A card read stores the key and closes the dialog, a reader error just closes it,
 * and the close listener unsubscribes; the stored key is then matched to a user in validateCard.
 */
package com.zennenia.tc.misc.mes.workstations;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

public class MiscMesPermissionsHandler {

    /**
     * Stored by constant name in the PERMISSIONS column; the two _CARD modes need a card read in
     * askForCard, the other three are decided without one.
     */
    public enum Permissions {

        DENY_EVERYONE,
        ALLOW_EVERYONE,
        ALLOW_EVERYONE_CARD,
        ALLOW_SOMEONE,
        ALLOW_SOMEONE_CARD;

        /**
         * Shows a localized label looked up by the constant's name instead of the name itself.
         */
        @Override
        public String toString() {
            return Common.getStr("MiscMes.Permissions." + name());
        }

    }

    public static class Action {

        private String action;
        private Permissions permissions;
        private Set<Integer> users;

        /**
         * Reads one row of MISCMES_ACTIONS; PERMISSIONS must hold a constant name exactly, or
         * valueOf throws IllegalArgumentException.
         */
        public Action(ResultSet data, SqlConnection connection) throws SQLException {
            action = Common.bytesToStr(data.getBytes("ACTION"));
            permissions = Permissions.valueOf(data.getString("PERMISSIONS"));
            users = new HashSet<>();

            // Only the two ALLOW_SOMEONE modes use a user list; for the others the set stays
            // empty. The user query runs on the connection passed in by load.
            if (permissions == Permissions.ALLOW_SOMEONE || permissions == Permissions.ALLOW_SOMEONE_CARD) {
                String query = "SELECT * FROM MISCMES_USERACTIONS WHERE ACTION = ?";
                ResultSet result = connection.query(query, action);
                while (result.next()) {
                    users.add(result.getInt("USER_ID"));
                }
            }
        }

        public String getAction() {
            return action;
        }

        public Permissions getPermissions() {
            return permissions;
        }

        public void setPermissions(Permissions permissions) {
            this.permissions = permissions;
        }

        public Set<Integer> getUsers() {
            return users;
        }

        public void setUsers(Set<Integer> users) {
            this.users = users;
        }

        public void setAction(String action) {
            this.action = action;
        }

    }

    /**
     * Lazily created shared handler returned by get.
     */
    private static MiscMesPermissionsHandler instance;

    private class MiscMesUserCardDialog extends TCDialog {

        /**
         * Set by onCardRead; stays null when the dialog closes without a card.
         */
        private String card = null;

        private MiscMesUserCardDialog() {
            super(MainWindow.get(), "");
            setResizable(false);
            setLayout(new FlowLayout(FlowLayout.CENTER));

            JLabel cardLabel = new JLabel(Common.getStr("MiscMes.UserCardValidator.CardLabel"));
            cardLabel.setPreferredSize(new Dimension(150, 40));
            add(cardLabel);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setSize(300, 80);
            setAlwaysOnTop(true);
            setLocationRelativeTo(MainWindow.get());
            // Application-modal, so setVisible in askForCard blocks until the dialog is disposed.
            setModal(true);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        }
    }

    /**
     * Outcome of a check: the action name, the user it was decided for (the active user, the
     * card's user, or -1 for an unknown card) and whether it was allowed.
     */
    public class MiscMesPermissionsHandlerResult {

        private String action;
        private int userId;
        private boolean result;

        public MiscMesPermissionsHandlerResult(String action, int userId, boolean result) {
            this.action = action;
            this.userId = userId;
            this.result = result;
        }

        public String getAction() {
            return action;
        }

        public int getUserId() {
            return userId;
        }

        public boolean getResult() {
            return result;
        }
    }

    private ArrayList<Action> actions = new ArrayList<>();
    private MiscMesUserCardDialog dialog;
    /**
     * Forwards reader events; askForCard subscribes it just before opening the card dialog, and
     * the dialog's close listener unsubscribes it.
     */
    private ReaderSubscriber subscriber = new ReaderSubscriber() {
        @Override
        public void desktopReaderProcessKey(String sKey, String sUid) {
            onCardRead(sKey);
        }

        @Override
        public void desktopReaderProcessError(ReaderError error) {
            onError(error);
        }
    };

    public static MiscMesPermissionsHandler get() {
        if (instance == null) {
            instance = new MiscMesPermissionsHandler();
        }
        // Rules are reloaded from the database on every call, not only on creation, so each caller
        // sees the current rules.
        instance.load();
        return instance;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    private void load() {
        SqlConnection connection = SqlPool.alloc();
        try {
            // Cleared first so a reload does not duplicate entries; if a query fails midway the
            // list holds only the actions read before the failure.
            actions.clear();

            String query = "SELECT * FROM MISCMES_ACTIONS";
            ResultSet result = connection.query(query);
            while (result.next()) {
                actions.add(new Action(result, connection));
            }

        } catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Released on success and failure alike.
            SqlPool.release(connection);
            connection = null;
        }
    }

    /**
     * Returns null when no loaded action has the name; the callers below use the result directly,
     * so the action must exist in MISCMES_ACTIONS.
     */
    private Action getAction(String action) {
        for (Action a : actions) {
            if (a.getAction().equals(action)) {
                return a;
            }
        }
        return null;
    }

    public boolean isActionAllowedForUser(String action, int userId) {

        Action a = getAction(action);

        // Only the two non-card modes can allow; card modes and DENY_EVERYONE give false. Example:
        // ALLOW_SOMEONE with users {3, 7} gives true for 7 and false for 5.
        Permissions permissions = a.getPermissions();
        return permissions == Permissions.ALLOW_EVERYONE // allow everyone
                || (permissions == Permissions.ALLOW_SOMEONE && a.getUsers().contains(userId));

    }

    public MiscMesPermissionsHandlerResult askForCard(String action) {

        Action a = getAction(action);
        Permissions permissions = a.getPermissions();
        int activeUserId = ActiveUser.getId();

        // Modes that need no card are settled against the active user and return at once, so only
        // the two card modes reach the dialog.
        if (permissions == Permissions.ALLOW_EVERYONE) {
            return new MiscMesPermissionsHandlerResult(action, activeUserId, true);
        }

        if (permissions == Permissions.DENY_EVERYONE) {
            Common.error(MainWindow.get(), Common.getStr("MiscMes.PermissionsHandler.DenyForEveryone"));
            return new MiscMesPermissionsHandlerResult(action, activeUserId, false);
        }

        if (permissions == Permissions.ALLOW_SOMEONE) {

            if (a.getUsers().contains(activeUserId)) {
                return new MiscMesPermissionsHandlerResult(action, activeUserId, true);
            } else {
                Common.error(MainWindow.get(), Common.getStr("MiscMes.PermissionsHandler.DenyForActiveUser"));
                return new MiscMesPermissionsHandlerResult(action, activeUserId, false);
            }

        }

        // The subscriber is added before the dialog opens so a read during its display reaches
        // onCardRead; the close listener removes it however the dialog ends.
        DesktopReadersManager.get().addSubscriber(subscriber);
        dialog = new MiscMesUserCardDialog();
        MiscMesUserCardDialog cardDialog = dialog;

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                dialog = null;
                DesktopReadersManager.get().removeSubscriber(subscriber);
            }
        });

        dialog.setVisible(true);

        // Reading from the dialog after it closes is possible only because this method still holds
        // a reference to it. The windowClosed listener has already reset the field to null, so the
        // local reference is read instead.
        if (cardDialog.card == null) {
            Common.error(MainWindow.get(), Common.getStr("MiscMes.PermissionsHandler.NoCard"));
            return new MiscMesPermissionsHandlerResult(action, activeUserId, false);
        }

        return validateCard(cardDialog.card, a);

    }

    /**
     * Returns false and ignores the key when no card dialog is open. Disposing after storing the
     * card closes the modal dialog, letting askForCard resume and read it.
     */
    public boolean onCardRead(String sKey) {
        if (dialog != null) {
            dialog.card = sKey;
            dialog.dispose();
            return true;
        }
        return false;
    }

    public boolean onError(ReaderError error) {
        // Reports the reader error with the dialog as owner and closes it; card stays null, so
        // askForCard then also reports that no card was read.
        if (dialog != null && dialog.isShowing()) {
            Common.error(dialog, error.toString());
            dialog.dispose();
            return true;
        }
        return false;
    }

    private MiscMesPermissionsHandlerResult validateCard(String sKey, Action action) {

        int userId = UsersList.getUserByCard(sKey);

        // -1 from getUserByCard marks a card that maps to no user.
        if (userId == -1) {
            Common.error(MainWindow.get(), Common.getStr("MiscMes.PermissionsHandler.UnknownCard"));
            return new MiscMesPermissionsHandlerResult(action.getAction(), userId, false);
        }

        if (action.getPermissions() == Permissions.ALLOW_EVERYONE_CARD) {
            return new MiscMesPermissionsHandlerResult(action.getAction(), userId, true);
        }

        // Reached only for ALLOW_SOMEONE_CARD, where the card's user, not the active user, must be
        // in the list. Example: with users {3, 7}, a card of user 7 is allowed and one of user 5
        // is denied with that user's login in the message.
        if (!action.getUsers().contains(userId)) {
            Common.error(MainWindow.get(), Common.getStr("MiscMes.PermissionsHandler.DenyForUser", UsersList.getUserLogin(userId)));
            return new MiscMesPermissionsHandlerResult(action.getAction(), userId, false);
        }

        return new MiscMesPermissionsHandlerResult(action.getAction(), userId, true);
    }

}
