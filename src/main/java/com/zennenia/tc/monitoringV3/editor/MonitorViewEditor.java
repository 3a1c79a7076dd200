/*
 * Edits one monitoring view in a dialog. The toolbox on top edits the view name and picks a frame,
 * the palette on the left picks what to place, the frame editor in the center edits the picked
 * frame, and the properties panel on the right shows the selected item. Listeners tie them
 * together: a frame change in the toolbox loads that frame into the editor and sets its aspect
 * ratio, selecting an item fills the properties panel, and adding an item resets the palette.
 * execute hands the view to the toolbox, shows the dialog, then returns result, which only the OK
 * path sets to true after every check passes.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.tools.FixedArContainer;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

// Редактор вида
public class MonitorViewEditor extends TCDialog {
	// Цвет неактивного фона
	private static final Color inactiveEditorColor = ColorHandler.BackgroundColor.THEME_DESKTOP.getColor();
	private MonitorToolBoxPanel toolBox;
	private ChooseItemPanel chooseItem;
	private JPanel okCancelPanel;
	private JButton okButton;
	private JButton cancelButton;
	
	private MonitorItemPropertiesPanel objectProperties;
	private MonitorFrameEditor frameEditor;
	private FixedArContainer frameEditorARConteiner;

	private MonView view;
	private boolean result;
	
	public MonitorViewEditor(JDialog xOwner) {
		super(xOwner, Common.getStr("MonitoringV3.MonitorViewEditor.MonitorViewEditorDialogName"));
		initialize();
	}
	
	public MonitorViewEditor(JFrame xOwner) {
		super(xOwner, Common.getStr("MonitoringV3.MonitorViewEditor.MonitorViewEditorDialogName"));
		initialize();
	}
	
	// Инициализация
	private void initialize() {
		// The dialog's size, preferred size and minimum size are all fixed at 1070x720, so it can
		// grow when resized but never shrink below its start size.
		setLayout(new BorderLayout());
		setSize(1070, 720);
		setPreferredSize(new Dimension(1070, 720));
		setMinimumSize(new Dimension(1070, 720));
		setResizable(true);
		getRootPane().setDoubleBuffered(true);
		center();

		toolBox = new MonitorToolBoxPanel(); // Инициализация тулбокса
		// При изменении кадра дёргаем функцию обработки изменения кадра
		toolBox.addFrameChangedListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				onFramesBoxChanged();
			}
		});
		add(toolBox, BorderLayout.NORTH);
		
		chooseItem = new ChooseItemPanel(); // Инициализация выбора элемента
		chooseItem.setMinimumSize(new Dimension(85, 400));
		chooseItem.setPreferredSize(new Dimension(85, 400));
		// onItemChoosen copies the palette's action type into the frame editor, which then uses it
		// for the next placement.
		chooseItem.addNotifierListener(this::onItemChoosen);
		add(chooseItem, BorderLayout.WEST);
		
		objectProperties = new MonitorItemPropertiesPanel(); // Инициализация свойства элемента
		// При изменении источника событий дёргаем функцию обработки
		objectProperties.addEventsSourceChangedListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onEventsSourceChanged();
			}
		});
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(objectProperties, BorderLayout.CENTER);
		
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setPreferredSize(new Dimension(290, 300));
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.EAST);

		frameEditor = new MonitorFrameEditor(); // Инициализация редактора кадров
		// При выборе элемента дёргаем функцию обработки
		frameEditor.addItemSelectedListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onItemSelected();
			}
		});
		// При добавлении элемента дёргаем функцию обработки
		frameEditor.addItemAddedListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onItemAdded();
			}
		});

		// The frame editor is wrapped in this container, and the container's ratio is set for each
		// frame in onFramesBoxChanged.
		frameEditorARConteiner = new FixedArContainer(frameEditor); 
		frameEditorARConteiner.setBackground(inactiveEditorColor);
		add(frameEditorARConteiner, BorderLayout.CENTER);

		// Описание логики работы панели для кнопок OK и "Отмена"
		okCancelPanel = new JPanel();
		okCancelPanel.setLayout(null);
		okCancelPanel.setMinimumSize(new Dimension(500, 40));
		okCancelPanel.setPreferredSize(new Dimension(500, 40));
		okCancelPanel.addComponentListener(new ComponentAdapter() {
		    public void componentResized(ComponentEvent e) {
				// The panel has no layout manager, so the buttons are placed by hand on every
				// resize. At width 1070, Cancel sits at x=910 and OK at x=750, each 150 wide,
				// leaving a 10 px gap between them and at the right edge.
				cancelButton.setLocation(okCancelPanel.getWidth() - 160, 5);
		    	okButton.setLocation(okCancelPanel.getWidth() - 320, 5);
		    }
		});
		
		okButton = new JButton(Common.getStr("Common.ok"));
		okButton.setSize(150, 30);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOkButtonClicked();
			}
		});
		okCancelPanel.add(okButton);
		
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.setSize(150, 30);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelButtonClicked();
			}
		});
		okCancelPanel.add(cancelButton);
		
		add(okCancelPanel, BorderLayout.SOUTH);

		// result starts false, so closing the window without OK makes execute return false.
		result = false;
	}
	
	// Функция обработки нажатия кнопки OK
	private void onOkButtonClicked() {
		StringBuilder errorText = new StringBuilder();
		errorText.append(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.PreErrorSave"));

		int n = 0;
		// toolBox.getCurrentView() is the same view that execute stored in the view field, because
		// execute passes it to toolBox.setView.
		for (int iFrame = 0; iFrame < toolBox.getCurrentView().getFrameCount(); iFrame++) {
			List<MonItem> monItems = toolBox.getCurrentView().getFrame(iFrame).getItems();
			Set<Integer> idsOfExcludedEvents = new HashSet<Integer>();
			idsOfExcludedEvents.add(0);
			// Every pair (i, j) with i < j is compared within one frame. Id 0 is preset as
			// excluded, so buttons with cond id 0 are never reported. After each outer item its id
			// is excluded, so for three buttons A, B, C with id 5, only A-B and A-C are reported
			// and B-C is skipped.
			for (int iMonItem = 0; iMonItem < monItems.size() - 1; iMonItem++) {
				for (int jMonItem = iMonItem + 1; jMonItem < monItems.size(); jMonItem++) {
					// Only pairs where both items are BUTTONs are checked, and the match uses primitive ==, so
					// getCondId must return an int for the comparison to hold.
					if ((monItems.get(iMonItem).getItemType().equals(MonItem.ItemType.BUTTON))
							&& (monItems.get(jMonItem).getItemType().equals(MonItem.ItemType.BUTTON))
							&& (!idsOfExcludedEvents.contains(monItems.get(iMonItem).getCondId()))
							&& (monItems.get(iMonItem).getCondId() == monItems.get(jMonItem).getCondId())) {
						String eventName = getEventName(monItems.get(iMonItem).getCondId());
						String itemNameGoingToAssignEvent = (monItems.get(jMonItem).getTPFormat().isEmpty()) ?
								Common.getStr("EventTab.buttonWithoutText") :
								monItems.get(jMonItem).getTPFormat();
						String itemNameAlreadyWithEvent = (monItems.get(iMonItem).getTPFormat().isEmpty()) ?
								Common.getStr("EventTab.buttonWithoutText") :
								monItems.get(iMonItem).getTPFormat();
						n++;
						errorText.append(n + ". ").append(Common.getStr("MonitoringV3.ViewEditor.SeveralButtonsWithSameEvent",
										eventName, itemNameGoingToAssignEvent, itemNameAlreadyWithEvent));
					}
				}
				idsOfExcludedEvents.add(monItems.get(iMonItem).getCondId());
			}
		}

		// isValidateName writes the edited name into the view when it is valid, so this call also
		// commits the name. Its flag is refreshed by every text change, including the setText done
		// in setView.
		if (!toolBox.isValidateName()) {
			n++;
			errorText.append(n + ". ").append(Common.getStr("MonitoringV3.ViewEditor.IncorrectViewName"));
		}

		// checkView and checkFrame take the running error count, append their own numbered
		// messages and return the new count, so numbering continues across all checks.
		n = view.checkView(errorText, n);
		for (int i = 0; i < view.getFrameCount(); ++i) {
			n = view.getFrame(i).checkFrame(errorText, n);
		}
		
		// Any nonzero count aborts the save. The dialog stays open with result unchanged and shows
		// every collected message at once.
		if (n != 0) {
			errorText.append(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.PostErrorSave"));
			InfoTextDialog.execute(this, Common.getStr("Common.error"), errorText.toString());
			return;
		}

		result = true;
		this.dispose();
	}
	
	// Функция обработки нажатия кнопки Отмена
	private void onCancelButtonClicked() {
		result = false;
		this.dispose();
	}
	
	// Функция обработки изменения источника событий
	private void onEventsSourceChanged() {
		frameEditor.repaint();
	}

	// Функция обработки выбора элемента
	private void onItemSelected() {
		objectProperties.setItem(frameEditor.getSelectedItem());
		// After the properties panel is filled, keyboard focus goes back to the frame editor.
		frameEditor.requestFocusInWindow();
	}
	
	// Функция обработки добавления элемента в кадр
	private void onItemAdded() {
		chooseItem.resetButtons();
	}

	// Функция обработки изменения кадра в списке
	private void onFramesBoxChanged() {
		// Если после изменения кадр не выбран - скрываем редактор кадров и выходим
		if (toolBox.getSelectedFrame() == null) {
			// No frame is selected when the combo holds only its empty placeholder string, so the
			// editor is hidden and the aspect ratio is not touched.
			frameEditor.setVisible(false);
			return;
		}

		frameEditor.setVisible(true);
		frameEditor.setFrame(toolBox.getSelectedFrame());
		
		Rectangle borders = toolBox.getSelectedFrame().getBorders(); 
		// The ratio is width over height in double arithmetic. For example, borders of 1600x900
		// give about 1.78.
		frameEditorARConteiner.setAr(((double)borders.width) / ((double)borders.height));
		chooseItem.resetButtons();
	}

	// Функция обработки выбора элемента для добавления в кадр
	private void onItemChoosen() {
		frameEditor.setActionType(chooseItem.getActionType());
	}

	// Обработчик вызова окна
	public boolean execute(MonView view) {
		// В аргумент передаём текущий вид
		setTitle(Common.getStr("MonitoringV3.MonitorViewEditor.MonitorViewEditorDialogName") + " ["+view.getName() + "]");
		this.view = view;
		toolBox.setView(view);
		// result is read right after setVisible(true) returns, so it reports whichever of OK or
		// Cancel last ran.
		setVisible(true);
		return result;
	}
	
	/**
	 * Borrows a pooled connection and returns the NAME of the EVCOND row with this id. It returns
	 * an empty string when no row matches, or when any exception occurs, after showing a database
	 * error.
	 */
	private String getEventName(int eventId) {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT NAME FROM EVCOND WHERE ID = " + eventId);
			if (!xSqlRes.next()) {
				return "";
			}
			return xSqlRes.getString("NAME");
		}
		catch (Exception xE) {
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return "";
		}
		finally {
			// The finally block runs on every return and on the exception path, so the connection
			// is always handed back to the pool.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
}
