package com.glide.util;

/**
 * Work that can be cancelled: throws if a cancel was asked for.
 */
public interface ICancellable {

	void cancelIfRequested();
}
