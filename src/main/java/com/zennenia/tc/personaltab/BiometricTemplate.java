/*
 * One biometric template: its type, new flag and raw bytes.
 */
package com.zennenia.tc.personaltab;

import java.nio.ByteBuffer;

public class BiometricTemplate {

	public String type;
	public boolean isNew;
	public ByteBuffer data;
}
