/*
 * Checked exception for PC/SC card and reader failures, whose message also includes the direct
 * cause's message.
 */
package com.dralevel.reader.pcsc;

public class PcscException extends Exception
{

	public PcscException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PcscException(String message)
	{
		super(message);
	}

	public PcscException(Throwable cause)
	{
		super(cause);
	}

	@Override
	public String getMessage()
	{
		// Builds two lines at most: this message, then the cause's message indented by four
		// spaces. Empty or null messages show as "---", and only one level of cause is included.
		StringBuilder sb = new StringBuilder();
		String tab = "";
		String message = super.getMessage();
		if (message == null || message.isEmpty())
		{
			message = "---";
		}
		sb.append(tab).append(message).append(System.lineSeparator());
		tab += "    ";
		Throwable cause = getCause();
		if (cause != null && cause != this)
		{
			message = cause.getMessage();
			if (message == null || message.isEmpty())
			{
				message = "---";
			}
			sb.append(tab).append(message).append(System.lineSeparator());

		}
		return sb.toString();
	}

}
