/*
 * Declares a one-method contract for supplying the next CharSequence chunk on each call.
 */
package com.glide.transform.transformer;

public interface IChunkReader {

	CharSequence getNextChunk();

}
