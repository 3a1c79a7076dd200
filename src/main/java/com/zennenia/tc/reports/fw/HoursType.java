/*
 * Three kinds of hours, named YA, N and V.
 */
package com.zennenia.tc.reports.fw;

public enum HoursType
{
	YA,
	N,
	V;
}
