package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.monitoringV3.dialogs.AddEditFrameDialog;
import com.zennenia.tc.monitoringV3.dialogs.CopyFrameDialog;
import com.zennenia.tc.monitoringV3.dialogs.FrameShowDialog;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.monitoringV3.sqlobjects.MonViewsManager;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// Панель с тулбоксом
public class MonitorToolBoxPanel extends JPanel {
	private JTextField name;				// Название вида
	private AbstractTextFieldValidator nameValidator;// Валидатор имени
	private JLabel framesLabel;			// Заголовок "Кадры"
	private FilterableComboBox framesBox;	// Список с кадрами
	private ToolButton addFrameButton;		// Кнопка добавления кадра
	private ToolButton removeFrameButton;	// Кнопка удаления кадра
	private ToolButton editFrameButton;		// Кнопка редактирования кадра
	private ToolButton copyFrameButton;		// Кнопка копирования кадра
	private ToolButton showFrameButton;		// Кнопка просмотра кадра
	private MonView currentView;			// Текущий вид
	private boolean isValidate;
	
	// Конструктор
	public MonitorToolBoxPanel() {
		setMinimumSize(new Dimension(400, 50));
		setPreferredSize(new Dimension(400, 50));
		setLayout(null);
		
		// Отрисовка левой части для названия
		JPanel leftToolBoxPanel = new JPanel();
		leftToolBoxPanel.setBorder(new TitledBorder(""));
		leftToolBoxPanel.setBounds(5, 2, 295, 46);
		leftToolBoxPanel.setLayout(null);
		add(leftToolBoxPanel);

		// Отрисовка правой части для кадров
		JPanel rightToolBoxPanel = new JPanel();
		rightToolBoxPanel.setBorder(new TitledBorder(""));
		rightToolBoxPanel.setBounds(310, 2, 480, 46);
		rightToolBoxPanel.setLayout(null);
		add(rightToolBoxPanel);
		
		// Отрисовка текстового пояснения имени вида
		JLabel nameString = new JLabel(Common.getStr("MonitoringV3.AddEditViewDialog.Name"));
		nameString.setBounds(5, 13, 125, 20);
		leftToolBoxPanel.add(nameString);
		
		// Отрисовка поля ввода имени вида
		name = new RestrictedField(200);
		name.setBounds(130, 13, 160, 20);
		name.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onNameEdited();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onNameEdited();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
		leftToolBoxPanel.add(name);

		// Логика валидации поля ввода
		nameValidator = new AbstractTextFieldValidator() {
			@Override
			public boolean validate(String value) {
				// An empty name or one starting with "$" is always rejected before the duplicate
				// check.
				if (value.equals("") || value.startsWith("$")) {
					return false;
				} else {
					// Keeping the view's own current name counts as valid even though that name is
					// already in MonViewsManager.
					if (value.equals(currentView.getName())) {
						return true;
					}
					for (int i = 0; i < MonViewsManager.get().getViewsCount(); ++i) {
						if (MonViewsManager.get().getView(i).getName().equals(value)) {
							return false;
						}
					}
					return true;
				}
			}
		};
		nameValidator.bindTo(name);
		
		// Отрисовка заголовка "Кадры"
		framesLabel = new JLabel(Common.getStr("MonitoringV3.ViewEditor.ToolBox.Frame"));
		framesLabel.setBounds(5, 13, 40, 20);
		rightToolBoxPanel.add(framesLabel);
		
		// Инициализация списка с кадрами
		framesBox = new FilterableComboBox();
		framesBox.setBounds(50, 13, 200, 20);
		// The empty string entry marks "no frame selected"; getSelectedFrame maps any String item
		// to null.
		framesBox.addItem("");
		rightToolBoxPanel.add(framesBox);
		
		// Отрисовка и описание кнопки "Добавить кадр"
		addFrameButton = new ToolButton("add-item");
		addFrameButton.setBounds(255, 3, 40, 40);
		addFrameButton.setFocusPainted(false);
		addFrameButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ToolBox.AddFrame"));
		addFrameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onAddFrameButtonClicked();
			}
		});
		rightToolBoxPanel.add(addFrameButton);
		
		// Отрисовка и описание кнопки "Удалить кадр"
		removeFrameButton = new ToolButton("del-item");
		removeFrameButton.setBounds(300, 3, 40, 40);
		removeFrameButton.setFocusPainted(false);
		removeFrameButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ToolBox.RemoveFrame"));
		removeFrameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onRemoveFrameButtonClicked();
			}
		});
		rightToolBoxPanel.add(removeFrameButton);
		
		// Отрисовка и описание кнопки "Редактировать кадр"
		editFrameButton = new ToolButton("edit-item");
		editFrameButton.setBounds(345, 3, 40, 40);
		editFrameButton.setFocusPainted(false);
		editFrameButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ToolBox.EditFrame"));
		editFrameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onEditFrameButtonClicked();
			}
		});
		rightToolBoxPanel.add(editFrameButton);
		
		// Отрисовка и описание кнопки "Копировать кадр"
		copyFrameButton = new ToolButton("copy");
		copyFrameButton.setBounds(390, 3, 40, 40);
		copyFrameButton.setFocusPainted(false);
		copyFrameButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ToolBox.CopyFrame"));
		copyFrameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onCopyFrameButtonClicked();
			}
		});
		rightToolBoxPanel.add(copyFrameButton);

		// Отрисовка и описание кнопки "Просмотр кадра"
		showFrameButton = new ToolButton("show-win");
		showFrameButton.setBounds(435, 3, 40, 40);
		showFrameButton.setFocusPainted(false);
		showFrameButton.setToolTipText(Common.getStr("MonitoringV3.ViewEditor.ToolBox.ShowFrame"));
		showFrameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onShowFrameButtonClicked();
			}
		});
		rightToolBoxPanel.add(showFrameButton);
		
		// Описание логики прослушивания изменения кадра
		addFrameChangedListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onFrameChanged();
			}
		});
	}
	
	// Функция обработки изменения кадра
	private void onFrameChanged() {
		// Если кадр не выбран - дизейблим соответствующие кнопки, иначе - интерактив включен
		if (getSelectedFrame() == null) {
			removeFrameButton.setEnabled(false);
			editFrameButton.setEnabled(false);
			showFrameButton.setEnabled(false);
		} else {
			removeFrameButton.setEnabled(true);
			editFrameButton.setEnabled(true);
			showFrameButton.setEnabled(true);
		}
	}
	
	// Функция обработки нажатия на кнопку "Добавить кадр"
	private void onAddFrameButtonClicked() {
		// Запуск диалогового окна для добавления кадра
		JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
		AddEditFrameDialog addFrameDialog = new AddEditFrameDialog(parent,
				Common.getStr("MonitoringV3.AddEditFrameDialog.AddFrameDialogName"));
		
		// Обновление списка кадров при добавлении нового
		MonFrame newFrame = addFrameDialog.execute(currentView);
		// A null result means the dialog was cancelled, and the list stays as it is.
		if (newFrame != null) {
			updateFrameBox();
			// The list is rebuilt first so the new frame is among the items before it is selected.
			framesBox.setSelectedItem(newFrame);
		}
	}
	
	// Функция обработки нажатия на кнопку "Удалить кадр"
	private void onRemoveFrameButtonClicked() {
		// Если кадр не выбран - ничего не делаем
		if (getSelectedFrame() == null)
			return;
		
		// Запуск окна подтверждения удаления кадра
		JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
		if (!Common.askConfirm(parent,
				String.format(Common.getStr("MonitoringV3.ViewEditor.ToolBox.ConfirmDeleteFrame"), getSelectedFrame().getName()))) 
			return;

		// Удаляем выбранный кадр
		currentView.removeFrame(getSelectedFrame());

		// Обновляем список кадров
		updateFrameBox();
	}
	
	// Функция обработки нажатия на кнопку "Редактировать кадр"
	private void onEditFrameButtonClicked() {
		// Если кадр не выбран - выходим
		if (getSelectedFrame() == null) 
			return;

		// Запуск диалогового окна для редактирования кадра
		JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
		AddEditFrameDialog addFrameDialog = new AddEditFrameDialog(parent,
				Common.getStr("MonitoringV3.AddEditFrameDialog.EditFrameDialogName"));
		
		// Обновление списка кадров при корректном редактировании предыдущего
		if (addFrameDialog.execute(currentView, getSelectedFrame())) {
			// Re-firing the combo box listeners with a null event makes every owner refresh its
			// view of the edited frame, even though the selection itself did not change.
			for (ActionListener l : framesBox.getActionListeners())
				l.actionPerformed(null);
			// И перерисовываем список кадров
			framesBox.repaint();
		}
	}
	
	// Функция обработки нажатия на кнопку "Копировать кадр"
	private void onCopyFrameButtonClicked() {
		JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
		// The copy dialog needs a JDialog owner; without one the action does nothing.
		if (parent == null) 
			return;
			
		CopyFrameDialog dialog = new CopyFrameDialog(parent,
			Common.getStr("MonitoringV3.CopyFrameDialog.CopyFrameFromDialogName"));
		// The selected frame may be null here, since this button is not disabled when no frame is
		// chosen.
		if (!dialog.execute(getSelectedFrame())) 
			return;
		
		for (ActionListener l : framesBox.getActionListeners())
			l.actionPerformed(null);
	}
	
	// Функция обработки нажатия на кнопку "Просмотр кадра"
	private void onShowFrameButtonClicked() {
		JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
		FrameShowDialog dialog = new FrameShowDialog(parent);
		
		dialog.execute(getSelectedFrame());
	}

	public void setView(MonView view) {
		currentView = view;
		// The frame list is rebuilt before the name is set, and the name listener then
		// re-validates against the new currentView.
		updateFrameBox();
		name.setText(currentView.getName());
	}
	
	// Получить выбранный кадр
	public MonFrame getSelectedFrame() {
		// The placeholder "" entry is the only String in the list, so it stands for no selection.
		if (framesBox.getSelectedItem() instanceof String) 
			return null;
		
		return (MonFrame) framesBox.getSelectedItem();
	}

	// Добавить прослушиватель изменения кадра в списке
	public void addFrameChangedListener(ActionListener l) {
		framesBox.addActionListener(l);
	}

	// Функция обновления списка с кадрами
	private void updateFrameBox() {
		framesBox.removeAllItems();
		// Если вида нет или в нём нет кадров - добавляем пустой пункт и возвращаемся
		if ((currentView == null) || (currentView.getFrameCount() == 0)) {
			framesBox.addItem("");
			return;
		}

		for (int i = 0; i < currentView.getFrameCount(); ++i) 
			framesBox.addItem(currentView.getFrame(i));
	}
	
	// Функция обработки изменения названия вида
	private void onNameEdited() {
		if (nameValidator.validate()) {
			isValidate = true;
		} else {
			isValidate = false;
		};
	}
	
	public boolean isValidateName() {
		// The edited name is written to the view only when it is valid, so calling this has a side
		// effect on success.
		if(isValidate) {
			// Устанавливаем изменённое имя
			currentView.setName(name.getText());
		}
		
		return isValidate;
	}

	public MonView getCurrentView() {
		return currentView;
	}
}
