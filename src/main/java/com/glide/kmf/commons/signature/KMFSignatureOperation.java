/*
 * Produces digital signatures over a byte array or an input stream, using the private key held in
 * a KMFKeyWrapper. The public sign overloads pick the algorithm name, either SHA512WITHRSA by
 * default or the name taken from the given enum. They hand off to private overloads that reject a
 * null key or one whose metadata key type is not 2, then cast the wrapped key to PrivateKey and
 * call the inherited core sign method. getKMFOutputObject is the IKMFOperation entry point: it
 * chooses the byte or stream path from the input object and packs the signature into a new
 * KMFObject.
 */
package com.glide.kmf.commons.signature;

import com.glide.codesigning.KMFSignatureAlgorithm;
import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.IKMFOperation;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.KMFObject;
import com.glide.kmf.commons.core.KMFCoreSignatureOperation;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Objects;

/**
 * Class to provide APIs for signing data using Signature key and returning respective output (Signature)
 *
 */
public class KMFSignatureOperation extends KMFCoreSignatureOperation implements IKMFOperation {

	/**
	 * Uses SHA512WITHRSA as the default algorithm; the key checks happen in the private overload
	 * this resolves to.
	 */
	public byte[] sign(byte[] arrayBytesToProcess, KMFKeyWrapper signatureKey)
	        throws CryptoOperationException, SignatureException, InvalidKeyException {
		return sign(arrayBytesToProcess, KMFSignatureAlgorithm.SHA512WITHRSA.getAlgorithm(), signatureKey);
	}

	/**
	 * signatureAlgorithm must be non-null, because getAlgorithm is called on it before any other
	 * check runs.
	 */
	public byte[] sign(byte[] arrayBytesToProcess, KMFSignatureAlgorithm signatureAlgorithm,
	        KMFKeyWrapper signatureKey) throws CryptoOperationException, SignatureException, InvalidKeyException {
		return sign(arrayBytesToProcess, signatureAlgorithm.getAlgorithm(), signatureKey);
	}

	public byte[] sign(InputStream dataInputStream, KMFSignatureAlgorithm signatureAlgorithm,
	        KMFKeyWrapper signatureKey) throws CryptoOperationException, SignatureException, InvalidKeyException {
		return sign(dataInputStream, signatureAlgorithm.getAlgorithm(), signatureKey);
	}

	public byte[] sign(InputStream dataInputStream, KMFKeyWrapper signatureKey)
	        throws CryptoOperationException, SignatureException, InvalidKeyException {
		return sign(dataInputStream, KMFSignatureAlgorithm.SHA512WITHRSA.getAlgorithm(), signatureKey);
	}

	private byte[] sign(byte[] arrayBytesToProcess, String signatureAlgorithm, KMFKeyWrapper signatureKey)
	        throws CryptoOperationException, SignatureException, InvalidKeyException {

		// A null key fails at once with NullPointerException, before its metadata is read.
		Objects.requireNonNull(signatureKey, "Signature key cannot be null");
		// key type 2 is a private key
		if (signatureKey.getKMFKeyMetadata().getKeyType() != 2) {
			throw new CryptoOperationException("Signature cannot be performed with a non-private key");
		}
		// Casts to the JCA PrivateKey type that the inherited core sign overload takes.
		return sign(arrayBytesToProcess, signatureAlgorithm, (PrivateKey) signatureKey.getKey());
	}

	/**
	 * Applies the same key checks as the byte variant; the stream is only passed on and is not
	 * read here.
	 */
	private byte[] sign(InputStream dataInputStream, String signatureAlgorithm, KMFKeyWrapper signatureKey)
	        throws CryptoOperationException, SignatureException, InvalidKeyException {
		Objects.requireNonNull(signatureKey, "Signature key cannot be null");
		if (signatureKey.getKMFKeyMetadata().getKeyType() != 2) {
			throw new CryptoOperationException("Signature cannot be performed with a non-private key");
		}
		return sign(dataInputStream, signatureAlgorithm, (PrivateKey) signatureKey.getKey());
	}

	/**
	 * A non-null byte array takes precedence, and the input stream is signed only when getBytes
	 * returns null.
	 */
	@Override
	public KMFObject getKMFOutputObject(KMFObject kmfInputObject) throws CryptoOperationException {
		KMFObject kmfOutputObject = new KMFObject();
		byte[] signed = null;
		try {

			if (kmfInputObject.getBytes() != null)
				signed = sign(kmfInputObject.getBytes(), kmfInputObject.getKMFSignatureAlgorithm(),
				        kmfInputObject.getKeyUseToOperateWith());
			else
				signed = sign(kmfInputObject.getInputStream(), kmfInputObject.getKMFSignatureAlgorithm(),
				        kmfInputObject.getKeyUseToOperateWith());
		} catch (SignatureException e) {
			// Wrapping both checked exceptions means callers handle one exception type,
			// CryptoOperationException.
			throw new CryptoOperationException("Signature generation error: ", e);
		} catch (InvalidKeyException e) {
			throw new CryptoOperationException("Provided Invalid key for generating signature: ", e);
		}
		// The output holds the raw signature bytes, is marked unformatted and carries the same key
		// wrapper as the input.
		kmfOutputObject.setBytes(signed);
		kmfOutputObject.setFormatted(false);
		kmfOutputObject.setKeyUseToOperateWith(kmfInputObject.getKeyUseToOperateWith());
		return kmfOutputObject;
	}

}
