/*
 * Loads personal-data items into a Swing panel at most once until the loaded flag is reset, and
 * leaves the actual filling to subclasses through dbToPanelImpl. Around that call it enables all
 * child components, then disables them all if the current user may not edit any item in the
 * selection. CommonParamPanel, EmpRulesEditor and EmpODEditor skip this enabling and disabling.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.od.EmpODEditor;
import com.zennenia.tc.rules.EmpRulesEditor;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.users.ActiveUser;

import java.util.Set;

import javax.swing.JPanel;

public abstract class AbstractLazyEditor extends JPanel implements Notifier {

	private boolean loaded;	

	public void dbToPanel(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {

		// Repeat calls do nothing until setLoaded(false), so showing new data needs that reset
		// first.
		if (loaded) {
			return;
		}

		loaded = true;

		// Enabling first clears any disabled state left by an earlier load, since the loop below
		// can only disable.
		if(isNeedRecursivelyChangeComponentsState()) {
			Common.enableComponents(this, true);
		}

		dbToPanelImpl(currentItems, selectionKind);

		if (!isNeedRecursivelyChangeComponentsState()) {
			return;
		}

		// если хотя бы один выбранный элемент нельзя редактировать, выключаем компоненты
		Set<PersonalDataItem> selectionSet = selectionKind.getSelectionSet();
		// An empty selection leaves the components enabled; one uneditable item is enough to
		// disable the whole panel.
		for (PersonalDataItem item : selectionSet) {
			if (!canEditItem(item)) {
				Common.enableComponents(this, false);
				break;
			}
		}

	}

	private boolean isNeedRecursivelyChangeComponentsState()
	{
		boolean result = true;
		result &= !(this instanceof CommonParamPanel);
		result &= !(this instanceof EmpRulesEditor);
		result &= !(this instanceof EmpODEditor);
		return result;
	}
	
	private boolean canEditItem(PersonalDataItem item) {
		// проверка на доступ к редактированию сотрудников из этого отдела
		if (!ActiveUser.getUser().canEditPersonalDataItem(item.getDepId())) {
			return false;
		}

		// проверка на доступ к редактированию глобальных сотрудников, если сотрудник таковым является
		if (item.isGlobal && !canEditGlobalPersonalDataItem()) {
			return false;
		}

		return true;
	}

	protected abstract void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind);

	/**
	 * By default, items marked global stay read-only unless a subclass overrides this.
	 */
	protected boolean canEditGlobalPersonalDataItem() {
		return false;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
