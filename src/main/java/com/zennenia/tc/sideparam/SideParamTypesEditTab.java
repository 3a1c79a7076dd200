/*
 * Hosts one lazily built SideParamTypesEditor per TableId in a LazyTabbedPane and coordinates
 * their apply, discard and save. Each editor reports back here: onSideParamTypeChange collects the
 * affected table ids, and stateChanged marks the tab modified. When the selected sub-tab changes,
 * the editor being left is checked, and the user is asked to apply or discard its pending edit.
 * panelToCfg first resolves any outstanding edits and then saves every loaded editor. It then
 * sends the changed table ids to the server in one async message and clears them.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.rules.PolicyCache;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType.TableId;
import com.zennenia.tc.tools.lazytabbedpane.LazyTabbedPane;
import com.zennenia.tc.tools.lazytabbedpane.NotYetLoadedTab;
import com.zennenia.tc.tools.lazytabbedpane.TabLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SideParamTypesEditTab extends ParamEditTab implements ChangeListener, SideParamTypesEditor.SideParamTypeChangeListener {
	public static final String NAME = Common.getStr("SideParamTypesEditTab.NAME");
	
	private final LazyTabbedPane pane;
	/**
	 * The editor that was selected before the current tab change. It is set when a placeholder tab
	 * finishes loading or when an editor tab is selected, and it is read to decide whether to
	 * prompt about unsaved edits.
	 */
	private Component activeEditor;
	
	/**
	 * Builds the editor for one table the first time its tab is shown, then passes the new editor
	 * to every registered consumer; the owning tab registers a consumer that makes it the active
	 * editor.
	 */
	public static class SideParamTypesEditorLoader implements TabLoader<SideParamTypesEditor> {
		private final ChangeListener changeListener;
		private final SideParamTypesEditor.SideParamTypeChangeListener sideParamTypeChangeListener;
		private final SideParamType.TableId tableId;
		private final List<Consumer<SideParamTypesEditor>> loadedTabListeners = new LinkedList<>();
		
		public SideParamTypesEditorLoader(ChangeListener changeListener, SideParamTypesEditor.SideParamTypeChangeListener sideParamTypeChangeListener, SideParamType.TableId tableId) {
			this.changeListener = changeListener;
			this.sideParamTypeChangeListener = sideParamTypeChangeListener;
			this.tableId = tableId;
		}
		
		public SideParamTypesEditor loadTab() {
			SideParamTypesEditor editor = new SideParamTypesEditor(changeListener, sideParamTypeChangeListener, tableId);
			notifyLoadedTabListeners(editor);
			return editor;
		}
		
		public void addLoadedTabListener(Consumer<SideParamTypesEditor> loadedTabListener) {
			loadedTabListeners.add(loadedTabListener);
		}
		
		public void notifyLoadedTabListeners(SideParamTypesEditor editor) {
			loadedTabListeners.forEach(loadedTabListener -> loadedTabListener.accept(editor));
		}
	}
	
	private boolean isModified = false;
	/**
	 * Table ids changed since the last save, sent to the server and emptied by
	 * sendAsyncCheckSideParams. Because it is a set, repeated edits to one table report it once.
	 */
	private final Set<SideParamType.TableId> changedTableIdSet = new HashSet<>();
	
	public SideParamTypesEditTab() {
		pane = new LazyTabbedPane();
		// Each editor added to the pane, including one that replaces a placeholder, loads its rows
		// through cfgToPanel as it is inserted.
		pane.addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				Component component = e.getChild();
				if (component == null) return;
				if (component.getClass() == SideParamTypesEditor.class) {
					((SideParamTypesEditor) component).cfgToPanel();
				}
			}
		});
		
		// init tabs
		for (TableId tableId : TableId.values()) {
			// Each tab starts with a loader rather than an editor, and this tab serves as both
			// listeners for the editor that loader builds.
			pane.add(tableId.toString(), new SideParamTypesEditorLoader(this, this, tableId));
		}
		
		// init change listeners
		activeEditor = pane.getSelectedComponent();
		pane.addChangeListener(e -> {
			Component selectedComponent = pane.getSelectedComponent();
			
			boolean isActiveEditorModified = false;
			// Read before activeEditor is reassigned, since at this point it still holds the
			// editor being left.
			if (activeEditor != null && activeEditor instanceof SideParamTypesEditor) isActiveEditorModified = ((SideParamTypesEditor) activeEditor).isModified();
			
			// A placeholder means its editor is about to be built. Prompt for the old editor now,
			// and hook the loader so that activeEditor points at the new editor once it exists.
			if (selectedComponent instanceof NotYetLoadedTab<?>) {
				NotYetLoadedTab<SideParamTypesEditor> selectedNotLoadedTab = (NotYetLoadedTab<SideParamTypesEditor>) selectedComponent;
				if (isActiveEditorModified) askToSaveActiveEditor();
				((SideParamTypesEditorLoader) selectedNotLoadedTab.loader).addLoadedTabListener(editor -> activeEditor = editor);
			}
			if (selectedComponent instanceof SideParamTypesEditor) {
				SideParamTypesEditor selectedEditor = (SideParamTypesEditor) selectedComponent;
				// Reselecting the editor that is already active does not prompt.
				if (activeEditor != selectedEditor) {
					if (isActiveEditorModified) askToSaveActiveEditor();
				}
				activeEditor = selectedEditor;
			}
		});
		
		// init panel
		setLayout(new BorderLayout());
		add(pane);
	}
	
	private void askToSaveActiveEditor() {
		// A yes answer applies the active editor's edit; any other answer discards it.
		if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) ((SideParamTypesEditor) activeEditor).onApplyButtonClick();
		else ((SideParamTypesEditor) activeEditor).onDiscardButtonClick();
	}
	
	@Override
	public boolean validateData() {
		return true;
	}

	@Override
	public void cfgToPanel() {}

	@Override
	public void panelToCfg() {
		boolean saveChanges = true;
		// Asks only when some loaded editor has a pending edit; with none, applyChanges runs and
		// finds nothing to apply.
		if (containsUnsavedChanges()) saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
		if (saveChanges) this.applyChanges();
		else this.discardChanges();
		
		// panelToCfg only on loaded pane components
		for (int i = 0; i < this.pane.getComponentCount(); i++) {
			try {
				SideParamTypesEditor editor = (SideParamTypesEditor) pane.getComponent(i);
				editor.panelToCfg();
			} catch (ClassCastException e) {} // If component not yet loaded, it is not a SideParamTypesEditor
		}
		// Runs after every loaded editor has saved, so the server is asked to check tables whose
		// rows are already stored.
		sendAsyncCheckSideParams();
		syncControllerMemory();
	}
	
	private void sendAsyncCheckSideParams() {
		try {
			Message async = new Message();
			async.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKSIDEPARAMS);
			// The payload is the count followed by each table id. For ids 2 and 5 it is 2, 2, 5,
			// with the ids in HashSet order.
			async.putInt(changedTableIdSet.size());
			for (TableId tableId : changedTableIdSet) {
				async.putInt(tableId.getId());
			}
			// Cleared only once the whole payload is written; an EndOfBufferException while
			// writing leaves the set for the next save.
			changedTableIdSet.clear();
			Server.get().sendAsync(async);
		} catch (Message.EndOfBufferException ex) {
			Common.logException(ex);
		}
	}
	
	private void syncControllerMemory() {
		// Runs only when PolicyCache reports an active rule condition; requireNonNull throws if
		// there is no main window.
		if (PolicyCache.get().isRuleCondActive()) Objects.requireNonNull(MainWindow.get()).notifyNeedWriteDb();
	}
	
	@Override
	public boolean containsUnsavedChanges() {
		Map<SideParamTypesEditor, Boolean> modifiedEditorMap = new LinkedHashMap<>();
		for (int i = 0; i < this.pane.getComponentCount(); i++) {
			try {
				SideParamTypesEditor editor = (SideParamTypesEditor) pane.getComponent(i);
				modifiedEditorMap.put(editor, editor.isModified());
			} catch (ClassCastException e) {} // If component not yet loaded, it is not a SideParamTypesEditor
		}
		// True if at least one loaded editor has a pending field edit. Placeholder tabs are
		// skipped, so they count as unmodified.
		return modifiedEditorMap.values().stream().anyMatch(b -> b);
	}
	
	@Override
	public void discardChanges() {
		for (int i = 0; i < this.pane.getComponentCount(); i++) {
			try {
				SideParamTypesEditor editor = (SideParamTypesEditor) pane.getComponent(i);
				// Only editors with a pending edit are touched, so unmodified ones keep their
				// fields as they are.
				if (editor.isModified()) editor.onDiscardButtonClick();
			} catch (ClassCastException e) {} // If component not yet loaded, it is not a SideParamTypesEditor
		}
	}
	
	@Override
	public void applyChanges() {
		for (int i = 0; i < this.pane.getComponentCount(); i++) {
			try {
				SideParamTypesEditor editor = (SideParamTypesEditor) pane.getComponent(i);
				// onApplyButtonClick stops on failed validation, which leaves that editor still
				// modified.
				if (editor.isModified()) editor.onApplyButtonClick();
			} catch (ClassCastException e) {} // If component not yet loaded, it is not a SideParamTypesEditor
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Editors call this with a null event after add, delete, move or apply. The flag is never
		// cleared here, and notifyChangeListeners passes the change up.
		if (!this.isModified) isModified = true;
		notifyChangeListeners();
	}

	@Override
	public void onSideParamTypeChange(TableId id) {
		changedTableIdSet.add(id);
	}

	@Override
	public void onSideParamTypeDiscardChanges(TableId id) {
		// The editor calls this only when the discarded edit was the table's only change.
		changedTableIdSet.remove(id);
	}
}
