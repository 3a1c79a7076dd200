/*
 * Shows a resizable list of enabled user logins as checkboxes and lets the user edit a set of user
 * ids. The constructor copies the caller's set into a working set and builds one checkbox per
 * user, optionally hiding users the active user may not see. It maps each checkbox back to its id.
 * Checkbox clicks change only the working set; OK copies it back into the caller's set and sets
 * ok, while Cancel disposes without touching it. The static entry points differ in whether they
 * load a fresh UsersList and whether the caller's set or a copy is edited.
 */
package com.zennenia.tc.users;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

public class UserSelDialog extends TCDialog
{
    private JPanel contentPanel;                        // Panel above the bottom panel
    private JScrollPane scrollPane;
    private JPanel listPanel;
    /**
     * Filled once in the constructor; onCheckBoxSelectionChanged uses it to turn the clicked
     * checkbox into its user id.
     */
    private HashMap<JCheckBox, Integer> checkBoxToIdMap = new HashMap<JCheckBox, Integer>();

    private JPanel bottomPanel;
    private JPanel buttonsPanel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * The caller's set, rewritten in place by onOkClick so the caller sees the result through its
     * own reference.
     */
    private Set<Integer> setOrig;
    /**
     * Working copy edited by checkbox clicks; it is kept apart from setOrig so Cancel leaves the
     * caller's set unchanged.
     */
    private Set<Integer> set;
    /**
     * Becomes true only in onOkClick; the execute methods read it after setVisible returns.
     */
    private boolean ok = false;

    private UserSelDialog(JFrame xOwner, Set<Integer> xSet, boolean bFilterByUser, UsersList usersList)
    {
        super(xOwner, Common.getStr("UserSelDialog.Title"));
        setSize(640, 480);
        setMinimumSize(new Dimension(320, 240));
        setResizable(true);
        center();

        // Main panel layout
        setLayout(new BorderLayout());

        // ==================== Content Panel ====================
        contentPanel = new JPanel();
        contentPanel.setBorder(new EtchedBorder());
        contentPanel.setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);

        listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
        scrollPane = new JScrollPane(listPanel);
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        // ==================== Bottom Panel ====================
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.setPreferredSize(new Dimension(10, 50));
        add(bottomPanel, BorderLayout.SOUTH);

        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(null);
        buttonsPanel.setPreferredSize(new Dimension(280, 10));
        bottomPanel.add(buttonsPanel, BorderLayout.EAST);

        // ==================== Buttons ====================
        okButton = new JButton(Common.getStr("Common.ok"));
        buttonsPanel.add(okButton);
        okButton.setBounds(0, 10, 120, 30);
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent)
            {
                onOkClick();
            }
        });

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        buttonsPanel.add(cancelButton);
        cancelButton.setBounds(140, 10, 120, 30);
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent xEvent)
            {
                onCancelClick();
            }
        });

        // Prepare internal data
        setOrig = xSet;
        set = new HashSet<Integer>();
        // Every original id is copied, including ids that get no checkbox below because they are
        // filtered out or not in the list; those ids stay in the set and survive OK.
        for (Integer id : setOrig)
        {
            set.add(id);
        }

        // Fill users list with checkboxes
        final ActionListener xCheckBoxListener = new ActionListener(){
            public void actionPerformed(ActionEvent xEvent)
            {
                onCheckBoxSelectionChanged(xEvent);
            }
        };

        Vector<UsersList.Item> users = usersList.getData();

        // A user is shown if it is the active user, or if it has a PersonalDataItem whose
        // department the active user can see; a user with no item is hidden.
        Predicate<UsersList.Item> isUserAvailable = (u) ->
        {
            boolean isActiveUser = u.id == ActiveUser.getId();
            final PersonalDataItem item = Database.getPersonalDataHolder().getById(u.id);
            return isActiveUser || (item != null && ActiveUser.getUser().canSeePersonalDataItem(item.getDepId()));
        };

        for (UsersList.Item user : users)
        {
            // Without bFilterByUser every user from the list gets a checkbox.
            if (bFilterByUser)
            {
                if (!isUserAvailable.test(user))
                {
                    continue;
                }
            }

            JCheckBox xCheckBox = new JCheckBox(user.login);
            xCheckBox.setOpaque(false);
            // The initial tick comes from the caller's set, which at this point holds the same ids
            // as the working set.
            xCheckBox.setSelected(xSet.contains(user.id));
            xCheckBox.addActionListener(xCheckBoxListener);
            checkBoxToIdMap.put(xCheckBox, user.id);

            listPanel.add(xCheckBox);
        }

        contentPanel.revalidate();
        contentPanel.repaint();
    }

    /**
     * Adds or removes the clicked box's id in the working set; a HashSet ignores a repeated add,
     * so the set follows the final tick state.
     */
    private void onCheckBoxSelectionChanged(ActionEvent xEvent)
    {
        JCheckBox xEventSource = (JCheckBox)xEvent.getSource();
        Integer id = checkBoxToIdMap.get(xEventSource);
        if (xEventSource.isSelected())
        {
            set.add(id);
        }
        else
        {
            set.remove(id);
        }
    }

    private void onCancelClick()
    {
        dispose();
    }

    /**
     * Clears and refills setOrig instead of replacing the field, because the caller holds that
     * same set object; e.g. original {3, 7} with 7 unticked and 9 ticked becomes {3, 9}.
     */
    private void onOkClick()
    {
        // Re-write data back to setOrig
        setOrig.clear();
        for (Integer id : set)
        {
            setOrig.add(id);
        }

        ok = true;
        dispose();
    }

    /**
     * Loads a fresh enabled-user list and edits xSet in place; returns ok as read once setVisible
     * returns, true only when OK was pressed, in which case xSet holds the new selection.
     */
    public static boolean execute(JFrame xOwner, Set<Integer> xSet, boolean bFilterByUser)
    {
        UsersList usersList = new UsersList();
        usersList.updateFromDb();
        UserSelDialog instance = new UserSelDialog(xOwner, xSet, bFilterByUser, usersList);
        instance.setVisible(true);
        return instance.ok;
    }

    /**
     * Works on a copy of xSet and returns that copy, so xSet itself never changes; after Cancel
     * the returned set holds the same ids as xSet.
     */
    public static Set<Integer> executeFunc(JFrame xOwner, Set<Integer> xSet, boolean bFilterByUser)
    {
        UsersList usersList = new UsersList();
        usersList.updateFromDb();

        HashSet<Integer> copy = new HashSet<>(xSet);
        UserSelDialog instance = new UserSelDialog(xOwner, copy, bFilterByUser, usersList);
        instance.setVisible(true);

        return copy;
    }

    /**
     * Uses the given users list instead of loading a new one.
     * xSet will contain result of the selection
     * No new instance of UsersList will created for that type of call
     */
    public static boolean execute(JFrame xOwner, Set<Integer> xSet, boolean bFilterByUser, UsersList xUsers)
    {
        UserSelDialog instance = new UserSelDialog(xOwner, xSet, bFilterByUser, xUsers);
        instance.setVisible(true);
        return instance.ok;
    }
}
