/*
 * Builds the monitoring toolbar: a row of absolutely positioned buttons and a combo box listing
 * the monitoring views held by the shared MonViewsManager. Changing the selection enables or
 * disables the add, remove and edit buttons according to the active user's view access rules. The
 * add, remove and edit actions reload the list from the manager, check that the selected view
 * still exists, and persist changes through saveToSql. Other components attach through the
 * add*Listener methods and read the selection through getView, which loads a view's sub-data on
 * first access.
 */
package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoringV3.dialogs.AddEditViewDialog;
import com.zennenia.tc.monitoringV3.editor.MonitorViewEditor;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.monitoringV3.sqlobjects.MonViewsManager;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.ui.ToolToggleButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MonitoringV3ToolBoxPanel extends JPanel {
	/**
	 * Index to select when neither the previous nor the requested view is found after a reload;
	 * being static, it is shared by every panel.
	 */
	private static int defaultViewIndex = 0;
	
	private ToolButton reloadButton;
	private ToolToggleButton eventsPauseButton;
	private JLabel viewLabel;
	private FilterableComboBox viewsBox;
	private ToolButton editFramesButton;
	private ToolButton addViewButton;
	private ToolButton removeViewButton;
	private ToolButton fullScreenButton;
	
	/**
	 * Caches the view last returned by getView, so its sub-data is read from SQL only when the
	 * selection moves to a different object.
	 */
	private MonView currentView;
	
	public MonitoringV3ToolBoxPanel() {
		this.setMinimumSize(new Dimension(400, 50));
		this.setPreferredSize(new Dimension(400, 50));
		this.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
		// With no layout manager, each child keeps exactly the bounds given by its setBounds call.
		this.setLayout(null);
		
		this.reloadButton = new ToolButton("refresh");
		this.reloadButton.setBounds(10, 5, 40, 40);
		this.reloadButton.setToolTipText(Common.getStr("MonitoringTabV2.top.refresh"));
		this.reloadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onReloadButtonClicked();
			}
		});
		this.add(this.reloadButton);
		
		this.eventsPauseButton = new ToolToggleButton("pause");
		this.eventsPauseButton.setToolTipText(Common.getStr("MonitoringTabV2.top.pause"));
		this.eventsPauseButton.setBounds(60, 5, 40, 40);
		// No listener is attached here; callers observe this button through addPauseButtonListener
		// and isPaused.
		this.add(this.eventsPauseButton);
		
		this.viewLabel = new JLabel(Common.getStr("MonitoringV3.ToolBox.View"));
		this.viewLabel.setBounds(120, 15, 50, 20);
		this.add(viewLabel);
		
		this.viewsBox = new FilterableComboBox();
		this.viewsBox.setBounds(180,15,400,20);
		this.viewsBox.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				viewsBox.validate();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
			
		});
		this.viewsBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onViewBoxChanged();
			}
		});
		this.add(viewsBox);
		
		this.addViewButton = new ToolButton("add-item");
		this.addViewButton.setBounds(590, 5, 40, 40);
		this.addViewButton.setToolTipText(Common.getStr("MonitoringV3.ToolBox.AddView"));
		this.addViewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onAddViewButtonClicked();
			}
		});
		this.add(this.addViewButton);
		
		this.removeViewButton = new ToolButton("del-item");
		this.removeViewButton.setBounds(640, 5, 40, 40);
		this.removeViewButton.setToolTipText(Common.getStr("MonitoringV3.ToolBox.RemoveView"));
		this.removeViewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onRemoveViewButtonClicked();
			}
		});
		this.add(this.removeViewButton);
		
		this.editFramesButton = new ToolButton("edit-item");
		this.editFramesButton.setBounds(690, 5, 40, 40);
		this.editFramesButton.setToolTipText(Common.getStr("MonitoringV3.ToolBox.EditFrames"));
		this.editFramesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onEditFramesButtonClicked();
			}
		});
		this.add(this.editFramesButton);
		
		this.fullScreenButton = new ToolButton("fullscreen");
		this.fullScreenButton.setBounds(760, 5, 40, 40);
		this.fullScreenButton.setToolTipText(Common.getStr("MonitoringV3.ToolBox.Fullscreen"));
		// The button's own action comes only from listeners added by addFullScreenButtonListener.
		this.fullScreenButton.setMnemonic(KeyEvent.VK_ENTER);
		this.add(this.fullScreenButton);
		
		// Sets the initial button states; the box is still empty here, so getView returns null and
		// remove and edit start disabled.
		this.onViewBoxChanged();
	}
	
	private void onViewBoxChanged()
	{
		// Remove and edit need a selected, non-default view and editable access rules, while add
		// needs only the rules. getView is called for its result, but it may also read the view's
		// sub-data from SQL.
		if(this.getView() != null && !this.getView().isDefault() && ActiveUser.getUser().getMonViewAccessRules().isEditable())
		{
			this.removeViewButton.setEnabled(true);
			this.editFramesButton.setEnabled(true);
		}
		else
		{
			this.removeViewButton.setEnabled(false);
			this.editFramesButton.setEnabled(false);
		}
		
		if(!ActiveUser.getUser().getMonViewAccessRules().isEditable())
			this.addViewButton.setEnabled(false);
		else
			this.addViewButton.setEnabled(true);
	} 
	
	private void onReloadButtonClicked() {
		// Drops cached PersonalDataItem entities before the personal and plan data holders reload
		// from the database.
		EntityCache.clear(PersonalDataItem.class);
		Database.getPersonalDataHolder().updateFromDb();
		Database.getPlanDataHolder().updateFromDb();
		
		this.updateViewsBox();
		// Every combo listener, including external ones from addChangeViewListener, is called with
		// a null event so that views redraw even when the selection did not change; these
		// listeners must accept a null event.
		for(ActionListener l : this.viewsBox.getActionListeners())
			l.actionPerformed(null);
	}
	
	public void updateViewsBox() {
		this.updateViewsBox(-1);
	}
	
	/**
	 * newSelected is the id of the view to select, or -1 to keep the current selection by id.
	 * Example: with view 7 selected and -1 passed, id 7 is reselected while listeners are
	 * detached, so no event fires. If id 7 is gone, the fallback index is chosen after the
	 * listeners are back, so they fire. Passing 12 selects view 12 with listeners attached.
	 */
	public void updateViewsBox(int newSelected)
	{
		boolean itemFounded = false;
		// The listeners are detached so that clearing and refilling the box does not fire an event
		// for each intermediate change.
		ActionListener[] viewBoxActionListeners = this.viewsBox.getActionListeners();
		for(ActionListener l : viewBoxActionListeners)
			this.viewsBox.removeActionListener(l);
		
		int selected = -1;
		// The id is read before removeAllItems, which loses the selection; this assumes a
		// non-empty box always holds a selected MonView.
		if(newSelected == -1 && this.viewsBox.getItemCount() != 0)
			selected = ((MonView)this.viewsBox.getSelectedItem()).getId();
		this.viewsBox.removeAllItems();
		
		MonViewsManager.get().reload();
		for(int i=0; i<MonViewsManager.get().getViewsCount(); i++)
		{
			this.viewsBox.addItem(MonViewsManager.get().getView(i));
		}
		
		// Restoring the previous selection happens before the listeners are reattached, so keeping
		// the same view raises no change event.
		if(newSelected == -1 && selected != -1)
		{
			for(int i=0; i<this.viewsBox.getItemCount(); i++)
			{
				if(((MonView)this.viewsBox.getItemAt(i)).getId() == selected)
				{
					this.viewsBox.setSelectedIndex(i);
					itemFounded = true;
					break;
				}
			}
		}
		
		for(ActionListener l : viewBoxActionListeners)
			this.viewsBox.addActionListener(l);
		
		// selected is set only when newSelected is -1, so this branch runs exactly when a specific
		// id was requested.
		if(selected == -1 && newSelected != -1)
		{
			for(int i=0; i<this.viewsBox.getItemCount(); i++)
			{
				if(((MonView)this.viewsBox.getItemAt(i)).getId() == newSelected)
				{
					this.viewsBox.setSelectedIndex(i);
					itemFounded = true;
					break;
				}
			}
		}
		
		// With defaultViewIndex at 0, both branches pick the first item whenever the box is
		// non-empty; an empty box is left with no selection.
		if(!itemFounded) {
			if(this.viewsBox.getItemCount() >= MonitoringV3ToolBoxPanel.defaultViewIndex+1)
				this.viewsBox.setSelectedIndex(MonitoringV3ToolBoxPanel.defaultViewIndex);
			else if(this.viewsBox.getItemCount() >= 1)
				this.viewsBox.setSelectedIndex(0);
		}
	}
    
    private void onAddViewButtonClicked()
    {
    	AddEditViewDialog addDialog;
    	
    	// The dialog's owner is the nearest enclosing JFrame, or else the nearest JDialog; with
    	// neither, the action does nothing.
    	JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
		if(parent == null)
		{
			JDialog parentDialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
			if(parentDialog == null)
				return;
	  		addDialog = new AddEditViewDialog(parentDialog, Common.getStr("MonitoringV3.AddEditViewDialog.AddViewDialogName"));
		}
	  		else
			addDialog = new AddEditViewDialog(parent, Common.getStr("MonitoringV3.AddEditViewDialog.AddViewDialogName"));
	  		
	  	// A null result ends the action with nothing saved.
	  	MonView newView = addDialog.execute(MonViewsManager.get());
	  	if(newView == null)
	  		return;
	  	
	  	// Each new view gets one main frame covering 1024x768 at the origin and is saved before
	  	// the list reloads, so its id is among the reloaded items and can be selected.
	  	MonFrame newFrame = newView.addFrame();
	  	newFrame.setName(Common.getStr("MonitoringV3.NewViewFrameName"));
	  	newFrame.setBorders(new Rectangle(0, 0, 1024, 768));
	  	newFrame.setMainFrame(true);
	  	newView.saveToSql();
	  	
	  	this.updateViewsBox(newView.getId());
	  	// The editor opens on the view just selected by updateViewsBox.
	  	this.onEditFramesButtonClicked();
    }
    
    private void onRemoveViewButtonClicked()
    {
    	if(this.viewsBox.getSelectedItem() == null)
    		return;
    	
    	MonView selectedView = (MonView)this.viewsBox.getSelectedItem();
		if(selectedView == null)
			return;
		
		// The reload refreshes the list from the manager; if the selected id then differs, the
		// view was removed elsewhere and the user is told instead of anything being deleted.
		this.updateViewsBox();
		if(selectedView.getId() != ((MonView)this.viewsBox.getSelectedItem()).getId())
		{
			Common.info(MainWindow.get(), Common.getStr("MonitoringV3.ViewRemovedAtAnotherPlace"));
			return;
		}
		
		if(!Common.askConfirm(MainWindow.get(), String.format(Common.getStr("MonitoringV3.ConfirmDeleteView"), ((MonView)this.viewsBox.getSelectedItem()).getName())))
			return;
		
    	MonViewsManager.get().removeView((MonView)this.viewsBox.getSelectedItem());
    	this.updateViewsBox();
    	// The removed id is no longer in the list, so updateViewsBox has already fallen back;
    	// index 0 is then forced explicitly.
    	this.viewsBox.setSelectedIndex(0);
    }
    
    private void onEditFramesButtonClicked() 
    {
    	// getView also loads the selected view's sub-data if that object has not been seen yet.
    	if(this.getView() == null)
			return;
		
		MonView selectedView = (MonView)this.viewsBox.getSelectedItem();
		if(selectedView == null)
			return;
		
		this.updateViewsBox();
		if(selectedView.getId() != ((MonView)this.viewsBox.getSelectedItem()).getId())
		{
			Common.info(MainWindow.get(), Common.getStr("MonitoringV3.ViewRemovedAtAnotherPlace"));
			return;
		}
    	
    	MonitorViewEditor framesEditor;
		JFrame frameParent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
		if(frameParent == null)
		{
			JDialog dialogParent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
			if(dialogParent == null)
				return;
			framesEditor = new MonitorViewEditor(dialogParent);
		}
		else
			framesEditor = new MonitorViewEditor(frameParent);
		
		
		// On confirm, the view is saved and every combo listener is called with a null event so
		// that displays pick up the edited frames. On cancel, the sub-data is read again from SQL,
		// replacing whatever the editor changed in memory.
		if(framesEditor.execute(this.getView()))
		{
			this.getView().saveToSql();
			for(ActionListener l : this.viewsBox.getActionListeners())
				l.actionPerformed(null);
		}
		else
			this.getView().readSubDataFromSql();
    }
    
    public void addChangeViewListener(ActionListener l)
    {
    	this.viewsBox.addActionListener(l);
    }
    
    public void addFullScreenButtonListener(ActionListener l)
    {
    	this.fullScreenButton.addActionListener(l);
    }
    
    /**
     * Views are compared by reference, not by id, so a different object for the same view is
     * loaded again.
     */
    public MonView getView()
    {
    	if(this.viewsBox.getSelectedItem() == null)
			return null;
    	
    	if(this.currentView == null || this.currentView!=(MonView)this.viewsBox.getSelectedItem() && this.viewsBox.getSelectedItem() != null)
		{
			this.currentView = (MonView)this.viewsBox.getSelectedItem();
			this.currentView.readSubDataFromSql();
		}
		return this.currentView;
    }
    
    public void addPauseButtonListener(ActionListener l)
	{
		this.eventsPauseButton.addActionListener(l);
	}
	
	public boolean isPaused()
	{
		return this.eventsPauseButton.isSelected();
	}
	
	public void setPaused(boolean paused)
		{this.eventsPauseButton.setSelected(paused);}
	
	/**
	 * Selects the first view whose displayed text equals the localized evacuation view name, which
	 * fires the change listeners; if no view matches, the selection stays as it is.
	 */
	public void miscNexusEvacStart() {
		for(int i=0; i<this.viewsBox.getItemCount();i++)
		{
			if(Common.getStr("Misc.NexusEvac.MonViewName").equals(this.viewsBox.getItemAt(i).toString()))
			{
				this.viewsBox.setSelectedIndex(i);
				return;
			}
		}
	}
}
