/*
 * Two enum constants name the decimal and hexadecimal number bases.
 */
package com.zennenia.tc.param;

public enum NumberSystem
{
	DEC, HEX
}
