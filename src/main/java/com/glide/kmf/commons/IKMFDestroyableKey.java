/*
 * Single key type that can be passed wherever a SecretKey, PrivateKey or PublicKey is expected.
 */
package com.glide.kmf.commons;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public interface IKMFDestroyableKey extends SecretKey, PrivateKey, PublicKey {

}
