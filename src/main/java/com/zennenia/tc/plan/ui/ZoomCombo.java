package com.zennenia.tc.plan.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Scanner;

/**
 * UI-контрол в виде выпадающего списка с поддержкой ввода произвольных значений
 */
public class ZoomCombo extends FilterableComboBox implements Notifier {
	// Настройка значений
	private static final double MIN_ZOOM = 0.01; // минимальное значение масштаба
	private static final double MAX_ZOOM = 100; // максимальное значение масштаба
	private static final double MIN_PAGE_SIZE_PX = 10; // минимальный поддерживаемый размер страницы при отображении в пикселах с учетом заданного масштаба
	private static final double MAX_PAGE_SIZE_PX = 10000; // максимальный поддерживаемый размер страницы при отображении в пикселах с учетом заданного масштаба
	
	/**
	 * Системное значение-объект для показа в списке. В качестве параметра
	 * может передаваться значение масштаба, а может не передаваться, это условие
	 * является признаком значения "Автоподбор"
	 */
	class SysValue {
		private String text;
		/**
		 * Any negative value marks "Auto". isAutofit only checks the sign, so real zoom values
		 * must stay positive.
		 */
		private double value; // значение масштаба, или "-1" в случае "Авто"
		
		public SysValue(double value) {
			this.value = value;
			// Truncates toward zero, so 0.75 is shown as "75%". updateDisplayedValue builds the
			// same text, so a matching zoom re-selects this item's text.
			this.text = String.format("%d", (int)(value * 100)) + "%"; // значение в процентах
		}
		
		public SysValue() {
			this.value = -1;
			this.text = Common.getStr("Plan.Zoom.Autofit"); // значение "Авто"
		}		
		
		public boolean isAutofit() {
			return (this.value < 0);
		}
		
		public double getValue() {
			return this.value;
		}
		
		@Override
		public String toString() {
			return this.text;
		}
	}
	
	// Хранимые значения:
	private double zoomValue = 1.0; // масштаб в виде коэффициента
	private RenderingContext renderingContext = new RenderingContext(); // контекст рендеринга
	private boolean suppressValueChangedNotifications = false; // флаг блокировки генерации события при изменении выбранного значения
	
