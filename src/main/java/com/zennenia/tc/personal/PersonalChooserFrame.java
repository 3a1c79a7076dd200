/*
 * A Swing dialog for picking employees and departments. The left tree shows all personnel data, or
 * also fired staff when isFiredInclude is set. The right tree shows only the items whose ids are
 * in the shared selection set. The buttons and card reader events add ids to that set or remove
 * them, then refilter the right holder and rebuild its tree. The caller's set is changed in place.
 * OK may strip department ids from it, while Cancel only disposes. Closing the window unsubscribes
 * from the readers and clears both holders' child maps.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.ui.ToolButton;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

/**
 * Диалог выбора сотрудников и подразделений.
 */
public class PersonalChooserFrame extends TCDialog {


	/**
	 * Created once in initFrame as a SelectionFilter. It is re-applied to holder2 after every
	 * change to selection so the right tree is refiltered.
	 */
	PersonalDataFilter 			filter2;		// фильтр отбора для правой панели 
	PersonalDataFiltered		holder1;
	PersonalDataFiltered		holder2;
	PersonalTree				tree1;
	PersonalTree				tree2;
	protected ToolButton		selectButton;
	protected ToolButton		deselectButton;
	
	/**
	 * Both constructors replace this with the caller's set, so every add or remove reaches the
	 * caller directly.
	 */
	Set<Integer>  selection = new HashSet<Integer>();
	HashSet<Integer> selection0 = null;	// копия начального набора
	boolean noDeps = false;						// ограничиться выбором только сотрудников
	/**
	 * Must be assigned before initFrame runs, because initFrame picks the holder classes from it.
	 * The second constructor therefore sets it first.
	 */
	private boolean isFiredInclude = false;
	/**
	 * Read only by onOkClick, and only when noDeps is true.
	 */
	boolean keepDepsInResult = false;			// оставить подразделения в результате при noDeps
	
	protected void onSelectClick() {
		PersonalDataItem[] xSelection = tree1.getSelectionMultiply();
		if (xSelection == null) return;
		
		for (PersonalDataItem xItem : xSelection)
			selectItem(xItem);
	}
	
	/**
	 * Adds the item through holder1, then adds its ancestors, then refreshes the right tree and
	 * scrolls to the item there. The refresh must come before the lookup in holder2, because
	 * holder2 only contains the item once its id and its ancestors' ids pass the filter.
	 */
	protected void selectItem(PersonalDataItem xItem) {
		if (xItem == null) return;
		
		// Insert into selected
		class SelectAction implements PersonalDataItemAction {
			public void doAction (PersonalDataItem xTarget) {
				selection.add(xTarget.id);
			}
		};
		holder1.doActionForItem(xItem, new SelectAction());
		
		// Отмечаем также всех предков узла, чтобы он был виден в дереве выбранных
		PersonalDataItem[] xPath0 = holder1.getTreePath(xItem);
		// The loop stops at length-1 because the last path element is the item itself. For
		// example, the path [company, department, employee] adds only the company and department
		// ids here.
		for (int i=0; i<xPath0.length-1; i++)
			selection.add(xPath0[i].id);
		
		// Selection already changed => we need to refilter and structure changed
		// 							 => fireGlobalUpdate refilters and fires tree update
		holder2.setFilter(filter2);
		tree2.fireGlobalUpdate();
		
		// Создать путь до найденного узла (найденный объект будет в "хвосте" массива)
		PersonalDataItem[] xPath = holder2.getTreePath(xItem);
		TreePath xTreePath = new TreePath(xPath);
		// Выделить путь
		tree2.getTree().setSelectionPath(xTreePath);
		// Визуально же он за границей панели, так что скроллим
		int iRow = tree2.getTree().getRowForPath(xTreePath);
		tree2.getTree().scrollRowToVisible(iRow);
		tree2.getTree().expandRow(iRow);
	}
	
	protected void onDeselectClick() {
		PersonalDataItem[] xSelection = tree2.getSelectionMultiply();
		if (xSelection==null) return;
		
		for (PersonalDataItem xItem : xSelection)
			deselectItem(xItem);
	}
	
	/**
	 * Walks holder2, so only nodes visible on the right are removed. Ancestor ids stay in
	 * selection, so a department left with no selected children still shows on the right.
	 */
	protected void deselectItem(PersonalDataItem xItem) {
		if (xItem == null) return;
		
		// Delete all tree nodes which goes from delete root	
		class DeselectAction implements PersonalDataItemAction {
			public void doAction (PersonalDataItem xTarget) {
				selection.remove(xTarget.id);
			}
		};
		holder2.doActionForItem(xItem, new DeselectAction());
		
		// Change filter here
		holder2.setFilter(filter2);
		
		// Selection already changed => we need to refilter and structure changed
		// 							 => fireGlobalUpdate refilters and fires tree update
		tree2.fireGlobalUpdate();
	}
	
