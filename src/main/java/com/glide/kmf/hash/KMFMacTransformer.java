/*
 * Computes a MAC over a stream of bytes using a Mac that arrives already initialized with its key,
 * as KMFHMacFactory prepares it before constructing this class. content feeds each non-empty chunk
 * into the Mac and writes nothing. finish emits the whole MAC through a single accept call, and
 * destroy rebinds the Mac to another key. The constructor rejects a null Mac with
 * NullPointerException.
 */
package com.glide.kmf.hash;

import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import java.security.InvalidKeyException;
import java.util.Objects;

import javax.crypto.Mac;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformer that controls the stages of calculating MAC according to the cipher 
 * selected and in the format of HMAC.
 */
public class KMFMacTransformer implements IKMFTransformer {

	private static final Logger CLASS_LOG = LoggerFactory.getLogger(KMFMacTransformer.class);

	private final Mac fMac;

	/**
	 * Creates a new KMFMacTransformer object to calculate the digest.
	 * @param mac Cipher object  to calculate digest.
	 */
	KMFMacTransformer(Mac mac) {
		fMac = Objects.requireNonNull(mac, "Mac provided to the MacTransformer cannot be null");

		if (CLASS_LOG.isDebugEnabled()) {
			CLASS_LOG.debug("class={}, method=constructor, mac={}",
					getClass().getSimpleName(),
					mac.getAlgorithm());
		}
	}

	@Override
	public void content(byte[] input, int offset, int length, KMFByteArrayConsumer output) {
		if (CLASS_LOG.isDebugEnabled()) {
			CLASS_LOG.debug("class={}, method=content, operation=begin, input={}, offset={}, length={}, output={}",
					getClass().getSimpleName(),
					KMFIdentifierUtil.generateId(input),
					offset,
					length,
					KMFIdentifierUtil.generateId(output.toString()));
		}

		if (length == 0) {
			return;
		}

		// Bytes are folded into the running MAC; output stays untouched until finish.
		fMac.update(input, offset, length);
	}

	@Override
	public void finish(KMFByteArrayConsumer output) {
		if (CLASS_LOG.isDebugEnabled()) {
			CLASS_LOG.debug("class={}, method=finish, operation=begin, output={}",
					getClass().getSimpleName(),
					KMFIdentifierUtil.generateId(output.toString()));
		}

		// doFinal also resets the Mac to the state of its last init, so a further round of content
		// and finish computes a new MAC with the same key.
		byte [] out = fMac.doFinal();
		output.accept(out, 0, out.length);
	}

	@Override
	public void destroy() {
		try {
			// Rebinds the Mac to the key held by KMFKeyWrapper.NULL_KEY in place of the key it was
			// built with; an InvalidKeyException from that init is swallowed, so destroy does not
			// pass it on.
			fMac.init(KMFKeyWrapper.NULL_KEY.getKey());
		} catch (InvalidKeyException e) {
			// Ignored.
		}
	}


}
