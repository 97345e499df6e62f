package com.glide.kmf.commons;

/**
 * Types of inputs and outputs of KMF operations.
 */
public enum KMFInputOutputType {

  STRING, BYTE_ARRAY, KEY, BOOLEAN, STREAM;

}
