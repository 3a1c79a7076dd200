package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;

/**
 * Reader actions; toString gives the localized label keyed by the constant name, so renaming a
 * constant needs a matching string key.
 */
public enum CardReaderAction
{
	DO_NOTHING,			//  ничего не нажимать
	SEARCH,				//  искать
	COPY_TO_CLIPBOARD,	//  скопировать в буфер
	COPY_TO_FILE,		//  скопировать в файл
	SET_FOR_CURRENT,	//  установть на текущего 
	ADD_TO_CURRENT;		//  добавить к текущему
	
	@Override
	public String toString()
	{
		return Common.getStr("PersonalTab.CardReaderAction." + this.name());
		}

}
