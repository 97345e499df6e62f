package com.glide.security;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

/**
 * Encrypts the values of chosen keys in a properties file in place.
 */
public class EncryptionPropsFileHelper {

	private final ICryptoService fCryptoService;

	public EncryptionPropsFileHelper(ICryptoService cryptoService) {
		fCryptoService = cryptoService;
	}

	/**
	 * Encrypts the plain values of the given keys ("key=value" lines); with write, the file is rewritten when
	 * a value changed. No keys (null) changes nothing.
	 */
	public void processPropsFile(String path, boolean write, Collection<String> keys) throws Exception {
		File f = new File(path);
		if (keys == null || keys.isEmpty() || !f.exists())
			return;
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
		boolean changed = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			int eq = line.indexOf('=');
			if (eq < 0 || line.trim().startsWith("#"))
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (keys.contains(key) && !value.isEmpty() && !fCryptoService.isPrefixed(value)) {
				lines.set(i, key + "=" + fCryptoService.encrypt(value));
				changed = true;
			}
		}
		if (write && changed)
			Files.write(f.toPath(), lines, StandardCharsets.ISO_8859_1);
	}
}
