package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.personaltab.MainPersonalTree.SelectionKind;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jspecify.annotations.NonNull;

/**
 * Правая часть вкладки "Персонал", содержит данные выбранного объекта.
 */
public class PersonalRightPanel extends JPanel {
	private       PersonalTabbedPane paramTabbedPane;
	private       ItemLocationPanel  locationPanel;
	private       JButton            applyButton;
	private       JButton            discardButton;
	private       SelectionKind      selectionKind;

	public PersonalRightPanel(@NonNull AuditPoint personalTabAuditPoint) {
		Objects.requireNonNull(personalTabAuditPoint);

		this.setLayout(new GridBagLayout());
		this.setPreferredSize(new Dimension(650, 100));
		this.setMinimumSize(new Dimension(610, 100));

		JPanel itemEditPanel = new JPanel(new GridBagLayout());

		paramTabbedPane = new PersonalTabbedPane(personalTabAuditPoint);
		itemEditPanel.add(paramTabbedPane,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		locationPanel = new ItemLocationPanel(personalTabAuditPoint);

		this.applyButton = new JButton(Common.getStr("PersonalTab.Edit.apply"));
		this.discardButton = new JButton(Common.getStr("PersonalTab.Edit.discard"));

		this.add(itemEditPanel,
			new GridBagConstraints(0, 0, 4, 1, 0.1, 1.0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(0, 5, 0, 0), 0, 0));
		this.add(applyButton,
			new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(5, 10, 5, 0), 50, 10));
		this.add(discardButton,
			new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 50, 10));
		this.add(locationPanel,
			new GridBagConstraints(0, 2, 4, 1, 0.1, 0.0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 10, 0, 0), 0, 0));
	}

	/**
	 * Очистить и заполнить данными панель. Отображение панели будет зависеть от
	 * выбранного объекта в MainPersonalTree и прав текущего пользователя.
	 */
	public void dbToPanel(PersonalDataItem[] currentItems, SelectionKind selectionKind) {

		// Stored first so that later checks and miscDomainPersonalExec see the new selection even
		// when the panel ends up hidden.
		this.selectionKind = selectionKind;
		Profile currentUser = ActiveUser.getUser();
		// The panel is shown only with data, a real selection outside the QR-codes tab, and every
		// selected item in a department the user may see; one hidden item hides the whole panel.
		boolean domainRestrictionsPassed = (currentItems!=null) && !selectionKind.isNothing() && !selectionKind.isQrCodesTab() && (selectionKind.getSelectionSet().stream().allMatch(personalDataItem -> currentUser.canSeePersonalDataItem(personalDataItem.getDepId())));

		this.setVisible(domainRestrictionsPassed);
		// Leaves the tabbed pane and location panel holding the previous data, which stays out of
		// sight because the panel itself is hidden.
		if(!domainRestrictionsPassed) return;

		this.paramTabbedPane.dbToPanel(currentItems, selectionKind);

		// Location is shown only for a single employee, vehicle or guest; currentItems[0] is the
		// selected object in that case.
		if( (this.selectionKind.isSingleEmpObj()) || (this.selectionKind.isSingleAutoObj()) || (this.selectionKind.isSingleGuestObj()) ) {
			int empId = currentItems[0].id;
			locationPanel.setVisible(true);
			locationPanel.updateForEmp(empId);
		}else{
			locationPanel.setVisible(false);
		}

		// The domain-specific pruning runs after paramTabbedPane.dbToPanel, so the tabs it removes
		// have already been filled, and after the location step, so its hiding of the location panel
		// stands.
		if(Globals.get().getInt("MISC_DOMAINPERSONAL") > 0) {
			this.miscDomainPersonalExec();
		}

	}

	/**
	 * Перенос данных с полей редактирования в локальную структуру PersonalDataItem.
	 */
	public void panelToDb() throws InvalidPersonalDataException {
		this.paramTabbedPane.panelToDb();
	}

	/**
	 * Методы для домена "Сотрудники". Специфичное поведение.
	 */
	private void miscDomainPersonalExec() {

		// при наличии из этих прав только USER_T_PERSONAL_ACC оставляем лишь вкладку редактора оплаты.
		if( (!ActiveUser.getFlag("USER_T_PERSONAL_ADD_OD"))
										// нет разрешения на добавление зоны постоянного доступа
										&& (!ActiveUser.getFlag("USER_T_PERSONAL_ADD_DEP"))		// нет разрешения на добавление отдела
										&& (!ActiveUser.getFlag("USER_T_PERSONAL_DEL"))			// нет разрешения на удаление
										&& (!ActiveUser.getFlag("USER_T_PERSONAL_BADGES_EDIT"))	// нет разрешения на редактирование бейджей
										&& (!ActiveUser.getFlag("USER_T_PERSONAL_SMS"))			// нет разрешения на SMS
										&& (!ActiveUser.getFlag("USER_T_PERSONAL_ACCESS"))		// нет разрешения на ограничение на уровне УД
										&& (!ActiveUser.getFlag("USER_T_PERSONAL_SETZONE"))		// нет разрешения на перемещение
		) {

			// Only a user whose sole right is USER_T_PERSONAL_ACC is reduced to the payment tab;
			// without that flag all tabs stay.
			if(ActiveUser.getFlag("USER_T_PERSONAL_ACC"))	 {

				// перебираем закладки, начиная с последней, удаляем все кроме
				// редактора оплаты (PayParamEditor)
				for(int ti = this.paramTabbedPane.getTabCount()-1; ti >=0; ti--) {
					if(this.paramTabbedPane.getComponentAt(ti)!=this.paramTabbedPane.getPayParamEditor()) {
						this.paramTabbedPane.removeTabAt(ti);
					}
				}
				// Runs after dbToPanel's location step, so it overrides the setVisible(true)
				// there.
				this.locationPanel.setVisible(false);
			}
		}
	}

	/**
	 * Обновляет данные панели местонахождения объекта с ид=objId.
	 */
	public void updateLocationPanel(int objId) {
		this.locationPanel.updateForEmp(objId);
	}

	public PersonalTabbedPane getParamTabbedPane() {
		return this.paramTabbedPane;
	}

	public JButton getApplyButton() {
		return applyButton;
	}

	public JButton getDiscardButton() {
		return discardButton;
	}

	/**
	 * Passes the kind on to the tabbed pane so both keep the same selection state.
	 */
	public void setSelectionKind(SelectionKind selectionKind) {
		this.selectionKind = selectionKind;
		this.paramTabbedPane.setSelectionKind(selectionKind);
	}
}
