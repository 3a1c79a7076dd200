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
import javax.swing.JLabel;

/**
 * Payment log report parameters: user, employee, access-point and account filters, the visible
 * columns, the sort order with totals, and filters by sign of difference.
 */
public class PayLogReportParamPanel extends ReportParamPanel
{
	// Панель для параметров фильтра по идентификаторам пользователей
	private IdFilterParamPanel userFilterPanel;
	// Панель для параметров фильтра по идентификаторам сотрудников
	private IdFilterParamPanel empFilterPanel;
	// Панель для параметров фильтра по идентификаторам точек доступа
	private IdFilterParamPanel apFilterPanel;
	// Панель для параметров фильтра по идентификаторам лицевых счетов
	private IdFilterParamPanel accountFilterPanel;


	// Перечисление, содержащее описание возможных способов упорядочивания записей
	public enum OrderType
	{
		/**
		 * These match sort option indices 0 and 1.
		 */
		TIME,
		DEPARTMENTS
	}

	// "Колонки"
	private JLabel columnTitle;
	private JCheckBox columnUserCheck;
	private JCheckBox columnDetailCheck;
	private JCheckBox columnTabNumberCheck;
	private JCheckBox columnAccountCheck;

	// "Сортировка"
	private OptionsPanel orderOptionsPanel;
	/**
	 * These boxes are enabled only while the department sort is selected.
	 */
	private JCheckBox empTotalCheck;
	private JCheckBox depTotalCheck;

	// "Фильтр записей"
	private JCheckBox diffFilterDecCheck;
	private JCheckBox diffFilterEqCheck;
	private JCheckBox diffFilterIncCheck;


	public PayLogReportParamPanel()
	{
		super();
		// Отменяем автоматическое размещение
		setLayout(null);
		int y = 0;
		// Создаём и размещаем панель выбора периода
		createPeriodPanel(y);
		y += periodPanel.getHeight() + 5;

		// Создаём фильтр по пользователям
		userFilter = new IdFilter();
		// Each filter gets a fresh empty id set that its panel edits in place.
		userFilter.setIdSet(new HashSet<Integer>());
		// Создаём "редактор" фильтра по пользователям
		IdFilterParamPanelSetEditor xUserSetEditor = new IdFilterParamPanelSetEditor()
		{
			public void onEditIdSet(Set<Integer> t_idNewSet)
			{
				// The false argument is passed to the base class user id handler unchanged.
				editUserIdSet(t_idNewSet, false);
			}
		};
		// Создаём панель выбора пользователей
		userFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.UserIdFilter.Title"), Common.getStr("ReportParamPanel.UserIdFilter.Off"), Common.getStr("ReportParamPanel.UserIdFilter.On"), null, xUserSetEditor);
		userFilterPanel.setIdFilter(userFilter);
		add(userFilterPanel);
		userFilterPanel.setBounds(0, y, userFilterPanel.getWidth(), userFilterPanel.getHeight());
		y += userFilterPanel.getHeight() + 5;

		// Создаём фильтр по сотрудникам
		empFilter = new IdFilter();
		empFilter.setIdSet(new HashSet<Integer>());
		// Создаём панель выбора сотрудников
		empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setBounds(0, y, empFilterPanel.getWidth(), empFilterPanel.getHeight());
		y += empFilterPanel.getHeight() + 5;

		// Создаём фильтр по точкам доступа
		apFilter = new IdFilter();
		apFilter.setIdSet(new HashSet<Integer>());
		// Создаём "редактор" фильтра по точкам доступа
		IdFilterParamPanelSetEditor xApSetEditor = new IdFilterParamPanelSetEditor()
		{
			public void onEditIdSet(Set<Integer> t_idNewSet)
			{
				editApIdSet(t_idNewSet);
			}
		};
		// Создаём панель выбора "точек доступа"
		apFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.ApIdFilter.Title"), Common.getStr("ReportParamPanel.ApIdFilter.Off"), Common.getStr("ReportParamPanel.ApIdFilter.On"), Common.getStr("ReportParamPanel.ApIdFilter.Id0"), xApSetEditor);
		apFilterPanel.setIdFilter(apFilter);
		add(apFilterPanel);
		apFilterPanel.setBounds(0, y, apFilterPanel.getWidth(), apFilterPanel.getHeight());
		y += apFilterPanel.getHeight() + 5;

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

		// Создаём блок параметров "Колонки"
		columnTitle = new JLabel(Common.getStr("PayLogReportParamPanel.Columns.Title"));
		add(columnTitle);
		// Column section title, with the column boxes below it indented by 20 pixels.
		columnTitle.setBounds(0, y, 200, 20);
		y += 20;

		columnUserCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.User"));
		add(columnUserCheck);
		columnUserCheck.setBounds(20, y, 200, 20);
		// All columns start visible.
		columnUserCheck.setSelected(true);
		y += 20;

		columnTabNumberCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.TabNumber"));
		add(columnTabNumberCheck);
		columnTabNumberCheck.setBounds(20, y, 200, 20);
		columnTabNumberCheck.setSelected(true);
		y += 20;

		columnDetailCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.Detail"));
		add(columnDetailCheck);
		columnDetailCheck.setBounds(20, y, 200, 20);
		columnDetailCheck.setSelected(true);
		y += 20;

		columnAccountCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.Columns.Account"));
		add(columnAccountCheck);
		columnAccountCheck.setBounds(20, y, 200, 20);
		columnAccountCheck.setSelected(true);
		y += 20;

		// Создаем параметры сортировки
		orderOptionsPanel = new OptionsPanel(Common.getStr("PayLogReportParamPanel.SortOptions.Title"), new String[] {
			Common.getStr("PayLogReportParamPanel.SortOptions.0"),
			Common.getStr("PayLogReportParamPanel.SortOptions.1")
		});
		
		add(orderOptionsPanel);
		orderOptionsPanel.setLocation(0, y);
		y += orderOptionsPanel.getHeight();
		// The listener uses the totals boxes, so it must not fire before they are created below.
		orderOptionsPanel.addNotifierListener(this::updateTotalDataControlsState);

		// Флажки итогов
		empTotalCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.EmpTotal"));
		add(empTotalCheck);
		empTotalCheck.setBounds(40, y, 360, 20);
		empTotalCheck.setSelected(false);
		y += 20;

		depTotalCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DepTotal"));
		add(depTotalCheck);
		depTotalCheck.setBounds(40, y, 360, 20);
		depTotalCheck.setSelected(false);
		// The extra 5 pixels separate the totals group from the record filter block.
		y += 25;

		// Блок параметров "Фильтр записей"
		diffFilterDecCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DiffFilter.Dec"));
		add(diffFilterDecCheck);
		diffFilterDecCheck.setBounds(0, y, 400, 20);
		diffFilterDecCheck.setSelected(true);
		y += 20;

		diffFilterEqCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DiffFilter.Eq"));
		add(diffFilterEqCheck);
		diffFilterEqCheck.setBounds(0, y, 400, 20);
		diffFilterEqCheck.setSelected(true);
		y += 20;

		diffFilterIncCheck = new JCheckBox(Common.getStr("PayLogReportParamPanel.DiffFilter.Inc"));
		add(diffFilterIncCheck);
		diffFilterIncCheck.setBounds(0, y, 400, 20);
		diffFilterIncCheck.setSelected(true);
		y += 20;

		// Устанавливаем размер
		setSize(450, y + 10);

		// Обновить состояние флажков
		updateTotalDataControlsState();
	}

