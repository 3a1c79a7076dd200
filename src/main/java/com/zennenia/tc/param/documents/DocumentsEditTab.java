/*
 * Shows the document list as a settings tab. cfgToPanel loads every document from the document
 * repository into a list editor, where the user adds, edits and deletes entries, and panelToCfg
 * writes the editor's list back to the repository. Before writing, panelToCfg asks whether to
 * apply or discard edits still pending in the editor's form. Local names must be unique: a new
 * entry is checked by the validator given to the add/delete buttons, and an edited entry is
 * checked in onApplyClicked. Change notifications from the editor are passed on to the tab's own
 * listeners.
 */
package com.zennenia.tc.param.documents;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.tools.editor.SwingListEntityEditor;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.SwingPanelDateEditorGenerator;
import com.zennenia.tc.tools.validation.ValidationResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JList;

/**
 * Таб для настройки документов
 */
public class DocumentsEditTab extends ParamEditTab {

	/**
	 * Localized title, looked up once when the class loads.
	 */
	public static String NAME = Common.getStr("DocumentsEditTab.Title");
	/**
	 * Редактор списка документов
	 */
	private final SwingListEntityEditor<Document> listEntityEditor = new SwingListEntityEditor<>() {
		@Override
		protected SwingPanelDataEditor<Document> getEditor() {
			// The edit form is generated from the Document class rather than laid out by hand.
			return SwingPanelDateEditorGenerator.getInstance().generateEditPanel(Document.class);
		}

		@Override
		protected SwingDataListEditorButtons<Document> getListButtons(JList<Document> list) {
			// The lambda below validates a new entity before it is added; for example, adding
			// "Passport" while "Passport" is already in the list yields a not-unique error.
			return SwingPanelDateEditorGenerator.getInstance().generateAddDeleteListButtons(Document.class, list,
					newEntity -> {
						ValidationResult result = new ValidationResult();
						String name = newEntity.getLocalName();
						if (!isNewDocumentNameUnique(name))
							result.addError(Common.getStr("Common.NotUniqueName"));
						return result;
					});
		}

		/**
		 * Не позволяет сохранить изменения, если имя документа не уникально
		 */
		@Override
		public void onApplyClicked() {
			if (selectedItem == null) return;
			try {
				// The check uses the form's current values, not the stored selected item, because
				// those are what apply would commit.
				if (!isSelectedDocumentNameUnique(selectedItem)) {
					Common.error(MainWindow.get(), Common.getStr("Common.NotUniqueName"));
					return;
				}
			} catch (IncompleteEntityException e) {
				// editor.getData throws IncompleteEntityException when the form cannot produce a
				// complete entity; its own errors are shown and nothing is applied.
				e.showErrors();
				return;
			}
			super.onApplyClicked();
		}

		private boolean isNewDocumentNameUnique(String name) {
			// Exact, case-sensitive comparison against every document in the editor's list.
			return getData().stream().noneMatch(document -> name.equals(document.getLocalName()));
		}

		private boolean isSelectedDocumentNameUnique(Document selectedEntity) throws IncompleteEntityException {
			String updatedEntityName = editor.getData().getLocalName();
			// The selected entity is skipped by reference identity, so keeping its own name is not
			// a duplicate, while a different object with the same name still is.
			return getData()
					.stream()
					.filter(existingEntity -> existingEntity != selectedEntity)
					.noneMatch(existingEntity -> existingEntity.localName.equals(updatedEntityName));
		}

	};

	public DocumentsEditTab() {
		setLayout(new GridBagLayout());
		add(listEntityEditor, new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		// Lets the parameter window learn that this tab has changed.
		listEntityEditor.addNotifierListener(this::notifyChangeListeners);
	}

	@Override
	public void cfgToPanel() {
		// Replaces whatever the editor held with the full repository list.
		List<Document> allDocuments = RepositoryProvider.getInstance().getRepository(DocumentRepo.class).getDocuments();
		listEntityEditor.setData(allDocuments);
	}

	@Override
	public void panelToCfg() {
		boolean saveChanges = true;
		if (containsUnsavedChanges()) {
			saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
		}
		// A refused confirmation discards the pending form edits instead of applying them.
		if (saveChanges) applyChanges();
		else discardChanges();
		// The editor's whole list is written whether or not the apply step committed the form.
		RepositoryProvider.getInstance().getRepository(DocumentRepo.class).setDocuments(listEntityEditor.getData());
	}

	@Override
	public boolean validateData() {
		// Tab-level validation always passes; uniqueness is enforced inside the list editor.
		return true;
	}

	@Override
	public boolean containsUnsavedChanges() {
		return listEntityEditor.isEditorChanged();
	}

	@Override
	public void discardChanges() {
		listEntityEditor.onDiscardClicked();
	}

	@Override
	public void applyChanges() {
		listEntityEditor.onApplyClicked();
	}

}
