package com.dralevel.reader;

/**
 * An error a reader met while reading a card; the text shown is that of its cause.
 */
public class ReaderError
{
	public final Throwable cause;

	public ReaderError(Throwable cause)
	{
		this.cause = cause;
	}

	@Override
	public String toString()
	{
		// A null cause gives empty text. A cause without a message falls back to its own toString.
		if (cause == null)
		{
			return "";
		}
		String message = cause.getMessage();
		return message != null ? message : cause.toString();
	}
}
