package com.zennenia.tc.badges.generator;

/**
 * Интерфейс для отслеживания прогресса генератора страниц.
 */
public interface PageGeneratorProgressListener {
	/**
	 * Оповещает обработчики о продвижении в выполнении задания по генерации страниц.
	 * @param iBadgesProcessed Количество уже обработанных бейджей.
	 * @param iBadgesInTotal Всего бейджей для обработки.
	 */
	void onProgress(int iBadgesProcessed, int iBadgesInTotal);
}
