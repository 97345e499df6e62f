package com.glide.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides facility to calculate various statistics on a sample of values.
 * <p>
 * Currently only support trimmed mean calculations, but can be extended for
 * other types of statistics.
 */
public class Statistics {

	/**
	 * Calculate and get the mean of the first n percent of the given samples.
	 * 
	 * @param samples
	 *            A list of Integer, Long, Number or their primitives valued
	 *            samples
	 * @param n
	 *            Percentage of the samples, from the start of the list, to
	 *            average.
	 * @return the trimmed mean as a double
	 * @throws StatisticsException
	 *             if samples is null or 0 size, or n <= 0.
	 */
	public static double getTrimmedMean(List<Number> samples, int n) throws StatisticsException {
		if (samples == null || samples.isEmpty())
			throw new StatisticsException("Can't calculate trimmed mean since number of samples is 0.");
		if (n <= 0)
			throw new StatisticsException("Can't calculate trimmed mean of percentage <= 0");

		float target = (samples.size() * n / 100.0F);
		target = Math.round(target);

		target = Math.min(samples.size(), target);

		if (target == 0.0)
			throw new StatisticsException("Can't trimm at element 0");

		double sum = 0;
		for (int i = 0; i < target; i++)
			sum += samples.get(i).doubleValue();

		return sum / ((double) target);
	} // getTrimmedMean

	public static double getTrimmedMean(int[] samples, int n) throws StatisticsException {
		List<Number> l = null;
		if (samples != null) {
			l = new ArrayList<Number>(samples.length);
			for (int i : samples)
				l.add(i);
		} // if
		else
			l = new ArrayList<Number>();
		return getTrimmedMean(l, n);
	} // getTrimmedMean

} // class Statistics
