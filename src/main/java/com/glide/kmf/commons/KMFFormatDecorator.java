package com.glide.kmf.commons;

/**
 * Output format types.
 */
public enum KMFFormatDecorator {

  KMFBASE64, FORMATTED, KMFNONE;

}
