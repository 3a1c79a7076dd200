package com.zennenia.tc.personal;

/**
 * Checks changes of an employee set one id at a time: beforeValidation, then validateAdd or
 * validateDel for each added or removed id (false rejects it), then afterValidation.
 */
public interface PersonalChooserValidator
{
	/**
	 * Runs once per batch, before the first validateAdd or validateDel call.
	 */
	void beforeValidation();

	boolean validateAdd(int id);

	boolean validateDel(int id);

	void afterValidation();
}
