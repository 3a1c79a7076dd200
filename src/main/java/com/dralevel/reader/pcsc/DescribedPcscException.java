package com.dralevel.reader.pcsc;

/**
 * A card error carrying the identifier of its user-visible text (e.g.
 * "Mifare.Card.Error.Connect") and the arguments of that text.
 */
public class DescribedPcscException extends PcscException
{
	private final String errorIdentifier;
	private final Object[] arguments;

	public DescribedPcscException(String errorIdentifier)
	{
		// The identifier is also the exception message.
		super(errorIdentifier);
		this.errorIdentifier = errorIdentifier;
		this.arguments = new Object[0];
	}

	public DescribedPcscException(String errorIdentifier, Throwable cause)
	{
		super(errorIdentifier, cause);
		this.errorIdentifier = errorIdentifier;
		this.arguments = new Object[0];
	}

	/**
	 * An identifier followed by a single Throwable binds to the cause constructor instead, because
	 * that overload is more specific. The array is cloned here and in getArguments, so neither the
	 * caller nor a reader can change the stored arguments.
	 */
	public DescribedPcscException(String errorIdentifier, Object... arguments)
	{
		super(errorIdentifier);
		this.errorIdentifier = errorIdentifier;
		this.arguments = arguments.clone();
	}

	public String getErrorIdentifier()
	{
		return errorIdentifier;
	}

	public Object[] getArguments()
	{
		return arguments.clone();
	}
}
