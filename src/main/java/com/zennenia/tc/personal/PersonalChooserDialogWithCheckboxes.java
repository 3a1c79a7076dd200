/*
 * Dialog in which the user ticks personnel tree items and confirms with OK, or picks one employee
 * by acting on it when multiple choice is off. The tree reads from a PersonalDataFiltered source,
 * whose filter is built from the allow flags, and the dialog listens to the tree for actions and
 * selection changes. Callers set the flags, call execute, then read getResult or getSingleResult.
 * selection stays null unless OK or a single-employee action closed the dialog. Highlighting
 * exactly one employee shows that person's photo and card beside the tree.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PersonalChooserDialogWithCheckboxes extends TCDialog implements PersonalActionListener,PersonalSelectionListener{
	private final PersonalDataFiltered personalDataHolder; // Источник данных о дереве сотрудников

	private PersonalTreeWithCheckboxes tree; // Дерево с флагами

	/**
	 * Ids handed back to the caller; null means cancelled or not confirmed.
	 */
	private Set<Integer> selection=null;
	
	
	private boolean enableUserDepFilter=true;
	private Predicate<PersonalDataItem> customFilter=null;

	
	
	
	private boolean selectMult=false; // Ручная установка - можно ли выделять несколько сотрудников
	private boolean allowDeps=true; // Ручная установка - разрешено ли выделение подразделений
	private boolean allowEmps=true; // Ручная установка - разрешено ли выделение сотрудников
	private boolean allowAuto=true; // Ручная установка - разрешено ли выделение автомобилей
	private boolean allowGuest=true; // Ручная установка - разрешено ли выделение гостей
	private boolean allowPreCreated=true; // Ручная установка - разрешено ли выделение предсозданных виртуальных сотрудников
	
	
	private ReportRestrictionDepPrefilter userDepFilter=null; //Фильтр для подразделений, по которым можно вернуть результат
	
	private PhotoPanel photoPanel;
	private EmpPanel empPanel;
	
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Фильтр для принимаемых данных о персонале.
	 */
	public static class PersonalFilter implements PersonalDataFilter{
		private final boolean allowEmps; // Ручная установка - разрешено ли выделение сотрудников
		private final boolean allowGuest; // Ручная установка - разрешено ли выделение гостей
		private final boolean allowAuto; // Ручная установка - разрешено ли выделение автомобилей
		
		private final boolean enableUserDepFilter; // Надо ли анализировать фильтр пользователя
		private ReportRestrictionDepPrefilter userDepFilter; //Фильтр для подразделений, по которым можно вернуть результат
		
		private final Predicate<PersonalDataItem> customFilter;
		
				
		/**
		 * Flag values are copied here, so a filter already installed is not affected by later
		 * setAllow calls.
		 */
		public PersonalFilter(boolean allowEmps,boolean allowGuest,boolean allowAuto,boolean enableUserDepFilter,ReportRestrictionDepPrefilter userDepFilter,Predicate<PersonalDataItem> customFilter) {
			this.allowEmps = allowEmps;
			this.allowGuest = allowGuest;
			this.allowAuto = allowAuto;
			
			this.enableUserDepFilter = enableUserDepFilter;
			this.userDepFilter = userDepFilter;
			
			this.customFilter = customFilter;
		}
		
		/**
		 * Returns true to keep the item. Each disallowed kind is dropped, then customFilter must
		 * accept what remains; with all flags true and no customFilter, every item is kept.
		 */
		@Override
		public boolean isFiltered(PersonalDataItem xItem){
			if(!allowEmps){
				if(xItem.isEmp()){
					return false;
				}
			}
			
			if(!allowGuest){
				if(xItem.isGuest()){
					return false;
				}
			}
			
			if(!allowAuto){
				if(xItem.isAuto()){
					return false;
				}
			}
			if(customFilter!=null){
				if(!customFilter.test(xItem)){
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * In department mode, employees are disallowed and a filter built with that flag is installed;
	 * otherwise no filter is set here. setAllowEmps also sizes the window before initComponents
	 * lays out the components.
	 */
	public PersonalChooserDialogWithCheckboxes(JFrame xOwnerFrame,boolean isDepartmentMode){
		super(xOwnerFrame,Common.getStr("PersonalSelectionFrame2.DefaultTitle"));
		
		personalDataHolder=new PersonalDataFiltered();
		if(isDepartmentMode){
			setAllowEmps(false);
			
			// Теперь будет фильтр для режима departments
			personalDataHolder.setFilter(new PersonalFilter(allowEmps,allowGuest,allowAuto,enableUserDepFilter,userDepFilter,customFilter));
		}else{
			setAllowEmps(true);
		}	
		
		initComponents();
	}
	
	/**
	 * Same setup as the frame-owned constructor, for a dialog owner.
	 */
	public PersonalChooserDialogWithCheckboxes(JDialog xOwnerDialog,boolean isDepartmentMode){
		super(xOwnerDialog,Common.getStr("PersonalSelectionFrame2.DefaultTitle"));
		
		personalDataHolder=new PersonalDataFiltered();
		if(isDepartmentMode){
			setAllowEmps(false);
			
			// Теперь будет фильтр для режима departments
			personalDataHolder.setFilter(new PersonalFilter(allowEmps,allowGuest,allowAuto,enableUserDepFilter,userDepFilter,customFilter));
		}else{
			setAllowEmps(true);
		}	
		
		initComponents();
	}
	
	/**
	 * Rebuilds the filter from the current flags, so it also applies any setAllow changes made
	 * since construction.
	 */
	public void setCustomUserDepFilter(Predicate<PersonalDataItem> filter){
		this.customFilter = filter;
		personalDataHolder.setFilter(new PersonalFilter(allowEmps,allowGuest,allowAuto,enableUserDepFilter,userDepFilter,customFilter));
	}
	
	public void setEnableUserDepFilter(boolean value){
		enableUserDepFilter = value;
	}
	
	
	
	/**
	 * Also governs onPersonalAction: with multiple choice on, acting on an employee no longer
	 * closes the dialog.
	 */
	public void setSelectMult(boolean value){
		selectMult=value;
		tree.setMultiplySelectionAllowed(value);
	}
	
	public void setAllowDeps(boolean value){
		allowDeps=value;
	}
	
	public void setAllowEmps(boolean value){
		allowEmps=value;
		
		// The wide size leaves room for the photo panel at x 510 and the employee panel reaching x
		// 810; the narrow size fits only the tree and the buttons.
		setSize(value ? 820 : 420,610);
	}
	
	public void setAllowPreCreated(boolean value){
		allowPreCreated=value;
	}
	
	public void setAllowGuest(boolean value){
		allowGuest=value;
	}
	
	public void setAllowAuto(boolean value){
		allowAuto=value;
	}
	
	
	/**
	 * Refreshes the tree, shows the dialog and reports whether selection is set when setVisible
	 * returns: true after OK or a single-employee action, false after cancel or closing.
	 */
	public boolean execute(){
		tree.fireGlobalUpdate();
		
		this.setVisible(true);
		
		return selection!=null;
	}
	
	public Set<Integer> getResult(){
		return selection;
	}
	
	/**
	 * Returns the one chosen id, or -1 when cancelled or when the set holds zero or several ids;
	 * {42} gives 42, {1,2} gives -1.
	 */
	public int getSingleResult(){
		if(selection==null){
			return -1;
		}
		
		if(selection.size()!=1){
			return -1;
		}
	
		return selection.iterator().next();
	}

	
	/**
	 * Uses absolute positioning, with the tree on the left, the buttons beneath it and the photo
	 * and employee panels to the right.
	 */
	private void initComponents(){
		center();
		
		setLayout(null);
      
        tree=new PersonalTreeWithCheckboxes(personalDataHolder,true);
		
		tree.setBounds(8, 10, 395, 500);
		// The tree starts with selectMult here; a later setSelectMult call passes the new value on
		// to the tree.
		tree.setMultiplySelectionAllowed(selectMult);
		
		add(tree);
		
		tree.addActionListener(this);
		tree.addSelectionListener(this);

        okButton=new JButton(Common.getStr("personal.Selector.Ok"));
        okButton.setBounds(60, 530, 140, 30);
        add(okButton);
        okButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent){
				onOkClick();
			}
		});

        cancelButton=new JButton(Common.getStr("personal.Selector.Cancel"));
        cancelButton.setBounds(220, 530, 140, 30);
        add(cancelButton);
        cancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent){
				onCancelClick();
			}
		});
		
		{
			photoPanel=new PhotoPanel();
			
			JPanel xPhotoPanelHolder=new JPanel(new BorderLayout());
			xPhotoPanelHolder.setBounds(510,10,200,200);

			add(xPhotoPanelHolder);
			
			xPhotoPanelHolder.add(photoPanel,BorderLayout.CENTER);
		}
		
		{
			empPanel=new EmpPanel();
			
			JPanel xEmpPanelHolder=new JPanel(new BorderLayout());
			xEmpPanelHolder.setBounds(410,220,400,350);

			add(xEmpPanelHolder);
			
			xEmpPanelHolder.add(empPanel,BorderLayout.CENTER);
		}
		
		// Runs only after both panels exist, since it hides them and reads the tree's highlighted
		// items.
		updateOkButtonState();
		
		this.addComponentListener(new ComponentAdapter(){
		    public void componentShown(ComponentEvent e){
		    	tree.expandSelectedByCheckboxesItems();
		    }
		});
		
		// Closing the window counts as cancel, so selection is null afterwards.
		this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				onCancelClick();
			}
		});
	}
	
	/**
	 * Copies the ticked ids into selection before disposing, so execute reports success.
	 */
	private void onOkClick(){
		// Собираем в результирующий массив выбранные элементы
		selection=tree.getCheckedSet();
		
		// Очищаем
		tree.removePersonalDataHolderListener();
		
		dispose();
	}
	
	private void onCancelClick(){
		selection=null;
		
		// Очищаем
		tree.removePersonalDataHolderListener();
		
		dispose();
	}

	/**
	 * Действие над элементом дерева: при выборе сотрудника окно закрывается
	 */
	@Override
	public void onPersonalAction(PersonalDataItem xItem){
		if(selectMult){ // Для мультивыбора закрывать ничего не надо
			return;
		}
		
		if(!xItem.isEmp()){ // Подразделения игнорируем
			return;
		}
		
		if(!allowEmps){ // А при отсутствии флага — ещё и Сотрудников
			return;
		}
		
		// Есть сотрудник, таки закрываемся
		
		selection=new HashSet<Integer>();
		selection.add(xItem.id);
		
		dispose();
	}

	@Override
	public void selectionChanged(PersonalDataItem xSelection){
		updateOkButtonState();
	}
	
	/**
	 * OK is enabled only when something is highlighted and every highlighted item is of an allowed
	 * kind. With allowDeps false a non-employee blocks it, and with allowEmps false an employee
	 * does. The local array holds the tree's highlighted items, not the field selection.
	 */
	private void updateOkButtonState(){
		photoPanel.setVisible(false);
		empPanel.setVisible(false);
		
		// По умолчанию - кнопка блокируется
		okButton.setEnabled(false);

		PersonalDataItem[] selection;		
		selection=tree.getSelectionMultiply();
		
		boolean isAnythingSelected=selection!=null && selection.length>0;
		
		if(!isAnythingSelected){
			return;
		}
		
		if(!allowDeps){
			for(PersonalDataItem item:selection){
				if(!item.isEmp()){
					return;
				}
			}
		}
		
		if(!allowEmps){
			for(PersonalDataItem item:selection){
				if(item.isEmp()){
					return;
				}
			}
		}
		
		// Бонус: фото и карточку сотрудника?
		if(selection.length==1 && selection[0].isEmp()){
			photoPanel.setVisible(true);
			empPanel.setVisible(true);
			photoPanel.setEmp(selection[0].id,null);
			empPanel.setEmp(selection[0].id,null);
		}
		
		okButton.setEnabled(true);
	}
	
	/**
	 * Pre-ticks the given ids in the tree; call this before execute.
	 */
	public void setSet(Set<Integer> xSelectedDepsIDs){
		tree.setCheckedSet(xSelectedDepsIDs);
	}
}
