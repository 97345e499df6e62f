package com.glide.util;

import java.util.List;

/**
 * Supplies the keys of the AutomationEncrypter: the current one for encrypting, all of them for decrypting.
 */
public interface IAutomationEncryptionKeyProvider {

	List<AutomationEncryptionKey> getKeys();

	AutomationEncryptionKey getCurrentKey();

	void addKey(String newKey);
}
