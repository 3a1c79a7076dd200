package com.zennenia.tc.security.model;

/**
 * File based store configuration with get/set methods for the store file and
 * its password. After changing values you can call {@link #saveParameters()}
 * to persist them.
 */
public interface FileStoreConfiguration extends BaseStoreConfiguration {

	/**
	 * May be empty when nothing has been saved.
	 */
	String getFilePath();

	char[] getPassword();

	void setFilePath(String filePath);

	void setPassword(char[] password);

	String[] getSupportedFileExtensions();

	/**
	 * Saves only the values that are set.
	 */
	void saveParameters();

}
