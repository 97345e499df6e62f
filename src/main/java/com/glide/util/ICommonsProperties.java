package com.glide.util;

/**
 * Constants shared by the classes that implement it.
 */
public interface ICommonsProperties {
}
