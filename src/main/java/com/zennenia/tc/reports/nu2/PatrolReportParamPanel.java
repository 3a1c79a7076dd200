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

/**
 * Report parameter panel with a period, employee and access-point filters, a details flag and a
 * two-way sort choice, laid out top to bottom in absolute coordinates.
 */
public class PatrolReportParamPanel extends ReportParamPanel
{
	// Панель для параметров фильтра по идентификаторам сотрудников
	private IdFilterParamPanel empFilterPanel;
	// Панель для параметров фильтра по идентификаторам точек доступа
	private IdFilterParamPanel apFilterPanel;
	// Флажок: отображать детали прохождения маршрута
	private JCheckBox showDetailsBox;
	// Панель для параметров сортировки
	private OptionsPanel sortMethodPanel;
	
	/**
	 * Создаёт экземпляр панели настроек параметров отчёта
	 **/
	public PatrolReportParamPanel()
	{
		super();
		// Отменяем автоматическое размещение
		setLayout(null);
		// Running top edge for the next control; each block adds its own height plus a 10-pixel
		// gap.
		int y = 0;
		// Создаём и размещаем панель выбора периода
		createPeriodPanel(y, false);
		y += periodPanel.getHeight() + 10;
		// Создаём фильтр по сотрудникам
		empFilter = new IdFilter();
		// The filter starts with an empty id set, and the panel bound below edits this same
		// object.
		empFilter.setIdSet(new HashSet<Integer>());
		// Создаём панель выбора сотрудников
		empFilterPanel = IdFilterParamPanel.createEmpFilterPanel(false);
		empFilterPanel.setIdFilter(empFilter);
		add(empFilterPanel);
		empFilterPanel.setLocation(0, y);
		y += empFilterPanel.getHeight() + 10;
		
		// Создаём фильтр по точкам доступа
		apFilter = new IdFilter();
		apFilter.setIdSet(new HashSet<Integer>());
		// Создаём "редактор" фильтра по точкам доступа
		IdFilterParamPanelSetEditor xApSetEditor = new IdFilterParamPanelSetEditor()
		{
			// Changes made in the panel's editor are passed to the base class handler for
			// access-point ids.
			public void onEditIdSet(Set<Integer> t_idNewSet)
			{
				editApIdSet(t_idNewSet);
			}
		};
		// Создаём панель выбора "точек доступа"
		apFilterPanel = new IdFilterParamPanel(Common.getStr("ReportParamPanel.ApIdFilter.Title"), Common.getStr("ReportParamPanel.ApIdFilter.Off"), Common.getStr("ReportParamPanel.ApIdFilter.On"), null, xApSetEditor);
		apFilterPanel.setIdFilter(apFilter);
		add(apFilterPanel);
		// setBounds reuses the panel's own preferred width and height and only moves it to the
		// current row.
		apFilterPanel.setBounds(0, y, apFilterPanel.getWidth(), apFilterPanel.getHeight());
		y += apFilterPanel.getHeight() + 10;
		
		// Создаём флажок "Отображать детализацию"
		showDetailsBox = new JCheckBox(Common.getStr("PatrolReportParamPanel.ShowDetails"));
		add(showDetailsBox);
		// Fixed 400x20 box; the height of 20 is what the next line adds to y.
		showDetailsBox.setBounds(0, y, 400, 20);
		y += showDetailsBox.getHeight() + 10;
		
		// Создаём параметры сортировки
		sortMethodPanel = new OptionsPanel(Common.getStr("PatrolReportParamPanel.Sort.Title"), new String[] {
				Common.getStr("PatrolReportParamPanel.Sort.Check.Date"),			// 0 -> Сортировать по дате
				Common.getStr("PatrolReportParamPanel.Sort.Check.Object")			// 1 -> Сортировать по объекту
				});
		// The option index follows the order of the labels: 0 is by date, 1 is by object.
		add(sortMethodPanel);
		sortMethodPanel.setLocation(0, y);
		y += sortMethodPanel.getHeight() + 10;
		
		// Устанавливаем размер панели
		setSize(450, y);
	}
	
	/**
	 * Возвращает "Отображать детализацию"
	 * 
	 * @return true: детализация отображается
	 */
	public boolean isShowDetails()
	{
		return showDetailsBox.isSelected();
	}
	
	/**
	 * Возвращает: сортировать по дате
	 * 
	 * @return true, если сортировка по дате
	 */
	public boolean isSortByDate()
	{
		// Index 0 matches the first label passed to the sort options panel.
		return sortMethodPanel.isSelected(0);
	}

	/**
	 * Возвращает: сортировать по объекту
	 * 
	 * @return true, если сортировка по объекту
	 */
	public boolean isSortByObject()
	{
		return sortMethodPanel.isSelected(1);
	}
}
