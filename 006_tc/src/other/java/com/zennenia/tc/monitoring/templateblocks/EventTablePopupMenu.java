/*
 * Builds a right-click menu for one event item and adds an entry only when the event and the
 * active user allow it. Each entry runs a private action that reads the stored item when it is
 * clicked. Copy text is offered for any non-null item. Going to the employee needs a positive
 * employee id and the personal-tab flag. Allowing a pass also needs a positive access point, an IN
 * or OUT direction, the attention mark and the allow-pass flag.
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
		// A null item leaves the menu with no entries at all.
		if (eventItem == null)
			return;

		JMenuItem item;

		//	Copy event text
		item = new JMenuItem(Common.getStr("Monitoring.EventTable.PopupMenu.CopyEventText"));
		add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				executeCopyEventText();
			}
		});

		//	Go to selected emp in personal tab
		if (eventItem.getEmp() > 0 && ActiveUser.getUser().getFlag("USER_T_PERSONAL"))
		{
			item = new JMenuItem(Common.getStr("Monitoring.EventTable.PopupMenu.GoToPersonalTab"));
			add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					executeGoToEmp();
				}
			});
		}

		//	Allow pass
		if (eventItem.getEmp() > 0 && eventItem.getAp() > 0 && (eventItem.getDirection() == LogEventDispatcher.Direction2.OUT || eventItem.getDirection() == LogEventDispatcher.Direction2.IN) && eventItem.getAttention() && ActiveUser.getUser().getFlag("USER_T_MON_ALLOWPASS"))
		{
			item = new JMenuItem(Common.getStr("Monitoring.EventTable.PopupMenu.AllowPass"));
			add(item);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					executeAllowPass();
				}
			});
		}
	}

	private void executeCopyEventText()
	{
		String s = eventItem.getText();
		// Missing text is copied as a placeholder string instead of failing.
		if (s == null)
			s = "???";

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
	}

	private void executeGoToEmp()
	{
		MainWindowTab tab = MainWindow.get().findTabById(PersonalTab.class.getCanonicalName());
		// If no personal tab is registered under that id, the click does nothing.
		if (tab == null)
			return;

		((PersonalTab)tab).onExternalSelectEmpIntent(eventItem.getEmp());
	}

	private void executeAllowPass()
	{
		// getInvoker gives the component the menu was shown on, which is passed on with the
		// event's access point, employee and direction.
		AllowSinglePass.execute(getInvoker(), eventItem.getAp(), eventItem.getEmp(), eventItem.getDirection());
	}
}
