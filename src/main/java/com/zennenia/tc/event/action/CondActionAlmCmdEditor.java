/*
 * Swing editor for a CondActionAlmCmd: a button opens an alarm chooser to pick zones, and a
 * filterable combo box lists the action names those zones offer. The editor keeps its own copy of
 * the chosen zones and of every action id they offer. pushEditorToData writes the zones, plus the
 * ids whose name matches the combo choice, into the model. setData fills both from the model with
 * listeners suppressed, so loading does not count as an edit.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmChooserFrame;
import com.zennenia.tc.alarm.AlarmHolder;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.alarm.Type;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;

public class CondActionAlmCmdEditor extends CondActionEditor<CondActionAlmCmd>{
	private static final String actionNotSpecified = Common.getStr("ActionEditor.ZoneAction.Action.NotSpecified");
	private FilterableComboBox actionCombo;
	
	/**
	 * Zone ids chosen in the editor, followed by all action ids those zones offer; several ids may
	 * share one display name.
	 */
	private Set<Integer> alarms = new HashSet<Integer>();
	private Set<Integer> actions = new HashSet<Integer>();

	private ItemListener itemListener;

	/**
	 * Set while setData rebuilds the combo, so the item events it fires are not taken as user
	 * edits.
	 */
	private boolean suppressListeners = false;

    public CondActionAlmCmdEditor(){
    	super();
		itemListener = new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				if (suppressListeners)
					return;
				// A combo change fires a DESELECTED and a SELECTED event; only the second pushes
				// data, so listeners are told once.
				if (e.getStateChange() == ItemEvent.DESELECTED)
					return;
				pushEditorToData();
				notifyListeners();
			}
		};
    	
		final JButton zoneSetButton = new JButton(Common.getStr("ActionEditor.ZoneAction.ZoneSet"));
		zoneSetButton.setBounds(10, 10, 200, 30);
		zoneSetButton.addActionListener(e -> {
			if (suppressListeners)
				return;
			if (onZoneSetButtonClick()){
				pushEditorToData();
				notifyListeners();
			}
		});

		final JLabel actionLabel = new JLabel(Common.getStr("ActionEditor.ZoneAction.Action"));
		actionLabel.setBounds(0, 45, 95, 20);
		
		actionCombo = new FilterableComboBox();
		actionCombo.setBounds(100, 45, 300, 20);
		
		add(zoneSetButton);
		add(actionLabel);
		add(actionCombo);
		
		setSize(405, 70);

		actionCombo.addItemListener(itemListener);
    }
    
	@Override
	public void setData(Object data){
		suppressListeners = true;
		super.setData(data);
		
		AlarmHolder xHolder = Database.getAlarmDataHolder();

		alarms.clear();
		alarms.addAll(this.data.getZones());

		actions.clear();
		for(Integer iAlarm : alarms){
		    Alarm xAlarm = xHolder.getById(iAlarm);
			if (xAlarm != null)
				actions.addAll(xAlarm.getAllActions());
		}
		
		// Names go into a set, so each name appears once in the combo even when several action ids
		// share it.
		Set<String> items = new HashSet<String>();
		for (Integer iAction : actions){
			items.add(new AlarmLineState(iAction).getActionName());
		}

		actionCombo.removeAllItems();
		actionCombo.addItem(actionNotSpecified);
		for (String sItem : items){
			actionCombo.addItem(sItem);
		}
		
		items.clear();
		for (Integer iAction : this.data.getActions()){
			items.add(new AlarmLineState(iAction).getActionName());
		}
		// Only a single stored name can be shown; with more than one, the names are only logged
		// and no selection is set here.
		if (!items.isEmpty()){
			if (items.size() != 1){
				Common.log("CondActionZoneActionEditor. setData(). acitions=" + items.toString());
			} else{
				actionCombo.setSelectedItem(items.iterator().next());
			}
		}

		suppressListeners = false;
	}

	private void pushEditorToData(){
		this.data.setZones(alarms);
		Set<Integer> actions = new HashSet<Integer>();

		String sAction = (String)actionCombo.getSelectedItem();
		// Every id whose name equals the chosen text is stored, for example ids 4 and 9 both named
		// "A" give {4, 9}; the placeholder or no choice stores an empty set.
		if (sAction != null && !sAction.equals(actionNotSpecified)){
			for (Integer iAction : this.actions){
				if (sAction.equals(new AlarmLineState(iAction).getActionName())){
					actions.add(iAction);
				}
			}
		}
		this.data.setActions(actions);
	}

	private boolean onZoneSetButtonClick(){
		AlarmHolder holder = Database.getAlarmDataHolder();

		// добавляем к выбранным зонам все их родительские группы
		Set<Integer> alarms = new HashSet<Integer>();
		alarms.addAll(this.alarms);

		for(Integer iAlarm : this.alarms){
		    Alarm xAlarm = holder.getById(iAlarm);
		    if(xAlarm != null){
		        Integer xParent = xAlarm.getParentId();
				// Walks up the parent chain; parent id 0 ends the walk, and 0 itself is also added
				// to the set.
				while(true){
					alarms.add(xParent);
					if(xParent == 0) {
						break;
					}
					xAlarm = holder.getById(xParent);
					xParent = xAlarm.getParentId();
				}
		    }
		}
		
		// The choice is read back from alarms after this call, and groups are stripped from it
		// below.
		AlarmChooserFrame.execute(MainWindow.get(),
				Common.getStr("ActionEditor.ZoneAction.ZoneSet.Title"),
				alarms, true);
		
		// убираем из результирующего набора все группы
		Set<Integer> groups = new HashSet<Integer>();
		for (Integer xId : alarms){
			if (holder.getItemType(holder.getById(xId)) == Type.GROUP)
				groups.add(xId);
		}
		alarms.removeAll(groups);
		
		// Returns false when nothing changed, so the caller neither pushes data nor notifies
		// listeners.
		if (this.alarms.equals(alarms)) return false;
		this.alarms.clear();
		this.alarms.addAll(alarms);
		
		actions.clear();
		for(Integer alarm : this.alarms){
		    Alarm xAlarm = holder.getById(alarm);
		    if(xAlarm != null){
		        actions.addAll(xAlarm.getAllActions());
		    }
		}

		Set<String> items = new HashSet<String>();
		for (Integer action : actions){
			items.add(new AlarmLineState(action).getActionName());
		}

		// The combo is rebuilt for the new zones and the previous action choice is not restored.
		actionCombo.removeAllItems();
		actionCombo.addItem(actionNotSpecified);
		for (String sItem : items){
			actionCombo.addItem(sItem);
		}

		return true;
	}

}
