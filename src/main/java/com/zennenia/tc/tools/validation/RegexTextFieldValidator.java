/*
 * Matches the whole value against a regular expression compiled to ignore case. If there is no
 * pattern, or the regex does not compile, every value is rejected.
 */
package com.zennenia.tc.tools.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexTextFieldValidator extends AbstractTextFieldValidator
{
	private Pattern pattern = null;

	public RegexTextFieldValidator()
	{

	}

	public RegexTextFieldValidator(String regex)
	{
		try
		{
			// UNICODE_CASE makes case folding cover non-ASCII letters as well.
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
		catch(Exception xE)
		{
			pattern = null;
		}
	}

	public RegexTextFieldValidator(Pattern pattern)
	{
		this.pattern = pattern;
	}

	public void setRegex(String regex)
	{
		try
		{
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
		catch(Exception xE)
		{
			pattern = null;
		}
		// The setters call the inherited border update after changing the pattern; the
		// constructors do not.
		updateTargetBorder();
	}

	public void setPattern(Pattern pattern)
	{
		this.pattern = pattern;
		updateTargetBorder();
	}

	@Override
	public boolean validate(String value)
	{
		if(pattern == null)
		{
			return false;
		}
		Matcher matcher = pattern.matcher(value);
		// matches() needs the whole value to match, so "\\d+" rejects "a12".
		return matcher.matches();
	}
}
