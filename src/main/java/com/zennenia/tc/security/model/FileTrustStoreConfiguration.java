/*
 * Holds the file path and password for one file-based trust store type and moves them to and from
 * Configuration. The password is stored as PassTools.ec returns it and read back through
 * PassTools.dc. readParameters builds a filled instance, while the setters change it only in
 * memory until saveParameters() is called.
 */
package com.zennenia.tc.security.model;

import com.zennenia.tc.security.ui.TrustStoreType;
import com.zennenia.tc.tools.PassTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileTrustStoreConfiguration extends TrustStoreConfiguration implements FileStoreConfiguration {

	private static final String filePathKey = "FilePath";
	private static final String passwordKey = "Password";

	private String filePath;
	private char[] password;

	public FileTrustStoreConfiguration(TrustStoreType trustStoreType) {
		super(trustStoreType);
	}

	@Override
	public String[] getSupportedFileExtensions() {
		return getStoreType().getSupportedFileExtensions();
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public char[] getPassword() {
		// Returns the held array itself, so changes by the caller alter this configuration.
		return password;
	}

	@Override
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public void setPassword(char[] password) {
		this.password = password;
	}

	@Override
	public void saveParameters() {
		Map<String, String> parameters = new HashMap<>();
		// Null fields are skipped, which leaves any value already stored for that key in place.
		if (filePath != null) {
			parameters.put(filePathKey, filePath);
		}
		if (password != null) {
			parameters.put(passwordKey, PassTools.ec(new String(password)));
		}
		saveParameters(parameters);
	}

	public static FileTrustStoreConfiguration readParameters(
			TrustStoreType trustStoreType) {
		FileTrustStoreConfiguration configuration = new FileTrustStoreConfiguration(trustStoreType);
		Map<String, String> readParameters = configuration.getParameters(Arrays.asList(filePathKey, passwordKey));
		String configFilePath = readParameters.get(filePathKey);
		String encPassword = readParameters.get(passwordKey);
		// Missing values become an empty path and an empty password, so a freshly read
		// configuration has non-null path and password.
		configuration.filePath = configFilePath == null ? "" : configFilePath;
		configuration.password = encPassword == null ? new char[0] : PassTools.dc(encPassword).toCharArray();
		return configuration;
	}

}
