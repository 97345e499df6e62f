package com.glide.script.fencing;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a stream with one of the supported algorithms.
 */
public class Digest {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Hashing algorithms, each with its JCA name.
	 */
	public enum HashingAlgorithm {
		SHA256("SHA-256");

		private final String fJcaName;

		HashingAlgorithm(String jcaName) {
			fJcaName = jcaName;
		}
	}

	/**
	 * Read the stream to its end and return its digest.
	 */
	public byte[] digest(InputStream stream, HashingAlgorithm algorithm) throws DigestHashException {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm.fJcaName);
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = stream.read(buf)) != -1)
				md.update(buf, 0, n);

			return md.digest();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new DigestHashException(e);
		}
	}

	/**
	 * The digest could not be computed.
	 */
	public static class DigestHashException extends Exception {
		private static final long serialVersionUID = 1L;

		public DigestHashException(Throwable cause) {
			super(cause);
		}
	}
}