	/**
	 * Department ids are collected into a separate set and removed afterwards, because removing
	 * from selection while iterating over it would throw ConcurrentModificationException. Ids that
	 * holder1 does not know are kept. For example, {5 department, 17 employee} becomes {17}.
	 */
	protected void onOkClick() {
		// Исключаем из выбора подразделения, оставляя только сотрудников
		if (noDeps && !keepDepsInResult) {
			HashSet<Integer> depSet = new HashSet<Integer>();
			for (Integer id: selection) {
				PersonalDataItem xItem = holder1.getById(id);
				if (xItem==null || xItem.isEmp()) continue;
				depSet.add(id);
			}
			for (Integer id: depSet)
				selection.remove(id);
		}
		dispose();
	}
	
	protected void onCancelClick() {
		dispose();
	}
	
	/**
	 * The finally block removes the reader subscriber even if clearing the maps throws.
	 */
	private void closeImpl(){
		try {
			holder1.idToChildren.clear();
			holder2.idToChildren.clear();
		} catch (Exception e) {
			Common.logException(e);
			return;
		} finally {
			DesktopReadersManager.get().removeSubscriber(readerSubscriber);
		}
	}
	
	// Общая инициализация для обоих конструкторов
	protected void initFrame(boolean bAllowCancel) {
		// Uses absolute layout: every child below is placed with fixed setBounds coordinates
		// inside this 770x625 dialog.
		setSize (770,625);		center();
		setLayout(null);
		
		if (isFiredInclude) {
			holder1 = new PersonalDataFiredFiltered();
			holder2 = new PersonalDataFiredFiltered();
			// показываем всех, включая уволенных
			holder1.setFilter(xItem -> true);
		} else {
			holder1 = new PersonalDataFiltered();
			holder2 = new PersonalDataFiltered();
		}
		// Ставим фильтр отбора для правой панели
		holder2.setFilter( filter2 = new SelectionFilter() );
		
		// All
		JPanel xPanel1 = new JPanel();
		xPanel1.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("personal.Chooser.All")));
		xPanel1.setBounds(10, 10, 335, 530);
		xPanel1.setLayout(null);
		add(xPanel1);
		
		tree1 = new PersonalTree(holder1, true, false);
		tree1.setBounds(10, 20, 315, 500);
		tree1.setMultiplySelectionAllowed(true);
		xPanel1.add(tree1);
		
		// Selected 
		JPanel xPanel2 = new JPanel();
		xPanel2.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("personal.Chooser.Selected")));
		xPanel2.setBounds(415, 10, 335, 530);
		xPanel2.setLayout(null);
		add(xPanel2);
		
		tree2 = new PersonalTree(holder2, true, false);
		tree2.setBounds(10, 20, 315, 500);
		tree2.setMultiplySelectionAllowed(true);
		xPanel2.add(tree2);
		
		selectButton = new ToolButton("move-right-double");
		selectButton.setBounds(355, 200, 50, 30);
		add(selectButton);
		selectButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent xEvent) {
				onSelectClick();
	        }
		});
		
		deselectButton = new ToolButton("move-left-double");
		deselectButton.setBounds(355, 240, 50, 30);
		add(deselectButton);
		deselectButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent xEvent) {
				onDeselectClick();
	        }
		});
		
		// Button Ok
		final JButton xOkButton = new JButton(Common.getStr("personal.Chooser.Ok"));
		// With Cancel present, OK moves left to 490 so that Cancel can take 620. Both constructors
		// pass false, so OK sits at 620.
		xOkButton.setBounds(bAllowCancel ? 490 : 620, 550, 120, 30);
		add(xOkButton);
		xOkButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent xEvent) {
				onOkClick();
	        }
		});
		
		if (bAllowCancel) {	
			// Button Cancel
			final JButton xCancelButton = new JButton(Common.getStr("personal.Chooser.Cancel"));
			xCancelButton.setBounds(620, 550, 120, 30);
			add(xCancelButton);
			xCancelButton.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent xEvent) {
					onCancelClick();
		        }
			});
		}//end if (bAllowCancel)
		
		// Подписка на события считывателей
		DesktopReadersManager.get().addSubscriber(readerSubscriber);
	
		addWindowListener(new WindowAdapter() { 
			@Override
			public void windowClosed(WindowEvent e) { 
			    super.windowClosed(e); 
					closeImpl();						
			    } 
		});
	}
	
	/**
	 * initFrame runs while selection is still the empty default set. After the caller's set is
	 * swapped in, the filter is re-applied and the tree rebuilt so the initial choice shows on the
	 * right.
	 */
	protected PersonalChooserFrame(JFrame xOwner, String sTitle, Set<Integer> xSelection, boolean bNoDeps) {
		super(xOwner, sTitle);
		initFrame(false);
		selection = xSelection;
		selection0 = new HashSet<Integer>(selection);
		noDeps = bNoDeps;
		holder2.setFilter(filter2);
		tree2.fireGlobalUpdate();
	}
	
	/**
	 * Same as the other constructor, but it first sets isFiredInclude so that initFrame builds
	 * fired-aware holders.
	 */
	protected PersonalChooserFrame(JFrame xOwner, String sTitle, Set<Integer> xSelection, boolean bNoDeps, boolean isFiredInclude) {
		super(xOwner, sTitle);
		this.isFiredInclude = isFiredInclude;
		initFrame(false);
		selection = xSelection;
		selection0 = new HashSet<Integer>(selection);
		noDeps = bNoDeps;
		// Ставим фильтр отбора для правой панели	
		holder2.setFilter(filter2);
		tree2.fireGlobalUpdate();
	}
	
	// Запуск диалога
	public static void execute(JFrame xOwner, String sTitle, Set<Integer> xSelection, boolean bNoDeps) {
		PersonalChooserFrame xInstance = new PersonalChooserFrame(xOwner, sTitle, xSelection, bNoDeps);
		xInstance.setVisible(true);
	}
	
	// Аналогичны предыдущему
	public static void execute(JFrame xOwner, String sTitle, Set<Integer> xSelection) {
		execute(xOwner, sTitle, xSelection, false);
	}
	
	 public static void execute(JFrame xOwner, String sTitle, Set<Integer> xSelection, boolean bNoDeps, boolean isFiredInclude) {
		PersonalChooserFrame xInstance = new PersonalChooserFrame(xOwner, sTitle, xSelection, bNoDeps, isFiredInclude);
		xInstance.setVisible(true);
	}
	
	// Оставляет в наборе только сотрудников, без подразделений
	public static HashSet<Integer> keepEmpsOnly(HashSet<Integer> xSet) {
		HashSet<Integer> xResult = new HashSet<Integer>();
		for (Integer id: xSet) {
			PersonalDataItem xItem = Database.getPersonalDataHolder().getById(id);
			if (xItem==null || !xItem.isEmp()) continue;
			xResult.add(id);
		}
		return xResult;
	}
	
	/**
	 * Reader key events are skipped while isCodekeyFromReaderProcessing is true.
	 */
	private ReaderSubscriber readerSubscriber = new ReaderSubscriber() {
		
		@Override
		public void desktopReaderProcessKey(String sKey, String sUid) {

			if (!isCodekeyFromReaderProcessing) {
				onCardReaded(sKey, sUid);
			}
			
		}
		
		@Override
		public void desktopReaderProcessError(ReaderError error) {

			// The error is shown on the event thread, and only while the dialog is on screen.
			SwingUtilities.invokeLater(() -> {
				if(isShowing())
					Common.error(PersonalChooserFrame.this, error.toString());
			});
			
		}
	};
	
	private void onCardReaded(String sKey, String sUid) {
		class CardReadHandler implements Runnable {
			
			private String key;
			private String uid;
			
			private CardReadHandler(String key, String uid) {
				this.key = key;
				this.uid = uid;
			}
			@Override
			public void run() {
				onCardReadImpl(key, uid);	
			}
		}
		
		// Hands the key to the Swing event thread, since it touches tree state.
		SwingUtilities.invokeLater(new CardReadHandler(sKey, sUid));
	}
	
	/**
	 * When tree1.searchForKey reports a match, the item then selected in tree1 is moved to the
	 * right panel through selectItem. The flag is held for the duration.
	 */
	private void onCardReadImpl(String key, String uid) {
		PersonalDataItem xPDI;
		isCodekeyFromReaderProcessing = true;
		
		if (tree1.searchForKey(key)) {		
			xPDI = tree1.getSelection();
			if(xPDI!=null){
				selectItem(xPDI);
			}
		}
		isCodekeyFromReaderProcessing = false;	
	}
	
	
	private boolean isCodekeyFromReaderProcessing = false;
	
	
	@Override
	public void dispose() {
		// Both OK and Cancel reach this, so the trees' listeners and search panels are removed
		// before the window is released.
		tree1.deleteListenersAndSearchPanel();
		tree2.deleteListenersAndSearchPanel();
		super.dispose();
	}
	
	/**
	 * Reads the selection field at call time, so the set swapped in by the constructors is used
	 * without recreating the filter.
	 */
	class SelectionFilter implements PersonalDataFilter {
		public boolean isFiltered (PersonalDataItem xItem) {
			return selection.contains(xItem.id);
		}
	};
	
}
