package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reports.fw2.IdFilterParamPanelSetEditor;
import com.zennenia.tc.reports.fw2.OptionsPanel;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;

// Панель редактора настроек параметров отчёта
public class PayDayLogReportParamPanel extends ReportParamPanel
{	
	// Панель для параметров фильтра по идентификаторам сотрудников
	private IdFilterParamPanel empFilterPanel;
	// Панель для параметров фильтра по идентификаторам лицевых счетов
	private IdFilterParamPanel accountFilterPanel;

	// Флажок: выводить только расхождения
	private JCheckBox diffOnlyCheck;

	/**
	 * Перечисление, содержащее описание возможных способов упорядочивания записей
	 */
	public enum OrderType
	{
		// Упорядочивание по времени
		TIME,
		// Упорядочивание по подразделению
		DEPARTMENTS;

		// Показывать итоги по сотрудникам
		boolean isEmpTotal;
		// Показывать итоги по подразделениям
		boolean isDepTotal;
	}

	/**
	 * Chooses between sorting by time (index 0) and by department (index 1); the two totals boxes
	 * depend on this choice.
	 */
	private OptionsPanel orderOptionsPanel;
	private JCheckBox empTotalCheck;
	private JCheckBox depTotalCheck;
	private JCheckBox writeOffOnlyCheck;

	/**
	 * Создаёт экземпляр панели настроек параметров отчёта
	 **/
	public PayDayLogReportParamPanel()
	{
		// Same absolute layout as the other panels, with 5-pixel gaps between blocks.
		super();
		// Отменяем автоматическое размещение
		setLayout(null);
		int y = 0;
		// Создаём и размещаем панель выбора периода
		createPeriodPanel(y);
		y += periodPanel.getHeight() + 5;

		// Создаём фильтр по сотрудникам
		empFilter = new IdFilter();
		empFilter.setIdSet(new HashSet<Integer>());
		// Создаём панель выбора сотрудников
		empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		y += empFilterPanel.getHeight() + 5;

		// Создаём фильтр по лицевым счетам
		accountFilter = new IdFilter();
		accountFilter.setIdSet(new HashSet<Integer>());
		// Создаём "редактор" фильтра по лицевым счетам
		IdFilterParamPanelSetEditor xAccountSetEditor = new IdFilterParamPanelSetEditor()
		{
			public void onEditIdSet(Set<Integer> t_idNewSet)
			{
				editAccountIdSet(t_idNewSet);
			}
		};
		// Создаём панель выбора лицевых счетов
		accountFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.AccountIdFilter.Title"), Common.getStr("ReportParamPanel.AccountIdFilter.Off"), Common.getStr("ReportParamPanel.AccountIdFilter.On"), null, xAccountSetEditor);
		accountFilterPanel.setIdFilter(accountFilter);
		add(accountFilterPanel);
		accountFilterPanel.setBounds(0, y, accountFilterPanel.getWidth(), accountFilterPanel.getHeight());
		y += accountFilterPanel.getHeight() + 5;

		// Флажок "только расхождения"
		diffOnlyCheck = new JCheckBox(Common.getStr("PayDayLogReportParamPanel.DiffOnly"));
		add(diffOnlyCheck);
		diffOnlyCheck.setBounds(0, y, 400, 20);
		diffOnlyCheck.setSelected(false);
		// 20 pixels for the box plus a 5-pixel gap.
		y += 25;

		// Кнопки "Сортировка":
		orderOptionsPanel = new OptionsPanel(Common.getStr("PayLogReportParamPanel.SortOptions.Title"), new String[] {
				Common.getStr("PayLogReportParamPanel.SortOptions.0"),				// 0 -> по времени
				Common.getStr("PayLogReportParamPanel.SortOptions.1")				// 1 -> по подразделениям
			});
		add(orderOptionsPanel);
		orderOptionsPanel.setLocation(0, y);
		// No gap here, so the indented totals boxes sit directly under the sort options as their
		// sub-options.
		y += orderOptionsPanel.getHeight();
		// The listener reads empTotalCheck and depTotalCheck, so it must not fire before those
		// boxes are created below.
		orderOptionsPanel.addNotifierListener(this::updateTotalDataControlsState);

		// Флажки итогов
		empTotalCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.EmpTotal"));
		add(empTotalCheck);
		// Indented by 40 pixels to show these boxes belong to the department sort option.
		empTotalCheck.setBounds(40, y, 360, 20);
		empTotalCheck.setSelected(false);
		y += 20;

		depTotalCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DepTotal"));
		add(depTotalCheck);
		depTotalCheck.setBounds(40, y, 360, 20);
		depTotalCheck.setSelected(false);
		// The extra 5 pixels separate the totals group from the next box.
		y += 25;


		// Флажок "только списания"
		writeOffOnlyCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.WriteOffOnly"));
		add(writeOffOnlyCheck);
		writeOffOnlyCheck.setBounds(0, y, 400, 20);
		writeOffOnlyCheck.setSelected(false);
		y += 20;

		// Устанавливаем размер
		setSize(450, y + 10);

		// Обновить состояние флажков
		updateTotalDataControlsState();
	}

	/**
	 * Возвращает состояние флажка "Только расхождения"
	 *
	 * @return True - если надо выводить только расхождения
	 **/
	public boolean isDiffOnly()
	{
		return diffOnlyCheck.isSelected();
	}

	/**
	 * Returns an enum constant that also carries the totals flags.
	 */
	public PayDayLogReportParamPanel.OrderType getOrderType()
	{
		if (orderOptionsPanel.isSelected(1))
		{
			// DEPARTMENTS is a single shared instance, so these flags overwrite the values seen by
			// every earlier caller that holds it.
			PayDayLogReportParamPanel.OrderType xOT = PayDayLogReportParamPanel.OrderType.DEPARTMENTS;
			xOT.isEmpTotal = empTotalCheck.isSelected();
			xOT.isDepTotal = depTotalCheck.isSelected();
			return xOT;
		}
		else
			return PayDayLogReportParamPanel.OrderType.TIME;
	}

	/**
	 * Возвращает состояние флажка "Только списания"
	 *
	 * @return True - если надо выводить только списания
	 **/
	public boolean isWriteOffOnly()
	{
		return writeOffOnlyCheck.isSelected();
	}

	/**
	 * Обновить доступность чекбоксов с итогами
	 */
	private void updateTotalDataControlsState()
	{
		// Index 1 is the department sort; with any other choice the totals boxes are disabled.
		if (orderOptionsPanel.isSelected(1))	// Сортировка по отделам выбрана
		{
			// В этом случае нам доступны для настройки обе опции отбора итоговых данных
			empTotalCheck.setEnabled(true);
			// Disabling a box keeps its checked state, so the value is still returned by the
			// getters.
			depTotalCheck.setEnabled(true);
		}
		else	// Сортировка по отделам не выбрана
		{
			// В этом случае настройка опций отбора итоговых данных не имеет смысла
			empTotalCheck.setEnabled(false);
			depTotalCheck.setEnabled(false);
		}
	}
}
