package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

/**
 * Слушатель действия над элементом дерева персонала
 */
public interface PersonalActionListener{
	/**
	 * Действие над элементом персонала
	 */
	public void onPersonalAction(PersonalDataItem xItem);
}
