/*
 * Reuses the file store's own password both to open the file and to unlock its keys.
 */
package com.zennenia.tc.security.keymanager;

import com.zennenia.tc.security.keystore.FileKeyStore;

public abstract class FileKeyManagerProvider extends AbstractKeyManagerProvider {

	protected FileKeyManagerProvider(FileKeyStore fileKeyStore) {
		super(fileKeyStore, fileKeyStore.getExportPassword());
	}

}
