/*
 * Selects compact or pretty-printed output for the builder strategies' documents.
 */
package com.glide.transform.transformer.builders;

public enum PrintFormat {COMPACT, PRETTY }
