/*
 * Lists the four source types a rule list or node can be given.
 */
package com.glide.transform.transformer;

public enum TransformerType {
    JSON,
    XML,
    CO,
    DSR
}