	/**
	 * Возвращает состояние флажка "Колонка &quot;Пользователь&quot;"
	 *
	 * @return True - если "Колонка &quot;Пользователь&quot;" надо отображать
	 **/
	public boolean isUserColumnOn()
	{
		return columnUserCheck.isSelected();
	}

	public boolean isTabNumberColumnOn()
	{
		return columnTabNumberCheck.isSelected();
	}

	public boolean isAccountColumnOn()
	{
		return columnAccountCheck.isSelected();
	}

	public boolean isDetailColumnOn()
	{
		return columnDetailCheck.isSelected();
	}

	public PayLogReportParamPanel.OrderType getOrderType()
	{
		// Any selection other than index 1 counts as sorting by time.
		if (orderOptionsPanel.isSelected(1))	// Сортировать по отделам
			return PayLogReportParamPanel.OrderType.DEPARTMENTS;
		else
			return PayLogReportParamPanel.OrderType.TIME;				// Сортировать по времени
	}

	public boolean getIsEmpTotal()
	{
		// This reads the box even when it is disabled, so the value only matters for the
		// department sort.
		return empTotalCheck.isSelected();
	}

	public boolean getIsDepTotal()
	{
		return depTotalCheck.isSelected();
	}

	public boolean getDiffFilterDec()
	{
		return diffFilterDecCheck.isSelected();
	}

	public boolean getDiffFilterEq()
	{
		return diffFilterEqCheck.isSelected();
	}

	public boolean getDiffFilterInc()
	{
		return diffFilterIncCheck.isSelected();
	}

	/**
	 * Обновить доступность чекбоксов с итогами
	 */
	private void updateTotalDataControlsState()
	{
		// The enabled state follows whether sort option 1, by department, is selected.
		if (orderOptionsPanel.isSelected(1))	// Сортировка по отделам выбрана
		{
			// В этом случае нам доступны для настройки обе опции отбора итоговых данных
			empTotalCheck.setEnabled(true);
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
