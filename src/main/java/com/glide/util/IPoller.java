package com.glide.util;

/**
 * Follows the progress of a long job: begin with a maximum, increment per step (false to stop), cancel or complete.
 */
public interface IPoller {

	void begin(long max);

	boolean increment();

	void cancel();

	void complete();

	long getCurrent();

	long getMax();
}
