/*
 * Reads string values from the Windows registry through the ca.beq registry library, using a
 * lazily created shared instance. getValue opens a key, checks that it exists and fetches the
 * named value, wrapping any failure in a RegistryException with a localized message.
 * readRegistryValueAsString accepts only REG_SZ data, and its one-argument overload reads from a
 * fixed uninstall key under HKEY_LOCAL_MACHINE.
 */
package com.zennenia.tc.platform.win32;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.zennenia.tc.Common;

/**
 * Registry Tool instance for Windows platform
 *
 */
public class RegistryTool {

	public class RegistryException extends Exception {
		String info;
		
		public RegistryException(Exception ex, String info) {
			super(ex);
			this.info = info;
		}

		public RegistryException(String info) {
			this.info = info;
		}
		
		public String getInfo() { return info; }
		
		public String toString() {
			return getMessage()+"\n"+info;
		}
		
	}
	
	private static RegistryTool instance = null;
	public static RegistryTool get() {
		if (instance==null)
			instance = new RegistryTool();
		return instance;
	}
	
	public String readRegistryValueAsString(RootKey rootKey, String path, String paramName) throws RegistryException {
		RegistryValue value = getValue(rootKey,path,paramName);
		// Any other type, for example REG_DWORD, is rejected with a RegistryException instead of
		// being converted.
		if (value.getType().equals(ValueType.REG_SZ))
			return value.getData().toString();
		else
			throw new RegistryException(new Exception("Parameter type is not REG_SZ"), Common.getStr("Registry.Error.RegistryRead"));
	}
	
	public String readRegistryValueAsString(String paramName) throws RegistryException {
		return readRegistryValueAsString(RootKey.HKEY_LOCAL_MACHINE,"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\ACS Sphinx",paramName);
	}

	
	private RegistryValue getValue(RootKey rootKey, String path, String paramName) throws RegistryException {
		RegistryKey key = new RegistryKey(rootKey, path);
		try {
			// This exception is thrown inside the try, so the catch below rewraps it with the
			// general read message. The key-not-found text then survives only as the cause.
			if (!key.exists())
				throw new RegistryException(Common.getStr("Registry.Error.KeyNotFound",key.getPath()));
			return key.getValue(paramName);
		} catch(Exception ex) {
			throw new RegistryException(ex, Common.getStr("Registry.Error.Read"));
		}
	}
	
}
