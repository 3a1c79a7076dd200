package com.dralevel.reader;

/**
 * The operating system the reader library runs on.
 */
public enum OsType
{
	WINDOWS, LINUX, MACINTOSH, UNKNOWN
}
