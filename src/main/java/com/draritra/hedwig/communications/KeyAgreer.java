/*
 * Runs one side of a Diffie-Hellman exchange over a fixed group and turns the result into a
 * 128-bit AES key. The constructor builds the group parameters once. phase1 makes a fresh key pair
 * and returns the public key to send to the peer. phase2 takes the peer's encoded public key,
 * computes the shared secret and folds it into the key that getkey returns. phase2 needs phase1 to
 * have run first, since it uses the KeyAgreement that phase1 initializes.
 */
package com.draritra.hedwig.communications;

import com.glide.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyAgreer {

	private static final String DH_P = "138140036736513751271699729734193408881470547047279121079374862786669083818213649737932353104694790764276644279067517124311909752284526299304749070911917666809246563516652276309628452213449140605274616752021375180269889269446531498556779352510601021992938266433655869028419430108558765833353503194348783568487";
	private static final String DH_G = "126645672275461804571153789571296755306215539591043880422394481835862667398213675681908792105567112170716610271999190173574647278596481560528041704413161162596632458305742424684163884407636254392705552063971195088401839149579587755956838478344540983902982491032408926630555659783212492865799057903070887057186";
	/**
	 * Length in bits of the random private exponent, passed as the l argument of DHParameterSpec.
	 */
	private static final int DH_L	= 1023;
	
	private DHParameterSpec	fSpec;
	private KeyAgreement 	fAgreement;
	private KeyPair 		fPair;
	private byte[] 			fSecret;
	private SecretKey 		fKey;
	
	public KeyAgreer() {
		BigInteger p = new BigInteger( DH_P );
		BigInteger g = new BigInteger( DH_G );
		int l = DH_L;
		fSpec = new DHParameterSpec( p, g, l );
	}
	
	public byte[] phase1() {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");	
			keyGen.initialize(fSpec, new SecureRandom());
			fAgreement = KeyAgreement.getInstance("DH");
			fPair = keyGen.generateKeyPair();
			fAgreement.init(fPair.getPrivate());
			// X.509-encoded public key for the peer; on any failure the error is logged and null
			// is returned instead.
			return fPair.getPublic().getEncoded();	
		} catch( Exception e ) {
			Log.error("Problem with Diffie-Hellman key generation", e);
			return null;
		}
	}
	
	public void phase2(byte[] pubKeyBytes) {
		try {
			// Cleared first so that a failure anywhere below leaves getkey returning null rather
			// than a key from an earlier run.
			fKey = null;
			
		    KeyFactory kf = KeyFactory.getInstance("DH");
	        X509EncodedKeySpec ks = new X509EncodedKeySpec(pubKeyBytes);
	        PublicKey pubKey = kf.generatePublic(ks);
	 
	        boolean lastPhase = true;
	        // A single doPhase with lastPhase true, since only two parties take part.
	        fAgreement.doPhase( pubKey, lastPhase );
	        fSecret = fAgreement.generateSecret();
	        
	        // fold the shared secret into a 128-bit AES key
	        byte[] keyBytes = new byte[16];
	        for( int i = 0; i < 16; i++ ) {
	        	for( int j = 0; j < 8; j++ ) {
    				// Key byte i is the XOR of secret bytes 8i to 8i+7, so up to 128 secret bytes
    				// are read; for example byte 0 mixes bytes 0 to 7 and byte 15 mixes 120 to
    				// 127. The index is clamped to the last byte when the secret is shorter.
    				int index = Math.min( fSecret.length - 1, i * 8 + j );
	        		keyBytes[i] ^= fSecret[ index ];
	        	}
	        }

	        fKey = new SecretKeySpec( keyBytes, "AES" );
		} catch( Exception e ) {
			Log.error("Problem with Diffie-Hellman key generation", e);
		}
	}
	
	public SecretKey getkey() {
		return fKey;
	}

}
