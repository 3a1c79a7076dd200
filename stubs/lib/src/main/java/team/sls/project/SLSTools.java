/*
 * Stand-in for the vendor library of the SLS card readers (team.sls.project.SLSTools, a Windows
 * DLL wrapper) that no package registry serves. It behaves as a system where the library is not
 * installed: load() fails, no reader is listed and no card is ever present.
 */
package team.sls.project;

public class SLSTools
{
	private SLSTools()
	{
	}

	/**
	 * Loads the vendor library from the given file; throws when it cannot be loaded.
	 */
	public static void load(String libraryPath)
	{
		throw new IllegalStateException("SLS reader library not available: " + libraryPath);
	}

	/**
	 * The names of the readers the library sees.
	 */
	public static String[] enumReaders()
	{
		return new String[0];
	}

	/**
	 * Waits up to timeout seconds (0: no wait) for a card on the reader; true when one is there.
	 */
	public static boolean waitCardPresent(String readerName, int timeout)
	{
		return false;
	}

	/**
	 * Waits up to timeout seconds (0: no wait) for the card to leave the reader; true when none
	 * is there.
	 */
	public static boolean waitCardRemove(String readerName, int timeout)
	{
		return true;
	}

	/**
	 * The identifier of the card on the reader as hex digits, or null when there is none.
	 */
	public static String getSphinxAcsId(String readerName)
	{
		return null;
	}
}
