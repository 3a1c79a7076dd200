/*
 * Builds a right-click menu for one monitoring event row and runs the chosen action on that event.
 * The constructor adds a copy-text item for every event, plus items for opening the employee on
 * the personal tab and granting a single pass, each only when the event and the active user's
 * flags allow it. Each item's listener calls a private method that reads the stored eventItem.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.tools.AllowSinglePass;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class EventTablePopupMenu extends JPopupMenu
{
    EventItem eventItem;

    public EventTablePopupMenu(EventItem _eventItem)
    {
        eventItem = _eventItem;
        // With a null event the menu is left empty, so the action methods, which dereference
        // eventItem, are never reached.
        if( eventItem == null ) return;

        JMenuItem item;

        // Копировать текст события
        item = new JMenuItem(Common.getStr("Monitoring.EventTable.PopupMenu.CopyEventText"));
        add(item);
        item.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                executeCopyEventText();
            }
        });

        // Перейти на вкладку "ФИО"
        if( eventItem.getEmp() > 0 && ActiveUser.getUser().getFlag("USER_T_PERSONAL") ) {
            // Shown only for events linked to an employee (id above zero) and users holding the
            // USER_T_PERSONAL flag.
            item = new JMenuItem(Common.getStr("Monitoring.EventTable.PopupMenu.GoToPersonalTab"));
            add(item);
            item.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    executeGoToEmp();
                }
            });
        }

        // Разовое разрешение для сотрудника
        if(
            eventItem.getEmp() > 0 && eventItem.getAp() > 0 &&
            (eventItem.getDir() == LogEventDispatcher.Direction2.OUT || eventItem.getDir() == LogEventDispatcher.Direction2.IN ) &&
            eventItem.getAtt() && ActiveUser.getUser().getFlag("USER_T_MON_ALLOWPASS")
        ) {
            // Needs an employee, an access point (ids above zero), an IN or OUT direction, a true
            // getAtt() value and the USER_T_MON_ALLOWPASS flag.
            item = new JMenuItem(Common.getStr("Monitoring.EventTable.PopupMenu.AllowPass"));
            add(item);
            item.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    executeAllowPass();
                }
            });
        }
    }

    private void executeCopyEventText() {
        String s = eventItem.getMonEventStr();
        // A missing event text is copied as a placeholder.
        if( s == null ) s = "???";
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s),null);
    }

    private void executeGoToEmp() {
        MainWindowTab tab = MainWindow.get().findTabById(PersonalTab.class.getCanonicalName());
        // If no tab is registered under the PersonalTab class name, the action does nothing.
        if( tab == null ) return;
        ((PersonalTab)tab).onExternalSelectEmpIntent(eventItem.getEmp());
    }

    private void executeAllowPass() {
        // The component the popup was shown on is passed along with the event's access point,
        // employee and direction.
        AllowSinglePass.execute(this.getInvoker(),eventItem.getAp(),eventItem.getEmp(),eventItem.getDir());
    }

}
