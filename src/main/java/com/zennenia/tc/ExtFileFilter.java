package com.zennenia.tc;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter by file extensions: shows directories and the files whose extension was
 * added (compared without case).
 */
public class ExtFileFilter extends FileFilter
{
	/**
	 * Shown before the extension list; a null description shows as an empty string.
	 */
	private final String description;
	private final Set<String> extensions = new LinkedHashSet<String>();

	public ExtFileFilter(String sDescription)
	{
		description = sDescription;
	}

	/**
	 * Adds an extension, given without the dot ("xls").
	 */
	public void addExtension(String sExtension)
	{
		extensions.add(sExtension.toLowerCase());
	}

	/**
	 * The extension of the file name in lower case without the dot, or null when it has none.
	 */
	public static String getExtension(File xFile)
	{
		if (xFile == null) {
			return null;
		}
		String sName = xFile.getName();
		int i = sName.lastIndexOf('.');
		// A leading dot (".profile") or a trailing dot ("a.") counts as no extension; "a.tar.gz"
		// gives "gz".
		if (i <= 0 || i == sName.length() - 1) {
			return null;
		}
		return sName.substring(i + 1).toLowerCase();
	}

	@Override
	public boolean accept(File xFile)
	{
		if (xFile == null) {
			return false;
		}
		// Directories are always accepted so the chooser can still open them.
		if (xFile.isDirectory()) {
			return true;
		}
		String sExt = getExtension(xFile);
		return sExt != null && extensions.contains(sExt);
	}

	@Override
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder(description == null ? "" : description);
		if (!extensions.isEmpty()) {
			sb.append(" (");
			boolean bFirst = true;
			// Extensions "xls" then "csv" give "Sheets (*.xls, *.csv)", in the order they were
			// added.
			for (String sExt : extensions) {
				if (!bFirst) sb.append(", ");
				sb.append("*.").append(sExt);
				bFirst = false;
			}
			sb.append(")");
		}
		return sb.toString();
	}
}
