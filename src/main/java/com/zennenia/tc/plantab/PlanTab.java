/*
 * Builds the "Plans" main-window tab: a top toolbar with save, discard, refresh and a drawing-tool
 * panel, a split pane with the floor list and property editor on the left and the plan view on the
 * right, and a bottom strip with the grid checkbox and zoom combo. Choosing a floor loads it from
 * the shared plan data holder into the plan panel, applies the user's edit rights and shows the
 * grid and zoom controls. Zoom flows both ways between the plan panel and the ZoomCombo. Reported
 * edits enable save and discard and disable refresh until a save or discard. The chosen floor,
 * grid flag and scroll position are kept in Session across focus changes.
 */
package com.zennenia.tc.plantab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.plan.floorui.FloorListPanel;
import com.zennenia.tc.plan.floorui.FloorListPanelListener;
import com.zennenia.tc.plan.objects.PlanDataHolderListener;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objparamui.PropEditorPanel;
import com.zennenia.tc.plan.tools.ToolPanel;
import com.zennenia.tc.plan.ui.PlanPanel;
import com.zennenia.tc.plan.ui.PlanPanelListener;
import com.zennenia.tc.plan.ui.ZoomCombo;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Закладка "Планы", содержит слева дерево с планами этажей
 */
public class PlanTab extends MainWindowTab implements FloorListPanelListener, PlanDataHolderListener, Notifier.Callback {
	public static String ICON_NAME = "icon-tab-plan.png";
	/**
	 * Both texts are looked up through Common.getStr once, when the class is initialized.
	 */
	public static String ICON_TEXT = Common.getStr("PlanTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("PlanTab.Title");

	// Панели
	JPanel topPanel;
	/**
	 * The enabled state of these buttons is the tab's "modified" flag. notifyDataModifed,
	 * onSaveClick and onDiscardClick always switch save and discard together, with refresh
	 * opposite. isTabDataModified and discardChanges read only discardButton.
	 */
	ToolButton saveButton;
	ToolButton discardButton;
	ToolButton refreshButton;
	ToolPanel toolPanel;
	
	JSplitPane centerSplitPanel;
	
	JPanel leftPanel;
	JPanel leftTopPanel;
	FloorListPanel floorListPanel;
	JPanel leftBottomPanel;
	PropEditorPanel propEditorPanel;
	
	JPanel rightPanel;
	PlanPanel planPanel; // панель отображения плана
	
	JPanel bottomPanel;
	JPanel rightBottomPanel;
	JCheckBox gridCheck;
	JLabel zoomLabel;
	ZoomCombo zoomCombo;
	
	public PlanTab() {
		this.setLayout(new BorderLayout());
		
		this.topPanel = new JPanel();
		this.topPanel.setPreferredSize(new Dimension(1000, 50));
		this.topPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
		
		this.add(this.topPanel, BorderLayout.NORTH);
		
		this.centerSplitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
		this.centerSplitPanel.setBorder(null);
		this.add(this.centerSplitPanel, BorderLayout.CENTER);
		
		this.bottomPanel = new JPanel();
		this.bottomPanel.setPreferredSize(new Dimension(1000, 30));
		this.add(this.bottomPanel, BorderLayout.SOUTH);
		
		// (1) Настройка верхней панели
		this.topPanel.setLayout(null);
		// Running left coordinate for the absolute layout. Each 40-pixel button moves it by 50,
		// then by 80 after refresh, so toolPanel starts at 10 + 50 + 50 + 80 = 190.
		int x = 10;
		
		this.saveButton = new ToolButton("save");
		this.topPanel.add(this.saveButton);
		this.saveButton.setToolTipText(Common.getStr("PlanTab.Save"));
		this.saveButton.setFocusPainted(false);
		this.saveButton.setBounds(x, 5, 40, 40);
		this.saveButton.setEnabled(false); // сначала все кнопки недоступны
		this.saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PlanTab.this.onSaveClick();
			}			
		});
		x += 50;
		
		this.discardButton = new ToolButton("discard");
		this.topPanel.add(this.discardButton);
		this.discardButton.setToolTipText(Common.getStr("PlanTab.Discard"));
		this.discardButton.setFocusPainted(false);
		this.discardButton.setBounds(x, 5, 40, 40);
		this.discardButton.setEnabled(false); // сначала все кнопки недоступны
		this.discardButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PlanTab.this.onDiscardClick(false);
			}			
		});
		x += 50;		
		
		this.refreshButton = new ToolButton("refresh");
		this.topPanel.add(this.refreshButton);
		this.refreshButton.setToolTipText(Common.getStr("PlanTab.Refresh"));
		this.refreshButton.setFocusPainted(false);
		this.refreshButton.setBounds(x, 5, 40, 40);
		this.refreshButton.setEnabled(true); // кнопка "Обновить" изначально доступна
		this.refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PlanTab.this.onRefreshClick();
			}			
		});
		x += 80;
		
		// (2)
		this.toolPanel = new ToolPanel(ToolPanel.Layout.HORIZONTAL);
		// The tool panel appears only for users with USER_T_EDITPLANS. Per-floor rights later only
		// enable or disable its buttons.
		this.toolPanel.setVisible(ActiveUser.getUser().getFlag("USER_T_EDITPLANS"));
		this.topPanel.add(this.toolPanel);
		this.toolPanel.setLocation(x, 5);
		
		// Each tool change gives the plan panel a fresh XOR mark from the tool panel. The
		// constructor also sets one once, after planPanel exists.
		this.toolPanel.addNotifierListener(this::onToolPanelChangeEvent);
		
		// (3)
		this.leftPanel = new JPanel();
		this.leftPanel.setPreferredSize(new Dimension(300, 100));
		// The 230-pixel minimum limits how far the split divider can squeeze the left side.
		this.leftPanel.setMinimumSize(new Dimension(230, 100));
		this.leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		this.centerSplitPanel.setLeftComponent(this.leftPanel);
		
		this.rightPanel = new JPanel();
		this.centerSplitPanel.setRightComponent(this.rightPanel);
		
		BorderLayout layoutManager = new BorderLayout();
		layoutManager.setVgap(4);
		this.leftPanel.setLayout(layoutManager);
		
		this.leftTopPanel = new JPanel();
		this.leftPanel.add(this.leftTopPanel, BorderLayout.CENTER);
		
		this.leftBottomPanel = new JPanel();
		// In SOUTH with a fixed 240-pixel height, the property editor keeps its size while the
		// floor list in CENTER takes the rest.
		this.leftBottomPanel.setMinimumSize(new Dimension(230, 240));
		this.leftBottomPanel.setPreferredSize(new Dimension(300, 240));
		this.leftPanel.add(this.leftBottomPanel, BorderLayout.SOUTH);
		
		// (4)
		this.floorListPanel = new FloorListPanel(Database.getPlanDataHolder());
		// Floor-list selection reaches onFloorSelectionChanged through this registration.
		this.floorListPanel.addListener(this);
		this.leftTopPanel.setLayout(new BorderLayout());
		this.leftTopPanel.add(this.floorListPanel);
		
		// (4) Редактор свойств предмета
		this.leftBottomPanel.setLayout(new BorderLayout());
		this.propEditorPanel = new PropEditorPanel();
		this.leftBottomPanel.add(this.propEditorPanel);
		// Hidden until exactly one plan object is selected (see onPlanSelectionChanged). Its edits
		// arrive in call().
		this.propEditorPanel.setVisible(false);
		this.propEditorPanel.addNotifierListener(this);
		
		// (5)
		this.rightPanel.setLayout(new BorderLayout());
		this.planPanel = new PlanPanel();
		// Initial read-only state from the global flag only. onFloorSelectionChanged narrows it
		// per floor.
		this.planPanel.setReadOnly(!ActiveUser.getUser().getFlag("USER_T_EDITPLANS")); // Если нет доступа к правам на редакцию - запрет редактирования панели
		this.rightPanel.add(this.planPanel, BorderLayout.CENTER);
		
		// (5) Слушаем события
		this.planPanel.addPlanPanelListener(new PlanPanelListener(){
			@Override
			public void onZoomChanged() {
				PlanTab.this.onPlanPanelZoomChanged();
			}
			
			@Override
			public void onFloorChangeRequested(int targetFloor) {
				// A floor switch asked for by the plan panel is handed to the floor list rather
				// than loaded here.
				PlanTab.this.floorListPanel.setSelectedFloor(targetFloor);
			}
		});
		// Grid display and alignment start on, matching gridCheck, which is created selected.
		this.planPanel.getRenderingContext().setShowAutoGrid(true);
		this.planPanel.getRenderingContext().setGridAutoAlign(true);
		
		// Инструмент рисования
		this.planPanel.setToolXorMark(this.toolPanel.createXorMark());
		
		// (6)
		this.bottomPanel.setLayout(new BorderLayout());
		
		this.rightBottomPanel = new JPanel();
		this.rightBottomPanel.setPreferredSize(new Dimension(300, 100));		
		this.bottomPanel.add(this.rightBottomPanel, BorderLayout.EAST);		
		// Fixed bounds inside the 300-pixel panel: checkbox at 0–70, label at 70–140, combo at
		// 150–290.
		this.rightBottomPanel.setLayout(null);
		
		this.gridCheck = new JCheckBox(Common.getStr("PlanTab.Grid"));
		this.rightBottomPanel.add(this.gridCheck);
		this.gridCheck.setBounds(0, 5, 70, 20);
		this.gridCheck.setSelected(true);
		// The checkbox, label and combo stay hidden until a real floor is shown.
		// onFloorSelectionChanged toggles all three together.
		this.gridCheck.setVisible(false); // сначала невидим
		this.gridCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PlanTab.this.onGridCheckChanged();
			}			
		});		
		
		this.zoomLabel = new JLabel(Common.getStr("PlanTab.Scale"));
		this.rightBottomPanel.add(this.zoomLabel);
		this.zoomLabel.setBounds(70, 5, 70, 20);
		this.zoomLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.zoomLabel.setVisible(false); // сначала невидим
		
		// (7)
		this.zoomCombo = new ZoomCombo();
		this.rightBottomPanel.add(this.zoomCombo);
		this.zoomCombo.setBounds(150, 5, 140, 20);
		this.zoomCombo.setVisible(false); // сначала невидим
		// Combo-to-panel direction. The reverse goes through onPlanPanelZoomChanged and
		// ZoomCombo.update, which does not notify listeners, so the two cannot loop.
		this.zoomCombo.addNotifierListener(() -> this.onZoomComboChanged());
		
		// Доступ к текущим данным
		Database.getPlanDataHolder().addListener(this);
	}
	
	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		// Восстанавливаем выбранный этаж (если он есть)
		if(Session.getParam("SelectedFloorId") == null || Session.getParam("IsGridUsed") == null || Session.getParam("SelectedFloorId") == null) {
			// Нет явно указанного этажа
		} else {
			// Defaults used when a value is absent: grid on, scroll at 0,0.
			int iFloorId = 0;
			boolean bGridUsed = true;
			int iHorizontalScroll = 0;
			int iVerticalScroll = 0;
			
			try {
				// Any parse failure is logged and the whole restore is skipped. That return, like
				// the -1 one, also skips the visible-entities check at the end.
				iFloorId = Integer.parseInt(Session.getParam("SelectedFloorId"));
				
				// -1 is what onFocusLost stores when no floor was displayed.
				if(iFloorId == -1) {
					// Этаж не выбран, ничего не восстанавливаем
					return;
				}
				
				// onFocusLost stores 1 or 0. Any other number counts as grid off.
				bGridUsed = Integer.parseInt(Session.getParam("IsGridUsed")) == 1;
				
				// Scroll is restored only when both keys exist, otherwise it stays at 0,0.
				if(Session.getParam("PlanTab.FloorHorizontalScrollValue") != null && Session.getParam("PlanTab.FloorVerticalScrollValue") != null) {
					iHorizontalScroll = Integer.parseInt(Session.getParam("PlanTab.FloorHorizontalScrollValue"));
					iVerticalScroll = Integer.parseInt(Session.getParam("PlanTab.FloorVerticalScrollValue"));
				} 
			} catch(Exception xE) {
				Common.logException(xE);
				return;
			}
			
			// Из базы взять этот этаж (он должен там лежать)
			planPanel.setData(Database.getPlanDataHolder(), iFloorId);
			// A null floor after setData means the stored id no longer matched a floor in the
			// holder.
			if(planPanel.getRenderingContext().getFloor() == null) {
				// Этаж отсутствует или не совпал, уходим
				return;
			}
			
			// Calling the selection handler directly applies rights, control visibility and the
			// combo's rendering context, just as a user selection would.
			this.onFloorSelectionChanged(planPanel.getRenderingContext().getFloor()); // ручками выбираем этаж
			this.floorListPanel.setSelectedFloor(iFloorId); // выделяем в списке
			
			// Флаг "Показывать сетку"
			this.gridCheck.setSelected(bGridUsed);
			// Programmatic setSelected fires no ActionEvent in Swing, so the grid state is pushed
			// to the rendering context explicitly.
			this.onGridCheckChanged();
			
			// Положение скролла
			planPanel.setHorizontalScrollValue(iHorizontalScroll);
			planPanel.setVerticalScrollValue(iVerticalScroll);
		}
		
		// Reached after a restore or when no floor was stored.
		if(!this.hasVisibleEntities()) {
			// Нет видимых пользователю сущностей, выводим соответствующее сообщение
			//
			// Показываем отложенно (чтобы сначала показать основную форму, а затем уже диалоговое окно с сообщением)
			SwingUtilities.invokeLater(this::showNoEntitiesInfo);
		}
	}

	@Override
	public void onFocusLost() {
		// Нужно отказаться от выбранных объектов (чтобы при переключении на другую закладку не
		// слать им команды изменения настроек (например, при нажатии на Del )
		Database.getPlanDataHolder().clearSelection();
		
		// Запоминаем - выбран ли текущий этаж
		if(planPanel.getRenderingContext().getFloor() != null) {
			// Floor id, grid flag as 1/0 and both scroll positions, in the form onFocusGet parses
			// back.
			Session.setParam("SelectedFloorId", planPanel.getRenderingContext().getFloor().getId());
			Session.setParam("IsGridUsed", gridCheck.isSelected() ? 1 : 0);
			Session.setParam("PlanTab.FloorVerticalScrollValue", planPanel.getVerticalScrollValue());
			Session.setParam("PlanTab.FloorHorizontalScrollValue", planPanel.getHorizontalScrollValue());
		} else {
			// Marks "no floor" so onFocusGet restores nothing.
			Session.setParam("SelectedFloorId", -1);
		}
	}	
	
	@Override
	public boolean isTabDataModified() {
		return this.discardButton.isEnabled(); // если кнопка "Отменить" доступна - данные изменены
	}

	@Override
	public void discardChanges() {
		if(this.discardButton.isEnabled()) {
			// true skips the confirmation dialog, because the caller has already decided to drop
			// the changes.
			this.onDiscardClick(true);
		}
	}	
	
	/**
	 * Обработчик выбора/снятия выбора с этажа
	 */
	@Override
	public void onFloorSelectionChanged(PlanFloor floor) {
		// Catalog entries are treated the same as having no floor.
		if( floor != null && !floor.isCatalog() ) {
			// Этаж не пустой и реальный, готовим 
			Database.getPlanDataHolder().clearSelection();
			
			int floorId = floor.getId();
			this.planPanel.setData(Database.getPlanDataHolder(), floorId);
			this.planPanel.updateRc(); // при переключении не надо скроллить/задумываться о сохранении зума, сбрасываем
			// updateRenderingContext re-clamps the combo's stored zoom to the new page size and
			// refreshes its text without notifying listeners.
			this.zoomCombo.updateRenderingContext(this.planPanel.getRenderingContext());
			
			this.gridCheck.setVisible(true);
			this.zoomLabel.setVisible(true);
			this.zoomCombo.setVisible(true);
			
			// - Определяем, можно ли править данный этаж?
			boolean canEdit = ActiveUser.getUser().getFlag("USER_T_EDITPLANS") // есть общий флаг разрешения
			      && ActiveUser.getUser().canEditPlanFloor(floor.getCatalogId()); // разрешен и данный этаж в данном плане
			
			this.toolPanel.setButtonsEnabled(canEdit);
			
			this.planPanel.setReadOnly(!canEdit);
			this.propEditorPanel.setReadOnly(!canEdit);			
		} else {
			// Этаж пустой или фиктивный, скрываем
			this.planPanel.setData(Database.getPlanDataHolder(), -1);
			this.toolPanel.setButtonsEnabled(false);
			this.gridCheck.setVisible(false);
			this.zoomLabel.setVisible(false);
			this.zoomCombo.setVisible(false);
			
			Database.getPlanDataHolder().clearSelection();
		}
	}
	
	/**
	 * Изменен этаж, нужно обновить представление
	 */
	@Override
	public void onFloorModified(PlanFloor floor) {
		if(floor == null) {
			return;
		}
		
		// Reference comparison: only the floor object currently displayed is reloaded.
		if(this.planPanel.getRenderingContext().getFloor() != floor) {
			// От этого плана мы уже ушли, информацию по нему обновлять не надо
			return;
		}
		
		int floorId = floor.getId();
		// Reload and re-clamp zoom the same way as on selection, since the page size may have
		// changed.
		this.planPanel.setData(Database.getPlanDataHolder(), floorId);
		
		this.planPanel.updateRc(); // при переключении не надо скроллить/задумываться о сохранении зума, сбрасываем
		this.zoomCombo.updateRenderingContext(this.planPanel.getRenderingContext());
	}	
	
	/**
	 * Этаж добавлен
	 */
	public void onFloorAdded(PlanFloor floor) {
		// Adding a floor counts as an unsaved change.
		this.notifyDataModifed();
	}

	/**
	 * Этаж удален
	 */
	public void onFloorDeleted(PlanFloor floor) {
		// Deleting a floor counts as an unsaved change.
		this.notifyDataModifed();
	}	
	
	/**
	 * Изменился инструмент рисования на панели
	 */
	private void onToolPanelChangeEvent() {
		this.planPanel.setToolXorMark(this.toolPanel.createXorMark());
	}
	
	/**
	 * Изменился зум на панели плана - обновляем значение в выпадающем списке
	 */
	private void onPlanPanelZoomChanged() {
		// update sets the combo's zoom and text without notifying, so the plan panel is not zoomed
		// again.
		this.zoomCombo.update(this.planPanel.getRenderingContext(), this.planPanel.getZoom());
	}

	/**
	 * Изменилось выделение предметов на плане
	 */
	@Override
	public void onPlanSelectionChanged() {
		PlanObject[] sel = Database.getPlanDataHolder().getSelection();
		
		// A null selection or more than one object hides the editor and clears its object.
		if(sel != null && sel.length == 1) {
			propEditorPanel.setObject(sel[0]);
			this.propEditorPanel.setVisible(true);
		} else {
			propEditorPanel.setObject(null);
			this.propEditorPanel.setVisible(false);
		}
	}
	
	@Override
	public void onPlanDataPossiblyChanged() {
		// The selection is re-evaluated too, since the edited or removed object may be the one in
		// the editor.
		this.notifyDataModifed();
		this.onPlanSelectionChanged();
	}	

	@Override
	public void onPlanFloorListDataChanged() {
		// ничего не делаем
	}	
	
	@Override
	public void call() {
		// это сюда прилетает от propEditorPanel, так что считаем что модифицировали данные
		this.notifyDataModifed();
		// Repaint so property edits appear on the plan at once.
		this.planPanel.repaint();
	}	
	
	private void onGridCheckChanged() {
		boolean isGridOn = gridCheck.isSelected();
		// One checkbox drives both the automatic grid display and grid alignment.
		this.planPanel.getRenderingContext().setShowAutoGrid(isGridOn);
		this.planPanel.getRenderingContext().setGridAutoAlign(isGridOn);
		
		this.planPanel.repaint();
	}
	
	private void onZoomComboChanged() {
		// The combo has already clamped this value with its own fixZoomValue.
		this.planPanel.setZoom(this.zoomCombo.getZoomValue());
	}
	
	/**
	 * Нотификация, что изменены данные, - в результате активируем кнопки и блокируем обновление информации
	 */
	private void notifyDataModifed() {
		this.saveButton.setEnabled(true);
		this.discardButton.setEnabled(true);
		this.refreshButton.setEnabled(false);
	}
	
	/**
	 * Нажатие на кнопку "Сохранить"
	 */
	private void onSaveClick() {
		try {
			// On SQLException the error is shown and the buttons keep the modified state, so the
			// user can retry or discard.
			Database.getPlanDataHolder().saveChangesToDb();
		} catch (SQLException e) {
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return;
		}
		
		if(this.planPanel.getRenderingContext().getFloor() != null) {
			// The current floor is reloaded from the holder after saving. -1 when none is shown.
			this.planPanel.setData(Database.getPlanDataHolder(), this.planPanel.getRenderingContext().getFloor().getId());
		} else {
			this.planPanel.setData(Database.getPlanDataHolder(), -1);
		}
		this.floorListPanel.repaint();
		
		// The buttons return to the unmodified state only after a successful save.
		this.saveButton.setEnabled(false);
		this.discardButton.setEnabled(false);
		this.refreshButton.setEnabled(true);
	}
	
	/**
	 * Нажатие на кнопку "Отменить"
	 */
	private void onDiscardClick(boolean dontAsk) {
		// Ask only for the toolbar button. discardChanges passes true.
		if(!dontAsk && !Common.askConfirm(this, Common.getStr("PlanTab.Discard.Confirm"))) {
			return;
		}
		
		// Reloads the holder from the database, dropping unsaved changes, then resets the buttons
		// and selection.
		Database.getPlanDataHolder().updateFromDb();
		
		this.saveButton.setEnabled(false);
		this.discardButton.setEnabled(false);
		this.refreshButton.setEnabled(true);
		
		Database.getPlanDataHolder().clearSelection();
	}
	
	/**
	 * Нажатие на кнопку "Обновить"
	 */
	private void onRefreshClick() {
		// Reachable only while refresh is enabled, that is, with no unsaved changes.
		Database.getPlanDataHolder().updateFromDb();
	}
	
	/**
	 * Проверяет - есть ли этажи, которые пользователь может просматривать
	 */
	private boolean hasVisibleEntities() {
		TreeBuilder<PlanFloor> treeBuilder = Database.getPlanDataHolder().getTreeBuilder();
		// Filters the floor tree from its root with the user's canSeeEntity check. An empty result
		// means nothing is visible.
		Set<PlanFloor> available = TreeUtils.filterTree(treeBuilder.getRoot(), treeBuilder::getChildren, ActiveUser.getUser()::canSeeEntity);
		return !available.isEmpty();
	}
	
	/**
	 * Вывод сообщения "Нет видимых пользователю сущностей"
	 */
	private void showNoEntitiesInfo() {
		// Called through invokeLater from onFocusGet.
		Common.info(this, Common.getStr("PlanTab.Info.NoAvailableEntities"));
	}	
}