	/**
	 * Конструктор
	 */
	public ZoomCombo() {
		// Настройка UI
		setEditable(true);
		addItem(new SysValue(0.5));
		addItem(new SysValue(0.75));
		addItem(new SysValue(1));
		addItem(new SysValue(1.5));
		addItem(new SysValue(2));
		addItem(new SysValue(4));
		addItem(new SysValue());
		
		updateDisplayedValue();
		
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onComboBoxValueChanged();
			}			
		});
	}
	
	/**
	 * Получение значения масштаба
	 */
	public double getZoomValue() {
		return this.zoomValue;
	}
	
	/**
	 * Перезапись значения масштаба
	 */
	public void setZoomValue(double value) {
		double newZoomValue = fixZoomValue(value);
		
		// Compared after clamping, so listeners fire only when the stored zoom really changes.
		if(newZoomValue != this.zoomValue) {
			this.zoomValue = newZoomValue;
			this.notifyNotifierListeners();
		}
	}
	
	/**
	 * Обновление данных
	 */
	public void update(RenderingContext rc, double zoomValue) {
		this.renderingContext = rc;
		// Stores the value as given, with no clamping and no notification. This lets the plan
		// panel report its zoom without it being sent back to the panel through the listeners.
		this.zoomValue = zoomValue;
		this.updateDisplayedValue();
	}
	
	/**
	 * Обновление контекста рендеринга (если уже определяли ранее текущий масштаб)
	 */
	public void updateRenderingContext(RenderingContext renderingContext) {
		this.renderingContext = renderingContext;
		// A new context can change the page size, so the current zoom is clamped again. The
		// display is refreshed, but listeners are not notified.
		this.fixZoomValue();
	}
	
	/**
	 * Приводит значение масштаба к допустимому интервалу: ограничивает сам коэффициент
	 * минимумом/максимумом, а также размер страницы в пикселях с учетом масштаба.
	 */
	private static double fixZoomValue(RenderingContext renderingContext, double value) {
			double newZoomValue = value;
			// Page size in pixels at zoom 1.0: the context width divided by its scale, multiplied
			// by the fixed factor. The height is computed the same way.
			double w_px = (renderingContext.getWidth() / renderingContext.getScale()) * 2834.6456692913384;
			double h_px = (renderingContext.getHeight() / renderingContext.getScale()) * 2834.6456692913384;
			
			// The zoom is clamped to the coefficient limits first. The page-size checks below run
			// afterwards and can move it outside MIN_ZOOM..MAX_ZOOM.
			if(newZoomValue < MIN_ZOOM) {
				newZoomValue = MIN_ZOOM;
			}
			
			if(newZoomValue > MAX_ZOOM) {
				newZoomValue = MAX_ZOOM;
			}			
			
			// Слишком маленькое
			if(w_px * newZoomValue < MIN_PAGE_SIZE_PX) {
				newZoomValue = MIN_PAGE_SIZE_PX / w_px;
			}
			
			// Runs after the width check and may raise the zoom further. The smaller side decides
			// the minimum.
			if(h_px * newZoomValue < MIN_PAGE_SIZE_PX) {
				newZoomValue = MIN_PAGE_SIZE_PX / h_px;
			}	
			
			// Слишком большое
			if(w_px * newZoomValue > MAX_PAGE_SIZE_PX) {
				newZoomValue = MAX_PAGE_SIZE_PX / w_px;
			}
			
			if(h_px * newZoomValue > MAX_PAGE_SIZE_PX) {
				newZoomValue = MAX_PAGE_SIZE_PX / h_px;
			}	
			
			return newZoomValue;
	}	
	
	/**
	 * Обертка для метода выше
	 */
	private double fixZoomValue(double value) {
		return ZoomCombo.fixZoomValue(this.renderingContext, value);
	}
	
	/**
	 * Установка параметра с учетом ограничений по минимуму/максимуму (но без установке параметров скроллинга окна)
	 */
	private boolean fixZoomValue() {
		double newZoomValue = this.fixZoomValue(this.zoomValue);
		
		if(newZoomValue != this.zoomValue) {
			this.zoomValue = newZoomValue;
			this.updateDisplayedValue();
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Установка нового значения в выпадающий список данных
	 */
	private void updateDisplayedValue() {
		// Same text format as SysValue, so a preset such as "150%" matches its item text and
		// nothing is re-selected.
		String s = String.format("%d", (int)(this.zoomValue * 100)) + "%";
		
		Object currentItem = this.getSelectedItem();
		if(currentItem != null && currentItem.toString().equals(s)) {
			return; // ничего не меняли
		}
		
		// setSelectedItem fires actionPerformed. Without this flag, onComboBoxValueChanged would
		// parse our own text and notify listeners.
		this.suppressValueChangedNotifications = true;
		
		this.setSelectedItem(s);
		
		this.suppressValueChangedNotifications = false;
	}
	
	// Событие "изменение данных в комбобоксе"
	
	/**
	 * Обработчик события "изменено значение в комбобоксе"
	 */
	private void onComboBoxValueChanged() {
		// Если устанавливаем значение программно и обработка не нужна (например, задаем текст в выпадающий список)
		if(this.suppressValueChangedNotifications) {
			return;
		}
		
		// Default used only if neither branch below assigns a value.
		double newZoomValue = 1.0; // 100%
		boolean autofitRequested = false; // флаг выставлен - значит надо посчитать "Авто"
		
		Object selectedItem = this.getSelectedItem();
		if(selectedItem instanceof ZoomCombo.SysValue) {
			// Выбрано системное значение
			ZoomCombo.SysValue sv = (ZoomCombo.SysValue)selectedItem;
			
			if(sv.isAutofit()) {
				autofitRequested = true;
			} else {
				newZoomValue = sv.getValue();
			}
		} else {
			// Выбрано значение из текста, нужно распарсить
			String itemText = selectedItem.toString();
			
			// Убираем знак %
			Scanner s = new Scanner(itemText.replaceAll("\\%", ""));
			try {
				// Проценты от пользователя, надо перевести в коэффициент:
				newZoomValue = s.nextDouble() / 100;
			} catch(Exception xE) {
				// Не получилось распарсить
				this.updateDisplayedValue(); // плохое значение введено, восстанавливаем предыдущее
				return;
			}
		}
		
		// Подготовка размеров страницы в пикселях
		if(autofitRequested) {
			double w_px = (this.renderingContext.getWidth() / this.renderingContext.getScale()) * 2834.6456692913384;
			double h_px = (this.renderingContext.getHeight() / this.renderingContext.getScale()) * 2834.6456692913384;
			
			// The smaller of the two ratios, so the whole page fits the visible area in both
			// directions.
			newZoomValue = Math.min(
				this.renderingContext.getViewRect().getWidth() / w_px,
				this.renderingContext.getViewRect().getHeight() / h_px
			);
		}
		
		// Пытаемся подогнать под наш интервал значений
		newZoomValue = this.fixZoomValue(newZoomValue);
		
		if(newZoomValue != this.zoomValue) {
			this.zoomValue = newZoomValue;
			this.notifyNotifierListeners();
		}
		
		// Always rewrites the text, so typed input is replaced by the clamped value. For example,
		// "50000%" shows the capped zoom instead.
		this.updateDisplayedValue();
	}
	
	/**
	 * Возвращает предыдущее значение масштабирования, с учетом ограничений 
	 */
	public static double getPrevZoomValue(RenderingContext rc, double value) {
		double newValue;
		
		// Halves the zoom up to 4, then steps down by 2: 8 → 6 → 4 → 2 → 1 → 0.5.
		if(value <= 4.0) {
			newValue = value / 2.0;
		} else {
			newValue = value - 2.0;
		}		
		
		return ZoomCombo.fixZoomValue(rc, newValue);
	}
	
	/**
	 * Возвращает следующее значение масштабирования, с учетом ограничений 
	 */
	public static double getNextZoomValue(RenderingContext rc, double value) {
		double newValue;
		
		// Doubles the zoom up to 2, then steps up by 2: 0.5 → 1 → 2 → 4 → 6. This mirrors
		// getPrevZoomValue.
		if(value <= 2.0) {
			newValue = value * 2.0;
		} else {
			newValue = value + 2.0;
		}		
		
		return ZoomCombo.fixZoomValue(rc, newValue);
	}
}
